/*
 * Stand-in for the ShareSDK share and sign-in SDK, which can't be had here:
 * the one-tap share sheet. show() shares to the chosen platform (the one set, else the one the
 * user picks in the sheet: the setting "share.platform", e.g. "QQ"; WeChat when none is set) and
 * reports completion to the callback; a WeChat share then hands back to the app's
 * wxapi.WXEntryActivity, as the WeChat client does. The last share is kept for a look (getLastShare).
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {
    private static HashMap<String, Object> lastShare;

    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private PlatformActionListener callback;

    public static HashMap<String, Object> getLastShare() {
        return lastShare;
    }

    public void disableSSOWhenAuthorize() {
        params.put("disableSSO", true);
    }

    public void setPlatform(String platform) {
        params.put("platform", platform);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(final Context context) {
        String name = (String) params.get("platform");
        if (name == null) {
            name = System.getProperty("share.platform");
        }
        final Platform platform = ShareSDK.getPlatform(name == null ? Wechat.NAME : name);
        lastShare = new HashMap<String, Object>(params);
        lastShare.put("platform", platform.getName());
        final PlatformActionListener cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
                }
                if (platform instanceof Wechat || platform instanceof WechatMoments) {
                    context.startActivity(new Intent().setClassName(context, context.getPackageName()
                            + ".wxapi.WXEntryActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
    }
}
