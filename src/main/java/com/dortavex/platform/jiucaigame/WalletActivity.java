/*
 * Shows the user's wallet balance and links to related screens. onCreate shows the cached "money"
 * preference, "0.00" if missing, with a ￥ prefix, then calls setMyAccount. setMyAccount fetches
 * the account on a background thread and, when the body's status is 200 and it has a data object,
 * stores its amount in Money and in preferences and refreshes the text on the UI thread. The
 * change and recharge rows start their screens with request 100, and an OK result for 100 runs
 * setMyAccount again. The account and red-packet rows start plain activities.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class WalletActivity extends AppCompatActivity {
    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;

    /**
     * Balance text shared between threads: the worker thread writes it and the UI-thread runnable
     * reads it for display.
     */
    private String Money;

    private Button btnBack;
    private TextView txtRecord;
    private TextView txtMoney;
    private LinearLayout lyt_wallet_change;
    private LinearLayout lyt_wallet_account;
    private LinearLayout lyt_recharge;
    private LinearLayout lyt_hongbao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        SystemBarTintManager tintManager;
        // On API 19 and above the status and navigation bars are made translucent and the status
        // bar is tinted with the header colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = this;
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        // Showing the cached balance first means the screen has a value before the network reply
        // arrives, or when there is none.
        Money = mySharedPreferences.getString("money", "0.00");

        btnBack = (Button) findViewById(R.id.btnBack);
        txtRecord = (TextView) findViewById(R.id.txtRecord);
        txtMoney = (TextView) findViewById(R.id.txtMoney);
        lyt_wallet_change = (LinearLayout) findViewById(R.id.lyt_wallet_change);
        lyt_wallet_account = (LinearLayout) findViewById(R.id.lyt_wallet_account);
        lyt_recharge = (LinearLayout)findViewById(R.id.lyt_recharge);
        lyt_hongbao = (LinearLayout)findViewById(R.id.lyt_hongbao);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        txtMoney.setText(formatMoney(Money));
        lyt_wallet_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, MoneyActivity.class);
                // Recharge uses the same request code, so onActivityResult refreshes the balance
                // after either screen without telling them apart.
                startActivityForResult(intent, 100);
            }
        });
        lyt_wallet_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   // 跳转到我的账户界面
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, AccountActivity.class);
                startActivity(intent);
            }
        });
        lyt_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //充值
                Intent intent = new Intent();
                intent.setClass(WalletActivity.this, RechargeActivity.class);
                startActivityForResult(intent, 100);
            }
        });
        lyt_hongbao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //发红包
                Intent intent = new Intent(WalletActivity.this,MakeHongbaoActivity.class);
                startActivity(intent);
            }
        });
        setMyAccount();
    }

    /**
     * Prefixes the text as it is, with no numeric formatting: "12.5" becomes "￥12.5".
     */
    private String formatMoney(String money) {
        return "￥" + money;
    }

    private void setMyAccount() {
        // With no network nothing is fetched, and the cached balance stays on screen.
        if (myDevice.isNetworkConnected()) {
            new Thread() {
                @Override
                public void run() {
                    // The URL is the host resource followed by the accounts path resource.
                    String strJson = myHttpURLConnection.getServerReturnString(
                            getString(R.string.app_host_aip_url).concat(getString(R.string.app_accounts_url)), null);

                    if (strJson != null && !strJson.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(strJson);
                            int status = jsonObject.getInt("status");
                            // Compares the "status" field of the JSON body, not the HTTP response
                            // code, with 200.
                            if (status == HttpURLConnection.HTTP_OK) {
                                if (jsonObject.has("data")) {
                                    // "data" is read as a string and parsed again, so it must hold
                                    // a JSON object; "amount" is then required.
                                    JSONObject jsonData = new JSONObject(jsonObject.getString("data"));
                                    final String amount = jsonData.getString("amount");
                                    Money = amount;
                                    mySharedPreferences.putString("money", amount);
                                    // The new amount is committed so the next launch shows it as
                                    // the cached value.
                                    mySharedPreferences.commit();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtMoney.setText(formatMoney(Money));
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            // A parse failure or a missing "status" or "amount" is only logged,
                            // and the shown balance keeps its previous value.
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // A successful return from the change or recharge screen re-fetches the balance
                // from the server.
                setMyAccount();
            }
        }
    }
}
