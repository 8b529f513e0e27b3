/*
 * Turns MotionEvents into short debug strings. actionName maps the four basic action codes to
 * words, and describeEvent adds the coordinates and event time.
 */
package com.calbelio.decorationmate.app.util;

import android.view.MotionEvent;

public class MotionEventUtils {

	public static String actionName(int action) {
		String name = null;
		switch (action) {
		case MotionEvent.ACTION_CANCEL:
			name = "cancel";
			break;
		case MotionEvent.ACTION_DOWN:
			name = "down";
			break;
		case MotionEvent.ACTION_MOVE:
			name = "move";
			break;
		case MotionEvent.ACTION_UP:
			name = "up";
			break;
		default:
			name = "unkown " + action;
			break;
		}
		return name;
	}

	public static String describeEvent(MotionEvent event) {
		// getAction keeps the pointer-index bits of multi-touch events, so such events fall to the
		// default branch and are printed with their raw number.
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		long time = event.getEventTime();
		return String.format("ACTION=%s, x=%f, y=%f, time=%s", actionName(action), x, y, time);
	}
}
