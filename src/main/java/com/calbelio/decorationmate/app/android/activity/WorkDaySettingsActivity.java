/*
 * Lets the user pick the working days of an attendance rule from a fixed seven-day list and save
 * them. loadDays builds the list from Monday to Sunday and checks each day whose code appears in
 * the rule's "workday" string. Tapping a row toggles its check and shows a "保存" text button.
 * Pressing that button runs saveWorkDay, which joins the checked codes and sends them through
 * Attendance.requestEdit; on success it posts UPDATE_RULE_SUCCESS and closes the screen.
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
import com.calbelio.decorationmate.app.util.Attendance;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/***
 * 工作日设置
 * 
 */
public class WorkDaySettingsActivity extends ToolBarActivity{
	
	/**
	 * Optional; a null value gives an empty ruleJson, so the workday lookup finds no days.
	 */
	@InjectExtra(value = "ruleObject", optional = true)
	private String ruleString;
	/**
	 * Parsed rule; it stays null if the extra is not valid JSON, because the parse error is only
	 * printed.
	 */
	private JSONObject ruleJson;
	@InjectView(R.id.list_view)
	private ListView listView;
	
	
	private LoadingDialog loadingDialog;
	private LayoutInflater inflater;
	private DayAdapter adapter = new DayAdapter();
	/**
	 * Seven entries in display order, shared by the adapter, the click listener and saveWorkDay.
	 */
	private List<DayItem> dayItems = new ArrayList<DayItem>();
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_workday_list);
		
		showBackButton();
		setTitle("工作日设置");
		
		try {
			ruleJson = ruleString == null ? new JSONObject() : new JSONObject(ruleString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		inflater = LayoutInflater.from(this);
		loadingDialog = new LoadingDialog(this);
		
		
		setupList();
		loadDays();
	}
	
	
	private void setupList(){
		listView.setAdapter(adapter);
		// Toggling changes only local state; nothing is sent until the save text is pressed.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DayItem item = dayItems.get(position);
				item.checked = !item.checked;
				adapter.notifyDataSetChanged();
				
				// The save text appears after the first change and stays shown even if the user
				// toggles the day back.
				setRightText("保存");
			}
			
		});
	}
	
	private void loadDays(){
		dayItems.clear();
		
		DayItem item1 = new DayItem("星期一", "1", false);
		DayItem item2 = new DayItem("星期二", "2", false);
		DayItem item3 = new DayItem("星期三", "3", false);
		DayItem item4 = new DayItem("星期四", "4", false);
		DayItem item5 = new DayItem("星期五", "5", false);
		DayItem item6 = new DayItem("星期六", "6", false);
		// Sunday uses code "0" and is listed last, after Monday "1" through Saturday "6".
		DayItem item7 = new DayItem("星期日", "0", false);
		
		dayItems.add(item1);
		dayItems.add(item2);
		dayItems.add(item3);
		dayItems.add(item4);
		dayItems.add(item5);
		dayItems.add(item6);
		dayItems.add(item7);
		
		String workDay = JsonUtils.optNonEmptyString(ruleJson, "workday", "");
		for(DayItem item : dayItems){
			// This is a substring test: a workday of "1,3,5" checks Monday, Wednesday and Friday,
			// and an empty value checks none.
			if(workDay.contains(item.dayCode)){
				item.checked = true;
			}else{
				item.checked = false;
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Joins the checked codes in list order and sends them as "workday"; for example, Monday,
	 * Wednesday and Sunday give "1,3,0". A JSONException while building the request reaches
	 * onRightTextClicked, which prints it.
	 */
	private void saveWorkDay() throws JSONException{
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<dayItems.size(); i++){
			DayItem item = dayItems.get(i);
			if(item.checked){
				if(i == dayItems.size()-1){
					builder.append(item.dayCode);
				}else{
					builder.append(item.dayCode + ",");
				}
			}
		}
		// The edit request is keyed by the logged-in session's company id, not by the rule's id.
		String userId = SessionCache.getInstance().getLoginResult().getCompany_id();

		JSONObject oJson = new JSONObject();
		oJson.put("workday", builder.toString());
		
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
				
				// The screen closes only after a successful save; on error it stays open with the
				// user's choices intact.
				finish();
			}
			
			@Override
			public void onError(Exception error) {
				loadingDialog.dismiss();
				DialogUtils.handleError(WorkDaySettingsActivity.this, error);
			}
		});
		
		attendance.requestEdit(userId, oJson);
	}
	
	
	@Override
	protected void onRightTextClicked(){
		super.onRightTextClicked();
		
		try {
			saveWorkDay();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Adapter over dayItems; a row's check icon is visible exactly when its day is checked.
	 */
	class DayAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return dayItems.size();
		}

		@Override
		public Object getItem(int position) {
			return dayItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DayItem dayItem = dayItems.get(position);
			
			// Recycled rows reuse the holder stored in their tag, so the name and the icon
			// visibility are both set on every call.
			if(convertView  == null){
	    		convertView = inflater.inflate(R.layout.work_day_item, parent, false);
	    		convertView.setTag(new DayViewHolder(convertView));
	    	}
	    	
	    	DayViewHolder viewHolder = (DayViewHolder) convertView.getTag();
	    	viewHolder.nameText.setText(dayItem.dayName);
	    	if(dayItem.checked){
	    		viewHolder.checkIcon.setVisibility(View.VISIBLE);
	    	}else{
	    		viewHolder.checkIcon.setVisibility(View.GONE);
	    	}
	    	
			
			return convertView;
		}
		
		class DayViewHolder{
			TextView nameText;
			ImageView checkIcon;
			DayViewHolder(View convertView){
				nameText = (TextView) convertView.findViewById(R.id.txtName);
				checkIcon = (ImageView) convertView.findViewById(R.id.imgCheck);
			}
		}
		
	}
	
	
	/**
	 * One selectable day: its display name, the code stored in the rule, and whether it is
	 * currently checked.
	 */
	class DayItem{
		String dayName;
		String dayCode;
		boolean checked;
		public DayItem(String dayName, String dayCode, boolean checked){
			this.dayName = dayName;
			this.dayCode = dayCode;
			this.checked = checked;
		}
	}

}
