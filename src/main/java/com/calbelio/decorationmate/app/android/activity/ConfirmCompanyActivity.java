/*
 * Shows the logged-in user's name, phone and company from the cached login result and asks the
 * user to accept or refuse that company. Accepting activates the user, then loads groups and opens
 * the main screen whether or not that load succeeds. Refusing opens the refusal screen on top of
 * this one. The activity subscribes to EventBus so a CONFIRM_COMPANY_ACTIVITY_CLOSE event can
 * close it, and the back key asks the main screen to close and clears the app cache.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.UserService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;

public class ConfirmCompanyActivity extends ToolBarActivity implements View.OnClickListener {


    @InjectView(R.id.txtName)
    private TextView nameText;
    @InjectView(R.id.txtPhone)
    private TextView phoneText;
    @InjectView(R.id.txtCompanyName)
    private TextView companyNameText;

    @InjectView(R.id.btnAgree)
    private Button agreeButton;
    @InjectView(R.id.btnRefused)
    private Button refuseButton;

    /**
     * Written with its full name because a different UserService, the one used for group loading,
     * is imported under the same simple name.
     */
    private com.calbelio.decorationmate.app.restful.api.UserService companyConfirmApi;
    private LoadingDialog progressDialog;
    private ConfirmCompanyTask confirmTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmcompany);

        setTitle("确认企业信息");

        initViews();
        companyConfirmApi = new UserServiceImpl();
        progressDialog = new LoadingDialog(this);
        // Registered here and unregistered in onDestroy, so onEvent can close this screen while it
        // exists.
        EventBus.getDefault().register(this);

    }

    private void initViews() {
        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        // Each field shows its value only when the login result has a company and the value is
        // non-null; otherwise it shows "--".
        if (SessionCache.getInstance().getLoginResult().getCompany() != null&&
        SessionCache.getInstance().getLoginResult().getUserName() != null ) {
            nameText.setText(SessionCache.getInstance().getLoginResult().getUserName());
        } else{
            nameText.setText("--");
        }
        if (SessionCache.getInstance().getLoginResult().getCompany() != null&&
                SessionCache.getInstance().getLoginResult().getUserMobile() != null) {
            phoneText.setText(SessionCache.getInstance().getLoginResult().getUserMobile());
        } else{
            phoneText.setText("--");
        }
        if (SessionCache.getInstance().getLoginResult().getCompany() != null&&
        SessionCache.getInstance().getLoginResult().getCompanyName() != null ) {
            companyNameText.setText(SessionCache.getInstance().getLoginResult().getCompanyName());
        } else{
            companyNameText.setText("--");
        }


    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the dialog, cancels any earlier confirmation and sends "yes" as the activation answer.
     */
    private void confirmCompany() {
        progressDialog.show();
        TaskUtils.cancelTask(confirmTask);
        confirmTask = null;
        confirmTask = new ConfirmCompanyTask();
        confirmTask.execute("yes");

    }

    private void goToRefused() {
        Intent intent = new Intent(this, RefusedCompanyActivity.class);
        // This screen is not finished here, so it stays below the refusal screen.
        startActivity(intent);

    }


    @Override
    public void onClick(View v) {

        if (v == agreeButton) {
            confirmCompany();
        } else if (v == refuseButton) {
            goToRefused();
        }

    }
    class ConfirmCompanyTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {

            // Only the answer is sent; the other two arguments are null.
            return companyConfirmApi.activateUser(params[0], null, null);
        }

        @Override
        protected void onSuccess(String s) {
            UserService userService = new UserService();
            // The dialog stays up while groups load. Both outcomes dismiss it and go on to the
            // main screen, so a failed group load never blocks entry.
            userService.loadGroups(new UserService.ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object o) {
                    progressDialog.dismiss();
                    goToMain();
                }

                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    goToMain();
                }
            });
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            progressDialog.dismiss();
            DialogUtils.handleError(ConfirmCompanyActivity.this, e);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Subscribe
    public void onEvent(Event event) {
        // Events with any other name are ignored.
        if(event.getName().equals(Event.CONFIRM_COMPANY_ACTIVITY_CLOSE)){
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back broadcasts BROADCAST_CLOSE_MAIN and clears AppCache. The override never calls the
        // superclass and returns false for every key, reporting no key as handled.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent = new Intent();
            intent.setAction(Event.BROADCAST_CLOSE_MAIN);
            sendBroadcast(intent);
            AppCache.clearCache();
        }

        return false;
    }
}
