/*
 * Renders company notice messages in a chat list and, on click, fetches the full notice before
 * opening it. newView inflates the row and caches its child views in a holder stored as the row's
 * tag. It also stores the Context and a LoadingDialog in fields. bindNotice reads the holder back
 * and fills it from the message's JSON payload. A click hands the message to NoticeInfoTask
 * through that dialog, and the task's callbacks reuse the same stored context and dialog, so
 * newView must have run before any click.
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
import com.calbelio.decorationmate.app.android.activity.NoticeInfoActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;

import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Strings;

/**
 * Shows company notice messages in a conversation; a click loads the notice and opens it.
 */
@ProviderTag(messageContent = CompanyNoticeMsg.class, showPortrait = false, showSummaryWithName = false)
public class CompanyNoticeMsgProvider extends IContainerItemProvider.MessageProvider {
    /**
     * Replaced on every newView call, so a task started from openNotice uses the dialog from the
     * most recently created row.
     */
    private LoadingDialog dialog;
    /**
     * Set in newView; NoticeInfoTask uses it to start the notice activity and to report errors.
     */
    private Context context;

    @Override
    public void bindView(View v, int position, MessageContent content, UIMessage message) {
        bindNotice(v, position, (CompanyNoticeMsg) content, message);
    }

    @Override
    public Spannable getContentSummary(MessageContent content) {
        return getSummary((CompanyNoticeMsg) content);
    }

    @Override
    public void onItemClick(View view, int position, MessageContent content, UIMessage message) {
        openNotice(view, position, (CompanyNoticeMsg) content, message);
    }

    @Override
    public void onItemLongClick(View view, int position, MessageContent content, UIMessage message) {
        handleLongPress(view, position, (CompanyNoticeMsg) content, message);
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        dialog = new LoadingDialog(context);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_company_notice_message_item, null);
        CompanyNoticeViewHolder holder = new CompanyNoticeViewHolder();
        holder.bubble = (TextView) view.findViewById(android.R.id.text1);
        holder.msgLayout = (LinearLayout) view.findViewById(R.id.ll_msg);
        holder.nameView = (TextView) view.findViewById(R.id.tv_name);
        holder.contentView = (TextView) view.findViewById(R.id.tv_content);
        holder.sendInfoView = (TextView) view.findViewById(R.id.tv_send_info);
        // The row is the screen width minus 16dp wide and wraps its height; on a 1080px screen at
        // 3x density that is 1080 - 48 = 1032px.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTag(holder);

        return view;
    }

    public void bindNotice(View v, int position, CompanyNoticeMsg content, UIMessage data) {

        // The holder was attached as the tag in newView, so any view passed here must have come
        // from that method.
        CompanyNoticeViewHolder holder = (CompanyNoticeViewHolder) v.getTag();
        // Sent messages show only the plain text bubble; received ones hide it and show the
        // structured notice layout instead.
        if (data.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.bubble.setBackgroundResource(R.drawable.rc_ic_bubble_right);
            holder.bubble.setVisibility(View.VISIBLE);
            holder.msgLayout.setVisibility(View.GONE);
        } else {
            holder.bubble.setBackgroundResource(R.drawable.rc_ic_bubble_left);
            holder.bubble.setVisibility(View.GONE);
            holder.msgLayout.setVisibility(View.VISIBLE);
        }

        SpannableString spannable = new SpannableString(content.getContent());
        holder.bubble.setText(spannable);
        // Emoji spans are applied to the same spannable object that was already set on the bubble.
        AndroidEmoji.ensure(spannable);

        // A missing or malformed payload is only logged, and any field not yet set keeps the text
        // it already held.
        try {
            fillNotice(holder, content);
        } catch (JSONException e) {
            AppLogger.logException("err", e);
        }
    }

    /**
     * Expects a payload like {"content": {"content", "created_at", optional "publisher"}}. A null
     * payload is turned into a JSONException so that bindNotice handles it in the same catch as a
     * bad key.
     */
    private void fillNotice(CompanyNoticeViewHolder holder, CompanyNoticeMsg content) throws JSONException {
        JSONObject obj = content.getMsgDict();
        if (obj == null) {
            throw new JSONException("missing payload");
        }
        holder.nameView.setText(content.getContent());
        JSONObject jsonObject = obj.getJSONObject("content");
        holder.contentView.setText(jsonObject.getString("content"));
        // With no publisher this falls back to an empty string, so the send-info line then begins
        // with a single space before the creation time.
        String publisher = JsonUtils.optNonEmptyString(jsonObject,"publisher","");
        holder.sendInfoView.setText(publisher+" "+jsonObject.getString("created_at"));
    }

    public Spannable getSummary(CompanyNoticeMsg data) {
        // Empty content yields a new empty summary; otherwise the content text is wrapped
        // unchanged.
        return Strings.isEmpty(data.getContent()) ? new SpannableString("") : new SpannableString(data.getContent());
    }

    public void openNotice(View v, int position, CompanyNoticeMsg content, UIMessage data) {
        AppLogger.logInfo("content:" + content);
        // The dialog runs NoticeInfoTask with this message as its only argument; the outcome is
        // handled in the task's onSuccess and onError.
        dialog.executeTask(new NoticeInfoTask(),content);
    }

    /**
     * Long presses do nothing for this message type.
     */
    public void handleLongPress(View v, int position, CompanyNoticeMsg content, UIMessage data) {

    }

    /**
     * Caches a row's child views so that binding does not look them up again.
     */
    class CompanyNoticeViewHolder {
        TextView bubble;
        LinearLayout msgLayout;
        TextView nameView;
        TextView contentView;
        TextView sendInfoView;
    }

    class NoticeInfoTask extends HttpAsyncTask<CompanyNoticeMsg,Void,String> {
        @Override
        protected String doRequest(CompanyNoticeMsg... args) throws Exception {
            // Reads the notice id from the nested "content" object of the payload.
            JSONObject jsonObject = args[0].getMsgDict().getJSONObject("content");
            String id = jsonObject.getString("id");
            ProjectRestClient client = new ProjectRestClient();
            // Fetches the notice page by id, then makes a second call with the same id on a new
            // client. Only the fetched page is returned; the second call's result is not used.
            String result = client.getCompanyPageById(id);
            new ProjectRestClient().enableCompanyPage(id);
            return result;
        }
        @Override
        protected void onSuccess(String result) {
            // Dismisses the shared dialog, then opens NoticeInfoActivity with the raw response
            // under "noticeObject" and a fixed "type" string.
            dialog.dismiss();
            Intent intent = new Intent(context, NoticeInfoActivity.class);
            intent.putExtra("noticeObject", result);
            intent.putExtra("type", "未读");
            context.startActivity(intent);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            // The dialog is dismissed before the error is shown, so it does not stay open on
            // failure.
            dialog.dismiss();
            DialogUtils.handleError(context, e);
        }
    }
}
