/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. RongIM is the UI side: it holds the app's message
 * providers and info providers, opens chat screens through rong://<package>/conversation/<type>
 * URIs (an intent filter on the app's conversation activity catches them) and passes everything
 * else to RongIMClient, which keeps the conversations.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class RongIM {

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    private static final RongIM INSTANCE = new RongIM();

    private static Context appContext;
    private static final List<IContainerItemProvider.MessageProvider> templates = new ArrayList<IContainerItemProvider.MessageProvider>();
    private static UserInfoProvider userInfoProvider;
    private static GroupInfoProvider groupInfoProvider;
    private static ConversationBehaviorListener conversationBehaviorListener;
    private static DefaultExtensionModule extensionModule = new DefaultExtensionModule();

    private RongIM() {
    }

    public static void init(Context context) {
        // Only keeps the application context, whereas the RongCloud SDK's init also reads the app
        // key from the manifest meta-data and starts its IM library.
        appContext = context.getApplicationContext();
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    // ---- registration ----------------------------------------------------------------------

    public static void registerMessageType(Class<? extends MessageContent> type) {
        RongIMClient.getInstance().registerMessageType(type);
    }

    /** Registers the provider that draws the content class its @ProviderTag names. */
    public static synchronized void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        if (provider.getClass().getAnnotation(ProviderTag.class) == null) {
            throw new IllegalArgumentException(provider.getClass().getName() + " has no @ProviderTag");
        }
        Class<?> type = provider.getClass().getAnnotation(ProviderTag.class).messageContent();
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).getClass().getAnnotation(ProviderTag.class).messageContent() == type) {
                templates.set(i, provider);
                return;
            }
        }
        templates.add(provider);
    }

    /** The provider registered for a content class, or null. */
    public static synchronized IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type) {
        for (IContainerItemProvider.MessageProvider provider : templates) {
            if (provider.getClass().getAnnotation(ProviderTag.class).messageContent() == type) {
                return provider;
            }
        }
        return null;
    }

    /** The position of a content class's provider among the registered ones, or -1. */
    public static synchronized int getMessageTemplateIndex(Class<? extends MessageContent> type) {
        IContainerItemProvider.MessageProvider provider = getMessageTemplate(type);
        return provider == null ? -1 : templates.indexOf(provider);
    }

    public static void setUserInfoProvider(UserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider) {
        groupInfoProvider = provider;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        conversationBehaviorListener = listener;
    }

    public static ConversationBehaviorListener getConversationBehaviorListener() {
        return conversationBehaviorListener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        RongIMClient.setOnReceiveMessageListener(listener);
    }

    /** Puts a module (e.g. one that drops plugins) in place of the default one. */
    public static void setExtensionModule(DefaultExtensionModule module) {
        extensionModule = module;
    }

    public static DefaultExtensionModule getExtensionModule() {
        return extensionModule;
    }

    public static void connect(String token, RongIMClient.ResultCallback<String> callback) {
        RongIMClient.getInstance().connect(token, callback);
    }

    // ---- info ------------------------------------------------------------------------------

    /** The user as the app's provider gives it; a bare one with the id as name without one. */
    public UserInfo getUserInfo(String userId) {
        UserInfo info = userInfoProvider == null || userId == null ? null : userInfoProvider.getUserInfo(userId);
        return info != null ? info : new UserInfo(userId, userId, null);
    }

    public Group getGroupInfo(String groupId) {
        Group group = groupInfoProvider == null || groupId == null ? null : groupInfoProvider.getGroupInfo(groupId);
        return group != null ? group : new Group(groupId, groupId, null);
    }

    /** The title of a conversation: the user's or group's name. */
    public String getConversationTitle(Conversation.ConversationType type, String targetId) {
        if (type == Conversation.ConversationType.GROUP) {
            return getGroupInfo(targetId).getName();
        }
        return getUserInfo(targetId).getName();
    }

    // ---- screens ---------------------------------------------------------------------------

    public void startPrivateChat(Context context, String targetUserId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
    }

    public void startGroupChat(Context context, String targetGroupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
    }

    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        if (context == null || targetId == null || targetId.length() == 0) {
            return;
        }
        Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title == null ? getConversationTitle(type, targetId) : title)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    public void clearConversations(RongIMClient.ResultCallback callback, Conversation.ConversationType... types) {
        RongIMClient.getInstance().clearConversations(callback, types);
    }
}
