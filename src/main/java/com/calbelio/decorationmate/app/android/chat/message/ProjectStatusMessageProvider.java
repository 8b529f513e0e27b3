/*
 * Renders project status chat messages as list rows and builds their one-line summary. newView
 * inflates the row and stores a holder of its text views as the view's tag, and bindView reads
 * that tag back, so a view must come from newView before it is bound. Binding picks the bubble or
 * the detail layout by message direction. It fills the detail layout from the "content" object of
 * the message's JSON payload. Clicks and long clicks are accepted but do nothing.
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
 * 项目状态消息Provider
 */
@ProviderTag(messageContent = PrjStatMsg.class, showPortrait = false, showSummaryWithName = false)
public class ProjectStatusMessageProvider extends IContainerItemProvider.MessageProvider<PrjStatMsg> {

    /**
     * Caches the row's views: bubbleText is shown for sent messages, and messageLayout, which
     * holds the name and content views, is shown for received ones.
     */
    class ProjectStatusViewHolder {
        TextView bubbleText;
        LinearLayout messageLayout;
        TextView nameText;
        TextView contentText;
    }

    @Override
    public void bindView(View view, int i, PrjStatMsg projectStatusMessage, UIMessage message) {
        bindMessageView(view, i, projectStatusMessage, message);
    }

    @Override
    public Spannable getContentSummary(PrjStatMsg data) {
        return buildSummary(data);
    }

    @Override
    public void onItemClick(View view, int i, PrjStatMsg data, UIMessage message) {
        handleClick(view, i, data, message);
    }

    @Override
    public void onItemLongClick(View view, int i, PrjStatMsg data, UIMessage message) {
        handleLongClick(view, i, data, message);
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_prjstat_message_item, null);

        ProjectStatusViewHolder holder = new ProjectStatusViewHolder();
        holder.bubbleText = (TextView) view.findViewById(android.R.id.text1);
        holder.messageLayout = (LinearLayout) view.findViewById(R.id.ll_msg);
        holder.nameText = (TextView) view.findViewById(R.id.tv_name);
        holder.contentText = (TextView) view.findViewById(R.id.tv_content);

        // Row width is the screen width less dpToPx(context, 16), so a 1080 px screen where that
        // call gives 48 yields a 1032 px row; height wraps the content.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setTag(holder);
        return view;
    }

    public void bindMessageView(View view, int i, PrjStatMsg messageContent, UIMessage data) {
        ProjectStatusViewHolder holder = (ProjectStatusViewHolder) view.getTag();
        // Exactly one of the two areas is visible: the bubble for sent messages, the detail layout
        // for any other direction.
        if (data.getMessageDirection() == Message.MessageDirection.SEND) {
            holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_right);
            holder.bubbleText.setVisibility(View.VISIBLE);
            holder.messageLayout.setVisibility(View.GONE);
        } else {
            holder.bubbleText.setBackgroundResource(R.drawable.rc_ic_bubble_left);
            holder.bubbleText.setVisibility(View.GONE);
            holder.messageLayout.setVisibility(View.VISIBLE);
        }

        // The bubble always gets the plain content, even when it is hidden; emoji handling then
        // runs on the same spannable.
        SpannableString spannable = new SpannableString(messageContent.getContent());
        holder.bubbleText.setText(spannable);
        AndroidEmoji.ensure(spannable);

        // A malformed payload is only logged, and the name and content views keep whatever text
        // they held before this bind.
        try {
            fillViewHolder(holder, messageContent);
        } catch (JSONException e) {
            AppLogger.logException("err", e);
        }
    }

    private void fillViewHolder(ProjectStatusViewHolder holder,
                                PrjStatMsg msg) throws JSONException {
        // A missing "content" object, "project_name" or inner "content" key throws up to
        // bindMessageView; only "notes" is optional.
        final JSONObject contentObj = msg.getMsgDict().getJSONObject("content");
        String notes = null;
        if (contentObj.has("notes")) {
            notes = contentObj.getString("notes");
        }
        holder.nameText.setText(contentObj.getString("project_name"));
        // Absent or empty notes show the content alone; otherwise a fixed label and the notes are
        // appended, so content A with notes B shows A, the label, then B.
        if (Strings.isEmpty(notes)) {
            holder.contentText.setText(contentObj.getString("content"));
        }else {
            holder.contentText.setText(contentObj.getString("content")
                    + "原因是:" + notes);
        }
    }

    public Spannable buildSummary(PrjStatMsg data) {
        // Content that Strings.isEmpty treats as empty gives an empty summary; otherwise the
        // summary is the content text.
        return Strings.isEmpty(data.getContent()) ? new SpannableString("") : new SpannableString(data.getContent());
    }

    /**
     * Tapping or long-pressing a status message has no effect.
     */
    public void handleClick(View v, int position, PrjStatMsg content, UIMessage message) {

    }

    public void handleLongClick(View v, int position, PrjStatMsg content, UIMessage message) {

    }
}
