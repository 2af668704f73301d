/*
 * Shows a pager of pictures. It reads the "imgUrl" and "imgDes" string lists from the launching
 * intent and passes both to CustomPicturePager unchanged. A list whose extra is absent arrives as
 * null.
 */
package com.dortavex.platform.jiucaigame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dortavex.platform.jiucaigame.custom.CustomPicturePager;

import java.util.ArrayList;

public class PictureActivity extends AppCompatActivity {
    private Intent intent;
    private CustomPicturePager customPicturePager;

    private ArrayList<String> imgUrl; // 图片地址
    private ArrayList<String> imgDes; // 图片描述

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        intent = getIntent();
        imgUrl = intent.getStringArrayListExtra("imgUrl");
        imgDes = intent.getStringArrayListExtra("imgDes");

        customPicturePager = (CustomPicturePager) findViewById(R.id.customPicturePager);

        customPicturePager.setPicture(imgUrl, imgDes);
    }
}
