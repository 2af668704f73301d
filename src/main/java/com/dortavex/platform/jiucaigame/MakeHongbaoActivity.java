/*
 * Runs a form where the user picks one of three packet types and enters a packet count, an amount,
 * an optional password, a target gender and a radius, and attaches text, up to six photos, one
 * audio clip and one video. Post checks the input on the UI thread, then runs a chain of
 * background steps: checkAmount reads the balance, uploadFiles sends any local media and collects
 * the returned URLs, and postServer submits everything. Any failed step ends in showPostFailed.
 * Child activities fill the shared path lists and fields through onActivityResult. The local media
 * files are deleted on leaving through back or after a successful post.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomAudioPlayer;
import com.dortavex.platform.jiucaigame.custom.CustomConfirmDialog;
import com.dortavex.platform.jiucaigame.custom.CustomDialog;
import com.dortavex.platform.jiucaigame.custom.CustomGridView;
import com.dortavex.platform.jiucaigame.custom.CustomMessageDialog;
import com.dortavex.platform.jiucaigame.custom.CustomProgressDialog;
import com.dortavex.platform.jiucaigame.custom.CustomVideoViewLayout;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns result code 200 to its caller when left through the back button or key, and 300 after a
 * packet is posted.
 */
public class MakeHongbaoActivity extends AppCompatActivity {
    private Context context;
    private MyDevice myDevice;
    private MyHttpURLConnection myHttpURLConnection;
    private MySharedPreferences mySharedPreferences;
    private CustomProgressDialog customProgressDialog;
    private CustomMessageDialog customMessageDialog;
    private CustomConfirmDialog customConfirmDialog;
    private CustomDialog customDialogType;
    private CustomDialog customDialogSex;
    private LocationClient locationClient;
    private BDLocationListener bdLocationListener;
    private SystemBarTintManager tintManager;
    private SimpleAdapter simpleAdapter;
    private ArrayList<HashMap<String, Object>> arrListMapImages;
    private RadioGroup radioGroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private LinearLayout lytPassword;
    private LinearLayout lytSex;
    private LinearLayout lytDistance;
    private EditText txtPassword;
    private EditText txtNumber;
    private TextView txtAmountName;
    private EditText txtAmount;
    private TextView txtSex;
    private TextView txtDistance;
    private TextView txtContent;
    private CustomGridView customGridViewImages;
    private CustomVideoViewLayout lytVideoViewImgCover;
    private CustomAudioPlayer lytAudioPlayer;
    private LinearLayout lytText;
    private LinearLayout lytPhoto;
    private LinearLayout lytAudio;
    private LinearLayout lytVideo;
    private Button btnBack;
    private Button btnPost;
    /**
     * 1 and 3 treat the amount as the total to split, 2 treats it as the amount of each packet,
     * and 3 also needs a password; the default 1 matches the radio button checked in onCreate.
     */
    private int packet_type = 1;
    private String password = "";
    private int number = 0;
    /**
     * Kept as the typed text and parsed with Float.valueOf only for checks, so the server receives
     * exactly what was entered, for example "12.50".
     */
    private String amount = "0";
    /**
     * 0 means no gender was picked; the sex dialog sets 1 or 2 from the label of the chosen
     * button.
     */
    private int sex = 0;
    /**
     * Local file paths of the picked photos, kept index-aligned with arrListMapImages, which holds
     * their thumbnails for the grid.
     */
    private ArrayList<String> arrayListImages;
    /**
     * Filled by upload callbacks with the URL returned for each file; the Http lists are compared
     * by size with the local lists to tell when every upload is done.
     */
    private ArrayList<String> arrayListHttpImages;
    private ArrayList<String> arrayListAudios;
    /**
     * Index-aligned with arrayListAudios: both are added together and removed together at index 0.
     */
    private ArrayList<String> arrayListAudioDurations;
    private ArrayList<String> arrayListHttpAudios;
    private ArrayList<String> arrayListVideos;
    /**
     * Index-aligned with arrayListVideos and arrayListVideoImages, the cover image of each video;
     * all three change together.
     */
    private ArrayList<String> arrayListVideoDurations;
    private ArrayList<String> arrayListHttpVideos;
    private ArrayList<String> arrayListVideoImages;
    private ArrayList<String> arrayListHttpVideoImages;
    /**
     * Stay 0 until the location listener or the map screen supplies a position, and are sent as
     * they are.
     */
    private double longitude = 0;
    private double latitude = 0;
    /**
     * Radius in kilometres; the same default 10 is used when the map screen returns no distance.
     */
    private int distance = 10;
    /**
     * Mirrors the trimmed text of txtContent and is refreshed from it by setTxtContentDisplay and
     * before the text editor opens.
     */
    private String content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_hongbao);
        // On KitKat and later the system bars are made translucent and the status bar is painted
        // with the header colour through the tint manager; older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //重要属性将系统背景色隐藏并成透明
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //通知栏所需颜色
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);
            // 使用我们自己的状态栏颜色
            tintManager.setStatusBarTintEnabled(true);
        }

        context = MakeHongbaoActivity.this;
        myDevice = new MyDevice(context);
        myHttpURLConnection = new MyHttpURLConnection(context);
        mySharedPreferences = new MySharedPreferences(context);

        customProgressDialog = new CustomProgressDialog(context);
        customMessageDialog = new CustomMessageDialog(context);
        customConfirmDialog = new CustomConfirmDialog(context);
        // Each dialog is built from its own layout; the type layout dialog is created here, and
        // the sex dialog's views are looked up only after it is opened.
        customDialogType = new CustomDialog(context, R.layout.custom_hongbao_type);
        customDialogSex = new CustomDialog(context, R.layout.custom_hongbao_sex);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
        lytPassword = (LinearLayout) findViewById(R.id.lytPassword);
        lytSex = (LinearLayout) findViewById(R.id.lytSex);
        lytDistance = (LinearLayout) findViewById(R.id.lytDistance);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtNumber = (EditText) findViewById(R.id.txtNumber);
        txtAmountName = (TextView) findViewById(R.id.txtAmountName);
        txtAmount = (EditText) findViewById(R.id.txtAmount);
        txtSex = (TextView) findViewById(R.id.txtSex);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        txtContent = (TextView) findViewById(R.id.txtContent);
        arrListMapImages = new ArrayList<>();
        customGridViewImages = (CustomGridView) findViewById(R.id.customGridViewImages);
        lytVideoViewImgCover = (CustomVideoViewLayout) findViewById(R.id.lytVideoViewImgCover);
        lytAudioPlayer = (CustomAudioPlayer) findViewById(R.id.lytAudioPlayer);
        lytText = (LinearLayout) findViewById(R.id.lytText);
        lytPhoto = (LinearLayout) findViewById(R.id.lytPhoto);
        lytAudio = (LinearLayout) findViewById(R.id.lytAudio);
        lytVideo = (LinearLayout) findViewById(R.id.lytVideo);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnPost = (Button) findViewById(R.id.btnPost);

        arrayListImages = new ArrayList<>();
        arrayListHttpImages = new ArrayList<>();
        arrayListAudios = new ArrayList<>();
        arrayListAudioDurations = new ArrayList<>();
        arrayListHttpAudios = new ArrayList<>();
        arrayListVideos = new ArrayList<>();
        arrayListVideoDurations = new ArrayList<>();
        arrayListHttpVideos = new ArrayList<>();
        arrayListVideoImages = new ArrayList<>();
        arrayListHttpVideoImages = new ArrayList<>();

        txtNumber.requestFocus();
        radioGroup.check(radioButton1.getId());
        // Switches packet_type and relabels the amount field: types 1 and 3 ask for a total, type
        // 2 for a per-packet amount, and only type 3 shows the password row.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioButton1.getId()) {
                    packet_type = 1;
                    txtAmountName.setText("总金额");
                    lytPassword.setVisibility(View.GONE);
                } else if (checkedId == radioButton2.getId()) {
                    packet_type = 2;
                    txtAmountName.setText("单个金额");
                    lytPassword.setVisibility(View.GONE);
                } else if (checkedId == radioButton3.getId()) {
                    packet_type = 3;
                    txtAmountName.setText("总金额");
                    lytPassword.setVisibility(View.VISIBLE);
                }
            }
        });
        // Deletes the picked media files before finishing, since they are not used once the form
        // is closed.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delArrayListFiles();
                setResult(200, getIntent());
                finish();
            }
        });
        txtNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Post is enabled only while both the count and the amount are non-empty; this
                // watcher and the amount watcher each check the other field, so either order of
                // typing works.
                if (txtNumber.getText().toString().length() > 0) {
                    if (txtAmount.getText().toString().length() > 0) {
                        btnPost.setEnabled(true);
                    }
                } else {
                    btnPost.setEnabled(false);
                }
            }
        });
        txtAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims the amount to two decimals by deleting the third digit after the dot. For
                // "12.345" the dot is at 2 and 6 - 2 - 1 = 3 > 2, so delete(5, 6) gives "12.34";
                // that edit calls this watcher again, which then finds two decimals and stops.
                String temp = s.toString();
                int posDot = temp.indexOf(".");
                // A dot at index 0 gives posDot 0 and skips the trim; -1 means no dot.
                if (posDot > 0) {
                    // 最多保留两位小数
                    if (temp.length() - posDot - 1 > 2) {
                        s.delete(posDot + 3, posDot + 4);
                    }
                }

                // Same pairing as the count watcher, run after the trim so it sees the final text.
                if (txtAmount.getText().toString().length() > 0) {
                    if (txtNumber.getText().toString().length() > 0) {
                        btnPost.setEnabled(true);
                    }
                } else {
                    btnPost.setEnabled(false);
                }
            }
        });
        setTxtContentDisplay();
        // Binds the "itemImage" entry of each map in arrListMapImages to the image view of a grid
        // cell.
        simpleAdapter = new SimpleAdapter(
                context,
                arrListMapImages,
                R.layout.custom_gridview_item,
                new String[]{"itemImage"},
                new int[]{R.id.imgPhoto});
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                boolean bound = false;
                // A Bitmap is set directly on the ImageView; returning false for any other pair
                // leaves binding to SimpleAdapter itself.
                if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                    ImageView imageView = (ImageView) view;
                    Bitmap bitmap = (Bitmap) data;
                    imageView.setImageBitmap(bitmap);
                    bound = true;
                }
                return bound;
            }
        });
        customGridViewImages.setAdapter(simpleAdapter);
        customGridViewImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the picture viewer with the whole list of local photo paths, whatever item
                // was tapped, and an empty description list.
                Intent intent = new Intent(context, PictureActivity.class);
                intent.putExtra("imgUrl", arrayListImages);
                intent.putExtra("imgDes", new ArrayList<String>());
                context.startActivity(intent);
            }
        });
        customGridViewImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                customConfirmDialog.openConfirmDialog("确定要删除此照片吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deleting the file and removing the same position from both lists keeps
                        // paths and thumbnails aligned before the grid is refreshed.
                        File file = new File(arrayListImages.get(position));
                        if (file.exists()) {
                            file.delete();
                        }
                        arrayListImages.remove(position);
                        arrListMapImages.remove(position);
                        customConfirmDialog.closeConfirmDialog();
                        simpleAdapter.notifyDataSetChanged();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customConfirmDialog.closeConfirmDialog();
                    }
                });
                // Returning true consumes the long press so no item click follows it.
                return true;
            }
        });
        lytSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogSex.openDialog();
                // The views are looked up after openDialog, and a new listener replaces the old
                // one on each open.
                RadioGroup radioGroupSex = (RadioGroup) customDialogSex.findViewById(R.id.radioGroupSex);
                LinearLayout lytClose = (LinearLayout) customDialogSex.findViewById(R.id.lytClose);
                radioGroupSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                        // The gender code is chosen from the button's label: "女" gives 2, "男"
                        // gives 1, anything else 0, and the label itself is shown in txtSex.
                        String sexName = radioButton.getText().toString();
                        txtSex.setText(sexName);
                        if (sexName.equals("女")) {
                            sex = 2;
                        } else if (sexName.equals("男")) {
                            sex = 1;
                        } else {
                            sex = 0;
                        }
                        customDialogSex.closeDialog();
                    }
                });
                lytClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialogSex.closeDialog();
                    }
                });
            }
        });
        lytDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map screen answers on request code 100 with a position and radius that
                // overwrite the location fix.
                Intent intent = new Intent(context, MapActivity.class);
                startActivityForResult(intent, 100);
            }
        });
        lytText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Content is read from the text view first so the editor opens with the text now
                // shown.
                content = txtContent.getText().toString().trim();
                Intent intent = new Intent(context, TextActivity.class);
                intent.putExtra("content", content);
                startActivityForResult(intent, 200);
            }
        });
        lytPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most six photos are allowed; the limit is checked before the picker opens, so
                // a full list never starts it.
                if (arrayListImages.size() < 6) {
                    Intent intent = new Intent(context, PhotoActivity.class);
                    startActivityForResult(intent, 300);
                } else {
                    customMessageDialog.openMessageDialog("最多可添加6张，长按可删除");
                }
            }
        });
        lytAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One audio clip at most; a second is refused until the first is removed by long
                // press.
                if (arrayListAudios.size() < 1) {
                    Intent intent = new Intent(context, AudioActivity.class);
                    startActivityForResult(intent, 400);
                } else {
                    customMessageDialog.openMessageDialog("最多可添加1个，长按可删除");
                }
            }
        });
        lytVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One video at most, with the same rule as audio.
                if (arrayListVideos.size() < 1) {
                    Intent intent = new Intent(context, VideoActivity.class);
                    startActivityForResult(intent, 500);
                } else {
                    customMessageDialog.openMessageDialog("最多可添加1个，长按可删除");
                }
            }
        });
        // Post starts disabled until both count and amount have text.
        btnPost.setEnabled(false);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                password = txtPassword.getText().toString().trim();
                // The count field is parsed as an int here; the amount stays text and is checked
                // below.
                number = Integer.parseInt(txtNumber.getText().toString().trim());
                amount = txtAmount.getText().toString().trim();
                if (number == 0) {
                    customMessageDialog.openMessageDialog("红包数错误");
                } else if (amount.equals(".") || Float.valueOf(amount) == 0) {
                    customMessageDialog.openMessageDialog("金额错误");
                } else if (packet_type == 3 && password.isEmpty()) {
                    customMessageDialog.openMessageDialog("请输入口令");
                } else if (content.isEmpty() && arrayListImages.size() == 0 && arrayListAudios.size() == 0 && arrayListVideos.size() == 0) {
                    customMessageDialog.openMessageDialog("请填写红包内容");
                } else if ((packet_type == 1 || packet_type == 3) && ((float) (0.01 * number) > Float.valueOf(amount))) {
                    customMessageDialog.openMessageDialog("当前金额不足以拆分指定的红包数");
                } else {
                    // The network check runs last, so input errors show even when offline.
                    if (myDevice.isNetworkConnected()) {
                        btnPost.setEnabled(false);
                        customProgressDialog.openProgressDialog("处理中...");
                        // Post is disabled while the request chain runs so a second tap cannot
                        // submit twice. showPostFailed or the recharge path turn it back on.
                        checkAmount();
                    } else {
                        customMessageDialog.openMessageDialog("请检查网络");
                    }
                }
            }
        });
        txtAmountName.setText("总金额");
        lytPassword.setVisibility(View.GONE);
        // Starts the location request once the form is wired; the fix fills longitude and latitude
        // in the background.
        getLocation();
    }

    private void getLocation() {
        locationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        // Battery-saving mode with bd09ll coordinates; the returned latitude and longitude are in
        // that system and are sent to the server unchanged.
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        // The request repeats every 1000 ms until the listener, or leaving the screen, stops the
        // client.
        option.setScanSpan(1000);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//设置是否需要地址信息
        option.setOpenGps(true);//设置是否使用gps
        option.setLocationNotify(true);//设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIsNeedLocationDescribe(false);//设置是否需要位置语义化结果
        option.setIsNeedLocationPoiList(false);//设置是否需要POI结果
        option.setIgnoreKillProcess(false);//设置是否在stop的时候杀死定位服务进程
        option.SetIgnoreCacheException(false);//设置是否收集CRASH信息
        option.setEnableSimulateGps(false);//设置是否需要过滤GPS仿真结果
        locationClient.setLocOption(option);

        bdLocationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // The first result that is not a server error is kept and stops the client, so
                // later updates never overwrite it; a map choice made afterwards still replaces
                // it.
                if (bdLocation != null) {
                    int locationCode = bdLocation.getLocType();
                    if (locationCode != BDLocation.TypeServerError) {
                        longitude = bdLocation.getLongitude();
                        latitude = bdLocation.getLatitude();
                        locationClient.stop();
                    }
                }
            }
        };
        // The listener is registered before start so the first result is not missed.
        locationClient.registerLocationListener(bdLocationListener);
        locationClient.start();
    }

    /**
     * Deletes every local photo, audio, video and cover file still listed; called on back and
     * after a successful post, while the lists themselves are left as they are.
     */
    private void delArrayListFiles() {
        if (arrayListImages.size() > 0) {
            for (int index = 0; index < arrayListImages.size(); index++) {
                File file = new File(arrayListImages.get(index));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        if (arrayListAudios.size() > 0) {
            for (int index = 0; index < arrayListAudios.size(); index++) {
                File file = new File(arrayListAudios.get(index));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        if (arrayListVideos.size() > 0) {
            for (int index = 0; index < arrayListVideos.size(); index++) {
                File file = new File(arrayListVideos.get(index));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        if (arrayListVideoImages.size() > 0) {
            for (int index = 0; index < arrayListVideoImages.size(); index++) {
                File file = new File(arrayListVideoImages.get(index));
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * First step of the post chain, run on a worker thread: reads the account, stores the balance,
     * then either sends the user to recharge or goes on to upload or post.
     */
    private void checkAmount() {
        new Thread() {
            public void run() {
                // A GET to the accounts endpoint with no parameters; an empty or null reply ends
                // the chain through showPostFailed.
                String serverReturnString = myHttpURLConnection.getServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_accounts_url)), null);
                if (serverReturnString != null && !serverReturnString.isEmpty()) {
                    try {
                        JSONObject objResult = new JSONObject(serverReturnString);
                        int status = objResult.getInt("status");
                        if (status == 200) {
                            if (objResult.has("data")) {
                                String strData = objResult.getString("data");
                                JSONObject objData = new JSONObject(strData);
                                String strBalance = objData.getString("amount");
                                // The fresh balance is saved under "money" so other screens can
                                // read the latest value.
                                mySharedPreferences.putString("money", strBalance);
                                mySharedPreferences.commit();

                                // Type 2 compares amount × number with the balance: amount 2 and
                                // number 5 need 10, so a balance of 8 opens the recharge screen.
                                // Types 1 and 3 compare the amount alone, for example 5 against 8
                                // passes.
                                if (Float.valueOf(amount) > Float.valueOf(strBalance) || (packet_type == 2 && (Float.valueOf(amount) * number > Float.valueOf(strBalance)))) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            customProgressDialog.closeProgressDialog();
                                            // Post is enabled again here so the user can retry
                                            // after recharging.
                                            btnPost.setEnabled(true);
                                            Intent intent = new Intent();
                                            intent.setClass(MakeHongbaoActivity.this, RechargeActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    // Uploads run only when media is attached; text-only packets
                                    // go straight to postServer with empty media arrays.
                                    if (arrayListImages.size() > 0 || arrayListAudios.size() > 0 || arrayListVideos.size() > 0) {
                                        uploadFiles();
                                    } else {
                                        postServer();
                                    }
                                }
                            } else {
                                showPostFailed();
                            }
                        } else {
                            showPostFailed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showPostFailed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showPostFailed();
                    }
                } else {
                    showPostFailed();
                }
            }
        }.start();
    }

    /**
     * Second step of the chain: gets an upload token, uploads each local file and lets the last
     * completing callback start postServer.
     */
    private void uploadFiles() {
        // A retry after a failed step uploads every file again.
        arrayListHttpImages.clear();
        arrayListHttpAudios.clear();
        arrayListHttpVideos.clear();
        arrayListHttpVideoImages.clear();
        new Thread() {
            public void run() {
                // The token endpoint returns JSON with status 200 and a "data" object holding
                // "uptoken"; a missing or empty token ends the chain.
                String serverReturnString = myHttpURLConnection.getServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_host_upload_url)), null);
                if (serverReturnString != null && !serverReturnString.isEmpty()) {
                    try {
                        JSONObject objResult = new JSONObject(serverReturnString);
                        int status = objResult.getInt("status");
                        if (status == 200) {
                            JSONObject objData = objResult.getJSONObject("data");
                            String token = objData.getString("uptoken");
                            if (token != null && !token.isEmpty()) {
                                // Every put is started at once with a null key, leaving naming to
                                // the storage service; the server's JSON reply carries the file's
                                // "url".
                                UploadManager uploadManager = new UploadManager();
                                if (arrayListImages.size() > 0) {
                                    for (int index = 0; index < arrayListImages.size(); index++) {
                                        // A failed or unparsable upload adds no URL, so its list
                                        // never reaches full size and postServer is never called
                                        // for this attempt.
                                        uploadManager.put(arrayListImages.get(index), null, token, new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    try {
                                                        arrayListHttpImages.add(res.getString("url"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        showPostFailed();
                                                    }
                                                } else {
                                                    showPostFailed();
                                                }
                                                // Every callback runs this four-way size check. With
                                                // two photos and one video plus cover there are four
                                                // callbacks; after the fourth success the sizes are
                                                // 2/2, 0/0, 1/1 and 1/1, and that callback starts
                                                // postServer.
                                                if (arrayListHttpImages.size() == arrayListImages.size()
                                                        && arrayListHttpAudios.size() == arrayListAudios.size()
                                                        && arrayListHttpVideos.size() == arrayListVideos.size()
                                                        && arrayListHttpVideoImages.size() == arrayListVideoImages.size()) {
                                                    postServer();
                                                }
                                            }
                                        }, null);
                                    }
                                }
                                if (arrayListAudios.size() > 0) {
                                    for (int index = 0; index < arrayListAudios.size(); index++) {
                                        // Same pattern as photos, adding to arrayListHttpAudios;
                                        // at most one clip can be listed.
                                        uploadManager.put(arrayListAudios.get(index), null, token, new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    try {
                                                        arrayListHttpAudios.add(res.getString("url"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        showPostFailed();
                                                    }
                                                } else {
                                                    showPostFailed();
                                                }
                                                if (arrayListHttpImages.size() == arrayListImages.size()
                                                        && arrayListHttpAudios.size() == arrayListAudios.size()
                                                        && arrayListHttpVideos.size() == arrayListVideos.size()
                                                        && arrayListHttpVideoImages.size() == arrayListVideoImages.size()) {
                                                    postServer();
                                                }
                                            }
                                        }, null);
                                    }
                                }
                                if (arrayListVideos.size() > 0) {
                                    for (int index = 0; index < arrayListVideos.size(); index++) {
                                        // Same pattern for the video file, adding to
                                        // arrayListHttpVideos.
                                        uploadManager.put(arrayListVideos.get(index), null, token, new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    try {
                                                        arrayListHttpVideos.add(res.getString("url"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        showPostFailed();
                                                    }
                                                } else {
                                                    showPostFailed();
                                                }
                                                if (arrayListHttpImages.size() == arrayListImages.size()
                                                        && arrayListHttpAudios.size() == arrayListAudios.size()
                                                        && arrayListHttpVideos.size() == arrayListVideos.size()
                                                        && arrayListHttpVideoImages.size() == arrayListVideoImages.size()) {
                                                    postServer();
                                                }
                                            }
                                        }, null);
                                    }
                                }
                                if (arrayListVideoImages.size() > 0) {
                                    for (int index = 0; index < arrayListVideoImages.size(); index++) {
                                        // The cover image is uploaded on its own, so each video
                                        // needs two successful uploads before the final check can
                                        // pass.
                                        uploadManager.put(arrayListVideoImages.get(index), null, token, new UpCompletionHandler() {
                                            @Override
                                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                                if (info.isOK()) {
                                                    try {
                                                        arrayListHttpVideoImages.add(res.getString("url"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        showPostFailed();
                                                    }
                                                } else {
                                                    showPostFailed();
                                                }
                                                if (arrayListHttpImages.size() == arrayListImages.size()
                                                        && arrayListHttpAudios.size() == arrayListAudios.size()
                                                        && arrayListHttpVideos.size() == arrayListVideos.size()
                                                        && arrayListHttpVideoImages.size() == arrayListVideoImages.size()) {
                                                    postServer();
                                                }
                                            }
                                        }, null);
                                    }
                                }
                            } else {
                                showPostFailed();
                            }
                        } else {
                            showPostFailed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showPostFailed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showPostFailed();
                    }
                } else {
                    showPostFailed();
                }
            }
        }.start();
    }


    /**
     * Last step of the chain: builds the packet JSON from the form fields and uploaded URLs, posts
     * it and, on status 200, closes the screen.
     */
    private void postServer() {
        new Thread() {
            public void run() {
                // Photos are sent as a plain JSON array of URL strings.
                JSONArray jsonArrayImages = new JSONArray();
                if (arrayListHttpImages.size() > 0) {
                    for (int index = 0; index < arrayListHttpImages.size(); index++) {
                        jsonArrayImages.put(arrayListHttpImages.get(index));
                    }
                }
                JSONArray jsonArrayAudios = new JSONArray();
                if (arrayListHttpAudios.size() > 0) {
                    for (int index = 0; index < arrayListHttpAudios.size(); index++) {
                        // Audio entries pair the URL with its duration by index; with one clip
                        // allowed, index 0 holds both.
                        JSONObject jsonObjAudio = new JSONObject();
                        try {
                            jsonObjAudio.put("audio", arrayListHttpAudios.get(index));
                            jsonObjAudio.put("duration", arrayListAudioDurations.get(index));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArrayAudios.put(jsonObjAudio);
                    }
                }
                JSONArray jsonArrayVideos = new JSONArray();
                if (arrayListHttpVideos.size() > 0) {
                    for (int index = 0; index < arrayListHttpVideos.size(); index++) {
                        JSONObject jsonObjVideo = new JSONObject();
                        try {
                            // Each video entry joins the video URL, its cover URL and its duration
                            // at the same index.
                            jsonObjVideo.put("video", arrayListHttpVideos.get(index));
                            jsonObjVideo.put("img", arrayListHttpVideoImages.get(index));
                            jsonObjVideo.put("duration", arrayListVideoDurations.get(index));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArrayVideos.put(jsonObjVideo);
                    }
                }

                JSONObject objData = new JSONObject();
                try {
                    objData.put("packet_type", packet_type);
                    objData.put("amount", amount);
                    objData.put("number", number);
                    objData.put("content", content);
                    // Each media list is sent as JSON text inside the object, or "" when empty,
                    // for example images = "[\"url1\",\"url2\"]".
                    objData.put("images", jsonArrayImages.length() > 0 ? jsonArrayImages.toString() : "");
                    objData.put("audios", jsonArrayAudios.length() > 0 ? jsonArrayAudios.toString() : "");
                    objData.put("videos", jsonArrayVideos.length() > 0 ? jsonArrayVideos.toString() : "");
                    // The password is sent for every type; it is only required to be non-empty for
                    // type 3.
                    objData.put("packet_password", password);
                    objData.put("longitude", longitude);
                    objData.put("latitude", latitude);
                    objData.put("gender", sex);
                    objData.put("distance", distance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The object is posted to the send-packet endpoint; anything but status 200 in the
                // reply calls showPostFailed.
                String serverReturnString = myHttpURLConnection.postServerReturnString(getString(R.string.app_host_aip_url).concat(getString(R.string.app_send_packet_url)), objData);
                if (serverReturnString != null && !serverReturnString.isEmpty()) {
                    try {
                        JSONObject objResult = new JSONObject(serverReturnString);
                        int status = objResult.getInt("status");
                        if (status == 200) {
                            // UI work is moved to the main thread; local files are removed only
                            // after the server accepts the packet, so a failed post keeps them for
                            // a retry.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customProgressDialog.closeProgressDialog();
                                    customMessageDialog.openMessageDialog("饺子已下锅");
                                    delArrayListFiles();
                                    // Result 300 tells the caller a packet was posted, unlike 200
                                    // for a plain exit.
                                    setResult(300, getIntent());
                                    finish();
                                }
                            });
                        } else {
                            showPostFailed();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showPostFailed();
                    } catch (Exception e) {
                        e.printStackTrace();
                        showPostFailed();
                    }
                } else {
                    showPostFailed();
                }
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                // Missing extras fall back to 0 for coordinates and 10 km for distance, the same
                // as the field defaults.
                longitude = intent.getDoubleExtra("longitude", 0);
                latitude = intent.getDoubleExtra("latitude", 0);
                distance = intent.getIntExtra("distance", 10);
                // Shows the radius as "附近 N 公里", for example 5 gives "附近5公里".
                txtDistance.setText("附近" + String.valueOf(distance) + "公里");
            }
            if (requestCode == 200) {
                // An empty or null text leaves txtContent as it was, and setTxtContentDisplay then
                // reads that text back into content and hides the view only if it is empty.
                content = intent.getStringExtra("content");
                if (content != null && !content.isEmpty()) {
                    txtContent.setText(content);
                }
                setTxtContentDisplay();
            }
            if (requestCode == 300) {
                // The photo screen returns a file URI; only a file that exists is added, together
                // with its decoded bitmap, so both photo lists grow together.
                Uri uri = intent.getData();
                if (uri != null) {
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        arrayListImages.add(file.getPath());
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        map.put("itemImage", bitmap);
                        arrListMapImages.add(map);
                        simpleAdapter.notifyDataSetChanged();
                    }
                }
            }
            if (requestCode == 400) {
                final String audio_path = intent.getStringExtra("audio_path");
                final String audio_duration = intent.getStringExtra("audio_duration");
                // Both the path and the duration must be present, so the two audio lists always
                // grow together.
                if (audio_path != null && audio_duration != null) {
                    arrayListAudios.add(audio_path);
                    arrayListAudioDurations.add(audio_duration);
                    lytAudioPlayer.setVisibility(View.VISIBLE);
                    lytAudioPlayer.setAudioDuration(audio_duration);
                    lytAudioPlayer.setAudioPath(audio_path);
                    // The player is shown and its click and long-click handlers are set again for
                    // the new clip.
                    lytAudioPlayer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            lytAudioPlayer.play();
                        }
                    });
                    lytAudioPlayer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            customConfirmDialog.openConfirmDialog("确定要删除此音频吗？", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Index 0 is the only clip, since the audio button allows one;
                                    // the file and both list entries are removed before the player
                                    // is hidden.
                                    File file = new File(arrayListAudios.get(0));
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    arrayListAudios.remove(0);
                                    arrayListAudioDurations.remove(0);
                                    lytAudioPlayer.setVisibility(View.GONE);
                                    customConfirmDialog.closeConfirmDialog();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    customConfirmDialog.closeConfirmDialog();
                                }
                            });
                            return false;
                        }
                    });
                }
            }
            if (requestCode == 500) {
                final String video_path = intent.getStringExtra("video_path");
                final String img_path = intent.getStringExtra("img_path");
                final String video_duration = intent.getStringExtra("video_duration");
                // The video is taken only when all three extras are present and both the video and
                // cover files exist, keeping the three video lists aligned.
                if (video_path != null && img_path != null && video_duration != null) {
                    File file_video = new File(video_path);
                    File file_img = new File(img_path);
                    if (file_video.exists() && file_img.exists()) {
                        arrayListVideos.add(video_path);
                        arrayListVideoImages.add(img_path);
                        arrayListVideoDurations.add(video_duration);
                        lytVideoViewImgCover.setVisibility(View.VISIBLE);
                        Bitmap bitmap = BitmapFactory.decodeFile(img_path);
                        lytVideoViewImgCover.setCoverImg(bitmap);
                        lytVideoViewImgCover.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Plays the local file in an outside player, declared as MP4.
                                intent.setDataAndType(Uri.fromFile(new File(video_path)), "video/mp4");
                                startActivity(intent);
                            }
                        });
                        lytVideoViewImgCover.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                customConfirmDialog.openConfirmDialog("确定要删除此视频吗？", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Index 0 is the only video; its file is deleted and its
                                        // entry is removed from all three lists.
                                        File file = new File(arrayListVideos.get(0));
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        arrayListVideos.remove(0);
                                        arrayListVideoImages.remove(0);
                                        arrayListVideoDurations.remove(0);
                                        lytVideoViewImgCover.setVisibility(View.GONE);
                                        customConfirmDialog.closeConfirmDialog();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        customConfirmDialog.closeConfirmDialog();
                                    }
                                });
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Without a usable fix the client would go on asking, holding this screen.
        locationClient.stop();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same cleanup and result as btnBack, then the default handling
        // closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键退出时清理临时文件
            delArrayListFiles();
            setResult(200, getIntent());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the trimmed text of txtContent into content and shows the view only when it has text;
     * used at start and after the text editor returns.
     */
    private void setTxtContentDisplay() {
        content = txtContent.getText().toString().trim();
        if (content.isEmpty()) {
            txtContent.setVisibility(View.GONE);
        } else {
            txtContent.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This resets the form after any failure: it re-enables Post, closes the progress dialog and
     * shows the error. It posts to the UI thread, so worker threads and upload callbacks can call
     * it directly.
     */
    private void showPostFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnPost.setEnabled(true);
                customProgressDialog.closeProgressDialog();
                customMessageDialog.openMessageDialog("提交失败");
            }
        });
    }
}
