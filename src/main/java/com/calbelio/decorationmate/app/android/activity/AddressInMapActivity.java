/*
 * Centres a Baidu map at zoom 17 on one point and drops a marker there. The point comes from the
 * string extras "lat" and "lng" when both are given, otherwise from the passed location. When a
 * location was passed, an info window above the point shows its street and street number. The
 * MapView's resume, pause and destroy calls follow the activity's own lifecycle.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;

import roboguice.inject.InjectExtra;

public class AddressInMapActivity extends ToolBarActivity {

	private MapView mapView = null;
	private BaiduMap baiduMap;
	private BitmapDescriptor markerIcon;
	
	@InjectExtra(value = "currentLocation", optional = true)
	private BDLocation location;
	@InjectExtra(value = "titleText", optional = true)
	private String titleText;
	@InjectExtra(value = "lat", optional = true)
	private String lat;
	@InjectExtra(value = "lng", optional = true)
	private String lng;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before setContentView, which inflates the MapView found below.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_addressinmap);
		showBackButton();
		if(titleText != null) {
			setTitle(titleText);
		} else {
			setTitle("我的位置");
		}
		
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(false);
		mapView.showZoomControls(false);
		mapView.removeViewAt(1);

		LatLng latLng;
		// Explicit coordinates win only when both strings are present. For example, "31.2" and
		// "121.5" become LatLng(31.2, 121.5). If either is missing, the location's latitude and
		// longitude are used.
		if(lat != null && lng != null) {
			latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
		} else {
			latLng = new LatLng(location.getLatitude(), location.getLongitude());
		}
		
		MapStatusUpdate status = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latLng).zoom(17).build());
		baiduMap.setMapStatus(status);
		markerIcon =  BitmapDescriptorFactory.fromResource(R.mipmap.icon_baidu_marker);
		MarkerOptions overlayOptions =  new MarkerOptions().position(latLng).icon(markerIcon);
		baiduMap.addOverlay(overlayOptions);

		// The window text always comes from the location's address, even when the marker was
		// placed from the lat/lng extras.
		if(location != null) {
			addInfoWindow(latLng);
		}
	}
	
	private void addInfoWindow(LatLng latLng) {
		TextView textView = new TextView(getApplicationContext());
		textView.setBackgroundResource(R.drawable.popup);
		textView.setPadding(20, 30, 20, 60);
        textView.setText(location.getAddress().street + location.getAddress().streetNumber);
        textView.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
		// The third argument is a vertical offset of -50 from latLng for the popup.
		InfoWindow mInfoWindow = new InfoWindow(textView, latLng, -50);
		baiduMap.showInfoWindow(mInfoWindow);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each lifecycle callback is forwarded after super, so the map view pauses, resumes and is
		// destroyed along with the activity.
		mapView.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

}
