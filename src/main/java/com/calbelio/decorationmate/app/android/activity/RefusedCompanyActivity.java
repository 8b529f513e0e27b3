/*
 * Lets the user pick one of six refusal reasons, optionally add a description, and submit both to
 * the account service. Tapping a row clears every check mark, marks the tapped one, stores its
 * label in reason and shows the toolbar's right-hand confirm text. Tapping that text starts
 * SubmitRefuseTask, but only once a reason exists. On success the activity either logs in again
 * with the cached account and opens the main screen, or clears the cache and restarts at login. In
 * both cases it posts an event that closes the confirm-company screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectView;

/**
 * Screen for choosing why a company is refused. The choice is sent through
 * accountApi.activateUser with "no" as the first argument.
 */
public class RefusedCompanyActivity extends ToolBarActivity implements View.OnClickListener {

    /**
     * 拒绝原因选项
     */
    @InjectView(R.id.layNelson)
    private LinearLayout nelsonLayout;
    @InjectView(R.id.layNotMember)
    private LinearLayout notMemberLayout;
    @InjectView(R.id.layHarassed)
    private LinearLayout harassedLayout;
    @InjectView(R.id.layDeception)
    private LinearLayout deceptionLayout;
    @InjectView(R.id.layPolitical)
    private LinearLayout politicalLayout;
    @InjectView(R.id.layOthers)
    private LinearLayout othersLayout;

    /**
     * Check-mark icons, one per row above with the same prefix; onClick relies on that pairing to
     * move the mark.
     */
    @InjectView(R.id.imgNelson)
    private ImageView nelsonImage;
    @InjectView(R.id.imgNotMember)
    private ImageView notMemberImage;
    @InjectView(R.id.imgHarassed)
    private ImageView harassedImage;
    @InjectView(R.id.imgDeception)
    private ImageView deceptionImage;
    @InjectView(R.id.imgPolitical)
    private ImageView politicalImage;
    @InjectView(R.id.imgOthers)
    private ImageView othersImage;

    /**
     * Optional free-text detail sent with the reason; only reason is checked before submitting, so
     * this may be empty.
     */
    @InjectView(R.id.txtDescription)
    private EditText descriptionInput;


    /**
     * 拒绝原因
     */
    private String reason;

    /**
     * api
     */
    private UserService accountApi;
    /**
     * Shown when a submit starts and dismissed on every outcome: in the re-login callbacks, in the
     * logout branch, or in onError.
     */
    private LoadingDialog loadingDialog;
    /**
     * Kept so that a second confirm tap cancels the running submit before starting a new one.
     */
    private SubmitRefuseTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refusedcompany);
        showBackButton();
        setTitle("拒绝理由");
        // The confirm text is not set here; it appears only after the first reason is picked in
        // onClick.
        bindClickListeners();
        accountApi = new UserServiceImpl();
        loadingDialog = new LoadingDialog(this);
    }

    private void bindClickListeners() {
        nelsonLayout.setOnClickListener(this);
        notMemberLayout.setOnClickListener(this);
        harassedLayout.setOnClickListener(this);
        deceptionLayout.setOnClickListener(this);
        politicalLayout.setOnClickListener(this);
        othersLayout.setOnClickListener(this);
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // reason stays null until a row is tapped, so a description alone cannot be submitted.
        if (this.reason == null) {
            DialogUtils.showToast(this, "请选择拒绝原因");
        } else {
            loadingDialog.show();
            // Cancels an earlier submit that is still running, so two refusals are not in flight
            // at once.
            TaskUtils.cancelTask(submitTask);
            submitTask = null;
            submitTask = new SubmitRefuseTask();
            // The single argument becomes params[0] in doRequest, the first argument of
            // activateUser.
            submitTask.execute("no");
        }

    }

    @Override
    public void onClick(View v) {
        // The description field may have the keyboard open, so any row tap closes it first.
        KeyboardUtils.hideKeyboard(this);

        // Clearing all six first leaves exactly one mark; e.g. tapping harassedLayout after
        // nelsonLayout leaves only harassedImage checked.
        nelsonImage.setImageResource(R.mipmap.check_no);
        notMemberImage.setImageResource(R.mipmap.check_no);
        harassedImage.setImageResource(R.mipmap.check_no);
        deceptionImage.setImageResource(R.mipmap.check_no);
        politicalImage.setImageResource(R.mipmap.check_no);
        othersImage.setImageResource(R.mipmap.check_no);

        if (v == nelsonLayout) {
            nelsonImage.setImageResource(R.mipmap.check_yes);
            reason = "离职";
        } else if (v == notMemberLayout) {
            notMemberImage.setImageResource(R.mipmap.check_yes);
            reason = "非企业员工";
        } else if (v == harassedLayout) {
            harassedImage.setImageResource(R.mipmap.check_yes);
            reason = "广告骚扰";
        } else if (v == deceptionLayout) {
            deceptionImage.setImageResource(R.mipmap.check_yes);
            reason = "欺诈";
        } else if (v == politicalLayout) {
            politicalImage.setImageResource(R.mipmap.check_yes);
            reason = "政治";
        } else if (v == othersLayout) {
            othersImage.setImageResource(R.mipmap.check_yes);
            reason = "其他";
        }

        // The confirm text's tap arrives in onRightTextClicked.
        setRightText("确定");
    }

    class SubmitRefuseTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            // Reads reason and the description when the request runs, not when confirm was tapped,
            // and trims spaces from the description.
            return accountApi.activateUser(params[0], reason, descriptionInput.getText().toString().trim());
        }

        @Override
        protected void onSuccess(String result) {
            //直接登录
            if (SessionCache.getInstance().getLoginResult() != null && !SessionCache.getInstance().getLoginResult().getFirst_login()) {
                com.calbelio.decorationmate.app.util.UserService userService = new com.calbelio.decorationmate.app.util.UserService();
                // The credentials come from AppCache, not from the SessionCache result tested
                // above.
                String account = AppCache.getLoginResult().getUser_account();
                String password = AppCache.getLoginResult().getUser_pwd();
                userService.login(account, password, new com.calbelio.decorationmate.app.util.UserService.ResultCallback() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Object data) {
                        // The dialog stays up until the asynchronous login ends, then the main
                        // screen replaces this one.
                        loadingDialog.dismiss();
                        openMainActivity();
                    }

                    @Override
                    public void onError(Exception ex) {
                        loadingDialog.dismiss();
                        // A failed re-login shows a toast and then falls back to a full logout.
                        DialogUtils.displayToast(RefusedCompanyActivity.this, "服务器繁忙", true);
                        logoutToLogin();
                    }
                });
            } else {
                loadingDialog.dismiss();
                logoutToLogin();
            }

            // Posted right after the branch above, so it goes out before the asynchronous re-login
            // has finished.
            Event eventClose = new Event(Event.CONFIRM_COMPANY_ACTIVITY_CLOSE);
            EventBus.getDefault().post(eventClose);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception error) {
            // A failed submit only closes the dialog, so reason and description remain and confirm
            // can be tapped again.
            loadingDialog.dismiss();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("clearChat", true);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the app cache, broadcasts BROADCAST_CLOSE_MAIN, then opens LoginActivity.
     */
    private void logoutToLogin() {
        AppCache.clearCache();
        Intent intent = new Intent();
        intent.setAction(Event.BROADCAST_CLOSE_MAIN);
        sendBroadcast(intent);
        Intent loginActivity = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so Back from login
        // cannot return into this flow.
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivity);
        finish();
    }
}
