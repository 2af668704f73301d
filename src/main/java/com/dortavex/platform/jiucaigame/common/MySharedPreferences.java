package com.dortavex.platform.jiucaigame.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. put* only stages a value; commit() writes what was staged.
 */
public class MySharedPreferences {

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public MySharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("jiucaigame", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public void commit() {
        editor.commit();
    }
}
