/*
 * Robolectric tests of the bank card list, run against the test server through WalletTestCase
 * helpers. One test lists two cards, deletes one through the long-press dialog, then adds one
 * through AddAccountActivity and its bank picker. It checks both the screen and the server's card
 * list. The other test shows that, in choice mode, a long press opens the delete dialog rather
 * than picking the card.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountActivityTest extends WalletTestCase {

    /**
     * Joins a row's bank, name and card number with single spaces. The position is a child index,
     * so it is valid only for rows currently laid out.
     */
    private static String row(ListView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.txtBank)).getText() + " " + ((TextView) row.findViewById(R.id.txtRealname)).getText()
                + " " + ((TextView) row.findViewById(R.id.txtCardNumber)).getText();
    }

    @Test
    public void listsDeletesAndAddsTheUsersCards() throws Exception {
        signIn("13800000001");
        addCard("小红", "ICBC", "6222000011112222");
        addCard("小红", "BOC", "6013820000000001");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ListView cards = account.findViewById(R.id.listView);
        // The list fills asynchronously, so the test waits for the rows to appear before reading
        // them.
        waitFor(() -> cards.getChildCount() == 2);
        // The stored bank code is shown as the bank's full name in the row.
        assertEquals("中国工商银行 小红 6222000011112222", row(cards, 0));
        assertEquals("中国银行 小红 6013820000000001", row(cards, 1));

        // Long-pressing a row opens a confirm dialog. Its confirm button deletes that card.
        cards.getChildAt(0).performLongClick();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm));
        waitFor(() -> "删除成功".equals(latestMessage()) && cards.getChildCount() == 1);
        assertEquals("中国银行 小红 6013820000000001", row(cards, 0));
        // The server's own card list must also have shrunk, not just the screen.
        assertEquals(1, call(R.string.app_bankCards_url, null).getJSONArray("data").length());

        tap(account.findViewById(R.id.txtAdd));
        // txtAdd starts AddAccountActivity for a result. The captured intent is used to build the
        // form and, later, to return its result.
        ShadowActivity.IntentForResult add = shadowOf(account).getNextStartedActivityForResult();
        AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class, add.intent).setup().get();
        tap(form.findViewById(R.id.txtBank));
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView banks = picker.findViewById(R.id.listView);
        // The picker's adapter holds 7 banks. The wait also needs more than one laid-out row,
        // because row 1 is clicked next.
        waitFor(() -> banks.getAdapter().getCount() == 7 && banks.getChildCount() > 1);
        assertEquals("中国农业银行", ((TextView) banks.getChildAt(1).findViewById(R.id.txtBank)).getText().toString());
        banks.performItemClick(banks.getChildAt(1), 1, 1);
        assertEquals("中国农业银行", ((TextView) form.findViewById(R.id.txtBank)).getText().toString());
        ((EditText) form.findViewById(R.id.txtRealname)).setText("小红");
        ((EditText) form.findViewById(R.id.txtCardNumber)).setText("6228480000000000");
        tap(form.findViewById(R.id.btnAdd));
        waitFor(() -> "提交成功".equals(latestMessage()));
        // A successful submit finishes the form.
        assertTrue(form.isFinishing());

        // Passes the form's result code and intent back to the list by hand. On this, the list
        // reloads and shows the new card as its second row.
        shadowOf(account).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor(() -> cards.getChildCount() == 2);
        assertEquals("中国农业银行 小红 6228480000000000", row(cards, 1));
        assertEquals(2, call(R.string.app_bankCards_url, null).getJSONArray("data").length());
    }

    /**
     * With the "choice" extra, a tap on a row selects the card. This test checks that a held press
     * is treated as a long press and not as a selection.
     */
    @Test
    public void aLongPressWhileChoosingACardOnlyAsksToDeleteIt() throws Exception {
        signIn("13800000001");
        addCard("小红", "ICBC", "6222000011112222");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, new Intent().putExtra("choice", true)).setup().get();
        ListView cards = account.findViewById(R.id.listView);
        waitFor(() -> cards.getChildCount() == 1);
        float x = cards.getWidth() / 2f;
        // Half of the first row's bottom edge, which is the row's middle when the row starts at
        // the list's top.
        float y = cards.getChildAt(0).getBottom() / 2f;
        long down = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Real touch events, held for twice the long-press timeout, let the ListView's own
        // long-press detection fire rather than calling performLongClick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
        cards.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The activity stays open, so the press was not taken as choosing the card.
        assertFalse(account.isFinishing());
    }
}
