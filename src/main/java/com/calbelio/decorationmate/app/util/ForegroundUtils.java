/*
 * Foreground and role checks. Two methods inspect the top task reported by
 * ActivityManager.getRunningTasks(1), and one reads a cached role from SparseCache.
 */
package com.calbelio.decorationmate.app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.calbelio.decorationmate.cache.SparseCache;

import java.util.List;

public class ForegroundUtils {

    /**
     * Compares the package of the most recent task's top activity with this app's package. It
     * reads element 0 directly, so it expects the list to hold at least one task.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        String topPackageName = runningTaskInfos.get(0).topActivity
                .getPackageName();
        if (!TextUtils.isEmpty(topPackageName)
                && topPackageName.equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null context, an empty class name, or when no task is reported.
     * Otherwise it compares the fully qualified class name of the top activity.
     */
    public static boolean isActivityOnTop(Context context,
            String activityClassName) {
        if (context == null || TextUtils.isEmpty(activityClassName)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> ar = am.getRunningTasks(1);
        if (ar != null && ar.size() > 0) {
            if (activityClassName.equals(ar.get(0).topActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the Integer cached under 8 equals 3. An absent entry gives false.
     */
    public static boolean isAdminRole() {

        Integer role = (Integer) SparseCache.getInstance().get(8);
        if (role != null && role == 3) {
            return true;
        }
        return false;
    }
}
