/*
 * Shows one message passed in as a JSON string extra: its name, its content and its created_at
 * time formatted as yyyy-MM-dd HH:mm, under the typeName title. If the message has a non-empty
 * attachments array, a toolbar text action appears. After the user confirms, it opens the first
 * attachment's URL, with an attname query holding its name, through an ACTION_VIEW intent.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class TextMessageInfoActivity extends ToolBarActivity {
	@InjectView(R.id.txtTitle) private TextView titleText;
	@InjectView(R.id.txtDateTime) private TextView dateTimeText;
	@InjectView(R.id.txtContent) private TextView contentText;
		
	@InjectExtra(value = "typeName",optional = true) private String title;
	@InjectExtra(value = "messageObject",optional = true) private String messageJson;
	
	private JSONObject message = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_info);
		try {
			// A parse failure is only printed.
			this.message = new JSONObject(messageJson);
		} catch (JSONException e) {e.printStackTrace();}
		showBackButton();
		setTitle(title);
		bindMessage();
	}
	
	private void bindMessage(){
		titleText.setText(JsonUtils.optNonEmptyString(message, "name",""));
		contentText.setText(JsonUtils.optNonEmptyString(message, "content", ""));
		dateTimeText.setText(JsonUtils.getFormattedDate(message, "created_at", "", "yyyy-MM-dd HH:mm"));
		
		JSONArray jsonArray = null;
		try {
			// getJSONArray throws if the key is missing or is not an array; the exception is
			// caught, so no download action is shown.
			jsonArray = message.getJSONArray("attachments");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(jsonArray != null && jsonArray.length() > 0){
			setRightText("下载附件");
		}
	}
	
	@Override
	protected void onRightTextClicked() {
		super.onRightTextClicked();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("系统提示");
        builder.setMessage("确认要下载当前附件吗?");
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadAttachment(message);
			}
		});
        builder.setNegativeButton("取消",null);
        builder.show();
	}
	
	/**
	 * Only the first attachment is used. A URL u and the name a.pdf give u?attname=a.pdf.
	 */
	private void downloadAttachment(JSONObject message){
		String url = null; String name = null;
		try {
			JSONArray jsonArray = message.getJSONArray("attachments");
			url = jsonArray.getJSONObject(0).getString("url");
			name = jsonArray.getJSONObject(0).getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing or empty URL shows a toast instead of opening anything.
		if(url !=null && !url.equals("")){
			url =url+"?attname="+name;
			Intent intent= new Intent(Intent.ACTION_VIEW);  
		    // Html.fromHtml turns HTML entities in the URL, such as &amp;, back into plain
		    // characters before parsing.
		    intent.setData(Uri.parse(Html.fromHtml(url).toString()));
		    // Limits the intent to activities that accept browsable links.
		    intent.addCategory(Intent.CATEGORY_BROWSABLE);  
			startActivity(intent);  
		}else{
			DialogUtils.showToast(this, "当前附件无法下载");
		}
	}
}
