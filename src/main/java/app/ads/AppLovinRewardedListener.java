/*
 * Updates state on the loader's AdManager. A load clears the in-progress flag and records the
 * serving network, a display resets the earned flag, and a reward sets it. Hiding the ad shows a
 * message chosen by that flag and then starts loading the next rewarded ad.
 */
package app.ads;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * The AppLovin rewarded callbacks, handled as AdManager's Google rewarded flow handles its own.
 */
class AppLovinRewardedListener implements MaxRewardedAdListener {
    final AppLovinRewardedLoader loader;

    AppLovinRewardedListener(AppLovinRewardedLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        loader.adManager.appLovinRewardedLoading = false;
        loader.adManager.rewardedNetworkName = maxAd.getNetworkName();
        if (AdManager.logEnabled)
            Log.d("AdModule", "RewardedAd Applovin: Loaded");
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        loader.adManager.rewardedEarned = false;
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        loader.adManager.rewardedEarned = true;
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // Message 3 when the reward was earned during this showing, otherwise 2. onAdDisplayed
        // resets the flag, so a reward from an earlier showing does not count here.
        loader.adManager.showRewardMessage(loader.adManager.rewardedEarned ? 3 : 2);
        loader.adManager.loadAppLovinRewarded(loader.activity);
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        loader.adManager.appLovinRewardedLoading = false;
        if (AdManager.logEnabled)
            Log.d("AdModule", "RewardedAd Applovin: Failed " + maxError.getMessage());
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        loader.adManager.appLovinRewardedLoading = false;
    }
}
