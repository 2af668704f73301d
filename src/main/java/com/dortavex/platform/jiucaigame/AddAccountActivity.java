/*
 * Lets the user add a bank card: a bank is picked from a list fetched from the server, a holder
 * name and card number are typed, and the three are posted to the server. getBanks runs from
 * onCreate on a worker thread and fills arrayListBanks, which the picker dialog's list shows;
 * picking a row sets bank and bank_name. The add button is turned on by the text watchers only
 * when both text fields are non-empty, and its click runs addBankCard. addBankCard posts on
 * another worker thread and hands its dialog and button updates back through runOnUiThread. When
 * the reply carries a new id, the launching intent is filled with that id and the entered values
 * and returned with RESULT_OK.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomDialog;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountActivity extends AppCompatActivity {
    private Context context;
    /**
     * The launching intent, reused as the result: addBankCard puts the new card's extras on it and
     * passes it to setResult.
     */
    private Intent intent;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;

    /**
     * Picker dialog built from custom_listview_banks; its list and close area are looked up each
     * time it is opened.
     */
    private CustomDialog customDialog;
    private CustomProgressDialog customProgressDialog;
    private CustomMessageDialog customMessageDialog;
    private SystemBarTintManager tintManager;

    private Button btnBack;
    private TextView txtBank;
    private EditText txtRealname;
    private EditText txtCardNumber;
    private Button btnClearRealname;
    private Button btnClearCardNumber;
    private Button btnAdd;

    private SimpleAdapter simpleAdapter;
    /**
     * Backing list of simpleAdapter; each row maps "bank" to a key from the server reply and
     * "bank_name" to the label shown. Rows are added to it only on the UI thread.
     */
    private ArrayList<HashMap<String, Object>> arrayListBanks;

    /**
     * bank holds the value sent to the server and bank_name the label shown in txtBank; both stay
     * empty until a row is picked, which the add click checks first.
     */
    private String bank = "";
    private String bank_name = "";
    /**
     * Copied from the text fields, trimmed, at each add click, then read by the worker thread in
     * addBankCard.
     */
    private String realname = "";
    private String card_number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);

        // On KitKat and later the status and navigation bars are made translucent and the status
        // bar is tinted with the header colour; older versions keep the default bars.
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
        customDialog = new CustomDialog(context, R.layout.custom_listview_banks);
        customProgressDialog = new CustomProgressDialog(context);
        customMessageDialog = new CustomMessageDialog(context);

        btnBack = (Button) findViewById(R.id.btnBack);
        txtBank = (TextView) findViewById(R.id.txtBank);
        txtRealname = (EditText) findViewById(R.id.txtRealname);
        txtCardNumber = (EditText) findViewById(R.id.txtCardNumber);
        btnClearRealname = (Button) findViewById(R.id.btnClearRealname);
        btnClearCardNumber = (Button) findViewById(R.id.btnClearCardNumber);
        btnAdd = (Button) findViewById(R.id.btnAdd);

        arrayListBanks = new ArrayList<HashMap<String, Object>>();
        // Only each row's "bank_name" is bound, to the item's txtBank view; the "bank" value stays
        // in the row map for the item click handler.
        simpleAdapter = new SimpleAdapter(
                context,
                arrayListBanks,
                R.layout.custom_listview_banks_item,
                new String[]{
                        "bank_name",
                },
                new int[]{
                        R.id.txtBank,
                }
        );

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        txtBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog's views are fetched after it opens, and the close listener, adapter
                // and item listener are set again on every open.
                customDialog.openDialog();

                ListView listView = (ListView) customDialog.findViewById(R.id.listView);
                LinearLayout lytClose = (LinearLayout) customDialog.findViewById(R.id.lytClose);

                lytClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customDialog.closeDialog();
                    }
                });

                listView.setAdapter(simpleAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes arrayListBanks directly because the adapter shows that
                        // same list in order.
                        HashMap<String, Object> hashMap = arrayListBanks.get(position);
                        bank = (String) hashMap.get("bank");
                        bank_name = (String) hashMap.get("bank_name");
                        txtBank.setText(bank_name);
                        customDialog.closeDialog();
                    }
                });
            }
        });

        txtRealname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Add is enabled only when this field and the card number are both non-empty, and
                // emptying either disables it. Example: name "A" with an empty card number shows
                // this clear button but leaves Add disabled.
                if (txtRealname.getText().toString().length() > 0) {
                    btnClearRealname.setVisibility(View.VISIBLE);
                    if (txtCardNumber.getText().toString().length() > 0) {
                        btnAdd.setEnabled(true);
                    }
                } else {
                    btnAdd.setEnabled(false);
                    btnClearRealname.setVisibility(View.GONE);
                }
            }
        });

        btnClearRealname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires the watcher above, which also hides this clear button.
                txtRealname.setText("");
                btnAdd.setEnabled(false);
            }
        });

        txtCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirror of the name watcher: each checks the other field, so Add turns on only
                // when the second of the two fields gets text.
                if (txtCardNumber.getText().toString().length() > 0) {
                    btnClearCardNumber.setVisibility(View.VISIBLE);
                    if (txtRealname.getText().toString().length() > 0) {
                        btnAdd.setEnabled(true);
                    }
                } else {
                    btnAdd.setEnabled(false);
                    btnClearCardNumber.setVisibility(View.GONE);
                }
            }
        });

        btnClearCardNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtCardNumber.setText("");
                btnAdd.setEnabled(false);
            }
        });

        // Starts disabled because both fields begin empty and the watchers only run on a change.
        btnAdd.setEnabled(false);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bank comes from the picker, not a text field, so Add can be enabled with no
                // bank chosen; this check catches that case and asks the user to pick one.
                if ((bank == null || bank.isEmpty()) || (bank_name == null || bank_name.isEmpty())) {
                    customMessageDialog.openMessageDialog("请选择银行");
                    return;
                }

                // Trimming here catches whitespace-only input that passed the watchers' length
                // checks: a name of two spaces enables Add but trims to "" and shows the fill-in
                // prompt.
                realname = txtRealname.getText().toString().trim();
                card_number = txtCardNumber.getText().toString().trim();

                if (bank.isEmpty() || bank_name.isEmpty() || realname.isEmpty() || card_number.isEmpty()) {
                    customMessageDialog.openMessageDialog("请认真填写");
                    return;
                }

                addBankCard();
            }
        });

        // Banks are fetched once per creation; if the fetch fails, the picker list stays empty
        // while this screen is open.
        getBanks();
    }

    private void getBanks() {
        // Without a network only a prompt is shown and no request is made.
        if (myDevice.isNetworkConnected()) {
            new Thread() {
                @Override
                public void run() {
                    // GET request with a null second argument. The reply is expected as a JSON
                    // object with an int "status" and, on 200, a "data" object whose keys become
                    // "bank" and whose values become "bank_name".
                    String result = myHttpURLConnection.getServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_banks_url)), null);

                    // A null or empty reply, a non-200 status, a missing "data" or a parse error
                    // all end without a message, leaving the list as it was.
                    if (result == null || result.isEmpty()) {
                        return;
                    }

                    try {
                        JSONObject object = new JSONObject(result);

                        int status = object.getInt("status");
                        if (status == 200 && object.has("data")) {
                            object = object.getJSONObject("data");
                            Iterator iterator = object.keys();
                            final ArrayList<HashMap<String, Object>> banks = new ArrayList<HashMap<String, Object>>();

                            // One row per key of "data". Example: data {"K":"N"} becomes the row
                            // {bank: "K", bank_name: "N"}.
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                String value = object.getString(key);

                                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                                hashMap.put("bank", key);
                                hashMap.put("bank_name", value);
                                // The rows are gathered on the worker thread. The adapter's list
                                // takes them on the UI thread, where the adapter is told.
                                banks.add(hashMap);
                            }

                            // With no rows the adapter is left untouched.
                            if (banks.size() > 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        arrayListBanks.addAll(banks);
                                        simpleAdapter.notifyDataSetChanged();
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
            }.start();
        } else {
            customMessageDialog.openMessageDialog("请检查网络");
        }
    }

    private void addBankCard() {
        if (myDevice.isNetworkConnected()) {
            // Disabled before the request so a second tap cannot post again while it runs; each
            // path below turns it back on.
            btnAdd.setEnabled(false);
            customProgressDialog.openProgressDialog("提交中");

            new Thread() {
                @Override
                public void run() {
                    // The body is built from the values captured at click time, not read again
                    // from the text views.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("realname", realname);
                        jsonObject.put("bank", bank);
                        jsonObject.put("card_number", card_number);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String result = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_bankCards_add_url)), jsonObject);

                    // A null or empty reply counts as failure: the button comes back, the progress
                    // dialog closes and a failure message opens, the same steps each failure path
                    // below takes on the UI thread.
                    if (result == null || result.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnAdd.setEnabled(true);
                                customProgressDialog.closeProgressDialog();
                                customMessageDialog.openMessageDialog("提交失败");
                            }
                        });
                        return;
                    }

                    try {
                        JSONObject object = new JSONObject(result);

                        int status = object.getInt("status");
                        // Any status other than 200 fails without reading "data".
                        if (status != 200) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnAdd.setEnabled(true);
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("提交失败");
                                }
                            });
                            return;
                        }

                        if (object.has("data")) {
                            object = object.getJSONObject("data");

                            // Only a reply whose data holds "id" returns a result: the id and the
                            // entered values go on the launching intent and RESULT_OK is set
                            // before finish(). Without an id the screen stays open and only the
                            // success message shows.
                            if (object.has("id")) {
                                String id = object.getString("id");

                                intent.putExtra("id", id);
                                intent.putExtra("realname", realname);
                                intent.putExtra("bank", bank);
                                intent.putExtra("bank_name", bank_name);
                                intent.putExtra("card_number", card_number);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnAdd.setEnabled(true);
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("提交成功");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnAdd.setEnabled(true);
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("提交失败");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnAdd.setEnabled(true);
                                customProgressDialog.closeProgressDialog();
                                customMessageDialog.openMessageDialog("提交失败");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnAdd.setEnabled(true);
                                customProgressDialog.closeProgressDialog();
                                customMessageDialog.openMessageDialog("提交失败");
                            }
                        });
                    }
                }
            }.start();
        } else {
            // No progress dialog opens and the button stays enabled, so the user can tap again
            // once connected.
            customMessageDialog.openMessageDialog("请检查网络");
        }
    }
}
