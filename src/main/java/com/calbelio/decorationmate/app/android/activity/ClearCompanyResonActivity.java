/*
 * Collects a reason for leaving the company, submits the exit, then rebuilds the session for a
 * user without a company. The six rows act as radio options: onClick clears every check mark,
 * marks the tapped row and stores its reason text. The toolbar's right-hand text sends the
 * password, reason and optional description through SubmitExitTask. On success it clears local
 * chat conversations, logs in again with the cached credentials, reloads cached data, signals
 * other screens to close, drops the company from the cached user info and opens MainActivity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.inject.Inject;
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
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import org.greenrobot.eventbus.EventBus;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ClearCompanyResonActivity extends ToolBarActivity implements View.OnClickListener {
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

    @InjectView(R.id.txtDescription)
    private EditText descriptionInput;

    /**
     * Supplied by ClearCompanyActivity after the password was verified; sent unchanged as the
     * first argument of unbindMobile.
     */
    @InjectExtra("password")
    private String password;

    /**
     * Stays null until a row is tapped, and while null it blocks submission.
     */
    private String reason; //退出企业的原因

    @Inject
    private UserService companyService;

    private LoadingDialog loadingDialog;

    /**
     * Keeps the latest submit task so a repeated tap can cancel the previous one before starting
     * another.
     */
    private SubmitExitTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_company_reson);
        loadingDialog = new LoadingDialog(this);

        this.setTitle("退出企业");
        this.showBackButton();
        this.setRightText("确定");

        bindReasonListeners();
    }

    private void bindReasonListeners() {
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
        // reason is set only in onClick, so nothing is sent until a row has been chosen.
        if (reason == null) {
            DialogUtils.showToast(this, "请选择拒绝原因");
        } else {
            loadingDialog.show();
            // Cancels any submission still running before a new one starts.
            TaskUtils.cancelTask(submitTask);
            submitTask = null;
            submitTask = new SubmitExitTask();
            // The description is sent as typed, including an empty string when left blank.
            String description = descriptionInput.getText().toString();
            // Argument order matters: doRequest reads the password, reason and description from
            // params[0], [1] and [2].
            submitTask.execute(password, reason, description);

        }
    }

    @Override
    public void onClick(View v) {
        // Hides any keyboard the description field may have opened.
        KeyboardUtils.hideKeyboard(this);
        // Resetting all six images first leaves exactly one row checked after the branch below.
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
        this.setRightText("确定");
    }

    class SubmitExitTask extends HttpAsyncTask<String, Void, Void> {

        @Override
        protected Void doRequest(String... params) throws Exception {
            companyService.unbindMobile(params[0], params[1], params[2]);
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            // Clears local group, private and system conversations. The callback only prints the
            // outcome, so a failure here does not stop the exit flow.
            RongIM.getInstance().clearConversations(new RongIMClient.ResultCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            System.out.println("清除消息成功");
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {
                            System.out.println("清除消息失败");
                        }
                    }, Conversation.ConversationType.GROUP,
                    Conversation.ConversationType.PRIVATE,
                    Conversation.ConversationType.SYSTEM);
            // Credentials come from the cached login result, so the reloads below run under a
            // fresh login for the same account.
            String user_account = SessionCache.getInstance().getLoginResult().getUser_account();
            String user_pwd = SessionCache.getInstance().getLoginResult().getUser_pwd();
            // If this re-login fails, onError closes the loading dialog and reports the error; the
            // screen is not closed.
            new com.calbelio.decorationmate.app.util.UserService().login(user_account, user_pwd, new com.calbelio.decorationmate.app.util.UserService.ResultCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Object result) {
                    // Reloads each cached data set once the new login has succeeded.
                    new com.calbelio.decorationmate.app.util.UserService().loadEmployees(null);
                    new com.calbelio.decorationmate.app.util.UserService().loadSysUsers();
                    new com.calbelio.decorationmate.app.util.UserService().loadGroups(null);
                    new com.calbelio.decorationmate.app.util.UserService().loadGroupsAndEmployees(null);
                    new com.calbelio.decorationmate.app.util.UserService().loadUserInfo(null);

                    Intent intent = new Intent();
                    // Two signals go out: this broadcast with the BROADCAST_CLOSE_MAIN action, and
                    // the CLEAR_COMPANY event that ClearCompanyActivity listens for to finish
                    // itself.
                    intent.setAction(Event.BROADCAST_CLOSE_MAIN);
                    sendBroadcast(intent);

                    Event event = new Event(Event.CLEAR_COMPANY);
                    EventBus.getDefault().post(event);
                    // Only the company is cleared; the cached user info keeps its other fields and
                    // is written back.
                    UserInfo user = SessionCache.getInstance().getUserInfo();
                    user.setCompany(null);
                    SessionCache.getInstance().setUserInfo(user);
                    // finish() does not destroy the activity at once, so the dialog can still be
                    // dismissed and MainActivity started after it.
                    finish();
                    loadingDialog.dismiss();
                    goToMain();
                }

                @Override
                public void onError(Exception e) {
                    loadingDialog.dismiss();
                    DialogUtils.handleError(ClearCompanyResonActivity.this, e);
                }
            });

        }

        @Override
        protected void onError(HttpResponse<Void> responseObject, Exception e) {
            // A failed exit request leaves the screen open with the chosen reason, so the user can
            // tap the right-hand text again.
            loadingDialog.dismiss();
            DialogUtils.handleError(ClearCompanyResonActivity.this, e);
        }
    }
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
    }

}
