package com.calbelio.decorationmate.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtils {
    public static String getDeviceId2(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        return deviceId;
    }
}
