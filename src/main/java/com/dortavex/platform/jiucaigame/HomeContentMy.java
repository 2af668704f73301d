/*
 * Builds the profile tab page: it shows the avatar, nickname and summary cached in
 * MySharedPreferences, then refreshes them from the server on a background thread. initView
 * inflates the layout, fills the views from the cache and wires click handlers. It then calls
 * getMyProfile, which saves the server's values back to preferences and posts the text updates to
 * the UI thread. The Figure, Nickname, Sex and Summary fields are shared by initView, the worker
 * thread and the posted Runnable. The context must be an Activity, since the click handlers and
 * the UI update cast it to one.
 */
package com.dortavex.platform.jiucaigame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MyFigureManager;
import com.dortavex.platform.jiucaigame.common.MyHttpURLConnection;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.dortavex.platform.jiucaigame.custom.CustomRoundImageView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeContentMy extends LinearLayout {

    private LayoutInflater layoutInflater;
    private MyDevice myDevice;
    private MySharedPreferences mySharedPreferences;
    private MyHttpURLConnection myHttpURLConnection;

    private CustomRoundImageView imgFigure;
    private TextView txtNickname, txtSummary;
    private TextView txtHongbao, txtAttention, txtFans;
    private LinearLayout lytWallet, lytSpace, lytSetting;

    /**
     * Filled by initView from the cache and later overwritten by the worker thread in
     * getMyProfile. Figure starts as a local file path, then becomes whatever the server returns
     * as avatar.
     */
    private String Figure, Nickname, Sex, Summary;
    private Context context;

    public HomeContentMy(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public HomeContentMy(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public HomeContentMy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.content_home_my, this, true);

        myDevice = new MyDevice(context);
        mySharedPreferences = new MySharedPreferences(context);
        myHttpURLConnection = new MyHttpURLConnection(context);

        /** begin 列表初始化头像、昵称、以及一句话个人签名（跟新我的资料以及拍的照（本地路径）） */
        Figure = mySharedPreferences.getString("figure", "");
        Nickname = mySharedPreferences.getString("nickname", "未填写");
        Sex = mySharedPreferences.getString("sex", "女");
        Summary = mySharedPreferences.getString("summary", "这家伙很懒，暂未填写");

        imgFigure = (CustomRoundImageView) findViewById(R.id.imgFigure);
        txtNickname = (TextView) findViewById(R.id.txtNickname);
        txtSummary = (TextView) findViewById(R.id.txtSummary);
        txtHongbao = (TextView) findViewById(R.id.txtHongbao);
        txtAttention = (TextView) findViewById(R.id.txtAttention);
        txtFans = (TextView) findViewById(R.id.txtFans);
        lytWallet = (LinearLayout) findViewById(R.id.lytWallet);
        lytSpace = (LinearLayout) findViewById(R.id.lytSpace);
        lytSetting = (LinearLayout) findViewById(R.id.lytSetting);

        // The cached avatar is a local path. It is decoded only if the file exists and yields a
        // bitmap; otherwise the layout's own image stays.
        if (Figure != null && !Figure.isEmpty()) {
            File file = new File(Figure);
            if (file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(Figure);
                if (bm != null) {
                    imgFigure.setImageBitmap(bm);
                }
            }
        }

        txtNickname.setText(Nickname);

        // An empty summary shows the same placeholder as the preference default.
        if (Summary == null || Summary.isEmpty()) {
            txtSummary.setText("这家伙很懒，暂未填写");
        }
        else {
            txtSummary.setText(Summary);
        }

        // Avatar, nickname and summary all open ProfileActivity with request code 100 through the
        // host activity. Its result arrives in HomeActivity.onActivityResult, which rereads the
        // cache into these views.
        imgFigure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                ((Activity) context).startActivityForResult(profileIntent, 100);
            }
        });

        txtNickname.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                ((Activity) context).startActivityForResult(profileIntent, 100);
            }
        });

        txtSummary.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                ((Activity) context).startActivityForResult(profileIntent, 100);
            }
        });

        lytWallet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wallet opens with plain startActivity, so no result comes back.
                Intent walletIntent = new Intent(context, WalletActivity.class);
                context.startActivity(walletIntent);
            }
        });

        lytSpace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        lytSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings also uses request code 100, so a RESULT_OK from it triggers the same
                // profile refresh in HomeActivity.
                Intent settingIntent = new Intent(context, SettingActivity.class);
                ((Activity) context).startActivityForResult(settingIntent, 100);
            }
        });

        // Runs last, so the cached values are already on screen when the server request starts.
        getMyProfile();
    }

    /**
     * 获得用户信息
     */
    private void getMyProfile() {
        // Without a network connection no thread is started and the cached values stay shown.
        if (!myDevice.isNetworkConnected()) {
            return;
        }

        // Network I/O runs on a new thread so the caller returns at once; the URL is the two
        // string resources joined.
        new Thread() {
            @Override
            public void run() {
                //服务器访问地址
                String url = context.getString(R.string.app_host_aip_url) + context.getString(R.string.app_profile_url);

                //向服务器请求数据
                String dataString = myHttpURLConnection.getServerReturnString(url, null);

                //请求数据返回成功
                if (dataString != null && !dataString.isEmpty()) {
                    // A null or empty reply skips parsing. Only a reply with status 200 and a data
                    // key is applied. Any parse error or missing key is caught and printed, and
                    // the cached values stay on screen.
                    try {
                        JSONObject jsonObject = new JSONObject(dataString);

                        //请求数据返回成功(再次判断)
                        if (jsonObject.getInt("status") == 200 && jsonObject.has("data")) {
                            //请求数据对象
                            JSONObject jsonData = new JSONObject(jsonObject.getString("data"));

                            // Each getString throws if its key is missing, so a reply lacking any
                            // of the four keys updates nothing. data is read as a string and
                            // parsed again, which handles both a nested object and an object
                            // encoded as a string.
                            Figure = jsonData.getString("avatar");
                            Nickname = jsonData.getString("nickname");
                            Sex = jsonData.getString("sex");
                            Summary = jsonData.getString("summary");

                            // A non-empty nickname is saved. An empty one is shown as the
                            // anonymous placeholder but not saved, so the cache keeps the previous
                            // nickname.
                            if (Nickname != null && !Nickname.isEmpty()) {
                                mySharedPreferences.putString("nickname", Nickname);
                            }
                            else {
                                Nickname = "匿名用户";
                            }

                            // Only "0" maps to the female label; any other value, for example "1",
                            // maps to the male label. The label is saved in either case.
                            if (Sex != null && Sex.equals("0")) {
                                Sex = "女";
                            }
                            else {
                                Sex = "男";
                            }
                            mySharedPreferences.putString("sex", Sex);

                            // As with the nickname, an empty summary is shown as the placeholder
                            // without replacing the saved one.
                            if (Summary != null && !Summary.isEmpty()) {
                                mySharedPreferences.putString("summary", Summary);
                            }
                            else {
                                Summary = "这家伙很懒，暂未填写";
                            }

                            // These are the keys HomeActivity reads when it refreshes this page
                            // after a request-code 100 result.
                            mySharedPreferences.commit();

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views can only be changed on the UI thread, so this update
                                    // is posted with runOnUiThread; it reads the fields as set
                                    // above.
                                    txtNickname.setText(Nickname);
                                    txtSummary.setText(Summary);
                                }
                            });

                            if (Figure != null && !Figure.isEmpty() && Figure.startsWith("http://")) {
                                MyFigureManager myFigureManager = new MyFigureManager(context, imgFigure, true);
                                myFigureManager.execute(Figure);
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
