/*
 * Shows the user's saved bank cards in a list filled from the server, deletes a card after a long
 * press and confirmation, and opens another screen to add a card. When started with the "choice"
 * extra set, tapping a card returns its id, number and bank name to the caller. onCreate builds
 * the dialogs, the backing list and the adapter, wires the listeners and then calls
 * getMyBankCards. Network work runs on plain threads, and changes to arrayList run inside
 * runOnUiThread, each followed by notifyDataSetChanged. deleteMyBankCard and onActivityResult
 * change the same list that the fetch fills.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomConfirmDialog;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private CustomProgressDialog customProgressDialog;
    private CustomMessageDialog customMessageDialog;
    private CustomConfirmDialog customConfirmDialog;

    /**
     * One HashMap per card with the string keys id, realname, bank, bank_name and card_number.
     * simpleAdapter reads this same list, so the list has to be changed on the UI thread and
     * followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> arrayList;

    private SimpleAdapter simpleAdapter;

    private ListView listView;
    private Button btnBack;
    private TextView txtAdd;

    /**
     * Holds the launching intent at first. Tapping txtAdd replaces it with the add-card intent. In
     * choice mode, the current object is filled with the chosen card and passed to setResult.
     */
    private Intent intent;

    private SystemBarTintManager tintManager;

    /**
     * Read from the "choice" extra, defaulting to false. Only when true is the item-click listener
     * installed.
     */
    private boolean isChoice = false; // 是否只是选择

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // From API 19 the status and navigation bars are made translucent. The tint manager then
        // paints the status bar area in the header color so the header colour reaches the top
        // edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = this;
        intent = getIntent();
        isChoice = intent.getBooleanExtra("choice", false);

        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        customProgressDialog = new CustomProgressDialog(context);
        customMessageDialog = new CustomMessageDialog(context);
        customConfirmDialog = new CustomConfirmDialog(context);

        arrayList = new ArrayList<>();

        btnBack = (Button) findViewById(R.id.btnBack);
        txtAdd = (TextView) findViewById(R.id.txtAdd);
        listView = (ListView) findViewById(R.id.listView);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(context, AddAccountActivity.class);
                // Request code 100 is what onActivityResult checks before it appends the new card.
                startActivityForResult(intent, 100);
            }
        });

        // Each key maps to the text view at the same index. The "id" and "bank" values stay in the
        // row but are not displayed.
        simpleAdapter = new SimpleAdapter(context, arrayList, R.layout.custom_listview_account_item, new String[]{"bank_name", "realname", "card_number"}, new int[]{R.id.txtBank, R.id.txtRealname, R.id.txtCardNumber});
        listView.setAdapter(simpleAdapter);

        if (isChoice) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes arrayList directly, since the adapter shows that list
                    // in order. For example, tapping the third row gives position 2, which reads
                    // arrayList.get(2).
                    HashMap<String, Object> hashMap = arrayList.get(position);
                    String bank_card_id = (String) hashMap.get("id");
                    String bank_card_number = (String) hashMap.get("card_number");
                    String bank_name = (String) hashMap.get("bank_name");
                    // A row missing its id, number or bank name is ignored, and the screen stays
                    // open.
                    if (bank_card_id == null || bank_card_id.isEmpty() || bank_card_number == null || bank_card_number.isEmpty() || bank_name == null || bank_name.isEmpty()) {
                        return;
                    }

                    intent.putExtra("bank_card_id", bank_card_id);
                    intent.putExtra("bank_card_number", bank_card_number);
                    intent.putExtra("bank_name", bank_name);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Nothing is deleted until the confirm button is pressed. The cancel listener only
                // closes the dialog. position is final so this callback can capture it.
                customConfirmDialog.openConfirmDialog("确定要删除此账号吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customConfirmDialog.closeConfirmDialog();
                        deleteMyBankCard(position);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customConfirmDialog.closeConfirmDialog();
                    }
                });
                // Returning true consumes the long press, so no item click follows when the finger
                // lifts.
                return true;
            }
        });

        getMyBankCards();
    }

    /**
     * Called once from onCreate. Without a network connection it only shows a message and starts
     * no thread. A null or empty reply, a status other than 200, a missing "data" field or an
     * empty array each leave the list unchanged without telling the user.
     */
    private void getMyBankCards() {
        if (myDevice.isNetworkConnected()) {
            new Thread() {
                @Override
                public void run() {
                    // The URL is the host string resource concatenated with the bank-cards path.
                    // This call runs on the worker thread.
                    String jsonString = myHttpURLConnection.getServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_bankCards_url)), null);
                    if (jsonString == null || jsonString.isEmpty()) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // getInt throws if "status" is absent, and that JSONException is caught
                        // below.
                        if (jsonObject.getInt("status") == 200 && jsonObject.has("data")) {
                            JSONArray data = jsonObject.getJSONArray("data");
                            // The rows are gathered here and handed to the adapter's list on the UI
                            // thread, with the notification.
                            final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i ++) {
                                    JSONObject jsonObjectCard = data.getJSONObject(i);
                                    HashMap<String, Object> hashMap = new HashMap<>();
                                    // getString throws if any of the five fields is missing,
                                    // and then no row of this reply is shown.
                                    hashMap.put("id", jsonObjectCard.getString("id"));
                                    hashMap.put("realname", jsonObjectCard.getString("realname"));
                                    hashMap.put("bank", jsonObjectCard.getString("bank"));
                                    hashMap.put("bank_name", jsonObjectCard.getString("bank_name"));
                                    hashMap.put("card_number", jsonObjectCard.getString("card_number"));
                                    rows.add(hashMap);
                                }
                            }
                            // Skips the UI post entirely when nothing was parsed. Parsed rows are
                            // appended to whatever arrayList already holds.
                            if (rows.size() > 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        arrayList.addAll(rows);
                                        simpleAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // Load failures are only logged. Unlike the delete path, no message is
                        // shown.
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

    /**
     * Opens the progress dialog on the UI thread before the worker starts. Every path inside the
     * worker closes it again before showing a success or failure message. The card id is read from
     * the row at position on the worker thread.
     */
    private void deleteMyBankCard(final int position) {
        if (myDevice.isNetworkConnected()) {
            customProgressDialog.openProgressDialog("提交中");
            new Thread() {
                @Override
                public void run() {
                    HashMap<String, Object> tempHashMap = arrayList.get(position);
                    String id = (String) tempHashMap.get("id");
                    JSONObject params = new JSONObject();
                    try {
                        params.put("id", id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sends the card id as the JSON body to the delete path on the same host.
                    String jsonString = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_bankCards_del_url)), params);
                    if (jsonString == null || jsonString.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customProgressDialog.closeProgressDialog();
                                customMessageDialog.openMessageDialog("删除失败");
                            }
                        });
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Only status 200 counts as success, so the row leaves the list only after
                        // the server confirms. On any other status the row remains.
                        if (jsonObject.getInt("status") == 200) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("删除成功");

                                    // Uses the position captured at the long press. For example,
                                    // after deleting row 1 of 3, the former row 2 moves up to
                                    // index 1.
                                    arrayList.remove(position);
                                    simpleAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("删除失败");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or lacks "status", ends here. The
                        // progress dialog is closed so it does not stay on screen.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customProgressDialog.closeProgressDialog();
                                customMessageDialog.openMessageDialog("删除失败");
                            }
                        });
                    } catch (Exception e) {
                        // Any other runtime failure gets the same handling, so the dialog is
                        // closed on every outcome.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customProgressDialog.closeProgressDialog();
                                customMessageDialog.openMessageDialog("删除失败");
                            }
                        });
                    }
                }
            }.start();
        } else {
            customMessageDialog.openMessageDialog("请检查网络");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from request 100 is handled. A cancelled add-card screen leaves
        // the list as it is.
        if (resultCode == RESULT_OK && requestCode == 100) {

            String id = data.getStringExtra("id");
            String realname = data.getStringExtra("realname");
            String bank = data.getStringExtra("bank");
            String bank_name = data.getStringExtra("bank_name");
            String card_number = data.getStringExtra("card_number");
            // All five extras must be present and non-empty. If any one is missing, the new card
            // is dropped without a message.
            if (id == null || id.isEmpty() || realname == null || realname.isEmpty() || bank == null || bank.isEmpty() || bank_name == null || bank_name.isEmpty() || card_number == null || card_number.isEmpty()) {
                return;
            }

            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("id", id);
            hashMap.put("realname", realname);
            hashMap.put("bank", bank);
            hashMap.put("bank_name", bank_name);
            hashMap.put("card_number", card_number);
            // The new card is appended at the end of the list without reloading from the server.
            // The added map has the same five keys as the fetched rows.
            arrayList.add(hashMap);
            simpleAdapter.notifyDataSetChanged();
        }
    }
}
