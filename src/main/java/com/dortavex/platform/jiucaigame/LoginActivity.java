/*
 * Phone-number login screen: the user types a number, asks the server to text a code, then submits
 * number and code together. The send-code click posts the trimmed number on a worker thread and
 * routes every dialog and view change back through runOnUiThread. A 200 status hides the send
 * button and starts a 90-second countdown that brings it back. Two text watchers keep the login
 * button enabled only while both fields hold text, and the login click passes both values to
 * MyLoginManager. The countdown is kept in a field so onDestroy can cancel it.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.dortavex.platform.jiucaigame.common.MyLoginManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set only on API 19 and up; stays null on older devices.
     */
    private SystemBarTintManager tintManager;

    private Context context;
    private MyDevice myDevice;
    private CustomProgressDialog customProgressDialog;
    private CustomMessageDialog customMessageDialog;
    private MyHttpURLConnection myHttpURLConnection;

    private Button btnBack;
    private EditText txtPhone;
    private EditText txtValidCode;
    private TextView txtTimer;
    private Button btnSendSms;
    private Button btnLogin;
    private TextView txtAgreement;

    /**
     * Written by both click handlers; the send-code worker thread reads this field, not a local
     * copy, when it builds its request.
     */
    private String phone = "";
    private String code = "";
    /**
     * Replaced each time a code is sent successfully; kept so onDestroy can cancel the latest one.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Translucent bars let the layout draw under them, so the tint manager paints the status
        // bar area in the header colour. Skipped below API 19, where these flags do not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(LoginActivity.this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = LoginActivity.this;
        myDevice = new MyDevice(context);
        customProgressDialog = new CustomProgressDialog(context);
        customMessageDialog = new CustomMessageDialog(context);
        myHttpURLConnection = new MyHttpURLConnection(context);

        btnBack = (Button)findViewById(R.id.btnBack);
        txtPhone = (EditText)findViewById(R.id.txtPhone);
        txtValidCode = (EditText)findViewById(R.id.txtValidCode);
        txtTimer = (TextView)findViewById(R.id.txtTimer);
        btnSendSms = (Button)findViewById(R.id.btnSendSms);
        btnLogin = (Button)findViewById(R.id.btnLogin);
        txtAgreement = (TextView)findViewById(R.id.txtAgreement);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The two watchers mirror each other. A field turning empty disables login at once, while
        // a non-empty field enables it only if the other field is non-empty too. Example: with the
        // phone filled and the code cleared, the code watcher disables login; typing one digit
        // back enables it again.
        txtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int phoneLength = txtPhone.getText().toString().length();
                if(phoneLength>0) {
                    int codeLength = txtValidCode.getText().toString().length();
                    if(codeLength>0) {
                        btnLogin.setEnabled(true);
                    }
                }else {
                    btnLogin.setEnabled(false);
                }
            }
        });
        txtValidCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int codeLength = txtValidCode.getText().toString().length();
                if(codeLength>0) {
                    int phoneLength = txtPhone.getText().toString().length();
                    if(phoneLength>0) {
                        btnLogin.setEnabled(true);
                    }
                }else {
                    btnLogin.setEnabled(false);
                }
            }
        });

        txtAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Shown at start and hidden only while a countdown runs.
        btnSendSms.setVisibility(View.VISIBLE);
        btnSendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a number of only spaces counts as empty and gets the prompt instead
                // of a request.
                phone = txtPhone.getText().toString().trim();
                if (!phone.isEmpty()) {
                    if (myDevice.isNetworkConnected()) {
                        // Network I/O runs on a new thread because Android does not allow it on
                        // the main thread. Every view or dialog call made from inside that thread
                        // goes through runOnUiThread.
                        new Thread() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        customProgressDialog.openProgressDialog("发送中");
                                    }
                                });

                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("phone", phone);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String result = null;
                                // The object is only empty if the put above failed; then no
                                // request is sent and result stays null, which leads to the
                                // failure branch.
                                if (jsonObject.length() > 0) {
                                    // The endpoint is the host string resource followed by the
                                    // send-sms path resource.
                                    result = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_send_sms_url)), jsonObject);
                                }
                                // Closed before the reply is parsed, so the progress dialog is
                                // gone whichever branch follows.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        customProgressDialog.closeProgressDialog();
                                    }
                                });

                                // A null or empty reply, a reply that is not valid JSON or has no
                                // "status", and any status other than 200 show the same failure message.
                                if (result != null && !result.isEmpty()) {
                                    try {
                                        JSONObject jsonObjectResult = new JSONObject(result);
                                        int status = jsonObjectResult.getInt("status");
                                        if (status == 200) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnSendSms.setVisibility(View.GONE);
                                                    // 90 000 ms with a 1 000 ms interval, so the label
                                                    // counts down in whole seconds. For example, 45 600
                                                    // ms left shows 45, because integer division drops
                                                    // the remainder.
                                                    countDownTimer = new CountDownTimer(90000, 1000) {
                                                        @Override
                                                        public void onTick(long millisUntilFinished) {
                                                            txtTimer.setText(String.valueOf(millisUntilFinished / 1000));
                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            // Clearing the code also fires its watcher, which
                                                            // disables login until a code is typed again.
                                                            txtTimer.setText("");
                                                            txtValidCode.setText("");
                                                            btnSendSms.setVisibility(View.VISIBLE);
                                                        }
                                                    }.start();
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    customMessageDialog.openMessageDialog("短信发送失败");
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                customMessageDialog.openMessageDialog("短信发送失败");
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            customMessageDialog.openMessageDialog("短信发送失败");
                                        }
                                    });
                                }

                            }
                        }.start();
                    }else {
                        customMessageDialog.openMessageDialog("请检查网络");
                    }
                }else {
                    customMessageDialog.openMessageDialog("请输入手机号");
                }
            }
        });

        // Starts disabled; from here on the two watchers decide.
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the send-code path, these values are not trimmed.
                phone = txtPhone.getText().toString();
                code = txtValidCode.getText().toString();

                if (myDevice.isNetworkConnected()) {
                    // An empty field does nothing here; the watchers normally keep the button
                    // disabled in that case anyway.
                    if (!phone.isEmpty() && !code.isEmpty()) {
                        // A new manager is made for each click, built on this activity's context,
                        // and it receives the number and then the code.
                        MyLoginManager myLoginManager = new MyLoginManager(context);
                        myLoginManager.execute(phone, code);
                    }
                } else {
                    customMessageDialog.openMessageDialog("请检查网络");
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The countdown would go on updating the views of the closed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
