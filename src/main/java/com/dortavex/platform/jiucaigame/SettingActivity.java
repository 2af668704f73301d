/*
 * Shows a fixed list of settings and routes each tap through a parallel key list: arrayList holds
 * one key per row in the same order as the adapter's maps, so a clicked position looks up its key.
 * Profile editing opens for a result and passes RESULT_OK on to this screen's caller. The exit
 * entry returns code 1000, and the version entry runs a version check when the network is up.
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

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyVersionManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingActivity extends AppCompatActivity {

    private Button btnBack;
    private ListView listViewSetting;

    /**
     * Row keys indexed by list position; each add must be paired with a listItem map in the same
     * order, or a tap would reach another row's action.
     */
    private ArrayList<String> arrayList;
    private MyDevice myDevice;
    private Context context;

    private CustomMessageDialog customMessageDialog;
    private SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // 设置状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(SettingActivity.this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            tintManager.setStatusBarTintEnabled(true);
        }

        context = SettingActivity.this;
        myDevice = new MyDevice(context);
        customMessageDialog = new CustomMessageDialog(context);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        listViewSetting = (ListView) findViewById(R.id.listViewSetting);

        arrayList = new ArrayList<>();
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map = new HashMap<String, Object>();
        arrayList.add("ProfileActivity");
        map.put("ItemTitle", "编辑资料");
        listItem.add(map);
        HashMap<String, Object> map1 = new HashMap<String, Object>();
        arrayList.add("AboutActivity");
        map1.put("ItemTitle", "关于我们");
        listItem.add(map1);
        HashMap<String, Object> map2 = new HashMap<String, Object>();
        arrayList.add("ShareActivity");
        map2.put("ItemTitle", "推荐给好友");
        listItem.add(map2);
        HashMap<String, Object> map3 = new HashMap<String, Object>();
        arrayList.add("ExistActivity");
        map3.put("ItemTitle", "退出应用");
        listItem.add(map3);
        HashMap<String, Object> map4 = new HashMap<String, Object>();
        arrayList.add("VersionActivity");
        map4.put("ItemTitle", "检查版本更新");
        listItem.add(map4);

        // SimpleAdapter binds each map's ItemTitle value to the itemTitle view of the row layout.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItem,
                R.layout.listview_setting_item,
                new String[] {"ItemTitle"},
                new int[] {R.id.itemTitle}
        );
        listViewSetting.setAdapter(simpleAdapter);
        listViewSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Dispatch is by key string, not by position, so rows can be reordered by moving
                // both adds together. The About and Share entries have no action.
                switch (arrayList.get(position)) {
                    case "ProfileActivity":
                        Intent intentProfile = new Intent(SettingActivity.this, ProfileActivity.class);
                        // Request code 100 is matched in onActivityResult.
                        startActivityForResult(intentProfile, 100);
                        break;
                    case "AboutActivity":
                        break;
                    case "ShareActivity":
                        break;
                    case "ExistActivity":
                        // The caller receives result code 1000 with its own launching intent as
                        // data.
                        setResult(1000, getIntent());
                        finish();
                        break;
                    case "VersionActivity":
                        // The version check runs only with a network; otherwise a message dialog
                        // asks the user to check it.
                        if(myDevice.isNetworkConnected()) {
                            MyVersionManager myVersionManager = new MyVersionManager(context);
                            myVersionManager.execute();
                        }
                        else {
                            customMessageDialog.openMessageDialog("请检查网络");
                        }
                        break;
                    default:
                        Intent intentLogin = new Intent(SettingActivity.this, LoginActivity.class);
                        startActivity(intentLogin);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode==RESULT_OK) {
                    setResult(RESULT_OK, getIntent());
                }
                break;
        }
    }
}
