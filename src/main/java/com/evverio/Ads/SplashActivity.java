/*
 * Runs the startup screen. It first checks that the app was installed from the Play Store and that
 * Google Play services are available. It then copies Firebase Remote Config into shared
 * preferences, works out the user's country, and on a background task picks a server address for
 * each protocol before moving on to MainActivity. Control passes from onCreate to initialize,
 * fetchRemoteConfig and applyRemoteConfig, whose worker thread starts ServerListTask; that task's
 * onPostExecute either waits out the countdown or first runs the in-app update check. Static
 * fields carry flags, country data and API settings across activity instances, and the preferences
 * and editor of ICSOpenVPNApplication hold everything persisted.
 */
package com.evverio.Ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evverio.R;
import com.evverio.activities.MainActivity;
import com.evverio.core.ICSOpenVPNApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.ads.AdManager;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import codec.ByteEncoder;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used as the context for every dialog and for the update flow;
     * worker-thread code reaches the UI through it, so it must be assigned before initialize runs.
     */
    public static Activity currentActivity;

    /**
     * Registered in checkForAppUpdate and removed in onDestroy; it acts only on a downloaded
     * flexible update and ignores every other install state.
     */
    private final InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            // Once the update is downloaded, complete the install and continue
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                completeInstall();
                // Startup then waits out whatever countdown time is left, as it does after the
                // other update outcomes.
                proceedAfterDelay();
            }
        }
    };
    /**
     * Assigned in fetchRemoteConfig and read from inside its completion listener.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Filled from comma-separated preferences by applyRemoteConfig, and fetchServerAddress
     * re-reads apiKeys, apiDomains and apiFilename itself. The query in fetchServerAddress indexes
     * apiKeys 0 to 10, and fetchServerConfig indexes apiProtos at 6, so those lists need at least
     * eleven and seven entries.
     */
    public static String[] apiKeys, apiProtos;
    public static String apiFilename;
    public static String[] apiDomains;
    /**
     * Read fresh in the JSON fallback of fetchServerAddress, where it names the field holding the
     * comma-separated server list.
     */
    public static String serverKey;
    /**
     * Number of days a country fetched from the location API stays in use; replaced from
     * locationApiHitDays in applyRemoteConfig.
     */
    public static int locationHitDays = 3;
    /**
     * countryCode is filled on the worker thread of applyRemoteConfig and feeds both the server
     * query and the blocked-country check; the geo fields come from fetchGeoLocation and fall back
     * to Unknown.
     */
    public static String locationPriority = "", countryCode = "", geoCountryCode = "", geoCity = "", geoIsp = "", geoNetworkIp = "";
    /**
     * apiDomainInUse records which apiDomains entry the last server query used; clientId is
     * lowercased and encoded into that query.
     */
    public static String apiDomainInUse = "", clientId = "";
    /**
     * countrySource tags where countryCode came from (Sim, Store or API) and is sent encoded in
     * the server query; extraParam is cleared for proto r and otherwise sent as it stands.
     */
    public static String countrySource = "", extraParam = "";

    // status variables
    public static boolean remoteConfigApplied;
    /**
     * These flags are static, so they outlive a recreated SplashActivity within the same process.
     * serverListFetched makes initialize skip straight to the update check. remoteConfigApplied
     * lets the config callbacks run applyRemoteConfig only once per attempt. The two dialog flags
     * make onCreate clear the fetch flags so that a relaunch retries.
     */
    static boolean serverListFetched;
    static boolean blockingDialogShown;
    static boolean noInternetDialogShown;
    static boolean updateCheckStarted;
    /**
     * Copy of the inAppUpdateEnable preference: false skips the update check, forceUpdate asks for
     * an immediate update, and any other value asks for a flexible one.
     */
    static String inAppUpdatePolicy;
    /**
     * Set once the detected country matches blockedCountries; initialize then shows the region
     * dialog instead of fetching anything.
     */
    static boolean regionBlocked;

    /**
     * Per-protocol lists that fetchServerConfig reads by position: index 0 for P3, 1 for P5, 2 for
     * P7, 3 for P8 and 4 for P1. The fail-over link is the prefix each filename is appended to.
     */
    public static String[] allProtoGitFilenames;
    public static String allProtoFailOverGitLink = "";
    public static String[] allProtoFailOverIps;
    /**
     * Protocol label chosen by fetchServerConfig, such as P1 or P3, and mirrored in the
     * currentProto preference.
     */
    public static String currentProto;

    /**
     * Filled in applyRemoteConfig only when maintenance mode is off; each entry is lowercased
     * before it is compared with countryCode.
     */
    String[] blockedCountries;
    AppUpdateManager appUpdateManager;
    TextView progressText;
    /**
     * Set in onCreate when the installer or Play services check fails, in which case initialize
     * never runs.
     */
    boolean installFailed = false;
    /**
     * Seconds left in the splash countdown, rounded up. proceedAfterDelay turns it into its wait
     * time, and it drops to 0 once the countdown finishes.
     */
    private long counter = 0;
    /**
     * Location API URL kept as a field; wherever both are checked, the stored locationAPI
     * preference wins over it.
     */
    String locationApi = "";

    /**
     * Returns true only when an active network exists and reports itself connected, so a null
     * network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Fades the view out (500 ms after a 1 s offset) and swaps its text to Reliable while it is
     * invisible. It then fades the view back in, 500 ms later and over 500 ms. The countdown calls
     * this once, when four seconds remain, so the whole sequence takes about 2.5 s within the last
     * seconds of the splash.
     */
    private void fadeInOutText(final TextView textView) {
        // Create fade-in animation
        final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        fadeIn.setStartOffset(500);

        // Create fade-out animation
        final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setStartOffset(1000);

        // Set up the animation listeners
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Animation started
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Animation ended
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Animation repeated
            }
        });

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Animation started
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Start the fade-in animation after the fade-out animation ends
                textView.startAnimation(fadeIn);
                // The text changes at the moment the view is fully transparent, just as the
                // fade-in begins.
                progressText.setText("Reliable");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Animation repeated
            }
        });

        // Start the fade-out animation
        textView.startAnimation(fadeOut);
    }

    /**
     * Installs a flexible update that has already been downloaded; it is called only from
     * installStateListener on DOWNLOADED.
     */
    private void completeInstall() {
        appUpdateManager.completeUpdate();
    }

    /**
     * Requests update info twice: once with a success listener that may start the update flow, and
     * once with a failure listener. Each path ends in a started update flow, a blocking dialog, or
     * proceedAfterDelay. Request code 222 ties the flow to onActivityResult.
     */
    private void checkForAppUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // The value forceUpdate, in any letter case, selects IMMEDIATE, so ForceUpdate
                // also does. Every other value, including the default false, keeps FLEXIBLE.
                int updateType = AppUpdateType.FLEXIBLE;
                if (ICSOpenVPNApplication.preferences.getString("inAppUpdateEnable", "false").equalsIgnoreCase("forceUpdate"))
                    updateType = AppUpdateType.IMMEDIATE;
                else updateType = AppUpdateType.FLEXIBLE;

                // The flow starts only when Play reports an available update that allows the
                // chosen type. Its result returns to onActivityResult with code 222; a flexible
                // download also reports progress to installStateListener.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, currentActivity, 222);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        // If the update screen cannot be launched, startup carries on as if no
                        // update existed.
                        proceedAfterDelay();
                    }
                } else {
                    // No update flow starts for the other availability states, nor for an
                    // available update whose type is not allowed, so startup continues.
                    Log.e("inAppUpdate", "no update flow: " + appUpdateInfo.updateAvailability());
                    proceedAfterDelay();
                }
            }
        });

        // A second, separate info request. Its failure blocks startup only when updates are
        // forced; otherwise the splash moves on.
        appUpdateManager.getAppUpdateInfo().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                // The default here is empty rather than false, but both differ from forceUpdate,
                // so the outcome is the same.
                if (ICSOpenVPNApplication.preferences.getString("inAppUpdateEnable", "").equalsIgnoreCase("forceUpdate")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle("Update Required");
                    builder.setCancelable(false);
                    builder.setMessage("An update to " + getString(R.string.app) + " required to continue.");

                    builder.setPositiveButton(
                            "Update",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    try {
                                        // Tries the Play Store app first and falls back to the web
                                        // listing when no activity handles the market URI. Neither
                                        // branch continues to MainActivity, so startup stops here.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                    }
                                }
                            });

                    // Marking the dialog makes the next onCreate clear the fetch flags and run the
                    // whole startup again.
                    blockingDialogShown = true;
                    if (!currentActivity.isFinishing()) {
                        builder.show();
                    }
                } else proceedAfterDelay();


            }
        });

        // Registered after both requests are queued, so a flexible download started by the success
        // listener reports back through installStateListener.
        appUpdateManager.registerListener(installStateListener);
    }

    // calculate the number of days between two dates
    public static long daysBetween(Date fromDate, Date toDate) {
        // Integer division truncates toward zero, so 2 days and 23 hours gives 2, and a toDate
        // earlier than fromDate gives a negative count. applyRemoteConfig uses this to age the
        // last location API hit.
        return (toDate.getTime() - fromDate.getTime()) / 1000 / 60 / 60 / 24;
    }

    /**
     * Returns one server entry for a protocol, trying three sources in order: a query to the API
     * built from remote-config keys, then the JSON list at urlAddress under serverKey, then a
     * random pick from the slash-separated backupServer. Failures of the first two sources are
     * stored as apiExceptionR and gitExceptionR, which are cleared on success. The network I/O
     * blocks, so it must run off the main thread, as it does inside ServerListTask.
     */
    public static String fetchServerAddress(String currentProto, String urlAddress, String backupServer, String defaultServerIP) {
        String serverIP = "";
        String apiUrl = "";

        String[] splitByNewLine;

        // The query below needs at least eleven keys. Any shorter list, including the one this
        // default splits into, makes the indexing throw and sends control to the JSON fallback.
        apiKeys = ICSOpenVPNApplication.preferences.getString("apiKeys", ",,,,,,,,,").split(",");
        apiDomains = ICSOpenVPNApplication.preferences.getString("apiDomain", "google,facebook").split(",");
        apiFilename = ICSOpenVPNApplication.preferences.getString("apiFilename", "");

        // For proto r the caller's defaultServerIP is reported. Otherwise the third
        // whitespace-separated token of serverIPUDPVIP is reported, e.g. "X Y Z" gives Z. With
        // fewer than three tokens, defaultServerIP is used.
        if (currentProto.equals("r")) {
            extraParam = "";
            serverIP = defaultServerIP;
        } else {
            // Newlines are removed before splitting, so two tokens separated only by a line break
            // merge into one.
            splitByNewLine = ICSOpenVPNApplication.preferences.getString("serverIPUDPVIP", "").replaceAll("\\n", "").split("\\s+");
            if (splitByNewLine.length > 2) {
                serverIP = splitByNewLine[2];
            } else {
                serverIP = defaultServerIP;
            }
        }

        try {
            String currentServerIP = serverIP;

            String apiUrlPreHalf = "https://" + ICSOpenVPNApplication.preferences.getString("apiIP", "") + "/";

            // An empty or ae countryCode picks the first domain and any other country picks the
            // second, so apiDomains needs two entries here.
            if (!countryCode.equals("ae") && !countryCode.toLowerCase().equals(""))
                apiDomainInUse = apiDomains[1];
            else
                apiDomainInUse = apiDomains[0]; // for Ae which should be google

            apiUrl = apiUrlPreHalf + apiDomainInUse + "/" + apiFilename;

            // Each value is paired with the key at the same index of apiKeys. The client id,
            // country source, android_id, current server and a fixed true go through
            // ByteEncoder.encode; the other values are sent as plain text.
            String query = apiUrl + "?" + apiKeys[0] + "=" + countryCode
                    + "&" + apiKeys[1] + "=" + new String(ByteEncoder.encode(clientId.toLowerCase().getBytes()))
                    + "&" + apiKeys[2] + "=" + "v.1.1.2"
                    + "&" + apiKeys[3] + "=" + currentProto
                    + "&" + apiKeys[4] + "=" + new String(ByteEncoder.encode(countrySource.getBytes()))
                    + "&" + apiKeys[5] + "=" + new String(ByteEncoder.encode(ICSOpenVPNApplication.preferences.getString("android_id", "").getBytes()))
                    + "&" + apiKeys[6] + "=" + new String(ByteEncoder.encode(currentServerIP.getBytes()))
                    + "&" + apiKeys[7] + "=" + ""
                    + "&" + apiKeys[8] + "=" + new String(ByteEncoder.encode(String.valueOf(true).getBytes()))
                    + "&" + apiKeys[9] + "=" + extraParam
                    + "&" + apiKeys[10] + "=" + ICSOpenVPNApplication.preferences.getString("appID", "");

            URL url = new URL(query);

            // Delegates to the platform's default verifier, so host checking matches a connection
            // without this override.
            HostnameVerifier hv =
                    new HostnameVerifier() {
                        public boolean verify(String urlHostName, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
                        }
                    };
            // The Firebase Performance wrapper instruments the connection for monitoring; apiUrl
            // is always built with https, so the cast holds.
            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // Five-second connect and read limits bound how long the splash waits on this source
            // before falling back.
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setHostnameVerifier(hv);

            urlConnection.connect();
            BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;
            String result = "";
            // Lines are joined without separators before decoding, so the encoded reply must not
            // rely on line breaks.
            while ((line = rd.readLine()) != null) {
                result += line;
            }
            rd.close();
            // The bytes are decoded as UTF-8, and a decode failure throws into the JSON fallback.
            String decodedMessage = new String(ByteEncoder.decode(result), "UTF-8");

            // A reply containing END has every END removed and is returned. An empty reply gives a
            // random backup entry, e.g. backupServer "a/b/c" yields a, b or c. Any other reply is
            // returned unchanged.
            if (decodedMessage.contains("END")) {
                decodedMessage = decodedMessage.replaceAll("END", "");
            } else {
                if (decodedMessage.length() == 0) {
                    rd.close();
                    String[] serverIpList = backupServer.split("/");
                    int randomServerNumber = new Random().nextInt(serverIpList.length);
                    return serverIpList[randomServerNumber];
                }
            }

            rd.close();
            // Success clears both error notes so that messages from an earlier run do not linger.
            ICSOpenVPNApplication.editor.putString("apiExceptionR", "");
            ICSOpenVPNApplication.editor.putString("gitExceptionR", "");
            ICSOpenVPNApplication.editor.commit();
            return decodedMessage;

        } catch (Exception e) {

            ICSOpenVPNApplication.editor.putString("apiExceptionR", e.getMessage());
            ICSOpenVPNApplication.editor.commit();

            try {
                String currentServerIP = "";

                // serverKey names the JSON field to read, e.g. {"k":"h1,h2"} with serverKey k
                // yields h1 or h2 at random.
                serverKey = ICSOpenVPNApplication.preferences.getString("serverKey", "");

                URL url = new URL(urlAddress);
                // Casting to HttpsURLConnection requires urlAddress to be an https URL; any other
                // scheme throws into the last fallback.
                HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                String jsonResult = readStreamToString(is);
                is.close();
                urlConnection.disconnect();
                JSONObject jsonObj = new JSONObject(jsonResult);

                String jsonServerList = jsonObj.getString(serverKey);
                String[] serverIpList = jsonServerList.split(",");
                int randomServerNumber = new Random().nextInt(serverIpList.length);
                currentServerIP = serverIpList[randomServerNumber];

                // Cleared without a commit here; it is persisted by the next commit on the shared
                // editor.
                ICSOpenVPNApplication.editor.putString("gitExceptionR", "");
                return currentServerIP;

            } catch (Exception e1) {
                ICSOpenVPNApplication.editor.putString("gitExceptionR", e1.getMessage());
                ICSOpenVPNApplication.editor.commit();

                // Last resort. String.split always returns at least one element, so nextInt never
                // receives a zero bound.
                String[] serverIpList = backupServer.split("/");
                int randomServerNumber = new Random().nextInt(serverIpList.length);
                return serverIpList[randomServerNumber];
            }
        }
    }

    /**
     * Reads every line and joins them without line breaks. An IOException ends the read and
     * returns what was gathered so far. The stream is not closed here.
     */
    public static String readStreamToString(InputStream inputStream) {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line = "";
        try {
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Counts down the loading time in one-second ticks and keeps counter current so that
     * proceedAfterDelay can wait out the remainder.
     */
    private void startCountdown(long seconds) {
        new CountDownTimer(seconds * 1000, 1000) {
            // Adding 1 rounds the remainder up, e.g. 3999 ms left gives 3 + 1 = 4, which starts
            // the text fade.
            public void onTick(long millisUntilFinished) {
                // Update the remaining time every second
                counter = (millisUntilFinished / 1000) + 1;

                // Call the fade in/out method when 4 seconds remain
                if (counter == 4) {
                    fadeInOutText(progressText);
                }
            }

            // Once the countdown finishes, proceedAfterDelay moves on without waiting.
            public void onFinish() {
                // The countdown has finished
                counter = 0;
            }
        }.start();
    }

    /**
     * The US locale keeps digits and format stable, so the stamp written here parses back with the
     * same pattern in applyRemoteConfig.
     */
    String currentTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Opens MainActivity when a network is up or MainActivity.connectionState reads Connected.
     * Otherwise it shows a retry dialog whose button calls this method again. pendingNavigation
     * makes onResume repeat the launch when this screen returns to the front.
     */
    public void proceedToMain() {
        if (isNetworkAvailable() || MainActivity.connectionState.equals("Connected")) {

            startActivity(new Intent(this, MainActivity.class));
            // Passing zero for both animations makes the switch from splash to main screen
            // instant.
            overridePendingTransition(0, 0);
            pendingNavigation = true;
        } else {
            if (!isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
                builder.setCancelable(false);
                builder.setMessage("Please check your internet connection");

                builder.setPositiveButton(
                        "Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                proceedToMain();
                            }
                        });

                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Stores device details for later requests. android_id is written when none is stored, or when
     * a different non-empty ID is reported, so an empty ID never overwrites a stored one.
     */
    void collectDeviceInfo() {
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // set android id on first time and if id does not match or size is empty
        if (ICSOpenVPNApplication.preferences.getString("android_id", "").length() == 0 || (!ICSOpenVPNApplication.preferences.getString("android_id", "").equals(androidID) && androidID.length() > 0))
            ICSOpenVPNApplication.editor.putString("android_id", androidID);

        ICSOpenVPNApplication.editor.putString("device", Build.MODEL);
        ICSOpenVPNApplication.editor.putString("app_name", "com.evverio");
        ICSOpenVPNApplication.editor.putString("os", String.valueOf(Build.VERSION.SDK_INT));
        // A fixed string, matching the version shown in onCreate and sent in the server query.
        ICSOpenVPNApplication.editor.putString("app_version", "1.1.2");

        ICSOpenVPNApplication.editor.commit();
    }

    /**
     * Entry point after the install checks and after every retry. loadingTime holds milliseconds
     * as a string and must parse as an int; integer division gives whole seconds, e.g. "5500"
     * gives 5.
     */
    void initialize() {
        long loadTime = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("loadingTime", "5000")) / 1000;

        collectDeviceInfo();

        // When a server list was already fetched in this process, remote config and country
        // detection are skipped and only the update check runs.
        if (!serverListFetched) {
            if (regionBlocked) showRegionUnavailable();
            else {
                fetchRemoteConfig();
                startCountdown(loadTime);
            }
        } else checkForAppUpdate();
    }

    /**
     * Fetches Remote Config with no minimum interval, so each launch asks for fresh values. On
     * success it copies every key into preferences. Then, whether the fetch succeeded or failed,
     * it runs applyRemoteConfig and fetchGeoLocation once. Several keys are stored under different
     * names, such as locationApi as locationAPI, appId as appID and pingUrl as pingURL.
     */
    void fetchRemoteConfig() {
        //set default parameter
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchInterval(0L)
                .build();

        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The defaults map is empty, so a missing key reads as the library's empty default for its
        // type.
        HashMap<String, Object> defaultConfigMap = new HashMap<>();

        mFirebaseRemoteConfig.setDefaultsAsync(defaultConfigMap);

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    public void onComplete(Task<Boolean> task) {
                        // Only a successful fetch rewrites preferences; a failed one leaves the
                        // values from an earlier run in place.
                        if (task.isSuccessful()) {

                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // and false for everything else.
                            ICSOpenVPNApplication.editor.putBoolean("adModuleLogEnable", Boolean.parseBoolean(mFirebaseRemoteConfig.getString("adModuleLogEnable")));
                            ICSOpenVPNApplication.editor.putLong("cacheClearTime", mFirebaseRemoteConfig.getLong("cacheClearTime"));
                            ICSOpenVPNApplication.editor.putBoolean("exclusionTestEnable", Boolean.parseBoolean(mFirebaseRemoteConfig.getString("exclusionTestEnable")));
                            ICSOpenVPNApplication.editor.putString("maintenanceMode", mFirebaseRemoteConfig.getString("maintenanceMode"));
                            ICSOpenVPNApplication.editor.putString("maintenanceMessage", mFirebaseRemoteConfig.getString("maintenanceMessage"));
                            ICSOpenVPNApplication.editor.putString("googleBannerAdId", mFirebaseRemoteConfig.getString("googleBannerAdId"));
                            ICSOpenVPNApplication.editor.putString("googleInterstitialAdId", mFirebaseRemoteConfig.getString("googleInterstitialAdId"));
                            ICSOpenVPNApplication.editor.putString("googleRewardInterstitialAdId", mFirebaseRemoteConfig.getString("googleRewardInterstitialAdId"));
                            ICSOpenVPNApplication.editor.putString("googleRewardedAdId", mFirebaseRemoteConfig.getString("googleRewardedAdId"));
                            ICSOpenVPNApplication.editor.putString("applovinInterstitialAdId", mFirebaseRemoteConfig.getString("applovinInterstitialAdId"));
                            ICSOpenVPNApplication.editor.putString("applovinRewardedAdId", mFirebaseRemoteConfig.getString("applovinRewardedAdId"));
                            ICSOpenVPNApplication.editor.putString("facebookBannerAdId", mFirebaseRemoteConfig.getString("facebookBannerAdId"));
                            ICSOpenVPNApplication.editor.putString("facebookInterstitialAdId", mFirebaseRemoteConfig.getString("facebookInterstitialAdId"));
                            ICSOpenVPNApplication.editor.putString("otherAdInterval", mFirebaseRemoteConfig.getString("otherAdInterval"));
                            ICSOpenVPNApplication.editor.putString("googleRewardedAdRequestTime", mFirebaseRemoteConfig.getString("googleRewardedAdRequestTime"));
                            ICSOpenVPNApplication.editor.putString("googleAdInterval", mFirebaseRemoteConfig.getString("googleAdInterval"));
                            ICSOpenVPNApplication.editor.putString("rewardedAdList", mFirebaseRemoteConfig.getString("rewardedAdList"));
                            ICSOpenVPNApplication.editor.putString("otherRewardedAdRequestTime", mFirebaseRemoteConfig.getString("otherRewardedAdRequestTime"));
                            ICSOpenVPNApplication.editor.putString("bannerAdList", mFirebaseRemoteConfig.getString("bannerAdList"));
                            ICSOpenVPNApplication.editor.putString("interstitialAdList", mFirebaseRemoteConfig.getString("interstitialAdList"));
                            ICSOpenVPNApplication.editor.putString("connectedAdList", mFirebaseRemoteConfig.getString("connectedAdList"));
                            ICSOpenVPNApplication.editor.putString("disconnectedAdList", mFirebaseRemoteConfig.getString("disconnectedAdList"));
                            // initialize later parses this value as an int, so the remote value
                            // must be numeric.
                            ICSOpenVPNApplication.editor.putString("loadingTime", mFirebaseRemoteConfig.getString("loadingTime"));
                            ICSOpenVPNApplication.editor.putString("loadingAdList", mFirebaseRemoteConfig.getString("loadingAdList"));
                            ICSOpenVPNApplication.editor.putString("loadingAdInterval", mFirebaseRemoteConfig.getString("loadingAdInterval"));
                            ICSOpenVPNApplication.editor.putString("interstitialAdTime", mFirebaseRemoteConfig.getString("interstitialAdTime"));
                            ICSOpenVPNApplication.editor.putString("bannerAdTime", mFirebaseRemoteConfig.getString("bannerAdTime"));
                            ICSOpenVPNApplication.editor.putString("defaultFailOverGitFilename", mFirebaseRemoteConfig.getString("defaultFailOverGitFilename"));
                            ICSOpenVPNApplication.editor.putString("allProtoFailOverIPList", mFirebaseRemoteConfig.getString("allProtoFailOverIPList"));
                            ICSOpenVPNApplication.editor.putString("allProtoFailOverGitLink", mFirebaseRemoteConfig.getString("allProtoFailOverGitLink"));
                            ICSOpenVPNApplication.editor.putString("allProtoGitFilenameList", mFirebaseRemoteConfig.getString("allProtoGitFilenameList"));
                            ICSOpenVPNApplication.editor.putString("apiIP", mFirebaseRemoteConfig.getString("apiIP"));
                            ICSOpenVPNApplication.editor.putString("locationApiHitDays", mFirebaseRemoteConfig.getString("locationApiHitDays"));
                            ICSOpenVPNApplication.editor.putString("sendAnalytics", mFirebaseRemoteConfig.getString("sendAnalytics"));
                            ICSOpenVPNApplication.editor.putString("apiKeys", mFirebaseRemoteConfig.getString("apiKeys"));
                            ICSOpenVPNApplication.editor.putString("apiDomain", mFirebaseRemoteConfig.getString("apiDomain"));
                            ICSOpenVPNApplication.editor.putString("apiProto", mFirebaseRemoteConfig.getString("apiProto"));
                            ICSOpenVPNApplication.editor.putString("apiFilename", mFirebaseRemoteConfig.getString("apiFilename"));
                            ICSOpenVPNApplication.editor.putString("locationPriority", mFirebaseRemoteConfig.getString("locationPriority"));
                            ICSOpenVPNApplication.editor.putString("blockedCountries", mFirebaseRemoteConfig.getString("blockedCountries"));
                            ICSOpenVPNApplication.editor.putString("analyticsTime", mFirebaseRemoteConfig.getString("analyticsTime"));
                            ICSOpenVPNApplication.editor.putString("serverKey", mFirebaseRemoteConfig.getString("serverKey"));
                            ICSOpenVPNApplication.editor.putString("locationAPI", mFirebaseRemoteConfig.getString("locationApi"));
                            ICSOpenVPNApplication.editor.putString("analyticsAPI", mFirebaseRemoteConfig.getString("analyticsApi"));
                            ICSOpenVPNApplication.editor.putString("feedbackAPI", mFirebaseRemoteConfig.getString("feedbackApi"));

                            ICSOpenVPNApplication.editor.putString("defaultFailOverIP", mFirebaseRemoteConfig.getString("defaultFailOverIP"));

                            ICSOpenVPNApplication.editor.putString("anaPackageAPI", mFirebaseRemoteConfig.getString("anaPackageApi"));
                            ICSOpenVPNApplication.editor.putString("excludedPackageList", mFirebaseRemoteConfig.getString("excludedPackageList"));
                            ICSOpenVPNApplication.editor.putString("excludeWordList", mFirebaseRemoteConfig.getString("excludeWordList"));
                            ICSOpenVPNApplication.editor.putString("excludeSourceList", mFirebaseRemoteConfig.getString("excludeSourceList"));

                            ICSOpenVPNApplication.editor.putString("pingURL", mFirebaseRemoteConfig.getString("pingUrl"));

                            ICSOpenVPNApplication.editor.putString("checkLiveApp", mFirebaseRemoteConfig.getString("checkLiveApp"));

                            ICSOpenVPNApplication.editor.putString("freeTimeEnable", mFirebaseRemoteConfig.getString("freeTimeEnable"));
                            ICSOpenVPNApplication.editor.putString("freeTimeButtonText", mFirebaseRemoteConfig.getString("freeTimeButtonText"));

                            ICSOpenVPNApplication.editor.putString("freeTimeAdText", mFirebaseRemoteConfig.getString("freeTimeAdText"));
                            ICSOpenVPNApplication.editor.putString("freeTimeDuration", mFirebaseRemoteConfig.getString("freeTimeDuration"));

                            ICSOpenVPNApplication.editor.putString("freeTimeAdInterval", mFirebaseRemoteConfig.getString("freeTimeAdInterval"));
                            ICSOpenVPNApplication.editor.putString("freeTimeInterstitialAdList", mFirebaseRemoteConfig.getString("freeTimeInterstitialAdList"));
                            ICSOpenVPNApplication.editor.putString("freeTimeInterstitialAdProtoList", mFirebaseRemoteConfig.getString("freeTimeInterstitialAdProtoList"));

                            ICSOpenVPNApplication.editor.putString("freeTimeNotificationTime", mFirebaseRemoteConfig.getString("freeTimeNotificationTime"));

                            ICSOpenVPNApplication.editor.putString("freeTimeInitialDuration", mFirebaseRemoteConfig.getString("freeTimeInitialDuration"));
                            ICSOpenVPNApplication.editor.putString("inAppUpdateEnable", mFirebaseRemoteConfig.getString("inAppUpdateEnable"));

                            ICSOpenVPNApplication.editor.putString("freeTimeButtonEnable", mFirebaseRemoteConfig.getString("freeTimeButtonEnable"));

                            ICSOpenVPNApplication.editor.putString("appID", mFirebaseRemoteConfig.getString("appId"));

                            ICSOpenVPNApplication.editor.putString("maintenanceLink", mFirebaseRemoteConfig.getString("maintenanceLink"));

                            ICSOpenVPNApplication.editor.putString("gitNotificationIntervalTime", mFirebaseRemoteConfig.getString("gitNotificationIntervalTime"));

                            ICSOpenVPNApplication.editor.putString("gitNotificationInactiveDays", mFirebaseRemoteConfig.getString("gitNotificationInactiveDays"));

                            ICSOpenVPNApplication.editor.putString("privacyPolicyLink", mFirebaseRemoteConfig.getString("privacyPolicyLink"));

                            ICSOpenVPNApplication.editor.putString("satisfactoryUsage", mFirebaseRemoteConfig.getString("satisfactoryUsage"));

                            ICSOpenVPNApplication.editor.putString("supportEmail", mFirebaseRemoteConfig.getString("supportEmail"));

                            ICSOpenVPNApplication.editor.putString("reportList", mFirebaseRemoteConfig.getString("reportList"));

                            ICSOpenVPNApplication.editor.putString("satisfactoryDuration", mFirebaseRemoteConfig.getString("satisfactoryDuration"));

                            ICSOpenVPNApplication.editor.putString("serverFlashList", mFirebaseRemoteConfig.getString("serverFlashList"));
                            ICSOpenVPNApplication.editor.commit();
                        }

                        // onComplete fires on failure too, as does the failure listener below, so
                        // this flag lets only the first callback continue.
                        if (!remoteConfigApplied) {
                            remoteConfigApplied = true;
                            applyRemoteConfig();
                            fetchGeoLocation();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        if (!remoteConfigApplied) {
                            remoteConfigApplied = true;
                            applyRemoteConfig();
                            fetchGeoLocation();
                        }
                    }
                });
    }

    /**
     * Posts the app name, device ID and version as JSON to the location API and takes the
     * lowercased countryCode from the reply. A success records location_API_hit, which
     * applyRemoteConfig compares against locationHitDays. Any failure is swallowed and leaves
     * countryCode unchanged.
     */
    void fetchCountryFromApi(String url) { // runs in a thread

        DataOutputStream writer = null;
        HttpsURLConnection urlConnection = null;
        try {
            HostnameVerifier hv =
                    new HostnameVerifier() {
                        public boolean verify(String urlHostName, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
                        }
                    };

            URL urlobj = new URL(url);

            // The body is assembled by hand from preference values written in collectDeviceInfo.
            String urlParameters = "{\n" + " \"app_name\":\"" + ICSOpenVPNApplication.preferences.getString("app_name", "") + "\",\n"
                    + "  \"device_id\":\"" + ICSOpenVPNApplication.preferences.getString("android_id", "") + "\",\n"
                    + "  \"app_version\":\"" + ICSOpenVPNApplication.preferences.getString("app_version", "") + "\"\n  }";

            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlobj.openConnection());
            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setHostnameVerifier(hv);

            writer = new DataOutputStream(urlConnection.getOutputStream());
            writer.writeBytes(urlParameters);
            writer.flush();
            writer.close();

            InputStream responseStream = urlConnection.getInputStream();
            // At most 10000 chars of the reply are read.
            String response = readInputChars(responseStream, 10000);

            JSONObject jsonObject = new JSONObject(response);
            countryCode = jsonObject.getString("countryCode").toLowerCase();
            // countrySource becomes API only when a non-empty code arrives.
            if (countryCode.length() > 0) countrySource = "API";
            urlConnection.disconnect();
            ICSOpenVPNApplication.editor.putString("location_API_hit", currentTimestamp());
            ICSOpenVPNApplication.editor.commit();

        } catch (Exception e) {
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Acts on the stored config. Outside maintenance it loads API and location settings into
     * fields. Maintenance mode true, with a network, shows an exit-only dialog; install shows a
     * dialog that opens maintenanceLink and then exits. Otherwise, with a network and a
     * defaultFailOverIP, a worker thread detects the country, checks blocking and starts
     * ServerListTask. Any remaining case shows the retry dialog.
     */
    void applyRemoteConfig() {

        if (ICSOpenVPNApplication.preferences.getString("maintenanceMode", "false").equals("false")) {
            apiKeys = ICSOpenVPNApplication.preferences.getString("apiKeys", "").split(",");
            apiDomains = ICSOpenVPNApplication.preferences.getString("apiDomain", "").split(",");
            apiProtos = ICSOpenVPNApplication.preferences.getString("apiProto", "").split(",");
            apiFilename = ICSOpenVPNApplication.preferences.getString("apiFilename", "");
            locationApi = ICSOpenVPNApplication.preferences.getString("locationAPI", "");
            locationPriority = ICSOpenVPNApplication.preferences.getString("locationPriority", "");
            // locationApiHitDays must parse as an int; its default is 3.
            locationHitDays = Integer.parseInt(ICSOpenVPNApplication.preferences.getString("locationApiHitDays", "3"));
            blockedCountries = ICSOpenVPNApplication.preferences.getString("blockedCountries", "").split(",");
        }
        // Both flags are cleared before deciding, so only a dialog shown in this pass flags the
        // next onCreate to retry.
        noInternetDialogShown = false;
        blockingDialogShown = false;
        if (isNetworkAvailable() && ICSOpenVPNApplication.preferences.getString("maintenanceMode", "false").equals("true")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Warning");
            builder.setCancelable(false);
            builder.setMessage(ICSOpenVPNApplication.preferences.getString("maintenanceMessage", ""));

            builder.setPositiveButton(
                    "Exit",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                            // System.exit ends the process after finish, so the static state is
                            // not carried into the next launch.
                            System.exit(0);
                        }
                    });

            blockingDialogShown = true;
            if (!currentActivity.isFinishing()) {
                builder.show();
            }
        } else
            if (ICSOpenVPNApplication.preferences.getString("maintenanceMode", "false").equals("install")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
                builder.setCancelable(false);
                builder.setMessage(ICSOpenVPNApplication.preferences.getString("maintenanceMessage", ""));

                builder.setNegativeButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ICSOpenVPNApplication.preferences.getString("maintenanceLink", ""))));
                                } catch (ActivityNotFoundException anf) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ICSOpenVPNApplication.preferences.getString("maintenanceLink", ""))));
                                }
                                finish();
                                System.exit(0);
                            }
                        });

                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            } else if (isNetworkAvailable() && ICSOpenVPNApplication.preferences.getString("defaultFailOverIP", "").length() != 0) {
                // Runs on a background thread because fetchCountryFromApi and the reads that
                // follow block.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        String url = ICSOpenVPNApplication.preferences.getString("locationAPI", ""); // api url
                        // The stored locationAPI wins and the field is the fallback. With neither
                        // set, the thread ends before any blocked-country check or server fetch.
                        if (url.length() == 0) {
                            url = locationApi;
                            if (url.length() == 0) return;
                        }
                        try {

                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                            // diff starts at 1, so a parse failure counts as a recent hit. The
                            // default timestamp for a never-hit API parses to a large day count,
                            // which sends a first run to the expired branch.
                            long diff = 1;

                            try {
                                Date todayDate = dateFormat.parse(currentTimestamp());
                                Date diffDate = dateFormat.parse(ICSOpenVPNApplication.preferences.getString("location_API_hit", "01/01/2000 00:00:00"));
                                diff = SplashActivity.daysBetween(diffDate, todayDate);
                            } catch (Exception e) {
                            }

                            // Example: a last hit 2 days ago with locationHitDays 3 gives 2 < 3,
                            // so the SIM or stored code is used instead of a new API call.
                            if (diff < locationHitDays) {
                                // get country from sim, falling back to the stored value
                                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                countryCode = tm.getSimCountryIso();
                                countrySource = "Sim";
                                if (countryCode.length() == 0) {
                                    countryCode = ICSOpenVPNApplication.preferences.getString("CountryCode", "");
                                    countrySource = "Store";
                                }
                            } else { // if api hit expires based on value of remote value locationApiHitDays check api priority
                                if (locationPriority.equals("api")) fetchCountryFromApi(url);
                                else {
                                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    countryCode = tm.getSimCountryIso();
                                    countrySource = "Sim";

                                    // Unknown is non-empty, so it is saved as CountryCode below.
                                    if (countryCode.length() == 0) countryCode = "Unknown";
                                }
                            }

                        } catch (Exception e) {
                        }

                        // A still-empty code gets one more SIM read, while a found code is saved
                        // for the Store fallback above.
                        if (countryCode.length() == 0) {
                            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            countryCode = tm.getSimCountryIso();
                            countrySource = "Sim";
                        } else {
                            ICSOpenVPNApplication.editor.putString("CountryCode", countryCode); // save newly found countryCode
                            ICSOpenVPNApplication.editor.commit();
                        }

                        // Loaded here as well as in fetchServerConfig, so the lists are set before
                        // ServerListTask starts.
                        allProtoGitFilenames = ICSOpenVPNApplication.preferences.getString("allProtoGitFilenameList", "").split(",");
                        allProtoFailOverIps = ICSOpenVPNApplication.preferences.getString("allProtoFailOverIPList", "").split(",");
                        allProtoFailOverGitLink = ICSOpenVPNApplication.preferences.getString("allProtoFailOverGitLink", "");

                        try {
                            // A match shows the region dialog and stops the server fetch;
                            // exceptions while matching are ignored.
                            for (String s : blockedCountries) {
                                if (countryCode.equals(s.toLowerCase())) {
                                    regionBlocked = true;
                                    showRegionUnavailable();
                                    break;
                                }
                            }
                        } catch (Exception e) {

                        }

                        // An AsyncTask must be started on the main thread, hence the hop back from
                        // this worker.
                        if (!regionBlocked) runOnUiThread(() -> new ServerListTask().execute(new URL[]{}));
                    }
                });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.CustomAlertDialog);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
                builder.setCancelable(false);
                builder.setMessage("Please check your internet connection");

                builder.setPositiveButton(
                        "Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing both flags lets initialize run the whole remote-config
                                // pass again.
                                serverListFetched = false;
                                remoteConfigApplied = false;

                                initialize();
                            }
                        });

                noInternetDialogShown = true;
                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            }
    }

    /**
     * Fills the geo fields and their preferences on a worker thread. With api priority they come
     * from the countryCode, city, isp and query fields of the location API reply; otherwise the
     * SIM country is used, with Unknown for the rest. It runs alongside the country lookup in
     * applyRemoteConfig and does not hold up startup.
     */
    void fetchGeoLocation() {
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                String geolocationUrl = "";
                HostnameVerifier hv;
                String jsonResult = "";
                JSONObject jsonObject;

                if (ICSOpenVPNApplication.preferences.getString("locationAPI", "").length() > 0) {
                    locationApi = ICSOpenVPNApplication.preferences.getString("locationAPI", "");
                }

                locationPriority = ICSOpenVPNApplication.preferences.getString("locationPriority", "");

                if (locationPriority.equals("api")) {
                    try {
                        geolocationUrl = locationApi;
                        URL url = new URL(geolocationUrl);

                        hv = new HostnameVerifier() {
                            public boolean verify(String urlHostName, SSLSession session) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
                            }
                        };

                        HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        urlConnection.setReadTimeout(5000);
                        urlConnection.setConnectTimeout(5000);

                        urlConnection.setRequestMethod("GET");
                        urlConnection.setDoInput(true);
                        urlConnection.setHostnameVerifier(hv);

                        urlConnection.connect();
                        jsonResult = readStreamToString(urlConnection.getInputStream());
                        jsonObject = new JSONObject(jsonResult);

                        geoCountryCode = jsonObject.getString("countryCode");
                        geoCity = jsonObject.getString("city");
                        geoIsp = jsonObject.getString("isp");
                        geoNetworkIp = jsonObject.getString("query");

                        ICSOpenVPNApplication.editor.putString("country", geoCountryCode);
                        ICSOpenVPNApplication.editor.putString("city", geoCity);
                        ICSOpenVPNApplication.editor.putString("isp_name", geoIsp);
                        ICSOpenVPNApplication.editor.putString("network_ip", geoNetworkIp);
                        ICSOpenVPNApplication.editor.commit();
                    } catch (Exception e) {
                        // The geo fields are static, so values from an earlier success in this
                        // process survive a later failure.
                        if (geoCountryCode.length() == 0) {// if nothing was received yet, store Unknown values
                            geoCountryCode = "Unknown";
                            geoCity = "Unknown";
                            geoIsp = "Unknown";
                            geoNetworkIp = "Unknown";

                            ICSOpenVPNApplication.editor.putString("country", geoCountryCode);
                            ICSOpenVPNApplication.editor.putString("city", geoCity);
                            ICSOpenVPNApplication.editor.putString("isp_name", geoIsp);
                            ICSOpenVPNApplication.editor.putString("network_ip", geoNetworkIp);
                            ICSOpenVPNApplication.editor.commit();
                        }
                    }
                } else {

                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    geoCountryCode = tm.getSimCountryIso();

                    if (geoCountryCode.length() == 0) geoCountryCode = "Unknown";

                    geoCity = "Unknown";
                    geoIsp = "Unknown";
                    geoNetworkIp = "Unknown";

                    ICSOpenVPNApplication.editor.putString("country", geoCountryCode);
                    ICSOpenVPNApplication.editor.putString("city", geoCity);
                    ICSOpenVPNApplication.editor.putString("isp_name", geoIsp);
                    ICSOpenVPNApplication.editor.putString("network_ip", geoNetworkIp);
                    ICSOpenVPNApplication.editor.commit();
                }
            }
        });
    }

    /**
     * Runs on the worker thread of ServerListTask and picks the protocol and server for this
     * install. With no stored currentProto, it fetches using apiProtos[6] and sets the protocol
     * from the reply's first token. Otherwise it refetches only the slot for the stored protocol,
     * when that slot is empty or stale. Results land in serverIPSS, serverIPSSH or serverIPUDP,
     * with udpMode set to match.
     */
    public void fetchServerConfig() {
        allProtoGitFilenames = ICSOpenVPNApplication.preferences.getString("allProtoGitFilenameList", "").split(",");
        allProtoFailOverIps = ICSOpenVPNApplication.preferences.getString("allProtoFailOverIPList", "").split(",");
        allProtoFailOverGitLink = ICSOpenVPNApplication.preferences.getString("allProtoFailOverGitLink", "");

        String currentServerIp = "";
        String gitFilename = ICSOpenVPNApplication.preferences.getString("defaultFailOverGitFilename", "");
        String failOverIP = ICSOpenVPNApplication.preferences.getString("defaultFailOverIP", "");
        String[] serverInfo;
        String appearingProto = "";

        if (ICSOpenVPNApplication.preferences.getString("currentProto", "").length() == 0) {// set proto for the first time

            currentServerIp = fetchServerAddress(apiProtos[6], allProtoFailOverGitLink + gitFilename, failOverIP, "");

            serverInfo = currentServerIp.split(" ");

            // Example: the reply "P5 h p" has three tokens and does not start with P3, so it is
            // stored as serverIPUDP with udpMode true and currentProto P5. A reply with two tokens
            // or fewer is stored as serverIPSS under P1.
            if (serverInfo.length > 2) {
                if (serverInfo[0].equals("P3")) {
                    ICSOpenVPNApplication.editor.putString("serverIPSSH", currentServerIp);
                    ICSOpenVPNApplication.editor.putString("udpMode", "false");
                } else {//udp mode
                    ICSOpenVPNApplication.editor.putString("serverIPUDP", currentServerIp);
                    ICSOpenVPNApplication.editor.putString("udpMode", "true");
                }
                ICSOpenVPNApplication.editor.putString("currentProto", serverInfo[0]);
                ICSOpenVPNApplication.editor.commit();

            } else {
                ICSOpenVPNApplication.editor.putString("serverIPSS", currentServerIp);
                ICSOpenVPNApplication.editor.putString("udpMode", "false");
                ICSOpenVPNApplication.editor.putString("currentProto", "P1");
                ICSOpenVPNApplication.editor.commit();

            }
            currentProto = ICSOpenVPNApplication.preferences.getString("currentProto", "");
        } else {
            currentProto = ICSOpenVPNApplication.preferences.getString("currentProto", "");
            // P1 uses list index 4, P3 index 0, and the UDP protocols P5, P7 and P8 indices 1 to
            // 3; the proto argument passed to the API is the protocol's digit.
            if (currentProto.equals("P1")) {
                String sniGitFilename = allProtoGitFilenames[4];
                String backupSNIIP = allProtoFailOverIps[4];
                // An existing address is kept, and only an empty slot triggers a fetch.
                if (ICSOpenVPNApplication.preferences.getString("serverIPSS", "").length() == 0) {
                    currentServerIp = fetchServerAddress("1", allProtoFailOverGitLink + sniGitFilename, backupSNIIP, "");
                    ICSOpenVPNApplication.editor.putString("serverIPSS", currentServerIp);
                }
                ICSOpenVPNApplication.editor.putString("udpMode", "false");
                ICSOpenVPNApplication.editor.commit();
            } else if (currentProto.equals("P3")) {
                if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
                    String sshGitFilename = allProtoGitFilenames[0];
                    String backupSSHIP = allProtoFailOverIps[0];
                    if (ICSOpenVPNApplication.preferences.getString("serverIPSSH", "").length() == 0) {
                        currentServerIp = fetchServerAddress("3", allProtoFailOverGitLink + sshGitFilename, backupSSHIP, "");
                        ICSOpenVPNApplication.editor.putString("serverIPSSH", currentServerIp);
                    }
                    ICSOpenVPNApplication.editor.putString("udpMode", "false");
                    ICSOpenVPNApplication.editor.commit();
                }
            } else {
                // The third token of the stored UDP entry is checked against serverFlashList. With
                // fewer than three tokens, appearingProto stays empty, and contains of an empty
                // string is true, so such an entry is always refetched.
                String[] vip = ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").split("\\s+");
                if (vip.length > 2)
                    appearingProto = vip[2];
                // refetch when the stored UDP server does not match the proto or is listed in serverFlashList
                if (!ICSOpenVPNApplication.preferences.getString("serverIPUDP", "").contains(currentProto) || ICSOpenVPNApplication.preferences.getString("serverFlashList", "").contains(appearingProto)) {
                    // An unlisted protocol keeps the default git filename and fail-over IP and
                    // sends an empty API proto.
                    String udpGitFilename = gitFilename, udpBackupIP = failOverIP, apiProto = "";

                    if (currentProto.equals("P5")) {
                        udpGitFilename = allProtoGitFilenames[1];
                        udpBackupIP = allProtoFailOverIps[1];
                        apiProto = "5";
                    } else if (currentProto.equals("P7")) {
                        udpGitFilename = allProtoGitFilenames[2];
                        udpBackupIP = allProtoFailOverIps[2];
                        apiProto = "7";
                    } else if (currentProto.equals("P8")) {
                        udpGitFilename = allProtoGitFilenames[3];
                        udpBackupIP = allProtoFailOverIps[3];
                        apiProto = "8";
                    }

                    currentServerIp = fetchServerAddress(apiProto, allProtoFailOverGitLink + udpGitFilename, udpBackupIP, "");

                    ICSOpenVPNApplication.editor.putString("serverIPUDP", currentServerIp);
                    ICSOpenVPNApplication.editor.putString("udpMode", "true");
                    ICSOpenVPNApplication.editor.commit();
                }
            }
        }
    }

    /**
     * Waits counter seconds, the rest of the splash countdown, then calls proceedToMain; e.g.
     * counter 3 gives a 3000 ms delay, and after the countdown ends the wait is zero. The
     * no-argument Handler binds to the calling thread's looper, so this must be called on a thread
     * that has one, such as the main thread.
     */
    void proceedAfterDelay() {
        long delayMillis = counter * 1000;
        if (delayMillis >= 0) {

            // Delay for the remaining countdown and then proceed to the next activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    proceedToMain();

                }
            }, delayMillis);
        } else proceedToMain();
    }

    /**
     * Handles the result of the update flow started with code 222. Only a result other than OK is
     * handled here: startup resumes and a toast is shown. An accepted flexible update continues
     * through installStateListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 222) {
            if (resultCode != RESULT_OK) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        proceedAfterDelay();
                        Toast.makeText(SplashActivity.currentActivity, "Update canceled.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the install before any network work. An installer other than the Play Store, or
     * unavailable Play services, shows a dialog to close or reinstall, and nothing else starts.
     * Otherwise it clears the fetch flags if a blocking or no-internet dialog appeared earlier in
     * this process, then calls initialize. Exceptions here are only printed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentActivity = this;

        setContentView(R.layout.activity_splash);

        TextView version = findViewById(R.id.app_version);
        progressText = findViewById(R.id.progress_text);
        progressText.setText("Secure");
        version.setText("V. 1.1.2");

        appUpdateManager = AppUpdateManagerFactory.create(this);

        String alertTitle = "";
        String alertMessage = "";

        // Portrait is locked on every SDK level except Build.VERSION_CODES.O.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        try {
            String installerPackageName = getPackageManager()
                    .getInstallerPackageName(getPackageName());

            // A null installer name also fails this comparison.
            if (!"com.android.vending".equals(installerPackageName)) {
                installFailed = true;
                alertTitle = "Failed!";
                alertMessage = "The app " + getString(R.string.app) + " must be reinstalled from the Google Play Store";
            }

            int status;

            status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(currentActivity);

            // Play services are checked only when the installer check passed, so the message of
            // the first failure is the one shown.
            if (!installFailed)
                if (status != ConnectionResult.SUCCESS) {
                    installFailed = true;
                    alertTitle = "Failed!";
                    alertMessage = "The app " + getString(R.string.app) + " must be reinstalled from the Google Play Store";
                }

            if (installFailed) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setIcon(android.R.drawable.ic_dialog_alert);
                builder1.setTitle(alertTitle);
                builder1.setCancelable(false);
                builder1.setMessage(alertMessage);


                builder1.setPositiveButton(
                        "Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                System.exit(0);
                            }
                        });

                // This is always true when installFailed is set, because both failures use the
                // same title.
                if (alertTitle.equals("Failed!")) {
                    builder1.setNegativeButton(
                            "Reinstall",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                    } catch (ActivityNotFoundException anf) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                    }
                                    finish();
                                    System.exit(0);
                                }
                            });
                }
                if (!currentActivity.isFinishing()) {
                    builder1.show();
                }
            } else {
                // for auto retry if any alert was shown earlier
                if (noInternetDialogShown || blockingDialogShown) {

                    remoteConfigApplied = false;
                    serverListFetched = false;
                }

                initialize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set once MainActivity has been launched; onResume then launches it again when the splash
     * comes back to the front.
     */
    boolean pendingNavigation = false;

    @Override
    protected void onDestroy() {
        // Pairs with the register call in checkForAppUpdate.
        appUpdateManager.unregisterListener(installStateListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (currentActivity != null) {
            if (pendingNavigation) {
                proceedToMain();
            }
        }
    }

    /**
     * Posts to the main thread because the blocked-country check runs on a worker thread; the
     * dialog's only button ends the process.
     */
    void showRegionUnavailable() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
                builder.setCancelable(false);
                builder.setMessage("Service is unavailable in your region");

                builder.setPositiveButton(
                        "Exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                System.exit(0);
                            }
                        });
                if (!currentActivity.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    /**
     * Reads up to max chars of stream as UTF-8. The String is built from the whole buffer, so its
     * length is always max, and unread slots hold zero chars.
     */
    public String readInputChars(InputStream stream, int max) throws IOException, UnsupportedEncodingException {
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[max];
        // A reply can arrive in several chunks, so reading goes on until the end or max chars.
        int total = 0, count;
        while (total < max && (count = reader.read(rawBuffer, total, max - total)) > 0) {
            total += count;
        }
        return new String(rawBuffer);
    }

    /**
     * Runs fetchServerConfig off the main thread. onPreExecute, on the main thread, starts the ad
     * SDKs first; onPostExecute marks the list as fetched and either proceeds or starts the update
     * check.
     */
    private class ServerListTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground(URL... urls) {
            fetchServerConfig();
            return 0L;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ICSOpenVPNApplication.adManager.initSdks(currentActivity, AdManager.adProviderFlags[2]);
            ICSOpenVPNApplication.adManager.init(currentActivity);
        }

        @Override
        protected void onPostExecute(Long result) {
            serverListFetched = true;

            // Read after the fetch, so it reflects the remote value stored during this launch when
            // that fetch succeeded.
            inAppUpdatePolicy = ICSOpenVPNApplication.preferences.getString("inAppUpdateEnable", "false");

            // updateCheckStarted is static, so the update check starts at most once per process
            // even if this task runs again.
            if (inAppUpdatePolicy.equals("false")) proceedAfterDelay();
            else if (!updateCheckStarted) {
                updateCheckStarted = true;
                checkForAppUpdate();
            } // otherwise app update is running already
        }
    }
}
