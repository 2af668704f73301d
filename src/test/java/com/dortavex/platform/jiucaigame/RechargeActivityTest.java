/*
 * Drives the recharge screen against the stub server started by ServerTestCase. A signed-in user
 * picks WeChat or Alipay, types an amount and taps next. The tests then check the request each
 * payment SDK receives, the screen's result, and the balance read back through WalletTestCase. A
 * third test walks the refusals for a missing user, a zero amount and an order the server rejects.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RechargeActivityTest extends WalletTestCase {

    /**
     * Sets the pay label straight into the field instead of going through the pay-method dialog,
     * so the caller picks the channel by its label. The tap on next starts the order, and the
     * activity is returned while that request may still be running.
     */
    private RechargeActivity recharge(String pay, String amount) {
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        ((TextView) recharge.findViewById(R.id.txtPay)).setText(pay);
        ((EditText) recharge.findViewById(R.id.txtMoney)).setText(amount);
        tap(recharge.findViewById(R.id.btnNext));
        return recharge;
    }

    @Test
    public void handsTheOrderToTheChosenPayAppAndTheUnpaidOrderLeavesTheBalance() throws Exception {
        signIn("13800000001");
        // lastReq is static and outlives a test, so it is cleared first; the checks below then see
        // only this order's request.
        WXAPIFactory.lastReq = null;
        RechargeActivity weixin = recharge("微信", "12.5");
        // Finishing with RESULT_OK marks the hand-off to the pay app, not a payment: the balance
        // check at the end shows that no money arrived.
        waitFor(weixin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(weixin).getResultCode());
        PayReq req = WXAPIFactory.lastReq;
        assertEquals("wx00000000000000aa", req.appId);
        assertEquals("1900000109", req.partnerId);
        assertTrue(req.prepayId.startsWith("wx"));
        assertEquals("Sign=WXPay", req.packageValue);
        assertNotNull(req.nonceStr);
        assertNotNull(req.timeStamp);
        assertEquals(32, req.sign.length());

        // Cleared for the same reason as lastReq: the field is static and would otherwise still
        // hold an earlier test's order.
        PayTask.lastOrderInfo = null;
        RechargeActivity alipay = recharge("支付宝", "3");
        waitFor(alipay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(alipay).getResultCode());
        // The amount goes out with two decimals: the typed 3 becomes total_fee="3.00".
        assertTrue(PayTask.lastOrderInfo.contains("total_fee=\"3.00\""));
        // Neither order was paid, so the balance stays at the 100.00 this user has after sign-in.
        assertEquals("100.00", balance());
    }

    @Test
    public void thePayMethodDialogChoosesAlipay() throws Exception {
        signIn("13800000001");
        PayTask.lastOrderInfo = null;
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // Tapping the pay field opens the method dialog; choosing the Alipay row writes its label
        // into the field and dismisses the dialog.
        tap(recharge.findViewById(R.id.txtPay));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.lytAlipay));
        assertEquals("支付宝", ((TextView) recharge.findViewById(R.id.txtPay)).getText().toString());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        ((EditText) recharge.findViewById(R.id.txtMoney)).setText("5");
        tap(recharge.findViewById(R.id.btnNext));
        waitFor(recharge::isFinishing);
        // The server's Alipay order, signed for its partner; the stand-in answers it as cancelled.
        assertTrue(PayTask.lastOrderInfo.startsWith("partner=\"2088000000000001\""));
        assertTrue(PayTask.lastOrderInfo.contains("total_fee=\"5.00\""));
        // Declining the payment leaves the balance untouched.
        assertEquals("100.00", balance());
    }

    @Test
    public void checksTheUserTheAmountAndTheOrder() throws Exception {
        // There is no signIn here, so no user_id is stored and the screen refuses before it looks
        // at the amount.
        RechargeActivity recharge = recharge("微信", "1");
        assertEquals("身份失败，请重新登陆", latestMessage());

        // A bare user_id with no session key passes the local user check, which lets the amount
        // rule be reached.
        MySharedPreferences preferences = new MySharedPreferences(recharge);
        preferences.putString("user_id", "1");
        preferences.commit();
        EditText money = recharge.findViewById(R.id.txtMoney);
        // Zero is rejected on the tap itself, before any request.
        money.setText("0");
        tap(recharge.findViewById(R.id.btnNext));
        assertEquals("请认真输入金额", latestMessage());

        // A session the server does not know: it refuses the order.
        money.setText("12.345");
        // The field keeps at most two decimals and drops the third digit rather than rounding:
        // 12.345 stays 12.34, not 12.35.
        assertEquals("12.34", money.getText().toString());
        tap(recharge.findViewById(R.id.btnNext));
        // The refusal arrives from a worker thread, so the test polls for the failure message; the
        // screen then stays open for another try.
        waitFor(() -> "充值失败".equals(latestMessage()));
        assertTrue(!recharge.isFinishing());
    }
}
