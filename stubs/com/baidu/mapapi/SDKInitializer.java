/*
 * Stand-in for the Baidu map SDK, which can't be had here: the stand-in map needs no set-up, so
 * initialize only remembers the application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }
}
