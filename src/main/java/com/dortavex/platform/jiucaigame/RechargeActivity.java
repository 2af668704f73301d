/*
 * Lets a signed-in user pick a payment channel and enter an amount, then asks the pay server for
 * an order and hands the returned payment data to the WeChat or Alipay SDK. onCreate wires the
 * views: the channel dialog writes a label into txtPay, the amount watcher trims extra decimals
 * and gates btnNext, and btnNext checks user id, amount and network before calling WeixinOrder or
 * AlipayOrder. Both order methods post on a background thread and parse the reply. On success they
 * start a second thread for the SDK call. They come back to the UI thread either to show a failure
 * dialog or to finish with RESULT_OK.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomDialog;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends AppCompatActivity {

    private Button btnBack;
    /**
     * Holds the chosen channel label; its text, not a separate field, is what btnNext compares
     * against the two label strings.
     */
    private TextView txtPay;
    private TextView txtMoney;
    private Button btnClearMoney;
    private Button btnNext;

    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;
    private Context context;

    private CustomDialog customDialog;
    private CustomMessageDialog customMessageDialog;
    private SystemBarTintManager tintManager;

    /**
     * The launching intent, returned as the result data once a payment request has been handed to
     * an SDK.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        // 设置状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent bars exist from API 19; the tint manager then paints a colored view
            // behind the status bar so the header color shows through.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(RechargeActivity.this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = RechargeActivity.this;
        intent = getIntent();
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);
        // Built once with the channel-picker layout and reused on every txtPay tap.
        customDialog = new CustomDialog(context, R.layout.custom_wallet_account);
        customMessageDialog = new CustomMessageDialog(context);

        btnBack = (Button) findViewById(R.id.btnBack);
        txtPay = (TextView) findViewById(R.id.txtPay);
        txtMoney = (EditText) findViewById(R.id.txtMoney);
        btnClearMoney = (Button) findViewById(R.id.btnClearMoney);
        btnNext = (Button) findViewById(R.id.btnNext);

        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        txtPay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Listeners are set again on each open; setOnClickListener replaces the previous
                // one on the same view, so repeated taps do not stack handlers.
                customDialog.openDialog();
                LinearLayout lytWeixin = (LinearLayout) customDialog.findViewById(R.id.lytWeixin);
                LinearLayout lytAlipay = (LinearLayout) customDialog.findViewById(R.id.lytAlipay);
                LinearLayout lytClose = (LinearLayout) customDialog.findViewById(R.id.lytClose);
                lytWeixin.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Choosing a channel only sets the label; btnNext is enabled by the amount
                        // watcher, which reads this label.
                        txtPay.setText("微信");
                        customDialog.closeDialog();
                    }
                });
                lytAlipay.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        txtPay.setText("支付宝");
                        customDialog.closeDialog();
                    }
                });
                lytClose.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        customDialog.closeDialog();
                    }
                });
            }
        });

        txtMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 金额最多保留两位小数
                String temp = s.toString();
                // Keeps at most two decimal places, and only when a digit comes before the dot.
                // Example: typing 12.345 gives posDot 2 and length 6, so 6 - 2 - 1 = 3 > 2 and the
                // character at index 5 is deleted, leaving 12.34. The delete re-enters this
                // callback, so a pasted 1.23456 loses one digit per pass until two remain.
                int posDot = temp.indexOf(".");
                if(posDot > 0 && temp.length()- posDot - 1 > 2)
                {
                    s.delete(posDot + 3, posDot + 4);
                }
                // btnNext is enabled only when both an amount and a channel label are present and
                // disabled when the amount is empty; a non-empty amount with no label leaves its
                // state as it was.
                if (txtMoney.getText().toString().length() > 0) {
                    btnClearMoney.setVisibility(View.VISIBLE);
                    if (txtPay.getText().toString().length() > 0)
                        btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                    btnClearMoney.setVisibility(View.GONE);
                }
            }
        });
        btnClearMoney.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Setting empty text fires the watcher, which also hides this clear button.
                txtMoney.setText("");
                btnNext.setEnabled(false);
            }
        });

        // Starts disabled; only the amount watcher enables it.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // An empty stored user_id stops the flow with a message asking the user to log in
                // again.
                final String user_id = mySharedPreferences.getString("user_id", "");
                final String amount = txtMoney.getText().toString().trim();
                if (!user_id.isEmpty()) {
                    float money;
                    // Empty or unparseable text such as "." becomes 0 and is rejected by the money
                    // > 0 check; the trimmed amount string, not the parsed float, is what gets
                    // sent to the server.
                    try {
                        money = Float.valueOf(amount);
                    } catch (NumberFormatException e) {
                        money = 0;
                    }
                    if (money > 0) {
                        if (myDevice.isNetworkConnected()) {
                            // A label matching neither string does nothing and shows no message.
                            String strPay = txtPay.getText().toString().trim();
                            if (strPay.equals("微信")) {
                                WeixinOrder(user_id, amount);
                            } else if (strPay.equals("支付宝")) {
                                AlipayOrder(user_id, amount);
                            }
                        }
                        else {
                            customMessageDialog.openMessageDialog("请检查网路");
                        }
                    }
                    else {
                        customMessageDialog.openMessageDialog("请认真输入金额");
                    }
                }
                else {
                    customMessageDialog.openMessageDialog("身份失败，请重新登陆");
                }
            }
        });
    }

    /**
     * Posts user_id and amount to the WeChat order path on a new thread, since Android throws when
     * a network call runs on the main thread.
     */
    private void WeixinOrder(final String user_id, final String amount){
        new Thread() {
            public void run() {
                String strUrl;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id", user_id);
                    jsonObject.put("amount", amount);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                // The endpoint is two string resources joined: the pay host followed by the order
                // path.
                strUrl = getString(R.string.app_host_pay_url).concat(getString(R.string.app_weixin_order_url));
                String result = myHttpURLConnection.postServerReturnString(strUrl, jsonObject);
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A success reply needs msg equal to success in any letter case and a data
                        // field whose string value is itself JSON holding pay_info. A missing msg
                        // or pay_info throws JSONException, which is caught below and printed
                        // without showing a dialog.
                        if (json.getString("msg").toLowerCase().equals("success")) {
                            if (json.has("data")) {
                                JSONObject dataJson = new JSONObject(json.getString("data"));
                                final String xml_payinfo = dataJson.getString("pay_info");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // pay_info is XML; decodeXml turns it into a key map, and
                                        // each PayReq field below is read from that map by its
                                        // lowercase key.
                                        Map<String, String> payInfo = MyDevice.decodeXml(xml_payinfo);
                                        PayReq payReq = new PayReq();
                                        payReq.appId = payInfo.get("appid"); // 和微信分配的应用ID
                                        payReq.partnerId = payInfo.get("partnerid"); // 微信支付分配的商户号
                                        payReq.prepayId = payInfo.get("prepayid"); // 预支付交易会话ID
                                        payReq.packageValue = payInfo.get("package");
                                        payReq.nonceStr = payInfo.get("noncestr"); // 随机字符串,数据签名用
                                        payReq.timeStamp = payInfo.get("timestamp"); // 时间戳，数据签名用
                                        payReq.sign = payInfo.get("sign"); // 生成的签名
                                        // registerApp uses the appid from the server reply, so the
                                        // app id is not fixed in this class.
                                        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
                                        msgApi.registerApp(payReq.appId);

                                        msgApi.sendReq(payReq);
                                        // Finishing runs once sendReq returns, before any payment
                                        // outcome is reported back to this screen.
                                        runOnUiThread(new Runnable() {

                                            public void run() {
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        });
                                    }
                                }).start();
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        customMessageDialog.openMessageDialog("充值失败");
                                    }
                                });
                            }

                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customMessageDialog.openMessageDialog("充值失败");
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            customMessageDialog.openMessageDialog("充值失败");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Same request, reply check and failure dialogs as WeixinOrder, but against the Alipay order
     * path, with pay_info passed to PayTask as an order string rather than parsed as XML.
     */
    private void AlipayOrder(final String user_id, final String amount){
        new Thread() {
            public void run() {
                String strUrl;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user_id", user_id);
                    jsonObject.put("amount", amount);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                strUrl = getString(R.string.app_host_pay_url).concat(getString(R.string.app_alipay_order_url));
                String result = myHttpURLConnection.postServerReturnString(strUrl, jsonObject);
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getString("msg").toLowerCase().equals("success")) {
                            if (json.has("data")) {
                                JSONObject dataJson = new JSONObject(json.getString("data"));
                                final String payinfo = dataJson.getString("pay_info");
                                // PayTask.pay blocks while the Alipay screen is shown, so it runs
                                // on its own thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(RechargeActivity.this);
                                        alipay.pay(payinfo);

                                        // Runs only after pay returns, so the activity finishes
                                        // after the Alipay screen closes.
                                        runOnUiThread(new Runnable() {

                                            public void run() {
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        });
                                    }
                                }).start();
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        customMessageDialog.openMessageDialog("充值失败");
                                    }
                                });
                            }

                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customMessageDialog.openMessageDialog("充值失败");
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            customMessageDialog.openMessageDialog("充值失败");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Extracts the memo section from an Alipay result string. group(0) is the whole match, so the
     * returned text keeps the ;memo={ and }; delimiters; example: "a;memo={ok};b" returns
     * ";memo={ok};". No match returns an empty string.
     */
    private String getAlipayResult(String result){
        String strMemo = "";
        String pattern = ";memo=\\{(\\S+)?\\};";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(result);
        if (m.find()) {
            strMemo = m.group(0);
        }
        return strMemo;
    }
}
