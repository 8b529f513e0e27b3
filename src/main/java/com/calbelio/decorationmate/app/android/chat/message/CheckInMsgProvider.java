/*
 * Displays CkinMsg chat messages in a conversation list and opens the check-work screen when one
 * is tapped. newView inflates the item layout and stores a holder of its child views as the view's
 * tag, and showMessage casts that tag back, so bound views must come from newView. Sent messages
 * show only the bubble text, and received ones show the layout whose name view carries the message
 * text. The list summary is the same plain text.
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
import com.calbelio.decorationmate.app.android.activity.CheckWorkActivity;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.DisplayUtils;

import io.rong.imkit.emoticon.AndroidEmoji;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;

import roboguice.util.Strings;

/**
 * Binds this provider to CkinMsg content, with no avatar and with summaries shown without the
 * sender's name.
 */
@ProviderTag(messageContent = CkinMsg.class, showPortrait = false, showSummaryWithName = false)
public class CheckInMsgProvider extends IContainerItemProvider.MessageProvider<CkinMsg> {

    /**
     * Holds the views looked up once in newView so that rebinding a recycled row needs no lookups.
     */
    class CheckInMsgViewHolder {
        TextView bubbleText;
        LinearLayout bubbleLayout;
        TextView nameView;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ckin_message_item, null);

        CheckInMsgViewHolder holder = new CheckInMsgViewHolder();
        holder.bubbleText = (TextView) view.findViewById(android.R.id.text1);
        holder.bubbleLayout = (LinearLayout) view.findViewById(R.id.ll_msg);
        holder.nameView = (TextView) view.findViewById(R.id.tv_name);

        // The row is the screen width less 16dp, with the height wrapping the content. For
        // example, a 1080px screen where 16dp is 48px gives a 1032px row.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, CkinMsg content, UIMessage message) {

        showMessage(v, position, content, message);
    }

    public void showMessage(View v, int position, CkinMsg content, UIMessage message) {
        //展示文本消息
        CheckInMsgViewHolder holder = (CheckInMsgViewHolder) v.getTag();

        // Only one part is visible per row: the bubble text for sent messages and the name layout
        // for received ones.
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

        // Both parts get the same text, so a row rebound to the other direction already shows the
        // right content.
        SpannableString spannable = new SpannableString(content.getContent());
        holder.bubbleText.setText(spannable);
        AndroidEmoji.ensure(spannable);

        fillViewHolder(holder, content);
    }

    /**
     * Shows the message's text, read by CkinMsg from "content" at the top level of the payload or
     * from its nested object.
     */
    private void fillViewHolder(CheckInMsgViewHolder holder, CkinMsg msg) {
        holder.nameView.setText(msg.getContent());
    }

    @Override
    public Spannable getContentSummary(CkinMsg data) {

        return buildSummary(data);
    }

    /**
     * Empty content yields an empty summary instead of a summary built from the raw value.
     */
    public Spannable buildSummary(CkinMsg content) {
        if (Strings.isEmpty(content.getContent())) {
            return new SpannableString("");
        }
        return new SpannableString(content.getContent());
    }

    @Override
    public void onItemClick(View view, int position, CkinMsg content, UIMessage message) {
        openCheckWork(view, position, content, message);
    }

    /**
     * Starts the check-work screen with no extras; the message content is only logged, not passed
     * on.
     */
    public void openCheckWork(View view, int position, CkinMsg content, UIMessage message) {
        AppLogger.logInfo("content:" + content);
        Intent intent = new Intent(view.getContext(), CheckWorkActivity.class);
        view.getContext().startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position, CkinMsg content, UIMessage message) {
        handleLongClick(view, position, content, message);
    }


    public void handleLongClick(View view, int position, CkinMsg content, UIMessage message) {

    }
}
