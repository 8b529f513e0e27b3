/*
 * Stand-in for the Baidu map SDK, which can't be had here: a marker image (a drawable resource).
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public void recycle() {
        // Holds a resource id only: there is no bitmap to free.
    }
}
