/*
 * On process start, opens the MyPrefsVPN preferences and publishes them in static fields, together
 * with one shared editor and the AdManager singleton, for the rest of the app. These fields stay
 * null, and getAppContext cannot work, until onCreate has run.
 */
package com.evverio.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.ads.AdManager;

public class ICSOpenVPNApplication extends Application {
    // One preferences file, "MyPrefsVPN", under the three names the callers use.
    public static SharedPreferences preferences;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences appPrefs;
    public static SharedPreferences.Editor editor;
    public static AdManager adManager;
    // Cleared before the one automatic connect.
    public static boolean autoConnect = true;
    private static ICSOpenVPNApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        sharedPreferences = preferences;
        appPrefs = preferences;
        // One editor is shared by every caller, so edits made from different places collect in it
        // until any caller commits.
        editor = preferences.edit();
        adManager = AdManager.getInstance();
    }

    public static ICSOpenVPNApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
