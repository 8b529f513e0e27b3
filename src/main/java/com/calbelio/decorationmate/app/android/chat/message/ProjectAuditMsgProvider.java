/*
 * Renders audit-result chat messages of type PrjAudMsg in a conversation list. newView inflates
 * the row once and caches its text views in a ViewHolder stored as the view's tag, and bindView
 * reads that holder back and fills it from the message. Sent messages show only the plain content
 * bubble. Received ones show a block with the project name and the content text from the message's
 * JSON payload, followed by any audit notes. The conversation-list summary is the message content,
 * or an empty string when that content is empty.
 */
package com.calbelio.decorationmate.app.android.chat.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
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

/**
 * Registers this provider for PrjAudMsg, with no portrait and no sender name before the summary.
 */
@ProviderTag(messageContent = PrjAudMsg.class, showPortrait = false, showSummaryWithName = false)
public class ProjectAuditMsgProvider extends IContainerItemProvider.MessageProvider<PrjAudMsg> {

	/**
	 * Cached child views. newView creates one per row and sets it as the root view's tag, so
	 * bindMsgView can only bind views that newView built.
	 */
	class ViewHolder {
		TextView bubbleText;
		LinearLayout msgLayout;
		TextView nameText;
		TextView contentText;
	}

	@Override
	public void bindView(View v, int position, PrjAudMsg content, UIMessage message) {

        bindMsgView(v, position, content, message);
	}

	@Override
	public Spannable getContentSummary(PrjAudMsg data) {
		return buildSummary(data);
	}

	@Override
	public void onItemClick(View view, int position, PrjAudMsg content, UIMessage message) {
        handleClick(view, position, content, message);
	}

	@Override
	public void onItemLongClick(View view, int position, PrjAudMsg content, UIMessage message) {
        handleLongClick(view, position, content, message);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View	    result = null;
		ViewHolder  holder = null;

		result = LayoutInflater.from(context).inflate(R.layout.layout_prjaud_message_item, null);
		holder = new ViewHolder();
		holder.bubbleText = (TextView)result.findViewById(android.R.id.text1);
		holder.msgLayout = (LinearLayout)result.findViewById(R.id.ll_msg);
		holder.nameText = (TextView)result.findViewById(R.id.tv_name);
		holder.contentText = (TextView)result.findViewById(R.id.tv_content);
		// The row width is the screen width minus 16dp. For example, if 16dp converts to 48px on a
		// 1080px-wide screen, the row is 1032px wide.
		result.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));
		result.setTag(holder);
		return result;
	}

	public void bindMsgView(View v, int position, PrjAudMsg content, UIMessage message) {
		final ViewHolder  holder = (ViewHolder)v.getTag();

		// The direction picks which of the two blocks is visible. The other block is set GONE so
		// it takes no space.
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

		// A missing key in the payload is only logged. Text views that the failing call had not
		// yet reached keep whatever text they already held.
		try {
			fillViewHolder(holder, content);
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
		}
	}

	private void fillViewHolder(final ViewHolder holder, PrjAudMsg content) throws  JSONException {
		final JSONObject 	msgDict = content.getMsgDict();
		// Throws when the payload has no "content" object. bindMsgView catches and logs this.
		final JSONObject 	msgContent = msgDict.getJSONObject("content");
		String				notes = null;

		if(msgContent.has("notes"))
			notes = msgContent.getString("notes");
		holder.nameText.setText(msgContent.getString("project_name"));
		// Notes that are empty or contain the substring "null", such as "null" or "nullable",
		// count as absent, and only the content is shown. Otherwise the content is followed by a
		// fixed label and then the notes. Because project_name is set first, a missing "content"
		// key still leaves the name shown.
		if(Strings.isEmpty(notes) || notes.contains("null"))
			holder.contentText.setText(msgContent.getString("content"));
		else
			holder.contentText.setText(msgContent.getString("content") + "未通过原因是:" + notes);
	}

	public Spannable buildSummary(PrjAudMsg content) {
		if(Strings.isEmpty(content.getContent()))
			return new SpannableString("");
		else
			return new SpannableString(content.getContent());
	}

	public void 		handleClick(View view, int position, PrjAudMsg content, UIMessage message) {
	}

	public void 		handleLongClick(View view, int position, PrjAudMsg content, UIMessage message) {
	}
}
