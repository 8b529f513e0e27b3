/*
 * Places a phone call at once using ACTION_CALL, after checking that CALL_PHONE is granted.
 * Without the permission only a failure toast appears, and no permission request is made here.
 */
package com.calbelio.decorationmate.app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import com.calbelio.decorationmate.app.android.controls.DialogUtils;

public class CallUtils {

    /**
     * 拨打电话
     *
     * 需要 CALL_PHONE 权限，未授权时提示授权失败
     */
    public static void dialPhone(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            DialogUtils.showToast(context, "授权失败");
        } else {
            context.startActivity(intent);
        }

    }
}
