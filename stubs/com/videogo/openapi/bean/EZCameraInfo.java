/*
 * Stand-in for the EZVIZ camera video SDK, which can't be had here: a camera of the account.
 */
package com.videogo.openapi.bean;

public class EZCameraInfo {
    private final String cameraId;
    private final String deviceSerial;
    private final int onlineStatus;

    public EZCameraInfo(String cameraId, String deviceSerial, int onlineStatus) {
        this.cameraId = cameraId;
        this.deviceSerial = deviceSerial;
        this.onlineStatus = onlineStatus;
    }

    public String getCameraId() {
        return cameraId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    /** 1 = online. */
    public int getOnlineStatus() {
        return onlineStatus;
    }
}
