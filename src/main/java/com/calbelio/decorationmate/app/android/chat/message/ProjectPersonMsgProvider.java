/*
 * Renders project-member chat messages of type PrjPersMsg and opens the project's member screen
 * when one is tapped. newView inflates the row and stores a ViewHolder of its text views as the
 * view's tag, and bindMsgView reads that holder back to fill it. Sent messages show only the
 * content bubble. Received ones show the project name and content text from the "content" object
 * of the message's JSON payload. A tap passes that object's project_id, and the whole object, to
 * ProjectMemberActivity.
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
import com.calbelio.decorationmate.app.android.activity.ProjectMemberActivity;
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

@ProviderTag(messageContent = PrjPersMsg.class, showPortrait = false, showSummaryWithName = false)
public class ProjectPersonMsgProvider extends IContainerItemProvider.MessageProvider<PrjPersMsg> {

	/**
	 * Per-row view cache. newView builds it and sets it as the tag, and bindMsgView depends on
	 * finding it there.
	 */
	class ViewHolder {
		TextView bubbleText;
		LinearLayout msgLayout;
		TextView nameText;
		TextView contentText;
	}

	@Override
	public void bindView(View v, int position, PrjPersMsg content, UIMessage message) {

        bindMsgView(v, position, content, message);
	}

	@Override
	public Spannable getContentSummary(PrjPersMsg data) {
		return buildSummary(data);
	}

	@Override
	public void onItemClick(View view, int position, PrjPersMsg content, UIMessage message) {
        openProjectMembers(view, position, content, message);
	}

	@Override
	public void onItemLongClick(View view, int position, PrjPersMsg content, UIMessage message) {
        handleLongClick(view, position, content, message);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View	    result = null;
		ViewHolder  holder = null;

		result = LayoutInflater.from(context).inflate(R.layout.layout_prjpers_message_item, null);
		holder = new ViewHolder();
		holder.bubbleText = (TextView)result.findViewById(android.R.id.text1);
		holder.msgLayout = (LinearLayout)result.findViewById(R.id.ll_msg);
		holder.nameText = (TextView)result.findViewById(R.id.tv_name);
		holder.contentText = (TextView)result.findViewById(R.id.tv_content);
		// The row is as wide as the screen minus 16dp. For example, if 16dp converts to 48px on a
		// 720px screen, the row is 672px wide.
		result.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));
		result.setTag(holder);
		return result;
	}

	public void bindMsgView(View v, int position, PrjPersMsg content, UIMessage message) {
		final ViewHolder  holder = (ViewHolder)v.getTag();

		// Sent rows show the bubble and hide the name and content block. Received rows do the
		// reverse.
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

		// A payload missing "content", "project_name" or the inner "content" key is logged here,
		// and the text views not yet reached keep their previous text.
		try {
			fillViewHolder(holder, content);
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
		}
	}

	private void fillViewHolder(final ViewHolder holder, PrjPersMsg content) throws  JSONException {
		final JSONObject 	msgDict = content.getMsgDict();
		final JSONObject 	msgContent = msgDict.getJSONObject("content");

		holder.nameText.setText(msgContent.getString("project_name"));
		// project_name is set first, so it still appears when this inner "content" lookup throws.
		holder.contentText.setText(msgContent.getString("content"));
	}

	public Spannable buildSummary(PrjPersMsg content) {
		// Null or empty content becomes an empty summary.
		if(Strings.isEmpty(content.getContent()))
			return new SpannableString("");
		else
			return new SpannableString(content.getContent());
	}

	public void 		openProjectMembers(View view, int position, PrjPersMsg content, UIMessage message) {
		AppLogger.logInfo("content:" + content);
		try {
			// project_id must exist. Otherwise the catch logs the error, shows a data-error toast,
			// and no activity starts.
			final String 	projectId = content.getMsgDict().getJSONObject("content").getString("project_id");
			Intent intent = new Intent(view.getContext(), ProjectMemberActivity.class);
			// Sends two extras: the id alone, and the full content object serialized as JSON, so
			// the activity also gets fields such as project_name.
			intent.putExtra("projectId", projectId);
			intent.putExtra("projectObject", content.getMsgDict().getJSONObject("content").toString());
			view.getContext().startActivity(intent);
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
			DialogUtils.showToast(view.getContext(), "获取数据异常");
		}
	}

	public void 		handleLongClick(View view, int position, PrjPersMsg content, UIMessage message) {
	}
}
