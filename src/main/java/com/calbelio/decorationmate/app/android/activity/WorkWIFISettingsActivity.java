/*
 * Manages the WIFI networks an attendance rule accepts: it lists the ones stored in the rule's
 * "wifi" array, offers the connected network for adding, and deletes stored ones. wifiList holds
 * the stored entries and currentWifi the connected network. showExistWifi and showCurrentWifi
 * rebuild their layouts from these two and run again after each successful add or delete. To add a
 * network, the user first checks the connected network's icon, which reveals the submit button;
 * the add is refused if that network's BSSID is already stored. Successful changes post
 * UPDATE_RULE_SUCCESS on the EventBus.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class WorkWIFISettingsActivity extends ToolBarActivity implements View.OnClickListener {
	
	@InjectExtra(value = "ruleObject", optional = false)
	private String ruleString;
	/**
	 * Parsed rule; it stays null if the extra is not valid JSON, because the parse error is only
	 * printed.
	 */
	private JSONObject ruleJson;
	@InjectView(R.id.layExistWifiContent)
	private LinearLayout existWifiLayout;
	@InjectView(R.id.layOtherWifiContent)
	private LinearLayout currentWifiLayout;
	@InjectView(R.id.btnSubmit)
	private Button submitButton;
	
	private LayoutInflater inflater;
	private LoadingDialog loadingDialog;
	
	/**
	 * Holds the connected network's "name", "detail" (its BSSID), the "checked" toggle and, when
	 * already stored, "exists". It stays null if no network was reported, and each showCurrentWifi
	 * call that finds one replaces it.
	 */
	private JSONObject currentWifi;
	/**
	 * Stored networks as JSON objects with "id", "name" and "detail"; showExistWifi draws one row
	 * per entry.
	 */
	private List<JSONObject> wifiList = new ArrayList<JSONObject>();
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wifi_settings);
		
		setTitle("考勤WIFI设置");
		showBackButton();
		
		try {
			ruleJson = new JSONObject(ruleString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		inflater = LayoutInflater.from(this);
		loadingDialog = new LoadingDialog(this);
		
		submitButton.setOnClickListener(this);
		
		loadExistWifi();
		showExistWifi();
		showCurrentWifi();
	}
	
	
	/**
	 * Copies the rule's "wifi" array into wifiList; any failure, such as a missing key, is printed
	 * and leaves the list empty or only partly filled.
	 */
	private void loadExistWifi(){
		wifiList.clear();
		
		try {
			JSONArray wifiArr = ruleJson.getJSONArray("wifi");
			for(int i=0; i<wifiArr.length(); i++){
				JSONObject json = wifiArr.getJSONObject(i);
				wifiList.add(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showExistWifi(){
		// Clearing first lets each call rebuild the rows from wifiList without duplicating earlier
		// ones.
		existWifiLayout.removeAllViews();
		for(final JSONObject wifiJson : wifiList){
			View view = inflater.inflate(R.layout.exist_wifi_item, null);
			existWifiLayout.addView(view);
			
			TextView nameText = (TextView) view.findViewById(R.id.txtWifiName);
			TextView detailText = (TextView) view.findViewById(R.id.txtMacAddress);
			ImageView deleteIcon = (ImageView) view.findViewById(R.id.imgDelete);
			
			nameText.setText(JsonUtils.optNonEmptyString(wifiJson, "name", ""));
			detailText.setText(JsonUtils.optNonEmptyString(wifiJson, "detail", ""));
			
			// The entry is kept in the icon's tag and read back on click to decide which network
			// to delete.
			deleteIcon.setTag(wifiJson);
			deleteIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmDelete((JSONObject) v.getTag());
				}
			});
		}
	}
	
	/**
	 * Asks for confirmation, then sends requestQuery with the rule id and the network's id; the
	 * local list changes only in onSuccess.
	 */
	private void confirmDelete(final JSONObject wifiJson){
		String wifiName = JsonUtils.optNonEmptyString(wifiJson, "name", "");
		String message = "确认要删除" + wifiName + "吗？";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
		builder.setMessage(message);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String ruleId = JsonUtils.optNonEmptyString(ruleJson, "id", "");
				final String wifiId = JsonUtils.optNonEmptyString(wifiJson, "id", "");
				
				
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
						
						// Removes every entry with the confirmed id, then redraws both sections so
						// the connected network's "exists" label is worked out again.
						Iterator<JSONObject> itor = wifiList.iterator();
						while(itor.hasNext()){
							JSONObject wifiObject = itor.next();
							String id = JsonUtils.optNonEmptyString(wifiObject, "id", "");
							if(id.equals(wifiId)){
								itor.remove();
							}
						}
						showExistWifi();
						showCurrentWifi();
					}
					
					@Override
					public void onError(Exception error) {
						loadingDialog.dismiss();
						DialogUtils.handleError(WorkWIFISettingsActivity.this, error);
					}
				});
				
				attendance.requestQuery(ruleId, wifiId);
			}
		});
		
		builder.setNegativeButton("取消", null);
		
		builder.show();
	}
	
	private void showCurrentWifi(){
		currentWifiLayout.removeAllViews();
		
		try {
			WifiInfo wifiInfo = Attendance.getConnectedWifiInfo(this);
			if(wifiInfo != null){
				// Android reports a plain-text SSID wrapped in double quotes, so the quotes are
				// stripped before the name is shown and sent.
				String name = wifiInfo.getSSID().replaceAll("\"", "");
				String detail = wifiInfo.getBSSID();
				
				currentWifi = new JSONObject();
				currentWifi.put("name", name);
				currentWifi.put("detail", detail);
				currentWifi.put("checked", false);
				
				// Matching is by BSSID only, so a stored entry with the same name but another
				// BSSID does not count. "exists" is only ever set to true; when it is absent,
				// optBoolean reads it as false.
				for(JSONObject wifiObject : wifiList){
					String existDetail = JsonUtils.optNonEmptyString(wifiObject, "detail", "");
					if(existDetail.equals(detail)){
						currentWifi.put("exists", true);
					}
				}
				
				View view = inflater.inflate(R.layout.current_wifi_item, null);
				
				TextView nameText = (TextView) view.findViewById(R.id.txtWifiName);
				TextView detailText = (TextView) view.findViewById(R.id.txtMacAddress);
				TextView descText = (TextView) view.findViewById(R.id.txtWifiDesc);
				final ImageView checkIcon = (ImageView) view.findViewById(R.id.imgCheck);
				
				nameText.setText(JsonUtils.optNonEmptyString(currentWifi, "name", ""));
				detailText.setText(JsonUtils.optNonEmptyString(currentWifi, "detail", ""));
				
				if(JsonUtils.optBoolean(currentWifi, "exists", false)){
					descText.setText("(已被设定为考勤WIFI)");
					
				}else{
					descText.setText("(当前连接的WIFI)");
				}
				
				// Each tap flips "checked": the first tap shows check_yes and the submit button,
				// and a second tap hides them again.
				checkIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							boolean checked = JsonUtils.optBoolean(currentWifi, "checked", false);
							currentWifi.put("checked", checked?false:true);
							
							if(JsonUtils.optBoolean(currentWifi, "checked", false)){
								checkIcon.setImageResource(R.mipmap.check_yes);
								submitButton.setVisibility(View.VISIBLE);
							}else{
								checkIcon.setImageResource(R.mipmap.check_no);
								submitButton.setVisibility(View.GONE);								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				currentWifiLayout.addView(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void onClick(View v) {
		// The submit button is visible only after the connected network was checked; an already
		// stored BSSID is rejected with a toast before any request is sent.
		if(v == submitButton){
			if(JsonUtils.optBoolean(currentWifi, "exists", false)){
				DialogUtils.showToast(this, "当前WIFI已经存在，不能重复添加");
				return;
			}
			
			String ruleId = JsonUtils.optNonEmptyString(ruleJson, "id", "");
			JSONObject oJson = new JSONObject();
			
			try {
				// mode_type "1" is sent for WIFI entries, while the address screen sends "2".
				oJson.put("mode_type", "1");
				oJson.put("name", currentWifi.getString("name"));
				oJson.put("detail", currentWifi.getString("detail"));
				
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
						
						try {
							// The reply must carry the new "id"; if it does not, no local entry is
							// added, although the event above has already been posted.
							JSONObject oJson = new JSONObject(result.toString());
							JSONObject dJson = new JSONObject();
							dJson.put("id", oJson.getString("id"));
							dJson.put("name", currentWifi.getString("name"));
							dJson.put("detail", currentWifi.getString("detail"));
							wifiList.add(dJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Hiding the button and calling showCurrentWifi resets the check. The
						// rebuilt currentWifi then finds its BSSID in wifiList and is labelled as
						// already set.
						submitButton.setVisibility(View.GONE);
						showExistWifi();
						showCurrentWifi();
					}
					
					@Override
					public void onError(Exception error) {
						loadingDialog.dismiss();
						DialogUtils.handleError(WorkWIFISettingsActivity.this, error);
					}
				});
				
				attendance.requestAdd(ruleId, oJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

}
