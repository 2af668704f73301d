/*
 * Lets the user pick a delivery radius around their current position and returns the position and
 * radius to the screen that launched it. initMap sets up the map and starts location updates. The
 * first accepted fix stores longitude and latitude, stops the client and draws a marker and circle
 * through setMapRadius. The settings dialog changes distance and redraws the same circle. Both the
 * back button and the hardware back key put longitude, latitude and distance into the launching
 * intent and finish with RESULT_OK, so the caller gets 0,0 coordinates if no fix arrived first.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dortavex.platform.jiucaigame.custom.CustomDialog;

public class MapActivity extends AppCompatActivity {
    private Button btnBack;
    private TextView txtSetting;

    private CustomDialog customDialog;

    private Intent intent;

    private SystemBarTintManager tintManager;
    /**
     * Radius choices in km, in the same order as the radio buttons in the dialog; the checked
     * button's child index picks the entry, so the group must not hold more than five buttons.
     */
    private int[] arrDistance = {1, 2, 3, 5, 10};
    /**
     * Starts at 10, the largest choice, until the user picks another one.
     */
    private int distance = 10;//送单距离（单位：km）
    /**
     * Both coordinates stay 0 until the first accepted fix; setMapRadius and the returned result
     * read them.
     */
    private double longitude = 0d;
    private double latitude = 0d;
    // 地图相关
    private BaiduMap baiduMap;
    private MapView mapView;
    private BDLocationListener bdLocationListener;
    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before setContentView because the inflated layout contains the
        // MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_map);

        // Translucent bars need KitKat or later; on older releases tintManager stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.colorHeaderBackground);//通知栏所需颜色
            //设置一个颜色给系统栏
            tintManager.setStatusBarTintEnabled(true);
        }

        // The launching intent is reused as the result, so any extras it already carried go back
        // with the three values added below.
        intent = getIntent();
        customDialog = new CustomDialog(this, R.layout.custom_map_radius);

        // baiduMap and locationClient are set here, before any listener below can call
        // setMapRadius.
        initMap();

        btnBack = (Button) findViewById(R.id.btnBack);
        txtSetting = (TextView) findViewById(R.id.txtSetting);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends whatever is stored now, which is 0,0 and the default 10 km if no fix has
                // arrived yet.
                intent.putExtra("longitude", longitude);
                intent.putExtra("latitude", latitude);
                intent.putExtra("distance", distance);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        txtSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listeners below are attached again on every tap; each setter keeps only the
                // latest listener, so they do not pile up.
                customDialog.openDialog();

                RadioGroup radioGroupRadius = (RadioGroup) customDialog.findViewById(R.id.radioGroupRadius);
                LinearLayout lytClose = (LinearLayout) customDialog.findViewById(R.id.lytClose);

                radioGroupRadius.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        View radioButton = radioGroup.findViewById(checkedId);

                        // Example: checking the fourth button gives index 3, so distance becomes
                        // arrDistance[3] = 5 km.
                        int index = radioGroup.indexOfChild(radioButton);

                        distance = arrDistance[index];

                        customDialog.closeDialog();

                        // Redraws around the stored position, which is still 0,0 if no fix has
                        // been accepted.
                        setMapRadius();
                    }
                });

                lytClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.closeDialog();
                    }
                });
            }
        });
    }

    private void setMapRadius() {
        // Clearing first removes the previous circle and marker, so each redraw leaves only one of
        // each.
        baiduMap.clear();

        LatLng point = new LatLng(latitude, longitude);
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.icon_map_point);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        // The circle radius is in meters, so distance in km is multiplied by 1000; choosing 3 km
        // draws a 3000 m circle.
        OverlayOptions circle = (new CircleOptions()).stroke(new Stroke(2, 0xAA00FF00)).fillColor(0xAAFFFF00).center(point).radius(distance * 1000);

        //在地图上添加Marker，并显示
        baiduMap.addOverlay(circle);
        baiduMap.addOverlay(option);
        // Recenters on the point and keeps the current zoom level.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));
    }

    private void initMap() {
        //获取百度MapView实例
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.showZoomControls(false);//true显示，false不显示
        mapView.showScaleControl(true);//true显示比例尺，false不显示
        baiduMap = mapView.getMap();

        baiduMap.setMapType(1);//普通地图
        // The map starts at zoom 12.
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(12f).build()));// 放大地图（3到21）

        //隐藏百度地图Logo
        View child = mapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        //地图定位

        locationClient = new LocationClient(this);// 声明LocationClient类实例并配置定位参数
        LocationClientOption locationClientOption = new LocationClientOption();
        locationClientOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式：低功耗
        locationClientOption.setCoorType("bd09ll");//设置返回经纬度坐标类型，bd09ll：百度经纬度坐标
        // A fix is requested every second, but the listener stops the client after the first
        // accepted one.
        locationClientOption.setScanSpan(1000);//设置发起定位请求的间隔（ms）
        locationClientOption.setIsNeedAddress(true);//设置是否需要地址信息
        locationClientOption.setOpenGps(true);//设置是否使用gps
        locationClientOption.setLocationNotify(true);//设置是否当GPS有效时按照1S/1次频率输出GPS结果
        locationClientOption.setIsNeedLocationDescribe(false);//设置是否需要位置语义化结果
        locationClientOption.setIsNeedLocationPoiList(false);//设置是否需要POI结果
        locationClientOption.setIgnoreKillProcess(false);//设置stop时是否保留定位SDK的进程
        locationClientOption.SetIgnoreCacheException(false);
        locationClientOption.setEnableSimulateGps(false);//设置是否允许GPS仿真结果
        locationClient.setLocOption(locationClientOption);// 设置locationClient参数

        bdLocationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                if (bdLocation != null) {
                    int locType = bdLocation.getLocType();
                    // Only results of the server-error type are skipped; the client keeps running
                    // and the next fix arrives at the scan interval.
                    if (locType != BDLocation.TypeServerError) {
                        //获取位置坐标
                        longitude = bdLocation.getLongitude();
                        latitude = bdLocation.getLatitude();

                        // Stopping here freezes the position for the rest of this screen, so later
                        // movement does not move the circle.
                        locationClient.stop();

                        //生成范围
                        setMapRadius();
                    }
                }
            }
        };

        // 注册定位监听接口并开启定位
        locationClient.registerLocationListener(bdLocationListener);
        locationClient.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the same extras as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            intent.putExtra("longitude", longitude);
            intent.putExtra("latitude", latitude);
            intent.putExtra("distance", distance);

            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops the fixes that would still come when the screen is left before the first one.
        locationClient.stop();
        super.onDestroy();
        // The map view is destroyed after super.onDestroy and after location has stopped.
        mapView.onDestroy();//在activity的onDestroy中调用，实现map在activity销毁的时候同时被销毁
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();//生命周期管理函数
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();//生命周期管理函数
    }
}
