package com.dortavex.platform.jiucaigame;

import android.view.View;

import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The wallet screens' tests: reads and changes the signed-in user's money and cards on the server
 * stand-in, beside the screens under test.
 */
public abstract class WalletTestCase extends ServerTestCase {

    /** A user's tap: the view must be shown and enabled. */
    protected static void tap(View view) {
        shadowOf(view).checkedPerformClick();
    }

    protected static JSONObject call(int url, JSONObject body) throws Exception {
        MyHttpURLConnection connection = new MyHttpURLConnection(RuntimeEnvironment.getApplication());
        String address = RuntimeEnvironment.getApplication().getString(R.string.app_host_aip_url)
                + RuntimeEnvironment.getApplication().getString(url);
        return new JSONObject(body == null ? connection.getServerReturnString(address, null)
                : connection.postServerReturnString(address, body));
    }

    protected static String balance() throws Exception {
        return call(R.string.app_accounts_url, null).getJSONObject("data").getString("amount");
    }

    /** Adds a card to the signed-in user and returns its id. */
    protected static String addCard(String realname, String bank, String number) throws Exception {
        return call(R.string.app_bankCards_add_url, new JSONObject().put("realname", realname)
                .put("bank", bank).put("card_number", number)).getJSONObject("data").getString("id");
    }

    protected static void withdraw(String amount, String cardId) throws Exception {
        call(R.string.app_withdraw_url, new JSONObject().put("amount", amount).put("bank_card_id", cardId));
    }
}
