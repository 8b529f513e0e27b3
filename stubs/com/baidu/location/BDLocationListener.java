/*
 * Stand-in for the Baidu location SDK, which can't be had here: receives the fixes a
 * LocationClient reports.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
