/*
 * Shows per-department attendance rates for the month that contains the given date. On first
 * activity creation the fragment attaches DeptRateAdapter and calls loadData. loadData requests
 * attendance from the first to the last day of that month. Its success callback stores the reply
 * in statsJson, and updateViews copies the dept_stats entries into deptList. Each row then shows a
 * department's name and its actual-to-expected ratio as a whole percentage.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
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

/**
 * 考勤-月度考勤记录单
 */
public class CheckinMonthFragment extends CachedViewFragment {
    @InjectView(R.id.list_view)
    private ListView listView;

    /**
     * Read by onActivityCreated as the date whose month is loaded, so it has to be set before
     * then.
     */
    public  Date currentDate;
    public  Date tempCurrentDate;

    /**
     * Guards the one-time setup, so the adapter is attached and the first request sent only once
     * per instance.
     */
    private boolean loaded = false;
    private LayoutInflater layoutInflater;
    private LoadingDialog loadingDialog;
    private List<JSONObject> deptList = new ArrayList<JSONObject>();
    private DeptRateAdapter deptAdapter = new DeptRateAdapter();
    private JSONObject statsJson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated can run again for the same instance. The flag stops a second dialog
        // and a repeated request.
        if (!loaded) {
            loaded = true;
            layoutInflater = LayoutInflater.from(getActivity());
            loadingDialog = new LoadingDialog(getActivity());
            initViews();
            loadData(currentDate);
        }
    }

    private void initViews() {
        listView.setAdapter(deptAdapter);
    }

    /**
     * Only dept_stats is read here. The list is cleared first, so only this reply's departments
     * remain.
     */
    private void updateViews() throws JSONException {
        deptList.clear();
        JSONArray deptArray = statsJson.getJSONArray("dept_stats");
        for (int i = 0; i < deptArray.length(); ++i) {
            JSONObject dept = deptArray.getJSONObject(i);
            deptList.add(dept);
        }

        deptAdapter.notifyDataSetChanged();
    }

    public void loadData(Date currentDate) {
        Attendance api = new Attendance();
        api.setCallback(new Attendance.AttendanceCallback() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                try {
                    // If parsing fails, the exception is printed and the list keeps what it showed
                    // before.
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

        String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();

        int year = DateUtils.getYear(currentDate);
        int month = DateUtils.getMonth(currentDate);
        // This is the count of days in the month, and it becomes the last day of the requested
        // range.
        int day = DateUtils.getDaysInMonth(currentDate);

        String monthStr = (month < 10) ? ("0" + month) : ("" + month);

        // The range runs from day 01 to the month's last day. For example, year 2024 and month 2
        // with 29 days give "20240201" to "20240229".
        api.requestSubmit(companyId, null, "1", year + monthStr + "01",
                year + monthStr + day, "1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_check_month);
    }

    class DeptRateAdapter extends BaseAdapter {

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

            // New rows get a holder in their tag, and recycled rows reuse it without another
            // lookup.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.dept_checkin_month_item, viewGroup, false);
                view.setTag(new DeptRateHolder(view));
            }

            DeptRateHolder holder = (DeptRateHolder) view.getTag();

            String deptName = JsonUtils.optNonEmptyString(item, "name", "");
            int shouldCount = JsonUtils.optInt(item, "should", 0);
            int actualCount = JsonUtils.optInt(item, "actual", 0);
            // The float division gives a percentage. For example, 7 actual out of 9 expected gives
            // 77.78, which rounds to 78. A department nobody is expected in shows 0%.
            int rate = shouldCount == 0 ? 0 : (int) Math.round((float) actualCount / (float)shouldCount * 100.0);

            holder.nameText.setText(deptName);
            holder.rateText.setText(rate + "%");

            return view;
        }

        class DeptRateHolder {
            TextView nameText;
            TextView rateText;

            public DeptRateHolder(View view) {
                nameText = (TextView) view.findViewById(R.id.txtDeptName);
                rateText = (TextView) view.findViewById(R.id.txtRate);
            }
        }
    }
}
