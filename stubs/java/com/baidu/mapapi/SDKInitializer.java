// Stand-in for the Baidu map SDK: its initialiser. There is no map engine to start; the
// application context is only kept.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context;
    }
}
