/*
 * The wiring runs once: init must be called before connect, and it registers the single instance
 * with EventBus so onEvent receives events from anywhere in the app. The chat SDK then drives
 * everything it set up, such as message decoding and drawing, user and group lookups, taps on
 * conversations and incoming commands, without further calls from here. connect is separate from
 * init so it can run again after each login. Its success event and the removal result are reported
 * only through EventBus.
 */
package com.calbelio.decorationmate.app.android.chat;

import android.content.Context;
import android.content.Intent;

import com.calbelio.decorationmate.app.android.chat.message.AlyMsg;
import com.calbelio.decorationmate.app.android.chat.message.ApprovalMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.CheckInMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.CkinMsg;
import com.calbelio.decorationmate.app.android.chat.message.CompanyNoticeMsg;
import com.calbelio.decorationmate.app.android.chat.message.CompanyNoticeMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.ConversationBehaviorHandler;
import com.calbelio.decorationmate.app.android.chat.message.JoinMsg;
import com.calbelio.decorationmate.app.android.chat.message.JoinMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.PrjAtchMsg;
import com.calbelio.decorationmate.app.android.chat.message.PrjAtchMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.PrjAudMsg;
import com.calbelio.decorationmate.app.android.chat.message.PrjImgMsg;
import com.calbelio.decorationmate.app.android.chat.message.PrjPersMsg;
import com.calbelio.decorationmate.app.android.chat.message.PrjRcdMsg;
import com.calbelio.decorationmate.app.android.chat.message.PrjSmtMsg;
import com.calbelio.decorationmate.app.android.chat.message.PrjStatMsg;
import com.calbelio.decorationmate.app.android.chat.message.PrjTxtMsg;
import com.calbelio.decorationmate.app.android.chat.message.ProjectAuditMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.ProjectImageMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.ProjectPersonMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.ProjectRecordMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.ProjectStatusMessageProvider;
import com.calbelio.decorationmate.app.android.chat.message.ProjectSubmitMsgProvider;
import com.calbelio.decorationmate.app.android.chat.message.ProjectTextMessageProvider;
import com.calbelio.decorationmate.app.android.chat.message.SystemNoticeMessageProvider;
import com.calbelio.decorationmate.app.android.chat.message.SystemNoticeMsg;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.AppLogger;

import io.rong.imkit.RongIM;
import io.rong.imlib.RelayTransport;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

/**
 * Wires the chat SDK once for the process: the app's message types and their providers, the user
 * and group info providers, the conversation behaviour, the command listener and the extension
 * module without the file plugin; each change of the conversations is broadcast as SET_UNREAD_COUNT
 * (for the tab badge). connect() signs the logged-in user in and posts
 * LOGIN_RONG_CLOUD_SUCCESS; a REMOVE_CONVERSATION_ITEM event (a JSONArray of group ids) removes
 * those group conversations and posts REMOVE_CONVERSATION_ITEM_SUCCESS.
 */
public final class ChatSetup {
    /**
     * Non-null means the one-time wiring has finished. It is also the object subscribed to
     * EventBus.
     */
    private static ChatSetup instance;

    private ChatSetup() {
    }

    /**
     * The SDK's own init runs on every call, before the check; everything after it runs only the
     * first time. The method is synchronized, so two threads cannot both pass the null check and
     * register twice.
     */
    public static synchronized void init(Context context) {
        RongIM.init(context);
        if (instance != null) {
            return;
        }
        // The transport is set on the client before any listener or type is registered.
        RongIMClient.getInstance().setTransport(new RelayTransport());
        // a change of the conversations may change the unread count: the main screen's
        // EventBroadcastReceiver turns this broadcast into SET_UNREAD_COUNT for the tab badge
        RongIMClient.getInstance().addChangeListener(new Runnable() {
            @Override
            public void run() {
                RongIM.getApplicationContext().sendBroadcast(new Intent(Event.SET_UNREAD_COUNT));
            }
        });

        // Each app message class is registered with the SDK here, and each provider below is
        // registered as a message template. Adding a message type means adding both a class here
        // and a provider below.
        RongIM.registerMessageType(AlyMsg.class);
        RongIM.registerMessageType(CkinMsg.class);
        RongIM.registerMessageType(CompanyNoticeMsg.class);
        RongIM.registerMessageType(JoinMsg.class);
        RongIM.registerMessageType(PrjAtchMsg.class);
        RongIM.registerMessageType(PrjAudMsg.class);
        RongIM.registerMessageType(PrjImgMsg.class);
        RongIM.registerMessageType(PrjPersMsg.class);
        RongIM.registerMessageType(PrjRcdMsg.class);
        RongIM.registerMessageType(PrjSmtMsg.class);
        RongIM.registerMessageType(PrjStatMsg.class);
        RongIM.registerMessageType(PrjTxtMsg.class);
        RongIM.registerMessageType(SystemNoticeMsg.class);

        RongIM.registerMessageTemplate(new ApprovalMsgProvider());
        RongIM.registerMessageTemplate(new CheckInMsgProvider());
        RongIM.registerMessageTemplate(new CompanyNoticeMsgProvider());
        RongIM.registerMessageTemplate(new JoinMsgProvider());
        RongIM.registerMessageTemplate(new PrjAtchMsgProvider());
        RongIM.registerMessageTemplate(new ProjectAuditMsgProvider());
        RongIM.registerMessageTemplate(new ProjectImageMsgProvider());
        RongIM.registerMessageTemplate(new ProjectPersonMsgProvider());
        RongIM.registerMessageTemplate(new ProjectRecordMsgProvider());
        RongIM.registerMessageTemplate(new ProjectSubmitMsgProvider());
        RongIM.registerMessageTemplate(new ProjectStatusMessageProvider());
        RongIM.registerMessageTemplate(new ProjectTextMessageProvider());
        RongIM.registerMessageTemplate(new SystemNoticeMessageProvider());

        // These handlers replace any earlier ones set on the SDK, so only one of each is active
        // for the process.
        RongIM.setUserInfoProvider(new UserInfoProviderImpl());
        RongIM.setGroupInfoProvider(new GroupInfoProviderImpl());
        RongIM.setConversationBehaviorListener(new ConversationBehaviorHandler());
        RongIM.setOnReceiveMessageListener(new CommandMessageListener());
        RongIM.setExtensionModule(new FilteredExtensionModule());

        // The instance is assigned last. If any registration above throws, instance stays null,
        // and the next init runs the whole wiring again.
        instance = new ChatSetup();
        // Without this registration, REMOVE_CONVERSATION_ITEM events would reach no one.
        EventBus.getDefault().register(instance);
    }

    /** Signs the logged-in user in to chat with the login's ry_token. */
    public static void connect() {
        LoginResult loginResult = AppCache.getLoginResult();
        // Without a login or a token nothing happens and no event is posted, so code waiting for
        // LOGIN_RONG_CLOUD_SUCCESS is not told either way.
        if (loginResult == null || loginResult.getRy_token() == null) {
            return;
        }
        RongIM.connect(loginResult.getRy_token(), new RongIMClient.ResultCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                EventBus.getDefault().post(new Event(Event.LOGIN_RONG_CLOUD_SUCCESS));
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // A failure is only logged; no event is posted and no retry is made here.
                AppLogger.logInfo("chat connect failed: " + errorCode);
            }
        });
    }

    /**
     * EventBus delivers every posted Event here, on the posting thread, so the name and the data
     * type are both checked before anything is removed.
     */
    @Subscribe
    public void onEvent(Event event) {
        if (Event.REMOVE_CONVERSATION_ITEM.equals(event.getName()) && event.getData() instanceof JSONArray) {
            JSONArray groupIds = (JSONArray) event.getData();
            for (int i = 0; i < groupIds.length(); i++) {
                // An entry that is missing is skipped. A number is turned into its text, so [101,
                // "102"] removes groups "101" and "102".
                String groupId = groupIds.optString(i, null);
                if (groupId != null) {
                    RongIMClient.getInstance().removeConversation(Conversation.ConversationType.GROUP, groupId);
                }
            }
            // Posted after the loop whatever the array held, even when it was empty or every entry
            // was skipped.
            EventBus.getDefault().post(new Event(Event.REMOVE_CONVERSATION_ITEM_SUCCESS));
        }
    }
}
