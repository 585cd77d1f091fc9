/*
 * Drives one long scenario through the app's ad and free-time logic. It blanks the free-time ad
 * text in the settings file, starts the main screen through AppTestBase.startMain, and checks that
 * the remote provider lists were stored and the banner shown. It then has the one-hour and
 * two-hour buttons each run an ad and add time to FreeTimeManager's static remainingMillis, and
 * finally checks that the countdown formats, warns and disconnects. Each phase builds on the state
 * the one before it left, and the static fields of AdManager and FreeTimeManager are read and
 * written directly between phases, so the order of the blocks matters.
 */
package app.ads;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evverio.AppTestBase;
import com.evverio.R;
import com.evverio.activities.MainActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeTimeAdsTest extends AppTestBase {

    /**
     * Clicks a free-time button, then confirms the AlertDialog it opens through that dialog's
     * buttonOk view; the click must come first because getLatestAlertDialog returns whichever
     * dialog was shown last.
     */
    void pressOk(Button button) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.buttonOk).performClick();
    }

    @Test
    public void adsByConfigurationThenFreeTimeBoughtWithAdsAndCountedDown() throws Exception {
        // No free-time ad text is configured.
        java.nio.file.Path settings = java.nio.file.Paths.get(System.getProperty(com.google.firebase.remoteconfig.FirebaseRemoteConfig.FILE_PROPERTY));
        // Rewrites the settings file that AppTestBase.startBackend pointed the FILE_PROPERTY at,
        // replacing whatever quoted value the key holds with an empty one; it has to run before
        // startMain, which is when the app reads those settings.
        java.nio.file.Files.write(settings, new String(java.nio.file.Files.readAllBytes(settings), "UTF-8").replaceAll("\"freeTimeAdText\": \"[^\"]*\"", "\"freeTimeAdText\": \"\"").getBytes("UTF-8"));
        MainActivity main = startMain();
        // 12: the remote lists became primary and failover providers, the SDKs started, the banner shows.
        assertEquals("google", prefs().getString("primaryInterstitialAd", ""));
        assertEquals("facebook,applovin", prefs().getString("failOverInterstitialAd", ""));
        assertEquals("applovin", prefs().getString("failOverRewardedAd", ""));
        assertArrayEquals(new Boolean[]{true, true, true}, AdManager.adProviderFlags);
        assertTrue(MobileAds.initialized);
        LinearLayout banner = main.findViewById(R.id.banner_containerMainactivity);
        waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(1, prefs().getInt("bannerAdShowCount", 0));
        assertEquals(1, prefs().getInt("countLoadingAdRequest", 0));
        // Waits until the rewarded ad is loaded and the interstitial is no longer loading, so the
        // button presses below find ads ready instead of racing their loads.
        waitFor("the preloaded ads", () -> AdManager.googleRewardedAd != null && !AdManager.getInstance().googleInterstitialLoading);

        // 11: +1 hour shows the free-time interstitial, whose dismissal adds the second duration.
        FreeTimeManager.remainingMillis = 3600000;
        // remainingMillis was set to one hour just above, and each wait below checks a threshold
        // just under the expected sum: 3600000 + 3600000 = 7200000 exceeds 7000000, adding two
        // hours gives 14400000 over 14000000, and two more hours give 21600000 over 21000000.
        Button oneHour = main.findViewById(R.id.get1Hour);
        pressOk(oneHour);
        waitFor("the hour", () -> FreeTimeManager.remainingMillis > 7000000);
        assertEquals("1 hour added successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("google", prefs().getString("listFreeTimeInterstitialAdProvider", ""));
        // After a grant the button is expected to show a seconds countdown matching digits plus
        // "s" and to stop taking clicks, which is why the next press uses the two-hour button
        // instead.
        assertTrue(oneHour.getText().toString().matches("\\d+s"));
        assertTrue(!oneHour.isClickable());

        // +2 hours shows the rewarded ad; the reward adds the first duration.
        pressOk(main.findViewById(R.id.get2Hours));
        waitFor("the two hours", () -> FreeTimeManager.remainingMillis > 14000000);
        assertEquals("2 hours added successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs().getInt("countFreeTimeRewardedAdRequest", 0));
        assertEquals(1, prefs().getInt("countRewardAdCount", 0));
        // An AppLovin interstitial as the reward ad grants the reward when it is hidden.
        prefs().edit().putString("primaryRewardedAd", "applovinI").commit();
        // primaryRewardedAd was overridden just before this press, so this second two-hour grant
        // goes through the interstitial path rather than the rewarded one.
        pressOk(main.findViewById(R.id.get2Hours));
        waitFor("two more hours", () -> FreeTimeManager.remainingMillis > 21000000);
        // The next AppLovin ad is built for the main screen, not for the finished splash screen.
        java.lang.reflect.Field ad = AdManager.class.getDeclaredField("appLovinInterstitialAd");
        java.lang.reflect.Field holder = com.applovin.mediation.ads.MaxInterstitialAd.class.getDeclaredField("activity");
        ad.setAccessible(true);
        holder.setAccessible(true);
        assertEquals(main, holder.get(ad.get(null)));

        // 10: the countdown shows HH:MM:SS, warns at a threshold and disconnects at zero.
        FreeTimeManager timer = FreeTimeManager.getInstance();
        // 3725000 ms is 3725 s, which is 1 h (3600 s) plus 2 min (120 s) plus 5 s, hence 01:02:05
        // on the shared static freeTimeText view.
        timer.setRemainingTime(3725000);
        assertEquals("01:02:05", MainActivity.freeTimeText.getText().toString());
        timer.syncRemainingTime();
        // 601500 ms is ten minutes plus 1.5 seconds, so two seconds of looper time carry the
        // countdown past the ten-minute point before the first notification is read.
        FreeTimeManager.remainingMillis = 601500;
        timer.startCountdown();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification warning = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("ChannelID", warning.getChannelId());
        assertTrue(shadowOf(warning).getContentText().toString().startsWith("After 10 minutes"));
        // Eleven more minutes of looper time run the remaining ten minutes down to zero; the
        // disconnect is then expected to record the timer cause, and remainingMillis is expected
        // to read 3600000 afterwards.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals("timer", prefs().getString("disconnectCause", ""));
        assertEquals(3600000, FreeTimeManager.remainingMillis);
        // 12: meanwhile the periodic interstitial came due (interstitialAdTime, ten minutes) and was shown.
        assertEquals(1, prefs().getInt("countInterstitialAdRequest", 0));
        assertEquals(1, prefs().getInt("countInterstitialAd", 0));
    }
}
