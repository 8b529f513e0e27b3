/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. The list of conversations, latest first, of the types
 * named in the query of the URI setUri gives: a row shows the user's or group's name (from the
 * app's info providers), the unread count and the latest message's summary (from its provider);
 * a tap opens the conversation.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends Fragment {
    private Uri uri;
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private ConversationAdapter adapter;

    private final Runnable changeListener = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public void setUri(Uri uri) {
        this.uri = uri;
        refresh();
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        ListView listView = new ListView(context);
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = conversations.get(position);
                RongIM.getInstance().startConversation(view.getContext(), conversation.getConversationType(),
                        conversation.getTargetId(), titleOf(conversation));
            }
        });
        TextView emptyView = new TextView(context);
        emptyView.setText("暂无会话");
        emptyView.setTextColor(Color.GRAY);
        emptyView.setGravity(Gravity.CENTER);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIMClient.getInstance().addChangeListener(changeListener);
        refresh();
    }

    @Override
    public void onPause() {
        RongIMClient.getInstance().removeChangeListener(changeListener);
        super.onPause();
    }

    /** The conversation types the URI's query names; all types when it names none. */
    private Conversation.ConversationType[] shownTypes() {
        List<Conversation.ConversationType> types = new ArrayList<Conversation.ConversationType>();
        if (uri != null) {
            for (String name : uri.getQueryParameterNames()) {
                Conversation.ConversationType type = Conversation.ConversationType.fromName(name);
                if (type != null) {
                    types.add(type);
                }
            }
        }
        return types.isEmpty() ? Conversation.ConversationType.values()
                : types.toArray(new Conversation.ConversationType[types.size()]);
    }

    private void refresh() {
        if (adapter == null) {
            return;
        }
        conversations.clear();
        conversations.addAll(RongIMClient.getInstance().getConversationList(shownTypes()));
        adapter.notifyDataSetChanged();
    }

    private static String titleOf(Conversation conversation) {
        return RongIM.getInstance().getConversationTitle(conversation.getConversationType(), conversation.getTargetId());
    }

    @SuppressWarnings("unchecked")
    private static CharSequence summaryOf(Conversation conversation) {
        Message latest = conversation.getLatestMessage();
        if (latest == null) {
            return "";
        }
        MessageContent content = latest.getContent();
        CharSequence text;
        boolean withName = true;
        IContainerItemProvider.MessageProvider provider = content == null ? null : RongIM.getMessageTemplate(content.getClass());
        if (provider != null) {
            text = provider.getContentSummary(content);
            withName = provider.getClass().getAnnotation(ProviderTag.class).showSummaryWithName();
        } else if (content instanceof TextMessage) {
            text = ((TextMessage) content).getContent();
        } else {
            text = "";
        }
        if (text == null) {
            text = "";
        }
        if (withName && conversation.getConversationType() == Conversation.ConversationType.GROUP
                && latest.getMessageDirection() == Message.MessageDirection.RECEIVE) {
            return new SpannableStringBuilder(RongIM.getInstance().getUserInfo(latest.getSenderUserId()).getName())
                    .append(": ").append(text);
        }
        return text;
    }

    private class ConversationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Conversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A row shows only the title, the unread count in brackets and the summary, while the
         * SDK's rows also show a portrait, the time and an unread badge.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
                row.setPadding(pad, pad, pad, pad);
                TextView title = new TextView(context);
                title.setTextColor(Color.BLACK);
                title.setTextSize(16);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                TextView summary = new TextView(context);
                summary.setTextColor(Color.DKGRAY);
                summary.setTextSize(13);
                summary.setSingleLine(true);
                row.addView(title);
                row.addView(summary);
            }
            Conversation conversation = getItem(position);
            int unread = conversation.getUnreadMessageCount();
            ((TextView) row.getChildAt(0)).setText(unread > 0 ? titleOf(conversation) + " (" + unread + ")" : titleOf(conversation));
            ((TextView) row.getChildAt(1)).setText(summaryOf(conversation));
            return row;
        }
    }
}
