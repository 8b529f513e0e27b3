/*
 * Shows the work addresses stored in the rule's "gps" array as a list, and lets the user add or
 * remove them. The rule arrives as a JSON string extra and is parsed once in onCreate.
 * loadAddresses then copies its "gps" entries into addresses, which both the adapter and
 * refreshList read. Adding goes through SelectAddressWithMapActivity, whose result addAddress
 * turns into an Attendance request; the new entry is appended only on a successful reply. Deleting
 * asks for confirmation first and removes matching entries only after the reply succeeds, and both
 * paths post UPDATE_RULE_SUCCESS on the EventBus.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.util.Attendance;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/***
 * 工作地址列表
 *
 */
public class WorkAddressSettingsActivity extends ToolBarActivity {

    /**
     * Required extra holding the rule as JSON text; it is parsed into ruleJson and also passed on
     * unchanged to the map picker.
     */
    @InjectExtra(value = "ruleObject", optional = false)
    private String ruleString;
    /**
     * Parsed rule; it stays null if ruleString is not valid JSON, because the parse error is only
     * printed.
     */
    private JSONObject ruleJson;
    @InjectView(R.id.list_view)
    private ListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyText;
    /**
     * Required location extra, forwarded unchanged to the picker as its currentLocation extra.
     */
    @InjectExtra(value = "currentLocation", optional = false)
    private BDLocation currentLocation;

    private LayoutInflater inflater;
    private LoadingDialog loadingDialog;
    private AddressAdapter adapter = new AddressAdapter();
    /**
     * Backing data for the adapter; each entry is a JSON object read for "id", "name" and
     * "detail". Any change must be followed by refreshList so the list and the empty text stay in
     * step.
     */
    private List<JSONObject> addresses = new ArrayList<JSONObject>();

    /**
     * Request code for the picker; onActivityResult compares against the literal 1, so both must
     * change together.
     */
    private final int requestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_workaddress_list);

        showBackButton();
        setTitle("工作地址");
        showRightImageButton(R.mipmap.top_add_normal);

        inflater = LayoutInflater.from(this);
        loadingDialog = new LoadingDialog(this);

        try {
            // Must run before loadAddresses, which reads the "gps" array from this object.
            ruleJson = new JSONObject(ruleString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupList();
        loadAddresses();
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        // Opens the map picker to add an address, passing the current entries as existsArray (a
        // JSON array string of the objects held in addresses) together with the rule and the
        // location.
        Intent intent = new Intent(this, SelectAddressWithMapActivity.class);
        intent.putExtra("titleText", "添加工作地址");

        JSONArray arrExist = new JSONArray();
        for (int i = 0; i < addresses.size(); i++) {
            arrExist.put(addresses.get(i));
        }

        intent.putExtra("currentLocation", currentLocation);
        intent.putExtra("existsArray", arrExist.toString());
        intent.putExtra("ruleObject", ruleString);

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the picker is handled; a cancelled picker leaves the list
        // untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String selectAddress = data.getStringExtra("selectAddress");
            try {
                // The picker's selectAddress extra is a JSON object with "name", "addr" and
                // "point"; if it fails to parse, the error is printed and nothing is sent.
                final JSONObject address = new JSONObject(selectAddress);
                addAddress(address);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the add request from the picked address and sends it with Attendance.requestAdd under
     * the rule's id. The picker's "addr" field becomes "detail", and mode_type "2" is sent here
     * while the WIFI screen sends "1". The list is not changed until onSuccess, so a failed
     * request leaves it as it was.
     */
    private void addAddress(final JSONObject address) {
        //创建工作地址请求
        try {
            JSONObject oJson = new JSONObject();
            oJson.put("mode_type", "2");
            oJson.put("name", JsonUtils.optNonEmptyString(address, "name", ""));
            oJson.put("detail", JsonUtils.optNonEmptyString(address, "addr", ""));

            // The picker's point must have x and y, or the JSONException skips the request
            // entirely. x is the longitude and y the latitude, and the rule keeps "lat,lng" (as
            // Attendance.isInRange reads it): x 116.4, y 39.9 gives coordinate "39.9,116.4".
            JSONObject point = address.getJSONObject("point");
            String x = point.get("x") + "";
            String y = point.get("y") + "";
            oJson.put("coordinate", y + "," + x);

            // An empty string is sent as the rule id if the rule has no "id".
            String ruleId = JsonUtils.optNonEmptyString(ruleJson, "id", "");

            Attendance attendance = new Attendance();
            attendance.setCallback(new Attendance.AttendanceCallback() {
                @Override
                public void onStart() {
                    loadingDialog.show();
                }

                @Override
                public void onSuccess(Object result) {
                    loadingDialog.dismiss();

                    try {
                        // The reply is parsed as JSON text carrying the new entry's server "id".
                        // The local entry copies that id along with the picked name and address,
                        // so a later delete can match it.
                        JSONObject oJson = new JSONObject(result.toString());
                        JSONObject dJson = new JSONObject();

                        dJson.put("id", JsonUtils.optNonEmptyString(oJson, "id", ""));
                        dJson.put("name", JsonUtils.optNonEmptyString(address, "name", ""));
                        dJson.put("detail", JsonUtils.optNonEmptyString(address, "addr", ""));

                        addresses.add(dJson);
                        refreshList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Posted even if parsing the reply failed, so listeners are told about the
                    // change either way.
                    Event event = new Event(Event.UPDATE_RULE_SUCCESS);
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onError(Exception error) {
                    loadingDialog.dismiss();
                    DialogUtils.handleError(WorkAddressSettingsActivity.this, error);
                }
            });

            attendance.requestAdd(ruleId, oJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupList() {
        listView.setAdapter(adapter);
    }

    /**
     * Rebuilds addresses from the rule's "gps" array; if that key is missing or is not an array,
     * the JSONException is printed and the list stays empty, so the empty text is shown.
     */
    private void loadAddresses() {
        addresses.clear();
        try {
            JSONArray gpsArr = ruleJson.getJSONArray("gps");
            for (int i = 0; i < gpsArr.length(); i++) {
                JSONObject json = gpsArr.getJSONObject(i);
                addresses.add(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshList();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();

        // The empty-result text is visible only when no addresses remain, e.g. after the last one
        // is deleted.
        if (addresses.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the shared addresses list; each row's position doubles as its item id.
     */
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
            final JSONObject address = addresses.get(position);
            // Rows are recycled: a new row stores a view holder in its tag and a reused row reads
            // it back, so the texts and the listener below must be set on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.address_item, parent, false);
                convertView.setTag(new AddressViewHolder(convertView));
            }
            AddressViewHolder viewHolder = (AddressViewHolder) convertView.getTag();
            viewHolder.nameText.setText(JsonUtils.optNonEmptyString(address, "name", ""));
            viewHolder.detailText.setText(JsonUtils.optNonEmptyString(address, "detail", ""));

            // A fresh listener is set on each call so that a recycled row acts on the address it
            // now shows, not the one it showed before.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WorkAddressSettingsActivity.this);
                    builder.setTitle("系统提示");
                    builder.setMessage("确认要删除当前地址吗？");
                    builder.setPositiveButton("确认", new AlertDialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both ids are read when the user confirms, one from the rule and one
                            // from this row's address.
                            String ruleId = JsonUtils.optNonEmptyString(ruleJson, "id", "");
                            final String addressId = JsonUtils.optNonEmptyString(address, "id", "");

                            Attendance attendance = new Attendance();
                            attendance.setCallback(new Attendance.AttendanceCallback() {
                                @Override
                                public void onStart() {
                                    loadingDialog.show();
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    loadingDialog.dismiss();
                                    Event event = new Event(Event.UPDATE_RULE_SUCCESS);
                                    EventBus.getDefault().post(event);
                                    // Removes every entry whose id equals the confirmed one, so
                                    // duplicates go as well; an entry without an id reads as an
                                    // empty string here.
                                    Iterator<JSONObject> itor = addresses.iterator();
                                    while (itor.hasNext()) {
                                        JSONObject jsonObject = itor.next();
                                        String id = JsonUtils.optNonEmptyString(jsonObject, "id", "");
                                        if (id.equals(addressId)) {
                                            itor.remove();
                                        }
                                    }
                                    refreshList();
                                }

                                @Override
                                public void onError(Exception error) {
                                    loadingDialog.dismiss();
                                    DialogUtils.handleError(WorkAddressSettingsActivity.this, error);
                                }
                            });

                            // Sends requestQuery with the rule id and the address id; the local
                            // list changes only in onSuccess.
                            attendance.requestQuery(ruleId, addressId);
                        }
                    });

                    builder.setNegativeButton("取消", null);

                    builder.show();
                }
            });

            return convertView;
        }


        /**
         * Caches the three row views found in address_item so getView does not look them up again
         * on reused rows.
         */
        class AddressViewHolder {

            TextView nameText;
            TextView detailText;
            ImageView deleteButton;

            AddressViewHolder(View convertView) {
                nameText = (TextView) convertView.findViewById(R.id.txtAddress);
                detailText = (TextView) convertView.findViewById(R.id.txtAddressDetail);
                deleteButton = (ImageView) convertView.findViewById(R.id.imgDelete);
            }
        }
    }


}
