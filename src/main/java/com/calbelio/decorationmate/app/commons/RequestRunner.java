/*
 * Runs a two-step mobile check against a CodeService. verifyCode asks the service to send a code
 * to a number, and submit sends the number and the entered code back. Each step runs in its own
 * HttpAsyncTask, and starting a step again cancels that step's previous task before launching a
 * new one. Results go to one RequestCallback, which is a no-op until setCallback replaces it.
 */
package com.calbelio.decorationmate.app.commons;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calbelio.decorationmate.app.android.CalbeLioBusinessApplication;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CodeService;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestRunner {

	private VerifyCodeTask verifyTask;
	private SubmitTask submitTask;

	public static interface RequestCallback {

		void onVerifySuccess();

		void onVerifyFailure(Exception e);

		void onSubmitSuccess();

		void onSubmitFailure(Exception e);

	}

	/**
	 * Default callback, so the tasks can report without a null check.
	 */
	public class NoOpCallback implements RequestCallback {

		@Override
		public void onVerifySuccess() {
		}

		@Override
		public void onVerifyFailure(Exception e) {
		}

		@Override
		public void onSubmitSuccess() {
		}

		@Override
		public void onSubmitFailure(Exception e) {
		}

	}

	private RequestCallback callback = new NoOpCallback();
	private CodeService api;

	public RequestRunner(CodeService loginApi) {
		this.api = loginApi;
	}

	public void setCallback(RequestCallback callback) {
		this.callback = callback;
	}

	public void verifyCode(String mobile) {
		// cancelTask skips null, so the first call works before any task exists.
		TaskUtils.cancelTask(verifyTask);
		verifyTask = new VerifyCodeTask();
		verifyTask.execute(mobile);
	}

	public void submit(String mobile, String code) {
		TaskUtils.cancelTask(submitTask);
		submitTask = new SubmitTask();
		// Order matters: SubmitTask reads the mobile as params[0] and the code as params[1].
		submitTask.execute(mobile, code);

	}

	public void cancelAll() {
		TaskUtils.cancelTask(verifyTask);
		TaskUtils.cancelTask(submitTask);
		// Clearing the fields after cancelling means a later verifyCode or submit starts with
		// nothing to cancel.
		verifyTask = null;
		submitTask = null;
	}

	class VerifyCodeTask extends HttpAsyncTask<String, Void, Void> {

		@Override
		protected Void doRequest(String... params) throws Exception {
			// Runs off the main thread. A toast must be shown on the main thread, so a Handler
			// bound to the main looper is created and sent an empty message.
			final Object result = api.sendCode(params[0]);
			// when the response carries a verify code, show it on the main thread
			new Handler(Looper.getMainLooper()){
				@Override
				public void handleMessage(Message msg) {
					try {
						JSONObject obj = new JSONObject(result.toString());
						// Shows the toast only when verify_code is present, not JSON null and not
						// empty. The toast text is the whole response string, not just the code.
						if(obj.has("verify_code")&&!obj.isNull("verify_code")
								&&!"".equals(obj.getString("verify_code"))){
							DialogUtils.showToast(CalbeLioBusinessApplication.instance, result+"");
						}
					} catch (JSONException e) {
						// A response that is not a JSON object is only printed; it does not fail
						// the task.
						e.printStackTrace();
					}
				}
			}.sendEmptyMessage(0);
			
			return null;
		}

		@Override
		protected void onSuccess(Void result) {
			callback.onVerifySuccess();
		}

		@Override
		protected void onError(HttpResponse<Void> response, Exception e) {
			callback.onVerifyFailure(e);
		}

	}

	class SubmitTask extends HttpAsyncTask<String, Void, Void> {

		@Override
		protected Void doRequest(String... params) throws Exception {
			api.verifyCode(params[0], params[1]);
			return null;
		}

		@Override
		protected void onSuccess(Void result) {
			callback.onSubmitSuccess();
		}

		@Override
		protected void onError(HttpResponse<Void> response, Exception e) {
			callback.onSubmitFailure(e);
		}

	}

}
