// Stand-in for Google Mobile Ads (not served here): loads answer through adstub.AdStub.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

import adstub.AdStub;

/** What the full-screen kinds share: shown at once, then (later, as a user would) reward and dismissal. */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void present(OnUserEarnedRewardListener rewardListener) {
        FullScreenContentCallback cb = callback;
        if (cb != null) cb.onAdShowedFullScreenContent();
        AdStub.later(() -> {
            // Always rewards here; Google Mobile Ads rewards only when the user earns it.
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem() {});
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
