/*
 * Drives the login screen under Robolectric against the test server that ServerTestCase provides.
 * requestCode builds a fresh LoginActivity, types a phone number and taps send, then waits until
 * the send button is hidden, which the tests take as the sign that the SMS request has finished.
 * The tests then type the code the server recorded for that number, or a different one. They
 * expect either a finished screen that starts HomeActivity and has stored session values, or a
 * failure message with nothing stored.
 */
package com.dortavex.platform.jiucaigame;

import android.view.View;
import android.widget.EditText;

import com.dortavex.platform.jiucaigame.common.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends ServerTestCase {

    private LoginActivity login;

    /**
     * Each call replaces the login field, so every assertion after it looks at the screen built
     * here.
     */
    private void requestCode(String phone) throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtPhone)).setText(phone);
        login.findViewById(R.id.btnSendSms).performClick();
        waitFor(() -> login.findViewById(R.id.btnSendSms).getVisibility() == View.GONE);
    }

    @Test
    public void signsInWithTheSmsCodeAndOpensHome() throws Exception {
        requestCode("13900000009");
        // Login stays disabled while the code field is empty, and typing the recorded code enables
        // it.
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
        ((EditText) login.findViewById(R.id.txtValidCode)).setText(server.lastCode("13900000009"));
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());

        login.findViewById(R.id.btnLogin).performClick();
        // The screen finishes only after the server has answered, so the test polls instead of
        // asserting at once.
        waitFor(() -> login.isFinishing());

        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        MySharedPreferences preferences = new MySharedPreferences(login);
        assertFalse(preferences.getString("session_key", "").isEmpty());
        assertFalse(preferences.getString("huanxin_user_id", "").isEmpty());
    }

    @Test
    public void aWrongCodeKeepsTheUserOnTheLoginScreen() throws Exception {
        requestCode("13900000008");
        ((EditText) login.findViewById(R.id.txtValidCode)).setText("000000".equals(server.lastCode("13900000008")) ? "111111" : "000000");
        login.findViewById(R.id.btnLogin).performClick();
        // The failure shows up only as a message, so the wait is on the message appearing.
        waitFor(() -> latestMessage() != null);

        assertEquals("登录失败，请检查验证码", latestMessage());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", new MySharedPreferences(login).getString("session_key", ""));
    }

    @Test
    public void anEmptyPhoneAsksForOne() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtPhone)).setText("  ");
        login.findViewById(R.id.btnSendSms).performClick();
        // No waitFor here: the prompt is expected at once, without any server call.
        assertEquals("请输入手机号", latestMessage());
    }
}
