/*
 * Walks the add-card form through its refusals in order: no bank chosen, a blank field, then a
 * number the server rejects. After the last refusal, the form must stay open with the add button
 * enabled again.
 */
package com.dortavex.platform.jiucaigame;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AddAccountActivityTest extends WalletTestCase {

    @Test
    public void asksForABankAndFilledFieldsAndKeepsTheFormWhenRefused() throws Exception {
        signIn("13800000003");
        AddAccountActivity form = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        EditText realname = form.findViewById(R.id.txtRealname);
        EditText number = form.findViewById(R.id.txtCardNumber);
        realname.setText("老王");
        number.setText("6222000011112222");
        tap(form.findViewById(R.id.btnAdd));
        // With both fields filled, the missing bank is still reported first, before any request is
        // sent.
        assertEquals("请选择银行", latestMessage());

        tap(form.findViewById(R.id.txtBank));
        ListView banks = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        waitFor(() -> banks.getChildCount() > 0);
        banks.performItemClick(banks.getChildAt(0), 0, 0);
        // A name of only a space counts as unfilled.
        realname.setText(" ");
        tap(form.findViewById(R.id.btnAdd));
        assertEquals("请认真填写", latestMessage());

        // The server takes 12 to 19 digits only.
        realname.setText("老王");
        // 11 digits pass the form's own checks and reach the server, which refuses them.
        number.setText("62220000111");
        tap(form.findViewById(R.id.btnAdd));
        waitFor(() -> "提交失败".equals(latestMessage()));
        // After a refusal, the button is enabled again so the user can fix the number and
        // resubmit.
        assertTrue(form.findViewById(R.id.btnAdd).isEnabled());
        assertFalse(form.isFinishing());
    }
}
