/*
 * Client-side attendance helper with two halves. The instance methods send check-in rule and
 * check-in record requests through ProjectApi on background tasks and report back through one
 * AttendanceCallback. The static helpers read the server's attendance JSON: its "rule" object
 * holds workday digits plus wifi and gps lists, and its "records" object maps "yyyy-MM-dd" dates
 * to arrays of check-ins. Each request method cancels the earlier task of its kind, builds a new
 * one and calls onStart before executing it. All five tasks report to the same callback, so
 * setCallback must run before any request. Other static helpers check device Wi-Fi state and a
 * Baidu location against the rule.
 */
package com.calbelio.decorationmate.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attendance {
	
	/**
	 * These are the day-status labels buildMonthRecords writes into "dayStatus". Days after the
	 * reference day get timeNotArrived, and the rest get workDay or restDay.
	 */
	public static String timeNotArrived = "时间未到";
	public static String workDay = "工作日";
	public static String restDay = "休息日";
	
	private ProjectApi api;

	/**
	 * Shared by all five tasks and null until setCallback runs. Every request method calls onStart
	 * on it directly.
	 */
	private AttendanceCallback callback;

	private AttendanceSubmitTask submitTask;

	private AttendanceUpdateTask updateTask;

	private AttendanceEditTask editTask;

	private AttendanceQueryTask queryTask;

	private AttendanceAddTask addTask;

	/**
	 * Creates one task of each kind up front, so the first request already has a non-null task to
	 * hand to TaskUtils.cancelTask.
	 */
	public Attendance() {
		api = new ProjectRestClient();

		submitTask = new AttendanceSubmitTask();
		updateTask = new AttendanceUpdateTask();
		editTask = new AttendanceEditTask();
		queryTask = new AttendanceQueryTask();
		addTask = new AttendanceAddTask();
	}
	
	/**
	 * Takes (userId, JSONObject) and calls updateCheckinRule. The order matters because the second
	 * argument is cast to JSONObject.
	 */
	class AttendanceAddTask extends HttpAsyncTask<Object, Integer, String> {
		@Override
		protected String doRequest(Object... args) throws Exception {
			String userId = args[0].toString();
			JSONObject checkinData = (JSONObject) args[1];
			return api.updateCheckinRule(userId, checkinData);
		}

		@Override
		protected void onSuccess(String result) {
			callback.onSuccess(result);
		}

		@Override
		protected void onError(HttpResponse result, Exception e) {
			// Only the exception reaches the callback; the HttpResponse is dropped. The other
			// tasks behave the same way.
			callback.onError(e);
		}
	}
	
	/**
	 * Same argument layout as AttendanceAddTask, but it calls createCheckinRule. requestEdit feeds
	 * it.
	 */
	class AttendanceEditTask extends HttpAsyncTask<Object, Integer, String> {
		@Override
		protected String doRequest(Object... args) throws Exception {
			String userId = args[0].toString();
			JSONObject checkinData = (JSONObject) args[1];
			return api.createCheckinRule(userId, checkinData);
		}

		@Override
		protected void onSuccess(String result) {
			callback.onSuccess(result);
		}

		@Override
		protected void onError(HttpResponse result, Exception e) {
			callback.onError(e);
		}
	}
	
	/**
	 * Takes two strings and calls deleteCheckinRule. requestQuery feeds it.
	 */
	class AttendanceQueryTask extends HttpAsyncTask<Object, Integer, String> {
		@Override
		protected String doRequest(Object... args) throws Exception {
			String userId = args[0].toString();
			String user = args[1].toString();
			return api.deleteCheckinRule(userId, user);
		}

		@Override
		protected void onSuccess(String result) {
			callback.onSuccess(result);
		}

		@Override
		protected void onError(HttpResponse result, Exception e) {
			callback.onError(e);
		}
	}

	/**
	 * Six positional strings are passed straight to getCheckinRecords, in the order requestSubmit
	 * supplies them.
	 */
	class AttendanceSubmitTask extends
			HttpAsyncTask<String, Integer, String> {
		@Override
		protected String doRequest(String... args) throws Exception {
			String companyId = args[0];
			String userId = args[1];
			String detail = args[2];
			String coordinate = args[3];
			String location = args[4];
			String img = args[5];
			String result = api.getCheckinRecords(companyId, userId, detail,
					coordinate, location, img);
			return result;
		}

		@Override
		protected void onSuccess(String result) {
			callback.onSuccess(result);
		}

		@Override
		protected void onError(HttpResponse<String> hp, Exception e) {
			callback.onError(e);
		}
	}

	/**
	 * Seven positional strings are forwarded to createCheckinRecord, in the order requestUpdate
	 * passes them.
	 */
	class AttendanceUpdateTask extends
			HttpAsyncTask<String, Integer, String> {
		@Override
		protected String doRequest(String... args) throws Exception {
			String companyId = args[0];
			String userId = args[1];
			String workDate = args[2];
			String workTime = args[3];
			String workType = args[4];
			String latLng = args[5];
			String prjId = args[6];
			String result = api.createCheckinRecord(companyId, userId, workDate,
					workTime, workType, latLng, prjId);
			return result;
		}

		@Override
		protected void onSuccess(String result) {
			callback.onSuccess(result);
		}

		@Override
		protected void onError(HttpResponse<String> hp, Exception e) {
			callback.onError(e);
		}
	}

	/**
	 * Hands the previous update task to TaskUtils.cancelTask, then executes a fresh instance, so
	 * each request gets its own task object. callback.onStart runs before execute, so a missing
	 * callback fails here before any network work starts.
	 */
	public void requestUpdate(String companyId, String userId,
			String workDate, String workTime, String workType, String latLng,
			String prjId) {
		TaskUtils.cancelTask(updateTask);
		updateTask = null;
		updateTask = new AttendanceUpdateTask();
		callback.onStart();
		updateTask.execute(companyId, userId, workDate, workTime, workType,
				latLng, prjId);
	}

	/**
	 * Same cancel, replace, onStart and execute sequence as requestUpdate, applied to the submit
	 * task. The three methods below follow it too.
	 */
	public void requestSubmit(String companyId, String userId, String detail,
			String coordinate, String location, String img) {
		TaskUtils.cancelTask(submitTask);
		submitTask = null;
		submitTask = new AttendanceSubmitTask();
		callback.onStart();
		submitTask.execute(companyId, userId, detail, coordinate, location, img);
	}
	
	public void requestEdit(String userId, JSONObject checkinData) {
		TaskUtils.cancelTask(editTask);
		editTask = null;
		editTask = new AttendanceEditTask();
		callback.onStart();
		editTask.execute(userId, checkinData);
	}
	
	public void requestQuery(String userId, String user) {
		TaskUtils.cancelTask(queryTask);
		queryTask = null;
		queryTask = new AttendanceQueryTask();
		callback.onStart();
		queryTask.execute(userId, user);
	}
	
	public void requestAdd(String userId, JSONObject checkinData) {
		TaskUtils.cancelTask(addTask);
		addTask = null;
		addTask = new AttendanceAddTask();
		callback.onStart();
		addTask.execute(userId, checkinData);
	}

	/**
	 * Builds a Monday-first calendar grid for the month of date. It starts with {"blank":true}
	 * filler cells, then adds one cell per day with a two-digit "day". Each day up to date's day
	 * of month also gets a work or rest status from rule.workday, that day's records array and its
	 * "yyyy-MM-dd" key. Throws JSONException if "records" is missing. It also throws if "rule" or
	 * "workday" is missing, but only when at least one day falls on or before the reference day.
	 */
	public static List<JSONObject> buildMonthRecords(JSONObject jo, Date date)
			throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONObject recordsData = jo.getJSONObject("records");

		// build according to calendar
		int mMonth = DateUtils.getMonth(date);
		int mYear = DateUtils.getYear(date);
		int mToday = DateUtils.getDayOfMonth(date); // 当前日期几号

		int mDayCount = DateUtils.getDaysInMonth(date); // 这个月的天数
		String start = mYear + (mMonth < 10 ? ("0" + mMonth) : ("" + mMonth))
				+ "01";
		Date monthHead = DateUtils.parseDate(start, "yyyyMMdd");
		// getDayOfWeek gives 0 for Sunday through 6 for Saturday. Sunday is moved to 7, so the
		// number of leading blanks is w - 1. For example, a month starting on Wednesday (w = 3)
		// gets 2 blanks, and one starting on Sunday gets 6.
		int w = DateUtils.getDayOfWeek(monthHead);
		if (w == 0) {
			w = 7;
		} // 把日调整为7
		
		// 本月第一天以前的部分都填充为空
		for (int i = 0; i < w - 1; i++) {
			JSONObject item = new JSONObject();
			item.put("blank", true);
			items.add(item);
		}
		
		for (int i = 1; i <= mDayCount; i++) {
			JSONObject item = new JSONObject();
			item.put("blank", false);
			item.put("day", i < 10 ? ("0" + i) : ("" + i));
			// Only the day number is compared with date's day of month. For example, with date on
			// the 15th, days 16 onward get timeNotArrived and carry no records fields.
			if (i > mToday) {
				// 时间未到
				item.put("dayStatus", Attendance.timeNotArrived);
			} else {			
				JSONObject rule = jo.getJSONObject("rule");
				String worksOn = rule.getString("workday");
				// Two keys are built per day. key ("yyyyMMdd") is parsed to find the weekday, and
				// key2 ("yyyy-MM-dd") is used to look up and label the records.
				String key = mYear
						+ (mMonth < 10 ? ("0" + mMonth) : ("" + mMonth));
				String key2 = mYear + "-"
						+ (mMonth < 10 ? ("0" + mMonth + "-") : (mMonth + "-"));

				key += (i < 10 ? ("0" + i) : ("" + i));
				key2 += (i < 10 ? ("0" + i) : ("" + i));

				Date d = DateUtils.parseDate(key, "yyyyMMdd");
				int cw = DateUtils.getDayOfWeek(d); // 当前星期几0,1,..,6
				// workday is a string of weekday digits matched with contains. For example,
				// "12345" makes Saturday (cw 6) and Sunday (cw 0) rest days.
				if (worksOn.contains("" + cw)) {
					item.put("dayStatus", Attendance.workDay);
				} else {
					item.put("dayStatus", Attendance.restDay);
				}
				// Days with no entry get an empty array, so every cell that is not in the future
				// has a recordsArrayOfDay.
				JSONArray at = new JSONArray();
				if (recordsData.has(key2)) {
					at = recordsData.getJSONArray(key2);
				}
				item.put("recordsArrayOfDay", at);
				item.put("recordsKey", key2);
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Returns true when the records array for stamp's date, formatted yyyy-MM-dd, holds an entry
	 * with checkin_type 1. A missing "records" object or a date with no array raises
	 * JSONException, which is printed and yields false.
	 */
	public static boolean hasCheckIn(JSONObject jo, long stamp) {
		try {
			JSONObject all = jo.getJSONObject("records");
			Date d = new Date(stamp);
			String key = DateUtils.formatDate(d, "yyyy-MM-dd");
			JSONArray as = all.getJSONArray(key);
			for (int as_i = 0; as_i < as.length(); as_i++) {
				JSONObject o = as.getJSONObject(as_i);
				int cType = JsonUtils.optInt(o, "checkin_type", 0);
				if (cType == 1) { // 签到
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same lookup as hasCheckIn, but it looks for checkin_type 2.
	 */
	public static boolean hasCheckOut(JSONObject jo, long stamp) {
		try {
			JSONObject all = jo.getJSONObject("records");
			Date d = new Date(stamp);
			String key = DateUtils.formatDate(d, "yyyy-MM-dd");
			JSONArray as = all.getJSONArray(key);
			for (int as_i = 0; as_i < as.length(); as_i++) {
				JSONObject o = as.getJSONObject(as_i);
				int cType = JsonUtils.optInt(o, "checkin_type", 0);
				if (cType == 2) { // 签退
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Unlike the two checks above, this lets JSONException escape when the date has no records. It
	 * returns the last entry of the given type, or null when none matches.
	 */
	public static JSONObject findRecordOfType(int type, JSONObject jo, long stamp)throws JSONException {
		JSONObject rs = null;
		JSONObject all = jo.getJSONObject("records");
		Date d = new Date(stamp);
		String key = DateUtils.formatDate(d, "yyyy-MM-dd");
		JSONArray as = all.getJSONArray(key);
		for (int as_i = 0; as_i < as.length(); as_i++) {
			JSONObject o = as.getJSONObject(as_i);
			int cType = JsonUtils.optInt(o, "checkin_type", 0);
			if (cType == type) {
				rs = o;
			}
		}
		return rs;
	}
	
	/**
	 * Codes 0 to 5, 8 and 9 have their own labels. Any other code, including 6 and 7, falls back
	 * to the label for 0.
	 */
	public static String statusText(int status) {
		if (status == 0)
			return "正常";
		if (status == 1)
			return "范围外";
		if (status == 2)
			return "迟到";
		if (status == 3)
			return "范围外迟到";
		if (status == 4)
			return "早退";
		if (status == 5)
			return "范围外早退";
		if (status == 8)
			return "加班";
		if (status == 9)
			return "范围外加班";
		return "正常";
	}
	
	/**
	 * Wi-Fi is checked before location, so being on a listed network wins even when the device is
	 * out of range. A missing rule or wifi array throws before the location is examined.
	 */
	public static String checkinStatus(BDLocation bl, JSONObject data,
			Context c) throws JSONException {
		String result = "未连接考勤WIFI或不在考勤范围";
		JSONObject rule = data.getJSONObject("rule");
		JSONArray wifi = rule.getJSONArray("wifi");

		if (isOnWifi(wifi, c)) {
			result = "你已连接上考勤指定的WIFI";
		} else if (isInRange(rule, bl)) {
			result = "你已进入考勤范围内";
		}

		return result;
	}

	/**
	 * Both times are reduced to HH:mm through the same parse, so only the time of day counts and
	 * seconds are dropped. The comparison is strict: a stamp at 09:00 against "09:00" returns
	 * false.
	 */
	public static boolean isAfterTime(String timeBefore, long timeStamp) {
		Date t1 = DateUtils.parseDate(timeBefore, "HH:mm");
		Date t2 = new Date(timeStamp);
		t2 = DateUtils.parseDate(DateUtils.formatDate(t2, "HH:mm"), "HH:mm");
		if (t2.after(t1)) {
			return true;
		}
		return false;
	}

	/**
	 * Same minute-level reduction as isAfterTime, but it returns true only when the stamp is
	 * strictly earlier.
	 */
	public static boolean isBeforeTime(String timeBefore, long timeStamp) {
		Date t1 = DateUtils.parseDate(timeBefore, "HH:mm");
		Date t2 = new Date(timeStamp);
		t2 = DateUtils.parseDate(DateUtils.formatDate(t2, "HH:mm"), "HH:mm");
		if (t2.before(t1)) {
			return true;
		}
		return false;
	}

	/**
	 * Each rule entry's "detail" is compared against both the interface MAC and the connected
	 * BSSID. The loop stops at the first match, and an empty array gives false.
	 */
	public static boolean isOnWifi(JSONArray wifi, Context c) throws JSONException {
		boolean result = false;

		WifiManager wifiManager = (WifiManager) c.getSystemService(c.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		String bssid = wifiInfo.getBSSID();
		
		for (int i = 0; i < wifi.length(); i++) {
			JSONObject wi = wifi.getJSONObject(i);
			String wifiMac = JsonUtils.optNonEmptyString(wi, "detail", "");
			if (wifiMac.equals(mac) || wifiMac.equals(bssid)) {
				result = true;
				break;
			}
		}

		return result;
	}
	
	public static String currentBssid(Context c) {
		WifiManager wifiManager = (WifiManager) c.getSystemService(c.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getBSSID();
	}

	// return null if not connected to wifi.
	public static WifiInfo getConnectedWifiInfo(Context c) {
		// The TYPE_WIFI network's connected state is checked through ConnectivityManager before
		// WifiManager is asked for details.
		ConnectivityManager connManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetworkInfo.isConnected()) {
			WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();
			return connectedWifiInfo;
		}
		return null;
	}

	/**
	 * Returns true when any gps entry lies within addr_range of the location, with distance
	 * computed by Baidu's DistanceUtil. If addr_range is missing the range is 0, so only a
	 * distance of 0 passes. A non-numeric coordinate part throws NumberFormatException, which is
	 * not caught here.
	 */
	public static boolean isInRange(JSONObject rule, BDLocation bl)throws JSONException {
		boolean flag = false;

		JSONArray gps = rule.getJSONArray("gps");
		int range = JsonUtils.optInt(rule, "addr_range", 0);

		LatLng current = new LatLng(bl.getLatitude(), bl.getLongitude());

		for (int i = 0; i < gps.length(); i++) {
			JSONObject go = gps.getJSONObject(i);
			// Coordinates are "lat,lng"; an entry without one falls back to ",", which splits to
			// fewer than two parts and is skipped.
			String coodinate = JsonUtils.optNonEmptyString(go, "coordinate", ",");
			String coords[] = coodinate.split(",");
			if (coords.length < 2) {
				continue;
			}
			double lat = Double.parseDouble(coords[0]);
			double lng = Double.parseDouble(coords[1]);
			LatLng ll = new LatLng(lat, lng);
			double distance = DistanceUtil.getDistance(current, ll);
			
			// The check is inclusive: a point exactly range away counts as in range.
			if (range >= distance) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	/**
	 * Uses the same digit-contains test as buildMonthRecords. A missing or empty workday string
	 * makes every day a rest day.
	 */
	public static boolean isWorkday(JSONObject data, long time)
			throws JSONException {
		boolean result = false;
		JSONObject rule = data.getJSONObject("rule");
		String workday = JsonUtils.optNonEmptyString(rule, "workday", "");
		Date d = new Date(time);
		String cw = "" + DateUtils.getDayOfWeek(d);
		if (workday.contains(cw)) {
			result = true;
		}
		return result;
	}

	/**
	 * onSuccess receives the String each task returns, and onError receives only the exception.
	 */
	public interface AttendanceCallback {
		
		public void onStart();
		
		public void onSuccess(Object result);

		public void onError(Exception e);
	}

	public void setCallback(AttendanceCallback callback) {
		this.callback = callback;
	}
}
