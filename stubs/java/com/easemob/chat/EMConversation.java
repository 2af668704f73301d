// Stand-in for the Easemob chat SDK: a conversation of the signed-in user with one peer, as read at
// one moment (its last message and how many messages are unread).
package com.easemob.chat;

public class EMConversation {

    private final String peer;
    private final String lastMessage;
    private final long lastMessageTime;
    private final int unreadCount;

    EMConversation(String peer, String lastMessage, long lastMessageTime, int unreadCount) {
        this.peer = peer;
        this.lastMessage = lastMessage;
        this.lastMessageTime = lastMessageTime;
        this.unreadCount = unreadCount;
    }

    public String getPeer() {
        return peer;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /** Milliseconds since the epoch. */
    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
