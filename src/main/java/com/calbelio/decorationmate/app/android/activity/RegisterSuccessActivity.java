/*
 * Shown after registration, this screen lets the user create a company, join one by code, or skip.
 * Skip, the toolbar's right text, broadcasts BROADCAST_CLOSE_MAIN and opens MainActivity. Join
 * opens an input dialog; a non-empty code starts JoinCompanyTask, which calls searchCompany and
 * passes the returned string to JoinCompanyActivity as companyObject. Create opens
 * CreateCompanyActivity while this screen stays open.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import roboguice.inject.InjectView;

public class RegisterSuccessActivity extends ToolBarActivity implements View.OnClickListener {

    /**
     * view
     */
    @InjectView(R.id.btnCreateCompany) private Button createCompanyButton;
    @InjectView(R.id.btnJoinCompany) private Button joinCompanyButton;

    /**
     * api
     */
    private LoadingDialog loadingDialog;
    /**
     * Built directly in onCreate rather than injected.
     */
    private ProjectApi companyApi;
    /**
     * Kept so that a new join request cancels any earlier one still running.
     */
    private JoinCompanyTask joinTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registersuccess);
        setTitle("注册成功");
        setRightText("跳过");
        setRightTextColor(R.color.TOP_BUTTON_FOCUS_GRAY);
        createCompanyButton.setOnClickListener(this);
        joinCompanyButton.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        companyApi = new ProjectRestClient();
    }

    @Override
    public void onClick(View v) {
        if (v == createCompanyButton) {
            openCreateCompany();
        } else if (v == joinCompanyButton) {
            showJoinDialog();
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        Intent intent = new Intent();
        intent.setAction(Event.BROADCAST_CLOSE_MAIN);
        // The close broadcast is sent before a fresh MainActivity is opened.
        sendBroadcast(intent);
        openMainActivity();
    }

    private void showJoinDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_input, null);

        final EditText input = (EditText) layout.findViewById(R.id.txt_input);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null listener on the cancel button means it just closes the dialog.
        builder.setTitle("请输入启航企业号").setView(layout).setNegativeButton("取消", null);

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String companyCode = input.getText().toString().trim();
                // Trimming makes an all-space code count as empty. The dialog still closes,
                // because AlertDialog buttons dismiss it by default, so the user must reopen it.
                if (TextUtils.isEmpty(companyCode)) {
                    DialogUtils.showToast(RegisterSuccessActivity.this, "启航企业号不能为空");
                } else {
                    joinCompany(companyCode);
                }
            }
        });

        DisplayUtils.focusInput(input);
        builder.show();
        // Posting waits until the input is attached to the shown dialog, so the soft keyboard has
        // a view to open for.
        input.post(new Runnable() {

            @Override
            public void run() {
                KeyboardUtils.showSoftInput(RegisterSuccessActivity.this, input);
            }
        });
    }

    /**
     * 加入企业
     */
    private void joinCompany(String companyCode) {
        loadingDialog.show();
        // Cancels a join still in flight so only the latest code's result opens a screen.
        TaskUtils.cancelTask(joinTask);
        joinTask = null;
        joinTask = new JoinCompanyTask();
        joinTask.execute(companyCode);
    }

    /**
     * Uses the raw HttpAsyncTask type, so the parameters are Object[] and the result is cast to
     * String in onSuccess.
     */
    class JoinCompanyTask extends HttpAsyncTask {
        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return fetchCompany(params);
        }

        @Override
        protected void onSuccess(Object result) {
            openJoinCompany((String) result);
        }

        protected String fetchCompany(Object... params) throws Exception {
            // The code typed in the dialog arrives as params[0] and is turned back into text for
            // searchCompany.
            String companyId = params[0].toString();
            return companyApi.searchCompany(companyId);
        }

        protected void openJoinCompany(String str) {
            loadingDialog.dismiss();
            Intent intent = new Intent(RegisterSuccessActivity.this, JoinCompanyActivity.class);
            // The string returned by searchCompany is passed as is; this screen does not interpret
            // it.
            intent.putExtra("companyObject", str);
            startActivity(intent);
        }

        @Override
        protected void onError(HttpResponse response, Exception error) {
            // On failure the dialog closes and the error is shown, and this screen stays open for
            // another try.
            loadingDialog.dismiss();
            DialogUtils.handleError(RegisterSuccessActivity.this, error);
        }
    }

    private void openCreateCompany() {
        // This screen is not finished, so Back from company creation returns here.
        startActivity(new Intent(this, CreateCompanyActivity.class));
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finished so that Back from the main screen does not return to this post-registration
        // screen.
        finish();
    }

}
