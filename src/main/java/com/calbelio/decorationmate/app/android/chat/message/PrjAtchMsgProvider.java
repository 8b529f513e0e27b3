/*
 * Renders project attachment messages and, on click, opens the attachment list for the project and
 * attachment type named in the payload. newView builds the row and its holder tag. bindPrjAtch
 * picks the bubble or the structured layout by message direction and fills in the project name and
 * text from payload.content. openPrjAtch reads project_id and attachment_type from the same nested
 * object and wraps the id in a small JSON object. It then starts AttachmentListActivity, using the
 * clicked view's context.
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
import com.calbelio.decorationmate.app.android.activity.AttachmentListActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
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
 * Shows project attachment messages in a conversation; a click opens the project's attachment list.
 */
@ProviderTag(messageContent = PrjAtchMsg.class, showPortrait = false, showSummaryWithName = false)
public class PrjAtchMsgProvider extends IContainerItemProvider.MessageProvider{
    @Override
    public void bindView(View v, int position, MessageContent content, UIMessage message) {
        bindPrjAtch(v,position,(PrjAtchMsg) content,message);
    }

    @Override
    public Spannable getContentSummary(MessageContent content) {
        return getSummary((PrjAtchMsg) content);
    }

    @Override
    public void onItemClick(View view, int position, MessageContent content, UIMessage message) {
        openPrjAtch(view,position,(PrjAtchMsg) content,message);
    }

    @Override
    public void onItemLongClick(View view, int position, MessageContent content, UIMessage message) {
        handleLongPress(view,position,(PrjAtchMsg) content,message);
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_prjatch_message_item, null);
        PrjAtchMsgProvider.PrjAtchViewHolder holder = new PrjAtchViewHolder();
        holder.bubble= (TextView) view.findViewById(android.R.id.text1);
        holder.msgLayout = (LinearLayout) view.findViewById(R.id.ll_msg);
        holder.nameView = (TextView) view.findViewById(R.id.tv_name);
        holder.contentView = (TextView) view.findViewById(R.id.tv_content);
        // The row is the screen width minus 16dp wide and wraps its height.
        view.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context,16), ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTag(holder);
        return view;
    }

    public void bindPrjAtch(View v, int position, PrjAtchMsg content, UIMessage data){

        PrjAtchViewHolder holder = (PrjAtchViewHolder) v.getTag();
        // Sent messages show the plain bubble; received ones show the structured attachment
        // layout.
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

        // A parse failure is only logged, and any field not yet set keeps its current text.
        try {
            fillPrjAtch(holder, content);
        } catch (JSONException e) {
            AppLogger.logException("err",e);
        }
    }

    /**
     * Requires payload.content to hold "project_name" and "content". A missing key throws a
     * JSONException back to bindPrjAtch, which logs it.
     */
    private void fillPrjAtch(PrjAtchViewHolder holder, PrjAtchMsg content) throws JSONException {
        JSONObject obj = content.getMsgDict();

        JSONObject jsonObject = obj.getJSONObject("content");
        holder.nameView.setText(jsonObject.getString("project_name"));
        holder.contentView.setText(jsonObject.getString("content"));
    }

    public Spannable getSummary(PrjAtchMsg data){
        return Strings.isEmpty(data.getContent()) ? new SpannableString("") : new SpannableString(data.getContent());
    }

    public void openPrjAtch(View v, int position, PrjAtchMsg content, UIMessage data){
        AppLogger.logInfo("content:" +  content);
        try {
            // Both values are read from payload.content. A missing key or a non-numeric
            // attachment_type jumps to the catch, which logs the error and shows a toast.
            String projectId = content.getMsgDict().getJSONObject("content").getString("project_id");
            int attachmentType = content.getMsgDict().getJSONObject("content").getInt("attachment_type");
            // The type is passed on as text, so attachment type 3 becomes "3".
            String type = attachmentType + "";
            // The activity receives the project as JSON text holding only its id, for example
            // {"id":"p1"}.
            JSONObject jobj = new JSONObject();
            jobj.put("id", projectId);
            Intent intent = new Intent(v.getContext(), AttachmentListActivity.class);
            intent.putExtra("projectObject", jobj.toString());
            intent.putExtra("type",type);
            // Types 1 to 4 each map to a fixed title. Any other value shows a toast and returns
            // before the activity starts, although the intent has already been built.
            if(attachmentType == 1){
                intent.putExtra("title", "工程预算");
            }else if(attachmentType == 2){
                intent.putExtra("title", "施工图纸");
            }else if(attachmentType == 3){
                intent.putExtra("title", "效果图");
            }else if(attachmentType == 4){
                intent.putExtra("title", "合同附件");
            }else{
                DialogUtils.showToast(v.getContext(), "无效的附件类型");
                return;
            }
            v.getContext().startActivity(intent);
        } catch (JSONException e) {
            AppLogger.logException("err",e);
            DialogUtils.showToast(v.getContext(), "获取数据异常");
        }
    }

    /**
     * Long presses do nothing for this message type.
     */
    public  void handleLongPress(View v, int position, PrjAtchMsg content, UIMessage data){

    }

    class PrjAtchViewHolder {
        TextView bubble;  //文字消息UI
        LinearLayout msgLayout;  //其他消息UI
        TextView nameView;  //标题
        TextView contentView;//内容
    }
}
