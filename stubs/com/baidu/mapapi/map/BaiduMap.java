/*
 * Stand-in for the Baidu map SDK, which can't be had here: the state of a MapView (centre, zoom,
 * markers, an info window) and the listener told when a drag of the map ends.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    final List<MarkerOptions> markers = new ArrayList<>();
    MapStatus status = new MapStatus.Builder().build();
    OnMapStatusChangeListener statusListener;
    InfoWindow infoWindow;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        // The map moves at once and the status listener is not told. In the Baidu SDK, changes
        // made through the API are reported to that listener too.
        status = update.status;
        mapView.refresh();
    }

    /**
     * Returns nothing here, unlike the Baidu SDK, which returns the Overlay it adds.
     */
    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) {
            markers.add((MarkerOptions) options);
        }
        mapView.refresh();
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        mapView.addInfoView(window.view);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow.view);
            infoWindow = null;
        }
    }
}
