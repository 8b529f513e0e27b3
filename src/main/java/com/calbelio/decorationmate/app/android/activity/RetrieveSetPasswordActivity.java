/*
 * Final step of password recovery: the user enters a new password twice, and after local checks a
 * reset request is sent with the phone number and code carried over from the validation screen. On
 * success a broadcast with the Event.BROADCAST_CLOSE_MAIN action is sent and the login screen is
 * started in a fresh task. On failure the error is shown and the user can submit again.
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
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.UserService;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class RetrieveSetPasswordActivity extends ToolBarActivity implements View.OnClickListener{

    /**
     * Both extras are set by RetrieveValidateActivity before it starts this screen.
     */
    @InjectExtra("mobile") private String mobile;
    @InjectExtra("validateCode") private String validateCode;
    @Inject private UserService accountService;
    @InjectView(R.id.register_btn) private Button submitButton;
    @InjectView(R.id.et_password) private EditText passwordEdit;
    @InjectView(R.id.et_confirm_password) private EditText confirmEdit;
    private LoadingDialog loadingDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_set_password);
        loadingDialog = new LoadingDialog(this);
        showBackButton();
        setTitle("重置密码");
        submitButton.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        // Both fields are trimmed, so surrounding spaces neither count toward the length nor break
        // the match: "  abc123  " is six characters.
        String password = passwordEdit.getText().toString().trim();
        String confirm = confirmEdit.getText().toString().trim();
        // Accepted lengths are 6 to 12 inclusive; a 5-character password is rejected here and a
        // 13-character one by the next check.
        if (password.length() < 6) {
            DialogUtils.showToast(this, "密码长度不能少于6位");
            return;
        }
        if (password.length() > 12) {
            DialogUtils.showToast(this, "密码长度不得大于12位");
            return;
        }
        if (!password.equals(confirm)) {
            DialogUtils.showToast(this, "两次密码输入不一致");
            return;
        }
        // The argument order here must match the params indices read in doRequest: password,
        // confirm, mobile, code.
        loadingDialog.executeTask(new ResetPasswordTask(), password, confirm, mobile, validateCode);
    }

    class ResetPasswordTask extends HttpAsyncTask<String, Void, Void>{

        @Override protected Void doRequest(String... params) throws Exception {
            accountService.resetPassword(params[0], params[1], params[2], params[3]);
            return null;
        }

        @Override protected void onSuccess(Void aVoid) {
            loadingDialog.dismiss();
            DialogUtils.showToast(RetrieveSetPasswordActivity.this, "密码重置成功,请重新登录");
            Intent intent = new Intent();
            intent.setAction(Event.BROADCAST_CLOSE_MAIN);
            sendBroadcast(intent);
            Intent startActivity = new Intent(RetrieveSetPasswordActivity.this,
                LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the existing task, so pressing back on the
            // login screen cannot return to the recovery screens.
            startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(startActivity);
        }

        @Override protected void onError(HttpResponse<Void> response, Exception e) {
            DialogUtils.handleError(RetrieveSetPasswordActivity.this, e);
            loadingDialog.dismiss();
        }
    }
}
