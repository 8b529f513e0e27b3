/*
 * Final registration step: takes the mobile and validateCode extras from RegisterActivity, checks
 * the two password entries, and sends all four values to register through RegisterTask. A non-null
 * result triggers a login with the same mobile and password via the util UserService. A successful
 * login stores its data in SessionCache, opens PersonInfoActivity marked as coming from
 * registration, and starts loading employees, system users, groups and user info. A failure at
 * either step closes the loading dialog and shows the error.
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
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.calbelio.decorationmate.app.restful.model.LoginResult;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class RegisterSetPasswordActivity extends ToolBarActivity implements View.OnClickListener {

    /**
     * view
     */
    @InjectView(R.id.register_btn) private Button registerButton;
    @InjectView(R.id.et_password) private EditText passwordInput;
    @InjectView(R.id.et_confirm_password) private EditText confirmPasswordInput;

    /**
     * param
     */
    @InjectExtra("mobile") private String mobile;
    /**
     * Both extras come from RegisterActivity's intent and are forwarded unchanged as the first and
     * fourth register arguments.
     */
    @InjectExtra("validateCode") private String validateCode;
    /**
     * api
     */
    @Inject private UserService accountApi;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_set_password);
        loadingDialog = new LoadingDialog(this);
        showBackButton();
        setTitle("设置密码");
        // The button label is set in code, not by the layout.
        registerButton.setText("立即注册");
        registerButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == registerButton) {
            // Trimming means spaces at the ends do not count toward the length limits.
            String password = passwordInput.getText().toString().trim();
            String confirmPassword = confirmPasswordInput.getText().toString().trim();
            // The allowed length is 6 to 12 after trimming; e.g. a 5-character password fails here
            // and a 13-character one fails the next check.
            if (password.length() < 6) {
                DialogUtils.showToast(this, "密码长度不能少于6位");
            } else if (password.length() > 12) {
                DialogUtils.showToast(this, "密码长度不得大于12位");
            } else if (!password.equals(confirmPassword)) {
                DialogUtils.showToast(this, "两次密码输入不一致");
            } else {
                // Order matters: mobile, password, confirm, code. RegisterTask passes these
                // positions straight to register.
                loadingDialog.executeTask(new RegisterTask(), mobile, password, confirmPassword, validateCode);
            }
        }
    }

    /**
     * Registers and then logs in with the same credentials; loadingDialog stays up through both
     * network steps.
     */
    class RegisterTask extends HttpAsyncTask<String, Void, LoginResult> {
        /**
         * Captured in doRequest so onSuccess can log in with the credentials that were registered.
         */
        String mobile, password;

        @Override
        protected LoginResult doRequest(String... params) throws Exception {
            mobile = params[0];
            password = params[1];
            return accountApi.register(params[0], params[1], params[2], params[3]);
        }

        @Override
        protected void onSuccess(LoginResult result) {
            // A null result is treated as a failed registration, and no login is attempted.
            if (result == null) {
                loadingDialog.dismiss();
                DialogUtils.showToast(RegisterSetPasswordActivity.this, "注册失败");
            } else {
                com.calbelio.decorationmate.app.util.UserService userService = new com.calbelio.decorationmate.app.util.UserService();
                userService.login(mobile, password, new com.calbelio.decorationmate.app.util.UserService.ResultCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Object data) {
                        loadingDialog.dismiss();
                        // The login data is cached before PersonInfoActivity starts, so that
                        // screen can find it.
                        SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, data);
                        Intent intent = new Intent(RegisterSetPasswordActivity.this, PersonInfoActivity.class);
                        // Indexes 0 and 1 correspond to mobile and password in the order onClick
                        // passes them.
                        intent.putExtra("mobile", getParams()[0]);
                        intent.putExtra("password", getParams()[1]);
                        intent.putExtra("sourceFromRegister", true);
                        startActivity(intent);
                        //获取用户信息相关
                        new com.calbelio.decorationmate.app.util.UserService().loadEmployees(null);
                        // Each loader runs on its own new util UserService; they start after
                        // PersonInfoActivity is launched and nothing here waits for them.
                        new com.calbelio.decorationmate.app.util.UserService().loadSysUsers();
                        new com.calbelio.decorationmate.app.util.UserService().loadGroups(null);
                        new com.calbelio.decorationmate.app.util.UserService().loadGroupsAndEmployees(null);
                        new com.calbelio.decorationmate.app.util.UserService().loadUserInfo(null);
                    }

                    @Override
                    public void onError(Exception ex) {
                        loadingDialog.dismiss();
                        DialogUtils.handleError(RegisterSetPasswordActivity.this, ex);
                    }
                });
            }
        }

        @Override
        protected void onError(HttpResponse<LoginResult> response, Exception error) {
            // A register failure shows the error and leaves the entered passwords in place for
            // another try.
            DialogUtils.handleError(RegisterSetPasswordActivity.this, error);
            loadingDialog.dismiss();
        }
    }
}
