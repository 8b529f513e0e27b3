/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: a small working
 * replacement written from the app's calls. A conversation with one user or group: its
 * messages in order and the count of unread ones.
 */
package io.rong.imlib.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Conversation {
    public enum ConversationType {
        PRIVATE("private"), GROUP("group"), SYSTEM("system"), PUBLIC_SERVICE("public_service");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The type whose name is given (as in a conversation URI), or null. */
        public static ConversationType fromName(String name) {
            for (ConversationType type : values()) {
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private final List<Message> messages = new ArrayList<Message>();
    private int unreadMessageCount;

    public Conversation(ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public synchronized List<Message> getMessages() {
        return Collections.unmodifiableList(new ArrayList<Message>(messages));
    }

    /**
     * Gives the whole Message, unlike the RongCloud SDK's Conversation.getLatestMessage, which
     * gives only the MessageContent.
     */
    public synchronized Message getLatestMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized long getSentTime() {
        Message latest = getLatestMessage();
        return latest == null ? 0 : latest.getSentTime();
    }

    public synchronized int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public synchronized void addMessage(Message message, boolean counted) {
        messages.add(message);
        if (counted) {
            unreadMessageCount++;
        }
    }

    public synchronized void clearUnreadCount() {
        unreadMessageCount = 0;
    }

}
