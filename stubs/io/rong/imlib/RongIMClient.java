/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. The client keeps the conversations in memory, keyed by
 * (type, target id) with unread counts; message types are registered by their @MessageTag and
 * decoded through their (byte[]) constructor. Incoming messages enter through deliver(...) (called
 * by a Transport such as the backend replacement's chat relay, or by tests); sent messages are
 * stored as SEND and handed to the Transport when one is set.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.CommandMessage;
import io.rong.message.TextMessage;

import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RongIMClient {

    /**
     * Only four codes here, none with a number; the RongCloud SDK's ErrorCode has many more
     * values, each with a numeric code.
     */
    public enum ErrorCode {
        UNKNOWN, NOT_CONNECTED, MESSAGE_TYPE_NOT_REGISTERED, INVALID_PARAMETER
    }

    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        /** left = how many messages of the same batch are still to come. */
        boolean onReceived(Message message, int left);
    }

    /** Carries messages to and from other users (the chat relay); optional. */
    public interface Transport {
        /** Resolves a connect token to the user's chat id; null if the token is refused. */
        String connect(String token) throws Exception;

        /** Starts handing the connected user's messages to deliver(...). */
        void receive(String userId);

        void send(Message message) throws Exception;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final RongIMClient INSTANCE = new RongIMClient();

    private final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<String, Class<? extends MessageContent>>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<Runnable>();
    private OnReceiveMessageListener receiveMessageListener;
    private Transport transport;
    private String currentUserId;
    private String openConversationKey;

    private RongIMClient() {
        registerMessageType(TextMessage.class);
        registerMessageType(CommandMessage.class);
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    // ---- set-up --------------------------------------------------------------------------

    public synchronized void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        messageTypes.put(tag.value(), type);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        INSTANCE.receiveMessageListener = listener;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * Connects with the token of the signed-in user. The Transport resolves the token to the user's
     * chat id; without one the client works locally and takes the token itself as the id.
     */
    public void connect(final String token, final ResultCallback<String> callback) {
        if (token == null || token.length() == 0) {
            postResult(callback, null, ErrorCode.INVALID_PARAMETER);
            return;
        }
        final Transport t = transport;
        // With no Transport, any non-empty token is accepted and becomes the user id. The
        // RongCloud SDK checks the token with its server and reports a refused token through
        // onTokenIncorrect of its ConnectCallback.
        if (t == null) {
            signIn(token);
            postResult(callback, token, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = null;
                try {
                    userId = t.connect(token);
                } catch (Exception e) {
                    userId = null;
                }
                if (userId == null) {
                    postResult(callback, null, ErrorCode.NOT_CONNECTED);
                } else {
                    signIn(userId);
                    t.receive(userId);
                    postResult(callback, userId, null);
                }
            }
        }, "rong-connect").start();
    }

    /** The conversations are the signed-in user's: another user starts with none. */
    private void signIn(String userId) {
        boolean other;
        synchronized (this) {
            other = !userId.equals(currentUserId);
            currentUserId = userId;
            if (other) {
                conversations.clear();
            }
        }
        if (other) {
            notifyChanged();
        }
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    // ---- messages ------------------------------------------------------------------------

    /** The objectName under which a content class is registered. */
    public static String getObjectName(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        return tag == null ? null : tag.value();
    }

    /** Decodes the bytes of a registered type through its (byte[]) constructor; null if unknown. */
    public synchronized MessageContent decode(String objectName, byte[] data) {
        Class<? extends MessageContent> type = messageTypes.get(objectName);
        if (type == null) {
            return null;
        }
        try {
            Constructor<? extends MessageContent> ctor = type.getConstructor(byte[].class);
            return ctor.newInstance((Object) data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A message from another user arrives: the receive listener sees it first, then it is stored
     * (as its @MessageTag says) with the raw bytes it came as.
     */
    public Message deliver(Conversation.ConversationType type, String targetId, String senderUserId,
                           String objectName, byte[] data, long sentTime) {
        MessageContent content = decode(objectName, data);
        Message message = new Message(type, targetId, senderUserId, objectName, content, data,
                Message.MessageDirection.RECEIVE, sentTime);
        OnReceiveMessageListener listener = receiveMessageListener;
        if (listener != null) {
            // In this stub, left is always 0 because each message is handed over on its own. The
            // SDK counts left down through a batch, such as messages received while offline.
            listener.onReceived(message, 0);
        }
        if (content != null) {
            int flag = content.getClass().getAnnotation(MessageTag.class).flag();
            if ((flag & MessageTag.ISPERSISTED) != 0) {
                String key = key(type, targetId);
                boolean counted = (flag & MessageTag.ISCOUNTED) != 0 && !key.equals(openConversationKey);
                obtainConversation(type, targetId).addMessage(message, counted);
                notifyChanged();
            }
        }
        return message;
    }

    /** Same as deliver with the JSON text of the content. */
    public Message deliver(Conversation.ConversationType type, String targetId, String senderUserId,
                           String objectName, String json) {
        return deliver(type, targetId, senderUserId, objectName, json.getBytes(UTF8), System.currentTimeMillis());
    }

    /** Sends a message: stored as SEND, then handed to the Transport when there is one. */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            final ResultCallback<Message> callback) {
        String objectName = getObjectName(content.getClass());
        if (objectName == null || !messageTypes.containsKey(objectName)) {
            postResult(callback, null, ErrorCode.MESSAGE_TYPE_NOT_REGISTERED);
            return;
        }
        final Message message = new Message(type, targetId, currentUserId, objectName, content, content.encode(),
                Message.MessageDirection.SEND, System.currentTimeMillis());
        int flag = content.getClass().getAnnotation(MessageTag.class).flag();
        if ((flag & MessageTag.ISPERSISTED) != 0) {
            obtainConversation(type, targetId).addMessage(message, false);
            notifyChanged();
        }
        final Transport t = transport;
        if (t == null) {
            postResult(callback, message, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    t.send(message);
                    postResult(callback, message, null);
                } catch (Exception e) {
                    postResult(callback, null, ErrorCode.NOT_CONNECTED);
                }
            }
        }, "rong-send").start();
    }

    // ---- conversations -------------------------------------------------------------------

    /** The conversations, latest first. */
    public synchronized List<Conversation> getConversationList(Conversation.ConversationType... types) {
        List<Conversation.ConversationType> wanted = types == null || types.length == 0 ? null : Arrays.asList(types);
        List<Conversation> list = new ArrayList<Conversation>();
        for (Conversation conversation : conversations.values()) {
            if (wanted == null || wanted.contains(conversation.getConversationType())) {
                list.add(conversation);
            }
        }
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                long d = b.getSentTime() - a.getSentTime();
                return d > 0 ? 1 : d < 0 ? -1 : 0;
            }
        });
        return list;
    }

    public synchronized Conversation getConversation(Conversation.ConversationType type, String targetId) {
        return conversations.get(key(type, targetId));
    }

    public synchronized Conversation obtainConversation(Conversation.ConversationType type, String targetId) {
        String key = key(type, targetId);
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new Conversation(type, targetId);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    public boolean removeConversation(Conversation.ConversationType type, String targetId) {
        boolean removed;
        synchronized (this) {
            removed = conversations.remove(key(type, targetId)) != null;
        }
        if (removed) {
            notifyChanged();
        }
        return removed;
    }

    /** Removes every conversation of the given types; answers at once. */
    public void clearConversations(ResultCallback callback, Conversation.ConversationType... types) {
        List<Conversation.ConversationType> wanted = Arrays.asList(types);
        synchronized (this) {
            for (java.util.Iterator<Conversation> it = conversations.values().iterator(); it.hasNext(); ) {
                if (wanted.contains(it.next().getConversationType())) {
                    it.remove();
                }
            }
        }
        notifyChanged();
        if (callback != null) {
            callback.onSuccess(Boolean.TRUE);
        }
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        Conversation conversation = getConversation(type, targetId);
        if (conversation != null && conversation.getUnreadMessageCount() > 0) {
            conversation.clearUnreadCount();
            notifyChanged();
        }
    }

    public synchronized int getTotalUnreadCount() {
        int total = 0;
        for (Conversation conversation : conversations.values()) {
            total += conversation.getUnreadMessageCount();
        }
        return total;
    }

    /** The conversation on screen (its messages count as read); null when none is. */
    public synchronized void setOpenConversation(Conversation.ConversationType type, String targetId) {
        openConversationKey = type == null ? null : key(type, targetId);
    }

    // ---- change listeners ----------------------------------------------------------------

    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private void notifyChanged() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (Runnable listener : changeListeners) {
                    listener.run();
                }
            }
        });
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.getName() + "/" + targetId;
    }

    @SuppressWarnings("unchecked")
    private static void postResult(final ResultCallback callback, final Object value, final ErrorCode error) {
        if (callback == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(value);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
