/*
 * Loads, shows and counts banner, interstitial and rewarded ads from Google, Facebook and
 * AppLovin, driven by provider orders, ad unit IDs and intervals stored in
 * ICSOpenVPNApplication.sharedPreferences. init runs loadConfig, which splits each "/" list into a
 * primary key and a comma-joined failover key; initialize then starts the SDKs and preloads ads
 * once. A show call tries the given provider and, on failure, reloads it and recurses into the
 * next failover entry, tracked by static per-type indices. Loads are posted after getRequestDelay
 * so requests to one network keep their spacing, and dismissal callbacks reload and grant free
 * time through MainActivity.addFreeTime.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.evverio.activities.MainActivity;
import com.evverio.core.ICSOpenVPNApplication;
import com.vungle.warren.Vungle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Ad type numbers used throughout: 0 interstitial, 1 connected, 2 disconnected,
 * 3 loading, 4 transition, 5 free time, 6 rewarded.
 */
public class AdManager implements InterstitialAdListener {

    /**
     * Holds a loaded Google rewarded ad. loadGoogleRewarded's callback sets it, and it goes back
     * to null when the ad is dismissed or fails to show, so non-null means one is ready.
     * loadGoogleRewarded sends no request while it is non-null.
     */
    public static RewardedAd googleRewardedAd;
    public static boolean adsInitialized = false;
    /**
     * Assigned by AppLovinRewardedLoader when its posted request runs; showAppLovinRewarded shows
     * it only when the SDK reports it ready.
     */
    static MaxRewardedAd appLovinRewardedAd;
    /**
     * Same life cycle as googleRewardedAd, for the "googleRI" provider: filled by
     * loadGoogleRewardedInterstitial and cleared on dismissal or on a failed show.
     */
    public static RewardedInterstitialAd googleRewardInterstitialAd;
    /**
     * Index 0 is Google, 1 Facebook, 2 AppLovin. loadConfig sets an entry true when that name
     * occurs anywhere in the stored lists, and initialize passes the three flags to initMobileAds
     * and initializeProviders. Nothing here sets an entry back to false.
     */
    public static Boolean[] adProviderFlags = {false, false, false};//google,facebook,applovin
    /**
     * Gates the AdModule debug logs; initSdks reads it from "adModuleLogEnable".
     */
    static boolean logEnabled;
    /**
     * Makes initialize do its setup only on its first call.
     */
    static boolean failOverInitialized = false;
    /**
     * loadGoogleInterstitial's posted runnable sends a request only while this is true;
     * initializeProviders sets it when Google is enabled.
     */
    static boolean googleInterstitialEnabled = false;
    /**
     * Ensures the recurring ten-minute Facebook invalidation check is posted once, however often
     * loadFacebookInterstitial runs.
     */
    static boolean facebookCheckScheduled = false;
    /**
     * Makes loadConfig rebuild the provider keys and flags only on its first call; later calls
     * still reread the intervals.
     */
    public static boolean configLoaded = false;
    private static AdManager instance;
    /**
     * Shared handler for scheduleInterstitial's loop and the Facebook invalidation check.
     * initMobileAds and loadFacebookInterstitial replace it, and both repeating runnables repost
     * through whatever handler the field holds when they run.
     */
    private static Handler handler;
    private static String googleBannerAdId, facebookBannerAdId;
    private static AdSize googleBannerSize;
    private static com.facebook.ads.AdSize facebookBannerSize;
    private static String bannerProvider;
    /**
     * Position in each type's failover list for the next fallback attempt. showInterstitialAd
     * advances it, and a successful show or init resets it to 0.
     */
    private static int loadingFailOverIndex, connectedFailOverIndex, disconnectedFailOverIndex, freeTimeFailOverIndex;
    /**
     * Set by the first type-0 scheduleInterstitial call so only one repeating interstitial loop is
     * started; repeatDelay holds that loop's period in milliseconds.
     */
    private static boolean repeatStarted;
    private static long repeatDelay;
    /**
     * Same walk position as the indices above, for type 0.
     */
    private static int interstitialFailOverIndex;
    private static com.google.android.gms.ads.interstitial.InterstitialAd googleInterstitialAd;
    private static InterstitialAd facebookInterstitialAd;
    /**
     * Built once per Facebook ad object with facebookInterstitialListener attached, and reused for
     * every later loadAd on that object.
     */
    private static InterstitialAd.InterstitialLoadAdConfig facebookInterstitialLoadConfig;
    private static MaxInterstitialAd appLovinInterstitialAd;
    private static AdView googleBannerView;
    private static com.facebook.ads.AdView facebookBannerView;
    /**
     * Layout that receives banner views. startBanner sets it, and createGoogleBanner,
     * createFacebookBanner and destroyBanner all use it, so it must be set before any banner load.
     */
    private static LinearLayout bannerContainer;
    /**
     * Rewarded counterpart of the failover indices: showRewardedAd advances it, and it is reset to
     * 0 on a successful show or when the walk runs past the list.
     */
    private static int rewardFailOverIndex;
    /**
     * Set by preloadAds once a primary rewarded provider is stored; while it is false,
     * showRewardedAd only shows the "not available" toast.
     */
    private static boolean rewardedAdsEnabled;
    /**
     * initMobileAds points this at the AdManager itself, so the Facebook interstitial callbacks at
     * the end of the class receive load, error and dismissal events.
     */
    private static InterstitialAdListener facebookInterstitialListener;
    private static String fallbackBannerProvider;
    /**
     * fillProviderLists fills these lists, and each keeps only its failover entries once the first
     * entry moves to the primary key. They are only appended to, so loadConfig's one-time guard
     * keeps them from being filled twice.
     */
    public static List<String> interstitialProviders = new ArrayList<>();
    public static List<String> loadingProviders = new ArrayList<>();
    public static List<String> connectedProviders = new ArrayList<>();
    public static List<String> disconnectedProviders = new ArrayList<>();
    public static List<String> rewardedProviders = new ArrayList<>();
    public static List<String> freeTimeProviders = new ArrayList<>();
    private final String logTag = "AdModule";
    public static String primaryBannerProvider = "", failOverBannerProvider = "";
    /**
     * Period of the repeating type-0 interstitial in milliseconds; loadConfig overwrites this
     * default with "interstitialAdTime", which itself defaults to 720000.
     */
    public static int interstitialIntervalMs = 480000;
    /**
     * Each loading flag is set when a load is scheduled and cleared by that network's loaded or
     * failed callback, so a show failure does not queue a second request for a network already
     * loading. rewardedEarned and rewardedInterstitialEarned record whether the user earned the
     * reward during the current showing.
     */
    boolean googleRewardedLoading, googleRewardInterstitialLoading, appLovinRewardedLoading, googleInterstitialLoading,
            appLovinInterstitialLoading, facebookInterstitialLoading, rewardedEarned, interstitialPending, rewardedInterstitialEarned;
    /**
     * pendingRewardedProvider names the interstitial ("googleI", "facebookI", "applovinI") shown
     * in place of a rewarded ad. pendingProvider names the network of a shown free-time (type 5)
     * interstitial. The matching dismissal callback clears the field and grants the reward or the
     * free time.
     */
    String pendingRewardedProvider = "", pendingProvider = "";
    boolean bannerStarted = false;
    /**
     * Mediated network names reported by AppLovin; when set, the show counters append them after a
     * colon to the recorded provider.
     */
    String rewardedNetworkName = "", interstitialNetworkName = "";
    private Boolean googleEnabled;
    private Boolean facebookEnabled;
    private Boolean appLovinEnabled;

    public AdManager() {
    }

    /**
     * Called after a successful interstitial show so the next failure of this type starts its
     * fallback from the first failover entry. Types 4 and 6 have no index here; rewarded ads use
     * rewardFailOverIndex.
     */
    private void resetFailOverIndex(int adType, String provider) {
        if (adType == 0) {
            interstitialFailOverIndex = 0;
        } else if (adType == 3) {
            loadingFailOverIndex = 0;
        } else if (adType == 5) {
            freeTimeFailOverIndex = 0;
        } else if (adType == 1) {
            connectedFailOverIndex = 0;
        } else if (adType == 2) {
            disconnectedFailOverIndex = 0;
        }
    }

    /**
     * Appends the non-empty entries of one "/"-split list to the list for adType. It then stores
     * the first entry under that type's "primary…" key and the rest, comma-joined, under its
     * "failOver…" key. For type 0, "google/applovin/facebook" gives primaryInterstitialAd "google"
     * and failOverInterstitialAd "applovin,facebook". An unset list splits to a single empty
     * string, adds nothing and leaves both keys as loadConfig cleared them. Any exception is
     * logged and swallowed.
     */
    private void fillProviderLists(String[] list, int adType) {
        try {
            for (int i = 0; i < list.length; i++) {
                // Skips the empty pieces that doubled or trailing slashes produce.
                if (!list[i].equals("")) {
                    switch (adType) {
                        case 0:
                            interstitialProviders.add(list[i]);
                            break;
                        case 3:
                            loadingProviders.add(list[i]);
                            break;
                        case 5:
                            freeTimeProviders.add(list[i]);
                            break;
                        case 1:
                            connectedProviders.add(list[i]);
                            break;
                        case 2:
                            disconnectedProviders.add(list[i]);
                            break;
                        case 6:
                            rewardedProviders.add(list[i]);
                            break;
                        default:
                            break;
                    }
                }
            }
            switch (adType) {
                case 0:
                    if (interstitialProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("primaryInterstitialAd", interstitialProviders.get(0));
                        // Removing the primary leaves only failover entries, which the join below
                        // writes out and the public list keeps.
                        interstitialProviders.remove(0);
                    }
                    // A one-entry list writes no failover key, so that key stays "" and later
                    // splits to one empty entry.
                    if (interstitialProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("failOverInterstitialAd", TextUtils.join(",", interstitialProviders));
                    }
                    // Each type commits its own edit right away.
                    ICSOpenVPNApplication.editor.commit();
                    break;
                case 3:
                    if (loadingProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("primaryLoadingAd", loadingProviders.get(0));
                        loadingProviders.remove(0);
                    }
                    if (loadingProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("failOverLoadingAd", TextUtils.join(",", loadingProviders));
                    }
                    ICSOpenVPNApplication.editor.commit();
                    break;
                case 5:
                    if (freeTimeProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("primaryFreeTimeAd", freeTimeProviders.get(0));
                        freeTimeProviders.remove(0);
                    }
                    if (freeTimeProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("failOverFreeTimeAd", TextUtils.join(",", freeTimeProviders));
                    }
                    ICSOpenVPNApplication.editor.commit();
                    break;
                case 1:
                    if (connectedProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("primaryConnectedAd", connectedProviders.get(0));
                        connectedProviders.remove(0);
                    }
                    if (connectedProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("failOverConnectedAd", TextUtils.join(",", connectedProviders));
                    }
                    ICSOpenVPNApplication.editor.commit();
                    break;
                case 2:
                    if (disconnectedProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("primaryDisconnectedAd", disconnectedProviders.get(0));
                        disconnectedProviders.remove(0);
                    }
                    if (disconnectedProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("failOverDisconnectedAd", TextUtils.join(",", disconnectedProviders));
                    }
                    ICSOpenVPNApplication.editor.commit();
                    break;
                case 6:
                    if (rewardedProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("primaryRewardedAd", rewardedProviders.get(0));
                        rewardedProviders.remove(0);
                    }
                    if (rewardedProviders.size() != 0) {
                        ICSOpenVPNApplication.editor.putString("failOverRewardedAd", TextUtils.join(",", rewardedProviders));
                    }
                    ICSOpenVPNApplication.editor.commit();
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(logTag, "SetAd: " + e.getMessage());
        }
    }

    /**
     * Tries to show one interstitial of adType from adProvider; on failure it starts a reload for
     * that network and recurses through showWithFailOver into the next failover entry. Every call,
     * the primary one included, takes the type's index and advances it. With failover
     * "applovin,facebook" and index 0: Google fails and takes 0, so applovin is tried. Applovin
     * takes 1, so facebook is tried. Facebook takes 2, the index wraps to 0, and 2 is out of
     * range, which ends the walk.
     */
    private void showInterstitialAd(Activity activity, String adProvider, int adType) {
        String[] failOver = null;
        int failOverIndex = 0;
        if (adType == 0) {
            // An unset key splits to one empty string, so the length is at least 1 and
            // showWithFailOver filters out the empty entry.
            failOver = ICSOpenVPNApplication.sharedPreferences.getString("failOverInterstitialAd", "").split(",");
            if (interstitialFailOverIndex <= failOver.length) {
                failOverIndex = interstitialFailOverIndex;
                interstitialFailOverIndex += 1;
            }
            // Positions run from 0 up to the list length. The last position is out of range, so it
            // ends the walk in showWithFailOver, and the wrap to 0 applies from the next request.
            if (interstitialFailOverIndex > failOver.length) {
                interstitialFailOverIndex = 0;
            }
        } else if (adType == 3) {
            failOver = ICSOpenVPNApplication.sharedPreferences.getString("failOverLoadingAd", "").split(",");
            if (loadingFailOverIndex <= failOver.length) {
                failOverIndex = loadingFailOverIndex;
                loadingFailOverIndex += 1;
            }
            if (loadingFailOverIndex > failOver.length) {
                loadingFailOverIndex = 0;
            }
        } else if (adType == 5) {
            failOver = ICSOpenVPNApplication.sharedPreferences.getString("failOverFreeTimeAd", "").split(",");
            if (freeTimeFailOverIndex <= failOver.length) {
                failOverIndex = freeTimeFailOverIndex;
                freeTimeFailOverIndex += 1;
            }
            if (freeTimeFailOverIndex > failOver.length) {
                freeTimeFailOverIndex = 0;
            }
        } else if (adType == 1) {
            failOver = ICSOpenVPNApplication.sharedPreferences.getString("failOverConnectedAd", "").split(",");
            if (connectedFailOverIndex <= failOver.length) {
                failOverIndex = connectedFailOverIndex;
                connectedFailOverIndex += 1;
            }
            if (connectedFailOverIndex > failOver.length) {
                connectedFailOverIndex = 0;
            }
        } else if (adType == 2) {
            failOver = ICSOpenVPNApplication.sharedPreferences.getString("failOverDisconnectedAd", "").split(",");
            if (disconnectedFailOverIndex <= failOver.length) {
                failOverIndex = disconnectedFailOverIndex;
                disconnectedFailOverIndex += 1;
            }
            if (disconnectedFailOverIndex > failOver.length) {
                disconnectedFailOverIndex = 0;
            }
        } else {
            return;
        }

        if (logEnabled)
            Log.d(logTag, "Request to Show Interstitial Ad, "
                    + "Type  " + AdType.values()[adType] + ": "
                    + adProvider);
        // A provider name that matches none of the three networks advances the index but shows
        // nothing and does not fall back.
        if (adProvider.equals("google")) {
            if (!showGoogleInterstitial(activity)) {
                if (logEnabled)
                    Log.d(logTag, "Failed to Show Interstitial Ad, "
                            + "Type  " + AdType.values()[adType] + ": "
                            + adProvider);
                // A new load starts only when none is pending for this network; the fallback runs
                // either way.
                if (!googleInterstitialLoading) {
                    loadGoogleInterstitial();
                }
                showWithFailOver(activity, adType, failOverIndex, failOver);
            } else {
                // A free-time interstitial marks its network so the dismissal callback can grant
                // the free time through showInterstitialMessage(0).
                if (adType == 5) {
                    pendingProvider = adProvider;
                }
                // A success records the show and restarts the fallback walk from the first
                // failover entry.
                countAdShown(adType, adProvider);
                resetFailOverIndex(adType, adProvider);
            }
        } else if (adProvider.equals("facebook")) {
            if (!showFacebookInterstitial()) {
                if (logEnabled)
                    Log.d(logTag, "Failed to Show Interstitial Ad, "
                            + "Type  " + AdType.values()[adType] + ": "
                            + adProvider);
                if (!facebookInterstitialLoading) {
                    loadFacebookInterstitial();
                }
                showWithFailOver(activity, adType, failOverIndex, failOver);
            } else {
                if (adType == 5) {
                    pendingProvider = adProvider;
                }
                countAdShown(adType, adProvider);
                resetFailOverIndex(adType, adProvider);
            }
        } else if (adProvider.equals("applovin")) {
            if (!showAppLovinInterstitial()) {
                if (logEnabled)
                    Log.d(logTag, "Failed to Show Interstitial Ad, "
                            + "Type  " + AdType.values()[adType] + ": "
                            + adProvider);
                if (!appLovinInterstitialLoading) {
                    loadAppLovinInterstitial(activity);
                }
                showWithFailOver(activity, adType, failOverIndex, failOver);
            } else {
                if (adType == 5) {
                    pendingProvider = adProvider;
                }
                // AppLovin shows are recorded with the mediated network as "applovin", a colon and
                // the name captured in onAdLoaded.
                if (interstitialNetworkName.length() > 0) {
                    adProvider += ":" + interstitialNetworkName;
                }
                // A type-0 show while MainActivity.appVisible is false is logged as a failed
                // display and not counted, but the fallback index is still reset.
                if (adType == 0) {
                    if (MainActivity.appVisible) {
                        countAdShown(adType, adProvider);
                    } else {
                        if (logEnabled)
                            Log.d(logTag, "Failed To Display Interstitial Ad, "
                                    + "Type  " + AdType.values()[adType] + ": "
                                    + adProvider);
                    }
                } else {
                    countAdShown(adType, adProvider);
                }
                resetFailOverIndex(adType, adProvider);
            }
        }
    }

    /**
     * Returns true only when an AppLovin rewarded ad exists and reports ready; the reward itself
     * is handled by its listener.
     */
    private boolean showAppLovinRewarded() {
        if (appLovinRewardedAd != null && appLovinRewardedAd.isReady()) {
            appLovinRewardedAd.showAd();
            return true;
        }
        return false;
    }

    /**
     * Attaches a fresh content callback and shows the held ad, returning true as soon as show is
     * called. The reward listener sets rewardedEarned. On dismissal the ad is dropped and a new
     * one requested, and the flag picks the outcome: false gives the "watch full ad" toast (2),
     * true grants free time through showRewardMessage(3).
     */
    private boolean showGoogleRewarded(Activity activity) {
        if (googleRewardedAd != null) {
            googleRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                // rewardedEarned is cleared at display so a reward from an earlier showing cannot
                // carry over to this one's dismissal.
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    rewardedEarned = false;
                }

                // A failed show drops the ad without requesting another one or showing a message.
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show; drop the ad reference.
                    googleRewardedAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed; drop the ad reference.
                    googleRewardedAd = null;
                    // Preload the next rewarded ad.
                    if (!googleRewardedLoading) {
                        loadGoogleRewarded();
                    }
                    // If the reward listener has not fired by dismissal, the user gets the toast
                    // and no free time.
                    if (rewardedEarned == false) {
                        showRewardMessage(2);
                    } else {
                        showRewardMessage(3);//Give Reward here
                    }
                }
            });
            googleRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    rewardedEarned = true;
                }
            });
            return true;
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            return false;
        }
    }

    /**
     * Returns true only when the AppLovin interstitial exists and reports ready.
     */
    private boolean showAppLovinInterstitial() {
        boolean showed = false;
        if (appLovinInterstitialAd != null && appLovinInterstitialAd.isReady()) {
            appLovinInterstitialAd.showAd();
            showed = true;
        }
        return showed;
    }

    /**
     * Replaces the AppLovin interstitial with a new ad and listener for the given Activity. It
     * then posts the actual loadAd after getRequestDelay, spacing requests by "otherAdInterval"
     * since "applovinPreviousInterstitialAdRequestTime". The hide and display-failure callbacks
     * call back into this method, so each finished or failed display chains the next load. With an
     * empty ad unit ID no ad is created or requested, yet the request time is still written.
     */
    private void loadAppLovinInterstitial(Activity activity) {
        long delay = 0;
        String appLovinInterstitialAdId = ICSOpenVPNApplication.sharedPreferences.getString("applovinInterstitialAdId", "");
        delay = getRequestDelay("applovinPreviousInterstitialAdRequestTime", "otherAdInterval");
        appLovinInterstitialLoading = true;
        // The AppLovin ad and its listener are built again on each load with the Activity passed;
        // the listener's own reloads pass the main screen that is current then.
        if (!(appLovinInterstitialAdId.equals(""))) {
            appLovinInterstitialAd = new MaxInterstitialAd(appLovinInterstitialAdId, activity);
            appLovinInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd maxAd) {
                    // appLovinInterstitialAd is ready to be shown.
                    appLovinInterstitialLoading = false;
                    // Kept for the show counters; it is cleared again before each request and on
                    // failure.
                    interstitialNetworkName = maxAd.getNetworkName();
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd Applovin: Loaded");
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {

                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    // Interstitial ad is hidden. Pre-load the next ad
                    if (pendingRewardedProvider.equals("applovinI")) {
                        pendingRewardedProvider = "";
                        showRewardMessage(3);//Give Reward here
                    } else if (pendingProvider.equals("applovin")) {
                        pendingProvider = "";
                        showInterstitialMessage(0);
                    }
                    loadAppLovinInterstitial(MainActivity.currentActivity);
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {

                }

                @Override
                public void onAdLoadFailed(String s, MaxError maxError) {
                    // Interstitial ad failed to load.
                    appLovinInterstitialLoading = false;
                    interstitialNetworkName = "";
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd Applovin: Failed "
                                + maxError.getMessage());
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    // Interstitial ad failed to display; load the next ad
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd Applovin On "
                                + " : DisplayFailed");
                    loadAppLovinInterstitial(MainActivity.currentActivity);
                }
            });
        }
        // The runnable reads appLovinInterstitialAd when it runs, so if another call replaced the
        // ad during the delay, the newer object is the one loaded.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!appLovinInterstitialAdId.equals("")) {
                    interstitialNetworkName = "";
                    appLovinInterstitialAd.loadAd();
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd Applovin: Sent Request");
                }
                ICSOpenVPNApplication.editor.putString("applovinPreviousInterstitialAdRequestTime", currentTimestamp());
                ICSOpenVPNApplication.editor.commit();
            }
        }, delay);
    }

    /**
     * Posts an AppLovinRewardedLoader after the delay computed from
     * "applovinRewardedAdRequestTime" and the "otherRewardedAdRequestTime" interval; the loader
     * itself writes that timestamp. The loading flag is set here, when the load is scheduled,
     * before any request is sent.
     */
    final void loadAppLovinRewarded(Activity activity) {
        long delay = 0;
        String appLovinRewardedAdId = ICSOpenVPNApplication.sharedPreferences.getString("applovinRewardedAdId", "");
        delay = getRequestDelay("applovinRewardedAdRequestTime", "otherRewardedAdRequestTime");
        appLovinRewardedLoading = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new AppLovinRewardedLoader(this, appLovinRewardedAdId, activity), delay);
    }

    /**
     * Clears "bannerAdRequestProvider" first. For "google" it waits out the banner spacing, then
     * sets the key to "googleB" and creates and loads the view. For "facebook" it sets "facebookB"
     * and loads at once. Any other provider leaves the key empty and loads nothing.
     */
    private void loadBanner(Activity activity, String adProvider) {
        ICSOpenVPNApplication.editor.putString("bannerAdRequestProvider", "");
        ICSOpenVPNApplication.editor.commit();
        if (adProvider.equals("google")) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

            try {
                // A Google banner is spaced from the previous Google banner request by
                // MainActivity.bannerIntervalMs ("bannerAdTime", default 720000).
                // MainActivity.bannerWaitMs holds the wait.
                Date bannerTime = sdf.parse(currentTimestamp());
                // The default date lies far in the past, so a first-ever Google banner request
                // waits nothing.
                Date oldDate = sdf.parse(ICSOpenVPNApplication.sharedPreferences.getString("bannerTime", "01/01/2000 00:00:00"));
                MainActivity.bannerWaitMs = elapsedTime(oldDate, bannerTime, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                MainActivity.bannerWaitMs = 0;
            }
            // For example, bannerIntervalMs 720000 with the last request 300000 ms ago gives a
            // 420000 ms wait. A gap at or above the interval waits 0, and a parse failure waits
            // the full interval.
            if (MainActivity.bannerWaitMs >= MainActivity.bannerIntervalMs) {
                MainActivity.bannerWaitMs = 0;
            } else {
                MainActivity.bannerWaitMs = MainActivity.bannerIntervalMs - MainActivity.bannerWaitMs;
            }
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ICSOpenVPNApplication.editor.putString("bannerAdRequestProvider", "googleB");
                    ICSOpenVPNApplication.editor.commit();
                    // The view must exist before loadGoogleBanner, which sets its listener and
                    // loads into it.
                    createGoogleBanner(activity);
                    loadGoogleBanner();
                }
            }, MainActivity.bannerWaitMs);
        } else if (adProvider.equals("facebook")) {
            ICSOpenVPNApplication.editor.putString("bannerAdRequestProvider", "facebookB");
            ICSOpenVPNApplication.editor.commit();
            createFacebookBanner(activity);
            loadFacebookBanner(activity);
        }
    }

    /**
     * Drops any previous Facebook banner first; destroyBanner also hides the container, which
     * stays hidden until onAdLoaded shows it.
     */
    private void createFacebookBanner(Activity activity) {
        destroyBanner("facebook");
        // Instantiate a AdView object.
        facebookBannerView = new com.facebook.ads.AdView(activity, facebookBannerAdId, facebookBannerSize);
        bannerContainer.addView(facebookBannerView);
    }

    /**
     * Uses the size and ad unit ID from setBannerSizes and setBannerIds, which init fills with a
     * medium rectangle and the stored "googleBannerAdId".
     */
    private void createGoogleBanner(Activity activity) {
        destroyBanner("google");
        // Instantiate an AdView view
        googleBannerView = new AdView(activity);
        googleBannerView.setAdSize(googleBannerSize);
        googleBannerView.setAdUnitId(googleBannerAdId);
        bannerContainer.addView(googleBannerView);
    }

    /**
     * Destroys, hides and forgets the named provider's banner view if one exists, then hides
     * bannerContainer in every case, so bannerContainer must already be set.
     */
    private void destroyBanner(String adProvider) {
        if (adProvider.equals("google")) {
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView.setVisibility(View.GONE);
                googleBannerView = null;
                if (logEnabled)
                    Log.d(logTag, "DestroyGoogleBannerAd");
            }
        } else if (adProvider.equals("facebook")) {
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView.setVisibility(View.GONE);
                facebookBannerView = null;
                if (logEnabled)
                    Log.d(logTag, "DestroyFBBannerAd");
            }
        }
        bannerContainer.setVisibility(View.GONE);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Attaches a listener and loads into facebookBannerView, so createFacebookBanner must run
     * first. A successful load counts in "bannerAdShowCount" and reveals the container. An error
     * falls back to failOverBannerProvider when that is set and is not Facebook.
     */
    private void loadFacebookBanner(Activity activity) {
        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // A failed Facebook banner switches providers only when failOverBannerProvider is
                // set and is not Facebook. This keeps the fallback from looping back into
                // Facebook.
                if (failOverBannerProvider != null && !failOverBannerProvider.equals("facebook") && !failOverBannerProvider.equals("")) {
                    destroyBanner("facebook");
                    loadBanner(activity, failOverBannerProvider);
                }
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Facebook: Failed "
                            + adError.getErrorMessage());
            }


            @Override
            public void onAdLoaded(Ad ad) {
                // Both banner listeners increment this shared key once per successful load.
                int countBannerAdShow = ICSOpenVPNApplication.sharedPreferences.getInt("bannerAdShowCount", 0);
                countBannerAdShow++;
                ICSOpenVPNApplication.editor.putInt("bannerAdShowCount", countBannerAdShow);
                ICSOpenVPNApplication.editor.commit();
                bannerContainer.setVisibility(View.VISIBLE);
                facebookBannerView.setVisibility(View.VISIBLE);
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Facebook: Loaded");
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        // Load the banner ad.
        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = facebookBannerView.buildLoadAdConfig()
                .withAdListener(adListener)
                .build();
        facebookBannerView.loadAd(loadAdConfig);
        if (logEnabled)
            Log.d(logTag, "BannerAdLoadAndShow Facebook: Sent Request");
    }

    /**
     * Posts a Facebook interstitial request after the spacing from
     * "facebookPreviousInterstitialAdRequestTime" and "otherAdInterval". The ad object is created
     * only if none exists, so later loads reuse it and its load config. The first call also starts
     * a check every 600000 ms (ten minutes) that drops an invalidated ad and requests a fresh one.
     * Load results reach onAdLoaded and onError at the end of the class through
     * facebookInterstitialListener.
     */
    private void loadFacebookInterstitial() {
        long delay = 0;
        String facebookAdId = ICSOpenVPNApplication.sharedPreferences.getString("facebookInterstitialAdId", "");
        delay = getRequestDelay("facebookPreviousInterstitialAdRequestTime", "otherAdInterval");
        facebookInterstitialLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!facebookAdId.equals("")) {
                    if (facebookInterstitialAd == null) {
                        createFacebookInterstitial(facebookAdId);
                    }
                    // Reuses the config built in createFacebookInterstitial, which carries the
                    // listener.
                    facebookInterstitialAd.loadAd(facebookInterstitialLoadConfig);
                    if (logEnabled)
                        Log.d(logTag, "InterstitialAd Facebook: Sent Request");
                }
                // Written even when no ad unit ID is stored, so the next delay still counts from
                // now.
                ICSOpenVPNApplication.editor.putString("facebookPreviousInterstitialAdRequestTime", currentTimestamp());
                ICSOpenVPNApplication.editor.commit();
            }
        }, delay);
        if (facebookCheckScheduled == false) {
            facebookCheckScheduled = true;
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (facebookInterstitialAd != null) {
                        if (logEnabled)
                            Log.d(logTag, "Check Invalidate Ad : Facebook");
                        // Nulling the field makes the reload create a new object, because
                        // loadFacebookInterstitial only creates one when the field is null.
                        if (facebookInterstitialAd.isAdInvalidated()) {
                            facebookInterstitialAd = null;
                            loadFacebookInterstitial();
                        }
                    }
                    // Reposts itself on the shared handler current at that moment, keeping the
                    // check recurring.
                    handler.postDelayed(this, 600000);
                }
            }, 600000);
        }
    }

    /**
     * Shows only a loaded ad that Facebook has not invalidated; anything else returns false so the
     * caller falls back.
     */
    private boolean showFacebookInterstitial() {
        boolean showed = false;
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && !facebookInterstitialAd.isAdInvalidated()) {
            facebookInterstitialAd.show();
            showed = true;
        }
        return showed;
    }

    /**
     * Uses the application context and takes facebookInterstitialListener at creation time.
     * initMobileAds must therefore set that field before the first Facebook load, and initialize
     * calls it first.
     */
    private void createFacebookInterstitial(String facebookAdId) {
        facebookInterstitialAd = new InterstitialAd(ICSOpenVPNApplication.getAppContext(), facebookAdId);
        // Build the load config with the shared interstitial listener
        facebookInterstitialLoadConfig = facebookInterstitialAd.buildLoadAdConfig()
                .withAdListener(facebookInterstitialListener)
                .build();
    }

    /**
     * Lazily creates one shared AdManager and returns it on later calls; the loading and pending
     * fields live on this object.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Sets a listener that counts the load and reveals the container, then sends the request. A
     * failure is only logged, with no fallback to another banner provider.
     */
    private void loadGoogleBanner() {
        com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                int countBannerAdShow = ICSOpenVPNApplication.sharedPreferences.getInt("bannerAdShowCount", 0);
                countBannerAdShow++;
                ICSOpenVPNApplication.editor.putInt("bannerAdShowCount", countBannerAdShow);
                ICSOpenVPNApplication.editor.commit();
                bannerContainer.setVisibility(View.VISIBLE);
                googleBannerView.setVisibility(View.VISIBLE);
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Google: Loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (logEnabled)
                    Log.d(logTag, "BannerAdLoadAndShow Google: Failed "
                            + adError.getMessage());
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }

        };

        googleBannerView.setAdListener(adListener);

        // Make sure to instantiate the view before loading the ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        googleBannerView.loadAd(adRequest);
        // The request time, not the load time, is what loadBanner uses to space the next Google
        // banner.
        ICSOpenVPNApplication.editor.putString("bannerTime", currentTimestamp());
        ICSOpenVPNApplication.editor.commit();
        if (logEnabled)
            Log.d(logTag, "BannerAdLoadAndShow Google: Sent Request");
    }

    /**
     * Posts a Google interstitial request after spacing by "googleAdInterval" since
     * "googlePreviousInterstitialAdTime". The request goes out only with a stored ad unit ID and
     * googleInterstitialEnabled true, and only then is the timestamp written. On load the ad gets
     * a callback that drops it at display and, on dismissal, settles any pending reward or free
     * time before requesting the next one.
     */
    private void loadGoogleInterstitial() {
        long delay = 0;
        delay = getRequestDelay("googlePreviousInterstitialAdTime", "googleAdInterval");
        googleInterstitialLoading = true;
        String googleInterstitialId = ICSOpenVPNApplication.sharedPreferences.getString("googleInterstitialAdId", "");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(googleInterstitialId.equals("")) && (googleInterstitialEnabled == true)) {
                    com.google.android.gms.ads.interstitial.InterstitialAd.load(ICSOpenVPNApplication.getAppContext(), googleInterstitialId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                            if (logEnabled)
                                Log.d(logTag, "InterstitialAd Google: Loaded");
                            googleInterstitialLoading = false;
                            googleInterstitialAd = interstitialAd;
                            googleInterstitialAd.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {
                                        // Dropping the reference at display makes
                                        // showGoogleInterstitial return false until the next load,
                                        // so the same ad is not handed out again.
                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            // Called when fullscreen content is shown; drop the ad reference.
                                            googleInterstitialAd = null;

                                        }

                                        // Reward first, then free time, then a reload if none is
                                        // pending.
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            if (pendingRewardedProvider.equals("googleI")) {
                                                pendingRewardedProvider = "";
                                                showRewardMessage(3);//Give Reward here
                                            } else if (pendingProvider.equals("google")) {
                                                pendingProvider = "";
                                                showInterstitialMessage(0);
                                            }
                                            if (!googleInterstitialLoading) {
                                                loadGoogleInterstitial();
                                            }

                                        }
                                    });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            googleInterstitialLoading = false;
                            // After a failure nothing retries until a show attempt or a dismissal
                            // calls loadGoogleInterstitial again.
                            googleInterstitialAd = null;
                            if (logEnabled) {
                                Log.d(logTag, "InterstitialAd Google: Failed "
                                        + loadAdError.getMessage());
                            }
                        }
                    });
                    ICSOpenVPNApplication.editor.putString("googlePreviousInterstitialAdTime", currentTimestamp());
                    ICSOpenVPNApplication.editor.commit();
                    if (logEnabled) {
                        Log.d(logTag, "InterstitialAd Google: Sent Request");
                    }
                }
            }
        }, delay);


    }

    /**
     * Shows any held ad without a readiness check and returns true once show is called; the
     * display callback clears the reference.
     */
    private boolean showGoogleInterstitial(Activity activity) {
        boolean showed = false;
        if (googleInterstitialAd != null) {
            googleInterstitialAd.show(activity);
            showed = true;
        }
        return showed;
    }

    /**
     * Subtracts the two dates' epoch milliseconds and converts with TimeUnit.convert, which
     * truncates; the result is negative when oldDate is the later one.
     */
    public static long elapsedTime(Date oldDate, Date newDate, TimeUnit timeUnit) {
        long diffInMilli = newDate.getTime() - oldDate.getTime();
        return timeUnit.convert(diffInMilli, TimeUnit.MILLISECONDS);
    }

    /**
     * Posts a Google rewarded request after spacing by "googleRewardedAdRequestTime" since
     * "googlePreviousRewardedAdRequestTime". Nothing is sent without a stored ad unit ID or while
     * an ad is already held, and the timestamp is written only when a request goes out.
     */
    private void loadGoogleRewarded() {
        String googleRewardAdId = ICSOpenVPNApplication.sharedPreferences.getString("googleRewardedAdId", "");
        long delay = 0;
        delay = getRequestDelay("googlePreviousRewardedAdRequestTime", "googleRewardedAdRequestTime");
        googleRewardedLoading = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(googleRewardAdId.equals("")) && (googleRewardedAd == null)) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedAd.load(ICSOpenVPNApplication.getAppContext(), googleRewardAdId, adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            googleRewardedLoading = false;
                            googleRewardedAd = null;
                            if (logEnabled)
                                Log.d(logTag, "RewardedAd Google: Failed "
                                        + loadAdError.getMessage());
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            googleRewardedAd = rewardedAd;
                            googleRewardedLoading = false;
                            if (logEnabled)
                                Log.d(logTag, "RewardedAd Google: Loaded");
                        }
                    });
                    if (logEnabled)
                        Log.d(logTag, "RewardedAd Google: Sent Request");
                    ICSOpenVPNApplication.editor.putString("googlePreviousRewardedAdRequestTime", currentTimestamp());
                    ICSOpenVPNApplication.editor.commit();
                }
            }
        }, delay);
    }

    /**
     * Stores the three enable flags and starts an interstitial load for each enabled network.
     * Facebook goes first, then Google (which also opens the Google request gate), then AppLovin
     * with the given Activity. Rewarded ads are not loaded here.
     */
    public void initializeProviders(Activity activity, Boolean googleEnabled, Boolean facebookEnabled, Boolean appLovinEnabled) {
        this.googleEnabled = googleEnabled;
        this.facebookEnabled = facebookEnabled;
        this.appLovinEnabled = appLovinEnabled;
        if (facebookEnabled == true) {
            loadFacebookInterstitial();
        }
        adsInitialized = true;
        if (this.googleEnabled == true) {
            googleInterstitialEnabled = true;
            if (!googleInterstitialLoading) {
                loadGoogleInterstitial();
            }
        }
        if (this.appLovinEnabled == true) {
            loadAppLovinInterstitial(activity);
        }
    }

    /**
     * Sets rewardedAdsEnabled when a primary rewarded provider exists, then starts loads for the
     * primary and for each failover entry that is a rewarded format ("google", "googleRI",
     * "applovin"). Interstitial substitutes such as "googleI" get no load here;
     * initializeProviders loads those networks' interstitials. AppLovin has no loading check here,
     * so each listed "applovin" entry schedules its own load.
     */
    public void preloadAds(Activity activity, String primaryRewarded, String[] failOverRewarded) {
        if (!primaryRewarded.equals("")) {
            rewardedAdsEnabled = true;
        }
        if (primaryRewarded.equals("google")) {
            if (!googleRewardedLoading) {
                loadGoogleRewarded();
            }
        } else if (primaryRewarded.equals("googleRI")) {
            if (!googleRewardInterstitialLoading) {
                loadGoogleRewardedInterstitial();
            }
        } else if (primaryRewarded.equals("applovin")) {
            loadAppLovinRewarded(activity);
        }
        for (String networkName : failOverRewarded) {
            if (networkName.equals("google")) {
                if (!googleRewardedLoading) {
                    loadGoogleRewarded();
                }
            } else if (networkName.equals("googleRI")) {
                if (!googleRewardInterstitialLoading) {
                    loadGoogleRewardedInterstitial();
                }
            } else if (networkName.equals("applovin")) {
                loadAppLovinRewarded(activity);
            }
        }
    }

    /**
     * One-time setup in the order the shared state needs. initMobileAds sets the Facebook listener
     * and starts the SDKs, initializeProviders then starts interstitial loads, and preloadAds
     * reads the stored rewarded keys that loadConfig wrote.
     */
    public void initialize(Activity activity) {
        if (failOverInitialized == false) {
            failOverInitialized = true;
            initMobileAds(activity, adProviderFlags[0], adProviderFlags[1]);
            initializeProviders(activity, adProviderFlags[0], adProviderFlags[1], adProviderFlags[2]);
            String[] failOverRewarded = ICSOpenVPNApplication.sharedPreferences.getString("failOverRewardedAd", "").split(",");
            String primaryRewarded = ICSOpenVPNApplication.sharedPreferences.getString("primaryRewardedAd", "");
            preloadAds(activity, primaryRewarded, failOverRewarded);
        }
    }

    /**
     * Type 3 is the reward itself, six units through MainActivity.addFreeTime(6). Types 1, 2 and
     * -1 are toasts on MainActivity.currentActivity, and any other value shows a generic toast on
     * the application context.
     */
    void showRewardMessage(int type) {
        if (type == 1) {
            Toast.makeText(MainActivity.currentActivity, "Reward ad is loading, please try again later", Toast.LENGTH_LONG).show();
        } else if (type == 2) {
            Toast.makeText(MainActivity.currentActivity, "You need to watch full ad to get reward.", Toast.LENGTH_LONG).show();
        } else if (type == -1) {
            Toast.makeText(MainActivity.currentActivity, "Reward ad is not available right now, please try again later", Toast.LENGTH_LONG).show();
        } else if (type == 3) {//REWARDED
            MainActivity.addFreeTime(6);
        } else {
            Toast.makeText(ICSOpenVPNApplication.getAppContext(), "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stored statically and read when the next banner view is created; init passes a medium
     * rectangle for Google and a 250-high rectangle for Facebook.
     */
    public void setBannerSizes(AdSize google, com.facebook.ads.AdSize facebook) {
        googleBannerSize = google;
        facebookBannerSize = facebook;
    }

    /**
     * Ad unit IDs used when banner views are built; init reads them from "googleBannerAdId" and
     * "facebookBannerAdId".
     */
    public void setBannerIds(String google, String facebook) {
        googleBannerAdId = google;
        facebookBannerAdId = facebook;
    }

    /**
     * Posts showInterstitialAd after delay milliseconds, then counts a request for the type. Type
     * 0 becomes a repeating loop with the first delay as its period, and only the first such call
     * starts it; other types run once per call. For example, showPrimaryInterstitial with
     * interstitialIntervalMs 720000 tries the primary after 12 minutes and then every 12 minutes,
     * each time starting from the same provider.
     */
    public void scheduleInterstitial(Activity activity, String adProvider, int adType, int delay) {

        if (adType == 0) {
            if (repeatStarted) {
                return;
            }
            repeatStarted = true;
            repeatDelay = delay;
        }
        if (handler == null) {

            handler = new Handler(Looper.getMainLooper());
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInterstitialAd(activity, adProvider, adType);
                // The request is counted after the attempt whether or not anything showed.
                countAdRequest(adType, false);
                if (adType == 0) {
                    handler.postDelayed(this, repeatDelay);
                }
            }
        }, delay);
    }

    /**
     * For types 0 to 5, shows failOver[failOverIndex] when the index is within the list, skipping
     * empty entries except for type 5. When the index is past the end, a free-time request shows
     * the "not available" toast and other types stop silently.
     */
    void showWithFailOver(Activity activity, int adType, int failOverIndex, String[] failOver) {
        if (adType == 0 && failOverIndex < failOver.length) {
            if (!failOver[failOverIndex].isEmpty()) {
                showInterstitialAd(activity, failOver[failOverIndex], adType);
            }
        } else if (adType == 3 && failOverIndex < failOver.length) {
            if (!failOver[failOverIndex].isEmpty()) {
                showInterstitialAd(activity, failOver[failOverIndex], adType);
            }
        } else if (adType == 4 && failOverIndex < failOver.length) {
            if (!failOver[failOverIndex].isEmpty()) {
                showInterstitialAd(activity, failOver[failOverIndex], adType);
            }
        } else if (adType == 5 && failOverIndex < failOver.length) {
            showInterstitialAd(activity, failOver[failOverIndex], adType);
        } else if (adType == 1 && failOverIndex < failOver.length) {
            if (!failOver[failOverIndex].isEmpty()) {
                showInterstitialAd(activity, failOver[failOverIndex], adType);
            }
        } else if (adType == 2 && failOverIndex < failOver.length) {
            if (!failOver[failOverIndex].isEmpty()) {
                showInterstitialAd(activity, failOver[failOverIndex], adType);
            }
        } else {
            if (adType == 5) {
                showInterstitialMessage(-1);
            }
        }
    }

    /**
     * Same flow as showGoogleRewarded for the "googleRI" ad. It shows the held ad and tracks the
     * reward in rewardedInterstitialEarned. On dismissal it drops the ad, requests another, and
     * either grants free time or shows the "watch full ad" toast.
     */
    boolean showGoogleRewardedInterstitial(Activity activity) {
        if (googleRewardInterstitialAd != null) {
            googleRewardInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.i("AdModule", "onAdShowedFullScreenContent");
                    rewardedInterstitialEarned = false;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show; drop the ad reference.
                    Log.i("AdModule", "onAdFailedToShowFullScreenContent");
                    googleRewardInterstitialAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed; drop the ad reference.
                    Log.i("AdModule", "onAdDismissedFullScreenContent");
                    googleRewardInterstitialAd = null;
                    if (!googleRewardInterstitialLoading) {
                        loadGoogleRewardedInterstitial();
                    }
                    if (rewardedInterstitialEarned == false) {
                        showRewardMessage(2);
                    } else {
                        showRewardMessage(3);//Give Reward here
                    }
                }
            });
            googleRewardInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    rewardedInterstitialEarned = true;
                }
            });
            return true;
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            return false;
        }
    }

    /**
     * Starts the repeating primary interstitial once, guarded by MainActivity.loadingAdPending.
     * The guard is set even when no primary is stored, so later calls do nothing either way.
     */
    public void showPrimaryInterstitial(Activity activity) {
        if (!MainActivity.loadingAdPending) {
            MainActivity.loadingAdPending = true;
            if (!ICSOpenVPNApplication.sharedPreferences.getString("primaryInterstitialAd", "").equals("")) {
                scheduleInterstitial(activity, ICSOpenVPNApplication.sharedPreferences.getString("primaryInterstitialAd", ""), 0, interstitialIntervalMs);
            }
        }
    }

    /**
     * Rewarded counterpart of showInterstitialAd: tries adProvider and, on failure, reloads it and
     * recurses into rewardFailOver[failOverIndex], with rewardFailOverIndex advancing on each
     * call. Take failover "applovin,googleRI" with all three failing: google takes 0, applovin
     * takes 1, googleRI takes 2 and the index becomes 3. Since 3 is past the length of 2, the
     * innermost call resets the index to 0 and shows the "loading" toast. A success counts the
     * show and resets the index.
     */
    public void showRewardedAd(Activity activity, String adProvider) {
        String[] rewardFailOver = ICSOpenVPNApplication.sharedPreferences.getString("failOverRewardedAd", "").split(",");
        // Cleared at every attempt, recursive ones included, so only the substitute that is
        // actually shown stays marked.
        pendingRewardedProvider = "";
        int failOverIndex = 0;
        if (rewardedAdsEnabled) {
            // Positions run from 0 up to the list length, so the last position taken is out of
            // range and stops the recursion.
            if (rewardFailOverIndex <= rewardFailOver.length) {
                failOverIndex = rewardFailOverIndex;
                rewardFailOverIndex += 1;
            }
            if (logEnabled)
                Log.d(logTag, "Request to Show Rewarded Ad: "
                        + adProvider);
            if (adProvider.equals("google")) {
                if (!showGoogleRewarded(activity)) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: "
                                + adProvider);
                    if (!googleRewardedLoading) {
                        loadGoogleRewarded();
                    }
                    // Recursion continues only while failOverIndex lies within the list; running
                    // past it is handled after the branches.
                    if (failOverIndex < rewardFailOver.length) {
                        showRewardedAd(activity, rewardFailOver[failOverIndex]);
                    } else if (rewardFailOver.length == 0) {
                        showRewardMessage(1);
                    }
                } else {
                    // For the direct rewarded formats the reward comes from the content callback;
                    // the show is counted here when it starts.
                    countRewardShown(adProvider);
                    rewardFailOverIndex = 0;
                }
            } else if (adProvider.equals("applovin")) {
                if (!showAppLovinRewarded()) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: "
                                + adProvider);
                    if (!appLovinRewardedLoading) {
                        loadAppLovinRewarded(activity);
                    }
                    if (failOverIndex < rewardFailOver.length) {
                        showRewardedAd(activity, rewardFailOver[failOverIndex]);
                    } else if (rewardFailOver.length == 0) {
                        showRewardMessage(1);
                    }
                } else {
                    // As with interstitials, an AppLovin rewarded show is counted with
                    // rewardedNetworkName appended after a colon.
                    if (rewardedNetworkName.length() > 0) {
                        adProvider += ":" + rewardedNetworkName;
                    }
                    countRewardShown(adProvider);
                    rewardFailOverIndex = 0;
                }
            } else if (adProvider.equals("googleRI")) {
                if (!showGoogleRewardedInterstitial(activity)) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: "
                                + adProvider);
                    if (!googleRewardInterstitialLoading) {
                        loadGoogleRewardedInterstitial();
                    }
                    if (failOverIndex < rewardFailOver.length) {
                        showRewardedAd(activity, rewardFailOver[failOverIndex]);
                    } else if (rewardFailOver.length == 0) {
                        showRewardMessage(1);
                    }
                } else {
                    countRewardShown(adProvider);
                    rewardFailOverIndex = 0;
                }
            } else if (adProvider.equals("googleI")) {
                if (!showGoogleInterstitial(activity)) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: "
                                + adProvider);
                    if (!googleInterstitialLoading) {
                        loadGoogleInterstitial();
                    }
                    if (failOverIndex < rewardFailOver.length) {
                        showRewardedAd(activity, rewardFailOver[failOverIndex]);
                    } else if (rewardFailOver.length == 0) {
                        showRewardMessage(1);
                    }
                } else {
                    // Marks the substitute so the Google interstitial's dismissal callback grants
                    // the reward instead of free time.
                    pendingRewardedProvider = adProvider;
                    countRewardShown(adProvider);
                    rewardFailOverIndex = 0;
                }
            } else if (adProvider.equals("facebookI")) {
                if (!showFacebookInterstitial()) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: "
                                + adProvider);
                    if (!facebookInterstitialLoading) {
                        loadFacebookInterstitial();
                    }
                    if (failOverIndex < rewardFailOver.length) {
                        showRewardedAd(activity, rewardFailOver[failOverIndex]);
                    } else if (rewardFailOver.length == 0) {
                        showRewardMessage(1);
                    }
                } else {
                    // onInterstitialDismissed picks this up and grants the reward on dismissal.
                    pendingRewardedProvider = adProvider;
                    countRewardShown(adProvider);
                    rewardFailOverIndex = 0;
                }
            } else if (adProvider.equals("applovinI")) {
                if (!showAppLovinInterstitial()) {
                    if (logEnabled)
                        Log.d(logTag, "Failed to Show Rewarded Ad: "
                                + adProvider);
                    if (!appLovinInterstitialLoading) {
                        loadAppLovinInterstitial(activity);
                    }
                    if (failOverIndex < rewardFailOver.length) {
                        showRewardedAd(activity, rewardFailOver[failOverIndex]);
                    } else if (rewardFailOver.length == 0) {
                        showRewardMessage(1);
                    }
                } else {
                    // The hide callback looks for the bare name; the network goes into the count.
                    pendingRewardedProvider = adProvider;
                    if (interstitialNetworkName.length() > 0) {
                        adProvider += ":" + interstitialNetworkName;
                    }
                    countRewardShown(adProvider);
                    rewardFailOverIndex = 0;
                }
            }
            // The last entry of the walk was not shown either: the "loading" toast is shown
            // whenever a failover list exists. split(",") yields length 0 only when the stored
            // string holds nothing but commas, so an unset key still counts as a one-entry list.
            if (rewardFailOverIndex > rewardFailOver.length) {
                rewardFailOverIndex = 0;
                if (rewardFailOver.length != 0) {
                    showRewardMessage(1);
                }
            }
        } else {
            showRewardMessage(-1);
        }
    }

    /**
     * Increments one persistent request counter per type. With reward true only type 6 counts;
     * with false, types 0, 1, 2, 3 and 5 count, and type 4 counts in neither case.
     */
    public void countAdRequest(int adType, boolean reward) {
        if (reward == true) {
            if (adType == 6) {
                int countFreeTimeRewardedAdRequest = ICSOpenVPNApplication.sharedPreferences.getInt("countFreeTimeRewardedAdRequest", 0);
                countFreeTimeRewardedAdRequest++;
                ICSOpenVPNApplication.editor.putInt("countFreeTimeRewardedAdRequest", countFreeTimeRewardedAdRequest);
                ICSOpenVPNApplication.editor.commit();
            }
        } else {
            if (adType == 5) {
                int countFreeTimeAdRequest = ICSOpenVPNApplication.sharedPreferences.getInt("countFreeTimeInterstitialAdRequest", 0);
                countFreeTimeAdRequest++;
                ICSOpenVPNApplication.editor.putInt("countFreeTimeInterstitialAdRequest", countFreeTimeAdRequest);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 1) {
                int requestCount = ICSOpenVPNApplication.sharedPreferences.getInt("countConnectedAdRequest", 0);
                requestCount++;
                ICSOpenVPNApplication.editor.putInt("countConnectedAdRequest", requestCount);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 2) {
                int requestCount = ICSOpenVPNApplication.sharedPreferences.getInt("countDisconnectedAdRequest", 0);
                requestCount++;
                ICSOpenVPNApplication.editor.putInt("countDisconnectedAdRequest", requestCount);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 0) {
                int requestCount = ICSOpenVPNApplication.sharedPreferences.getInt("countInterstitialAdRequest", 0);
                requestCount++;
                ICSOpenVPNApplication.editor.putInt("countInterstitialAdRequest", requestCount);
                ICSOpenVPNApplication.editor.commit();
            } else if (adType == 3) {
                int loadingAdRequestCount = ICSOpenVPNApplication.sharedPreferences.getInt("countLoadingAdRequest", 0);
                loadingAdRequestCount++;
                ICSOpenVPNApplication.editor.putInt("countLoadingAdRequest", loadingAdRequestCount);
                ICSOpenVPNApplication.editor.commit();
            }
        }
    }

    /**
     * Increments the type's show counter and appends the provider to its comma-separated history,
     * committing both together. A history of "google" followed by a facebook show becomes
     * "google,facebook". An unset key splits to one empty string and is replaced by the provider
     * alone. Type 6 and unknown types leave countAdName empty and write nothing.
     */
    void countAdShown(int adType, String adProvider) {
        if (logEnabled) {
            Log.d(logTag, "Success to Show Interstitial Ad, "
                    + "Type  " + AdType.values()[adType] + ": "
                    + adProvider);
        }
        String countAdName = "";
        String[] list = null;
        String listAdName = "";
        if (adType == 0) {
            countAdName = "countInterstitialAd";
            listAdName = "listInterstitialAdProvider";
            list = ICSOpenVPNApplication.sharedPreferences.getString(listAdName, "").split(",");
        } else if (adType == 3) {
            countAdName = "countLoadingInterstitial";
            listAdName = "listLoadingAdProvider";
            list = ICSOpenVPNApplication.sharedPreferences.getString(listAdName, "").split(",");
        } else if (adType == 4) {
            countAdName = "countTransitionInterstitial";
            listAdName = "listTransitionAdProvider";
            list = ICSOpenVPNApplication.sharedPreferences.getString(listAdName, "").split(",");
        } else if (adType == 5) {
            countAdName = "countFreeTimeInterstitialAd";
            listAdName = "listFreeTimeInterstitialAdProvider";
            list = ICSOpenVPNApplication.sharedPreferences.getString(listAdName, "").split(",");
        } else if (adType == 1) {
            countAdName = "countConnectedInterstitial";
            listAdName = "listConnectedAdProvider";
            list = ICSOpenVPNApplication.sharedPreferences.getString(listAdName, "").split(",");
        } else if (adType == 2) {
            countAdName = "countDisconnectedInterstitial";
            listAdName = "listDisconnectedAdProvider";
            list = ICSOpenVPNApplication.sharedPreferences.getString(listAdName, "").split(",");
        }
        if (!countAdName.equals("")) {
            int adShowCount = ICSOpenVPNApplication.sharedPreferences.getInt(countAdName, 0);
            adShowCount++;
            ICSOpenVPNApplication.editor.putInt(countAdName, adShowCount);
            if (list.length == 0 || (list.length == 1 && list[0].equals(""))) {
                ICSOpenVPNApplication.editor.putString(listAdName, adProvider);
            } else {
                // Rejoining the split pieces rebuilds the stored string, and the provider is
                // appended after it.
                list[0] = TextUtils.join(",", list);
                ICSOpenVPNApplication.editor.putString(listAdName, list[0] + "," + adProvider);
            }
            ICSOpenVPNApplication.editor.commit();
        }
    }

    /**
     * Same counter and history scheme as countAdShown, with the fixed keys "countRewardAdCount"
     * and "listRewardedAdProvider".
     */
    void countRewardShown(String adProvider) {
        if (logEnabled) {
            Log.d(logTag, "Success to Show Rewarded Ad: "
                    + adProvider);
        }
        String countAdName = "countRewardAdCount";
        String[] listRewardAdProvider = ICSOpenVPNApplication.sharedPreferences.getString("listRewardedAdProvider", "").split(",");
        int rewardAdCount = ICSOpenVPNApplication.sharedPreferences.getInt(countAdName, 0);
        rewardAdCount++;
        ICSOpenVPNApplication.editor.putInt(countAdName, rewardAdCount);
        if (listRewardAdProvider.length == 0 || (listRewardAdProvider.length == 1 && listRewardAdProvider[0].equals(""))) {
            ICSOpenVPNApplication.editor.putString("listRewardedAdProvider", adProvider);
        } else {
            listRewardAdProvider[0] = TextUtils.join(",", listRewardAdProvider);
            ICSOpenVPNApplication.editor.putString("listRewardedAdProvider", listRewardAdProvider[0] + "," + adProvider);
        }
        ICSOpenVPNApplication.editor.commit();
    }

    /**
     * The container must be stored before loadBanner, because creating and destroying banner views
     * adds to it and hides it.
     */
    public void startBanner(Activity activity, String adProvider, LinearLayout container) {
        bannerProvider = adProvider;
        bannerContainer = container;
        loadBanner(activity, adProvider);
    }

    /**
     * Applies the stored log switch. With mediation enabled it also sets an empty Facebook data
     * processing option list, sets the Vungle COPPA status to false, selects AppLovin's "max"
     * mediation provider and starts the AppLovin SDK with an empty completion callback.
     */
    public void initSdks(Activity activity, Boolean mediationEnabled) {
        setLogEnabled(ICSOpenVPNApplication.sharedPreferences.getBoolean("adModuleLogEnable", false));
        if (mediationEnabled == true) {
            AdSettings.setDataProcessingOptions(new String[]{});
            Vungle.updateUserCoppaStatus(false);
            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                }
            });
        }
    }

    /**
     * Replaces the shared handler with one on the calling thread, registers this object as the
     * Facebook interstitial listener, and starts the Google and Facebook SDKs when enabled. Loads
     * do not wait for Google's completion callback.
     */
    public void initMobileAds(Context context, Boolean googleEnabled, Boolean facebookEnabled) {
        handler = new Handler();
        facebookInterstitialListener = this;
        if (googleEnabled == true) {
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
        }
        if (facebookEnabled == true) {
            AudienceNetworkAds.initialize(context);
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    /**
     * Requests the next Facebook interstitial first, then grants the reward for a "facebookI"
     * substitute or the free time for a free-time show.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        loadFacebookInterstitial();
        if (pendingRewardedProvider.equals("facebookI")) {
            pendingRewardedProvider = "";
            showRewardMessage(3);//Give Reward here
        } else if (pendingProvider.equals("facebook")) {
            pendingProvider = "";
            showInterstitialMessage(0);
        }
    }

    /**
     * Clearing the flag lets the next show failure request a new Facebook ad.
     */
    @Override
    public void onError(Ad ad, com.facebook.ads.AdError adError) {
        facebookInterstitialLoading = false;
        if (logEnabled)
            Log.d(logTag, "InterstitialAd Facebook: Failed "
                    + adError.getErrorMessage());
    }

    @Override
    public void onAdLoaded(Ad ad) {
        facebookInterstitialLoading = false;
        if (logEnabled)
            Log.d(logTag, "InterstitialAd Facebook: Loaded");
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * Type 0 grants five units through MainActivity.addFreeTime(5); types 1 and -1 are toasts on
     * MainActivity.currentActivity, and anything else shows a generic toast.
     */
    void showInterstitialMessage(int type) {
        if (type == 0) {
            MainActivity.addFreeTime(5);
        } else if (type == 1) {
            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is loading, please try again later", Toast.LENGTH_LONG).show();
        } else if (type == -1) {
            Toast.makeText(MainActivity.currentActivity, "Interstitial ad is not available right now, please try again later", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again later", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reads the banner and interstitial periods on every call, parsing them with Integer.parseInt,
     * so a non-numeric stored value throws. On the first call only, it picks the banner provider,
     * clears every primary and failover key, rebuilds them from the "/" lists through
     * fillProviderLists, and sets adProviderFlags.
     */
    public void loadConfig() {
        MainActivity.bannerIntervalMs = Integer.parseInt(ICSOpenVPNApplication.sharedPreferences.getString("bannerAdTime", "720000"));
        interstitialIntervalMs = Integer.parseInt(ICSOpenVPNApplication.sharedPreferences.getString("interstitialAdTime", "720000"));
        // Order matches the adProviderFlags indices.
        String[] adProviders = {"google", "facebook", "applovin"};

        MainActivity.analyticsRunning = true;
        // Entries in these stored lists are separated by "/", unlike the comma-separated failover
        // keys written from them.
        String[] connectedPositionList = ICSOpenVPNApplication.sharedPreferences.getString("connectedAdList", "").split("/");
        String[] disconnectedPositionList = ICSOpenVPNApplication.sharedPreferences.getString("disconnectedAdList", "").split("/");
        String[] bannerPositionList = ICSOpenVPNApplication.sharedPreferences.getString("bannerAdList", "").split("/");
        String[] interstitialPositionList = ICSOpenVPNApplication.sharedPreferences.getString("interstitialAdList", "").split("/");
        String[] loadingPositionList = ICSOpenVPNApplication.sharedPreferences.getString("loadingAdList", "").split("/");
        String[] rewardedAdPositionList = ICSOpenVPNApplication.sharedPreferences.getString("rewardedAdList", "").split("/");
        String[] freeTimeAdPositionList = ICSOpenVPNApplication.sharedPreferences.getString("freeTimeInterstitialAdList", "").split("/");
        if (configLoaded == false) {
            try {
                // Only the first banner entry is read. It becomes the primary, or the failover if
                // a primary is already set and no failover is.
                if (bannerPositionList.length > 0) {
                    if (AdManager.primaryBannerProvider.equals("")) {
                        AdManager.primaryBannerProvider = bannerPositionList[0];
                    } else if (AdManager.failOverBannerProvider.equals("")) {
                        AdManager.failOverBannerProvider = bannerPositionList[0];
                    }
                }
            } catch (Exception e) {
            }
            // Clearing first means a type whose list is empty ends with "" instead of an earlier
            // value.
            ICSOpenVPNApplication.editor.putString("primaryDisconnectedAd", "");
            ICSOpenVPNApplication.editor.putString("failOverDisconnectedAd", "");
            ICSOpenVPNApplication.editor.putString("primaryConnectedAd", "");
            ICSOpenVPNApplication.editor.putString("failOverConnectedAd", "");

            ICSOpenVPNApplication.editor.putString("primaryInterstitialAd", "");
            ICSOpenVPNApplication.editor.putString("failOverInterstitialAd", "");

            ICSOpenVPNApplication.editor.putString("primaryFreeTimeAd", "");
            ICSOpenVPNApplication.editor.putString("failOverFreeTimeAd", "");

            ICSOpenVPNApplication.editor.putString("primaryLoadingAd", "");
            ICSOpenVPNApplication.editor.putString("failOverLoadingAd", "");

            ICSOpenVPNApplication.editor.putString("primaryRewardedAd", "");
            ICSOpenVPNApplication.editor.putString("failOverRewardedAd", "");
            ICSOpenVPNApplication.editor.commit();

            fillProviderLists(interstitialPositionList, 0);
            fillProviderLists(loadingPositionList, 3);
            fillProviderLists(rewardedAdPositionList, 6);
            fillProviderLists(freeTimeAdPositionList, 5);
            fillProviderLists(connectedPositionList, 1);
            fillProviderLists(disconnectedPositionList, 2);

            for (int i = 0; i < 3; i++) {
                // A raw substring test over the unsplit lists, transitionAdList included, so
                // entries such as "googleRI", "facebookI" or "applovinI" also enable their base
                // network.
                if ((ICSOpenVPNApplication.sharedPreferences.getString("connectedAdList", "").contains(adProviders[i])) || (ICSOpenVPNApplication.sharedPreferences.getString("disconnectedAdList", "").contains(adProviders[i])) || (ICSOpenVPNApplication.sharedPreferences.getString("freeTimeInterstitialAdList", "").contains(adProviders[i])) || (ICSOpenVPNApplication.sharedPreferences.getString("transitionAdList", "").contains(adProviders[i])) || (ICSOpenVPNApplication.sharedPreferences.getString("rewardedAdList", "").contains(adProviders[i])) || (ICSOpenVPNApplication.sharedPreferences.getString("bannerAdList", "").contains(adProviders[i])) || (ICSOpenVPNApplication.sharedPreferences.getString("interstitialAdList", "").contains(adProviders[i])) || (ICSOpenVPNApplication.sharedPreferences.getString("loadingAdList", "").contains(adProviders[i]))) {
                    adProviderFlags[i] = true;
                }
            }
            configLoaded = true;
        }
    }

    /**
     * Second-resolution timestamp in the device's default time zone; getRequestDelay and
     * loadBanner parse it back with the same pattern.
     */
    String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Same spacing as loadGoogleRewarded through the shared "googleRewardedAdRequestTime"
     * interval, but with its own timestamp key. The ad unit ID is read when the runnable runs, not
     * at scheduling, and nothing is sent while an ad is already held.
     */
    public void loadGoogleRewardedInterstitial() {
        long delay = 0;
        delay = getRequestDelay("googlePreviousRewardInterstitialAdRequestTime", "googleRewardedAdRequestTime");
        googleRewardInterstitialLoading = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ICSOpenVPNApplication.sharedPreferences.getString("googleRewardInterstitialAdId", "").equals("") && (googleRewardInterstitialAd == null)) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    RewardedInterstitialAd.load(ICSOpenVPNApplication.getAppContext(), ICSOpenVPNApplication.sharedPreferences.getString("googleRewardInterstitialAdId", ""),
                            adRequest, new RewardedInterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(RewardedInterstitialAd rewardedAd) {
                                    googleRewardInterstitialLoading = false;
                                    googleRewardInterstitialAd = rewardedAd;
                                    if (logEnabled)
                                        Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Loaded");
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    if (logEnabled)
                                        Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Failed "
                                                + loadAdError.getMessage());
                                    googleRewardInterstitialAd = null;
                                    googleRewardInterstitialLoading = false;
                                }
                            });
                    if (logEnabled)
                        Log.d(logTag, "RewardedAd GoogleRewardInterstitial: Sent Request");
                    ICSOpenVPNApplication.editor.putString("googlePreviousRewardInterstitialAdRequestTime", currentTimestamp());
                    ICSOpenVPNApplication.editor.commit();
                }
            }
        }, delay);
    }

    /**
     * Entry point. loadConfig writes the provider keys before initialize reads the rewarded ones;
     * in between, banner IDs and sizes are set and the interstitial fallback indices are reset.
     * rewardFailOverIndex is left as it is.
     */
    public void init(Activity activity) {
        loadConfig();
        setBannerIds(ICSOpenVPNApplication.sharedPreferences.getString("googleBannerAdId", ""), ICSOpenVPNApplication.sharedPreferences.getString("facebookBannerAdId", ""));
        setBannerSizes(AdSize.MEDIUM_RECTANGLE, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
        interstitialFailOverIndex = 0;
        loadingFailOverIndex = 0;
        connectedFailOverIndex = 0;
        disconnectedFailOverIndex = 0;
        freeTimeFailOverIndex = 0;
        initialize(activity);
    }

    /**
     * Returns how long to wait so that at least the interval in adRequestInterval (milliseconds,
     * stored as a string) has passed since the timestamp in requestAdName. An interval of "60000"
     * with the last request 45000 ms ago gives 15000. A missing timestamp defaults far in the past
     * and gives 0. A parse failure counts as 0 ms elapsed and gives the whole interval, and an
     * empty interval key gives 0. A timestamp in the future yields more than the interval.
     */
    long getRequestDelay(String requestAdName, String adRequestInterval) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        long delay = 0;
        long defaultDelay = 0;
        long time;
        if (!(ICSOpenVPNApplication.sharedPreferences.getString(adRequestInterval, "").isEmpty())) {
            defaultDelay = Integer.parseInt(ICSOpenVPNApplication.sharedPreferences.getString(adRequestInterval, "0"));
        }
        try {
            Date bannerTime = sdf.parse(currentTimestamp());
            Date oldDate = sdf.parse(ICSOpenVPNApplication.sharedPreferences.getString(requestAdName, "01/01/2000 00:00:00"));
            time = elapsedTime(oldDate, bannerTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            time = 0;
        }
        if (time < defaultDelay) {
            delay = defaultDelay - time;
        }
        return delay;
    }

    /**
     * Starts the primary banner in MainActivity.bannerContainer on the first call for each
     * AdManager object.
     */
    public void startBannerOnce(Activity activity) {
        if (!bannerStarted) {
            bannerStarted = true;
            startBanner(activity, primaryBannerProvider, MainActivity.bannerContainer);
        }
    }
}
