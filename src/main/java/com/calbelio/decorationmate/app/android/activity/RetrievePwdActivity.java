/*
 * Starts password recovery for a phone number: the input is checked for emptiness and phone
 * format, the server is asked whether an account exists for it, and only then is a verification
 * code requested through a RequestRunner. The loading dialog and the disabled button stay in place
 * from the tap until the code request succeeds or any step fails, and hideLoading undoes both at
 * that point. Success opens RetrieveValidateActivity with the number as the "mobile" extra.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class RetrievePwdActivity extends ToolBarActivity implements
        View.OnClickListener {

    @InjectView(R.id.next_btn)
    private Button nextButton;
    @InjectView(R.id.code_edit)
    private EditText mobileEdit;
    /**
     * Holds the account check that is still running, so a new submit can cancel it before starting
     * another.
     */
    private CheckAccountTask checkTask;
    @Inject private CodeService verifyService;
    /**
     * Sends the verification code; its callback, set in onCreate, finishes the flow that
     * CheckAccountTask continues.
     */
    private RequestRunner smsSender;
    private LoadingDialog loadingDialog;
    /**
     * Captured on each submit and read later by the async callbacks, so they use the number from
     * the most recent submit.
     */
    String mobile;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd);
        loadingDialog = new LoadingDialog(this);
        smsSender = new RequestRunner(verifyService);
        // Only the verify callbacks are overridden; on success the loading state is kept until
        // this point, so the user cannot tap again while the code is being sent.
        smsSender.setCallback(smsSender.new NoOpCallback() {
            @Override public void onVerifySuccess() {
                hideLoading();
                Intent intent = new Intent(RetrievePwdActivity.this, RetrieveValidateActivity.class);
                intent.putExtra("mobile", mobile);
                startActivity(intent);
            }

            @Override public void onVerifyFailure(Exception e) {
                DialogUtils.handleError(RetrievePwdActivity.this, e);
                hideLoading();
            }
        });
        showBackButton();
        setTitle("找回密码");
        nextButton.setOnClickListener(this);
    }

    private void submit(){
        mobile = mobileEdit.getText().toString();
        if(Strings.isEmpty(mobile)){
            DialogUtils.showToast(this, "手机号码不能为空");
        }else if (!PhoneValidator.isPhoneNumber(mobile)) {
            DialogUtils.showToast(this, "手机号不合法");
        }else{
            showLoading();
            // A fresh task is built for each submit after the previous one is cancelled, so a
            // quick second tap does not leave two checks reporting back.
            TaskUtils.cancelTask(checkTask);
            checkTask = null;
            if(checkTask == null){
                checkTask = new CheckAccountTask();
            }
            checkTask.execute(mobile);

        }
    }

    private void showLoading(){
        loadingDialog.show();
        nextButton.setEnabled(false);
    }

    /**
     * Re-enables the button and closes the dialog; called on every failure path and when the code
     * has been sent.
     */
    final void hideLoading() {
        nextButton.setEnabled(true);
        loadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        submit();
    }

    class CheckAccountTask extends HttpAsyncTask<String, Void, Boolean>{
        @Override protected Boolean doRequest(String... params) throws Exception {
            return accountService.checkUserExists(params[0]);
        }

        /**
         * A false result ends the flow here with a toast; true moves on to sending the code and
         * keeps the loading state.
         */
        @Override protected void onSuccess(Boolean value) {
            if (!value) {
                DialogUtils.showToast(RetrievePwdActivity.this, "该账号不存在");
                hideLoading();
            } else {
                sendCode();
            }
        }

        @Override protected void onError(HttpResponse<Boolean> response, Exception e) {
            DialogUtils.handleError(RetrievePwdActivity.this, e);
            hideLoading();
        }
    }

    private void sendCode(){
        smsSender.verifyCode(mobile);
    }

    /**
     * Used by CheckAccountTask to ask whether the number is registered.
     */
    @Inject private UserService accountService;


}
