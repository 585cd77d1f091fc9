/*
 * Runnable that AdManager.loadAppLovinRewarded posts after its spacing delay. With a non-empty ad
 * unit ID, it gets the MaxRewardedAd for that ID, clears the stored network name, attaches an
 * AppLovinRewardedListener and sends the request.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.evverio.core.ICSOpenVPNApplication;

class AppLovinRewardedLoader implements Runnable {
    final AdManager adManager;
    final String adUnitId;
    final Activity activity;

    AppLovinRewardedLoader(AdManager adManager, String adUnitId, Activity activity) {
        this.adManager = adManager;
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!adUnitId.equals(""))
        {
            AdManager.appLovinRewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            adManager.rewardedNetworkName = "";
            AdManager.appLovinRewardedAd.setListener(new AppLovinRewardedListener(this));
            AdManager.appLovinRewardedAd.loadAd();
            if (AdManager.logEnabled)
                Log.d("AdModule", "RewardedAd Applovin: Sent Request");
        }
        // Written even with an empty ID; loadAppLovinRewarded measures its next delay from this
        // timestamp.
        ICSOpenVPNApplication.editor.putString("applovinRewardedAdRequestTime", adManager.currentTimestamp());
        ICSOpenVPNApplication.editor.commit();
    }
}
