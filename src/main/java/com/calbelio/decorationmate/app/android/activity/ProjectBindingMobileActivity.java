/*
 * Collects the project owner's mobile number, which this screen can use in two ways. The toolbar
 * save text returns the validated number to the calling screen as a result. The bind button
 * validates the number, asks the user to confirm it in a formatted form, then opens
 * ActivatingValidateActivity with the number and the project JSON. EventBus registration spans
 * onCreate to onDestroy, and a PROJECT_BINDING_MOBILE_ACTIVITY_CLOSE event finishes this screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.PhoneValidator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectBindingMobileActivity extends ToolBarActivity implements View.OnClickListener
{

	@InjectView(R.id.txtPhone)
	private EditText phoneInput;

	@InjectView(R.id.binding_btn)
	private Button bindButton;

	@InjectExtra(value = "projectObject", optional = true)
	private String projectJson;

	@InjectExtra(value = "defaultPhone", optional = true)
	private String defaultPhone;

	/**
	 * Parsed from the projectObject extra in onCreate; onClick checks it for null before any
	 * binding step uses it.
	 */
	private JSONObject project;
	private LoadingDialog loadingDialog;
	private ProjectApi api;
	private BindingTask bindTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_binding_mobile);
		showBackButton();
		setTitle("手机/账号");
		setRightText(getString(R.string.save));
		try
		{
			// If projectJson is absent or malformed, project stays null and binding is refused.
			project = new JSONObject(this.projectJson == null ? "" : this.projectJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		phoneInput.setText(defaultPhone);
		bindButton.setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		api = new ProjectRestClient();
		// Registers so onEvent can receive the close event; onDestroy removes the registration.
		EventBus.getDefault().register(this);
	}

	@Override protected void onRightTextClicked()
	{
		super.onRightTextClicked();
		// The text is checked exactly as typed, without trimming, so a number with surrounding
		// spaces goes to the validator as is.
		String phone = phoneInput.getText().toString().toString();
		if (phone.equals(""))
		{
			DialogUtils.showToast(this, "请输入手机号码");
		}
		else if (!PhoneValidator.isPhoneNumber(phone))
		{
			DialogUtils.showToast(this, "请输入正确的手机号码");
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("resultText", phone);
			// The caller reads the number from the resultText extra with RESULT_OK; any other exit
			// from this screen leaves the result unset.
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	@Override public void onClick(View view)
	{
		// Compared by identity because this activity is the click listener only for bindButton;
		// clicks from any other view do nothing.
		if (view == bindButton)
		{
			final String phone = phoneInput.getText().toString().trim();
			if (phone.equals(""))
			{
				DialogUtils.showToast(this, "手机号码不能为空");
			}
			else if (!PhoneValidator.isPhoneNumber(phone))
			{
				DialogUtils.showToast(this, "请输入正确的手机号码");
			}
			else if (project == null)
			{
				DialogUtils.showToast(this, "项目信息无效");
			}
			else
			{
				// Splits the number as 3-4-4 for display, e.g. 13812345678 becomes 138-1234-5678;
				// it relies on the validated number having at least 11 characters, or substring
				// throws.
				final String newphone = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7, 11);
				String msg = "关联后将不可修改，确认业主手机号是：" + newphone + " 吗？";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("系统提示");
				builder.setMessage(msg);
				builder.setPositiveButton("确认关联", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The owner's mobile is bound once its SMS code is checked: that screen binds and
						// posts PROJECT_BINDING_MOBILE_ACTIVITY_CLOSE, which closes this one too.
						Intent intent = new Intent(ProjectBindingMobileActivity.this, ActivatingValidateActivity.class);
						intent.putExtra("phoneNumber", phone);
						// The project travels as a JSON string, so the next screen gets its own
						// copy rather than this object.
						intent.putExtra("projectObject", project.toString());
						startActivity(intent);
					}
				});
				// A null listener means the button only dismisses the dialog, leaving the typed
				// number in place for editing.
				builder.setNegativeButton("返回修改", null);
				builder.show();

			}
		}
	}

	/**
	 * Cancels any running bind request before starting a new one, so only the latest task can
	 * update the project and post events; the loading dialog stays up until that task succeeds or
	 * fails.
	 */
	private void startBinding(String id, String mobile)
	{
		loadingDialog.show();
		TaskUtils.cancelTask(bindTask);
		bindTask = null;
		bindTask = new BindingTask();
		bindTask.execute(id, mobile);
	}

	class BindingTask extends HttpAsyncTask<String, Integer, String>
	{
		String projectId;
		String mobile;

		@Override protected String doRequest(String... params) throws Exception
		{
			projectId = params[0];
			mobile = params[1];
			return api.bindProjectMobile(projectId, mobile);
		}

		@Override protected void onSuccess(String result)
		{
			loadingDialog.dismiss();
			try
			{
				// Updates the local copy so the detail and base-info events below carry the bound
				// mobile and flag.
				project.put("customer_mobile",mobile);
				project.put("is_bundled",true);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			Event refreshProjectListEvent = new Event(Event.REFRESH_PROJECT_LIST);
			Event refreshProjectDetailEvent = new Event(Event.REFRESH_PROJECT_DETAIL,project.toString());
			Event refreshProjectBaseInfoEvent = new Event(Event.REFRESH_PROJECT_BASE_INFO,project.toString());
			Event closeBindingActivityEvent = new Event(Event.PROJECT_BINDING_MOBILE_ACTIVITY_CLOSE);
			EventBus.getDefault().post(refreshProjectListEvent);
			EventBus.getDefault().post(refreshProjectDetailEvent);
			EventBus.getDefault().post(refreshProjectBaseInfoEvent);
			EventBus.getDefault().post(closeBindingActivityEvent);

			DialogUtils.showToast(ProjectBindingMobileActivity.this, "关联业主成功!");
			ProjectBindingMobileActivity.this.finish();
		}

		@Override protected void onError(HttpResponse<String> ret, Exception e)
		{
			loadingDialog.dismiss();
			// The loading dialog is closed on failure too, so the screen stays usable for a retry.
			DialogUtils.handleError(ProjectBindingMobileActivity.this, e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// EventBus keeps registered subscribers, so without this call a destroyed activity would
		// still receive events.
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEvent(Event event)
	{
		// Other event names are ignored here.
		if (event.getName().equals(Event.PROJECT_BINDING_MOBILE_ACTIVITY_CLOSE))
		{
			finish();
		}
	}


}
