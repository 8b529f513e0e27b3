/*
 * Each test makes a fresh company and admin through Jobs, may post a rule and an office mode
 * straight to the backend, then opens the attendance screens and checks both what they show and
 * what the backend stored. A screen's next screen is started by hand from the intent it started,
 * and results are fed back with receiveResult. The device's position comes from the baidu.location
 * system property set before each test; the WiFi test also sets the shadowed WiFi and connectivity
 * managers. Text checks go through Jobs.waitFor because the screens fill in after their calls
 * return.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.ToggleButton;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AbnormalUserListActivity;
import com.calbelio.decorationmate.app.android.activity.AddressInMapActivity;
import com.calbelio.decorationmate.app.android.activity.CheckWorkActivity;
import com.calbelio.decorationmate.app.android.activity.CheckWorkSettingsActivity;
import com.calbelio.decorationmate.app.android.activity.CheckinDeptUserActivity;
import com.calbelio.decorationmate.app.android.activity.CheckinRecordInfoActivity;
import com.calbelio.decorationmate.app.android.activity.CheckinStatisticsOfCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.CheckinStatisticsOfPersonActivity;
import com.calbelio.decorationmate.app.android.activity.ChoiceDayActivity;
import com.calbelio.decorationmate.app.android.activity.OrgManagerActivity;
import com.calbelio.decorationmate.app.android.activity.OtherCheckWorkActivity;
import com.calbelio.decorationmate.app.android.activity.SelectRangeActivity;
import com.calbelio.decorationmate.app.android.activity.WorkAddressSettingsActivity;
import com.calbelio.decorationmate.app.android.activity.WorkDaySettingsActivity;
import com.calbelio.decorationmate.app.android.activity.WorkWIFISettingsActivity;
import com.calbelio.decorationmate.app.android.views.OrgItem;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;

import static com.calbelio.decorationmate.Jobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attendance: punching in and out, the exception punch, the rule settings, and the company and
 * personal statistics, through the screens, the HTTP stack and the backend replacement. The device
 * stands at the company's address; the rule's on and off times are 23:59 on every weekday, so a punch
 * in is on time and a punch out early whatever the time of day.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    /**
     * Latitude,longitude about 0.0001 degree from OFFICE on each axis, roughly 11 m north and 9 m
     * east, so about 14 m, well inside the 300 m range.
     */
    private static final String HERE = "39.9001,116.4001";
    private static final String OFFICE = "39.9,116.4";

    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
        // Four comma-separated parts: the two coordinates of HERE, then street and number.
        System.setProperty("baidu.location", HERE + ",中关村大街,1号");
        // a punch late at 23:59 or across midnight would change the day's answer: start after it
        while (LocalTime.now().isAfter(LocalTime.of(23, 58))) {
            Thread.sleep(1000);
        }
    }

    @After
    public void settle() throws Exception {
        Jobs.settle();
    }

    /** The admin of a fresh company, logged into the app; with a rule at the office when asked. */
    private static String admin(String mobile, boolean withRule) throws Exception {
        // The new company's id goes into the backend routes below.
        String companyId = Jobs.company(mobile);
        Thread.sleep(1000); // the app refuses the same call again within a second
        Jobs.logIn(mobile);
        if (withRule) {
            // Every day 0 to 6 is a workday, on and off are both 23:59, and the range is 300 m;
            // the response's id is needed to attach the mode.
            String ruleId = new JSONObject(Jobs.call("POST", "api/v1/companies/" + companyId + "/checkin_rules",
                    "{\"checkin_rule\":{\"workday\":\"0,1,2,3,4,5,6\",\"on_time\":\"23:59\",\"off_time\":\"23:59\","
                            + "\"addr_range\":\"300\"}}", Jobs.token(mobile))).getString("id");
            // An address mode named for the office, with its street address and the OFFICE
            // coordinate.
            Jobs.call("POST", "api/v1/checkin_rules/" + ruleId + "/modes", "{\"checkin_mode\":{\"mode_type\":\"2\","
                    + "\"name\":\"公司\",\"detail\":\"中关村大街1号\",\"coordinate\":\"" + OFFICE + "\"}}", Jobs.token(mobile));
        }
        return companyId;
    }

    /** A punch through the backend's own route, as the given user, with the photo URL given. */
    private static void punch(String mobile, String companyId, String type, String image) throws Exception {
        // Type 1 is a punch in and 2 a punch out, as the statistics tests read them back; the mode
        // is the address mode at HERE with fixed notes.
        Jobs.call("POST", "api/v1/companies/" + companyId + "/checkin_records", "{\"checkin_record\":{\"checkin_type\":\""
                + type + "\",\"checkin_mode\":\"2\",\"checkin_addr\":\"" + HERE + "\",\"notes\":\"有事\",\"notes_img\":\""
                + image + "\"}}", Jobs.token(mobile));
    }

    private static CheckWorkActivity checkWork() throws Exception {
        CheckWorkActivity screen = Robolectric.buildActivity(CheckWorkActivity.class).setup().get();
        // The screen is handed back only once its start-work row is visible.
        Jobs.waitFor(() -> screen.findViewById(R.id.layStartWork).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void clickRight(Activity a) {
        a.findViewById(R.id.right_btn).performClick();
    }

    @Test
    public void punchInOnTimeIsNormalAndEarlyPunchOutOpensTheExceptionScreen() throws Exception {
        admin("13712000001", true);
        CheckWorkActivity screen = checkWork();
        // The rule's 23:59 shows as the start time, and HERE is in range.
        assertEquals("上班时间 23:59", text(screen, R.id.txtStartWorkTime));
        assertEquals("你已进入考勤范围内", text(screen, R.id.txtStartWorkDesc));

        // A punch in before 23:59 is on time, so the result reads normal with the GPS way.
        screen.findViewById(R.id.btnStartWork).performClick();
        Jobs.waitFor(() -> screen.findViewById(R.id.txtStartWorkResult).getVisibility() == View.VISIBLE);
        assertEquals("正常", text(screen, R.id.txtStartWorkResult));
        assertEquals("通过GPS坐标打卡", text(screen, R.id.txtStartWorkWay));

        // A punch out before 23:59 is early: the exception screen opens with checkinStatus 2.
        screen.findViewById(R.id.btnStopWork).performClick();
        Intent next = Jobs.nextStarted(screen);
        assertEquals(OtherCheckWorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("checkinStatus"));
        OtherCheckWorkActivity other = Jobs.start(next);
        assertEquals("早退", text(other, R.id.title));
        other.finish(); // leaves the shared photo uploader
    }

    /**
     * The device's media store, as far as a camera intent asks it: for an app that targets a release
     * below 30 the platform has the photo's output file scanned and hands the camera the URI the scan
     * answers; here that is the file's own URI, so the camera writes the file.
     */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            // The arg is used as a file path and answered with that file's file URI under
            // EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only call takes part in the camera exchange; the rest answer null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void exceptionPunchSendsAddressNotesAndPhotoAndTheScreenShowsIt() throws Exception {
        // Registered under the media store's authority, so the camera intent's output URI comes
        // from MediaScanner.call.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        admin("13712000002", true);
        CheckWorkActivity screen = checkWork();
        screen.findViewById(R.id.btnStopWork).performClick();
        // Here the latest dialog's positive button is pressed before the exception screen is
        // followed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OtherCheckWorkActivity other = Jobs.start(Jobs.nextStarted(screen));
        // The exception screen fills in the rule's office address.
        assertEquals("中关村大街1号", text(other, R.id.txtAddress));

        // The address row leads to the map picker; only its target is checked.
        other.findViewById(R.id.laySelectAddress).performClick();
        assertEquals(AddressInMapActivity.class.getName(), Jobs.nextStarted(other).getComponent().getClassName());

        GridView grid = (GridView) other.findViewById(R.id.grid_view);
        // Grid cell 0 is the add cell, and its click starts the camera.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent camera = Jobs.nextStarted(other);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test writes an 8 by 8 JPEG to the output path itself, as the camera would, then
        // returns RESULT_OK with no data.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", photo);
        shadowOf(other).receiveResult(camera, Activity.RESULT_OK, null);
        // Count 2 means the new photo plus the add cell.
        assertEquals(2, grid.getAdapter().getCount());

        ((EditText) other.findViewById(R.id.txtNotes)).setText("去工地");
        Thread.sleep(1000); // the punch screen's reload repeats its first call
        clickRight(other);
        // Submitting finishes the exception screen, and the punch screen then shows the early
        // result.
        Jobs.waitFor(other::isFinishing);
        Jobs.waitFor(() -> screen.findViewById(R.id.txtStopWorkResult).getVisibility() == View.VISIBLE);
        assertEquals("早退", text(screen, R.id.txtStopWorkResult));

        // Records for the rule are keyed by today's date as yyyy-MM-dd; today's only record is
        // this punch, with its notes and one photo.
        JSONObject record = new JSONObject(Jobs.call("GET", "api/v1/companies/"
                + SessionCache.getInstance().getLoginResult().getCompany_id() + "/checkin_records?rule=1", null,
                Jobs.token("13712000002"))).getJSONObject("records").getJSONArray(
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date())).getJSONObject(0);
        assertEquals("去工地", record.getString("notes"));
        assertEquals(1, record.getJSONArray("notes_img").length());
    }

    @Test
    public void rulesSetOnTheSettingsScreensRoundTripToThePunchScreen() throws Exception {
        admin("13712000003", false);
        // The current location is handed in as an extra at HERE.
        BDLocation here = new BDLocation();
        here.setLatitude(39.9001);
        here.setLongitude(116.4001);
        CheckWorkSettingsActivity settings = Robolectric.buildActivity(CheckWorkSettingsActivity.class,
                new Intent().putExtra("currentLocation", here)).setup().get();
        // A company without a rule shows a range of 0 m and an unset workday.
        Jobs.waitFor(() -> "0米".equals(text(settings, R.id.txtRange)));
        assertEquals("未设置", text(settings, R.id.txtWorkDate));

        settings.findViewById(R.id.layWorkDay).performClick();
        WorkDaySettingsActivity days = Jobs.start(Jobs.nextStarted(settings));
        ListView dayList = (ListView) days.findViewById(R.id.list_view);
        // Tapping all seven rows selects every day, and the label joins them from Monday to
        // Sunday.
        for (int i = 0; i < 7; i++) {
            dayList.performItemClick(null, i, i);
        }
        clickRight(days);
        Jobs.waitFor(() -> "周一、二、三、四、五、六、日".equals(text(settings, R.id.txtWorkDate)));

        setTime(settings, R.id.layStartWork, R.id.txtStartWorkTime);
        setTime(settings, R.id.layStopWork, R.id.txtStopWorkTime);

        settings.findViewById(R.id.layAddress).performClick();
        WorkAddressSettingsActivity addresses = Jobs.start(Jobs.nextStarted(settings));
        clickRight(addresses);
        Intent picker = Jobs.nextStarted(addresses);
        // The picker answers with JSON holding name, addr and point, where x is longitude and y
        // latitude, matching OFFICE.
        shadowOf(addresses).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectAddress",
                "{\"name\":\"公司\",\"addr\":\"中关村大街1号\",\"point\":{\"x\":116.4,\"y\":39.9}}"));
        Jobs.waitFor(() -> "1个".equals(text(settings, R.id.txtAddress)));

        settings.findViewById(R.id.layRange).performClick();
        SelectRangeActivity range = Jobs.start(Jobs.nextStarted(settings));
        ((ListView) range.findViewById(R.id.list_view)).performItemClick(null, 2, 2);
        clickRight(range);
        Jobs.waitFor(() -> "300米".equals(text(settings, R.id.txtRange)));

        // A punch screen opened afterwards reads the saved rule: both times and the in-range
        // message.
        CheckWorkActivity screen = checkWork();
        assertEquals("上班时间 23:59", text(screen, R.id.txtStartWorkTime));
        assertEquals("下班时间 23:59", text(screen, R.id.txtStopWorkTime));
        assertEquals("你已进入考勤范围内", text(screen, R.id.txtStartWorkDesc));
    }

    /** Opens the time row's picker, sets 23:59 and waits for the row to show it. */
    private static void setTime(CheckWorkSettingsActivity settings, int row, int label) throws Exception {
        Thread.sleep(1000); // the same rule call again within a second is refused
        settings.findViewById(row).performClick();
        // The row opens a TimePickerDialog, taken as the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> "23:59".equals(text(settings, label)));
    }

    @Test
    public void companyStatisticsShowTheDaysAbnormalPeopleAndDepartments() throws Exception {
        String companyId = admin("13712000004", true);
        // One on-time punch in and one early punch out, posted through the backend.
        punch("13712000004", companyId, "1", "");
        punch("13712000004", companyId, "2", "");
        CheckinStatisticsOfCompanyActivity stats = Robolectric.buildActivity(CheckinStatisticsOfCompanyActivity.class,
                new Intent().putExtra("currentDate", new Date())).setup().get();
        // txtEarly may not exist yet, so it is null-checked first; 1次 counts the early punch out.
        Jobs.waitFor(() -> stats.findViewById(R.id.txtEarly) != null && "1次".equals(text(stats, R.id.txtEarly)));
        assertEquals("0次", text(stats, R.id.txtLate));

        // a day chosen on the calendar reaches the screens the day page opens
        stats.findViewById(R.id.right_imgbtn).performClick();
        Intent choice = Jobs.nextStarted(stats);
        assertEquals(ChoiceDayActivity.class.getName(), choice.getComponent().getClassName());
        Calendar today = Calendar.getInstance();
        // Today's date with month and day zero-padded, as the calendar screen returns it; March 7
        // becomes month 03 and day 07.
        String day = String.format("{\"year\":\"%d\",\"month\":\"%02d\",\"day\":\"%02d\"}", today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        shadowOf(stats).receiveResult(choice, Activity.RESULT_OK, new Intent().putExtra("dayObject", day));
        // Choosing today reloads the same counts.
        Jobs.waitFor(() -> "1次".equals(text(stats, R.id.txtEarly)));

        stats.findViewById(R.id.layEarly).performClick();
        Intent abnormal = Jobs.nextStarted(stats);
        assertEquals(AbnormalUserListActivity.class.getName(), abnormal.getComponent().getClassName());
        // The abnormal list gets its title and the chosen day; comparing the day of year with
        // today's shows that the calendar choice was passed on.
        assertEquals("早退人员", abnormal.getStringExtra("titleText"));
        Date chosen = (Date) abnormal.getSerializableExtra("currentDate");
        assertEquals(today.get(Calendar.DAY_OF_YEAR), dayOfYear(chosen));
        AbnormalUserListActivity people = Jobs.start(abnormal);
        ListView list = (ListView) people.findViewById(R.id.list_view);
        assertEquals("管理员0004", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtUserName))
                .getText().toString());

        ListView depts = (ListView) stats.findViewById(R.id.list_view);
        // Department row 1 counts one person, who also punched.
        View row = depts.getAdapter().getView(1, null, depts);
        assertEquals("1人", ((TextView) row.findViewById(R.id.txtCount)).getText().toString());
        assertEquals("1人", ((TextView) row.findViewById(R.id.txtRealCount)).getText().toString());
        // Tapping the department name opens its member list, whose only member opens personal
        // statistics.
        row.findViewById(R.id.txtDeptName).performClick();
        CheckinDeptUserActivity members = Jobs.start(Jobs.nextStarted(stats));
        ListView memberList = (ListView) members.findViewById(R.id.list_view);
        Jobs.waitFor(() -> memberList.getAdapter().getCount() == 1);
        memberList.performItemClick(null, 0, 0);
        assertEquals(CheckinStatisticsOfPersonActivity.class.getName(),
                Jobs.nextStarted(members).getComponent().getClassName());
    }

    /**
     * Day of year in the default calendar, so a Date can be compared with today's Calendar.
     */
    private static int dayOfYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void personalStatisticsShowTheMonthsCountsAndTodaysPunchesWithTheirPhoto() throws Exception {
        String companyId = admin("13712000005", true);
        // Loads the user info off the main thread into the session cache before the screen is
        // built.
        SessionCache.getInstance().setUserInfo(Jobs.offMain(() -> new UserServiceImpl().getUserInfo()));
        punch("13712000005", companyId, "1", "");
        // The punch out carries a photo URL on the backend, which the record screen shows later.
        punch("13712000005", companyId, "2", Jobs.backend().baseUrl() + "files/early.jpg");
        CheckinStatisticsOfPersonActivity stats = Robolectric.buildActivity(CheckinStatisticsOfPersonActivity.class,
                new Intent().putExtra("currentDate", new Date()).putExtra("company_user_id",
                        SessionCache.getInstance().getLoginResult().getCuser_id())).setup().get();
        LinearLayout rows = (LinearLayout) stats.findViewById(R.id.layItemContent);
        // Two rows for today's two punches, in order: the normal punch in, then the early punch
        // out.
        Jobs.waitFor(() -> rows.getChildCount() == 2);
        assertEquals("1次", text(stats, R.id.txtEarly));
        assertEquals("0次", text(stats, R.id.txtLate));
        assertEquals("正常", ((TextView) rows.getChildAt(0).findViewById(R.id.txtResult)).getText().toString());
        assertEquals("早退", ((TextView) rows.getChildAt(1).findViewById(R.id.txtResult)).getText().toString());

        // The early row's display button opens that record, with the fixed notes and at least one
        // image.
        rows.getChildAt(1).findViewById(R.id.btnDisplay).performClick();
        CheckinRecordInfoActivity info = Jobs.start(Jobs.nextStarted(stats));
        assertEquals("管理员0005", text(info, R.id.txtName));
        assertEquals("操作类型：下班打卡", text(info, R.id.txtType));
        assertEquals("操作说明：有事", text(info, R.id.txtDesc));
        assertTrue(((android.view.ViewGroup) info.findViewById(R.id.imageBox)).getChildCount() > 0);
    }

    @Test
    public void excludedPeopleWifiAndReminderRoundTripAndAPunchOnTheRulesWifiPostsDirectly() throws Exception {
        String companyId = admin("13712000007", true);
        // The GET returns the rule posted by admin, and its id is needed to add a WiFi mode.
        String ruleId = new JSONObject(Jobs.call("GET", "api/v1/companies/" + companyId + "/checkin_rules", null,
                Jobs.token("13712000007"))).getString("id");
        // Mode type 1 with a BSSID as its detail; this one matches no network the device sees.
        Jobs.call("POST", "api/v1/checkin_rules/" + ruleId + "/modes", "{\"checkin_mode\":{\"mode_type\":\"1\","
                + "\"name\":\"旧WIFI\",\"detail\":\"aa:aa:aa:aa:aa:aa\"}}", Jobs.token("13712000007"));
        // The device joins a network whose BSSID differs from the old mode's, and connectivity
        // reports a connected TYPE_WIFI network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("办公室");
        shadowOf(wifi).setBSSID("0a:1b:2c:3d:4e:5f");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty("baidu.location", "31.23,121.47,南京路,1号"); // far from the office: only the WiFi counts
        CheckWorkActivity screen = checkWork();
        // Neither the old WiFi nor the address matches, so the screen says the user is outside
        // both.
        assertEquals("未连接考勤WIFI或不在考勤范围", text(screen, R.id.txtStartWorkDesc));
        // An empty BDLocation is enough here, since only the WiFi and exclude counts are read.
        CheckWorkSettingsActivity settings = Robolectric.buildActivity(CheckWorkSettingsActivity.class,
                new Intent().putExtra("currentLocation", new BDLocation())).setup().get();
        Jobs.waitFor(() -> "1个".equals(text(settings, R.id.txtWifi)));
        assertEquals("0人", text(settings, R.id.txtExclude));

        // the admin excludes himself in the multi-user picker; the picker opens again with him checked
        settings.findViewById(R.id.layExclude).performClick();
        Intent pick = Jobs.nextStarted(settings);
        OrgManagerActivity picker = Jobs.start(pick);
        checkPerson(picker, "管理员0007");
        // The picker finishes with result code 3, not RESULT_OK, and the settings screen is handed
        // exactly that code.
        assertEquals(3, shadowOf(picker).getResultCode());
        shadowOf(settings).receiveResult(pick, 3, shadowOf(picker).getResultIntent());
        Jobs.waitFor(() -> "1人".equals(text(settings, R.id.txtExclude)));
        settings.findViewById(R.id.layExclude).performClick();
        OrgManagerActivity again = Jobs.start(Jobs.nextStarted(settings));
        // Opened again, the picker shows one selected employee, so the saved exclusion was loaded
        // back.
        Jobs.waitFor(() -> "已选择:1个员工".equals(text(again, R.id.tv_selected_text)));

        // the WiFi list: the old network deleted, the connected one added
        Thread.sleep(1000); // the rule's reload repeats its call
        settings.findViewById(R.id.layWifi).performClick();
        WorkWIFISettingsActivity wifiScreen = Jobs.start(Jobs.nextStarted(settings));
        LinearLayout existing = (LinearLayout) wifiScreen.findViewById(R.id.layExistWifiContent);
        assertEquals("旧WIFI", ((TextView) existing.getChildAt(0).findViewById(R.id.txtWifiName)).getText().toString());
        // Deleting asks for confirmation; once confirmed, the settings count drops to 0.
        existing.getChildAt(0).findViewById(R.id.imgDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Jobs.waitFor(() -> "0个".equals(text(settings, R.id.txtWifi)));
        // The connected network is offered with a note that it is the current one.
        assertEquals("(当前连接的WIFI)", text(wifiScreen, R.id.txtWifiDesc));
        Thread.sleep(1000);
        // Checking the connected network and submitting adds it; the list then holds it, marked as
        // the attendance WiFi.
        wifiScreen.findViewById(R.id.imgCheck).performClick();
        wifiScreen.findViewById(R.id.btnSubmit).performClick();
        Jobs.waitFor(() -> "1个".equals(text(settings, R.id.txtWifi)));
        assertEquals("办公室", ((TextView) existing.getChildAt(0).findViewById(R.id.txtWifiName)).getText().toString());
        assertEquals("(已被设定为考勤WIFI)", text(wifiScreen, R.id.txtWifiDesc));
        // The punch screen that is still open picks up the new WiFi mode.
        Jobs.waitFor(() -> "你已连接上考勤指定的WIFI".equals(text(screen, R.id.txtStartWorkDesc)));

        // the reminder
        Thread.sleep(1000);
        ToggleButton remind = (ToggleButton) settings.findViewById(R.id.toggleRemind);
        // Clears the toast history so an earlier 操作成功 can't end the wait.
        ShadowToast.reset();
        remind.performClick();
        Jobs.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // is_remind 1 on the backend shows the toggle was saved.
        assertEquals(1, new JSONObject(Jobs.call("GET", "api/v1/companies/" + companyId + "/checkin_rules", null,
                Jobs.token("13712000007"))).getInt("is_remind"));

        // an excluded person still punches: on the rule's WiFi, on time, straight to the record
        Thread.sleep(1000);
        // An excluded admin still gets an on-time punch through WiFi, posted without the exception
        // screen.
        screen.findViewById(R.id.btnStartWork).performClick();
        Jobs.waitFor(() -> screen.findViewById(R.id.txtStartWorkResult).getVisibility() == View.VISIBLE);
        assertEquals("正常", text(screen, R.id.txtStartWorkResult));
        assertEquals("通过WIFI打卡", text(screen, R.id.txtStartWorkWay));
    }

    /** Waits for the picker's tree, checks the person's row and taps done. */
    private static void checkPerson(OrgManagerActivity picker, String name) throws Exception {
        ViewGroup views = (ViewGroup) picker.findViewById(R.id.layout_org_views);
        Jobs.waitFor(() -> views.getChildCount() > 0);
        // The people are read from the list in the last view of the org container.
        ListView list = (ListView) views.getChildAt(views.getChildCount() - 1).findViewById(R.id.lv_org);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            OrgItem item = (OrgItem) list.getAdapter().getItem(i);
            // Rows without an employee are skipped, and every row with a matching name is clicked.
            if (item.getEmployee() != null && name.equals(item.getEmployee().getName())) {
                list.performItemClick(null, i, i);
            }
        }
        // Done ends the picker with the checked people as its result.
        picker.findViewById(R.id.btn_done_mulitple).performClick();
    }

    @Test
    public void punchWithNoRuleIsRefused() throws Exception {
        admin("13712000006", false);
        CheckWorkActivity screen = checkWork();
        // Without a rule, both times read as unset.
        assertEquals("上班时间 未设置", text(screen, R.id.txtStartWorkTime));
        assertEquals("下班时间 未设置", text(screen, R.id.txtStopWorkTime));
        screen.findViewById(R.id.btnStartWork).performClick();
        // The refusal is immediate: the toast is read without a wait, and no screen is started.
        assertEquals("未设置考勤规则，暂无法打卡", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
