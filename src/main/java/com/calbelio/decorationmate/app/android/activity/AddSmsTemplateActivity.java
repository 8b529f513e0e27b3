/*
 * Collects an SMS template's name and content, checks them, and creates the template on the server
 * in a background HTTP task. The visibility row flips the shared isPublic flag, which the task
 * reads when it builds the request. The submit button and the toolbar's right text both end in
 * saveTemplate, and the preview button opens SmsPreviewActivity with the current content. On
 * success the task posts a template-changed event over EventBus and closes the screen; on error it
 * dismisses the loading dialog and passes the exception to DialogUtils.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppCache;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectView;

public class AddSmsTemplateActivity extends ToolBarActivity implements
		View.OnClickListener {
	@InjectView(R.id.txtTemplateName)
	private EditText txtTemplateName;
	@InjectView(R.id.txtTemplateContent)
	private EditText txtTemplateContent;
	@InjectView(R.id.layPublic)
	private View layPublic;
	@InjectView(R.id.imgPublic)
	private ImageView imgPublic;
	@InjectView(R.id.txtPublicDesc)
	private TextView txtPublicDesc;
	@InjectView(R.id.btnSubmit)
	private Button btnSubmit;
	@InjectView(R.id.btnPreview)
	private Button btnPreview;

	private LoadingDialog loadingDialog;
	private ProjectApi smsTemplateApi;

	/**
	 * Starts as true, which matches the checked icon in the visibility row; onClick flips it, and
	 * doRequest reads whatever value it holds when the request is built.
	 */
	private boolean isPublic = true;
	/**
	 * Holds the most recently started save; saveTemplate cancels it through TaskUtils before it
	 * creates and runs a replacement.
	 */
	private SaveTemplateTask saveTemplateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_sms_template);
		setTitle("新增短信模板");
		showBackButton();

		layPublic.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnPreview.setOnClickListener(this);

		loadingDialog = new LoadingDialog(this);
		smsTemplateApi=new ProjectRestClient();
	}

	/**
	 * Checks run in order: a non-empty name, a name of at most 10 characters, then non-empty
	 * content. The first check that fails shows a toast and returns before any task is started, so
	 * an 11-character name never reaches the content check.
	 */
	private void saveTemplate() {
		// 校验
		String name = txtTemplateName.getText().toString();
		if (Strings.isEmpty(name)) {
			DialogUtils.showToast(this, "模板名称不能为空");
			return;
		}
		if (name.length() > 10) {
			DialogUtils.showToast(this, "模板名称不能超过10个字符");
			return;
		}
		
		String content = txtTemplateContent.getText().toString();
		if (org.eclipse.paho.client.mqttv3.util.Strings.isEmpty(content)) {
			DialogUtils.showToast(this, "短信内容不能为空");
			return;
		}
		
		TaskUtils.cancelTask(saveTemplateTask);
		saveTemplateTask=null;
		saveTemplateTask=new SaveTemplateTask();
		loadingDialog.show();
		// The name is passed twice, so doRequest receives it both as the template name (params[0])
		// and as the template head (params[1]); the content is params[2].
		saveTemplateTask.execute(name,name,content);
	}
	
	class SaveTemplateTask extends HttpAsyncTask<String, Integer, String> {
		@Override
		protected String doRequest(String... params) throws Exception {
			String templateName = params[0];
			String templateHead=params[1];
			String templateContent=params[2];
			
			// Takes the company from the cached login result, so this screen needs a completed
			// login before a save can succeed.
			String companyId=AppCache.getLoginResult().getCompany_id();
			return smsTemplateApi.createSmsTemplate(companyId, templateName, templateHead, templateContent, isPublic);
		}

		@Override
		protected void onSuccess(String id) {
			loadingDialog.dismiss();
			
			Event event=new Event(Event.SMS_TEMPLATE_CHANGED);
			EventBus.getDefault().post(event);
			
			// The activity finishes before the success toast is shown; the toast still gets this
			// activity as its context.
			finish();
			DialogUtils.displayToast(AddSmsTemplateActivity.this, "模板添加成功", true);
		}
		
		@Override
		protected void onError(HttpResponse<String> response, Exception exception) {
			loadingDialog.dismiss();
			DialogUtils.handleError(AddSmsTemplateActivity.this, exception);
		}
	}
	
	/**
	 * Both the toolbar's right text and btnSubmit (through onClick) reach saveTemplate along this
	 * path.
	 */
	@Override
	protected void onRightTextClicked() {
		super.onRightTextClicked();

		saveTemplate();
	}

	@Override
	public void onClick(View v) {
		if (v == layPublic) {
			isPublic = !isPublic;
			if (isPublic) {
				imgPublic.setImageResource(R.mipmap.check_yes);
				txtPublicDesc.setText("(全公司可见)");
			} else {
				imgPublic.setImageResource(R.mipmap.check_no);
				txtPublicDesc.setText("(仅自己可见)");
			}
		} else if (v == btnSubmit) {
			onRightTextClicked();
		} else if (v == btnPreview) {
			Intent intent = new Intent(AddSmsTemplateActivity.this,
					SmsPreviewActivity.class);
			// The preview gets the unsaved text straight from the input, plus a fixed footer
			// string, so nothing has to be saved before previewing.
			intent.putExtra("body", txtTemplateContent.getText().toString());
			intent.putExtra("foot", "欢迎咨询！");

			startActivity(intent);
		}
	}
}
