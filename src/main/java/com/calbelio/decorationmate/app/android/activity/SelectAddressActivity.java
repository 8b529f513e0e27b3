/*
 * Lets the user pick a nearby place and returns it as the activity result. onCreate reads any
 * earlier choice, shows a loading dialog and starts a Baidu location client. The first GPS or
 * network fix stops the client and starts a PoiSearchTask, which asks ProjectApi for places around
 * that point. The task fills the shared addresses list with a "不显示地址" entry at its head, and
 * AddressAdapter renders the list, marking the row whose name matches selectedAddress. Tapping a
 * row sends that row's JSON back under the same "addressObject" key and finishes.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 选择地址
 */
public class SelectAddressActivity extends ToolBarActivity {

    /**
     * JSON text of the earlier choice; it is optional, so it is null when the caller passes
     * nothing.
     */
    @InjectExtra(optional = true, value = "addressObject")
    private String addressJson;

    /**
     * Only its "name" is read, to decide which row shows the check mark.
     */
    private JSONObject selectedAddress;

    @InjectView(R.id.list_view)
    private ListView listView;

    private LoadingDialog loadingDialog;

    private ProjectApi addressApi;
    /**
     * Latest search task; startSearch and onDestroy hand it to TaskUtils.cancelTask before
     * dropping the reference.
     */
    private PoiSearchTask searchTask;

    public LocationClient locationClient = null;
    public BDLocationListener locationListener = new AddressLocationListener();

    private AddressAdapter adapter = new AddressAdapter();
    /**
     * Rows shown by the adapter, in order: once a search succeeds, index 0 is the placeholder
     * entry and the pois of the response follow. Click positions index this list directly.
     */
    private List<JSONObject> addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_address);
        showBackButton();
        setTitle("选择地址");
        selectedAddress = new JSONObject();

        try {
            // If the extra is absent, parsing is skipped; if it is not valid JSON, the exception is
            // swallowed. Either way selectedAddress stays the empty object set just above, so no
            // row gets the check mark.
            if (addressJson != null) {
                selectedAddress = new JSONObject(addressJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loadingDialog = new LoadingDialog(this);
        addressApi = new ProjectRestClient();
        // The dialog stays up until the search answers or location fails; onSuccess, onError and
        // the three error branches of the listener dismiss it.
        loadingDialog.show();

        // initLocation dereferences locationClient, so the client must be created first, and the
        // options and listener are set before start().
        locationClient = new LocationClient(getApplicationContext());
        // 设置定位参数
        initLocation();
        locationClient.registerLocationListener(locationListener);
        // 开启定位
        locationClient.start();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions map one-to-one to addresses, so tapping row 0 returns the
                // placeholder {"name":"不显示地址","addr":""}.
                JSONObject address = addresses.get(position);
                Intent intent = new Intent();
                intent.putExtra("addressObject", address.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    // 初始化定位参数
    private void initLocation() {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic location requests and cancels any running search task.
        locationClient.stop();
        TaskUtils.cancelTask(searchTask);
        searchTask = null;
    }

    class AddressLocationListener implements BDLocationListener {

        /**
         * Handles each periodic result. A GPS or network fix stops the client and searches around
         * that point. The three error types stop it, close the dialog and show a toast. Any other
         * type leaves the client running and the dialog open, so the next result is checked the
         * same way.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 定位类型，定位错误返回
            if (location.getLocType() == BDLocation.TypeGpsLocation) {
                locationClient.stop();
                // Passes longitude first, matching getAddressByLocation(params[0], params[1]) below.
                startSearch("" + location.getLongitude(), "" + location.getLatitude());
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                locationClient.stop();
                startSearch("" + location.getLongitude(), "" + location.getLatitude());
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                loadingDialog.dismiss();
                locationClient.stop();
                DialogUtils.showToast(SelectAddressActivity.this, "获取位置信息失败");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                loadingDialog.dismiss();
                locationClient.stop();
                DialogUtils.showToast(SelectAddressActivity.this, "获取位置信息失败");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                loadingDialog.dismiss();
                locationClient.stop();
                DialogUtils.showToast(SelectAddressActivity.this, "获取位置信息失败");
            }
        }

    }

    /**
     * Replaces any earlier search so that searchTask always refers to the newest task; the
     * arguments keep the longitude-first order that PoiSearchTask passes on.
     */
    private void startSearch(String longitude, String latitude) {
        TaskUtils.cancelTask(searchTask);
        searchTask = null;
        searchTask = new PoiSearchTask();
        searchTask.execute(longitude, latitude);
    }

    class PoiSearchTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return addressApi.getAddressByLocation(params[0], params[1]);
        }

        /**
         * Builds the list from result.pois. The placeholder is added only after the pois array is
         * found, so it always becomes row 0. If the body lacks result or pois, the exception is
         * printed and the list stays as it was.
         */
        @Override
        protected void onSuccess(String json) {
            loadingDialog.dismiss();
            JSONArray array;
            try {
                array = new JSONObject(json).getJSONObject("result").getJSONArray("pois");
                JSONObject obj = new JSONObject();
                obj.put("name", "不显示地址");
                obj.put("addr", "");
                addresses.add(obj);
                for (int i = 0; i < array.length(); i++) {
                    addresses.add(array.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A network or HTTP failure closes the dialog and shows a toast; the list is left
         * unchanged.
         */
        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            loadingDialog.dismiss();
            DialogUtils.showToast(SelectAddressActivity.this, "获取地址信息失败");
        }
    }

    class AddressAdapter extends BaseAdapter {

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
            // Rows are recycled through convertView; the holder caches the three child views, so
            // findViewById runs only when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectAddressActivity.this).inflate(R.layout.listview_address_item, parent, false);
                convertView.setTag(new AddressViewHolder(convertView));
            }
            AddressViewHolder holder = (AddressViewHolder) convertView.getTag();
            holder.nameView.setText(JsonUtils.optNonEmptyString(address, "name", ""));
            holder.addrView.setText(JsonUtils.optNonEmptyString(address, "addr", ""));

            // Both branches set the colour and the visibility, because a recycled view may still
            // carry the other state from its previous row. The placeholder row hides its empty
            // addr line.
            if (holder.nameView.getText().toString().equals("不显示地址")) {
                holder.nameView.setTextColor(getResources().getColor(R.color.nameColor));
                holder.addrView.setVisibility(View.GONE);
            } else {
                holder.nameView.setTextColor(getResources().getColor(R.color.BLACK_GRAY));
                holder.addrView.setVisibility(View.VISIBLE);
            }
            // Matching is by name alone, so every row whose name equals the earlier choice's name
            // gets the mark.
            if (JsonUtils.optNonEmptyString(address, "name", "").equals(JsonUtils.optNonEmptyString(selectedAddress, "name", ""))) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
            return convertView;
        }

        class AddressViewHolder {
            TextView nameView;
            TextView addrView;
            ImageView checkView;

            AddressViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.txtAddress);
                addrView = (TextView) view.findViewById(R.id.txtInfo);
                checkView = (ImageView) view.findViewById(R.id.imgCheck);
            }
        }
    }

}
