/*
 * Renders project-submission chat messages of type PrjSmtMsg, and on tap loads the project from
 * the server before opening its approval screen. newView inflates the row and keeps a ViewHolder
 * as the view's tag, and bindMsgView reads that holder to fill it. Received messages show the
 * submitter's user_name followed by a fixed prompt asking for review, while sent ones show only
 * the content bubble. A tap shows a loading dialog held in a field and starts
 * ProjectDetailLoadTask with the project id and context. The task's success and error callbacks
 * both dismiss that same dialog.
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
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalInfoActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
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

@ProviderTag(messageContent = PrjSmtMsg.class, showPortrait = false, showSummaryWithName = false)
public class ProjectSubmitMsgProvider extends IContainerItemProvider.MessageProvider<PrjSmtMsg> {

	/**
	 * Holds only the bubble, the layout and one name text view; this row has no separate content
	 * text.
	 */
	class ViewHolder {
		TextView bubbleText;
		LinearLayout msgLayout;
		TextView nameText;
	}

	/**
	 * Shared between openProjectDetail, which creates and shows it, and ProjectDetailLoadTask,
	 * whose callbacks dismiss it.
	 */
	private LoadingDialog 	loadingDialog;

	@Override
	public void bindView(View v, int position, PrjSmtMsg content, UIMessage message) {

        bindMsgView(v, position, content, message);
	}

	@Override
	public Spannable getContentSummary(PrjSmtMsg data) {
		return buildSummary(data);
	}

	@Override
	public void onItemClick(View view, int position, PrjSmtMsg content, UIMessage message) {
        openProjectDetail(view, position, content, message);
	}

	@Override
	public void onItemLongClick(View view, int position, PrjSmtMsg content, UIMessage message) {
        handleLongClick(view, position, content, message);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View	    result = null;
		ViewHolder  holder = null;

		result = LayoutInflater.from(context).inflate(R.layout.layout_prjsmt_message_item, null);
		holder = new ViewHolder();
		holder.bubbleText = (TextView)result.findViewById(android.R.id.text1);
		holder.msgLayout = (LinearLayout)result.findViewById(R.id.ll_msg);
		holder.nameText = (TextView)result.findViewById(R.id.tv_name);
		// The row width is the screen width minus 16dp. For example, if 16dp converts to 48px on a
		// 1080px screen, the row is 1032px wide.
		result.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));
		result.setTag(holder);
		return result;
	}

	public void bindMsgView(View v, int position, PrjSmtMsg content, UIMessage message) {
		final ViewHolder  holder = (ViewHolder)v.getTag();

		// Sent rows show only the bubble. Received rows show only the layout with the submitter
		// text.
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
		// A payload without "content" or user_name is logged, and the name text keeps its previous
		// value.
		try {
			fillViewHolder(holder, content);
		}
		catch(JSONException ex) {
			AppLogger.logException("err", ex);
		}
	}

	private void fillViewHolder(final ViewHolder holder, PrjSmtMsg content) throws  JSONException {
		final JSONObject 	msgDict = content.getMsgDict();
		final JSONObject 	msgContent = msgDict.getJSONObject("content");
		String 				text = null;

		// Builds the displayed line as user_name followed by a fixed sentence asking for prompt
		// review, for example a user_name of "Li" followed by that sentence.
		text = msgContent.getString("user_name") + "刚才提交了一个新项目，请您尽快审核";
		holder.nameText.setText(text);
	}

	public Spannable buildSummary(PrjSmtMsg content) {
		// Null or empty content gives an empty summary.
		if(Strings.isEmpty(content.getContent()))
			return new SpannableString("");
		else
			return new SpannableString(content.getContent());
	}

	public void 		openProjectDetail(View view, int position, PrjSmtMsg content, UIMessage message) {
		AppLogger.logInfo("content:" + content);

		JSONObject jsonObject = content.getMsgDict();
		try {
			// The id is read before the dialog is created, so a missing project_id only prints a
			// stack trace, and no dialog appears.
			String projectId = jsonObject.getJSONObject("content").getString("project_id");
			loadingDialog = new LoadingDialog(view.getContext());
			loadingDialog.show();
			// Argument order matters: doRequest reads the id from args[0] and the context from
			// args[1].
			new ProjectDetailLoadTask().execute(projectId, view.getContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void 		handleLongClick(View view, int position, PrjSmtMsg content, UIMessage message) {
	}

	/** 从后台加载项目的数据 */
	class ProjectDetailLoadTask extends HttpAsyncTask {
		/**
		 * Set at the start of doRequest and used by both callbacks to start the activity or report
		 * the error.
		 */
		Context context;

		@Override
		protected String doRequest(Object... args) throws Exception {
			context = (Context)args[1];
			String 			projectId = args[0].toString();
			ProjectRestClient restClient = new ProjectRestClient();
			// Returns the raw response string that onSuccess casts back and parses.
			return restClient.getProjectById(projectId);
		}

		@Override
		protected void onSuccess(Object data) {
			String result = (String) data;
			// The dialog is dismissed before parsing, so it closes even when the response is not
			// valid JSON.
			loadingDialog.dismiss();
			try {
				// Parsing and re-serializing means a malformed response throws here. The exception
				// is printed, and no activity starts.
				JSONObject 	object = new JSONObject(result);
				Intent intent = new Intent(context, ProjectApprovalInfoActivity.class);
				intent.putExtra("projectObject", object.toString());
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onError(HttpResponse response, Exception e) {
			// Failed requests close the dialog and hand the exception to DialogUtils.handleError
			// with the context saved in doRequest.
			loadingDialog.dismiss();
			DialogUtils.handleError(context, e);
		}
	}

}
