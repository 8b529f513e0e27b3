/*
 * Acts as the entry screen. onCreate first checks the session cache: when a login result with a
 * non-empty token is stored, it skips the form, starts the session loads and moves on before any
 * layout is set. Otherwise it shows the form, checks the mobile number and password locally, and
 * calls UserService.login behind a loading dialog. On success the same two steps as the cached
 * path run: loadSessionData, then openNext. openNext always finishes this activity, so back from
 * the next screen does not return to the form.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.util.PhoneValidator;
import com.calbelio.decorationmate.app.util.UserService;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * The launcher: logs in with mobile number and password, or goes straight on when a login result
 * is kept in the session cache. Links to registration and password recovery.
 */
public class LoginActivity extends ToolBarActivity implements View.OnClickListener
{
    @InjectView(R.id.input_mobile)
    private EditText mobileInput;

    @InjectView(R.id.input_password)
    private EditText passwordInput;

    @InjectView(R.id.btnLogin)
    private Button loginButton;

    @InjectView(R.id.txtRegister)
    private TextView registerText;

    @InjectView(R.id.txtForgetPwd)
    private TextView forgetPasswordText;

    /**
     * Created only on the form path; the cached-login path returns before it exists, and login()
     * can only be reached from the form.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LoginResult saved = SessionCache.getInstance().getLoginResult();
        // A stored result without a token counts as logged out, and the form is shown.
        if (saved != null && !Strings.isEmpty(saved.getToken())) {
            loadSessionData();
            openNext(saved);
            // Returns before setContentView, so none of the views are set up on this path.
            return;
        }

        setContentView(R.layout.activity_login);
        setTitle("登录");
        loadingDialog = new LoadingDialog(this);
        loginButton.setOnClickListener(this);
        registerText.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v == loginButton) {
            login();
        } else if (v == registerText) {
            startActivity(new Intent(this, RegisterActivity.class));
        } else if (v == forgetPasswordText) {
            startActivity(new Intent(this, RetrievePwdActivity.class));
        }
    }

    private void login()
    {
        String mobile = mobileInput.getText().toString().trim();
        // The password is trimmed as well, so leading or trailing spaces are not sent.
        String password = passwordInput.getText().toString().trim();
        // The checks run in order and stop at the first failure, so only one toast shows: empty
        // mobile, then its format via PhoneValidator, then empty password.
        if (Strings.isEmpty(mobile)) {
            DialogUtils.showToast(this, "请输入手机号");
        } else if (!PhoneValidator.isPhoneNumber(mobile)) {
            DialogUtils.showToast(this, "手机号不合法");
        } else if (Strings.isEmpty(password)) {
            DialogUtils.showToast(this, "请输入密码");
        } else {
            loadingDialog.show();
            // A new UserService for each call. The dialog is shown before the call, so onStart has
            // nothing to do.
            new UserService().login(mobile, password, new UserService.ResultCallback()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onSuccess(Object data)
                {
                    // Both callbacks dismiss the dialog first, so it closes whichever way the
                    // request ends.
                    loadingDialog.dismiss();
                    loadSessionData();
                    // The callback data is cast to LoginResult, the type openNext needs.
                    openNext((LoginResult) data);
                }

                @Override
                public void onError(Exception exception)
                {
                    loadingDialog.dismiss();
                    DialogUtils.handleError(LoginActivity.this, exception);
                }
            });
        }
    }

    /**
     * The five loads that fill the session cache after a login; each uses its own UserService,
     * since one instance keeps only the last callback.
     */
    private void loadSessionData()
    {
        // All five are started without waiting, most with null callbacks, so openNext runs before
        // any of them completes; screens that read the cache see it fill in later.
        new UserService().loadEmployees(null);
        new UserService().loadSysUsers();
        new UserService().loadGroups(null);
        new UserService().loadGroupsAndEmployees(null);
        new UserService().loadUserInfo(null);
    }

    /**
     * An invited user who has not answered the invitation yet goes to the invitation screen,
     * everyone else to the main screen.
     */
    private void openNext(LoginResult result)
    {
        Intent intent;
        // Both conditions are needed. A user with a company who is already activated, or an
        // unactivated user with no company, goes to MainActivity.
        if (result.getCompany() != null && result.isUser_unactivated()) {
            intent = new Intent(this, ConfirmCompanyActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
