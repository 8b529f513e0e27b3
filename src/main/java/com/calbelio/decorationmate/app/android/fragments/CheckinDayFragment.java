/*
 * Shows one day's attendance for the logged-in user's company. The screen has a header with five
 * exception counts and a list of departments with expected and actual head counts. On first
 * activity creation the header is built and loadData asks Attendance for that single day. Its
 * success callback parses the reply into statsJson, and updateViews fills the header and refills
 * deptList for DeptAdapter. A tap on a header cell opens AbnormalUserListActivity with the
 * matching people from the same statsJson. A tap on a department name opens
 * CheckinDeptUserActivity for that department, and both screens receive currentDate and
 * tempCurrentDate.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AbnormalUserListActivity;
import com.calbelio.decorationmate.app.android.activity.CheckinDeptUserActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.util.Attendance;
import com.calbelio.decorationmate.app.util.DateUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class CheckinDayFragment extends CachedViewFragment implements View.OnClickListener {

    /**
     * Filled by RoboGuice view injection; initViews reads it, so injection has to be done before
     * onActivityCreated runs.
     */
    @InjectView(R.id.list_view)
    private ListView listView;
    private TextView lateText;
    private TextView earlyText;
    private TextView missCardText;
    private TextView absenteeismText;
    private TextView outRangeText;
    private View headerView;
    /**
     * The five header layouts are the click targets, and onClick tells them apart by comparing
     * references, not ids.
     */
    private View lateLayout;
    private View earlyLayout;
    private View missCardLayout;
    private View absenteeismLayout;
    private View outRangeLayout;

    /**
     * The day being shown. It has to be assigned before onActivityCreated, which loads it, and
     * loadData replaces it on every call.
     */
    public Date currentDate;
    public Date tempCurrentDate;

    private LoadingDialog loadingDialog;
    /**
     * Stays true for the life of this instance, so the header is built and the first load sent
     * only once.
     */
    private boolean loaded = false;
    private List<JSONObject> deptList = new ArrayList<JSONObject>();
    private DeptAdapter deptAdapter = new DeptAdapter();
    /**
     * Null until the first reply parses. Each later success replaces it whole, and both
     * updateViews and onClick read from it.
     */
    private JSONObject statsJson;
    private LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated can run again for the same instance. Without this flag the header
        // would be added to the list a second time and a second dialog created.
        if (!loaded) {
            loaded = true;
            layoutInflater = LayoutInflater.from(getActivity());
            loadingDialog = new LoadingDialog(getActivity());
            initViews();
            loadData(currentDate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_check_day);
    }

    private void initViews() {
        listView.setAdapter(deptAdapter);

        headerView = layoutInflater.inflate(R.layout.checkin_dayrecords_head, null);

        // The header takes the list's first row, above the department rows that DeptAdapter
        // supplies.
        listView.addHeaderView(headerView);

        lateText = (TextView) headerView.findViewById(R.id.txtLate);
        earlyText = (TextView) headerView.findViewById(R.id.txtEarly);
        missCardText = (TextView) headerView.findViewById(R.id.txtMissingCard);
        absenteeismText = (TextView) headerView.findViewById(R.id.txtAbsenteeism);
        outRangeText = (TextView) headerView.findViewById(R.id.txtOutRange);

        lateLayout = headerView.findViewById(R.id.layLate);
        earlyLayout = headerView.findViewById(R.id.layEarly);
        missCardLayout = headerView.findViewById(R.id.layMissCard);
        absenteeismLayout = headerView.findViewById(R.id.layAbsenteeism);
        outRangeLayout = headerView.findViewById(R.id.layOutRange);

        lateLayout.setOnClickListener(this);
        earlyLayout.setOnClickListener(this);
        missCardLayout.setOnClickListener(this);
        absenteeismLayout.setOnClickListener(this);
        outRangeLayout.setOnClickListener(this);
    }

    /**
     * Can also be called from outside to switch days. The date is stored before the request, so
     * detail screens opened later get the new day even if this request fails.
     */
    public void loadData(Date currentDate) {
        this.currentDate = currentDate;
        Attendance api = new Attendance();
        String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();

        int year = DateUtils.getYear(currentDate);
        int month = DateUtils.getMonth(currentDate);
        int day = DateUtils.getDayOfMonth(currentDate);

        // Month and day are padded to two digits. For example, year 2023, month 4 and day 7 give
        // "20230407".
        String date = year + ((month < 10) ? ("0" + month) : ("" + month)) + ((day < 10) ? ("0" + day) : ("" + day));

        api.setCallback(new Attendance.AttendanceCallback() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                try {
                    // If the reply is not valid JSON, the exception is only printed, and the
                    // header and list keep their previous content.
                    statsJson = new JSONObject(result.toString());
                    updateViews();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.dismiss();
                DialogUtils.handleError(getActivity(), e);
            }
        });
        // The same date is passed as both ends of the range, so the reply covers a single day.
        api.requestSubmit(companyId, null, "1", date, date, "1");
    }

    private void updateViews() throws JSONException {
        // The first element of user_stats holds the five counts. Index 0 is late, 1 early, 2 out
        // of range, 3 missing card and 4 absenteeism, not the header's visual order. onClick uses
        // the same index mapping on the second element, so the two have to change together.
        JSONArray memberSummary = statsJson.getJSONArray("user_stats").getJSONArray(0);

        lateText.setText(memberSummary.get(0) + "次");
        earlyText.setText(memberSummary.get(1) + "次");
        missCardText.setText(memberSummary.get(3) + "次");
        absenteeismText.setText(memberSummary.get(4) + "次");
        outRangeText.setText(memberSummary.get(2) + "次");

        // The list is cleared before refilling, so the adapter shows only the departments from
        // this reply.
        deptList.clear();
        JSONArray deptArray = statsJson.getJSONArray("dept_stats");
        for (int i = 0; i < deptArray.length(); ++i) {
            JSONObject dept = deptArray.getJSONObject(i);
            deptList.add(dept);
        }

        deptAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // statsJson is null until the first successful load. A header tap before then does
        // nothing.
        if (statsJson == null) {
            return;
        }
        try {
            // The second element of user_stats holds one array of people per category, in the same
            // index order as the counts.
            JSONArray memberDetail = statsJson.getJSONArray("user_stats").getJSONArray(1);
            // Only the five header layouts register this listener, so one branch always replaces
            // this empty array and the null title.
            JSONArray array = new JSONArray();
            String title = null;
            if (view == lateLayout) {
                array = memberDetail.getJSONArray(0);
                title = "迟到人员";
            } else if (view == earlyLayout) {
                array = memberDetail.getJSONArray(1);
                title = "早退人员";
            } else if (view == missCardLayout) {
                array = memberDetail.getJSONArray(3);
                title = "缺卡人员";
            } else if (view == absenteeismLayout) {
                array = memberDetail.getJSONArray(4);
                title = "未上班人员";
            } else if (view == outRangeLayout) {
                array = memberDetail.getJSONArray(2);
                title = "范围外人员";
            }
            Intent i = new Intent(getActivity(), AbnormalUserListActivity.class);
            i.putExtra("titleText", title);
            // The people list travels as JSON text, because a JSONArray cannot be put in an Intent
            // directly.
            i.putExtra("userArray", array.toString());
            i.putExtra("currentDate", currentDate);
            i.putExtra("tempCurrentDate", tempCurrentDate);
            startActivity(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads deptList directly, so rows change only when updateViews calls notifyDataSetChanged.
     */
    class DeptAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deptList.size();
        }

        @Override
        public Object getItem(int i) {
            return deptList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final JSONObject item = (JSONObject) getItem(i);

            // A recycled row already carries its holder, so views are inflated and looked up only
            // for new rows.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.dept_checkin_day_item, viewGroup, false);
                view.setTag(new DeptItemHolder(view));
            }

            DeptItemHolder holder = (DeptItemHolder) view.getTag();

            String deptName = JsonUtils.optNonEmptyString(item, "name", "");
            int shouldCount = JsonUtils.optInt(item, "should", 0);
            int actualCount = JsonUtils.optInt(item, "actual", 0);

            holder.nameText.setText(deptName);
            holder.shouldText.setText(shouldCount + "人");
            holder.actualText.setText(actualCount + "人");

            // The listener is set again on every bind, so a recycled row opens the department it
            // now shows rather than the one it first showed.
            holder.nameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), CheckinDeptUserActivity.class);
                    i.putExtra("currentDate", currentDate);
                    i.putExtra("tempCurrentDate", tempCurrentDate);
                    i.putExtra("dept", item.toString());
                    startActivity(i);
                }
            });

            return view;
        }

        class DeptItemHolder {
            TextView nameText;
            TextView shouldText;
            TextView actualText;

            public DeptItemHolder(View view) {
                nameText = (TextView) view.findViewById(R.id.txtDeptName);
                shouldText = (TextView) view.findViewById(R.id.txtCount);
                actualText = (TextView) view.findViewById(R.id.txtRealCount);
            }
        }
    }
}
