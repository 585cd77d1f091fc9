// Stand-in for Google Mobile Ads (not served here): loads answer through adstub.AdStub.
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import adstub.AdStub;

public class RewardedAd extends FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        AdStub.load(context, adUnitId, () -> callback.onAdLoaded(new RewardedAd()), m -> callback.onAdFailedToLoad(new LoadAdError(m)));
    }

    /**
     * Ignores the activity, which Google Mobile Ads shows the ad over.
     */
    public void show(android.app.Activity activity, OnUserEarnedRewardListener listener) {
        present(listener);
    }
}
