/*
 * Stand-in for the Umeng update SDK, which can't be had here. It asks no server and never offers
 * an update; it has only the members the app calls.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateUIStyle(int style) {
    }

    public static void update(Context context) {
    }
}
