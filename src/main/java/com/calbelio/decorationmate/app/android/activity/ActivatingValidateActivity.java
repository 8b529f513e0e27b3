/*
 * Confirms a customer's phone number with an SMS code and then binds that number to a project. The
 * screen receives a phone number, an optional code and the project as a JSON string. With no code
 * it requests one; otherwise it only starts the resend countdown. Once the input holds six
 * characters, VerifyCodeTask checks the code. On success, BindProjectTask binds the number,
 * updates the local project JSON, posts refresh and close events and finishes the screen. The
 * tasks run in that order and share one LoadingDialog, which stays up from verification until
 * binding ends.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CodeService;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.CodeServiceImpl;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.net.TickerThread;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ActivatingValidateActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectExtra(value = "phoneNumber", optional = true)
    private String phoneNumber;

    @InjectExtra(value = "verify_code", optional = true)
    private String verifyCode;

    /**
     * The project as a JSON string. It is parsed into projectJson, which supplies the id for
     * binding and is updated and broadcast afterwards.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;

    @InjectView(R.id.txtPhone)
    private TextView phoneText;

    @InjectView(R.id.txtCode)
    private EditText codeInput;

    @InjectView(R.id.btnSend)
    private Button sendButton;

    @InjectView(R.id.txtSecond)
    private TextView countdownText;

    private SendCodeTask sendCodeTask;
    private CodeService smsService;
    private ProjectApi bindService;

    private LoadingDialog progressDialog;

    /**
     * Length of the resend lockout in seconds. It is also used to reset the label when the lockout
     * ends.
     */
    private final int countdownSeconds = 60;
    private TickerThread countdownTimer;

    private JSONObject projectJson;
    private BindProjectTask bindTask;
    private VerifyCodeTask verifyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activating_validate);
        showBackButton();
        setTitle("请输入短信验证码");
        progressDialog = new LoadingDialog(this);
        smsService = new CodeServiceImpl();
        bindService = new ProjectRestClient();

        try {
            projectJson = new JSONObject(projectObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The code is filled in before the watcher is attached, so a code passed in does not
        // submit itself when the screen opens.
        codeInput.setText(verifyCode);
        phoneText.setText(phoneNumber);
        sendButton.setOnClickListener(this);
        countdownText.setText("60秒后 重新发送验证码");

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // a complete six-digit code is submitted right away
                if (s.length() == 6) {
                    verifyCode = s.toString();
                    submitVerifyCode(phoneNumber, verifyCode);
                }
            }
        });
        // Opened without a code (from ProjectBindingMobileActivity), the screen sends one first;
        // sending starts the countdown.
        if (Strings.isEmpty(verifyCode)) {
            sendVerifyCode(phoneNumber);
        } else {
            startCountdown();
        }
    }

    /**
     * Shows the loading dialog and leaves it open through the bind that follows. It is dismissed
     * only when BindProjectTask finishes or when either task fails.
     */
    private void submitVerifyCode(String phone, String code) {
        progressDialog.show();
        TaskUtils.cancelTask(verifyTask);
        verifyTask = null;
        verifyTask = new VerifyCodeTask();
        verifyTask.execute(phone, code);
    }

    /**
     * Only VerifyCodeTask.onSuccess calls this, so binding happens only after the server has
     * accepted the code.
     */
    private void bindProject(String id, String mobile, String code) {
        TaskUtils.cancelTask(bindTask);
        bindTask = null;
        bindTask = new BindProjectTask();
        bindTask.execute(id, mobile, code);
    }
    /**
     * Hides the send button and shows the countdown label for the lockout. The label changes on
     * each tick, and the button comes back when time runs out.
     */
    private void startCountdown() {
        countdownText.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        countdownTimer = new TickerThread(countdownSeconds, TimeUnit.SECONDS, 1);

        countdownTimer.setListener(new TickerThread.TickListener() {
            @Override
            public void onTick(final int elapsed) {
                // The tick handler changes views, so the update is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // rest counts down from 59: elapsed 0 gives 60 - 0 - 1 = 59, and elapsed
                        // 58 gives 1. Elapsed 59 gives 0, which resets the label to 60 and brings
                        // the send button back.
                        int rest = countdownSeconds - elapsed - 1;
                        if (rest > 0) {
                            countdownText.setText(rest + "秒后 重新发送验证码");
                        } else {
                            countdownText.setText(countdownSeconds + "秒后 重新发送验证码");
                            sendButton.setVisibility(View.VISIBLE);
                            countdownText.setVisibility(View.GONE);
                        }
                    }
                });

            }
        });
        countdownTimer.start();
    }

    private void sendVerifyCode(String mobile) {
        progressDialog.show();
        TaskUtils.cancelTask(sendCodeTask);
        sendCodeTask = null;
        sendCodeTask = new SendCodeTask();
        sendCodeTask.execute(mobile);
    }

    @Override
    public void onClick(View v) {
        // Resending goes through the same path as the first send, so the countdown restarts when
        // the request succeeds.
        if(v==sendButton){
            sendVerifyCode(phoneNumber);
        }
    }


    class BindProjectTask extends HttpAsyncTask<String, Integer, String> {
        String projectId;
        String mobile;

        @Override
        protected String doRequest(String... params) throws Exception {
            // The id and mobile are kept on the task so that onSuccess can write the bound number
            // back into projectJson.
            projectId = params[0];
            mobile = params[1];
            return bindService.bindProjectMobile(projectId, mobile);
        }

        @Override
        protected void onSuccess(String data) {
            progressDialog.dismiss();
            try {
                // The local project copy is marked as bound to the new number, so the events below
                // carry the updated data.
                projectJson.put("customer_mobile", mobile);
                projectJson.put("is_bundled", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Event refreshListEvent = new Event(Event.REFRESH_PROJECT_LIST);
            Event refreshDetailEvent = new Event(Event.REFRESH_PROJECT_DETAIL, projectJson.toString());
            Event refreshBaseInfoEvent = new Event(Event.REFRESH_PROJECT_BASE_INFO, projectJson.toString());
            // Four events are posted: a project list refresh, detail and base-info refreshes
            // carrying the updated JSON, and a close signal for the binding screen.
            Event closeEvent=new Event(Event.PROJECT_BINDING_MOBILE_ACTIVITY_CLOSE);
            EventBus.getDefault().post(refreshListEvent);
            EventBus.getDefault().post(refreshDetailEvent);
            EventBus.getDefault().post(refreshBaseInfoEvent);
            EventBus.getDefault().post(closeEvent);

            DialogUtils.showToast(ActivatingValidateActivity.this,"关联业主成功!");
            finish();

        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            progressDialog.dismiss();
            DialogUtils.handleError(ActivatingValidateActivity.this, error);
        }
    }

    class VerifyCodeTask extends HttpAsyncTask<String, Integer, Object> {
        @Override
        protected Object doRequest(String... params) throws Exception {
            return smsService.verifyCode(params[0], params[1]);
        }

        @Override
        protected void onSuccess(Object data) {
            // A missing project id is sent as an empty string. The dialog is not dismissed here
            // because binding continues under it.
            String projectId = JsonUtils.optNonEmptyString(projectJson, "id", "");
            bindProject(projectId, phoneNumber, verifyCode);
        }

        @Override
        protected void onError(HttpResponse<Object> response, Exception error) {
            progressDialog.dismiss();
            DialogUtils.handleError(ActivatingValidateActivity.this, error);
        }
    }

    class SendCodeTask extends HttpAsyncTask<String, Integer, Object> {
        String phone;

        @Override
        protected Object doRequest(String... params) throws Exception {
            phone = params[0];
            return smsService.sendCode(phone);
        }

        @Override
        protected void onSuccess(Object data) {
            progressDialog.dismiss();

            try {
                // The code is read from the verify_code field of the response. Filling the input
                // fires the watcher, which submits the code if it is six characters long. If the
                // field is missing, the exception is printed and the countdown still starts.
                JSONObject result = new JSONObject(data.toString());
                verifyCode = result.getString("verify_code");
                codeInput.setText(verifyCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startCountdown();
        }

        @Override
        protected void onError(HttpResponse<Object> response, Exception error) {
            progressDialog.dismiss();
            // A failed send closes the dialog and passes the error to DialogUtils.handleError. No
            // countdown is started in that case.
            DialogUtils.handleError(ActivatingValidateActivity.this, error);
        }
    }


}
