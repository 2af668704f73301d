// Stand-in for the Easemob chat SDK: the chat manager. No chat cloud is reached: login accepts any
// non-empty user and password, and the conversations of each user are held in memory for as long
// as the process lives. Received messages come in through receiveMessage.
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private static final int ERROR_INVALID_CREDENTIALS = 1;

    private static EMChatManager instance = new EMChatManager();

    /** user -> (peer -> conversation) */
    private Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
    private String currentUser;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    public void login(final String user, final String password, final EMCallBack callBack) {
        new Thread() {
            public void run() {
                if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                    callBack.onError(ERROR_INVALID_CREDENTIALS, "user name or password is empty");
                    return;
                }
                synchronized (EMChatManager.this) {
                    currentUser = user;
                    if (!conversations.containsKey(user)) {
                        conversations.put(user, new HashMap<String, EMConversation>());
                    }
                }
                callBack.onSuccess();
            }
        }.start();
    }

    /**
     * A message from peer to the signed-in user, as the chat cloud delivers it: filed under the
     * conversation with that peer and counted unread. Returns false, dropping it, when no user is
     * signed in.
     */
    public synchronized boolean receiveMessage(String peer, String text, long time) {
        if (currentUser == null || peer == null) {
            return false;
        }
        Map<String, EMConversation> userConversations = conversations.get(currentUser);
        EMConversation old = userConversations.get(peer);
        if (old == null) {
            userConversations.put(peer, new EMConversation(peer, text, time, 1));
        } else if (time >= old.getLastMessageTime()) {
            userConversations.put(peer, new EMConversation(peer, text, time, old.getUnreadCount() + 1));
        } else {
            // Delivered late: still unread, but not the last message.
            userConversations.put(peer, new EMConversation(peer, old.getLastMessage(), old.getLastMessageTime(), old.getUnreadCount() + 1));
        }
        return true;
    }

    /** The signed-in user's conversations, in no particular order; empty when no one is signed in. */
    public synchronized List<EMConversation> getConversations() {
        if (currentUser == null) {
            return new ArrayList<EMConversation>();
        }
        return new ArrayList<EMConversation>(conversations.get(currentUser).values());
    }
}
