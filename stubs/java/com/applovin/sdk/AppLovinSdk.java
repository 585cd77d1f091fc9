// Stand-in for AppLovin MAX (not served here): loads answer through adstub.AdStub.
package com.applovin.sdk;

import android.content.Context;

import adstub.AdStub;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    public String mediationProvider;

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    /**
     * Ignores context and only posts success later; AppLovin's SDK really initializes itself.
     */
    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AdStub.later(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration() {}));
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
