/*
 * First registration step: collects a phone number and an SMS code. The code button validates the
 * phone, runs CheckPhoneTask to make sure the number has no account, then asks RequestRunner to
 * send a code and starts a 60-second countdown on the button. The next button validates phone and
 * code and submits them through the same RequestRunner. When that succeeds, the phone and code are
 * handed to RegisterSetPasswordActivity. The agreement toggle enables or disables the next button.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.RequestRunner;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CodeService;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.calbelio.decorationmate.app.util.PhoneValidator;
import com.calbelio.decorationmate.net.TickerThread;

import java.util.concurrent.TimeUnit;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class RegisterActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.next_btn) private Button nextButton;
    @InjectView(R.id.protocol_btn) private TextView protocolLink;
    @InjectView(R.id.input_edit) private EditText phoneInput;
    @InjectView(R.id.imgAgree) private ImageView agreeImage;
    @InjectView(R.id.txtAgree) private TextView agreeText;
    @InjectView(R.id.input_validateCode) private EditText codeInput;
    @InjectView(R.id.btnValidateCode) private Button codeButton;

    @Inject private UserService accountApi;
    @Inject private CodeService codeApi;
    /**
     * Wraps codeApi; the callback set in onCreate handles the outcomes of both sending a code and
     * submitting it.
     */
    private RequestRunner smsHelper;
    LoadingDialog loadingDialog;
    private TickerThread countdownTimer;
    /**
     * Countdown length in seconds, shared by the timer setup and the label arithmetic in onTick.
     */
    private final int countdownSeconds = 60;
    /**
     * Written by both checkPhoneAndSendCode and submitRegistration; the value from the latest
     * submit is what onSubmitSuccess forwards.
     */
    String phone;
    String validateCode;
    private CheckPhoneTask checkTask;

    /**
     * Starts true, so the next button is usable until the user unticks the agreement.
     */
    private boolean agreed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        loadingDialog = new LoadingDialog(this);
        smsHelper = new RequestRunner(codeApi);
        // The verify callbacks follow sending a code, and the submit callbacks follow checking the
        // entered code.
        smsHelper.setCallback(smsHelper.new NoOpCallback() {
            @Override public void onVerifySuccess() {
                hideLoading();
                startCountdown();
            }

            @Override public void onVerifyFailure(Exception error) {
                DialogUtils.handleError(RegisterActivity.this, error);
                hideLoading();
            }

            // Dismisses the dialog directly rather than through hideLoading, matching
            // submitRegistration's plain show.
            @Override public void onSubmitSuccess() {
                Intent intent = new Intent(RegisterActivity.this, RegisterSetPasswordActivity.class);
                intent.putExtra("mobile", phone);
                intent.putExtra("validateCode", validateCode);
                startActivity(intent);
                loadingDialog.dismiss();
            }

            @Override public void onSubmitFailure(Exception error) {
                DialogUtils.handleError(RegisterActivity.this, error);
                loadingDialog.dismiss();
            }
        });
        showBackButton();
        setTitle("注册");
        protocolLink.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        agreeImage.setOnClickListener(this);
        agreeText.setOnClickListener(this);
        codeButton.setOnClickListener(this);
    }

    /**
     * Disables the code button until the countdown runs out, so another code cannot be requested
     * meanwhile.
     */
    final void startCountdown() {
        codeButton.setEnabled(false);
        countdownTimer = new TickerThread(countdownSeconds, TimeUnit.SECONDS, 1);
        countdownTimer.setListener(new TickerThread.TickListener() {
            @Override public void onTick(final int seconds) {
                // The tick listener is called from the ticker thread, so the button is only
                // touched through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // e.g. seconds 0 shows 59秒; seconds 59 gives 0, which restores the
                        // original label and re-enables the button.
                        int left = countdownSeconds - seconds - 1;
                        if (left > 0) {
                            codeButton.setText(left + "秒");
                        } else {
                            codeButton.setText("获取验证码");
                            codeButton.setEnabled(true);
                        }
                    }
                });
            }
        });
        countdownTimer.start();
    }

    /**
     * Pairs with hideLoading; both switch nextButton along with the dialog.
     */
    private void showLoading() {
        loadingDialog.show();
        nextButton.setEnabled(false);
    }

    final void hideLoading() {
        nextButton.setEnabled(true);
        loadingDialog.dismiss();
    }

    private void checkPhoneAndSendCode() {
        phone = phoneInput.getText().toString();
        // Empty and malformed numbers are rejected locally, before any network call.
        if (Strings.isEmpty(phone)) {
            DialogUtils.showToast(this, "请输入手机号");
            return;
        }

        if (!PhoneValidator.isPhoneNumber(phone)) {
            DialogUtils.showToast(this, "手机号不合法");
            return;
        }

        showLoading();
        TaskUtils.cancelTask(checkTask);
        checkTask = null;
        if (checkTask == null) {
            checkTask = new CheckPhoneTask();
        }
        // The number arrives as params[0] and is passed to checkUserExists.
        checkTask.execute(phone);
    }

    /**
     * Reached only when CheckPhoneTask reports the number is free; the result arrives in
     * onVerifySuccess or onVerifyFailure.
     */
    private void sendCode() {
        smsHelper.verifyCode(phone);
    }

    private void submitRegistration() {
        // Re-reads the phone field instead of reusing phone from the send step, so whatever number
        // is in the field now is submitted.
        String mobile = phoneInput.getText().toString();
        String code = codeInput.getText().toString();
        if (Strings.isEmpty(mobile)) {
            DialogUtils.showToast(this, "请输入手机号");
        } else if (!PhoneValidator.isPhoneNumber(mobile)) {
            DialogUtils.showToast(this, "手机号不合法");
        } else if (Strings.isEmpty(code)) {
            DialogUtils.showToast(this, "请输入验证码");
        } else {
            loadingDialog.show();
            // Stored so onSubmitSuccess can forward the exact values that were submitted.
            phone = mobile;
            validateCode = code;
            smsHelper.submit(phone, code);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {
            submitRegistration();
        } else if (v == protocolLink) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", "用户协议");
            // Opens the user agreement in WebViewActivity, passing its title and address as
            // extras.
            intent.putExtra("url", "https://www.homecraft.example/oa/user_protocol.html");
            startActivity(intent);
        } else if (v == agreeImage || v == agreeText) {
            // Each tap flips the agreement and mirrors it in the icon and in whether next can be
            // pressed.
            agreed = !agreed;
            if (agreed) {
                agreeImage.setImageResource(R.mipmap.check_yes);
                nextButton.setEnabled(true);
            } else {
                agreeImage.setImageResource(R.mipmap.check_no);
                nextButton.setEnabled(false);
            }
        } else if (v == codeButton) {
            checkPhoneAndSendCode();
        }
    }

    @Override
    protected void onDestroy() {
        // Asks smsHelper to cancel its pending requests before the activity is torn down.
        smsHelper.cancelAll();
        super.onDestroy();
    }

    class CheckPhoneTask extends HttpAsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doRequest(String... params) throws Exception {
            return accountApi.checkUserExists(params[0]);
        }

        @Override
        protected void onSuccess(Boolean result) {
            // true means the number already has an account. The loading state ends here, while
            // false keeps the dialog up until a verify callback ends it.
            if (result) {
                DialogUtils.showToast(RegisterActivity.this, "账号已经被注册");
                hideLoading();
            } else {
                sendCode();
            }
        }

        @Override
        protected void onError(HttpResponse<Boolean> response, Exception error) {
            // A failed existence check shows the error and re-enables next, without sending any
            // code.
            DialogUtils.handleError(RegisterActivity.this, error);
            hideLoading();
        }
    }
}
