/*
 * Static view helpers that read the display metrics for screen width and dp conversion, move focus
 * and the cursor into an input, and schedule a redraw of an activity's window.
 */
package com.calbelio.decorationmate.app.util;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

/**
 * Screen sizes, dp conversion and input focus for views.
 */
public class DisplayUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 1 dp at density 1.5 gives 1.5
		// + 0.5, which is 2.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Makes the input focusable, gives it the focus and puts the cursor after its text.
	 */
	public static void focusInput(EditText input) {
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		input.requestFocus();
		input.setSelection(input.getText().length());
	}

	/**
	 * Redraws the activity's window after the given delay in milliseconds.
	 */
	public static void refresh(Context context, int delay) {
		// A context that is not an Activity causes nothing to happen.
		if (context instanceof Activity) {
			((Activity) context).getWindow().getDecorView().postInvalidateDelayed(delay);
		}
	}
}
