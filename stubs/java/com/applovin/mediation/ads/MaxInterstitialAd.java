// Stand-in for AppLovin MAX (not served here): loads answer through adstub.AdStub.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxRewardedAdListener;

import adstub.AdStub;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Activity activity;
    private MaxAdListener listener;
    private boolean ready;
    private final MaxAd ad = () -> "stub";

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * No request goes to AppLovin here: AdStub answers after a fixed delay, based on the device's
     * connection state.
     */
    public void loadAd() {
        AdStub.load(activity, adUnitId, () -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(ad);
        }, m -> { if (listener != null) listener.onAdLoadFailed(adUnitId, () -> m); });
    }

    public boolean isReady() {
        return ready;
    }

    /** Displayed at once; the reward (rewarded kind) and the hiding come later. */
    public void showAd() {
        if (!ready) return;
        ready = false;
        MaxAdListener l = listener;
        if (l != null) l.onAdDisplayed(ad);
        AdStub.later(() -> {
            if (l instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) l).onUserRewarded(ad, new com.applovin.mediation.MaxReward() {});
            if (l != null) l.onAdHidden(ad);
        });
    }
}
