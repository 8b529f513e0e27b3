/*
 * Displays AlyMsg chat messages in a conversation list and opens the approval detail screen when
 * one is tapped. newView inflates the item layout and stores a holder of its child views as the
 * view's tag, and showMessage reads that holder back, so every view passed to bindView must come
 * from newView. The message direction decides which part is visible: sent messages show only the
 * bubble text, while received ones show a layout filled from the message's nested "content" JSON.
 * The list summary is the message's plain content text.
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
import com.calbelio.decorationmate.app.android.activity.ApprovalTaskInfoActivity;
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

/**
 * Binds this provider to AlyMsg content, with no avatar and with summaries shown without the
 * sender's name.
 */
@ProviderTag(messageContent = AlyMsg.class, showPortrait = false, showSummaryWithName = false)
public class ApprovalMsgProvider extends IContainerItemProvider.MessageProvider<AlyMsg> {

    /**
     * Caches the child views found once in newView, so binding a reused row needs no findViewById
     * lookups.
     */
    class ApprovalMsgViewHolder {
        TextView bubbleText;
        LinearLayout bubbleLayout;

        TextView nameView;

        TextView contentView;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_aly_message_item, null);

        ApprovalMsgViewHolder holder = new ApprovalMsgViewHolder();
        holder.bubbleText = (TextView) view.findViewById(android.R.id.text1);
        holder.bubbleLayout = (LinearLayout) view.findViewById(R.id.ll_msg);

        holder.nameView = (TextView) view.findViewById(R.id.tv_name);
        holder.contentView = (TextView) view.findViewById(R.id.tv_content);

        // The row is the screen width minus 16dp. For example, on a 1080px-wide screen where 16dp
        // converts to 48px, the row is 1032px wide; the height wraps the content.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, AlyMsg content, UIMessage message) {

        showMessage(v, position, content, message);
    }

    public void showMessage(View v, int position, AlyMsg content, UIMessage message) {
        //展示文本消息
        ApprovalMsgViewHolder holder = (ApprovalMsgViewHolder) v.getTag();

        // Sent and received rows use different visible parts. The bubble background is set in both
        // branches even though the received branch hides the bubble text.
        if (message.getMessageDirection() == Message.MessageDirection.SEND) {
            //我的消息
            holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_right);
            holder.bubbleText.setVisibility(View.VISIBLE);
            holder.bubbleLayout.setVisibility(View.GONE);
        } else {
            //对方信息
            holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_left);
            holder.bubbleText.setVisibility(View.GONE);
            holder.bubbleLayout.setVisibility(View.VISIBLE);
        }

        // The bubble text is set for both directions, so it is already filled if the same row is
        // later bound to a message in the other direction.
        SpannableString spannable = new SpannableString(content.getContent());
        holder.bubbleText.setText(spannable);
        AndroidEmoji.ensure(spannable);

        // A JSON failure is only logged; the name and content views then keep whatever text they
        // had before.
        try {
            fillViewHolder(holder, content);
        } catch (JSONException e) {
            AppLogger.logException("err", e);
        }
    }

    private void fillViewHolder(ApprovalMsgViewHolder holder, AlyMsg msg) throws JSONException {
        // Reads the nested "content" object of the full payload: its "content" string goes to the
        // name view and "apply_content" to the content view. A missing key throws JSONException,
        // which showMessage catches.
        JSONObject iMsg = msg.getMsgDict().getJSONObject("content");
        holder.nameView.setText(iMsg.getString("content"));
        holder.contentView.setText(iMsg.getString("apply_content"));
    }

    @Override
    public Spannable getContentSummary(AlyMsg data) {

        return buildSummary(data);
    }

    /**
     * Content that is empty gives an empty summary; otherwise the summary is the content text as
     * is.
     */
    public Spannable buildSummary(AlyMsg content) {
        if (Strings.isEmpty(content.getContent())) {
            return new SpannableString("");
        }
        return new SpannableString(content.getContent());
    }

    @Override
    public void onItemClick(View view, int position, AlyMsg content, UIMessage message) {
        openApprovalDetail(view, position, content, message);
    }

    /**
     * Passes the approval to the detail screen as a JSON string {"id": <apply_id>} under the extra
     * "approvalObject". If apply_id is missing, the screen is not started; the error is logged and
     * a data-error toast is shown instead.
     */
    public void openApprovalDetail(View view, int position, AlyMsg content, UIMessage message) {
        AppLogger.logInfo("content:" + content);
        Intent intent = new Intent(view.getContext(), ApprovalTaskInfoActivity.class);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", content.getMsgDict().getJSONObject("content").getString("apply_id"));
            intent.putExtra("approvalObject", jsonObject.toString());
            view.getContext().startActivity(intent);
        } catch (JSONException e) {
            AppLogger.logException("err", e);
            DialogUtils.showToast(view.getContext(), "数据异常");
        }
    }

    @Override
    public void onItemLongClick(View view, int position, AlyMsg content, UIMessage message) {
        handleLongClick(view, position, content, message);
    }


    public void handleLongClick(View view, int position, AlyMsg content, UIMessage message) {

    }
}
