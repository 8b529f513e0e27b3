/*
 * Test container that logs every touch call and intercepts only ACTION_MOVE, to show how Android
 * splits one gesture between a parent and its children.
 */
package com.calbelio.decorationmate.app.android.activity.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.MotionEventUtils;

public class Layout1 extends LinearLayout
{
    public Layout1(Context context)
    {
        super(context);
    }
    public Layout1(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public Layout1(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    @TargetApi(21)
    public Layout1(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        AppLogger.logInfo("layout1 onInterceptTouchEvent " + MotionEventUtils.describeEvent(event));
        // A DOWN still reaches the children. The first MOVE is taken over: the children receive
        // ACTION_CANCEL, and the rest of the gesture goes to onTouchEvent.
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        AppLogger.logInfo("layout1 onTouchEvent " + MotionEventUtils.describeEvent(event));
        // Returning true consumes every event this layout receives.
        return true;
    }
}
