/*
 * Renders join request messages in a chat list and opens the application screen on click. newView
 * inflates the row and stores its child views in a holder tag. bindJoin reads that holder back,
 * shows the plain bubble for sent messages or the structured layout for received ones, and fills
 * the structured fields from the message's JSON payload. On click the message content is only
 * logged; PersonApplyActivity opens with no extras.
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
import com.calbelio.decorationmate.app.android.activity.PersonApplyActivity;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.DisplayUtils;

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
 * Shows join request messages in a conversation; a click opens PersonApplyActivity.
 */
@ProviderTag(messageContent = JoinMsg.class, showPortrait = false, showSummaryWithName = false)
public class JoinMsgProvider extends IContainerItemProvider.MessageProvider{
    @Override
    public void bindView(View v, int position, MessageContent content, UIMessage message) {
        bindJoin(v,position,(JoinMsg) content,message);
    }

    @Override
    public Spannable getContentSummary(MessageContent content) {
        return getSummary((JoinMsg) content);
    }

    @Override
    public void onItemClick(View view, int position, MessageContent content, UIMessage message) {
        openJoin(view,position,(JoinMsg) content,message);
    }

    @Override
    public void onItemLongClick(View view, int position, MessageContent content, UIMessage message) {
        handleLongPress(view,position,(JoinMsg) content,message);
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_join_message_item, null);
        JoinViewHolder holder = new JoinViewHolder();
        holder.bubble= (TextView) view.findViewById(android.R.id.text1);
        holder.msgLayout = (LinearLayout) view.findViewById(R.id.ll_msg);
        holder.nameView = (TextView) view.findViewById(R.id.tv_name);
        holder.contentView = (TextView) view.findViewById(R.id.tv_content);
        // The row is the screen width minus 16dp wide and wraps its height.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context,16), ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTag(holder);
        return view;
    }

    public void bindJoin(View v, int position, JoinMsg content, UIMessage data){

        // The holder comes from the tag set in newView, so the view must have been created there.
        JoinViewHolder holder = (JoinViewHolder) v.getTag();
        // Sent messages show the plain bubble; received ones show the structured join layout.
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
        AndroidEmoji.ensure(spannable);

        // A missing or malformed payload is only logged, and any field not yet set keeps its
        // current text.
        try {
            fillJoin(holder, content);
        } catch (JSONException e) {
            AppLogger.logException("err",e);
        }
    }

    /**
     * Expects {"content": {"content", "department", "role"}}; all three keys are required, and
     * getString throws on the first one missing. A null payload is converted to a JSONException so
     * that bindJoin's catch covers it as well.
     */
    private void fillJoin(JoinViewHolder holder, JoinMsg content) throws JSONException {
        JSONObject obj = content.getMsgDict();
        if (obj == null) {
            throw new JSONException("missing payload");
        }

        JSONObject jsonObject = obj.getJSONObject("content");
        holder.nameView.setText(jsonObject.getString("content"));
        String department = jsonObject.getString("department");
        String role = jsonObject.getString("role");
        // Builds two lines, a department label with its value and then a role label with its
        // value. For example, department "Design" and role "Lead" give the label plus "Design", a
        // newline, and the label plus "Lead".
        holder.contentView.setText("部门："+department+"\n" +"职务："+role);
    }

    public Spannable getSummary(JoinMsg data){
        // Empty content yields a new empty summary; otherwise the content text is wrapped
        // unchanged.
        return Strings.isEmpty(data.getContent()) ? new SpannableString("") : new SpannableString(data.getContent());
    }

    public void openJoin(View v, int position, JoinMsg content, UIMessage data){
        AppLogger.logInfo("content:" +  content);
        // Uses the clicked view's own context to start the activity, so this provider keeps no
        // context field.
        Intent intent = new Intent(v.getContext(), PersonApplyActivity.class);
        v.getContext().startActivity(intent);
    }

    /**
     * Long presses do nothing for this message type.
     */
    public  void handleLongPress(View v, int position, JoinMsg content, UIMessage data){

    }

    class JoinViewHolder {
        TextView bubble;  //文字消息UI
        LinearLayout msgLayout;  //其他消息UI
        TextView nameView;  //标题
        TextView contentView;//内容
    }
}
