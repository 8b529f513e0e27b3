/*
 * Shows and hides the soft keyboard through the activity's InputMethodManager. Hiding needs a
 * view's window token, so hideKeyboard first finds the focused view and does nothing when no view
 * has focus.
 */
package com.calbelio.decorationmate.app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static InputMethodManager getInputMethodManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Hides the soft keyboard for the view that currently has focus in the activity, if any.
     */
    public static void hideKeyboard(Activity activity) {
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            hideSoftInput(activity, focusedView);
        }
    }

    /**
     * Hides soft keyboard regardless of the which is currently prompted.
     */
    public static void hideSoftInput(Activity activity, View view) {
        // Only the view's window token is used, so any attached view in the same window can close
        // the keyboard.
        getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Requests focus for the view and shows the soft keyboard for it.
     */
    public static void showSoftInput(Activity activity, View view) {
        // Focus is requested first because the input method serves the view that holds focus.
        view.requestFocus();
        getInputMethodManager(activity).showSoftInput(view, 0);
    }
}
