/*
 * Chat message content for a system notice, carried as UTF-8 JSON. The byte constructor keeps the
 * raw payload in msgDict and the text found at "content.name", and encode writes the text back
 * under that same key. Only the text survives encode, since other payload fields are not written
 * back. The parcel constructor and writeToParcel move content and msgDict in the same order.
 */
package com.calbelio.decorationmate.app.android.chat.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.calbelio.decorationmate.app.util.AppLogger;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag "CalbeLio:SysMsg" differs from the class name; senders must use this exact string. Counted
 * toward unread and stored locally.
 */
@MessageTag(value = "CalbeLio:SysMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class SystemNoticeMsg extends MessageContent {

    private String content;
    private String msgDict; //消息所有内容

    public SystemNoticeMsg(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Set only after the JSON parses, so bad data leaves msgDict null, and getMsgDict then
            // returns null without parsing.
            msgDict = jsonStr;
            AppLogger.logInfo("sysMsg:" + msgDict);
            // Reads "name", not "content", from the nested object. If the key is missing or
            // "content" is not an object, the error is logged and the text stays null.
            if (jsonObject.has("content"))
                content = jsonObject.getJSONObject("content").getString("name");
        } catch (JSONException e) {
            AppLogger.logException("JSONException", e);
        }
    }

    public static final Parcelable.Creator<SystemNoticeMsg> CREATOR = new Parcelable.Creator<SystemNoticeMsg>() {

        @Override
        public SystemNoticeMsg createFromParcel(Parcel source) {
            return new SystemNoticeMsg(source);
        }

        @Override
        public SystemNoticeMsg[] newArray(int size) {
            return new SystemNoticeMsg[size];
        }
    };

    /**
     * Field order must mirror writeToParcel.
     */
    public SystemNoticeMsg(Parcel p) {
        content = ParcelUtils.readFromParcel(p);
        msgDict = ParcelUtils.readFromParcel(p);
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            JSONObject cnt = new JSONObject();
            // Uses the same "content.name" key the byte constructor reads, so re-decoding keeps
            // the text.
            cnt.put("name", content);
            jsonObj.put("content", cnt);
        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never null: a null or empty text becomes "".
     */
    public String getContent() {
        return Strings.isEmpty(content) ? "" : content;
    }

    public JSONObject getMsgDict() {
        JSONObject msg = null;
        // A null payload, such as one left by a failed parse, returns null before any parsing is
        // tried.
        if (msgDict == null) {
            return null;
        }
        try {
            msg = new JSONObject(msgDict);
        } catch (JSONException e) {
            AppLogger.logException("err", e);
        }
        return msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes content and then msgDict; the parcel constructor depends on this order.
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, msgDict);
    }
}
