/*
 * Shows a Baidu map with a list of nearby places and returns the place the user confirms. The
 * centre comes from the "currentLocation" extra or, if that is missing, from the first GPS or
 * network fix of a location client. showMap then centres and marks the map, and startSearch asks
 * ProjectApi for places around it. Unless "disabled" is set, each settled pan or zoom searches
 * again around the new map centre and replaces the list. Tapping a row flags it "checked", makes
 * it selectedAddress and shows a right toolbar text. Tapping that text returns the place under
 * "selectAddress", either directly when "onlyChoice" is set or after a dialog that lets the user
 * rename it and rejects names already in the "existsArray" extra.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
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
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Map地址选择页
 */
public class SelectAddressWithMapActivity extends ToolBarActivity {

    /**
     * Optional starting position; when it is present, no location client is created and the map
     * shows at once.
     */
    @InjectExtra(optional = true, value = "currentLocation")
    private BDLocation currentLocation;

    @InjectExtra(optional = true, value = "titleText")
    private String titleText;

    /**
     * The two JSON extras are parsed only when both are given; otherwise rule and existsArray stay
     * null.
     */
    @InjectExtra(optional = true, value = "ruleObject")
    private String ruleJson;
    private JSONObject rule;

    @InjectExtra(optional = true, value = "existsArray")
    private String existsJson;
    private JSONArray existsArray;

    /**
     * When true, the right-text tap returns the selection without the naming dialog; it is false
     * when the extra is absent.
     */
    @InjectExtra(optional = true, value = "onlyChoice")
    private boolean onlyChoice;

    /**
     * When true, the map cannot be scrolled and no map-status listener is set, so the list keeps
     * the places around the starting point.
     */
    @InjectExtra(optional = true, value = "disabled")
    private boolean disabled;

    /**
     * Null until showMap runs, which happens only once a position is known; the lifecycle methods
     * check for null for that reason.
     */
    private MapView mapView = null;
    private BaiduMap baiduMap;

    private BitmapDescriptor locationIcon;//地图上的位置图标

    @InjectView(R.id.list_view)
    private ListView listView;

    private ProjectApi addressApi;
    private MapPoiSearchTask searchTask;

    private MapAddressAdapter adapter = new MapAddressAdapter();
    private List<JSONObject> addresses = new ArrayList<>();
    /**
     * Points at one of the JSON objects inside addresses, so writes to it (the "checked" flag or a
     * new name) show in the list too.
     */
    private JSONObject selectedAddress;

    /**
     * Stays null when currentLocation was passed in; onDestroy checks for that.
     */
    public LocationClient locationClient = null;
    public BDLocationListener locationListener = new MapLocationListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectaddress);
        showBackButton();

        setTitle(titleText);

        try {
            if (ruleJson != null && existsJson != null) {
                rule = new JSONObject(ruleJson);
                existsArray = new JSONArray(existsJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addressApi = new ProjectRestClient();
        setupList();
        if (currentLocation != null) {
            showMap();
            // Latitude first, the order startSearch takes.
            startSearch("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude());
        } else {
            // 客户端实例化
            locationClient = new LocationClient(getApplicationContext());
            // 设置定位参数
            initLocation();
            // 注册定位监听器
            locationClient.registerLocationListener(locationListener);
            // 开启定位
            locationClient.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity lifecycle forwarded to it; this happens only once showMap has
        // found the view.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached and the client stopped before the activity goes. locationIcon
        // is the bitmap created in showMap.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (locationIcon != null) {
            locationIcon.recycle();
        }
        super.onDestroy();
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // Both paths return the whole selected object as JSON under "selectAddress".
        if (onlyChoice) {
            Intent intent = new Intent();
            intent.putExtra("selectAddress", selectedAddress.toString());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // The dialog is prefilled with the selected place's name, and its addr is shown as
            // read-only detail.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_address, null);
            final EditText nameInput = (EditText) layout.findViewById(R.id.txt_input);
            TextView addressDetail = (TextView) layout.findViewById(R.id.txtAddressDetail);
            nameInput.setText(JsonUtils.optNonEmptyString(selectedAddress, "name", ""));
            addressDetail.setText(JsonUtils.optNonEmptyString(selectedAddress, "addr", ""));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("完善办公室地址名称").setView(layout)
                    .setNegativeButton("跳过此步骤", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skipping keeps the place's own name, which is still checked against
                            // existsArray.
                            if (hasExistingAddress(JsonUtils.optNonEmptyString(selectedAddress, "name", ""))) {
                                DialogUtils.showToast(SelectAddressWithMapActivity.this, "不能添加重复的地址");
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("selectAddress", selectedAddress.toString());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    })
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A blank or whitespace-only name is refused with a toast. The
                            // dialog's buttons close it either way, so the user taps the toolbar
                            // text again to retry.
                            String name = nameInput.getText().toString().trim();
                            if (TextUtils.isEmpty(name)) {
                                DialogUtils.showToast(SelectAddressWithMapActivity.this, "地址名称不能为空");
                            } else {
                                try {
                                    // The name is written into selectedAddress before the
                                    // duplicate check, so a rejected name stays on that object and
                                    // appears on its row at the next redraw.
                                    selectedAddress.put("name", name);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (hasExistingAddress(JsonUtils.optNonEmptyString(selectedAddress, "name", ""))) {
                                    DialogUtils.showToast(SelectAddressWithMapActivity.this, "不能添加重复的地址");
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("selectAddress", selectedAddress.toString());
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }
                    });

            DisplayUtils.focusInput(nameInput);
            builder.show();
            // The keyboard request is posted to nameInput rather than made directly, so it runs
            // after show() has returned.
            nameInput.post(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showSoftInput(SelectAddressWithMapActivity.this, nameInput);
                }
            });
        }
    }

    private void setupList() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Every row is rewritten, so exactly one object carries checked=true, and the
                    // loop ends with selectedAddress set to the tapped row.
                    for (int i = 0; i < addresses.size(); i++) {
                        JSONObject address = addresses.get(i);
                        if (i == position) {
                            address.put("checked", true);
                            selectedAddress = address;
                        } else {
                            address.put("checked", false);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The right text is set here together with selectedAddress; onRightTextClicked
                    // reads that selection.
                    setRightText("确定");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showMap() {
        mapView = (MapView) findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();

        //隐藏缩放控件
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);

        mapView.removeViewAt(1);

        // Only scrolling is switched off here; the listener below is also skipped, so moves never
        // trigger a search.
        if (disabled) {
            baiduMap.getUiSettings().setScrollGesturesEnabled(false);
        }
        // 移动地图中心
        LatLng center = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        // Centres the map on the known position at zoom 17.
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(center).zoom(17.0f).build());
        baiduMap.setMapStatus(msu);
        // 显示位置
        locationIcon = BitmapDescriptorFactory.fromResource(R.mipmap.current_location);
        MarkerOptions option = new MarkerOptions().position(center).icon(locationIcon);
        // The marker is an overlay at the fixed starting point and does not follow later pans,
        // while later searches use the new map centre.
        baiduMap.addOverlay(option);
        if (!disabled) {
            baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeStart(MapStatus mapStatus) {

                }

                @Override
                public void onMapStatusChange(MapStatus mapStatus) {

                }

                // Fires when a pan or zoom settles. mapStatus.target is the new centre, so each
                // settled move replaces the previous search with one around that point.
                @Override
                public void onMapStatusChangeFinish(MapStatus mapStatus) {
                    LatLng latLng = mapStatus.target;
                    startSearch("" + latLng.latitude, "" + latLng.longitude);
                }
            });
        }
    }

    /**
     * Takes latitude first but executes longitude first, so params[0] in MapPoiSearchTask is the
     * longitude; for example, startSearch("31.2","121.4") executes ("121.4","31.2").
     */
    private void startSearch(String latitude, String longitude) {
        TaskUtils.cancelTask(searchTask);
        searchTask = null;
        searchTask = new MapPoiSearchTask();
        searchTask.execute(longitude, latitude);
    }

    class MapPoiSearchTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return addressApi.getAddressByLocation(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String json) {
            // Cleared once the pois array is found, so a malformed response keeps the old list and
            // selection, as onError does.
            JSONArray array;
            try {
                array = new JSONObject(json).getJSONObject("result").getJSONArray("pois");
                // No placeholder row is added here, and each response replaces the previous list
                // with new objects. selectedAddress therefore keeps the earlier pick while no row
                // shows checked until one is tapped again.
                addresses.clear();
                for (int i = 0; i < array.length(); i++) {
                    addresses.add(array.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
                DialogUtils.showToast(SelectAddressWithMapActivity.this, "获取地址信息失败");
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            // A network or HTTP failure only shows a toast; the list stays as it was.
            DialogUtils.showToast(SelectAddressWithMapActivity.this, "获取地址信息失败");
        }
    }

    class MapAddressAdapter extends BaseAdapter {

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
            JSONObject address = addresses.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectAddressWithMapActivity.this).inflate(R.layout.listview_address_item, parent, false);
                convertView.setTag(new MapAddressViewHolder(convertView));
            }
            MapAddressViewHolder holder = (MapAddressViewHolder) convertView.getTag();
            holder.nameView.setText(JsonUtils.optNonEmptyString(address, "name", ""));
            holder.addrView.setText(JsonUtils.optNonEmptyString(address, "addr", ""));
            // The mark follows the "checked" flag set by the click handler, not a name match.
            if (JsonUtils.optBoolean(address, "checked", false)) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
            return convertView;
        }

        class MapAddressViewHolder {
            TextView nameView;
            TextView addrView;
            ImageView checkView;

            MapAddressViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.txtAddress);
                addrView = (TextView) view.findViewById(R.id.txtInfo);
                checkView = (ImageView) view.findViewById(R.id.imgCheck);
            }
        }
    }

    /**
     * Compares the name with each "name" in existsArray. When existsArray is null, the first
     * length() call throws a NullPointerException; the catch logs it and false is returned, so no
     * name counts as a duplicate.
     */
    private boolean hasExistingAddress(String name) {
        try {
            for (int i = 0; i < existsArray.length(); i++) {
                JSONObject address = existsArray.getJSONObject(i);
                if (JsonUtils.optNonEmptyString(address, "name", "").equals(name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    // 初始化定位参数
    private void initLocation() {
        // Called only from onCreate's branch without a starting location, after the client exists
        // and before start().
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(
                LocationClientOption.LocationMode.Battery_Saving);//设置定位模式
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        option.setOpenGps(false);//不打开GPS
        option.setLocationNotify(true);//GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//需要POI结果，可以在BDLocation.getPoiList获取
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        locationClient.setLocOption(option);
    }

    class MapLocationListener implements BDLocationListener {

        /**
         * The first GPS or network fix becomes currentLocation, stops the client, builds the map
         * and searches; showMap reads currentLocation, so it must be assigned first. The three
         * error types stop the client with a toast, and no map is shown. Any other type leaves the
         * client running until a later result.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 定位类型，定位错误返回
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                currentLocation = location;
                locationClient.stop();
                showMap();
                startSearch("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude());
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                currentLocation = location;
                locationClient.stop();
                showMap();
                startSearch("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude());
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                locationClient.stop();
                DialogUtils.showToast(SelectAddressWithMapActivity.this, "获取位置信息失败");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                locationClient.stop();
                DialogUtils.showToast(SelectAddressWithMapActivity.this, "获取位置信息失败");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                locationClient.stop();
                DialogUtils.showToast(SelectAddressWithMapActivity.this, "获取位置信息失败");
            }
        }

    }

}
