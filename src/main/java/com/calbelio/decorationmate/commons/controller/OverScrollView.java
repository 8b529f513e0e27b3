/*
 * A ScrollView that lets vertical content be dragged up to 100 dp past its ends. It enables
 * overscroll in every case and replaces the vertical limit that the framework passes to
 * overScrollBy.
 */
package com.calbelio.decorationmate.commons.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class OverScrollView extends ScrollView {
    private int maxOverScroll;
    private int touchSlop;

    public OverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OverScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 10;
        setOverScrollMode(OVER_SCROLL_ALWAYS);
         // Converts 100 dp to pixels. For example, density 3 gives 300 px.
         maxOverScroll = (int) (context.getResources().getDisplayMetrics().density * 100);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the vertical limit is replaced. maxOverScrollX from the framework passes through
        // unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScroll, isTouchEvent);
    }
}
