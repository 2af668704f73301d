/*
 * Withdraws money for user 13800000002, whose balance is 20.00 after sign-in, through
 * WithdrawActivity. A card is chosen in AccountActivity and returned as a result, an amount is
 * typed, and the confirm dialog sends the request. One test pays out and checks the balance. The
 * other walks the refusals for a zero amount, a missing card and an amount over the balance.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WithdrawActivityTest extends WalletTestCase {

    private WithdrawActivity withdraw;

    /**
     * Types the amount and taps next; the local checks run on this tap, before any dialog.
     */
    private void next(String amount) {
        ((EditText) withdraw.findViewById(R.id.txtMoney)).setText(amount);
        tap(withdraw.findViewById(R.id.btnNext));
    }

    /**
     * The confirm dialog must be showing, and the checked tap fails if its button is hidden or
     * disabled.
     */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tap(dialog.findViewById(R.id.button_confirm));
    }

    @Test
    public void withdrawsToTheChosenCard() throws Exception {
        signIn("13800000002");
        addCard("阿明", "ICBC", "6222000011112222");
        withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();

        tap(withdraw.findViewById(R.id.txtPay));
        // Choosing a card goes through AccountActivity started for a result; its result is fed
        // back with the same request intent.
        ShadowActivity.IntentForResult choose = shadowOf(withdraw).getNextStartedActivityForResult();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, choose.intent).setup().get();
        ListView cards = account.findViewById(R.id.listView);
        // The card list loads from the server, so the test waits for the one card added above.
        waitFor(() -> cards.getChildCount() == 1);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        assertTrue(account.isFinishing());
        shadowOf(withdraw).receiveResult(choose.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        // The pay field shows the card number, a dash and the bank's display name for the code
        // ICBC.
        assertEquals("6222000011112222-中国工商银行", ((TextView) withdraw.findViewById(R.id.txtPay)).getText().toString());

        next("5.5");
        confirm();
        waitFor(() -> "提现成功".equals(latestMessage()));
        assertTrue(withdraw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).getResultCode());
        // 20.00 less 5.50 leaves 14.50.
        assertEquals("14.50", balance());
    }

    @Test
    public void checksTheAmountTheCardAndTheBalance() throws Exception {
        signIn("13800000002");
        String card = addCard("阿明", "ICBC", "6222000011112222");
        withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        next("0");
        assertEquals("最低提现额不小于0元", latestMessage());
        next("5");
        assertEquals("请选择支付方式", latestMessage());

        tap(withdraw.findViewById(R.id.txtPay));
        // The result carries the card id, number and bank-name extras the screen reads, built here
        // instead of going through AccountActivity.
        Intent chosen = new Intent().putExtra("bank_card_id", card)
                .putExtra("bank_card_number", "6222000011112222").putExtra("bank_name", "中国工商银行");
        shadowOf(withdraw).receiveResult(shadowOf(withdraw).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
        // 20.01 is one cent over the 20.00 balance; the server refuses it, next is enabled again
        // and the balance is unchanged.
        next("20.01");
        confirm();
        waitFor(() -> "提现失败".equals(latestMessage()));
        assertTrue(withdraw.findViewById(R.id.btnNext).isEnabled());
        assertFalse(withdraw.isFinishing());
        assertEquals("20.00", balance());
    }
}
