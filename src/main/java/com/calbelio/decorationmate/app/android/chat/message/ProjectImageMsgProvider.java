/*
 * Renders project-image chat messages of type PrjImgMsg and opens the linked album when one is
 * tapped. newView inflates the row and caches its text views in a ViewHolder kept as the view's
 * tag, and bindMsgView reads that holder back to fill it. Sent messages show the plain content
 * bubble. Received ones show the project name and content text taken from the "content" object of
 * the message's JSON payload. A tap reads album_id and album_name from that same object and starts
 * ProjectImagesActivity with them.
 */
package com.calbelio.decorationmate.app.android.chat.message;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ProjectImagesActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.DisplayUtils;

import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Strings;

@ProviderTag(messageContent = PrjImgMsg.class, showPortrait = false, showSummaryWithName = false)
public class ProjectImageMsgProvider extends IContainerItemProvider.MessageProvider<PrjImgMsg> {

	/**
	 * View cache created in newView and attached as the root's tag. bindMsgView casts the tag
	 * back, so it relies on views built by newView.
	 */
	class ViewHolder {
		TextView bubbleText;
		LinearLayout msgLayout;
		TextView nameText;
		TextView contentText;
	}

	@Override
	public void bindView(View v, int position, PrjImgMsg content, UIMessage message) {

        bindMsgView(v, position, content, message);
	}

	@Override
	public Spannable getContentSummary(PrjImgMsg data) {
		return buildSummary(data);
	}

	@Override
	public void onItemClick(View view, int position, PrjImgMsg content, UIMessage message) {
        openAlbum(view, position, content, message);
	}

	@Override
	public void onItemLongClick(View view, int position, PrjImgMsg content, UIMessage message) {
        handleLongClick(view, position, content, message);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View	    result = null;
		ViewHolder  holder = null;

		result = LayoutInflater.from(context).inflate(R.layout.layout_prjimg_message_item, null);
		holder = new ViewHolder();
		holder.bubbleText = (TextView)result.findViewById(android.R.id.text1);
		holder.msgLayout = (LinearLayout)result.findViewById(R.id.ll_msg);
		holder.nameText = (TextView)result.findViewById(R.id.tv_name);
		holder.contentText = (TextView)result.findViewById(R.id.tv_content);
		// The row width is the screen width minus 16dp. For example, 1080px minus 48px gives
		// 1032px when 16dp converts to 48px.
		result.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));
		result.setTag(holder);
		return result;
	}

	public void bindMsgView(View v, int position, PrjImgMsg content, UIMessage message) {
		final ViewHolder  holder = (ViewHolder)v.getTag();

		// Only one of the two blocks is visible: the bubble for sent messages, or the name and
		// content layout for received ones.
		if(message.getMessageDirection() == Message.MessageDirection.SEND) {
			holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_right);
			holder.bubbleText.setVisibility(View.VISIBLE);
			holder.msgLayout.setVisibility(View.GONE);
		}
		else {
			holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_left);
			holder.bubbleText.setVisibility(View.GONE);
			holder.msgLayout.setVisibility(View.VISIBLE);
		}
		SpannableString spannable = new SpannableString(content.getContent());
		holder.bubbleText.setText(spannable);
		AndroidEmoji.ensure(spannable);

		// JSON errors are only logged. Text views set before the failure keep their new text, and
		// the rest are left unchanged.
		try {
			fillViewHolder(holder, content);
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
		}
	}

	private void fillViewHolder(final ViewHolder holder, PrjImgMsg content) throws  JSONException {
		final JSONObject 	msgDict = content.getMsgDict();
		final JSONObject 	msgContent = msgDict.getJSONObject("content");

		holder.nameText.setText(msgContent.getString("project_name"));
		// Throws when the payload's "content" object lacks a "content" string, after project_name
		// has already been shown.
		holder.contentText.setText(msgContent.getString("content"));
	}

	public Spannable buildSummary(PrjImgMsg content) {
		// Null or empty content gives an empty summary instead of being wrapped directly.
		if(Strings.isEmpty(content.getContent()))
			return new SpannableString("");
		else
			return new SpannableString(content.getContent());
	}

	public void 		openAlbum(View view, int position, PrjImgMsg content, UIMessage message) {
		AppLogger.logInfo("content:" + content);
		try {
			// A missing album_id or album_name throws and falls to the catch, which logs the error
			// and shows a data-error toast.
			final String 	albumId = content.getMsgDict().getJSONObject("content").getString("album_id");
			final String 	albumName = content.getMsgDict().getJSONObject("content").getString("album_name");

			// When both keys are present but either is empty, the album is treated as no longer
			// existing. A toast is shown instead of opening the activity.
			if(Strings.isEmpty(albumId) || Strings.isEmpty(albumName))
				DialogUtils.showToast(view.getContext(), "该相册已经不存在了");
			else {
				// The activity receives the album as a JSON string with keys "id" and "name", for
				// example {"id":"12","name":"Kitchen"}.
				JSONObject albumObject = new JSONObject();

				albumObject.put("id", albumId);
				albumObject.put("name", albumName);
				Intent intent = new Intent(view.getContext(), ProjectImagesActivity.class);
				intent.putExtra("albumObject", albumObject.toString());
				view.getContext().startActivity(intent);
			}
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
			DialogUtils.showToast(view.getContext(), "获取数据异常");
		}
	}

	public void 		handleLongClick(View view, int position, PrjImgMsg content, UIMessage message) {
	}
}
