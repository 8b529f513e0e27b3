/*
 * Verifies the SMS code for password recovery. The screen opens with a 60-second countdown, after
 * which a retry button can request a new code, and a successful resend restarts the countdown.
 * Typing the sixth character of the code submits it automatically through the RequestRunner, and
 * this activity is that runner's callback for both sending and submitting. A successful submit
 * passes the number and the entered code on to RetrieveSetPasswordActivity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.RequestRunner;
import com.calbelio.decorationmate.app.restful.api.CodeService;
import com.calbelio.decorationmate.net.TickerThread;

import java.util.concurrent.TimeUnit;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class RetrieveValidateActivity extends ToolBarActivity implements View.OnClickListener,
        RequestRunner.RequestCallback{

    @InjectView(R.id.code_edit) private EditText codeEdit;
    @InjectView(R.id.tv_mobile) private TextView mobileText;
    @InjectView(R.id.tv_time) private TextView timeText;
    @InjectView(R.id.btn_retry) private Button retryButton;
    /**
     * Set by RetrievePwdActivity; it is shown on screen and sent with every request.
     */
    @InjectExtra("mobile") private String mobile;
    private TickerThread countdownTimer;
    /**
     * Both the initial label and the tick arithmetic read this value, so changing it keeps them in
     * step.
     */
    private final int countdownSeconds = 60;
    private RequestRunner smsSender;
    private LoadingDialog loadingDialog;
    /**
     * Kept from the last automatic submit so onSubmitSuccess can forward the same code.
     */
    private String validateCode;

    @Inject private CodeService verifyService;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_validate);
        loadingDialog = new LoadingDialog(this);
        smsSender = new RequestRunner(verifyService);
        smsSender.setCallback(this);
        showBackButton();
        setTitle("输入短信验证");
        mobileText.setText(mobile);
        retryButton.setOnClickListener(this);

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submits only when the length becomes exactly 6; typing a seventh character does
                // nothing, while deleting one and retyping it submits again.
                if(s.length()==6){
                    loadingDialog.show();
                    validateCode = s.toString();
                    smsSender.submit(mobile,validateCode);
                }
            }
        });
        timeText.setText(countdownSeconds + "秒后 重新发送验证码");
        // The countdown starts without a send here, because RetrievePwdActivity opens this screen
        // only after the code request has succeeded.
        startCountdown();
    }

    private void resend(){
        loadingDialog.show();
        smsSender.verifyCode(mobile);
    }

    private void startCountdown() {
        timeText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        countdownTimer = new TickerThread(countdownSeconds, TimeUnit.SECONDS, 1);
        countdownTimer.setListener(new TickerThread.TickListener() {
            @Override public void onTick(final int tick) {
                // Views are changed through runOnUiThread, so the update runs on the main thread
                // whichever thread delivers the tick.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // For tick 0 the label shows 59 and for tick 58 it shows 1; at tick 59 the
                        // remainder is 0, so the label is reset to the full 60 for the next
                        // countdown and the retry button takes its place.
                        int remainSeconds = countdownSeconds - tick - 1;
                        if (remainSeconds > 0) {
                            timeText.setText(remainSeconds + "秒后 重新发送验证码");
                        } else {
                            timeText.setText(countdownSeconds + "秒后 重新发送验证码");
                            retryButton.setVisibility(View.VISIBLE);
                            timeText.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        countdownTimer.start();
    }

    /**
     * A new code has gone out, so restarting the countdown hides the retry button again.
     */
    @Override public void onVerifySuccess() {
        startCountdown();
        loadingDialog.dismiss();
    }

    @Override public void onVerifyFailure(Exception error) {
        DialogUtils.handleError(this, error);
        loadingDialog.dismiss();
    }

    @Override public void onSubmitSuccess() {
        Intent intent = new Intent(this, RetrieveSetPasswordActivity.class);
        intent.putExtra("mobile", mobile);
        intent.putExtra("validateCode", validateCode);
        startActivity(intent);
        loadingDialog.dismiss();
    }

    @Override public void onSubmitFailure(Exception error) {
        DialogUtils.handleError(this, error);
        loadingDialog.dismiss();
    }

    @Override public void onClick(View v) {
        resend();
    }
}
