/*
 * Lets the signed-in user begin leaving their company, but only after a password check. Tapping
 * the exit button opens a password dialog. A non-empty entry runs ExitCompanyTask, which calls
 * UserService.verifyPassword in the background and, on success, opens ClearCompanyResonActivity
 * carrying the password so that screen can submit the exit. The activity stays registered on the
 * default EventBus from onCreate to onDestroy, so the CLEAR_COMPANY event posted after a
 * successful exit closes it as well.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;

public class ClearCompanyActivity extends ToolBarActivity implements View.OnClickListener {

    @InjectView(R.id.tv_company)
    private TextView companyNameView;
    @InjectView(R.id.btn_exit_company)
    private TextView exitButton;

    @Inject
    private UserService companyService;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clearcompany);

        this.setTitle("退出企业");
        this.showBackButton();
        this.loadingDialog = new LoadingDialog(this);
        exitButton.setOnClickListener(this);
        UserInfo info = SessionCache.getInstance().getUserInfo();
        // The company name label is filled only when the cached user info has a company; otherwise
        // it keeps the layout's text.
        if (info.getCompany() != null) {
            companyNameView.setText(info.getCompany().getCompany_name());
        }
        // Must stay paired with the unregister in onDestroy, or the default EventBus would keep a
        // reference to a destroyed activity.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Event event) {
        // Other event names are ignored, so this screen closes only once the exit has gone through
        // on the next screen.
        if (event.getName().equals(Event.CLEAR_COMPANY)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    private void showPasswordDialog() {
        LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout textEntryView = (LinearLayout) factory.inflate(R.layout.alert_input, null);
        final EditText passwordInput = (EditText) textEntryView.findViewById(R.id.txt_input);
        passwordInput.setTransformationMethod((PasswordTransformationMethod.getInstance()));
        AlertDialog.Builder ad1 = new AlertDialog.Builder(this);
        ad1.setMessage("退出企业我们需要对你密码进行验证,请输入密码");
        ad1.setTitle("请输入原密码").setView(textEntryView).setNegativeButton("取消", null);
        ad1.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // Trimming means an entry of only spaces counts as empty.
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    // AlertDialog buttons dismiss the dialog after this listener returns, so after
                    // an empty entry the user must tap the exit button again.
                    DialogUtils.showToast(ClearCompanyActivity.this, "请输入原密码");
                } else {
                    exitCompany(password);
                }
            }
        });
        DisplayUtils.focusInput(passwordInput);
        ad1.show();
        // Posting defers the keyboard request to a later pass of the main thread, after show() has
        // put the dialog on screen.
        passwordInput.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftInput(ClearCompanyActivity.this, passwordInput);
            }
        });
    }

    @Override
    public void onClick(View v) {
        showPasswordDialog();
    }

    private void exitCompany(String oldPassword) {
        // The loading dialog is dismissed in both callbacks below, whatever the outcome.
        loadingDialog.executeTask(new ExitCompanyTask(), new String[]{oldPassword});
    }

    class ExitCompanyTask extends HttpAsyncTask<String, Void, Void> {
        @Override
        protected Void doRequest(String... params) throws Exception {
            companyService.verifyPassword(params[0]);
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            loadingDialog.dismiss();
            Intent intent = new Intent(ClearCompanyActivity.this, ClearCompanyResonActivity.class);
            String oldPassword = getParams()[0];
            // The verified password goes on under the "password" extra, which
            // ClearCompanyResonActivity injects and sends to unbindMobile.
            intent.putExtra("password", oldPassword);
            ClearCompanyActivity.this.startActivity(intent);
        }

        @Override
        protected void onError(HttpResponse<Void> responseObject, Exception e) {
            loadingDialog.dismiss();
            // On failure the user stays here and can try again.
            DialogUtils.handleError(ClearCompanyActivity.this, e);
        }
    }
}
