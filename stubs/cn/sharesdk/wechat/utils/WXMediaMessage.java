/*
 * Stand-in for the ShareSDK share and sign-in SDK, which can't be had here:
 * a message from the WeChat client.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;
}
