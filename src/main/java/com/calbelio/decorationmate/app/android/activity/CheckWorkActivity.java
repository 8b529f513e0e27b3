/*
 * Attendance clock-in screen. On creation it requests one location fix. The first GPS or network
 * fix stops locating and fetches the day's attendance data, which holds the rule and the records.
 * On success it reveals the sections, starts a clock based on the server time, and fills in the
 * start-work and stop-work sections. The start and stop buttons check the rule's workday, WiFi
 * list, range and times. Depending on the result, a click either opens OtherCheckWorkActivity with
 * a status code or submits the check directly. A successful submit posts SUBMIT_CHECKIN_SUCCESS,
 * which leads back to a silent refetch. serverData, currentLocation and currentTimeMillis are
 * shared by all of these steps.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.components.MoreMenu;
import com.calbelio.decorationmate.app.util.Attendance;
import com.calbelio.decorationmate.app.util.DateUtils;
import com.calbelio.decorationmate.app.util.PhoneUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.net.TickerThread;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class CheckWorkActivity extends RoboActionBarActivity implements View.OnClickListener {

    @InjectView(R.id.btnSign)
    private Button signButton;

    @InjectView(R.id.layLocationReport)
    private View locationReportLayout;

    /**
     * Stays null until the first usable fix. onResume uses it to tell whether the initial load has
     * already been started.
     */
    private BDLocation currentLocation;
    private LoadingDialog loadingDialog;
    private ProjectApi checkWorkApi;
    /**
     * Last attendance response. The click handlers and the submit paths read its "rule" object and
     * pass it to the Attendance checks.
     */
    private JSONObject serverData;
    /**
     * Server-based clock in milliseconds. Every workday, record and time check, and every
     * timestamp passed to other screens, uses this value instead of the device clock.
     */
    private long currentTimeMillis;
    /**
     * Created only once, on the first successful fetch, so later refetches leave the running clock
     * alone.
     */
    private TickerThread clockTimer;
    private final int timerSeconds = 1000000;

    @InjectView(R.id.btnBack)
    private ImageButton backButton;

    @InjectView(R.id.btnMore)
    private Button moreButton;

    @InjectView(R.id.txtTime)
    private TextView timeText;

    @InjectView(R.id.txtDate)
    private TextView dateText;

    @InjectView(R.id.layDateTime)
    private View dateTimeLayout;

    @InjectView(R.id.layStartWork)
    private View startWorkLayout;

    @InjectView(R.id.layStopWork)
    private View stopWorkLayout;

    @InjectView(R.id.laySign)
    private View signLayout;

    @InjectView(R.id.txtStartWorkTime)
    private TextView startWorkTimeText;

    @InjectView(R.id.txtStartWorkDesc)
    private TextView startWorkDescText;

    @InjectView(R.id.txtStartWorkWay)
    private TextView startWorkWayText;

    @InjectView(R.id.imgStartWorkWay)
    private ImageView startWorkWayImage;

    @InjectView(R.id.txtStartWorkActionTime)
    private TextView startWorkActionTimeText;

    @InjectView(R.id.btnStartWork)
    private Button startWorkButton;

    @InjectView(R.id.txtStartWorkResult)
    private TextView startWorkResultText;

    @InjectView(R.id.layStartWorkResult)
    private View startWorkResultLayout;

    @InjectView(R.id.txtStopWorkTime)
    private TextView stopWorkTimeText;

    @InjectView(R.id.txtStopWorkDesc)
    private TextView stopWorkDescText;

    @InjectView(R.id.layStopWorkResult)
    private View stopWorkResultLayout;

    @InjectView(R.id.imgStopWorkWay)
    private ImageView stopWorkWayImage;

    @InjectView(R.id.txtStopWorkWay)
    private TextView stopWorkWayText;

    @InjectView(R.id.txtStopWorkActionTime)
    private TextView stopWorkActionTimeText;

    @InjectView(R.id.btnStopWork)
    private Button stopWorkButton;

    @InjectView(R.id.txtStopWorkResult)
    private TextView stopWorkResultText;

    // location
    public LocationClient locationClient = null;
    public BDLocationListener locationListener = new LocationReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkwork);
        // setElevation exists only from API 21 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById(R.id.appbar).setElevation(0);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsRelative(0, 0);
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        startWorkButton.setOnClickListener(this);
        stopWorkButton.setOnClickListener(this);
        signButton.setOnClickListener(this);
        locationReportLayout.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);
        checkWorkApi = new ProjectRestClient();

        // Data is not fetched here. The location listener fetches it once a fix arrives, so the
        // status checks always have a location.
        startLocating();
        EventBus.getDefault().register(this);
    }

    /**
     * showLoading is true only for the first fetch after a fix. Refreshes from onResume and from
     * events run without the dialog, but onError dismisses it in either case.
     */
    private void fetchCheckData(final boolean showLoading) {
        Attendance attendance = new Attendance();
        attendance.setCallback(new Attendance.AttendanceCallback() {
            @Override
            public void onStart() {
                if (showLoading) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onSuccess(Object obj) {
                if (showLoading) {
                    loadingDialog.dismiss();
                }

                try {
                    // If parsing fails, serverData keeps its previous value and the views are left
                    // unchanged.
                    serverData = new JSONObject(obj.toString());

                    moreButton.setVisibility(View.VISIBLE);
                    dateTimeLayout.setVisibility(View.VISIBLE);
                    startWorkLayout.setVisibility(View.VISIBLE);
                    stopWorkLayout.setVisibility(View.VISIBLE);
                    signLayout.setVisibility(View.VISIBLE);

                    // The clock starts before the rule views are filled, so it has already set
                    // currentTimeMillis that updateRuleViews uses for its record lookups.
                    startClock();
                    updateRuleViews();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.dismiss();
                DialogUtils.handleError(CheckWorkActivity.this, e);
            }
        });

        attendance.requestSubmit(SessionCache.getInstance().getLoginResult().getCompany_id(), SessionCache.getInstance().getLoginResult().getCuser_id(), "1", null, null, null);
    }

    private void startClock() {
        // Later fetches still pass through here, and this guard stops them from starting a second
        // ticker or resetting the displayed time.
        if (clockTimer == null) {
            Date currentTime = DateUtils.parseDate(
                    JsonUtils.optNonEmptyString(serverData, "current_time", ""),
                    "yyyy-MM-dd HH:mm:ss");

            String timeString = DateUtils.formatDate(currentTime, "HH:mm:ss");
            timeText.setText(timeString);

            String dateString = DateUtils.formatDate(currentTime, "yyyy-MM-dd");
            String weekString = DateUtils.getWeekday(currentTime);
            dateText.setText(dateString + " " + weekString);

            // This is the base that updateClock advances. A server time of 08:59:58 shows 09:00:00
            // after two ticks.
            currentTimeMillis = currentTime.getTime();

            clockTimer = new TickerThread(timerSeconds, TimeUnit.SECONDS, 1);
            clockTimer.setListener(new TickerThread.TickListener() {
                @Override
                public void onTick(int tickValue) {
                    // Ticks arrive on the TickerThread, but views may only be changed on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateClock();
                        }
                    });
                }
            });
            clockTimer.start();
        }
    }

    private void updateClock() {
        // update the clock:
        currentTimeMillis += 1000;

        Date currentTime = new Date(currentTimeMillis);

        String timeString = DateUtils.formatDate(currentTime, "HH:mm:ss");
        timeText.setText(timeString);

        String dateString = DateUtils.formatDate(currentTime, "yyyy-MM-dd");
        String weekString = DateUtils.getWeekday(currentTime);
        dateText.setText(dateString + " " + weekString);
    }

    /**
     * Each of the two sections shows either its button and a status description, when no record of
     * that type exists yet, or the stored record's result, its mode and its time. Records are
     * looked up against currentTimeMillis.
     */
    private void updateRuleViews() throws JSONException {
        // start work part:
        JSONObject ruleObject = serverData.optJSONObject("rule");

        if (ruleObject != null) {
            // A missing or empty on_time shows "未设置", the same as having no rule.
            String onTimeString = JsonUtils.optNonEmptyString(ruleObject, "on_time", "");

            if (!Strings.isEmpty(onTimeString)) {
                startWorkTimeText.setText("上班时间 " + onTimeString);
            } else {
                startWorkTimeText.setText("上班时间 未设置");
            }
        } else {
            startWorkTimeText.setText("上班时间 未设置");
        }

        // Both description texts show the same status, which is computed from the location and the
        // server data's rule; with no rule there is none.
        if (ruleObject != null) {
            String checkinStatus = Attendance.checkinStatus(currentLocation, serverData, this);
            startWorkDescText.setText(checkinStatus);
            stopWorkDescText.setText(checkinStatus);
        }

        if (!Attendance.hasCheckIn(serverData, currentTimeMillis)) {
            startWorkResultLayout.setVisibility(View.GONE);
            startWorkDescText.setVisibility(View.VISIBLE);
            startWorkResultText.setVisibility(View.GONE);
            startWorkButton.setVisibility(View.VISIBLE);

            startWorkActionTimeText.setVisibility(View.GONE);

            // With a check-out record but no check-in, the start button stays visible but is
            // disabled.
            if (Attendance.hasCheckOut(serverData, currentTimeMillis)) {
                startWorkButton.setEnabled(false);
            }
        } else {
            startWorkResultLayout.setVisibility(View.VISIBLE);
            startWorkDescText.setVisibility(View.GONE);
            startWorkResultText.setVisibility(View.VISIBLE);
            startWorkButton.setVisibility(View.GONE);

            startWorkActionTimeText.setVisibility(View.VISIBLE);

            // Record type 1 holds the start-work record and type 2 the stop-work record.
            JSONObject checkin = Attendance.findRecordOfType(1, serverData, currentTimeMillis);
            // A missing status is read as 0, which gets the blue background. Any non-zero status
            // gets the red one.
            int checkinStatusNum = JsonUtils.optInt(checkin, "status", 0);
            String checkinStatusString = Attendance.statusText(checkinStatusNum);
            String actionTime = JsonUtils.getFormattedDate(checkin, "checkin_time", "", "HH:mm");

            // Only checkin_mode 1 is shown as WiFi. Any other value, or a missing one, is shown as
            // GPS.
            if (JsonUtils.optInt(checkin, "checkin_mode", 0) == 1) {
                startWorkWayImage.setImageResource(R.mipmap.checkwork_wifi);
                startWorkWayText.setText("通过WIFI打卡");
            } else {
                startWorkWayImage.setImageResource(R.mipmap.checkwork_localtion);
                startWorkWayText.setText("通过GPS坐标打卡");
            }

            startWorkResultText.setText(checkinStatusString);
            startWorkActionTimeText.setText("打卡时间 " + actionTime);

            if (checkinStatusNum != 0) {
                startWorkResultText.setBackgroundResource(R.drawable.checkwork_red_bg);
            } else {
                startWorkResultText.setBackgroundResource(R.drawable.checkwork_blue_bg);
            }
        }

        // stop work part:
        if (ruleObject != null) {
            String offTimeString = JsonUtils.optNonEmptyString(ruleObject, "off_time", "");
            if (!Strings.isEmpty(offTimeString)) {
                stopWorkTimeText.setText("下班时间 " + offTimeString);
            } else {
                stopWorkTimeText.setText("下班时间 未设置");
            }
        } else {
            stopWorkTimeText.setText("下班时间 未设置");
        }

        // Checked separately from the check-in, so a check-out record is shown even when there is
        // no check-in.
        if (!Attendance.hasCheckOut(serverData, currentTimeMillis)) {
            stopWorkResultLayout.setVisibility(View.GONE);
            stopWorkDescText.setVisibility(View.VISIBLE);
            stopWorkResultText.setVisibility(View.GONE);
            stopWorkButton.setVisibility(View.VISIBLE);

            stopWorkActionTimeText.setVisibility(View.GONE);
        } else {
            stopWorkResultLayout.setVisibility(View.VISIBLE);
            stopWorkDescText.setVisibility(View.GONE);
            stopWorkResultText.setVisibility(View.VISIBLE);
            stopWorkButton.setVisibility(View.GONE);

            stopWorkActionTimeText.setVisibility(View.VISIBLE);

            JSONObject checkout = Attendance.findRecordOfType(2, serverData, currentTimeMillis);
            int checkoutStatusNum = JsonUtils.optInt(checkout, "status", 0);
            String checkoutStatusString = Attendance.statusText(checkoutStatusNum);
            // The check-out record stores its time under "checkin_time" as well.
            String actionTime = JsonUtils.getFormattedDate(checkout, "checkin_time", "", "HH:mm");

            if (JsonUtils.optInt(checkout, "checkin_mode", 0) == 1) {
                stopWorkWayImage.setImageResource(R.mipmap.checkwork_wifi);
                stopWorkWayText.setText("通过WIFI打卡");
            } else {
                stopWorkWayImage.setImageResource(R.mipmap.checkwork_localtion);
                stopWorkWayText.setText("通过GPS坐标打卡");
            }
            stopWorkActionTimeText.setText("打卡时间 " + actionTime);

            stopWorkResultText.setText(checkoutStatusString);
            if (checkoutStatusNum != 0) {
                stopWorkResultText.setBackgroundResource(R.drawable.checkwork_red_bg);
            } else {
                stopWorkResultText.setBackgroundResource(R.drawable.checkwork_blue_bg);
            }
        }
    }

    private void showMoreMenu() {
        MoreMenu moreMenu = new MoreMenu(this);
        moreMenu.showAt(moreButton);

        // Items are matched by their displayed text, so the labels here must match MoreMenu's
        // exactly.
        moreMenu.setOnMoreItemListener(new MoreMenu.MenuItemListener() {
            @Override
            public void onItemSelected(String selectItem) {
                if (selectItem.equals("设置考勤规则")) {
                    Intent intent = new Intent(CheckWorkActivity.this, CheckWorkSettingsActivity.class);
                    intent.putExtra("currentLocation", currentLocation);
                    startActivity(intent);
                } else if (selectItem.equals("我的考勤记录")) {
                    openPersonalRecords();
                } else if (selectItem.equals("企业考勤统计")) {
                    Intent intent = new Intent(CheckWorkActivity.this, CheckinStatisticsOfCompanyActivity.class);
                    // Passes the server-based time, not the device's, as the reference date.
                    intent.putExtra("currentDate", new Date(currentTimeMillis));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == moreButton) {
            showMoreMenu();
        } else if (v == startWorkButton) {
            handleCheckClick(startWorkButton);
        } else if (v == stopWorkButton) {
            handleCheckClick(stopWorkButton);
        } else if (v == signButton) {
            handleCheckClick(signButton);
        } else if (v == locationReportLayout) {
            openPersonalRecords();
        }
    }

    private void openPersonalRecords() {
        Intent intent = new Intent(CheckWorkActivity.this, CheckinStatisticsOfPersonActivity.class);
        intent.putExtra("currentDate", new Date(currentTimeMillis));
        intent.putExtra("company_user_id", SessionCache.getInstance().getLoginResult().getCuser_id());

        startActivity(intent);
    }

    /**
     * Every kind of check needs a rule. Start work goes to submitClockIn. Stop work goes to
     * submitClockOut, after a confirmation dialog if there is no check-in yet. The sign button
     * goes straight to the result page with status "3" and type "3".
     */
    private void handleCheckClick(Button button) {
        try {
            // Relies on serverData already being loaded. It is null until the first successful
            // fetch.
            JSONObject ruleObject = serverData.optJSONObject("rule");

            if (ruleObject == null) {
                DialogUtils.showToast(CheckWorkActivity.this, "未设置考勤规则，暂无法打卡");
                return;
            }

            if (button == startWorkButton) {
                submitClockIn();
            } else if (button == stopWorkButton) {
                if (Attendance.hasCheckIn(serverData, currentTimeMillis)) {
                    submitClockOut();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheckWorkActivity.this);
                    builder.setTitle("系统提示");
                    builder.setMessage("系统检测到你还没有进行上班打卡，确认要下班打卡吗？");

                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The dialog callback runs after handleCheckClick has returned, so
                                // it needs its own catch.
                                submitClockOut();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
            } else {
                openResultPage("3", "3");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submitClockOut() throws JSONException {
        // The rule's existence was checked by the caller, but a rule with no "wifi" array throws
        // here. That exception reaches a catch that only prints it.
        JSONObject ruleObject = serverData.getJSONObject("rule");
        JSONArray wifiArray = ruleObject.getJSONArray("wifi");
        boolean isOnWifi = Attendance.isOnWifi(wifiArray, this);
        boolean isInRange = Attendance.isInRange(ruleObject, currentLocation);

        // Result codes: off a workday, "4-1" when neither on a rule WiFi nor in range, otherwise
        // "4". On a workday and outside both, "2-1" before off_time and "5" after it. Inside, "2"
        // before off_time. For example, on a workday, on a listed WiFi and after off_time, the
        // check is submitted directly with status "2".
        if (!Attendance.isWorkday(serverData, currentTimeMillis)) {
            if (!isOnWifi && !isInRange) {
                openResultPage("4-1", "2");
            } else {
                openResultPage("4", "2");
            }
        } else {
            if (!isOnWifi && !isInRange) {
                if (Attendance.isBeforeTime(serverData.getJSONObject("rule").getString("off_time"), currentTimeMillis)) {
                    openResultPage("2-1", "2");
                } else {
                    openResultPage("5", "2");
                }
            } else {
                if (Attendance.isBeforeTime(serverData.getJSONObject("rule").getString("off_time"), currentTimeMillis)) {
                    openResultPage("2", "2");
                } else {
                    submitLocationCheck("2");
                }
            }
        }
    }

    private void submitClockIn() throws JSONException {
        JSONObject ruleObject = serverData.getJSONObject("rule");
        JSONArray wifiArray = ruleObject.getJSONArray("wifi");
        boolean isOnWifi = Attendance.isOnWifi(wifiArray, this);
        boolean isInRange = Attendance.isInRange(ruleObject, currentLocation);

        // Mirrors submitClockOut but tests whether on_time has passed. On a workday and outside
        // both, "1-1" after on_time and "5" otherwise. Inside, "1" after on_time. Only an in-range
        // or WiFi check made before on_time is submitted directly, with status "1".
        if (!Attendance.isWorkday(serverData, currentTimeMillis)) {
            if (!isOnWifi && !isInRange) {
                openResultPage("4-1", "1");
            } else {
                openResultPage("4", "1");
            }
        } else {
            if (!isOnWifi && !isInRange) {
                if (Attendance.isAfterTime(serverData.getJSONObject("rule").getString("on_time"), currentTimeMillis)) {
                    openResultPage("1-1", "1");
                } else {
                    openResultPage("5", "1");
                }
            } else {
                if (Attendance.isAfterTime(serverData.getJSONObject("rule").getString("on_time"), currentTimeMillis)) {
                    openResultPage("1", "1");
                } else {
                    submitLocationCheck("1");
                }
            }
        }
    }

    private void openResultPage(String checkinStatus, String checkType) {
        Intent intent = new Intent(CheckWorkActivity.this, OtherCheckWorkActivity.class);
        // Hands the whole response as a string, plus the server time, so the next screen works
        // from the same data and clock as this one.
        intent.putExtra("resultObject", serverData.toString());
        intent.putExtra("timeStamp", currentTimeMillis);
        intent.putExtra("checkinStatus", checkinStatus);
        intent.putExtra("checkType", checkType);
        intent.putExtra("currentLocation", currentLocation);

        startActivity(intent);
    }

    /**
     * Direct submission. WiFi checks send type "1" with the current BSSID, and other checks send
     * type "2" with "latitude,longitude". Success posts SUBMIT_CHECKIN_SUCCESS, which this
     * activity's onEvent turns into a silent refetch.
     */
    private void submitLocationCheck(String checkinStatus) {
        final Attendance attendance = new Attendance();
        attendance.setCallback(new Attendance.AttendanceCallback() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onSuccess(Object obj) {
                loadingDialog.dismiss();

                Event event = new Event(Event.SUBMIT_CHECKIN_SUCCESS);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.dismiss();
                DialogUtils.handleError(CheckWorkActivity.this, e);
            }
        });

        try {
            String company_id = SessionCache.getInstance().getLoginResult().getCompany_id();

            JSONObject ruleObject = serverData.getJSONObject("rule");
            JSONArray wifiArray = ruleObject.getJSONArray("wifi");

            // Starts as "2"; both branches below set it again.
            String type = "2";// 1：WiFi打卡；2：GPS坐标打卡
            String data = "";
            String remark = "";
            String address = "";

            if (Attendance.isOnWifi(wifiArray, this)) {
                type = "1";
                data = Attendance.currentBssid(this);
            } else {
                type = "2";
                // The coordinates are in bd09ll, the type set in configureLocationOption.
                data = currentLocation.getLatitude() + "," + currentLocation.getLongitude();
            }

            String mac_address = PhoneUtils.getMacAddress(CheckWorkActivity.this);
            attendance.requestUpdate(company_id, checkinStatus, type, data, remark, address,
                    mac_address);

        } catch (Exception e) {
            e.printStackTrace();

            loadingDialog.dismiss();
            DialogUtils.showToast(CheckWorkActivity.this, "操作失败，请稍后再试");

        }
    }

    private void startLocating() {
        // The dialog stays up until the listener gets a result. Only the five result types handled
        // in LocationReceiver dismiss it.
        loadingDialog.show();
        locationClient = new LocationClient(getApplicationContext());
        configureLocationOption();
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
    }

    private void configureLocationOption() {
        LocationClientOption locationOption = new LocationClientOption();
        locationOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        locationOption.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a fix every second. The listener stops the client at the first handled result,
        // so at most one fetch is triggered per start.
        locationOption.setScanSpan(1000);
        locationOption.setIsNeedAddress(true);
        locationOption.setOpenGps(false);
        locationOption.setLocationNotify(true);
        locationOption.setIsNeedLocationDescribe(true);
        locationOption.setIsNeedLocationPoiList(true);
        locationOption.setIgnoreKillProcess(false);
        locationOption.SetIgnoreCacheException(false);
        locationOption.setEnableSimulateGps(false);
        locationClient.setLocOption(locationOption);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, while currentLocation is still null, so the
        // first load is left to the location listener. Later resumes, such as returning from the
        // result or settings screens, refresh silently.
        if (currentLocation != null) {
            fetchCheckData(false);
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        // A new check record and a changed rule both need a fresh response. The refetch leaves the
        // clock running.
        if (event.getName().equals(Event.SUBMIT_CHECKIN_SUCCESS)) {
            fetchCheckData(false);
        } else if (event.getName().equals(Event.UPDATE_RULE_SUCCESS)) {
            fetchCheckData(false);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
        if (clockTimer != null) {
            // Stops the ticker so it no longer posts clock updates to a destroyed activity.
            clockTimer.interrupt();
        }

        super.onDestroy();
    }

    class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            int locType = location.getLocType();
            // GPS and network fixes are treated the same: the location is kept, locating stops,
            // and the first fetch is made with the loading dialog.
            if (locType == BDLocation.TypeGpsLocation) {
                currentLocation = location;
                locationClient.stop();
                loadingDialog.dismiss();
                fetchCheckData(true);
            } else if (locType == BDLocation.TypeNetWorkLocation) {
                currentLocation = location;
                locationClient.stop();
                loadingDialog.dismiss();
                fetchCheckData(true);
            } else if (locType == BDLocation.TypeServerError) {
                // Failure types stop locating without storing a location, so currentLocation stays
                // null and onResume will not fetch either.
                loadingDialog.dismiss();
                locationClient.stop();
                DialogUtils.showToast(CheckWorkActivity.this, "获取位置信息失败,请稍后再试");
            } else if (locType == BDLocation.TypeNetWorkException) {
                loadingDialog.dismiss();
                locationClient.stop();
                DialogUtils.showToast(CheckWorkActivity.this, "获取位置信息失败,请稍后再试");
            } else if (locType == BDLocation.TypeCriteriaException) {
                loadingDialog.dismiss();
                locationClient.stop();
                DialogUtils.showToast(CheckWorkActivity.this, "获取位置信息失败,请稍后再试");
            }
        }
    }
}
