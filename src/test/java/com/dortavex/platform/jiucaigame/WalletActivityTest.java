/*
 * Checks the balance and rows of WalletActivity. It shows the cached amount first, then the
 * server's, and each row starts its own screen. A result from the change screen reloads the
 * balance, which is then cached for the next opening. 30 of the 100.00 balance is withdrawn
 * through the API helpers, so the reload reads 70.00.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WalletActivityTest extends WalletTestCase {

    @Test
    public void showsTheCachedBalanceThenTheServersOpensItsRowsAndReloadsOnResult() throws Exception {
        signIn("13800000001");
        // Nothing is cached yet for this user, so the first text is ￥0.00.
        WalletActivity wallet = openShowing("￥0.00");
        TextView money = wallet.findViewById(R.id.txtMoney);
        waitFor(() -> money.getText().toString().equals("￥100.00"));

        ShadowActivity shadow = shadowOf(wallet);
        int[] rows = {R.id.lyt_wallet_change, R.id.lyt_wallet_account, R.id.lyt_recharge, R.id.lyt_hongbao};
        Class<?>[] screens = {MoneyActivity.class, AccountActivity.class, RechargeActivity.class, MakeHongbaoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(wallet.findViewById(rows[i]));
            // getNextStartedActivity consumes each intent, so every tap is matched with the screen
            // it started.
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        withdraw("30", addCard("小红", "ICBC", "6222000011112222"));
        tap(wallet.findViewById(R.id.lyt_wallet_change));
        // Returning RESULT_OK from the change screen triggers the reload.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> money.getText().toString().equals("￥70.00"));
        // A fresh screen shows ￥70.00 before the server answers, so the reload also updated the
        // cache.
        openShowing("￥70.00");
    }

    private WalletActivity openShowing(String cached) {
        // The server stand-in answers nothing while the test holds it, so the first text is the cache's.
        synchronized (server) {
            WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
            assertEquals(cached, ((TextView) wallet.findViewById(R.id.txtMoney)).getText().toString());
            return wallet;
        }
    }
}
