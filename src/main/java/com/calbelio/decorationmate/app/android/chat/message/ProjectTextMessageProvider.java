/*
 * Renders project text messages as chat rows and, on tap, loads the referenced journal entry and
 * opens it in its own screen. Rows are built and bound with a view holder stored as the view's
 * tag, filled from the payload's "content" object. A tap reads the project and journal ids from
 * that same object and runs JournalLoadTask with them. The task's callbacks use the provider's
 * context and loadingDialog fields to dismiss the dialog, show a toast, or start the detail
 * activity.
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
import com.calbelio.decorationmate.app.android.activity.ProjectMessageViewInfoActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.Strings;

/**
 * 项目文本消息Provider
 */
@ProviderTag(messageContent = PrjTxtMsg.class, showPortrait = false, showSummaryWithName = false)
public class ProjectTextMessageProvider extends IContainerItemProvider.MessageProvider<PrjTxtMsg> {

    /**
     * Bubble for sent messages, messageLayout with name and content for received ones, as chosen
     * in bindMessageView.
     */
    class ProjectTextViewHolder {
        TextView bubbleText;
        LinearLayout messageLayout;
        TextView nameText;
        TextView contentText;
    }

    /**
     * Both fields are replaced on every newView call and on every click, so they refer to the
     * context and dialog of the last item created or clicked.
     */
    private LoadingDialog loadingDialog;
    private Context context;

    @Override
    public void bindView(View view, int i, PrjTxtMsg txtMessage, UIMessage message) {
        bindMessageView(view, i, txtMessage, message);
    }

    @Override
    public Spannable getContentSummary(PrjTxtMsg data) {
        return buildSummary(data);
    }

    @Override
    public void onItemClick(View view, int i, PrjTxtMsg data, UIMessage message) {
        handleClick(view, i, data, message);
    }

    @Override
    public void onItemLongClick(View view, int i, PrjTxtMsg data, UIMessage message) {
        handleLongClick(view, i, data, message);
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        this.context = context;
        loadingDialog = new LoadingDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_prjtxt_message_item, null);

        ProjectTextViewHolder holder = new ProjectTextViewHolder();
        holder.bubbleText = (TextView) view.findViewById(android.R.id.text1);
        holder.messageLayout = (LinearLayout) view.findViewById(R.id.ll_msg);
        holder.nameText = (TextView) view.findViewById(R.id.tv_name);
        holder.contentText = (TextView) view.findViewById(R.id.tv_content);

        // Row width is the screen width minus dpToPx(context, 16), with wrapped height.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setTag(holder);
        return view;
    }

    public void bindMessageView(View view, int i, PrjTxtMsg messageContent, UIMessage data) {
        ProjectTextViewHolder holder = (ProjectTextViewHolder) view.getTag();
        // Only one area is visible per row: the bubble when sending, the detail layout otherwise.
        if (data.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_right);
            holder.bubbleText.setVisibility(View.VISIBLE);
            holder.messageLayout.setVisibility(View.GONE);
        } else {
            holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_left);
            holder.bubbleText.setVisibility(View.GONE);
            holder.messageLayout.setVisibility(View.VISIBLE);
        }

        SpannableString spannable = new SpannableString(messageContent.getContent());
        holder.bubbleText.setText(spannable);
        AndroidEmoji.ensure(spannable);

        // Payload errors are logged only; the affected views keep their earlier text.
        try {
            fillViewHolder(holder, messageContent);
        } catch (JSONException e) {
            AppLogger.logException("err", e);
        }
    }

    private void fillViewHolder(ProjectTextViewHolder holder,
                                PrjTxtMsg msg) throws JSONException {
        // There is no notes suffix here. If "project_name" is missing neither view changes, and if
        // only the inner "content" is missing the name is already set.
        final JSONObject contentObj = msg.getMsgDict().getJSONObject("content");
        holder.nameText.setText(contentObj.getString("project_name"));
        holder.contentText.setText(contentObj.getString("content"));
    }

    public Spannable buildSummary(PrjTxtMsg data) {
        // Content that Strings.isEmpty treats as empty yields an empty summary.
        return Strings.isEmpty(data.getContent()) ? new SpannableString("") : new SpannableString(data.getContent());
    }

    public void handleClick(View v, int position, PrjTxtMsg content, UIMessage message) {
        AppLogger.logInfo("content:" + content);
        try {
            // Both ids are required; a missing one goes to the catch, which shows an error toast
            // and sends no request.
            final String projectId = content.getMsgDict().getJSONObject("content").getString("project_id");
            final String journalId = content.getMsgDict().getJSONObject("content").getString("journal_id");
            // Taking the context from the tapped view and making a fresh dialog here points the
            // task callbacks at this tap rather than at whatever the last newView stored.
            context = v.getContext();
            loadingDialog = new LoadingDialog(context);
            // The array order must match doRequest, which reads the project id at index 0 and the
            // journal id at index 1.
            loadingDialog.executeTask(new JournalLoadTask(), new String[]{projectId, journalId});
        } catch (JSONException e) {
            AppLogger.logException("err", e);
            DialogUtils.showToast(v.getContext(), "获取数据异常");
        }
    }

    /**
     * Long-pressing a text message does nothing.
     */
    public void handleLongClick(View v, int position, PrjTxtMsg content, UIMessage message) {

    }

    /**
     * Looks up one journal by project and journal id. Its callbacks read the enclosing provider's
     * context and loadingDialog when they run, so a tap or newView before the response arrives
     * changes which ones are used.
     */
    class JournalLoadTask extends HttpAsyncTask<String, Void, String> {

        @Override
        protected String doRequest(String... args) throws Exception {
            String projectId = args[0];
            String journalId = args[1];

            return new ProjectRestClient().searchJournals(projectId, journalId);
        }

        @Override
        protected void onSuccess(String result) {
            // Dismissing before parsing closes the dialog on every success path, including the
            // toasts below.
            loadingDialog.dismiss();
            try {
                final JSONObject jsonObject = new JSONObject(result);
                JSONArray dataArray = null;
                // A missing or empty "journals" array means the entry is gone, so a toast is shown
                // instead of the detail screen.
                if (jsonObject.has("journals")) {
                    dataArray = jsonObject.getJSONArray("journals");
                }
                if (dataArray == null || dataArray.length() == 0) {
                    DialogUtils.showToast(context, "留言已经不存在了");
                    return;
                }
                Intent intent = new Intent(context, ProjectMessageViewInfoActivity.class);
                // Only the first journal is used; its JSON text goes to the activity under
                // "messageObject", and any further entries are ignored.
                intent.putExtra("messageObject", dataArray.getJSONObject(0).toString());
                context.startActivity(intent);
            } catch (JSONException e) {
                AppLogger.logException("err", e);
                DialogUtils.showToast(context, "加载消息详情返回数据格式错误");
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            // A failed request closes the dialog and passes the exception to
            // DialogUtils.handleError with the current context.
            loadingDialog.dismiss();
            DialogUtils.handleError(context, e);
        }
    }
}
