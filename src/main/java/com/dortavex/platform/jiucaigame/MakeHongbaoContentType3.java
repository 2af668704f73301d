/*
 * Inflates the form layout for the third packet kind and stores the location, distance and text
 * handed in through its setters; none of the setters changes a view.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class MakeHongbaoContentType3 extends LinearLayout {
    private double longitude = 0;
    private double latitude = 0;
    private int distance = 1000;
    private String content = "";

    private LayoutInflater layoutInflater;
    /**
     * Kept because initView inflates from it; it is the context passed to the constructor.
     */
    private Context context;

    private LinearLayout lytFloating;

    public MakeHongbaoContentType3(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MakeHongbaoContentType3(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public MakeHongbaoContentType3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Runs from the constructor before any setter can be called, so the logged longitude and
     * latitude are always their defaults of 0.
     */
    private void initView() {
        Log.v("123456--type3 : " ," longitude : " + String.valueOf(longitude) + " latitude : " + String.valueOf(latitude));
        layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.content_make_hongbao_type3, this, true);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
