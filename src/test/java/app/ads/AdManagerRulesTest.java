/*
 * Robolectric tests of AdManager rules, checked through the MyPrefsVPN preferences that
 * ICSOpenVPNApplication opens. They use the one AdManager instance and its static fields.
 */
package app.ads;

import android.app.Activity;

import com.evverio.activities.MainActivity;
import com.evverio.core.ICSOpenVPNApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdManagerRulesTest {
    final AdManager ads = AdManager.getInstance();

    @Test
    public void configListsBecomePrimaryAndFailoverWithoutEmptyEntriesAndEnableTheirNetworks() {
        // Empty entries between the slashes are dropped, so "/google//applovin" gives google as
        // primary and applovin as failover. A single entry leaves the failover empty.
        ICSOpenVPNApplication.editor.putString("interstitialAdList", "/google//applovin").putString("rewardedAdList", "googleRI").commit();
        AdManager.configLoaded = false;
        ads.loadConfig();
        assertEquals("google", ICSOpenVPNApplication.preferences.getString("primaryInterstitialAd", ""));
        assertEquals("applovin", ICSOpenVPNApplication.preferences.getString("failOverInterstitialAd", ""));
        assertEquals("googleRI", ICSOpenVPNApplication.preferences.getString("primaryRewardedAd", ""));
        assertEquals("", ICSOpenVPNApplication.preferences.getString("failOverRewardedAd", "x"));
        // Only provider flag 0 is expected on after this config; flag 1 is expected off.
        assertEquals(true, AdManager.adProviderFlags[0]);
        assertEquals(false, AdManager.adProviderFlags[1]);
    }

    @Test
    public void freeTimeFailoverWalksTheListOnceThenSaysNotAvailable() {
        MainActivity.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ICSOpenVPNApplication.editor.putString("failOverFreeTimeAd", "facebook,applovin").commit();
        // 5 is FREE_TIME and 0 is INTERSTITIAL in AdType order. The request count is expected to
        // be 1 after this one call.
        ads.scheduleInterstitial(MainActivity.currentActivity, "google", 5, 0);
        // Runs the work posted to the main thread, so the toast exists before it is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("Interstitial ad is not available right now, please try again later", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ICSOpenVPNApplication.preferences.getInt("countFreeTimeInterstitialAdRequest", 0));

        ads.showRewardedAd(MainActivity.currentActivity, "google");
        assertEquals("Reward ad is not available right now, please try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestDelayKeepsRequestsTheIntervalApart() {
        assertEquals(0, ads.getRequestDelay("previous", "interval"));
        // The stored time has second resolution, so it can read up to 999ms earlier than now minus
        // 10s. With a 30000ms interval, about 20000ms remain, which is why 19000 to 21000 is
        // accepted.
        String tenSecondsAgo = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 10000));
        ICSOpenVPNApplication.editor.putString("interval", "30000").putString("previous", tenSecondsAgo).commit();
        long delay = ads.getRequestDelay("previous", "interval");
        assertTrue(String.valueOf(delay), delay >= 19000 && delay <= 21000);
    }

    @Test
    public void shownAdsAreCountedWithTheirProviderHistory() {
        // 1 is CONNECTED in AdType order. Each call raises the count and appends the provider, so
        // two calls give 2 and "google,facebook".
        ads.countAdShown(1, "google");
        ads.countAdShown(1, "facebook");
        assertEquals(2, ICSOpenVPNApplication.preferences.getInt("countConnectedInterstitial", 0));
        assertEquals("google,facebook", ICSOpenVPNApplication.preferences.getString("listConnectedAdProvider", ""));
        ads.countRewardShown("applovin:stub");
        assertEquals("applovin:stub", ICSOpenVPNApplication.preferences.getString("listRewardedAdProvider", ""));
    }
}
