/*
 * Builds the message tab page: a LinearLayout that inflates its own layout and refreshes the
 * conversation list once, when it is built. Each constructor stores the context before calling
 * initView, because inflation uses it.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dortavex.platform.jiucaigame.chat.widget.EaseConversationList;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;

public class HomeContentMessage extends LinearLayout {

    private LayoutInflater layoutInflater;
    private MySharedPreferences mySharedPreferences;

    private Context context;

    public HomeContentMessage(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public HomeContentMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public HomeContentMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        layoutInflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById below can reach them.
        layoutInflater.inflate(R.layout.content_home_message, this, true);

        EaseConversationList conversationListView = (EaseConversationList) findViewById(R.id.list);
        // This is the only place the list is refreshed.
        conversationListView.refresh();
    }

}
