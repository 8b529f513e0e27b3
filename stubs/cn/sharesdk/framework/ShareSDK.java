/*
 * Stand-in for the ShareSDK share and sign-in SDK, which can't be had here:
 * looks a platform up by its name.
 */
package cn.sharesdk.framework;

import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    /** The platform of that name, or null when it is not one this SDK knows. */
    public static Platform getPlatform(String name) {
        if (Wechat.NAME.equals(name)) {
            return new Wechat(null);
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(null);
        } else if (QQ.NAME.equals(name)) {
            return new QQ(null);
        } else if (QZone.NAME.equals(name)) {
            return new QZone(null);
        } else if (ShortMessage.NAME.equals(name)) {
            return new ShortMessage(null);
        }
        return null;
    }
}
