/*
 * Stores a "CalbeLio:PrjPersMsg" chat message as a RongCloud MessageContent made of a text and the
 * raw JSON it arrived in. The byte constructor parses UTF-8 JSON and picks the text from
 * content.content, while encode rebuilds only that nested field. writeToParcel and the Parcel
 * constructor move both strings through a Parcel, content first. CREATOR is the hook Android uses
 * to call that constructor.
 */
package com.calbelio.decorationmate.app.android.chat.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONException;
import org.json.JSONObject;

import com.calbelio.decorationmate.app.util.AppLogger;

@MessageTag(value = "CalbeLio:PrjPersMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PrjPersMsg extends MessageContent {

	private String content;
	/**
	 * Raw received JSON; null if parsing failed or the Parcel carried null.
	 */
	private String msgDict;

	public PrjPersMsg(byte[] data) {
		String jsonStr = null;
		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}
		try {
			// A malformed payload throws here, before msgDict is assigned, so both fields stay
			// null.
			JSONObject jsonObj = new JSONObject(jsonStr);
			msgDict = jsonStr;
			AppLogger.logInfo("PrjPersMsg:" + msgDict);
			if (jsonObj.has("content")) {
				JSONObject contObj = jsonObj.getJSONObject("content");
				// Example: {"content":{"content":"x"}} gives "x"; a content value that is not an
				// object throws and keeps content null.
				content = contObj.getString("content");
			}

		} catch (JSONException e) {
			AppLogger.logException("JSONException", e);
		}
	}

	@Override
	public byte[] encode() {
		// Output shape is {"content":{"content":text}}, readable by the byte constructor.
		JSONObject jsonObj = new JSONObject();
		try {
			JSONObject jsonObjContent = new JSONObject();
			jsonObjContent.put("content", content);
			jsonObj.put("content", jsonObjContent);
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

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeToParcel(dest, this.content);
		ParcelUtils.writeToParcel(dest, this.msgDict);
	}

	/**
	 * Must read in exactly the order writeToParcel wrote: content, then msgDict.
	 */
	public PrjPersMsg(Parcel in) {
		this.content = ParcelUtils.readFromParcel(in);
		this.msgDict = ParcelUtils.readFromParcel(in);
	}

	public static final Parcelable.Creator<PrjPersMsg> CREATOR = new Parcelable.Creator<PrjPersMsg>() {
		@Override
		public PrjPersMsg[] newArray(int size) {
			return new PrjPersMsg[size];
		}

		@Override
		public PrjPersMsg createFromParcel(Parcel source) {
			return new PrjPersMsg(source);
		}
	};

	public String getContent() {
		if (Strings.isEmpty(content)) {
			return "";
		}
		return content;
	}

	/**
	 * 消息的原始 JSON，解析失败时返回 null
	 */
	public JSONObject getMsgDict() {
		// Builds a new object per call from the stored text.
		try {
			return new JSONObject(msgDict);
		} catch (JSONException e) {
			AppLogger.logException("err", e);
		}
		return null;
	}
}
