/*
 * Renders system notice messages as chat rows and routes a tap to either a web page or a text
 * detail screen. newView inflates the row and keeps a holder, with an extra send-info view, as the
 * view's tag, which bindView reads back. Binding shows the bubble or the detail layout by
 * direction and fills title, body and send info from the message and its JSON payload. On tap, a
 * usable "url" in the payload's "content" object opens WebViewActivity; otherwise the whole
 * content object goes to TextMessageInfoActivity.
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
import com.calbelio.decorationmate.app.android.activity.TextMessageInfoActivity;
import com.calbelio.decorationmate.app.android.activity.WebViewActivity;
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
 * Registers this provider for SystemNoticeMsg content, with portraits and the sender-name summary
 * switched off.
 */
@ProviderTag(messageContent = SystemNoticeMsg.class, showPortrait = false, showSummaryWithName = false)
public class SystemNoticeMessageProvider extends IContainerItemProvider.MessageProvider<SystemNoticeMsg> {

    /**
     * Same roles as the project holders, plus sendInfoText, which shows a fixed prefix followed by
     * the creation time.
     */
    class SystemNoticeViewHolder {
        TextView bubbleText;
        LinearLayout messageLayout;
        TextView nameText;
        TextView contentText;
        TextView sendInfoText;
    }

    @Override
    public void bindView(View view, int i, SystemNoticeMsg systemNoticeMessage, UIMessage message) {
        bindMessageView(view, i, systemNoticeMessage, message);
    }

    @Override
    public Spannable getContentSummary(SystemNoticeMsg data) {
        return buildSummary(data);
    }

    @Override
    public void onItemClick(View view, int i, SystemNoticeMsg data, UIMessage message) {
        handleClick(view, i, data, message);
    }

    @Override
    public void onItemLongClick(View view, int i, SystemNoticeMsg data, UIMessage message) {
        handleLongClick(view, i, data, message);
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_sys_message_item, null);

        SystemNoticeViewHolder holder = new SystemNoticeViewHolder();
        holder.bubbleText = (TextView) view.findViewById(android.R.id.text1);
        holder.messageLayout = (LinearLayout) view.findViewById(R.id.ll_msg);
        holder.nameText = (TextView) view.findViewById(R.id.tv_name);
        holder.contentText = (TextView) view.findViewById(R.id.tv_content);
        holder.sendInfoText = (TextView) view.findViewById(R.id.tv_send_info);

        // Row width is the screen width minus dpToPx(context, 16); height wraps the content.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 16), ViewGroup.LayoutParams.WRAP_CONTENT));

        view.setTag(holder);
        return view;
    }

    public void bindMessageView(View view, int i, SystemNoticeMsg messageContent, UIMessage data) {
        SystemNoticeViewHolder holder = (SystemNoticeViewHolder) view.getTag();
        // The bubble is visible for sent messages and the detail layout for every other direction,
        // never both.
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

        // Payload errors are only logged, leaving any view not yet set with its previous text.
        try {
            fillViewHolder(holder, messageContent);
        } catch (JSONException e) {
            AppLogger.logException("err", e);
        }
    }

    private void fillViewHolder(SystemNoticeViewHolder holder,
                                SystemNoticeMsg msg) throws JSONException {
        final JSONObject msgDict = msg.getMsgDict();
        // A null payload becomes a JSONException, so bindMessageView logs it like any other
        // malformed payload instead of hitting a null reference.
        if (msgDict == null) {
            throw new JSONException("missing payload");
        }
        // The title comes from the message's own content string, not the payload, so it is set
        // even when the "content" object is missing.
        holder.nameText.setText(msg.getContent());
        final JSONObject contentObj = msgDict.getJSONObject("content");
        holder.contentText.setText(contentObj.getString("content"));
        // created_at is shown as stored after a fixed prefix; if that key is missing the exception
        // comes after title and body are already set.
        holder.sendInfoText.setText("示例公司 " + contentObj.getString("created_at"));
    }

    public Spannable buildSummary(SystemNoticeMsg data) {
        // Content that Strings.isEmpty treats as empty yields an empty summary; otherwise the
        // content itself is used.
        return Strings.isEmpty(data.getContent()) ? new SpannableString("") : new SpannableString(data.getContent());
    }

    public void handleClick(View v, int position, SystemNoticeMsg content, UIMessage message) {
        AppLogger.logInfo("content:" + content);

        final Context context = v.getContext();

        String url = null;
        String messageContent = null;
        // A missing "url" or "content" is only logged. Without a url the click falls through to
        // the text screen, which still gets the content.
        try {
            final JSONObject msgDict = content.getMsgDict();
            if (msgDict == null) {
                throw new JSONException("missing payload");
            }
            final JSONObject contentObj = msgDict.getJSONObject("content");
            // messageContent is the whole content object as JSON text, captured before the url
            // lookup so a missing url still leaves it set.
            messageContent = contentObj.toString();
            url = contentObj.getString("url");
        } catch (JSONException e) {
            AppLogger.logException("err", e);
        }
        // An empty url, or one containing the text null anywhere (such as the literal string
        // "null"), opens the text screen instead of the web view.
        if (Strings.isEmpty(url) || url.contains("null")) {
            Intent intent = new Intent(context, TextMessageInfoActivity.class);
            intent.putExtra("typeName", "系统消息");
            // If the payload could not be read, the text screen receives an empty string rather
            // than a null extra.
            intent.putExtra("messageObject", Strings.isEmpty(messageContent) ? "" : messageContent);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("title", "系统消息");
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    /**
     * Long-pressing a system notice does nothing.
     */
    public void handleLongClick(View v, int position, SystemNoticeMsg content, UIMessage message) {

    }
}
