/*
 * Stand-in for the EZVIZ camera video SDK, which can't be had here: its toast helper.
 */
package com.videogo.util;

import android.content.Context;
import android.widget.Toast;

public class Utils {
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
