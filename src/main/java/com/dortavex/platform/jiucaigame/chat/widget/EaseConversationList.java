package com.dortavex.platform.jiucaigame.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's chat conversations, newest first. Each row shows the peer with the unread
 * count, e.g. "alice (2)", over the last message. Row data: "peer", "unread", "title", "message".
 */
public class EaseConversationList extends ListView {

    private Context context;

    public EaseConversationList(Context context) {
        super(context);
        this.context = context;
    }

    public EaseConversationList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public EaseConversationList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void refresh() {
        List<EMConversation> conversations = EMChatManager.getInstance().getConversations();
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                return Long.compare(b.getLastMessageTime(), a.getLastMessageTime());
            }
        });

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (EMConversation conversation : conversations) {
            Map<String, String> row = new HashMap<String, String>();
            int unread = conversation.getUnreadCount();
            row.put("peer", conversation.getPeer());
            row.put("unread", String.valueOf(unread));
            row.put("title", unread > 0 ? conversation.getPeer() + " (" + unread + ")" : conversation.getPeer());
            row.put("message", conversation.getLastMessage());
            rows.add(row);
        }

        setAdapter(new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "message"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
