/*
 * Saves a refresh-time string in its own shared-preferences file, replacing any earlier value.
 */
package com.calbelio.decorationmate.app.components.refreshtime;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存刷新时间
 */
public class RefreshTimeUtil {

    /**
     * Stores the string synchronously through commit(). Readers must use file "refresh_time" and
     * key "set_refresh_time".
     */
    public static void saveRefreshTime(Context context,String strRefreshTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("refresh_time", Context.MODE_APPEND);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // The text is stored as given, with no parsing or format check.
        edit.putString("set_refresh_time",strRefreshTime);
        edit.commit();
    }
}
