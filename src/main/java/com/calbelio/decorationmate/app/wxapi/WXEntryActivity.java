/*
 * The activity that the WeChat SDK opens when it calls back into the app. Each creation posts a
 * SHARE_TO_WECHAT event on the default EventBus. A "get message" request relaunches the app's own
 * launch intent. A "show message" request toasts the extra info of app-extend messages.
 */
package com.calbelio.decorationmate.app.wxapi;

import android.os.Bundle;
import android.widget.Toast;

import com.calbelio.decorationmate.app.commons.Event;

import org.greenrobot.eventbus.EventBus;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WeChat hands a share back here; the sharing screen records it when it shows again.
        EventBus.getDefault().post(new Event(Event.SHARE_TO_WECHAT));
    }

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        // Looks up the launch intent of this app's own package, so the app comes back to its
        // normal entry screen.
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Checks null and type before the cast; messages with any other media type are ignored
        // without feedback.
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
