/*
 * Puts a row's content view and its SwipeMenuItemView in one frame and slides both to the left by
 * offset pixels to reveal the menu. The caller feeds touch events to onSwipe: down records the
 * start, a move sets the offset from the drag distance, and up or cancel starts a Scroller
 * animation to fully open or fully closed. computeScroll applies each animation step on redraw.
 * Every change to offset requests a layout, and onLayout places the content at -offset with the
 * menu just to its right.
 */
package com.calbelio.decorationmate.app.components.swipemenu.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A list row with a swipe menu: the row's own view, and the menu to its right, revealed as the row
 * is dragged to the left. A drag past half the menu's width opens it, a shorter one closes it.
 */
public class SwipeMenuLayout extends FrameLayout {

    private final View contentView;
    private final SwipeMenuItemView menuView;
    private final Scroller scroller;

    /** How far the content is moved to the left, 0 (closed) .. menu width (open). */
    private int offset;
    /**
     * The touch x and offset at ACTION_DOWN; later moves are measured from these, so a drag on an
     * open menu continues from where it was.
     */
    private float downX;
    private int downOffset;
    /**
     * True once a move differs from the down x by at least one pixel; cleared on down, up and
     * cancel.
     */
    private boolean swiping;
    private boolean open;

    public SwipeMenuLayout(View contentView, SwipeMenuItemView menuView) {
        super(contentView.getContext());
        this.contentView = contentView;
        this.menuView = menuView;
        this.scroller = new Scroller(getContext());
        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        // The row keeps the content's layout height; when the content has no params, it wraps its
        // content.
        int height = contentParams != null ? contentParams.height : LayoutParams.WRAP_CONTENT;
        // AbsListView params let this frame be placed as a row of a list.
        setLayoutParams(new android.widget.AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public View getContentView() {
        return contentView;
    }

    public SwipeMenuItemView getMenuView() {
        return menuView;
    }

    public void setPosition(int position) {
        menuView.setPosition(position);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isSwiping() {
        return swiping;
    }

    public boolean onSwipe(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downOffset = offset;
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left: for example, down at 300 and now at 220
                // gives dx 80, so a closed row gets offset 80, clamped to the menu width.
                int dx = (int) (downX - event.getX());
                if (Math.abs(dx) > 0) {
                    swiping = true;
                }
                setOffset(downOffset + dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // The threshold is half the measured menu width: with a menu 200 wide, offset 101
                // opens and offset 100 closes.
                if (offset > menuView.getWidth() / 2) {
                    smoothOpenMenu();
                } else {
                    closeMenu();
                }
                break;
        }
        // Always consumes the event, whatever its action.
        return true;
    }

    public void smoothOpenMenu() {
        open = true;
        // Animates from the current offset to the full menu width over 250 ms; open is set at
        // once, before the animation ends.
        scroller.startScroll(offset, 0, menuView.getWidth() - offset, 0, 250);
        postInvalidate();
    }

    public void closeMenu() {
        // open is cleared even when the row is already at 0 and there is nothing to animate.
        open = false;
        if (offset != 0) {
            scroller.startScroll(offset, 0, -offset, 0, 250);
            postInvalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves offset to the scroller's current x and asks for another frame until the
        // scroll is finished.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX());
            postInvalidate();
        }
    }

    private void setOffset(int value) {
        // Clamps the value to 0 through the menu width, so the content never moves right or past
        // the end of the menu.
        offset = Math.max(0, Math.min(value, menuView.getWidth()));
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The frame measures its children first, so the content's height is known when the menu is
        // measured again below; the unspecified width lets the menu be as wide as all its buttons
        // together.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the menu takes the content's height
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(contentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        // With a width of 400 and an offset of 80, the content spans -80 to 320 and the menu
        // starts at 320.
        contentView.layout(-offset, 0, width - offset, contentView.getMeasuredHeight());
        menuView.layout(width - offset, 0, width - offset + menuView.getMeasuredWidth(),
                contentView.getMeasuredHeight());
    }
}
