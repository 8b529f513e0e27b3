/*
 * Test text view that logs every touch event it receives and consumes all of them, so a parent
 * that does not intercept stops seeing the rest of the gesture in its own onTouchEvent.
 */
package com.calbelio.decorationmate.app.android.activity.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.MotionEventUtils;

public class View1 extends TextView
{
    public View1(Context context)
    {
        super(context);
    }
    public View1(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public View1(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    @TargetApi(21)
    public View1(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        AppLogger.logInfo("view1 onTouchEvent " + MotionEventUtils.describeEvent(event));
        // Returning true on ACTION_DOWN makes this view the target for the rest of the gesture.
        return true;
    }
}
