/*
 * Takes a withdrawal amount and a bank card and submits them to the server. Tapping txtPay opens
 * AccountActivity with "choice" set to true for request 100. The returned bank_card_id, number and
 * name are stored, and the text shows as "number-name". The amount watcher keeps at most two
 * decimals and manages the clear and next buttons. btnNext checks the amount is above zero, a card
 * is chosen and the network is up, then asks for confirmation. withdraw() then posts amount and
 * bank_card_id on a worker thread behind a progress dialog. A body status of 200 sets RESULT_OK
 * and finishes; any other outcome re-enables next and shows a failure message.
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
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomConfirmDialog;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {
    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;

    /**
     * Trimmed text of the amount field taken at the next click, sent to the server as a string
     * rather than as the parsed float.
     */
    private String amount = "";
    /**
     * Empty until the account screen returns a card; it can become null if that result lacks the
     * extra, which is why the next click checks for null as well as empty.
     */
    private String bank_card_id = "";
    private String bank_card_number = "";
    private String bank_name = "";

    /**
     * Starts as the launching intent, is replaced by the AccountActivity intent when txtPay is
     * tapped, and whatever it then holds goes to setResult on success.
     */
    private Intent intent;
    private CustomProgressDialog customProgressDialog;
    private CustomMessageDialog customMessageDialog;
    private CustomConfirmDialog customConfirmDialog;
    private SystemBarTintManager tintManager;

    private Button btnBack;
    private TextView txtPay;
    private EditText txtMoney;
    private Button btnClearMoney;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = this;
        intent = getIntent();
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        customProgressDialog = new CustomProgressDialog(context);
        customMessageDialog = new CustomMessageDialog(context);
        customConfirmDialog = new CustomConfirmDialog(context);

        btnBack = (Button) findViewById(R.id.btnBack);
        txtPay = (TextView) findViewById(R.id.txtPay);
        txtMoney = (EditText) findViewById(R.id.txtMoney);
        btnClearMoney = (Button) findViewById(R.id.btnClearMoney);
        btnNext = (Button) findViewById(R.id.btnNext);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(context, AccountActivity.class);
                intent.putExtra("choice", true);
                startActivityForResult(intent, 100);
            }
        });

        txtMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // keep at most two digits after the decimal point
                String temp = s.toString();
                // posDot > 0 skips a leading dot. Example: "12.345" has the dot at 2 and 6 - 2 - 1
                // = 3 decimals, so index 5 is deleted, leaving "12.34".
                int posDot = temp.indexOf(".");
                if (posDot > 0) {
                    if (temp.length() - posDot - 1 > 2) {
                        // One character is removed per pass, but the delete fires this watcher
                        // again, so a pasted "1.23456" shrinks step by step to "1.23".
                        s.delete(posDot + 3, posDot + 4);
                    }
                }

                // Next is enabled only when both the amount and the payment text are non-empty; an
                // empty amount always disables it and hides the clear button.
                if (txtMoney.getText().toString().length() > 0) {
                    btnClearMoney.setVisibility(View.VISIBLE);

                    if (txtPay.getText().toString().length() > 0) {
                        btnNext.setEnabled(true);
                    }
                }
                else {
                    btnNext.setEnabled(false);
                    btnClearMoney.setVisibility(View.GONE);
                }
            }
        });
        btnClearMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also runs the watcher, which disables next and hides the clear
                // button.
                txtMoney.setText("");
                btnNext.setEnabled(false);
            }
        });
        // Next stays disabled until the watcher sees an amount and a payment text.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = txtMoney.getText().toString().trim();
                float amountValue;
                try {
                    // Text that is not a number, such as "" or ".", throws and counts as 0, so it
                    // falls through to the minimum-amount message along with "0.00".
                    amountValue = Float.valueOf(amount);
                }
                catch (NumberFormatException e) {
                    amountValue = 0;
                }
                if (amountValue > 0) {
                    if (bank_card_id != null && !bank_card_id.isEmpty()) {
                        if (myDevice.isNetworkConnected()) {
                            customConfirmDialog.openConfirmDialog("确定要提现吗？",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Disabling next before withdraw() blocks a second
                                            // submission while the request is in flight; each
                                            // failure path turns it back on.
                                            btnNext.setEnabled(false);
                                            customConfirmDialog.closeConfirmDialog();
                                            withdraw();
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            customConfirmDialog.closeConfirmDialog();
                                        }
                                    });
                        }
                        else {
                            customMessageDialog.openMessageDialog("请检查网络");
                        }
                    }
                    else {
                        customMessageDialog.openMessageDialog("请选择支付方式");
                    }
                }
                else {
                    customMessageDialog.openMessageDialog("最低提现额不小于0元");
                }
            }
        });
    }

    private void withdraw() {
        // The network is checked again here because it can change while the dialog is open;
        // offline, next is re-enabled, since the confirm button disabled it, and a message is
        // shown.
        if (myDevice.isNetworkConnected()) {
            customProgressDialog.openProgressDialog("提交中");
            new Thread() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // A JSONException here is only logged, and the request is still sent with
                        // whatever fields were put.
                        jsonObject.put("amount", amount);
                        jsonObject.put("bank_card_id", bank_card_id);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String strJson = myHttpURLConnection.postServerReturnString(
                            getString(R.string.app_host_aip_url).concat(getString(R.string.app_withdraw_url)), jsonObject);
                    if (strJson != null && !strJson.isEmpty()) {
                        try {
                            JSONObject jsonObjectResult = new JSONObject(strJson);
                            int status = jsonObjectResult.getInt("status");
                            // Success depends on the "status" field of the JSON body, not the HTTP
                            // response code.
                            if (status == 200) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Every branch that touches views goes through
                                        // runOnUiThread, since this code runs on the worker
                                        // thread.
                                        customProgressDialog.closeProgressDialog();
                                        customMessageDialog.openMessageDialog("提现成功");
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            }
                            else {
                                // A non-200 status, a parse error, any other exception and an
                                // empty or null reply all end the same way: next re-enabled,
                                // progress closed, failure message shown.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnNext.setEnabled(true);
                                        customProgressDialog.closeProgressDialog();
                                        customMessageDialog.openMessageDialog("提现失败");
                                    }
                                });
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnNext.setEnabled(true);
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("提现失败");
                                }
                            });
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnNext.setEnabled(true);
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("提现失败");
                                }
                            });
                        }
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnNext.setEnabled(true);
                                customProgressDialog.closeProgressDialog();
                                customMessageDialog.openMessageDialog("提现失败");
                            }
                        });
                    }
                }
            }.start();
        }
        else {
            btnNext.setEnabled(true);
            customMessageDialog.openMessageDialog("请检查网络");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // getStringExtra returns null for an extra that is absent, so any of these three
                // may be null.
                bank_card_id = data.getStringExtra("bank_card_id");
                bank_card_number = data.getStringExtra("bank_card_number");
                bank_name = data.getStringExtra("bank_name");
                // The label changes only when all three values are non-empty; otherwise it keeps
                // its old text while bank_card_id already holds the new value.
                if (bank_card_id != null && !bank_card_id.isEmpty() && bank_card_number != null
                        && !bank_card_number.isEmpty() && bank_name != null && !bank_name.isEmpty()) {
                    // A number "1234" with a bank name "X" shows as "1234-X".
                    txtPay.setText(bank_card_number.concat("-").concat(bank_name));
                }
            }
        }
    }
}
