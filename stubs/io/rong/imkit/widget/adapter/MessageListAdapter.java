/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. The rows of the chat screen: each message is drawn by
 * the provider registered for its type (newView/bindView), a text message as a plain bubble; the
 * sender's name shows above where the provider's @ProviderTag asks for a portrait, and taps go to
 * the behaviour listener first, then to the provider.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
    private static final int MAX_VIEW_TYPES = 64;

    private final Context context;
    private final List<UIMessage> messages = new ArrayList<UIMessage>();

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setMessages(List<Message> list) {
        messages.clear();
        for (Message message : list) {
            messages.add(UIMessage.obtain(message));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public UIMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_VIEW_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        MessageContent content = getItem(position).getContent();
        int index = content == null ? -1 : RongIM.getMessageTemplateIndex(content.getClass());
        return index < 0 || index + 1 >= MAX_VIEW_TYPES ? 0 : index + 1;
    }

    private static class RowHolder {
        TextView senderView;
        View contentView;
        int viewType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UIMessage message = getItem(position);
        final MessageContent content = message.getContent();
        final IContainerItemProvider.MessageProvider provider =
                content == null ? null : RongIM.getMessageTemplate(content.getClass());
        int viewType = getItemViewType(position);

        RowHolder holder = convertView == null ? null : (RowHolder) convertView.getTag();
        if (holder == null || holder.viewType != viewType) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(8);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            holder = new RowHolder();
            holder.viewType = viewType;
            holder.senderView = new TextView(context);
            holder.senderView.setTextColor(Color.DKGRAY);
            holder.senderView.setTextSize(12);
            row.addView(holder.senderView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (provider != null) {
                holder.contentView = provider.newView(context, row);
            } else {
                TextView bubble = new TextView(context);
                bubble.setTextColor(Color.BLACK);
                bubble.setTextSize(16);
                bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
                holder.contentView = bubble;
            }
            if (holder.contentView.getLayoutParams() == null) {
                row.addView(holder.contentView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                row.addView(holder.contentView);
            }
            row.setTag(holder);
            convertView = row;
        }

        // Rows here show no time, send status or read receipt, all of which the SDK's rows show.
        boolean sent = message.getMessageDirection() == Message.MessageDirection.SEND;
        ((LinearLayout) convertView).setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);

        ProviderTag tag = provider == null ? null : provider.getClass().getAnnotation(ProviderTag.class);
        boolean showSender = tag == null || tag.showPortrait();
        final UserInfo sender = RongIM.getInstance().getUserInfo(message.getSenderUserId());
        if (showSender) {
            holder.senderView.setVisibility(View.VISIBLE);
            // The sender appears as a line of text, with "我" for own messages, where the SDK shows
            // a portrait image.
            holder.senderView.setText(sent ? "我" : sender.getName());
            holder.senderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                    if (listener != null) {
                        listener.onUserPortraitClick(v.getContext(), message.getConversationType(), sender);
                    }
                }
            });
            holder.senderView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                    return listener != null
                            && listener.onUserPortraitLongClick(v.getContext(), message.getConversationType(), sender);
                }
            });
        } else {
            holder.senderView.setVisibility(View.GONE);
        }

        if (provider != null) {
            provider.bindView(holder.contentView, position, content, message);
        } else {
            TextView bubble = (TextView) holder.contentView;
            bubble.setText(content instanceof TextMessage ? ((TextMessage) content).getContent() : "");
            int bubbleId = context.getResources().getIdentifier(
                    sent ? "rc_ic_bubble_right" : "rc_ic_bubble_left", "drawable", context.getPackageName());
            if (bubbleId != 0) {
                bubble.setBackgroundResource(bubbleId);
            }
        }

        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null && listener.onMessageClick(v.getContext(), v, message.getMessage())) {
                    return;
                }
                if (provider != null) {
                    provider.onItemClick(v, position, content, message);
                }
            }
        });
        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
                if (listener != null && listener.onMessageLongClick(v.getContext(), v, message.getMessage())) {
                    return true;
                }
                if (provider != null) {
                    provider.onItemLongClick(v, position, content, message);
                    return true;
                }
                return false;
            }
        });
        return convertView;
    }

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
