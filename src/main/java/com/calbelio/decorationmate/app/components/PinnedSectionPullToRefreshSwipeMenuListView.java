/*
 * Adds pinned section headers to the pull-to-refresh swipe list by drawing, after the normal
 * children, a copy of the section row that owns the first visible row. The copy is fetched from
 * the adapter only when the owning section or the data changes. It is measured to the list's inner
 * width and drawn with a small shadow under it. When the next section row moves up into the copy's
 * space, the copy shifts up by the overlap and appears pushed out. Nothing is drawn unless the
 * adapter implements PinnedSectionListAdapter.
 */
package com.calbelio.decorationmate.app.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter;

/**
 * PullToRefreshSwipeMenuListView whose section rows stick to the top while their section scrolls
 * by: the adapter tells which view types are sections (PinnedSectionListAdapter), and the section
 * of the first visible row is drawn over the list's top edge, pushed up by the next section.
 */
public class PinnedSectionPullToRefreshSwipeMenuListView extends PullToRefreshSwipeMenuListView {

    private PinnedSectionListAdapter pinnedAdapter;
    private View pinnedView;
    /**
     * Adapter position of pinnedView's data, or -1 when it must be fetched afresh; the observer
     * sets -1 on any data change.
     */
    private int pinnedPosition = -1;
    private boolean shadowVisible = true;
    /**
     * A vertical dark-to-transparent gradient; initShadow sizes it to 4 dp scaled by screen
     * density.
     */
    private GradientDrawable shadowDrawable;
    private int shadowHeight;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedPosition = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedPosition = -1;
        }
    };

    public PinnedSectionPullToRefreshSwipeMenuListView(Context context) {
        super(context);
        initShadow();
    }

    public PinnedSectionPullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadow();
    }

    public PinnedSectionPullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initShadow();
    }

    private void initShadow() {
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x40000000, 0x00000000});
        shadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer moves to the new adapter, so only its changes reset the pinned copy.
        if (pinnedAdapter != null) {
            pinnedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        pinnedAdapter = adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
        if (pinnedAdapter != null) {
            pinnedAdapter.registerDataSetObserver(dataSetObserver);
        }
        pinnedView = null;
        pinnedPosition = -1;
        super.setAdapter(adapter);
    }

    private boolean isSection(int adapterPosition) {
        // Asks the adapter whether this row's view type is one of its pinned types.
        return pinnedAdapter.isItemViewTypePinned(pinnedAdapter.getItemViewType(adapterPosition));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedAdapter == null || getChildCount() == 0) {
            return;
        }
        // Subtracting the header rows turns first into an adapter index; while a header row is
        // first it is negative and nothing is pinned.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        int count = pinnedAdapter.getCount();
        if (first < 0 || first >= count) {
            return;
        }
        // the first visible row sitting exactly at the top needs no copy of itself over it
        if (isSection(first) && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }
        int section = first;
        // Walks back to the section owning the first row; rows before any section have none, and
        // nothing is drawn.
        while (section >= 0 && !isSection(section)) {
            section--;
        }
        if (section < 0) {
            return;
        }
        if (pinnedView == null || pinnedPosition != section) {
            // The old copy is offered for reuse only while pinnedPosition is valid; after a data
            // change or a new adapter a fresh view is requested.
            pinnedView = pinnedAdapter.getView(section, pinnedPosition >= 0 ? pinnedView : null, this);
            pinnedPosition = section;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Exact inner width, height up to the list's own, then laid out at the origin; the canvas
        // translation below places it.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());

        // the next section pushes the pinned one up as it reaches it
        int translateY = getPaddingTop();
        int visible = getChildCount();
        // Only the visible rows are scanned for the next section; rows past the adapter's count
        // end the scan.
        for (int i = 1; i < visible; i++) {
            int position = first + i;
            if (position >= count) {
                break;
            }
            if (isSection(position)) {
                int top = getChildAt(i).getTop();
                // Example: padding 0, a copy 40 px tall and the next section at top 25 give
                // translateY -15, so the copy's bottom meets that section's top.
                if (top < getPaddingTop() + pinnedView.getMeasuredHeight()) {
                    translateY = top - pinnedView.getMeasuredHeight();
                }
                break;
            }
        }

        canvas.save();
        // The clip keeps the copy within the horizontal padding and below the top padding, so a
        // pushed-up copy is cut off there.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width,
                translateY + pinnedView.getMeasuredHeight() + (shadowVisible ? shadowHeight : 0));
        canvas.translate(getPaddingLeft(), translateY);
        pinnedView.draw(canvas);
        if (shadowVisible) {
            shadowDrawable.setBounds(0, pinnedView.getMeasuredHeight(), width,
                    pinnedView.getMeasuredHeight() + shadowHeight);
            shadowDrawable.draw(canvas);
        }
        canvas.restore();
    }
}
