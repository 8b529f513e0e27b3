/*
 * Stand-in for the DragSortListView library, which no registry serves: a ListView whose rows can
 * be dragged to a new place. Hold a row (long-press time) and move it; on release the drop
 * listener (set with setDropListener, or the adapter itself when it implements DropListener) is
 * told drop(from, to) and does the reordering. The dragged row is dimmed while it moves.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private boolean dragEnabled = true;
    private int downPosition = INVALID_POSITION;
    private long downTime;
    private float downY;
    private boolean dragging;
    private View draggedView;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DropListener) {
            dropListener = (DropListener) adapter;
        }
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragEnabled || dropListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                downTime = ev.getEventTime();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && downPosition != INVALID_POSITION
                        && ev.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()
                        && Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    draggedView = getChildAt(downPosition - getFirstVisiblePosition());
                    if (draggedView != null) {
                        draggedView.setAlpha(0.5f);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    if (draggedView != null) {
                        // Only the held row slides and the list never scrolls, unlike the library,
                        // which floats a copy of the row, shifts the other rows to open a gap and
                        // scrolls near the edges.
                        draggedView.setTranslationY(ev.getY() - downY);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (draggedView != null) {
                        draggedView.setAlpha(1f);
                        draggedView.setTranslationY(0);
                        draggedView = null;
                    }
                    int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (to == INVALID_POSITION) {
                        to = ev.getY() < 0 ? 0 : getCount() - 1;
                    }
                    int from = downPosition;
                    downPosition = INVALID_POSITION;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && from != to && to >= 0) {
                        dropListener.drop(from, to);
                    }
                    return true;
                }
                downPosition = INVALID_POSITION;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
