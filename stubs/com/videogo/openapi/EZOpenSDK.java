/*
 * Stand-in for the EZVIZ camera video SDK, which can't be had here. There is no camera cloud: a
 * camera counts as online once an access token has been set (the token comes from the token
 * request the app makes), and its player shows a plain test picture instead of video.
 */
package com.videogo.openapi;

import android.content.Context;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;

public class EZOpenSDK {
    private static EZOpenSDK instance;
    private String accessToken;

    public static synchronized EZOpenSDK getInstance() {
        if (instance == null) {
            instance = new EZOpenSDK();
        }
        return instance;
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public synchronized EZCameraInfo getCameraInfo(String deviceSerial) throws BaseException {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new BaseException("no access token", 400);
        }
        if (deviceSerial == null || deviceSerial.isEmpty()) {
            return null;
        }
        return new EZCameraInfo(deviceSerial, deviceSerial, 1);
    }

    public EZPlayer createPlayer(Context context, String cameraId) {
        if (cameraId == null || accessToken == null) {
            return null;
        }
        return new EZPlayer(cameraId);
    }

    public synchronized void logout() {
        accessToken = null;
    }
}
