/*
 * Stand-in for the Baidu map SDK, which can't be had here: which gestures move the map.
 */
package com.baidu.mapapi.map;

public class UiSettings {
    boolean scrollGesturesEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        // Only records the flag, which nothing here reads; in the Baidu SDK it switches drag
        // panning on the map.
        scrollGesturesEnabled = enabled;
    }
}
