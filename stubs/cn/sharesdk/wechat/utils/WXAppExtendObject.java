/*
 * Stand-in for the ShareSDK share and sign-in SDK, which can't be had here:
 * an app-extend message body.
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
