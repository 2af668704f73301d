/*
 * Shows the user's account balance, first from the cached "money" preference (default "0.00") and
 * then refreshed from the server. setMyAccount runs the request on a background thread. On status
 * "200" with a "data" object, it stores the returned amount back into preferences and updates the
 * text on the UI thread. The recharge and withdraw buttons open other screens with request code
 * 100. When either returns RESULT_OK, this screen passes that result data on as its own result and
 * fetches the balance again.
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
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyActivity extends AppCompatActivity {
    private Button btnBack;
    private TextView txtMoney;
    private Context context;
    private Button btnRecharge;
    private Button btnWithdraw;

    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;
    /**
     * The balance is kept as text, exactly as stored or returned by the server; it is never parsed
     * as a number.
     */
    private String Money;

    private SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);//通知栏所需颜色
            //设置一个颜色给系统栏
            tintManager.setStatusBarTintEnabled(true);
        }

        context = this;

        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        // The cached value is shown at once, so the screen has a figure while the request runs; it
        // is "0.00" on first use.
        Money = mySharedPreferences.getString("money", "0.00");

        btnBack = (Button) findViewById(R.id.btnBack);
        txtMoney = (TextView) findViewById(R.id.txtMoney);
        btnRecharge = (Button) findViewById(R.id.btnRecharge);
        btnWithdraw = (Button) findViewById(R.id.btnWithdraw);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        txtMoney.setText(formatMoney(Money));

        btnRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MoneyActivity.this, RechargeActivity.class);
                // Both buttons use request code 100, so onActivityResult cannot tell recharge from
                // withdraw and handles them the same way.
                startActivityForResult(intent, 100);
            }
        });

        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MoneyActivity.this, WithdrawActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        setMyAccount();
    }

    /**
     * Adds the yuan sign only, without rounding or padding: "12.5" becomes "￥12.5".
     */
    private String formatMoney(String money) {
        return "￥" + money;
    }

    private void setMyAccount() {
        // With no network, nothing is fetched and the cached balance stays on screen.
        if (myDevice.isNetworkConnected()) {
            // The network call runs on its own thread because Android forbids network access on
            // the main thread.
            new Thread() {
                @Override
                public void run() {
                    // 规定调用URL
                    String strUrl = getString(R.string.app_host_aip_url).concat(getString(R.string.app_accounts_url));
                    // 调用接口
                    String json = myHttpURLConnection.getServerReturnString(strUrl, null);

                    // A null or empty reply is ignored and the displayed balance is left as it is.
                    if (json != null && !json.isEmpty()) {
                        try {
                            // 传入JSON数据
                            JSONObject jsonResult = new JSONObject(json);
                            // Only status 200 updates the balance. Any other status, or a missing
                            // "data", leaves the cached value unchanged.
                            if (jsonResult.getString("status").equals("200")) {
                                if (jsonResult.has("data")) {
                                    // "data" is read as a string and parsed again; if "amount" is
                                    // missing, a JSONException is thrown and caught below, so
                                    // nothing is saved.
                                    JSONObject jsonObject = new JSONObject(jsonResult.getString("data"));
                                    Money = jsonObject.getString("amount");

                                    mySharedPreferences.putString("money", Money);
                                    // Committing saves the new amount, so the next time this
                                    // screen opens it shows that amount first.
                                    mySharedPreferences.commit();

                                    // The TextView is only changed on the UI thread; the worker
                                    // thread posts the update here.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            txtMoney.setText(formatMoney(Money));
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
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
        if (resultCode == RESULT_OK && requestCode == 100) {
            // Passes the child's data up, so the screen that opened this one also gets RESULT_OK
            // after a recharge or withdrawal.
            setResult(RESULT_OK, data);
            setMyAccount();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
