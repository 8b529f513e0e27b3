/*
 * Shows three invite rows and, on a tap, builds an invitation link for the signed-in user and
 * opens the ShareSDK one-key share screen aimed at WeChat, QQ or SMS. onCreate makes this activity
 * the click listener of all three rows, and onClick matches the tapped view by reference to pick
 * the share method. Each share method reads the company name and logo from AppCache's login result
 * and the user id from SessionCache's login result. Both caches must therefore hold a login result
 * before any row is tapped.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.util.AppCache;

import roboguice.inject.InjectView;

/**
 * 邀请用户加入公司业务页面
 */
public class InvitedUserActivity extends ToolBarActivity implements View.OnClickListener {
    /**
     * RoboGuice injects these row views from the layout set in onCreate; onClick compares them by
     * reference to tell the rows apart.
     */
    @InjectView(R.id.ll_wx_invited)
    private View wxInvitedLayout;
    @InjectView(R.id.ll_qq_invited)
    private View qqInvitedLayout;
    @InjectView(R.id.ll_sms_invited)
    private View smsInvitedLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invited_user);
        showBackButton();
        setTitle("邀请同事");

        // The injected views are only filled after setContentView, so the listeners have to be
        // registered after it.
        wxInvitedLayout.setOnClickListener(this);
        qqInvitedLayout.setOnClickListener(this);
        smsInvitedLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A reference comparison is enough because each row is one injected view; a tap on any
        // other view does nothing.
        if(v == wxInvitedLayout){
            shareToWechat();
        }else if(v == qqInvitedLayout){
            shareToQq();
        }else if(v == smsInvitedLayout){
            shareToSms();
        }
    }

    /**
     * The link ends with the numeric user id, so id 42 gives a link ending in userId=42; the same
     * link is used as the title link, the page link and inside the message text.
     */
    private void shareToWechat() {
        LoginResult loginResult = AppCache.getLoginResult();
        String userId = String.valueOf(SessionCache.getInstance().getLoginResult().getCuser_id());
        String inviteUrl = "https://www.invite-host.example/oa/view/user/join.html?userId=" + userId;

        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        OnekeyShare oks = new OnekeyShare();
        // When ShareSDK returns no platform for the name, setPlatform is skipped and the share GUI
        // is shown without a preset target.
        if (wechat != null) {
            oks.setPlatform(wechat.getName());
        }

        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // The company name fills the title's %s and both name slots of the message; the link fills
        // the third slot.
        oks.setTitle(String.format("邀请您加入%s", loginResult.getCompanyName()));
        oks.setTitleUrl(inviteUrl);
        oks.setText(String.format("%s邀请您加入【%s】，请点击链接【%s】完成相关操作。【示例公司】", loginResult.getCompanyName(), loginResult.getCompanyName(), inviteUrl));
        oks.setImageUrl(loginResult.getCompanyLogoUrl());
        oks.setUrl(inviteUrl);

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Takes the same steps as shareToWechat but looks up QQ.NAME; the local named wechat holds the
     * QQ platform here.
     */
    private void shareToQq() {
        LoginResult loginResult = AppCache.getLoginResult();
        String userId = String.valueOf(SessionCache.getInstance().getLoginResult().getCuser_id());
        String inviteUrl = "https://www.invite-host.example/oa/view/user/join.html?userId=" + userId;

        Platform wechat = ShareSDK.getPlatform(QQ.NAME);
        OnekeyShare oks = new OnekeyShare();
        if (wechat != null) {
            oks.setPlatform(wechat.getName());
        }

        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle(String.format("邀请您加入%s", loginResult.getCompanyName()));
        oks.setTitleUrl(inviteUrl);
        oks.setText(String.format("%s邀请您加入【%s】，请点击链接【%s】完成相关操作。【示例公司】", loginResult.getCompanyName(), loginResult.getCompanyName(), inviteUrl));
        oks.setImageUrl(loginResult.getCompanyLogoUrl());
        oks.setUrl(inviteUrl);

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Takes the same steps again with ShortMessage.NAME; the title, image and links are still set,
     * and ShareSDK's SMS platform decides which of them it uses.
     */
    private void shareToSms() {
        LoginResult loginResult = AppCache.getLoginResult();
        String userId = String.valueOf(SessionCache.getInstance().getLoginResult().getCuser_id());
        String inviteUrl = "https://www.invite-host.example/oa/view/user/join.html?userId=" + userId;

        Platform wechat = ShareSDK.getPlatform(ShortMessage.NAME);
        OnekeyShare oks = new OnekeyShare();
        if (wechat != null) {
            oks.setPlatform(wechat.getName());
        }

        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle(String.format("邀请您加入%s", loginResult.getCompanyName()));
        oks.setTitleUrl(inviteUrl);
        oks.setText(String.format("%s邀请您加入【%s】，请点击链接【%s】完成相关操作。【示例公司】", loginResult.getCompanyName(), loginResult.getCompanyName(), inviteUrl));
        oks.setImageUrl(loginResult.getCompanyLogoUrl());
        oks.setUrl(inviteUrl);

        // 启动分享GUI
        oks.show(this);
    }

}
