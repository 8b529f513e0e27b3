/*
 * Shows WeChat authentication details and lets the user run WeChat authorization again through
 * ShareSDK. A click on reAuthButton calls authorize with a new Wechat platform. That call either
 * reports an existing login at once or asks the platform for user info, with this activity as
 * listener. The listener callbacks and notifyLogin post small integer codes through UIHandler back
 * to handleMessage, which shows a toast for each code: 1 existing user, 2 logging in, 3 cancelled,
 * 4 failed, 5 succeeded.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

import roboguice.inject.InjectView;

public class WeChatAuthInfoActivity extends ToolBarActivity implements Handler.Callback, View.OnClickListener, PlatformActionListener
{
    @InjectView(R.id.txtReAuth)
    private TextView reAuthButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_info);
        setTitle("微信认证详情");
        showBackButton();
        reAuthButton.setOnClickListener(this);
    }


    private void authorize(Platform plat) {
        // A still-valid authorization is removed first, so the user is asked to authorize again.
        if(plat.isAuthValid()) {
            plat.removeAccount(true);
        }

        //判断指定平台是否已经完成授权
        if(plat.isValid()) {
            // When a non-empty user id is stored, the login is reported at once and no user-info
            // request is made.
            String userId = plat.getDb().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                UIHandler.sendEmptyMessage(1, this);
                notifyLogin(plat.getName(), userId, null);
                return;
            }
        }
        //然后在回调里面获取用户信息
        plat.setPlatformActionListener(this);
        plat.SSOSetting(true);
        // Results of this request arrive in onComplete, onError or onCancel, which were set as the
        // listener just above.
        plat.showUser(null);
    }

    /** 授权成功的回调*/
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {
        // Only the user-info action posts code 5 and the login notice; the prints below run for
        // every action.
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(5, this);
            notifyLogin(platform.getName(), platform.getDb().getUserId(), res);
        }
        System.out.println(res);
        System.out.println("------User Name ---------" +platform.getDb().getUserName());
        System.out.println("------User ID ---------" + platform.getDb().getUserId());
    }

    /** 失败的回调*/
    public void onError(Platform platform, int action, Throwable t) {
        // Only a failed user-info action posts code 4; the stack trace is printed for any action.
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(4, this);
        }
        t.printStackTrace();
    }

    /** 取消的回调*/
    public void onCancel(Platform platform, int action) {
        if (action == Platform.ACTION_USER_INFOR) {
            UIHandler.sendEmptyMessage(3, this);
        }
    }

    /** 发送登录提示消息*/
    private void notifyLogin(String plat, String userId, HashMap<String,Object> userInfo) {
        Message msg = new Message();
        msg.what = 2;
        // Only the platform name travels in the message, and case 2 puts it into its toast.
        msg.obj = plat;
        UIHandler.sendMessage(msg, this);


    }

    /** 处理UI消息*/
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case 1: {
                Toast.makeText(this, "用户信息已经存在，正在跳转登录操作",
                        Toast.LENGTH_SHORT).show();
            } break;
            case 2: {
                Toast.makeText(this, "使用" + msg.obj + "帐号登录中…",
                        Toast.LENGTH_SHORT).show();
                System.out.println("---------------");
            } break;
            case 3: {
                Toast.makeText(this, "授权操作已经取消", Toast.LENGTH_SHORT).show();
                System.out.println("-------MSG_AUTH_CANCEL--------");
            } break;
            case 4: {
                Toast.makeText(this, "认证失败", Toast.LENGTH_SHORT).show();
                System.out.println("-------MSG_AUTH_ERROR--------");
            } break;
            case 5: {
                Toast.makeText(this, "认证成功", Toast.LENGTH_SHORT).show();
                System.out.println("--------MSG_AUTH_COMPLETE-------");
            } break;
        }
        // Returns false for every code, whether or not a case matched.
        return false;
    }

    public void onClick(View view) {
        // Only the re-auth view triggers authorization, and each click creates a fresh Wechat
        // instance.
        if(view == reAuthButton) {
            authorize(new Wechat(this));
        }
    }
}
