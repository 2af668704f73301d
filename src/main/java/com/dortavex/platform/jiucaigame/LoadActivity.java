/*
 * Splash screen that waits one second and then routes the user. A first launch goes to the guide,
 * a stored passport and session key go to the home screen, and anything else goes to login. The
 * stored values are read once in onCreate, before the delay. Each route finishes this activity so
 * that back does not return to it, and every onCreate also calls myDevice.deleteApk().
 */
package com.dortavex.platform.jiucaigame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.dortavex.platform.jiucaigame.common.MyDevice;
import com.dortavex.platform.jiucaigame.common.MySharedPreferences;

public class LoadActivity extends AppCompatActivity {

    private Context context;
    private MyDevice myDevice;
    private MySharedPreferences mySharedPreferences;
    private String Passport;
    private String Session_Key;
    private boolean IsFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        Passport = "";
        Session_Key = "";
        IsFirst = true;

        context = this;
        myDevice = new MyDevice(context);
        mySharedPreferences = new MySharedPreferences(context);
        Passport = mySharedPreferences.getString("passport", "");
        Session_Key = mySharedPreferences.getString("session_key", "");
        IsFirst = mySharedPreferences.getBoolean("first", true);

        myDevice.deleteApk();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A first launch clears both credentials and sets first to false, so later starts
                // take the other branch.
                if (IsFirst) {
                    mySharedPreferences.putString("passport", "");
                    mySharedPreferences.putString("session_key", "");
                    mySharedPreferences.putBoolean("first", false);
                    mySharedPreferences.commit();
                    Intent intent = new Intent(LoadActivity.this, GuideActivity.class);
                    startActivity(intent);
                    LoadActivity.this.finish();
                } else {
                    // Both values must be non-empty. If either is missing, only the session key is
                    // cleared before going to login; the passport is kept.
                    if ((!Passport.isEmpty()) && (!Session_Key.isEmpty())) {
                        Intent intent = new Intent(LoadActivity.this, HomeActivity.class);
                        startActivity(intent);
                        LoadActivity.this.finish();
                    } else {
                        mySharedPreferences.putString("session_key", "");
                        mySharedPreferences.commit();
                        Intent intent = new Intent(LoadActivity.this, LoginActivity.class);
                        startActivity(intent);
                        LoadActivity.this.finish();
                    }
                }
            }
        }, 1000);
    }
}
