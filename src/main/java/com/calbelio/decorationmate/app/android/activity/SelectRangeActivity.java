/*
 * Shows ten fixed range options from 100 to 1000 metres and lets the user pick one. The option
 * matching the incoming value starts checked. A tap makes the tapped option the only checked one
 * and reveals the save action. Saving sends the chosen value as addr_range to the attendance edit
 * call for the logged-in company. On success it posts an UPDATE_RULE_SUCCESS event and closes the
 * screen; on error it shows the error and stays open.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.Attendance;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class SelectRangeActivity extends ToolBarActivity {

    /**
     * Read under the key "rangValue" and compared as an exact string to the option values, so
     * "300" preselects the 300 m row but "300m" preselects nothing.
     */
    @InjectExtra(optional = true,value = "rangValue")
    private String rangeValue;

    @InjectView(R.id.list_view)
    private ListView listView;


    private ProjectApi restApi;

    private List<RangeItem> ranges = new ArrayList<>();
    private RangeAdapter rangeAdapter = new RangeAdapter();

    private LoadingDialog loadingDialog;

    private LayoutInflater inflater;
    /**
     * Only a tap assigns this; the preselection in loadRangeOptions sets an item's flag without
     * touching it.
     */
    private RangeItem selectedRange ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_range_list);

        showBackButton();
        setTitle("有效范围设置");

        restApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        inflater = LayoutInflater.from(this);

        setupListView();
        loadRangeOptions();
    }

    private void setupListView() {
        listView.setAdapter(rangeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single selection: every other item is cleared and the tapped one becomes
                // selectedRange.
                for (int i = 0; i < ranges.size(); i++) {
                    RangeItem range = ranges.get(i);
                    if (i == position) {
                        range.selected = true;
                        selectedRange = range;

                    } else {
                        range.selected = false;
                    }
                }
                SelectRangeActivity.this.setRightText("保存");
                rangeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the options locally with no request: i = 0 gives "100" and i = 9 gives "1000", each
     * checked only if it equals rangeValue.
     */
    private void loadRangeOptions() {
        ranges.clear();
        for (int i = 0; i < 10; i++) {
            RangeItem range = new RangeItem();
            range.value = (i + 1) * 100 + "";


            if (range.value.equals(rangeValue)) {
                range.selected = true;
            } else {
                range.selected = false;
            }
            ranges.add(range);
        }

        rangeAdapter.notifyDataSetChanged();

    }



    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        JSONObject jsonObject = new JSONObject();
        try {
            // The value is the option's string, for example "500" for the 500 m row.
            jsonObject.put("addr_range",selectedRange.value);
            Attendance attendance=new Attendance();
            // The callback is set before requestEdit so its start, success and error steps drive
            // the loading dialog; the event on success lets other screens listening on the default
            // EventBus react before this one finishes.
            attendance.setCallback(new Attendance.AttendanceCallback() {
                @Override
                public void onStart() {
                    loadingDialog.show();
                }

                @Override
                public void onSuccess(Object result) {
                    loadingDialog.dismiss();
                    Event event=new Event(Event.UPDATE_RULE_SUCCESS);
                    EventBus.getDefault().post(event);
                    finish();
                }

                @Override
                public void onError(Exception error) {
                    loadingDialog.dismiss();
                    DialogUtils.handleError(SelectRangeActivity.this,error);

                }
            });
            // The company id comes from the session's login result.
            attendance.requestEdit(SessionCache.getInstance().getLoginResult().getCompany_id(),jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * One option: value is the distance in metres as a string, and selected marks the checked row.
     */
    class RangeItem {
        String value;
        boolean selected;
    }

    class RangeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ranges.size();
        }

        @Override
        public Object getItem(int position) {
            return ranges.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RangeItem workday = ranges.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.range_item, parent, false);
                // The holder is stored in the tag only when a row is first inflated, so recycled
                // rows reuse their looked-up views.
                convertView.setTag(new RangeViewHolder(convertView));
            }

            RangeViewHolder holder = (RangeViewHolder) convertView.getTag();
            // Shows the value with the metre suffix, for example "500米".
            holder.label.setText(workday.value + "米");
            if (workday.selected) {
                holder.checkIcon.setVisibility(View.VISIBLE);

            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        class RangeViewHolder {
            TextView label;

            ImageView checkIcon;

            public RangeViewHolder(View view) {
                label = (TextView) view.findViewById(R.id.txtValue);
                checkIcon = (ImageView) view.findViewById(R.id.imgCheck);
            }
        }
    }
}
