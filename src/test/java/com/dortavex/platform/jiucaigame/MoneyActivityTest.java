/*
 * Checks that MoneyActivity shows the balance fetched from the server, opens recharge and withdraw
 * for a result, and after a withdrawal passes RESULT_OK on to its own caller and shows the lower
 * balance. The withdrawal itself is done with WalletTestCase's addCard and withdraw helpers.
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

public class MoneyActivityTest extends WalletTestCase {

    @Test
    public void showsTheServersBalanceAndPassesOnTheResultOfRechargeAndWithdraw() throws Exception {
        signIn("13800000002");
        MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class).setup().get();
        TextView txtMoney = money.findViewById(R.id.txtMoney);
        // This user starts with 20.00.
        waitFor(() -> txtMoney.getText().toString().equals("￥20.00"));

        ShadowActivity shadow = shadowOf(money);
        tap(money.findViewById(R.id.btnRecharge));
        assertEquals(RechargeActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(money.findViewById(R.id.btnWithdraw));
        ShadowActivity.IntentForResult withdraw = shadow.getNextStartedActivityForResult();
        assertEquals(WithdrawActivity.class.getName(), withdraw.intent.getComponent().getClassName());

        withdraw("5", addCard("阿明", "BOC", "6013820000000001"));
        // The withdraw screen's RESULT_OK makes MoneyActivity set RESULT_OK itself and fetch the
        // balance again.
        shadow.receiveResult(withdraw.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        waitFor(() -> txtMoney.getText().toString().equals("￥15.00"));
    }
}
