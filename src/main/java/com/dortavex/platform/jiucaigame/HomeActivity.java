/*
 * Builds the home screen: a ViewPager with the red-packet, message and profile pages, kept in step
 * with a RadioGroup tab bar in both directions. Swiping to a page checks the matching radio
 * button. Checking a button moves the pager, except the fourth button, which opens
 * MakeHongbaoActivity with request code 200. onCreate also logs in to the chat server with
 * credentials cached in MySharedPreferences, and starts a version check when the device is online.
 * onActivityResult gets results from activities started here and from the profile page, whose
 * context is this activity, and refreshes the matching page.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;
import com.dortavex.platform.jiucaigame.common.MyVersionManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomRoundImageView;
import com.dortavex.platform.jiucaigame.custom.HomeViewPager;

import java.io.File;
import java.util.ArrayList;

public class HomeActivity extends AppCompatActivity {

    private Context context;
    private MyDevice myDevice;
    /**
     * Created only on KitKat and later, so it stays null on older devices.
     */
    private SystemBarTintManager tintManager;
    private MySharedPreferences mySharedPreferences;

    private Intent intent;
    private HomeViewPager viewPager;
    private RadioGroup radioGroup;
    private RadioButton radioButton1, radioButton3, radioButton4, radioButton5;
    /**
     * Other code relies on the page order: onActivityResult casts index 0 to HomeContentHongbao
     * and looks up the profile views in the last entry, so reordering the pages breaks those
     * lookups.
     */
    private ArrayList<View> pageViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // On KitKat and later the system bars become translucent, and SystemBarTintManager paints
        // a coloured view behind the status bar so the header colour shows through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);//通知栏所需颜色
            tintManager.setStatusBarTintEnabled(true);
        }

        // context is set before the helpers and pages below are built because each of them
        // receives it; the profile page later casts it back to Activity to start activities for
        // results.
        context = this;
        myDevice = new MyDevice(context);
        mySharedPreferences = new MySharedPreferences(context);

        viewPager = (HomeViewPager) findViewById(R.id.viewPager);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
        radioButton4 = (RadioButton) findViewById(R.id.radioButton4);
        radioButton5 = (RadioButton) findViewById(R.id.radioButton5);

        pageViews = new ArrayList<View>();
        HomeContentHongbao pageHongbao = new HomeContentHongbao(context);
        pageViews.add(pageHongbao);         //0
        HomeContentMessage pageMessage = new HomeContentMessage(context);
        pageViews.add(pageMessage);         //1
        HomeContentMy pageMy = new HomeContentMy(context);
        pageViews.add(pageMy);              //2

        //ViewPager加载监听
        viewPager.setOffscreenPageLimit(pageViews.size());         //加载时长一些，速度快些
        // The offscreen limit equals the page count (3), so every page stays in range of the
        // current one and the pager keeps all of them attached. Each page view is returned as its
        // own key object, which is why isViewFromObject can compare by identity.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {                             //获得size
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {    //判断是否由对象生成视图
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {    //滑动切换时销毁当前视图
                container.removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {    //滑动切换时实例化视图
                // The same prebuilt view is reused for its position, so page contents survive
                // swiping back and forth.
                View view = pageViews.get(position);
                container.addView(view);
                return view;
            }
        });

        //ViewPager滑屏监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {        //滑动中
            }

            @Override
            public void onPageSelected(int position) {                //定住页面时，切换选择项
                // Maps the page the pager settles on to its tab. radioGroup.check fires the
                // checked-change listener below, which asks for the page already shown. Example:
                // swiping to page 2 checks radioButton4, the listener calls setCurrentItem(2), and
                // the pager stays on page 2.
                if (position == 0) {
                    radioGroup.check(radioButton1.getId());
                    viewPager.setCanScroll(true);
                }
                else if (position == 1) {
                    radioGroup.check(radioButton3.getId());
                    viewPager.setCanScroll(true);
                }
                else if (position == 2) {
                    radioGroup.check(radioButton4.getId());
                    viewPager.setCanScroll(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {        //滑动状态改变
            }
        });

        // The first check is made before the listener is attached, so it does not trigger
        // navigation at startup.
        radioGroup.check(radioButton1.getId());
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radioButton5 has no page. Checking it starts MakeHongbaoActivity for a result
                // with request code 200, and the pager stays where it was.
                if (checkedId == radioButton1.getId()) {
                    viewPager.setCurrentItem(0, true);
                }
                else if (checkedId == radioButton3.getId()) {
                    viewPager.setCurrentItem(1, true);
                }
                else if (checkedId == radioButton4.getId()) {
                    viewPager.setCurrentItem(2, true);
                }
                else if (checkedId == radioButton5.getId()) {
                    intent = new Intent(context, MakeHongbaoActivity.class);
                    startActivityForResult(intent, 200);
                }
            }
        });

        /** begin 登录环信（即时通讯）服务器 */
        mySharedPreferences = new MySharedPreferences(context);
        // Missing credentials default to empty strings and are passed to login as they are. The
        // callbacks take no action, so the screen does not depend on the login outcome.
        String huanxinUserId = mySharedPreferences.getString("huanxin_user_id", "");
        String huanxinPassword = mySharedPreferences.getString("huanxin_password", "");

        EMChatManager.getInstance().login(huanxinUserId, huanxinPassword, new EMCallBack() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        /** end 登录环信（即时通讯）服务器 */

        if (myDevice.isNetworkConnected()) {                //检测网络是否开通
            // The version check is created only when MyDevice reports a network connection.
            MyVersionManager myVersionManager = new MyVersionManager(context);
            myVersionManager.execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The profile page starts ProfileActivity and SettingActivity with request code 100. On
        // RESULT_OK the profile page's views are refreshed from the values cached in preferences,
        // without rebuilding the page.
        if (resultCode == RESULT_OK && requestCode == 100) {
            /** begin 读取本地存储缓存数据（跟新我的资料以及拍的照（本地路径）） */
            MySharedPreferences mySharedPreferences = new MySharedPreferences(context);
            String myFigure = mySharedPreferences.getString("figure", "");
            String myNickname = mySharedPreferences.getString("nickname", "未填写");
            mySharedPreferences.getString("sex", "女");
            String mySummary = mySharedPreferences.getString("summary", "这家伙很懒，暂未填写");
            /** end 读取本地存储缓存数据（跟新我的资料以及拍的照（本地路径）） */

            //更换头像
            CustomRoundImageView imgFigure = (CustomRoundImageView) pageViews.get(pageViews.size() - 1).findViewById(R.id.imgFigure);
            // The avatar is replaced only when the cached path is non-empty, the file exists and
            // it decodes to a bitmap; otherwise the current image stays.
            if (imgFigure != null && myFigure != null && !myFigure.isEmpty()) {
                File file = new File(myFigure);
                if (file.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(myFigure);
                    if (bm != null) {
                        imgFigure.setImageBitmap(bm);
                    }
                }
            }

            //更新昵称
            TextView txtNickname = (TextView) pageViews.get(pageViews.size() - 1).findViewById(R.id.txtNickname);
            // Views are looked up in the last page of pageViews, the HomeContentMy instance, and a
            // view that is not found is skipped.
            if (txtNickname != null) {
                txtNickname.setText(myNickname);
            }

            //更新一句话简介
            TextView txtSummary = (TextView) pageViews.get(pageViews.size() - 1).findViewById(R.id.txtSummary);
            if (txtSummary != null) {
                // An empty stored summary falls back to the same placeholder text used as the
                // preference default.
                if (mySummary == null || mySummary.isEmpty()) {
                    txtSummary.setText("这家伙很懒，暂未填写");
                }
                else {
                    txtSummary.setText(mySummary);
                }
            }
        }

        // The result-code checks below ignore the request code, so any activity returning these
        // codes triggers them. Because resultCode has a single value, at most one of these blocks
        // runs.
        if (resultCode == 200) {                                //刷新“发现”页面
            // Checking radioButton1 goes through the group listener, which moves the pager back to
            // page 0. It also replaces the check left on radioButton5 after MakeHongbaoActivity
            // was opened.
            radioButton1.setChecked(true);
        }

        if (resultCode == 300) {                                  //刷新“发现”页面
            radioButton1.setChecked(true);
            // The cast depends on index 0 holding the HomeContentHongbao page, as filled in
            // onCreate; that page's list is reloaded after the switch.
            HomeContentHongbao pageHongbao = (HomeContentHongbao) pageViews.get(0);
            pageHongbao.refresh();
        }

        if (resultCode == 1000) {
            // Result code 1000 closes the home screen.
            this.finish();
        }
    }
}
