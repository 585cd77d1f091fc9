// Stand-in for Google Mobile Ads (not served here): loads answer through adstub.AdStub.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import adstub.AdStub;

public class MobileAds {
    public static boolean initialized;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        AdStub.later(() -> listener.onInitializationComplete(new com.google.android.gms.ads.initialization.InitializationStatus() {}));
    }
}
