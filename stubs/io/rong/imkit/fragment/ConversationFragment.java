/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. The chat screen: reads the conversation from its
 * activity's rong://<package>/conversation/<type>?targetId=... URI, lists its messages through
 * the adapter onResolveAdapter gives, marks them read, and sends what is typed as a text message.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.Collections;
import java.util.List;

public class ConversationFragment extends Fragment {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private MessageListAdapter adapter;
    private ListView listView;
    private EditText inputView;

    private final Runnable changeListener = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public MessageListAdapter onResolveAdapter(Context context) {
        return new MessageListAdapter(context);
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Uri uri = getActivity() == null ? null : getActivity().getIntent().getData();
        if (uri != null && !uri.getPathSegments().isEmpty()) {
            List<String> segments = uri.getPathSegments();
            conversationType = Conversation.ConversationType.fromName(segments.get(segments.size() - 1));
            targetId = uri.getQueryParameter("targetId");
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));

        listView = new ListView(context);
        listView.setDivider(null);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = onResolveAdapter(context);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout plugins = new LinearLayout(context);
        plugins.setOrientation(LinearLayout.HORIZONTAL);
        List<IPluginModule> modules = conversationType == null ? Collections.<IPluginModule>emptyList()
                : RongIM.getExtensionModule().getPluginModules(conversationType);
        // Each plugin appears only as a label with no click handler, while the SDK's plugin board
        // calls the module's onClick when it is tapped.
        for (IPluginModule module : modules) {
            TextView label = new TextView(context);
            label.setText(module.getTitle(context));
            label.setTextColor(Color.DKGRAY);
            label.setPadding(16, 8, 16, 8);
            plugins.addView(label);
        }

        // The input area is only a text field and a send button, while the SDK's input area also
        // offers voice, emoji and a plugin board.
        LinearLayout inputBar = new LinearLayout(context);
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        inputBar.setBackgroundColor(Color.WHITE);
        inputView = new EditText(context);
        inputView.setHint("输入消息");
        inputBar.addView(inputView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(context);
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        inputBar.addView(sendButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(plugins, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(inputBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void sendText() {
        String text = inputView.getText().toString().trim();
        if (TextUtils.isEmpty(text) || conversationType == null || targetId == null) {
            return;
        }
        inputView.setText("");
        RongIMClient.getInstance().sendMessage(conversationType, targetId, TextMessage.obtain(text), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIMClient.getInstance().addChangeListener(changeListener);
        if (conversationType != null) {
            RongIMClient.getInstance().setOpenConversation(conversationType, targetId);
        }
        refresh();
    }

    @Override
    public void onPause() {
        RongIMClient.getInstance().removeChangeListener(changeListener);
        RongIMClient.getInstance().setOpenConversation(null, null);
        super.onPause();
    }

    private void refresh() {
        if (adapter == null || conversationType == null) {
            return;
        }
        Conversation conversation = RongIMClient.getInstance().getConversation(conversationType, targetId);
        adapter.setMessages(conversation == null ? Collections.<Message>emptyList() : conversation.getMessages());
        if (conversation != null) {
            RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
        }
    }
}
