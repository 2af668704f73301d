/*
 * Checks the conversation list on Home's message page. A first Home start signs the user in to the
 * chat SDK, and messages are then fed into EMChatManager. A second Home start lists one row per
 * peer, newest conversation first, with a message count and the latest text.
 */
package com.dortavex.platform.jiucaigame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class HomeContentMessageTest extends ServerTestCase {

    /** Signs in as this phone and starts Home, which signs in to the chat cloud; returns the chat user. */
    private String startHomeSignedInToChat(String phone) throws Exception {
        // Home performs the chat login. The helper waits until the SDK's private currentUser
        // matches, so messages received afterwards belong to this user.
        String chatUser = signIn(phone).getString("huanxin_user_id");
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> chatUser.equals(ReflectionHelpers.getField(EMChatManager.getInstance(), "currentUser")));
        return chatUser;
    }

    /** The next start of Home: its message page lists what the chat cloud holds for this user. */
    private ListView messages() {
        // A fresh Home is built so its message page loads conversations as they stand now;
        // radioButton3 selects that page.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.radioButton3).performClick();
        return home.findViewById(R.id.list);
    }

    private static String line(ListView list, int position, int id) {
        // Rows are bound with a null convertView; text1 holds the peer and its count, and text2
        // holds the last message.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theConversationsOfTheSignedInUserShowNewestFirst() throws Exception {
        startHomeSignedInToChat("13900000101");
        EMChatManager chat = EMChatManager.getInstance();
        // hx1's messages arrive out of time order. Its row must show the one at 2000 and count 2,
        // while hx2 at 3000 sorts first.
        chat.receiveMessage("hx1", "在吗", 1000L);
        chat.receiveMessage("hx2", "晚上好", 3000L);
        chat.receiveMessage("hx1", "红包收到了", 2000L);

        ListView list = messages();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("hx2 (1)", line(list, 0, android.R.id.text1));
        assertEquals("晚上好", line(list, 0, android.R.id.text2));
        assertEquals("hx1 (2)", line(list, 1, android.R.id.text1));
        assertEquals("红包收到了", line(list, 1, android.R.id.text2));
    }

    @Test
    public void aUserWithoutConversationsSeesAnEmptyList() throws Exception {
        startHomeSignedInToChat("13800000003");
        assertEquals(0, messages().getAdapter().getCount());
    }
}
