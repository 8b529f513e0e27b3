/*
 * Test container that logs every touch call and intercepts every event, so its children never
 * receive touches and all of them land in its own onTouchEvent, which consumes them.
 */
package com.calbelio.decorationmate.app.android.activity.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.MotionEventUtils;

public class Layout2 extends LinearLayout
{
    public Layout2(Context context)
    {
        super(context);
    }
    public Layout2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public Layout2(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    /**
     * This constructor exists in the framework only from API 21; the annotation tells lint so.
     */
    @TargetApi(21)
    public Layout2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        AppLogger.logInfo("layout2 onInterceptTouchEvent " + MotionEventUtils.describeEvent(event));
        // Intercepting even ACTION_DOWN skips the children from the start of each gesture, rather
        // than cancelling them partway through.
        return true;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        AppLogger.logInfo("layout2 onTouchEvent " + MotionEventUtils.describeEvent(event));
        return true;
    }
}
