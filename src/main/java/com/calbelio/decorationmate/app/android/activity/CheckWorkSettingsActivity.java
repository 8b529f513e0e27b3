/*
 * Shows a company's attendance rules and lets the user edit them. On create, LoadRuleTask fetches
 * the rule JSON for the session's company, stores it in ruleJson and renders it through showRule.
 * Row taps either edit a value here (start and stop time, the remind toggle, and excluded people
 * picked in OrgManagerActivity) or open another settings screen with the rule JSON as an extra.
 * Every edit here goes through saveSetting, which on success posts UPDATE_RULE_SUCCESS; this
 * activity's own onEvent subscriber answers by calling loadRule, so the screen is re-rendered from
 * the server after each save. The EventBus subscription lasts from onCreate to onDestroy.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.baidu.location.BDLocation;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.app.util.Attendance;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class CheckWorkSettingsActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.layContent)
    private View contentLayout;
    @InjectView(R.id.txtWorkDate)
    private TextView workDateText;
    @InjectView(R.id.txtStartWorkTime)
    private TextView startTimeText;
    @InjectView(R.id.txtStopWorkTime)
    private TextView stopTimeText;
    @InjectView(R.id.txtExclude)
    private TextView excludeText;
    @InjectView(R.id.txtWifi)
    private TextView wifiText;
    @InjectView(R.id.txtAddress)
    private TextView addressText;
    @InjectView(R.id.txtRange)
    private TextView rangeText;
    @InjectView(R.id.toggleRemind)
    private ToggleButton remindToggle;

    @InjectView(R.id.layWorkDay)
    private View workDayLayout;
    @InjectView(R.id.layStartWork)
    private View startTimeLayout;
    @InjectView(R.id.layStopWork)
    private View stopTimeLayout;
    @InjectView(R.id.layExclude)
    private View excludeLayout;
    @InjectView(R.id.layWifi)
    private View wifiLayout;
    @InjectView(R.id.layAddress)
    private View addressLayout;
    @InjectView(R.id.layRange)
    private View rangeLayout;

    /**
     * Required extra; it is only forwarded, unchanged, to WorkAddressSettingsActivity when the
     * address row is tapped.
     */
    @InjectExtra(optional = false, value = "currentLocation")
    private BDLocation currentLocation;

    private ProjectApi apiService;
    private LoadingDialog loadingDialog;
    /**
     * Last rule object parsed from the server, replaced on each successful load; it feeds the
     * labels, the time pickers' defaults and the extras sent to the sub-screens.
     */
    private JSONObject ruleJson;

    /**
     * The load in flight, if any; loadRule passes it to TaskUtils.cancelTask before starting a
     * fresh one.
     */
    private LoadRuleTask ruleTask;
    /**
     * Flat id lists rebuilt from each picker result in onActivityResult and joined by
     * saveNoCheckins; both are cleared first, so they hold only the latest selection.
     */
    private List<String> selectedUserIds = new ArrayList<String>();
    private List<String> selectedDeptIds = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_settings);
        showBackButton();
        setTitle("考勤规则设置");
        loadingDialog = new LoadingDialog(this);

        apiService = new ProjectRestClient();
        loadRule();

        workDayLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        stopTimeLayout.setOnClickListener(this);
        excludeLayout.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        rangeLayout.setOnClickListener(this);
        remindToggle.setOnClickListener(this);
        // Registration lets onEvent receive the UPDATE_RULE_SUCCESS that saveSetting posts, which
        // triggers the reload.
        EventBus.getDefault().register(this);
    }

    private void loadRule() {
        // The dialog shown here is dismissed by LoadRuleTask in both onSuccess and onError.
        loadingDialog.show();
        TaskUtils.cancelTask(ruleTask);
        ruleTask = null;
        ruleTask = new LoadRuleTask();
        ruleTask.execute();
    }

    /**
     * Makes the content visible and fills each row from ruleJson; any exception while reading the
     * rule hides the content again and shows a toast.
     */
    private void showRule() {
        contentLayout.setVisibility(View.VISIBLE);
        try {
            // split on an empty string returns one empty element, so a missing workday value
            // shows "未设置".
            String[] wd = JsonUtils.optNonEmptyString(ruleJson, "workday", "").split(",");
            if (wd[0].isEmpty()) {
                workDateText.setText("未设置");
            } else {
                // Each digit 0 to 6 maps to a weekday character, with "、" between entries and none
                // after the last; e.g. workday "1,3,5" gives 周 + 一、 + 三、 + 五 = "周一、三、五".
                StringBuilder workDayLabel = new StringBuilder("周");
                for (int i = 0;i< wd.length;i++){
                    String day = wd[i];
                    String workDay = null;
                    if (day.equals("0")) {
                        workDay = "日";
                    } else if (day.equals("1")) {
                        workDay ="一";
                    } else if (day.equals("2")) {
                        workDay = "二";
                    } else if (day.equals("3")) {
                        workDay = "三";
                    } else if (day.equals("4")) {
                        workDay = "四";
                    } else if (day.equals("5")) {
                        workDay = "五";
                    } else if (day.equals("6")) {
                        workDay = "六";
                    }
                    if(i == wd.length-1){
                        workDayLabel.append(workDay);
                    }else {
                        workDayLabel.append(workDay+"、");
                    }
                }
                workDateText.setText(workDayLabel.toString());
            }
            startTimeText
                    .setText(JsonUtils.optNonEmptyString(ruleJson, "on_time", "未设置"));
            stopTimeText
                    .setText(JsonUtils.optNonEmptyString(ruleJson, "off_time", "未设置"));
            // getJSONArray throws when the key is missing or not an array, so a rule without
            // no_checkins, wifi or gps falls into the catch and hides the whole content.
            JSONArray noCheckins = ruleJson.getJSONArray("no_checkins");
            // Only the counts are shown; the arrays themselves stay in ruleJson for the
            // sub-screens.
            excludeText.setText(noCheckins.length() + "人");
            JSONArray wifi = ruleJson.getJSONArray("wifi");
            wifiText.setText(wifi.length() + "个");
            JSONArray gps = ruleJson.getJSONArray("gps");
            addressText.setText(gps.length() + "个");
            // Range is shown in metres, or 0 when addr_range is absent.
            rangeText.setText(JsonUtils.optInt(ruleJson, "addr_range", 0) + "米");
            // Any non-zero is_remind value turns the toggle on.
            if(JsonUtils.optInt(ruleJson,"is_remind",0) == 0){
                remindToggle.setChecked(false);
            }else{
                remindToggle.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            contentLayout.setVisibility(View.GONE);
            DialogUtils.showToast(this, "数据异常，请稍后再试");
        }
    }

    class LoadRuleTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            return apiService.getCheckinRules(companyId);
        }

        @Override
        protected void onSuccess(String response) {
            loadingDialog.dismiss();
            try {
                // A body that is not a JSON object is only logged; ruleJson keeps its previous
                // value and the screen is not redrawn.
                ruleJson = new JSONObject(response);
                showRule();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> result, Exception ex) {
            loadingDialog.dismiss();
            DialogUtils.handleError(CheckWorkSettingsActivity.this, ex);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch works by identity, comparing the clicked view with the injected row views and
        // the toggle.
        if (v == workDayLayout) {
            Intent intent = new Intent(this, WorkDaySettingsActivity.class);
            intent.putExtra("ruleObject", ruleJson.toString());
            startActivity(intent);
        } else if (v == startTimeLayout) {
            pickStartTime();
        } else if (v == stopTimeLayout) {
            pickStopTime();
        } else if (v == remindToggle) {
            saveRemind();
        } else if(v == rangeLayout){
            Intent intent = new Intent(this,SelectRangeActivity.class);
            // The current range travels as a string; "100" is sent when addr_range is absent.
            intent.putExtra("rangValue",JsonUtils.optNonEmptyString(ruleJson,"addr_range","100"));
            startActivity(intent);
        }else if (v == excludeLayout) {
            try {
                // Copies the current excluded ids so the picker opens with them pre-checked;
                // request code 1 is what onActivityResult matches.
                JSONArray noCheckins = ruleJson.getJSONArray("no_checkins");
                List<String> listArray = new ArrayList<String>();
                for(int i = 0;i < noCheckins.length();i++){
                    listArray.add(noCheckins.getString(i));
                }
                Intent intent = new Intent(this, OrgManagerActivity.class);
                intent.putExtra("optionalCheck", true);
                intent.putExtra("status",OrgManagerActivity.Status.Status_MultipleUser);
                intent.putExtra("title", "选择不参与考勤人员");
                intent.putExtra("checkedUsers", (Serializable)Arrays.asList(listArray.toArray()));
                startActivityForResult(intent, 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (v == wifiLayout) {
            Intent intent = new Intent(this, WorkWIFISettingsActivity.class);
            intent.putExtra("ruleObject", ruleJson.toString());
            startActivity(intent);
        } else if (v == addressLayout) {
            Intent intent = new Intent(this, WorkAddressSettingsActivity.class);
            intent.putExtra("ruleObject", ruleJson.toString());
            intent.putExtra("currentLocation", currentLocation);
            startActivity(intent);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result code 3 is handled; any other result leaves the exclusions
        // untouched and sends nothing.
        if (requestCode == 1 && resultCode == 3) {
            // The picker's map holds an Employee list under "users" and an OrgInfo list under
            // "orgs".
            HashMap<String, Object> users = (HashMap<String, Object>) data.getSerializableExtra( "selectedUser");
            List<Employee> selectedUsers = (List<Employee>) users.get("users");
            List<OrgInfo> selectedDepts = (List<OrgInfo>) users.get("orgs");
            setSelectedUsers(selectedUsers);
            setSelectedDepts(selectedDepts);
            saveNoCheckins();
        }
    }

    /**
     * Joins departments first, each prefixed "department_", then plain user ids, adding the comma
     * between the two groups only when both are non-empty; e.g. depts [7, 8] and users [u1] give
     * "department_7,department_8,u1", and two empty lists give "".
     */
    private void saveNoCheckins(){
        StringBuilder array = new StringBuilder();
        for(int i = 0;i<selectedDeptIds.size();i++){
            String v = selectedDeptIds.get(i);
            if (i != selectedDeptIds.size() - 1) {
                array.append("department_" + v+",");
            }else {
                array.append("department_" + v);
            }
        }
        StringBuilder stringBuilder = new StringBuilder(array.toString());
        if(array.toString().length() > 0 && selectedUserIds.size() > 0){
            stringBuilder.append(",");
        }
        for (int i = 0; i < selectedUserIds.size(); i++) {
            String userId = selectedUserIds.get(i);
            if (i != selectedUserIds.size() - 1) {
                stringBuilder.append(userId + ",");
            }else{
                stringBuilder.append(userId);
            }
        }
        JSONObject no_checkins = new JSONObject();
        try {
            no_checkins.put("no_checkins",stringBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
        saveSetting("no_checkins",companyId,no_checkins);
    }

    private void setSelectedUsers(List<Employee> users) {
        selectedUserIds.clear();
        for (Employee user : users) {
            selectedUserIds.add(user.getId());
        }
    }

    /**
     * Adds the org and then, depth first, every descendant; e.g. org 1 with child 2, which has
     * child 3, adds 1, 2, 3. getChildren must not return null.
     */
    private void addDeptIds(OrgInfo org) {
        selectedDeptIds.add(org.getId());
        List<OrgInfo> children = org.getChildren();
        if (children.size() > 0) {
            for (OrgInfo o : children) {
                addDeptIds (o);
            }
        }
    }

    private void setSelectedDepts(List<OrgInfo> depts) {
        selectedDeptIds.clear();
        for (OrgInfo org : depts) {
           addDeptIds(org);
        }
    }

    /**
     * The toggle has already switched state when onClick runs, so isChecked is the new value, sent
     * as the string "1" or "0"; saveSetting flips it back if the save fails.
     */
    private void saveRemind(){
        String remindString = "0";
        if(remindToggle.isChecked()){
            remindString = "1";
        }else{
            remindString = "0";
        }
        final JSONObject json = new JSONObject();
        try {
            json.put("is_remind",remindString);
            final String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
            saveSetting("is_remind",companyId,json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a 24-hour picker preset to off_time, or 06:00 when it is absent; the stored value must
     * be "H:m" digits for the split and parse to work.
     */
    private void pickStopTime() {
        String timeString = JsonUtils.optNonEmptyString(ruleJson, "off_time", "06:00");
        String[] strings = timeString.split(":");
        int defaultHour = Integer.parseInt(strings[0]);
        int defaultMinute = Integer.parseInt(strings[1]);

        TimePickerDialog dialog = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Pads hour and minute to two digits, e.g. 9 and 5 become "09:05", so the saved
                // string matches the "HH:mm" form the pickers parse.
                String newTime = (hourOfDay < 10 ? "0" + hourOfDay : ""+hourOfDay) + ":" + ((minute < 10 ? "0" + minute : "" + minute));
                final JSONObject o = new JSONObject();
                try {
                    o.put("off_time", newTime);
                    final String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
                    saveSetting("off_time", companyId, o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },defaultHour,defaultMinute,true);
        dialog.show();
    }

    /**
     * Works like pickStopTime but for on_time, with a 09:00 default.
     */
    private void pickStartTime() {
        String timeString = JsonUtils.optNonEmptyString(ruleJson, "on_time", "09:00");
        String[] strings = timeString.split(":");
        int defaultHour = Integer.parseInt(strings[0]);
        int defaultMinute = Integer.parseInt(strings[1]);

        TimePickerDialog dialog = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String newTime = (hourOfDay < 10 ? "0" + hourOfDay : ""+hourOfDay) + ":" + ((minute < 10 ? "0" + minute : "" + minute));
                final JSONObject o = new JSONObject();
                try {
                    o.put("on_time", newTime);
                    final String companyId = SessionCache.getInstance().getLoginResult().getCompany_id();
                    saveSetting("on_time", companyId, o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },defaultHour,defaultMinute,true);
        dialog.show();
    }

    /**
     * Sends the settings object with the company id through Attendance.requestEdit; key only
     * decides which label updates right away on success and whether the remind toggle is reverted
     * on error.
     */
    private void saveSetting(final String key, String companyId, final JSONObject settings) {
        Attendance attendance = new Attendance();
        attendance.setCallback(new Attendance.AttendanceCallback() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onSuccess(Object response) {
                loadingDialog.dismiss();
                // Only the time labels are updated immediately; the other rows wait for the reload
                // that the event below triggers.
                if(key.equals("on_time")){
                    startTimeText.setText(JsonUtils.optNonEmptyString(settings, "on_time", ""));
                }else if(key.equals("off_time")){
                    stopTimeText.setText(JsonUtils.optNonEmptyString(settings, "off_time", ""));
                }
                // Received by this activity's onEvent, which calls loadRule, so every row is
                // re-fetched after a save.
                Event event = new Event(Event.UPDATE_RULE_SUCCESS);
                EventBus.getDefault().post(event);
                DialogUtils.showToast(CheckWorkSettingsActivity.this, "操作成功");
            }

            @Override
            public void onError(Exception ex) {
                loadingDialog.dismiss();
                DialogUtils.handleError(CheckWorkSettingsActivity.this, ex);
                // the toggle already flipped on click, so undo it when saving fails
                if(key.equals("is_remind")){
                    remindToggle.setChecked(!remindToggle.isChecked());
                }
            }
        });
        attendance.requestEdit(companyId, settings);
    }

    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.UPDATE_RULE_SUCCESS)) {
            loadRule();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching the destroyed activity
        // and its views.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
