/*
 * Extends ListView so one list carries a pull-down refresh header, a pull-up load-more footer and
 * a swipe menu on each row. onTouchEvent drives everything. DOWN finds the row's SwipeMenuLayout.
 * MOVE stretches the header or footer and decides between vertical scrolling and a horizontal
 * swipe. UP starts a refresh or load-more and hands the stretch back to a shared Scroller.
 * computeScroll applies each Scroller step to the header height or the footer margin, chosen by
 * scrollTarget. The owner ends the refreshing and loadingMore states with stopRefresh and
 * stopLoadMore.
 */
package com.calbelio.decorationmate.app.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.components.swipemenu.adapter.SwipeMenuAdapter;
import com.calbelio.decorationmate.app.components.swipemenu.bean.SwipeMenuItem;
import com.calbelio.decorationmate.app.components.swipemenu.interfaces.OnMenuItemClickListener;
import com.calbelio.decorationmate.app.components.swipemenu.interfaces.OnSwipeTouchListener;
import com.calbelio.decorationmate.app.components.swipemenu.interfaces.SwipeMenuCreator;
import com.calbelio.decorationmate.app.components.swipemenu.view.SwipeMenuItemView;
import com.calbelio.decorationmate.app.components.swipemenu.view.SwipeMenuLayout;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.ScrollTargetListener;
import com.calbelio.decorationmate.app.components.pulltorefresh.view.PullAnimationToRefreshListHeader;
import com.calbelio.decorationmate.app.components.pulltorefresh.view.PullToRefreshListFooter;
import com.calbelio.decorationmate.app.components.pulltorefresh.view.PullToRefreshListHeader;

public class PullToRefreshSwipeMenuListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Gesture states: IDLE until a slop is passed, then SWIPING for a horizontal row swipe or
     * SCROLLING for vertical list movement.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SWIPING = 1;
    private static final int STATE_SCROLLING = 2;

    private Scroller scroller;

    /**
     * Both slops are in dp here and are converted to pixels in init, e.g. at density 3 they become
     * 15 px and 9 px.
     */
    private int verticalSlop = 5;
    private int horizontalSlop = 3;

    private int touchState;

    private float downX;
    private float downY;
    /**
     * List position under the finger at DOWN, counting header rows, as returned by
     * pointToPosition.
     */
    private int touchPosition;

    /**
     * The row whose menu is being swiped or is open, kept across gestures so a later DOWN can
     * close it or keep swiping it.
     */
    private SwipeMenuLayout swipeMenuLayout;

    private Interpolator swipeInterpolator, pullInterpolator;

    /**
     * -1 means no gesture is in progress; it is set on DOWN and cleared on UP.
     */
    private float lastRawY = -1;

    // header
    private PullToRefreshListHeader headerView;
    private RelativeLayout headerContent;
    private TextView headerTime;
    /**
     * Measured once after the first layout; pulling the header beyond this height is what arms a
     * refresh.
     */
    private int headerContentHeight;

    //footer
    private PullToRefreshListFooter footerView;
    /**
     * Guards against adding the footer twice when setAdapter is called more than once.
     */
    private boolean footerAdded;

    //refresh or load more
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled;
    //loading more -- footerView
    private boolean loadingMore;
    private boolean refreshing = false;

    //listener
    private OnScrollListener scrollListener;
    private PullRefreshListener refreshListener;
    private OnSwipeTouchListener swipeTouchListener;
    private OnMenuItemClickListener menuItemClickListener;
    private SwipeMenuCreator swipeMenuCreator;
    /**
     * Selects what computeScroll animates: 0 is the header's visible height, 1 is the footer's
     * bottom margin. A new startScroll replaces whichever animation was running.
     */
    private int scrollTarget;
    private int lastVisibleItem;


    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
        footerAdded = false;
        init(context);

    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerAdded = false;
        init(context);

    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        footerAdded = false;
        init(context);

    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // The list listens to its own scroll events; the overridden setOnScrollListener stores
        // outside listeners instead of replacing this one.
        super.setOnScrollListener(this);
        headerView = new PullAnimationToRefreshListHeader(context);
        headerContent = (RelativeLayout) headerView.findViewById(R.id.xlistview_header_content);
        headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        addHeaderView(headerView);

        footerView = new PullToRefreshListFooter(context);
        // The height is not known until layout, so a one-shot global-layout listener reads it and
        // then removes itself.
        headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerContentHeight = headerContent.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        horizontalSlop = dpToPx(horizontalSlop);
        verticalSlop = dpToPx(verticalSlop);
        touchState = STATE_IDLE;

    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added before super.setAdapter, which ListView requires on older platform
        // versions for the footer to show.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }

        // The caller's adapter is wrapped so every row gets a SwipeMenuLayout. Menus are built
        // through swipeMenuCreator, and a menu tap is reported with the row position and item
        // index before the open menu closes.
        super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {
            @Override
            public void createMenu(SwipeMenuItem menu) {
                if (swipeMenuCreator != null) {
                    swipeMenuCreator.create(menu);
                }
            }

            @Override
            public void onItemClick(SwipeMenuItemView view, SwipeMenuItem menu, int index) {
                if (menuItemClickListener != null) {
                    menuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
                }

                if (swipeMenuLayout != null) {
                    swipeMenuLayout.closeMenu();
                }
            }
        });
    }

    public Interpolator getPullInterpolator() {
        return pullInterpolator;
    }

    public Interpolator getSwipeInterpolator() {
        return swipeInterpolator;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // This covers a gesture whose first event reaching here is not DOWN, so deltaY starts at 0
        // rather than being measured from -1.
        if (lastRawY == -1) {
            lastRawY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastRawY = ev.getRawY();
                // The previous row is kept so a DOWN on the same row with its menu open continues
                // that swipe instead of closing it.
                final int oldPos = touchPosition;

                downX = ev.getX();
                downY = ev.getY();
                touchState = STATE_IDLE;

                // pointToPosition can return -1 when the finger is between rows or below the last
                // one.
                touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

                if (touchPosition == oldPos && swipeMenuLayout != null && swipeMenuLayout.isOpen()) {
                    touchState = STATE_SWIPING;
                    swipeMenuLayout.onSwipe(ev);
                    return true;
                }

                final View view = getChildAt(touchPosition - getFirstVisiblePosition());

                // A DOWN on another row first closes the open menu, forgets it and lets the list
                // handle the touch normally.
                if (swipeMenuLayout != null && swipeMenuLayout.isOpen()) {
                    swipeMenuLayout.closeMenu();
                    swipeMenuLayout = null;
                    return super.onTouchEvent(ev);
                }

                // Only the touched row is remembered, and its menu sees the DOWN so it can track
                // the coming swipe.
                if (view instanceof SwipeMenuLayout) {
                    swipeMenuLayout = (SwipeMenuLayout) view;
                }
                if (swipeMenuLayout != null) {
                    swipeMenuLayout.onSwipe(ev);
                }

                break;
            case MotionEvent.ACTION_UP:
                // On release a footer pulled more than 50 px starts a load (once) and snaps back.
                // RefreshTask then clears refreshing and resets the header after 400 ms.
                // Otherwise, when the list is at the top, a header pulled past headerContentHeight
                // starts a refresh.
                lastRawY = -1;
                //load more logic
                if (pullLoadEnabled && footerView.getHeight() > 0 && footerView.getBottomMargin() > 50) {
                    if (!loadingMore) {
                        startLoadMore();
                    }
                    resetFooter();
                    new RefreshTask().execute();

                } else if (getFirstVisiblePosition() == 0) {
                    // For example, with a content height of 60 px, a visible height of 90 px sets
                    // state 2 and calls onRefresh, and resetHeader below settles the header at 60
                    // px.
                    if (pullRefreshEnabled && headerView.getVisiableHeight() > headerContentHeight) {
                        refreshing = true;
                        // refreshing
                        headerView.setState(2);
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    }

                    //then reset anyway
                    resetHeader();
                }

                // When a swipe ends, the menu gets the UP and is forgotten if it ended closed. The
                // list itself gets a CANCEL so it does not treat the gesture as a tap.
                if (touchState == STATE_SWIPING) {
                    if (swipeMenuLayout != null) {
                        swipeMenuLayout.onSwipe(ev);
                        if (!swipeMenuLayout.isOpen()) {
                            touchPosition = -1;
                            swipeMenuLayout = null;
                        }
                    }

                    if (swipeTouchListener != null) {
                        swipeTouchListener.onSwipeEnd(touchPosition);
                    }

                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // deltaY is the change since the previous event, while dx and dy are totals from
                // DOWN.
                final float deltaY = ev.getRawY() - lastRawY;
                final float dy = Math.abs(ev.getY() - downY);
                final float dx = Math.abs(ev.getX() - downX);

                // The pull below needs dx²/dy² ≤ 3, roughly within 60° of vertical. For example,
                // dx=10, dy=10 gives 1 and pulls, dx=20, dy=10 gives 4 and does not. dy=0 gives
                // infinity or NaN, and neither passes.
                lastRawY = ev.getRawY();

                // pull only when no menu is swiping and the x / y ratio is low
                if ((swipeMenuLayout == null || !swipeMenuLayout.isSwiping())
                        && Math.pow(dx, 2) / Math.pow(dy, 2) <= 3) {
                    //refresh or load more logic
                    if (getFirstVisiblePosition() == 0 && (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                        // The pull is damped by 1.8, so a 90 px finger move grows the header by 50
                        // px. The header still stretches when pull refresh is disabled; only the
                        // refresh states are skipped.
                        updateHeaderHeight(deltaY / 1.8f);
                        notifyLoadMore();
                    } else if (getLastVisiblePosition() == getCount() - 1
                            && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                        //footer update
                        updateFooterMargin(-deltaY / 1.8f);
                    }
                }

                // While swiping, the menu gets the move, the selector's pressed state is cleared,
                // and the list gets a CANCEL so it neither scrolls nor highlights the row.
                if (touchState == STATE_SWIPING) {
                    if (swipeMenuLayout != null) {
                        swipeMenuLayout.onSwipe(ev);
                    }
                    getSelector().setState(new int[]{0});

                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                } else if (touchState == STATE_IDLE) {
                    //either vertical move
                    if (Math.abs(dy) > verticalSlop) {
                        // The vertical slop is checked first, so a move past both slops becomes a
                        // scroll, not a swipe.
                        touchState = STATE_SCROLLING;
                    }
                    //or horizontal slide
                    else if (dx > horizontalSlop) {
                        // The swipe starts only once, on the IDLE to SWIPING change, and
                        // onSwipeStart receives the DOWN position.
                        touchState = STATE_SWIPING;

                        if (swipeTouchListener != null) {
                            swipeTouchListener.onSwipeStart(touchPosition);
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * INVISIBLE keeps the header's space, so the header can still be dragged open but never arms a
     * refresh.
     */
    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        if (!pullRefreshEnabled) { //disable, hide the content
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enabling resets loadingMore and lets a tap on the footer start loading. Disabling removes
     * that tap, and the UP check above then never loads.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        if (!pullLoadEnabled) {
            footerView.hideContent();
            footerView.setOnClickListener(null);
        } else {
            loadingMore = false;
            footerView.showContent();
            footerView.setState(0);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * Owner calls this when its refresh finishes; with refreshing now false, resetHeader collapses
     * the header to 0.
     */
    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            resetHeader();
        }
    }

    /**
     * Only resets the footer state; the footer margin is already animated back by resetFooter on
     * release.
     */
    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            footerView.setState(0);
        }
    }

    /**
     * Runs on every header drag step and every animation frame, but only if the scroll listener is
     * a ScrollTargetListener.
     */
    private void notifyLoadMore() {
        if (scrollListener instanceof ScrollTargetListener) {
            ((ScrollTargetListener) scrollListener).onScrollTarget(this);
        }
    }

    //header
    private void updateHeaderHeight(float delta) {
        headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());

        // States are left alone while refreshing, so a drag during a refresh cannot overwrite
        // state 2.
        if (pullRefreshEnabled && !refreshing) {
            if (headerView.getVisiableHeight() > headerContentHeight) {
                headerView.setState(1);
            } else {
                headerView.setState(0);
            }
        }
        // Keeps the list pinned to its first row while the header grows.
        setSelection(0);
    }

    private void resetHeader() {
        int height = headerView.getVisiableHeight();

        // An already collapsed header needs no animation. A refreshing header at or below its
        // content height is left as it is.
        if (height == 0) {
            return;
        }
        if (refreshing && height <= headerContentHeight) {
            return;
        }

        // For example, with a content height of 60 px and a height of 150 px, it animates by -90
        // to 60 px if refreshing, and by -150 to 0 if not, over 400 ms.
        int finalHeight = 0;
        if (refreshing && height > headerContentHeight) {
            finalHeight = headerContentHeight;
        }

        scrollTarget = 0;
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
        invalidate();
    }

    //footer
    private void updateFooterMargin(float delta) {
        // delta is already negated by the caller, so an upward drag increases the margin.
        int height = footerView.getBottomMargin() + (int) delta;

        // The 50 px threshold matches the one checked on release.
        if (pullLoadEnabled && !loadingMore) {
            if (height > 50) {
                footerView.setState(1);
            } else {
                footerView.setState(0);
            }
        }
        footerView.setBottomMargin(height);
    }

    private void resetFooter() {
        int bottomMargin = footerView.getBottomMargin();
        // A margin of 0 or less is not animated.
        if (bottomMargin > 0) {
            scrollTarget = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
            invalidate();
        }
    }

    /**
     * This path is reached both from release and from a footer tap. The release path checks
     * loadingMore first; the tap path does not.
     */
    private void startLoadMore() {
        loadingMore = true;
        // loading
        footerView.setState(2);
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame copies the Scroller's current value into the header or footer and requests
        // another frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == 0) {
                headerView.setVisiableHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyLoadMore();
        }
        super.computeScroll();
    }

    //scroll listener
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The listener is stored and called from this class's own callbacks, because super already
        // holds this list as its scroll listener.
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleItem = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void setRefreshListener(PullRefreshListener listener) {
        refreshListener = listener;
    }

    public PullToRefreshListFooter getFooterView() {
        return footerView;
    }

    /**
     * Waits 400 ms off the main thread; onPostExecute runs on the main thread, so it may touch the
     * header.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            refreshing = false;
            headerView.setState(0);
            resetHeader();
        }
    }

}
