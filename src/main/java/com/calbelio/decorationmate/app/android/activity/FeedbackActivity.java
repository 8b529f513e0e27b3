/*
 * Collects a contact and a feedback text, and rejects the submit with a toast if either is blank
 * after trimming. Otherwise it sends both through UserService in SubmitFeedbackTask under the
 * LoadingDialog. The last task is kept in submitTask so a repeated submit and onDestroy can hand
 * it to TaskUtils.cancelTask. On success it thanks the user and closes. On failure it shows the
 * error and keeps the form.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.UserService;

import roboguice.inject.InjectView;

public class FeedbackActivity extends ToolBarActivity {
	@InjectView(R.id.et_contact)
	private EditText contactEdit;
	@InjectView(R.id.et_content)
	private EditText contentEdit;
	@Inject
	private UserService  feedbackApi;
	private LoadingDialog loadingDialog;
	/**
	 * Holds the latest submit task for cancellation. onDestroy sets it back to null.
	 */
	private SubmitFeedbackTask submitTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		showBackButton();
		setTitle("意见反馈");
		setRightText("提交");
		
		loadingDialog = new LoadingDialog(this);
	}
	
	@Override
	protected void onRightTextClicked() {
		
		
		String contact = contactEdit.getText().toString().trim();
		String content = contentEdit.getText().toString().trim();
		// A whitespace-only field, such as "  ", trims to empty and fails this check.
		if (TextUtils.isEmpty(contact) || TextUtils.isEmpty(content)) {
			DialogUtils.showToast(this, "反馈内容不能为空");
			return;
		}
		// Any earlier submit task is cancelled before the new one is started and stored.
		TaskUtils.cancelTask(submitTask);
		loadingDialog.executeTask(submitTask = new SubmitFeedbackTask(),contact,content);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a still-running submit before the activity goes away.
		TaskUtils.cancelTask(submitTask);
		submitTask = null;
		super.onDestroy();
	}
	
	
	
	class SubmitFeedbackTask extends HttpAsyncTask<String, Void, Object> {

		@Override
		protected Object doRequest(String... args) throws Exception {
			// args[0] is the contact and args[1] the content, in the order given to executeTask.
			// The null result only marks completion.
			feedbackApi.submitFeedback(args[0], args[1]);
			return null;
		}
		
		@Override
		protected void onSuccess(Object data) {
			loadingDialog.dismiss();
			DialogUtils.showToast(FeedbackActivity.this, "谢谢您宝贵的意见,我们将根据您的意见改进产品!");
			finish();
		}
		
		@Override
		protected void onError(HttpResponse<Object> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(FeedbackActivity.this, e);
		}
		
	}
	
}
