/*
 * Lets the user pick a place from a list linked to a Baidu map. A single location fix centres the
 * map and starts a nearby lookup. Each later pan or zoom that settles starts a nearby lookup for
 * the new centre, and the search box starts a keyword lookup in the city kept from the last nearby
 * answer. Both lookups share the one searchTask slot, so starting one cancels the other. Both end
 * in showAddresses, which replaces the list and clears the selection. Tapping a row marks it and
 * shows "确定"; pressing that returns the marked place and the kept province and city.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Address picker with place search: locates the device, shows the map and the places near it
 * (getAddressByLocation), or the places matching a typed keyword in the located city
 * (searchPlaces). Returns the tapped place as "selectAddress" {name, addr, point{x=lng, y=lat}}
 * and the located province and city as "selectAddressComponent" {province, city}.
 * Extras: titleText; showAddress shows each place's street address under its name.
 */
public class SelectAddressWithPoiActivity extends ToolBarActivity {

    @InjectExtra(optional = true, value = "titleText")
    private String titleText;

    /**
     * Defaults to false when the extra is absent, which hides the second line of every row.
     */
    @InjectExtra(optional = true, value = "showAddress")
    private boolean showAddress;

    @InjectView(R.id.et_search)
    private EditText searchInput;

    @InjectView(R.id.tv_search)
    private TextView searchButton;

    @InjectView(R.id.list_view)
    private ListView listView;

    @InjectView(R.id.txtNoneResult)
    private TextView noneResultView;

    private MapView mapView;
    private BaiduMap baiduMap;

    private ProjectApi addressApi;
    /**
     * Holds whichever lookup started last. It is cancelled before each new lookup and in
     * onDestroy.
     */
    private HttpAsyncTask<String, Integer, String> searchTask;

    /**
     * The rows on screen. Each is a place object from which PoiAdapter reads name and addr.
     */
    private final List<JSONObject> addresses = new ArrayList<>();
    private final PoiAdapter adapter = new PoiAdapter();
    /**
     * Points at one element of addresses. PoiAdapter compares by reference, so it must be that
     * same object, not an equal copy. It is null while nothing is chosen.
     */
    private JSONObject selectedAddress;
    /**
     * Starts empty, so until a nearby answer supplies a component, the returned extra is an empty
     * JSON object and keyword searches send an empty city.
     */
    private JSONObject addressComponent = new JSONObject();

    private BDLocation currentLocation;
    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu map SDK is initialised before setContentView, because the layout inflated next
        // contains the MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_selectaddress_poi);
        showBackButton();
        setTitle(titleText != null ? titleText : "选择地址");

        addressApi = new ProjectRestClient();
        mapView = (MapView) findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        mapView.showZoomControls(false);
        mapView.showScaleControl(false);

        listView.setAdapter(adapter);
        listView.setEmptyView(noneResultView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes addresses directly, because no header row is added to this
                // list.
                selectedAddress = addresses.get(position);
                adapter.notifyDataSetChanged();
                // The confirm text appears only once a row is picked; showAddresses blanks it
                // again.
                setRightText("确定");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed here; any other action returns
                // false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // Any settled pan or zoom replaces the list with places around the new centre.
                // That drops the current selection and any keyword results on screen.
                searchNearby(mapStatus.target.longitude, mapStatus.target.latitude);
            }
        });

        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        // bd09ll coordinates are the ones the Baidu map uses, so the fix can be placed on the map
        // without conversion.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // The client stops on the first callback, so the device is located once. Later
                // list changes come only from moving the map or searching.
                locationClient.stop();
                // Only GPS and network fixes are used. Any other location type gives a toast and
                // leaves the map and the list as they were.
                if (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // Kept so that an empty keyword search can return to places around the device.
                    currentLocation = location;
                    LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                            new MapStatus.Builder().target(center).zoom(17.0f).build()));
                    baiduMap.addOverlay(new MarkerOptions().position(center)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.current_location)));
                    // Runs the first nearby lookup for the fix itself, which also fills
                    // addressComponent for later keyword searches.
                    searchNearby(location.getLongitude(), location.getLatitude());
                } else {
                    DialogUtils.showToast(SelectAddressWithPoiActivity.this, "获取位置信息失败");
                }
            }
        });
        locationClient.start();
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // The confirm text is blank until a row is chosen, but a click with nothing chosen still
        // ends here with no result set.
        if (selectedAddress == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("selectAddress", selectedAddress.toString());
        // Province and city come from the last nearby answer, not from the chosen place. After a
        // keyword search they still describe the area last looked up nearby.
        intent.putExtra("selectAddressComponent", addressComponent.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            locationClient.stop();
        }
        TaskUtils.cancelTask(searchTask);
        // The MapView is told about the activity's destroy before super.onDestroy.
        mapView.onDestroy();
        super.onDestroy();
    }

    private void search() {
        String keyword = searchInput.getText().toString().trim();
        KeyboardUtils.hideSoftInput(this, searchInput);
        // A blank keyword returns to places around the device fix. Before any fix has arrived, it
        // does nothing.
        if (TextUtils.isEmpty(keyword)) {
            if (currentLocation != null) {
                searchNearby(currentLocation.getLongitude(), currentLocation.getLatitude());
            }
            return;
        }
        TaskUtils.cancelTask(searchTask);
        searchTask = new PlaceSearchTask();
        // The city is read from the last nearby answer and sent as "" until one has arrived.
        searchTask.execute(keyword, JsonUtils.optNonEmptyString(addressComponent, "city", ""));
    }

    private void searchNearby(double longitude, double latitude) {
        TaskUtils.cancelTask(searchTask);
        searchTask = new NearbyPoiTask();
        // Both coordinates go as strings, longitude first; for example, 116.5 and 39.9 become
        // "116.5" and "39.9".
        searchTask.execute("" + longitude, "" + latitude);
    }

    private void showAddresses(List<JSONObject> found) {
        addresses.clear();
        addresses.addAll(found);
        // The old selection may not be in the new list, so it is dropped and the confirm text is
        // hidden.
        selectedAddress = null;
        setRightText("");
        adapter.notifyDataSetChanged();
    }

    /** Places near a point, with the province and city the point lies in. */
    class NearbyPoiTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return addressApi.getAddressByLocation(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String json) {
            List<JSONObject> found = new ArrayList<>();
            try {
                // A body without "result" throws here. Nothing is found, so showAddresses empties
                // the list.
                JSONObject result = new JSONObject(json).getJSONObject("result");
                JSONObject component = result.optJSONObject("addressComponent");
                // When this answer has no component, the previous one is kept.
                if (component != null) {
                    addressComponent = component;
                }
                JSONArray pois = result.optJSONArray("pois");
                // A null pois ends the loop at once. An element that is not an object throws,
                // keeping only the places read before it.
                for (int i = 0; pois != null && i < pois.length(); i++) {
                    found.add(pois.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showAddresses(found);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            // The list and the selection stay as they were; only a toast reports the failure.
            DialogUtils.showToast(SelectAddressWithPoiActivity.this, "获取地址信息失败");
        }
    }

    /** Places matching a keyword; each result is turned into the same shape as a nearby place. */
    class PlaceSearchTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return addressApi.searchPlaces(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String json) {
            List<JSONObject> found = new ArrayList<>();
            try {
                JSONArray results = new JSONObject(json).optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject place = results.getJSONObject(i);
                    JSONObject location = place.optJSONObject("location");
                    // Places without a location are skipped, so every returned place carries a
                    // point.
                    if (location == null) {
                        continue;
                    }
                    JSONObject point = new JSONObject();
                    // lng and lat become x and y, stored as strings, so a keyword result has the
                    // same name/addr/point shape as a nearby place. Callers of the returned extra
                    // then read both kinds alike.
                    point.put("x", location.optString("lng"));
                    point.put("y", location.optString("lat"));
                    JSONObject address = new JSONObject();
                    address.put("name", place.optString("name"));
                    address.put("addr", place.optString("address"));
                    address.put("point", point);
                    found.add(address);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showAddresses(found);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            DialogUtils.showToast(SelectAddressWithPoiActivity.this, "搜索地址失败");
        }
    }

    /**
     * Draws each place as a name, an optional street address and a check mark. Every view is set
     * on each call, so reused rows never keep another place's text or mark.
     */
    class PoiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectAddressWithPoiActivity.this)
                        .inflate(R.layout.listview_address_item, parent, false);
            }
            JSONObject address = addresses.get(position);
            TextView nameView = (TextView) convertView.findViewById(R.id.txtAddress);
            TextView addrView = (TextView) convertView.findViewById(R.id.txtInfo);
            ImageView checkView = (ImageView) convertView.findViewById(R.id.imgCheck);
            nameView.setText(JsonUtils.optNonEmptyString(address, "name", ""));
            addrView.setText(JsonUtils.optNonEmptyString(address, "addr", ""));
            addrView.setVisibility(showAddress ? View.VISIBLE : View.GONE);
            // Reference comparison: only the exact object stored in selectedAddress is marked,
            // even when another row has equal content.
            checkView.setVisibility(address == selectedAddress ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
