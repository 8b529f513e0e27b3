/*
 * Shows the signed-in user's profile card and company entries, and sends each tap to its screen.
 * onActivityCreated attaches onClick to the tappable views, draws the cached session user at once,
 * then starts a reload that redraws through showUserInfo when the reply arrives. Any of seven user
 * or company events from EventBus triggers the same reload. Joining a company goes from a code
 * prompt to JoinCompanyTask, which looks the code up and hands the server's reply string to the
 * join screen. The add button opens a popup, and its chat choice comes back through
 * onActivityResult to start a private chat.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AddProjectActivity;
import com.calbelio.decorationmate.app.android.activity.AddUserActivity;
import com.calbelio.decorationmate.app.android.activity.CheckWorkActivity;
import com.calbelio.decorationmate.app.android.activity.CompanyInfoActivity;
import com.calbelio.decorationmate.app.android.activity.CreateCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.FeedbackActivity;
import com.calbelio.decorationmate.app.android.activity.HelpActivity;
import com.calbelio.decorationmate.app.android.activity.JoinCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.OrgManagerActivity;
import com.calbelio.decorationmate.app.android.activity.PersonInfoActivity;
import com.calbelio.decorationmate.app.android.activity.SettingsActivity;
import com.calbelio.decorationmate.app.android.activity.WeChatAuthInfoActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.ActionPopup;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.api.UserService;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.rong.imkit.RongIM;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * Layout views are bound by field injection, so they can only be used from onActivityCreated
 * onward, after the fragment view exists.
 */
public class PersonCenterFragment extends CachedViewFragment implements View.OnClickListener {
    @InjectView(R.id.person_layout)
    private View personLayout;
    @InjectView(R.id.settings_layout)
    private View settingsLayout;
    @InjectView(R.id.feedback_layout)
    private View feedbackLayout;
    @InjectView(R.id.ll_share)
    private View shareLayout;
    @InjectView(R.id.ll_help)
    private View helpLayout;
    @InjectView(R.id.layCreateCompany)
    private View createCompanyLayout;
    @InjectView(R.id.layJoinCompany)
    private View joinCompanyLayout;
    @InjectView(R.id.layMyCompany)
    private View myCompanyLayout;
    @InjectView(R.id.layWeChat)
    private View wechatLayout;
    @InjectView(R.id.tv_nick_name)
    private TextView nicknameText;
    @InjectView(R.id.tv_desc)
    private TextView descText;
    @InjectView(R.id.head_img)
    private ImageView headImage;
    @InjectView(R.id.txtHeadText)
    private TextView headText;
    @InjectView(R.id.txtRole)
    private TextView roleText;
    @InjectView(R.id.roleLine)
    private View roleLine;
    @InjectView(R.id.layHead)
    private View headLayout;
    @InjectView(R.id.btnAdd)
    private Button addButton;

    @Inject
    private UserService restClient;
    /**
     * Built in onActivityCreated and used only by JoinCompanyTask to look up a company code.
     */
    private ProjectApi companyService;
    /**
     * Shown when a company lookup starts and dismissed in both outcomes of JoinCompanyTask.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds the latest company lookup so joinCompany can cancel it before starting another.
     */
    private JoinCompanyTask joinTask;

    /**
     * Registration lasts from construction until onDestroy, which holds the matching unregister,
     * so events can arrive for the whole life of the instance.
     */
    public PersonCenterFragment() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every view registered here, plus addButton below, is matched by reference in onClick.
        personLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        createCompanyLayout.setOnClickListener(this);
        joinCompanyLayout.setOnClickListener(this);
        myCompanyLayout.setOnClickListener(this);
        headLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);

        // Drawing the cached user first fills the card right away while loadUserInfo fetches a
        // fresh copy in the background.
        UserInfo userInfo = SessionCache.getInstance().getUserInfo();
        showUserInfo(userInfo);

        loadUserInfo();

        // Both objects are needed only by the join-company flow, which can start only after a
        // click, so creating them here is early enough.
        loadingDialog = new LoadingDialog(getActivity());
        companyService = new ProjectRestClient();

        // The add button appears only when the stored login result carries a company; without one
        // it stays hidden.
        if (AppCache.getLoginResult().getCompany() == null) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
        addButton.setOnClickListener(this);
    }

    /**
     * Fetches the current user through the utility service; onSuccess redraws the card with the
     * returned UserInfo and onError hands the exception to DialogUtils.handleError.
     */
    private void loadUserInfo() {
        new com.calbelio.decorationmate.app.util.UserService().loadUserInfo(new com.calbelio.decorationmate.app.util.UserService.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object result) {
                UserInfo userInfo = (UserInfo) result;
                showUserInfo(userInfo);
            }

            @Override
            public void onError(Exception ex) {
                DialogUtils.handleError(getActivity(), ex);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_person_center);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the host activity's title is restored whenever this fragment comes
        // back to the foreground.
        getActivity().setTitle("我");
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by reference against the bound fields; a view that matches no
        // branch does nothing.
        if (v == personLayout) {
            // The profile and settings screens open only while a session user is cached; otherwise
            // a toast asks the user to try again later.
            UserInfo info = SessionCache.getInstance().getUserInfo();
            if (info == null) {
                DialogUtils.showToast(getActivity(), "用户信息访问异常，请稍后再试。");
            } else {
                Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
                startActivity(intent);
            }
        } else if (v == settingsLayout) {
            UserInfo info = SessionCache.getInstance().getUserInfo();
            if (info == null) {
                DialogUtils.showToast(getActivity(), "用户信息访问异常，请稍后再试。");
            } else {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        } else if (v == feedbackLayout) {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
        } else if (v == shareLayout) {
            shareApp();
        } else if (v == helpLayout) {
            openHelp();
        } else if (v == addButton) {
            showAddMenu();
        } else if (v == joinCompanyLayout) {
            // Opens the code prompt only when no join request is pending. Like the branches above,
            // it shows a toast while no session user is cached.
            UserInfo info = SessionCache.getInstance().getUserInfo();
            if (info == null) {
                DialogUtils.showToast(getActivity(), "用户信息访问异常，请稍后再试。");
            } else if (!info.isAuditing()) {
                showCompanyCodeDialog();
            }
        } else if (v == createCompanyLayout) {
            // The "from" extra tells the create screen that it was opened from this page.
            Intent intent = new Intent(getActivity(), CreateCompanyActivity.class);
            intent.putExtra("from", "personCenter");
            startActivity(intent);
        } else if (v == myCompanyLayout) {
            Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
            startActivity(intent);
        } else if (v == headLayout) {
            // The gallery opens only when the user has a head image URL; that single URL is both
            // the one-element images array and currentSrc, and the flags mark it as a remote,
            // non-deletable head image.
            UserInfo info = SessionCache.getInstance().getUserInfo();
            if (info != null && !Strings.isEmpty(info.getHead_image())) {
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                String[] images = {info.getHead_image()};
                intent.putExtra("images", images);
                intent.putExtra("currentSrc", info.getHead_image());
                intent.putExtra("isLocal", false);
                intent.putExtra("delete", false);
                intent.putExtra("head", true);
                startActivity(intent);
                // Swaps the default activity transition for a fade in and fade out.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        } else if (v == wechatLayout) {
            Intent intent = new Intent(getActivity(), WeChatAuthInfoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Each of the seven named events calls the same reload, so the card reflects profile and
     * company changes made on other screens; events with other names are ignored.
     */
    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.MODIFY_USER_INFO)) {
            loadUserInfo();
        } else if (event.getName().equals(Event.JOIN_COMPANY)) {
            loadUserInfo();
        } else if (event.getName().equals(Event.CREATE_COMPANY)) {
            loadUserInfo();
        } else if (event.getName().equals(Event.SUBMIT_COMPANY_AUTH)) {
            loadUserInfo();
        } else if (event.getName().equals(Event.CLEAR_COMPANY)) {
            loadUserInfo();
        } else if (event.getName().equals(Event.DELETE_COMPANY)) {
            loadUserInfo();
        } else if (event.getName().equals(Event.JOIN_COMPANY_RESULT)) {
            loadUserInfo();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Redraws the whole card from one UserInfo; a null user leaves every view as it was.
     */
    private void showUserInfo(UserInfo user) {
        if (user != null) {
            String nicknameString = user.getNickname();

            // A null or blank nickname falls back to the mobile number, so the name line is never
            // left empty while a number exists.
            if (nicknameString == null || nicknameString.trim().equals("")) {
                nicknameText.setText(user.getMobile_number());
            } else {
                nicknameText.setText(user.getNickname());
            }

            String introStr = user.getIntro();

            if (!Strings.isEmpty(introStr)) {
                descText.setText(introStr);
            } else {
                descText.setText("未填写个性签名");
            }

            if (user.getCompany() != null) {
                roleText.setVisibility(View.VISIBLE);
                roleLine.setVisibility(View.VISIBLE);
                // A null role keeps whatever role text was shown before, while the role line
                // itself stays visible.
                String roleStr = user.getCompany().getRole();
                if (roleStr != null) {
                    roleText.setText(roleStr);
                }
            } else {
                roleText.setVisibility(View.GONE);
                roleLine.setVisibility(View.GONE);
            }

            // The head placeholder shows the last two characters of the displayed name, for
            // example "abcde" gives "de", and a name of two characters or fewer is shown whole.
            if (nicknameText.getText().toString().length() > 2) {
                headText.setText(nicknameText.getText().toString().substring(nicknameText.getText().toString().length() -
                        2));
            } else {
                headText.setText(nicknameText.getText());
            }

            // Loads a 200x200 centre-cropped avatar over a coloured placeholder; on success the
            // initials are cleared so they do not cover the photo, and on failure they stay.
            if (!TextUtils.isEmpty(user.getHead_image())) {
                Picasso.with(getActivity()).load(user.getHead_image()).placeholder(R.color.user_header_default_background).resize(200, 200).centerCrop
                        ().into(headImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        headText.setText("");
                    }

                    @Override
                    public void onError() {

                    }
                });
            }

            // Exactly one arrangement applies: with a company only "my company" shows; without
            // one, a pending join request shows the join entry with its auditing label and hides
            // create; otherwise join and create both show.
            UserInfo.Company company = user.getCompany();
            boolean auditing = user.isAuditing();
            if (company != null) {
                myCompanyLayout.setVisibility(View.VISIBLE);
                createCompanyLayout.setVisibility(View.GONE);
                joinCompanyLayout.setVisibility(View.GONE);

                // Status codes 1 to 4 select label, background and colour; any other value leaves
                // the label as the previous draw left it.
                int authStatus = company.getStatus();
                TextView authStatusView = (TextView) myCompanyLayout.findViewById(R.id.txtAuthStatus);
                if (authStatus == 1) {
                    authStatusView.setText("未认证");
                    authStatusView.setBackgroundResource(R.drawable.companyauth_none_bg);
                    authStatusView.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                } else if (authStatus == 2) {
                    authStatusView.setText("认证审核中");
                    authStatusView.setBackgroundResource(R.drawable.companyauth_ing_bg);
                    authStatusView.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                } else if (authStatus == 3) {
                    authStatusView.setText("已认证");
                    authStatusView.setBackgroundResource(R.drawable.companyauth_success_bg);
                    authStatusView.setTextColor(getResources().getColor(R.color.authSuccessColor));
                } else if (authStatus == 4) {
                    authStatusView.setText("认证失败");
                    authStatusView.setBackgroundResource(R.drawable.companyauth_fail_bg);
                    authStatusView.setTextColor(getResources().getColor(R.color.red));
                }
            } else {
                myCompanyLayout.setVisibility(View.GONE);
                TextView auditingView = (TextView) joinCompanyLayout.findViewById(R.id.txtAuditing);
                if (auditing) {
                    joinCompanyLayout.setVisibility(View.VISIBLE);
                    createCompanyLayout.setVisibility(View.GONE);
                    auditingView.setVisibility(View.VISIBLE);
                } else {
                    joinCompanyLayout.setVisibility(View.VISIBLE);
                    createCompanyLayout.setVisibility(View.VISIBLE);
                    auditingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks for a company code in an input dialog; an empty trimmed code only shows a toast, and
     * any other code starts joinCompany.
     */
    private void showCompanyCodeDialog() {
        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout textEntryView = (LinearLayout) factory.inflate(R.layout.alert_input, null);
        final EditText input = (EditText) textEntryView.findViewById(R.id.txt_input);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setTitle("请输入筑美企业号").setView(textEntryView).setNegativeButton("取消", null);

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String code = input.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    DialogUtils.showToast(getActivity(), "筑美企业号不能为空");
                } else {
                    joinCompany(code);
                }
            }
        });

        DisplayUtils.focusInput(input);

        // The dialog's buttons close it after their handler runs, so an empty code also closes the
        // prompt.
        builder.show();

        final EditText editText = input;

        // Posting to the input's queue delays the keyboard request until after the dialog has been
        // shown.
        input.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftInput(getActivity(), editText);
            }
        });
    }

    /**
     * Cancels any lookup still running before starting a new one, so only the latest code can open
     * the join screen.
     */
    private void joinCompany(String code) {
        loadingDialog.show();
        TaskUtils.cancelTask(joinTask);
        joinTask = null;
        joinTask = new JoinCompanyTask();
        joinTask.execute(code);
    }

    private void openHelp() {
        startActivity(new Intent(getActivity(), HelpActivity.class));
    }

    /**
     * Opens the share sheet with fixed title, text, image and links; success logs and shows a
     * toast, failure is only logged, and cancel does nothing.
     */
    private void shareApp() {
        OnekeyShare oks = new OnekeyShare();
        // SSO is turned off for authorisation during this share.
        oks.disableSSOWhenAuthorize();

        oks.setTitle("筑美企业");
        oks.setTitleUrl("http://share.example/app");
        oks.setText("推荐一个强大移动装修管理APP给您使用,今天立即下载吧,下载地址为:http://share.example/app");
        oks.setImageUrl("https://static.example/app_logo.png");
        oks.setUrl("http://share.example/app");
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://share.example/app");

        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                AppLogger.logInfo("分享成功");
                DialogUtils.showToast(getActivity(), "分享成功");
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                AppLogger.logInfo("分享失败");
            }

            @Override
            public void onCancel(Platform platform, int i) {

            }
        });
        oks.show(getActivity());
    }

    /**
     * Looks up one company code in doRequest and passes the reply to openJoinCompany; it reads the
     * fragment's companyService and loadingDialog, so onActivityCreated must have run first.
     */
    class JoinCompanyTask extends HttpAsyncTask {

        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return queryCompany(params);
        }

        @Override
        protected void onSuccess(Object result) {
            openJoinCompany((String) result);
        }

        protected String queryCompany(Object... params) throws Exception {
            // params[0] is the trimmed code that joinCompany passed to execute.
            String code = params[0].toString();
            String result = companyService.searchCompany(code);

            return result;
        }

        /**
         * The loading dialog is dismissed before the join screen opens, and the raw reply string
         * is passed unparsed as companyObject.
         */
        protected void openJoinCompany(String company) {
            loadingDialog.dismiss();
            Intent intent = new Intent(getActivity(), JoinCompanyActivity.class);
            intent.putExtra("companyObject", company);
            // 标识操作来源
            intent.putExtra("from", "personCenter");
            startActivity(intent);
        }

        @Override
        protected void onError(HttpResponse response, Exception ex) {
            loadingDialog.dismiss();
            DialogUtils.handleError(getActivity(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from the chat choice in showAddMenu; result code 4 marks a user
        // picked there, whose id and name start a private chat.
        if (requestCode == 1 && resultCode == 4) {
            Employee selectedUser = (Employee) data.getSerializableExtra("selectedUser");

            RongIM.getInstance().startPrivateChat(getActivity(), selectedUser.getUniqId(), selectedUser.getName());
        }
    }

    /**
     * Shows the action popup under the add button and acts on the chosen item's title; a title
     * matching none of the four branches is ignored.
     */
    private void showAddMenu() {
        ActionPopup actionPopup = new ActionPopup(getActivity());
        actionPopup.showAt(addButton);
        actionPopup.setOnAddItemListener(new ActionPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(String title) {
                if (title.equals("创建聊天")) {
                    Intent intent = new Intent(getActivity(), OrgManagerActivity.class);
                    intent.putExtra("status", OrgManagerActivity.Status.Status_SingleUser);
                    intent.putExtra("title", "创建聊天");
                    // Started for a result with request code 1, which onActivityResult matches to
                    // open the chat.
                    startActivityForResult(intent, 1);
                } else if (title.equals("添加员工")) {
                    Intent intent = new Intent(getActivity(), AddUserActivity.class);
                    intent.putExtra("titleText", "添加员工");
                    startActivity(intent);
                } else if (title.equals("新建项目")) {
                    Intent intent = new Intent(getActivity(), AddProjectActivity.class);
                    startActivity(intent);
                } else if (title.equals("考勤签到")) {
                    Intent intent = new Intent(getActivity(), CheckWorkActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
}
