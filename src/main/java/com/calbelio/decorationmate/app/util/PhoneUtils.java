/*
 * Reads two device identifiers from system services: the telephony device id and the MAC address
 * of the Wi-Fi interface. Each call depends on the app holding the matching system permission.
 */
package com.calbelio.decorationmate.app.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class PhoneUtils {
    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        return deviceId;
    }

    /**
     * MAC address of the device's WiFi interface, as WifiManager reports it.
     */
    public static String getMacAddress(Context context) {
        // The application context ties WifiManager to the app rather than to a caller such as an
        // Activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
