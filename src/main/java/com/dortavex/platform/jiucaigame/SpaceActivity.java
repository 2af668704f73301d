package com.dortavex.platform.jiucaigame;

import android.support.v7.app.AppCompatActivity;

/**
 * Named by HomeContentHongbao, which nothing calls to open it yet.
 */
public class SpaceActivity extends AppCompatActivity {
}
