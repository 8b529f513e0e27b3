/*
 * Renders project-record chat messages of type PrjRcdMsg and opens the project check screen when
 * one is tapped. newView inflates the row and keeps a ViewHolder of its text views as the view's
 * tag, and bindMsgView fetches that holder to fill it. Sent messages show only the content bubble.
 * Received ones show project_name and the inner content string from the "content" object of the
 * message's JSON payload. A tap reads project_id from that object and starts ProjectCheckActivity
 * with a small JSON carrying only the id.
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
import com.calbelio.decorationmate.app.android.activity.ProjectCheckActivity;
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

@ProviderTag(messageContent = PrjRcdMsg.class, showPortrait = false, showSummaryWithName = false)
public class ProjectRecordMsgProvider extends IContainerItemProvider.MessageProvider<PrjRcdMsg> {

	/**
	 * Row view cache. It is set as the tag in newView and cast back in bindMsgView, so rows must
	 * come from newView.
	 */
	class ViewHolder {
		TextView bubbleText;
		LinearLayout msgLayout;
		TextView nameText;
		TextView contentText;
	}

	@Override
	public void bindView(View v, int position, PrjRcdMsg content, UIMessage message) {

        bindMsgView(v, position, content, message);
	}

	@Override
	public Spannable getContentSummary(PrjRcdMsg data) {
		return buildSummary(data);
	}

	@Override
	public void onItemClick(View view, int position, PrjRcdMsg content, UIMessage message) {
        openProjectCheck(view, position, content, message);
	}

	@Override
	public void onItemLongClick(View view, int position, PrjRcdMsg content, UIMessage message) {
        handleLongClick(view, position, content, message);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View	    result = null;
		ViewHolder  holder = null;

		result = LayoutInflater.from(context).inflate(R.layout.layout_prjrcd_message_item, null);
		holder = new ViewHolder();
		holder.bubbleText = (TextView)result.findViewById(android.R.id.text1);
		holder.msgLayout = (LinearLayout)result.findViewById(R.id.ll_msg);
		holder.nameText = (TextView)result.findViewById(R.id.tv_name);
		holder.contentText = (TextView)result.findViewById(R.id.tv_content);
		// The row width is the screen width minus 16dp. For example, if 16dp converts to 32px on a
		// 720px screen, the row is 688px wide.
		result.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));
		result.setTag(holder);
		return result;
	}

	public void bindMsgView(View v, int position, PrjRcdMsg content, UIMessage message) {
		final ViewHolder  holder = (ViewHolder)v.getTag();

		// Direction decides visibility: sent rows show only the bubble, and received rows show
		// only the name and content layout.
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

		// JSON failures are only logged, so a malformed payload leaves some text views unchanged.
		try {
			fillViewHolder(holder, content);
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
		}
	}

	private void fillViewHolder(final ViewHolder holder, PrjRcdMsg content) throws  JSONException {
		final JSONObject 	msgDict = content.getMsgDict();
		final JSONObject 	msgContent = msgDict.getJSONObject("content");

		holder.nameText.setText(msgContent.getString("project_name"));
		// Throws when the payload's "content" object lacks a "content" string, after the project
		// name has already been set.
		holder.contentText.setText(msgContent.getString("content"));
	}

	public Spannable buildSummary(PrjRcdMsg content) {
		// Null or empty content yields an empty summary.
		if(Strings.isEmpty(content.getContent()))
			return new SpannableString("");
		else
			return new SpannableString(content.getContent());
	}

	public void 		openProjectCheck(View view, int position, PrjRcdMsg content, UIMessage message) {
		AppLogger.logInfo("content:" + content);
		try {
			// A missing project_id throws into the catch, which logs the error and shows a
			// data-error toast instead of navigating.
			final String 	projectId = content.getMsgDict().getJSONObject("content").getString("project_id");
			// Only the id is forwarded, for example {"id":"42"}. No other payload fields reach the
			// activity.
			JSONObject projectObject = new JSONObject();

			projectObject.put("id", projectId);
			Intent intent = new Intent(view.getContext(), ProjectCheckActivity.class);
			intent.putExtra("projectObject", projectObject.toString());
			view.getContext().startActivity(intent);
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
			DialogUtils.showToast(view.getContext(), "获取数据异常");
		}
	}

	public void 		handleLongClick(View view, int position, PrjRcdMsg content, UIMessage message) {
	}
}
