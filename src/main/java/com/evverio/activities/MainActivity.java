/*
 * Runs the app's main screen: it reacts to VPN state callbacks from VpnStateHelper, keeps the
 * status views and free-time countdown in step with them, and records one analytics entry per
 * finished session. Almost all state is held in public static fields shared with SplashActivity,
 * ProfileListFragment and the ad code, and it is saved in the "MyPrefsVPN" preferences through the
 * shared prefs and prefsEditor. onCreate must run first, because it loads prefs, binds the views
 * and then calls connectOnStart to show the profile list tab. For protocol "P3" that tab appears
 * only after a JSch SSH local port forward has been attempted on a background thread.
 * onVpnStateChanged turns raw states into connectionState and calls onConnectionStateChanged once
 * per connect or disconnect. On disconnect that method stamps times, appends a record to
 * logFile.txt through appendAnalyticsLog, and may upload the file with sendLogReport.
 */
package com.evverio.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.evverio.Ads.SplashActivity;
import com.evverio.R;
import com.evverio.core.ConnectionInfo;
import com.evverio.core.ICSOpenVPNApplication;
import com.evverio.core.VpnStateHelper;

import app.ads.AdManager;
import app.ads.FreeTimeManager;
import app.ads.NotificationHelper;
import app.ui.BaseActivity;
import app.ui.ReportDialogFragment;
import app.adapter.SettingsPagerAdapter;
import com.evverio.views.SlidingTabLayout;
import codec.ByteEncoder;
import app.vpn.ui.ProfileListFragment;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

/**
 * Activity that receives VPN state callbacks; onCreate removes the previous currentActivity's
 * listener before adding its own, so only the newest MainActivity is registered with
 * VpnStateHelper.
 */
public class MainActivity extends BaseActivity implements VpnStateHelper.VpnStateListener {

    public static String[] serverIps = {"203.0.113.11"};
    public static String[] backupServerIps = {"203.0.113.11"};
    /**
     * Status text shared across screens; onVpnStateChanged sets it to the text shown in
     * statusTempView, to "Not connected" or to "Please Wait.", and other methods compare it with
     * "Connected" and with the fixed disconnected strings, so those literals must keep matching
     * the displayed state text.
     */
    public static String connectionState = "Not connected";
    public static String defaultStatusText = "Not Connected";
    /**
     * While true, onVpnStateChanged leaves the status views alone; only a state equal to the
     * not_connected string clears it, and exitApp also resets it.
     */
    public static Boolean pendingDisconnect = false;
    public static Boolean vpnRunning = false;
    public static Boolean loadingAdPending = false;
    /**
     * Guard that makes onConnectionStateChanged run once per connect and once per disconnect:
     * onVpnStateChanged sets it before reporting "Connected" and clears it before reporting "Not
     * Connected"; onCreate sets it when it finds a surviving timer while already connected.
     */
    static boolean freeTimeActive = false;
    public static NotificationHelper notificationHelper;
    public static Activity currentActivity = null;
    public static String activeNetworkType = "";
    /**
     * Shared preferences and editor used by static helpers such as addFreeTime; they are null
     * until onCreate or onVpnStateChanged loads them, so static callers depend on one of those
     * having run.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    BroadcastReceiver connectivityReceiver = null;
    public static String connectDate;
    public static String disconnectDate;
    public static String lastHost = "";
    public static String deviceNetwork = "";
    public static String lastFeedbackUrl = "";
    public static String pinCode = "123456789";
    public static String vpnUsername = "";
    public static String defaultRegionCode = "gl";
    public static String errorMessage = "";
    public static String serverAddress = "";
    public static String sshPort = "";
    public static String altSshPort = "";
    public static String defaultSshPort = "22";
    public static String udpPort = "47945";
    public static String localPort = "";
    public static FreeTimeManager freeTimeTimer;
    public static String regionCode = "gl";
    public static String extraInfo = "";
    public static boolean supportsNotifications = true;
    public static boolean showAds = true;
    public static boolean showBanners = true;
    public static boolean interstitialsEnabled = true;
    public static boolean keepAliveOnDestroy = true;
    public static boolean analyticsRunning = false;
    public static boolean wasDisconnected = false;
    public static boolean tunnelEstablished = false;
    public static LinearLayout bannerContainer;
    private static final String TAG = MainActivity.class.getSimpleName();
    public static int bannerIntervalMs = 480000;
    public static boolean exiting = false;
    public static long bannerWaitMs = 0;
    public static long sessionEndMs = 0;
    public static long maxSessionMs = 720000;
    public static long lastPingMs = 0;
    public static long freeTimeCreditMs = 0;
    public static String connectTimeoutMs = "4500";
    public static String platformName = "android";
    public static String installType = "";
    public static String networkLabel = "";
    public static String connectTime = "";
    public static String disconnectTime = "";
    public static String durationSeconds = "";
    public static String uploadKb = "";
    public static String downloadKb = "";
    public static String vpnIp = "";
    public static String protocolNumber = "";
    public static boolean sendAnalytics = false;
    public static String pendingNotice = "";
    public static String lastFeedback = "";
    public static String lastReport = "";
    public static boolean startedOnce = false;
    public static boolean networkConnected = false;
    public static boolean autoReconnect = true;
    public static boolean proxyEnabled = false;
    public static boolean inAppReviewAsked = false;
    public static boolean vpnStartRequested = false;
    static boolean notificationShown = false;
    public static boolean userRegistered = false;
    static boolean statusHandled = false;
    public static String ipLookupResult = "0";
    /**
     * Minimum minutes between automatic uploads of logFile.txt, compared in appendAnalyticsLog;
     * onCreate replaces it from "analyticsTime", and the default 2880 minutes equals two days.
     */
    public static int analyticsIntervalMinutes = 2880;
    public static int pollIntervalMs = 60000;
    public static boolean exitAllowed = false;
    public static String currentProtocol = "";
    static int firstRunCount = 0;
    static boolean pendingTask = false;
    public static boolean exclusionTestEnabled = false;
    public static ImageButton serverSelectionButton = null;
    public static TextView serverTypeView = null;
    public static boolean vpnStateKnown = false;
    public static MainActivity instance = null;
    public static List<String> reportTags = new ArrayList<>();
    public static List<String> reportDescriptions = new ArrayList<>();
    public static List<String> reportIds = new ArrayList<>();
    public static String lastLogTime = "";
    public static String lastDisconnectCause = "";
    /**
     * Starting free-time budget in milliseconds, applied only when FreeTimeManager is first
     * created; onCreate overwrites it from "freeTimeInitialDuration" when free time is enabled.
     */
    public static long freeTimeInitialMs = 3600000;
    /**
     * Makes the leftover-session check in onVpnStateChanged run on the first callback only, for as
     * long as the process lives, because the field is static.
     */
    static boolean pageHandled = false;
    /**
     * True between onStart and onStop of this activity.
     */
    public static boolean appVisible = false;
    /**
     * Written into each analytics record and reset to 0 after the record is saved, so a review
     * outcome is reported with exactly one session.
     */
    static int reviewStatus = 0;    // 0 none, -1 no review info, 1 flow finished, 2 successful, 3 completed without success, 4 cancelled

    private NotificationService notificationService;
    /**
     * Created on disconnect when "gitNotificationInactiveDays" is set; on the next connect the
     * same intent is used to stop the service.
     */
    Intent notificationIntent;
    /**
     * Filled in by onReviewReady when the review request succeeds; stays null until then or after
     * a failure, and requestInAppReview records -1 in that case.
     */
    ReviewInfo reviewInfo;
    ReviewManager reviewManager;

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    TextView footerText;

    private ViewPager viewPager;
    private SettingsPagerAdapter pagerAdapter;
    /**
     * Set when the connected branch of onVpnStateChanged has run, and cleared by any other state,
     * so the ProfileListFragment reset happens once per connection.
     */
    boolean connectedHandled = false;
    public String defaultProtocolNumber = "3";
    /**
     * True means this activity has not yet added the profile list tab; every path sets it to false
     * just before addTab, and onStart and onDestroy set it back, while the pagerAdapter.getCount()
     * checks stop a second tab from being added.
     */
    public boolean showDefaultTabs = true;
    private TextView settingsNameView = null;
    int attemptCount = 0;

    /**
     * Joins every line of the stream with no separator, so "{\n\"a\":1\n}" becomes "{\"a\":1}",
     * which still parses as JSON; an IOException stops the read and returns the text gathered so
     * far.
     */
    public static String readStream(InputStream in) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toString();
    }

    /**
     * Asks the framework to rebuild the options menu, which in turn calls onCreateOptionsMenu.
     */
    private void refreshOptionsMenu() {
        supportInvalidateOptionsMenu();
    }

    private ImageButton navButton = null;

    /**
     * TimeUnit.convert truncates when converting to a coarser unit, so a 90000 ms gap gives 1 for
     * MINUTES and 90000 for MILLISECONDS; an end before the start gives a negative result.
     */
    public static long elapsedTime(Date startDate, Date endDate, TimeUnit unit) {
        long diff = endDate.getTime() - startDate.getTime();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Builds one JSON object from prefs and from the static session fields, then appends it to
     * logFile.txt. Callers must set connectTime, disconnectTime, durationSeconds, uploadKb and
     * downloadKb first, as onConnectionStateChanged and onVpnStateChanged do. After writing, it
     * clears the ad counters and may start an upload.
     */
    private void appendAnalyticsLog() {
        String currentProto  = prefs.getString("currentProto", "");
        // Both stay -1 when either timestamp is missing, because parsing "" throws and the catch
        // leaves the initial value in place.
        long pdd = -1;
        long pddCon = -1;
        try {
            String format = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);

            Date d1 = sdf.parse(prefs.getString("connectVPN", ""));
            Date d2 = sdf.parse(prefs.getString("connect_time", ""));
            // Seconds from "connectVPN" to "connect_time"; for example 10:00:00 and 10:00:07 give
            // 7000 ms, and 7000 / 1000 gives 7.
            pddCon = elapsedTime(d1, d2, TimeUnit.MILLISECONDS) / 1000;
        } catch (Exception ignored) {
        }
        try {
            String format = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            Date d1 = sdf.parse(prefs.getString("vpnStart", ""));
            Date d2 = sdf.parse(prefs.getString("connect_time", ""));
            pdd = elapsedTime(d1, d2, TimeUnit.MILLISECONDS) / 1000;
        } catch (Exception ignored) {
        }
        String apiException = prefs.getString("apiExceptionR", "");
        String gitException = prefs.getString("gitExceptionR", "");
        String appType = "Old";
        // "NewInstalled" is empty only before the first record ever written to this preferences
        // file; it is stored at once so every later call reports "Old".
        if (prefs.getString("NewInstalled", "").length() == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("NewInstalled", "New");
            editor.commit();
            installType = "New";
        } else {
            installType = "Old";
        }
        // firstRunCount is static, so appType is "New" only for the first record written in each
        // process, while installType covers the whole install.
        if (firstRunCount == 0) {
            firstRunCount++;
            appType = "New";
        }
        // Any value other than "MobileData", including an empty string, is reported as WiFi.
        if (activeNetworkType.equals("MobileData")) {
            networkLabel = "MobileData";
        } else {
            networkLabel = "WiFi";
        }
        // Each protocol's server line is stored as whitespace-separated fields, and the third
        // field is taken as the VPN IP after newlines are removed. "a b c d" gives "c". P3 reads
        // "serverIPSSH" and the other protocols read "serverIPUDP". With fewer than three fields,
        // vpnIp keeps its previous value. An unknown protocol leaves protocolNumber unchanged too.
        if(currentProto.equals("P3")){
            protocolNumber = "3";
            String ipStr = prefs.getString("serverIPSSH","");
            ipStr = ipStr.replaceAll("\\n","");
            String [] ipArray = ipStr.split("\\s+");
            if (ipArray.length > 2) {
                vpnIp = ipArray[2];
            }
        }
        else if(currentProto.equals("P5")){
            protocolNumber = "5";
            String ipStr = prefs.getString("serverIPUDP","");
            ipStr = ipStr.replaceAll("\\n","");
            String [] ipArray = ipStr.split("\\s+");
            if (ipArray.length > 2) {
                vpnIp = ipArray[2];
            }
        }
        else if(currentProto.equals("P7")){
            protocolNumber = "7";
            String ipStr = prefs.getString("serverIPUDP","");
            ipStr = ipStr.replaceAll("\\n","");
            String [] ipArray = ipStr.split("\\s+");
            if (ipArray.length > 2) {
                vpnIp = ipArray[2];
            }
        }
        else if(currentProto.equals("P8")){
            protocolNumber = "8";
            String ipStr = prefs.getString("serverIPUDP","");
            ipStr = ipStr.replaceAll("\\n","");
            String [] ipArray = ipStr.split("\\s+");
            if (ipArray.length > 2) {
                vpnIp = ipArray[2];
            }
        }

        // Refreshes the geo statics from prefs, so the record uses the values lookupLocation last
        // saved, or "Unknown" when nothing was saved.
        SplashActivity.geoNetworkIp = prefs.getString("network_ip","Unknown");
        SplashActivity.geoIsp = prefs.getString("isp_name","Unknown");
        SplashActivity.geoCity = prefs.getString("city","Unknown");
        SplashActivity.geoCountryCode = prefs.getString("country","Unknown");

        // Creates the file if it is missing and ignores a failure; the append-mode FileWriter
        // below then fails on its own, and the outer catch swallows that.
        File file = new File(getApplicationContext().getFilesDir(), "logFile.txt");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException ignored) {
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));

            // Every value is written as a JSON string, including numbers such as the counters,
            // which read as 0 when never set.
            String sLine = "    {\n      \"country\": \"" + SplashActivity.geoCountryCode +
                    "\",\n      \"city\": \"" + SplashActivity.geoCity +
                    "\",\n      \"isp_name\": \"" + SplashActivity.geoIsp +
                    "\",\n      \"app_version\":\"" + prefs.getString("app_version","") +
                    "\",\n      \"network_ip\": \"" + SplashActivity.geoNetworkIp +
                    "\",\n      \"connect_time\": \"" + connectTime +
                    "\",\n      \"disconnect_time\": \"" + disconnectTime +
                    "\",\n      \"connectionPDD\": \"" + pddCon +
                    "\",\n      \"serverPDD\": \"" + pdd +
                    "\",\n      \"duration\": \"" + durationSeconds +
                    "\",\n      \"disconnectCause\": \"" + prefs.getString("disconnectCause","") +
                    "\",\n      \"up_data\": \"" + uploadKb +
                    "\",\n      \"down_data\": \"" + downloadKb +
                    "\",\n      \"vpn_ip\": \"" + vpnIp +
                    "\",\n      \"errorAPI\": \"" + apiException +
                    "\",\n      \"errorGit\": \"" + gitException +
                    "\",\n      \"proto\": \"" + protocolNumber +
                    "\",\n      \"app_info\": \"" + installType +
                    "\",\n      \"appType\": \"" + appType +
                    "\",\n      \"device_network\": \"" + deviceNetwork +
                    "\",\n      \"review\": \"" + reviewStatus +
                    "\",\n      \"type\": \"" + "0" +
                    "\",\n      \"playStore\": \"" + "" +
                    "\",\n      \"bannerAdShowCount\": \"" + prefs.getInt("bannerAdShowCount",0) +
                    "\",\n      \"loadingAdCount\": \"" + prefs.getInt("countLoadingInterstitial",0) +
                    "\",\n      \"interstitialAdCount\": \"" + prefs.getInt("countInterstitialAd",0) +
                    "\",\n      \"connectedAdCount\": \"" + prefs.getInt("countConnectedInterstitial",0) +
                    "\",\n      \"disconnectedAdCount\": \"" + prefs.getInt("countDisconnectedInterstitial",0) +
                    "\",\n      \"rewardedAdCount\": \"" + prefs.getInt("countRewardAdCount",0) +
                    "\",\n      \"freeTimeInterstitialAdCount\": \"" + prefs.getInt("countFreeTimeInterstitialAd",0) +
                    "\",\n      \"freeTimeInterstitialAdRequestCount\": \"" + prefs.getInt("countFreeTimeInterstitialAdRequest",0) +
                    "\",\n      \"freeTimeRewardedAdRequestCount\": \"" + prefs.getInt("countFreeTimeRewardedAdRequest",0) +
                    "\",\n      \"connectedAdRequestCount\": \"" + prefs.getInt("countConnectedAdRequest",0) +
                    "\",\n      \"disconnectedAdRequestCount\": \"" + prefs.getInt("countDisconnectedAdRequest",0) +
                    "\",\n      \"interstitialAdRequestCount\": \"" + prefs.getInt("countInterstitialAdRequest",0) +
                    "\",\n      \"loadingAdRequestCount\": \"" + prefs.getInt("countLoadingAdRequest",0) +
                    "\",\n      \"loadingAdProviderList\": \"" + prefs.getString("listLoadingAdProvider","") +
                    "\",\n      \"interstitialAdProviderList\": \"" + prefs.getString("listInterstitialAdProvider","") +
                    "\",\n      \"connectedAdProviderList\": \"" + prefs.getString("listConnectedAdProvider","") +
                    "\",\n      \"disconnectedAdProviderList\": \"" + prefs.getString("listDisconnectedAdProvider","") +
                    "\",\n      \"rewardedAdProviderList\": \"" + prefs.getString("listRewardedAdProvider","") +
                    "\",\n      \"bannerAdRequestProvider\": \"" + prefs.getString("bannerAdRequestProvider","") +
                    "\",\n      \"freeTimeInterstitialAdProviderList\": \"" + prefs.getString("listFreeTimeInterstitialAdProvider","") + "\"" +
                    "\n    }";
            // The file holds comma-separated objects with no enclosing brackets: the first record
            // is written bare and later ones start with ",\n", so after two sessions it reads
            // "{...},\n{...}", ready to be placed inside the "log" array in sendLogReport.
            long fileLength = file.length();
            if (fileLength > 0) {
                writer.write(",\n" + sLine);
            } else {
                writer.write(sLine);
            }
            writer.close();
            // Counters and provider lists are cleared only after the record has been written, so
            // if the write fails they are kept and reported with the next session.
            prefsEditor.putInt("countLoadingInterstitial",0);
            prefsEditor.putInt("countInterstitialAd",0);
            prefsEditor.putInt("countConnectedInterstitial",0);
            prefsEditor.putInt("countDisconnectedInterstitial",0);
            prefsEditor.putInt("countRewardAdCount",0);
            prefsEditor.putInt("countFreeTimeInterstitialAdRequest",0);
            prefsEditor.putInt("countFreeTimeInterstitialAd",0);
            prefsEditor.putInt("countFreeTimeRewardedAdRequest",0);
            prefsEditor.putInt("countConnectedAdRequest",0);
            prefsEditor.putInt("countDisconnectedAdRequest",0);
            prefsEditor.putInt("bannerAdShowCount",0);
            prefsEditor.putInt("countInterstitialAdRequest",0);
            prefsEditor.putInt("countLoadingAdRequest",0);
            prefsEditor.putString("listLoadingAdProvider","");
            prefsEditor.putString("listInterstitialAdProvider","");
            prefsEditor.putString("listConnectedAdProvider","");
            prefsEditor.putString("listDisconnectedAdProvider","");
            prefsEditor.putString("listRewardedAdProvider","");
            prefsEditor.putString("listFreeTimeInterstitialAdProvider","");
            prefsEditor.putString("disconnectCause","");
            prefsEditor.commit();
            reviewStatus = 0;

            // Uploads only while analyticsRunning is set. timeDiff is the number of minutes since
            // the last successful upload. The default "01/01/2001 00:00:00" makes it very large
            // when no upload has happened yet. With an interval of 2880 and a last upload three
            // days ago, 4320 > 2880, so it uploads. A parse failure leaves timeDiff at 0, so it
            // does not upload.
            if (analyticsRunning) {
                String dateFormat = "MM/dd/yyyy HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
                Date d1, d2;
                long timeDiff = 0;
                try {
                    d2 = sdf.parse(currentTimeUs());
                    d1 = sdf.parse(prefs.getString("analyticsSendTime", "01/01/2001 00:00:00"));
                    timeDiff = elapsedTime(d1, d2, TimeUnit.MINUTES);
                } catch (Exception ignored) {
                }
                File logFile = new File(getApplicationContext().getFilesDir(), "logFile.txt");
                if (timeDiff > analyticsIntervalMinutes && logFile.exists()) {
                    sendLogReport(false, new ArrayList<>(), "");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds a ServerSocket on the port and closes it at once to test whether the port is free.
     * localPort becomes the port text on success and "" on failure, and the callers loop upward
     * from 10000 until it is non-empty.
     */
    public static void findFreePort(int start) {
        try {
            (new ServerSocket(start)).close();
            localPort = "" + start;
        } catch (IOException ignored) {
            localPort = "";
        }
    }

    /**
     * The currently open forwarding session, shared across activity instances and replaced by each
     * successful forwardSshPort call.
     */
    static Session sshSession;

    /**
     * Opens an SSH session to serverAddress and forwards localPort on this device to remotePort on
     * the server. It returns the bound local port, or 0 on any exception inside the try. It
     * performs blocking network I/O, which is why every caller runs it through AsyncTask.
     */
    public int forwardSshPort(int remotePort, int localPort) {
        // With no server known yet, fetches the server line synchronously and reads host from
        // field 2 and SSH port from field 4, so the line needs at least five fields. It saves the
        // line under "serverIPSSH" for connectOnStart and onResume to parse next time.
        if(serverAddress.length()==0) {
            String addresses = SplashActivity.fetchServerAddress(protocolNumber, SplashActivity.allProtoFailOverGitLink + SplashActivity.allProtoGitFilenames[0], SplashActivity.allProtoFailOverIps[0], "");
            String[] fields = addresses.split("\\s+");
            sshPort = fields[4];
            serverAddress = fields[2];
            prefsEditor.putString("serverIPSSH", addresses);
            prefsEditor.commit();
        }
        try {

            JSch jsch = new JSch();
            // known_hosts lives in the app's files directory; createNewFile only returns false
            // when the file already exists, so later runs keep the stored keys.
            File knownHosts = new File(getFilesDir(), "known_hosts");
            knownHosts.createNewFile();
            jsch.setKnownHosts(knownHosts.getPath());
            Session session;
            // Port priority is sshPort, then altSshPort, then defaultSshPort "22"; a non-numeric
            // value makes parseInt throw, and the method returns 0.
            if (sshPort.length() > 0) {
                session = jsch.getSession("ovpn", serverAddress, Integer.parseInt(sshPort));
            } else if (altSshPort.length() > 0) {
                session = jsch.getSession("ovpn", serverAddress, Integer.parseInt(altSshPort));
            } else {
                session = jsch.getSession("ovpn", serverAddress, Integer.parseInt(defaultSshPort));
            }
            session.setPassword("SSH_PASSWORD_PLACEHOLDER");
            Properties config = new Properties();
            // A server's host key is recorded at its first connection; later connections must show the same key.
            String knownName = session.getPort() == 22 ? session.getHost() : "[" + session.getHost() + "]:" + session.getPort();
            // The lookup name follows the known_hosts form: the bare host on port 22, otherwise
            // the host in brackets with the port, so port 2222 gives "[host]:2222". "yes" is
            // chosen only when a key is already stored under that name, which lets JSch accept and
            // record the key on the first connection.
            config.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(knownName, null).length > 0 ? "yes" : "no");
            // Compression and ConnectionAttempts are passed to JSch as session settings before
            // connect.
            config.put("Compression", "yes");
            config.put("ConnectionAttempts", "2");
            session.setConfig(config);
            // The new session is connected before the old one is closed. If connect throws, the
            // method returns 0 before sshSession is touched, and the previous forward stays open.
            session.connect();
            // The session of an earlier forward is closed with its forwarded port.
            if (sshSession != null) {
                sshSession.disconnect();
            }
            sshSession = session;
            // same port forwarding
            return session.setPortForwardingL(localPort, serverAddress, remotePort);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Scans running services and matches on class name. It is used only for this app's own
     * NotificationService, which recent Android versions still list for the calling app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the finished review task to a reviewStatus code. The order of the checks matters:
     * success is tested first, and a cancelled task also counts as complete, so the isCanceled
     * exclusion in the middle branch is what lets a cancel end up as 4. A task that matches none
     * of them leaves 1.
     */
    private static void onReviewFlowDone(Task<Void> flow, Task<Void> result) {
        reviewStatus = 1;
        if (flow.isSuccessful()) {
            reviewStatus = 2;
        } else if (flow.isComplete() && !flow.isCanceled()) {
            reviewStatus = 3;
        } else if (flow.isCanceled()) {
            reviewStatus = 4;
        }
    }

    /**
     * Opens logFile.txt from the app's private files directory and joins its lines without
     * newlines, which keeps the JSON objects valid. It returns "" when the file is missing or
     * cannot be read, and the failure is only logged.
     */
    final String readLogFile(Context context, String filename) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput("logFile.txt");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Free-time views are bound in onCreate only when "freeTimeEnable" is "true";
     * onConnectionStateChanged touches freeTimeLayout only in that same mode.
     */
    public static RelativeLayout freeTimeLayout;
    static Button get1HourButton;
    static Button get2HoursButton;
    public static TextView freeTimeText;
    static TextView titleLastView;
    public static TextView statusTempView;
    public static TextView expireView;
    public static TextView statusView;
    static Handler mainHandler;

    /**
     * Portrait is locked on every API level except 26 (O), and the request is made before
     * super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        // Detaches the previous MainActivity so state callbacks are not delivered twice; the cast
        // assumes currentActivity always holds a MainActivity.
        if (currentActivity != null) {
            VpnStateHelper.removeStateListener((MainActivity) currentActivity);
        }
        VpnStateHelper.addStateListener(this);
        setContentView(R.layout.main_activity);

        // Other classes use currentActivity as their context for dialogs, ads and toasts, so it
        // must point to the live activity before the ad and free-time code below runs.
        currentActivity = this;
        initReviewManager();
        drawerLayout = findViewById(R.id.navigation_drawer);
        navigationView = findViewById(R.id.navigation_view);
        (footerText = findViewById(R.id.footer)).setText("Version: 1.1.2");
        // The drawer items below read prefs only when clicked, which happens after prefs has been
        // loaded further down.
        findViewById(R.id.navigation_button).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.report:
                    new ReportDialogFragment().show(getSupportFragmentManager(), "report");
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                case R.id.share:
                    shareApp(getApplicationContext());
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                case R.id.rate_us:
                    openPlayStore(getApplicationContext());
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                case R.id.privacy_policy:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("privacyPolicyLink", ""))));
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                case R.id.email:
                    sendSupportEmail(prefs.getString("supportEmail", ""), "Need help from support", "");
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                default:
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return false;
            }
        });
        // The installation ID arrives asynchronously and is kept in fcmToken; sendLogReport copies
        // it to "fiamID" once it is non-empty.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                fcmToken = task.getResult();
            }
        });
        if (connectionState.equals("Connected")) {
            showDefaultTabs = true;
        }
        // Everything from here on reads prefs, so this load must stay ahead of the free-time and
        // ad setup.
        prefs = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putLong("lastRun", System.currentTimeMillis());
        prefsEditor.commit();
        notificationHelper = new NotificationHelper(currentActivity);
        notificationHelper.createNotificationChannel();
        // "freeTimeEnable" selects one of three modes: "true" shows the free-time views and
        // buttons, "timer" runs only the countdown, and any other value turns the feature off.
        if (prefs.getString("freeTimeEnable", "false").equals("true")) {
            freeTimeInitialMs = Long.parseLong(prefs.getString("freeTimeInitialDuration", "3600000"));
            // Index 0 labels the larger button and index 1 the smaller one. The default "2 hours,
            // 1 hour," splits to ["2 hours", " 1 hour"] because split drops trailing empty
            // strings, so the smaller button reads "+ 1 hour" with its leading space.
            String[] buttonText = prefs.getString("freeTimeButtonText", "2 hours, 1 hour,").split(",");
            // An empty "freeTimeAdText" splits to [""], so the 1-hour dialog keeps its layout
            // message while the 2-hour dialog gets an empty one.
            String[] adText = prefs.getString("freeTimeAdText", "").split(",");
            get1HourButton = findViewById(R.id.get1Hour);
            get2HoursButton = findViewById(R.id.get2Hours);
            freeTimeText = findViewById(R.id.freeTime);
            freeTimeLayout = findViewById(R.id.freeTimeView);

            if (prefs.getString("freeTimeButtonEnable", "true").equals("false")) {
                findViewById(R.id.freeTimeButton).setVisibility(View.INVISIBLE);
            }

            if (buttonText.length > 1) {
                get2HoursButton.setText("+" + buttonText[0]);
                get1HourButton.setText("+" + buttonText[1]);
            }
            // The static timer outlives the activity. When it already exists and the last state is
            // connected, the countdown resumes and the panel is shown. When it exists but the VPN
            // is not connected, its remaining time is kept. Only a first creation sets the initial
            // budget.
            if (freeTimeTimer != null) {
                int id = VpnStateHelper.getStateResId(VpnStateHelper.lastState);
                if (id == R.string.state_connected) {
                    freeTimeActive = true;
                    freeTimeTimer.updateDisplay();
                    freeTimeTimer.syncRemainingTime();
                    freeTimeTimer.startCountdown();
                    freeTimeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                freeTimeTimer = FreeTimeManager.getInstance();
                freeTimeTimer.setRemainingTime(freeTimeInitialMs);
            }
            freeTimeTimer.updateDisplay();

            // The 1-hour flow schedules an interstitial with 5, and the 2-hour flow counts a
            // rewarded request with 6; these are the same numbers addFreeTime maps to duration[1]
            // and duration[0].
            get1HourButton.setOnClickListener(v -> {
                LayoutInflater inflater = LayoutInflater.from(currentActivity);
                View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setView(dialogView);
                ImageView cancelButton = dialogView.findViewById(R.id.cancel_button);
                Button buttonOk = dialogView.findViewById(R.id.buttonOk);
                TextView hourText = dialogView.findViewById(R.id.hourText);
                TextView hourMessage = dialogView.findViewById(R.id.hour_message);
                if (buttonText.length > 1) {
                    hourText.setText("+" + buttonText[1]);
                    if (adText.length > 1) {
                        hourMessage.setText(adText[1]);
                    }
                }
                final AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                // With cancelling off, only the cancel image or the OK button closes the dialog.
                dialog.setCancelable(false);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                buttonOk.setOnClickListener(v1 -> {
                    ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, prefs.getString("primaryFreeTimeAd", ""), 5, 0);
                    // The button stays disabled for "freeTimeAdInterval" milliseconds so the offer
                    // cannot be taken again at once.
                    startButtonCountdown(get1HourButton, buttonText[1]);
                    dialog.dismiss();
                });
            });
            get2HoursButton.setOnClickListener(v -> {
                LayoutInflater inflater = LayoutInflater.from(currentActivity);
                View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setView(dialogView);
                ImageView cancelButton = dialogView.findViewById(R.id.cancel_button);
                Button buttonOk = dialogView.findViewById(R.id.buttonOk);
                TextView hourText = dialogView.findViewById(R.id.hourText);
                TextView hourMessage = dialogView.findViewById(R.id.hour_message);
                if (buttonText.length > 1) {
                    hourText.setText("+" + buttonText[0]);
                    // adText always has at least one element, so index 0 is present even when no
                    // ad text is configured.
                    hourMessage.setText(adText[0]);
                }
                final AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                dialog.setCancelable(false);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                buttonOk.setOnClickListener(v12 -> {
                    ICSOpenVPNApplication.adManager.showRewardedAd(MainActivity.currentActivity, prefs.getString("primaryRewardedAd", ""));
                    ICSOpenVPNApplication.adManager.countAdRequest(6, true);
                    startButtonCountdown(get2HoursButton, buttonText[0]);
                    dialog.dismiss();
                });
            });
        } else if (prefs.getString("freeTimeEnable", "false").equals("timer")) {
            freeTimeInitialMs = Long.parseLong(prefs.getString("freeTimeInitialDuration", "3600000"));
            if (freeTimeTimer != null) {
                int id = VpnStateHelper.getStateResId(VpnStateHelper.lastState);
                if (id == R.string.state_connected) {
                    freeTimeActive = true;
                    freeTimeTimer.syncRemainingTime();
                    freeTimeTimer.startCountdown();
                }
            } else {
                freeTimeTimer = FreeTimeManager.getInstance();
                freeTimeTimer.setRemainingTime(freeTimeInitialMs);
            }
        }
        // Created on the UI thread, so the handler posts to the main looper.
        mainHandler = new Handler();
        serverSelectionButton = findViewById(R.id.serverSelection);
        serverTypeView = findViewById(R.id.serverType);
        bannerContainer = findViewById(R.id.banner_containerMainactivity);
        // The ad manager is created here if the application has not done so already, because
        // showPrimaryInterstitial and connectOnStart both need it.
        if (ICSOpenVPNApplication.adManager == null) {
            ICSOpenVPNApplication.adManager = AdManager.getInstance();
        }
        ICSOpenVPNApplication.adManager.showPrimaryInterstitial(currentActivity);
        sendAnalytics = Boolean.parseBoolean(prefs.getString("sendAnalytics", "true"));
        analyticsIntervalMinutes = Integer.parseInt(prefs.getString("analyticsTime", "2880"));
        // A cached SSH server line cuts connectDelayMs from its default 5000 to 100.
        if (prefs.getString("serverIPSSH", "").length() > 0) {
            connectDelayMs = 100;
        }
        currentProtocol = prefs.getString("currentProto", "P5");
        exitAllowed = false;
        settingsNameView = findViewById(R.id.settingsName);
        statusTempView = findViewById(R.id.statusTemp);
        statusView = findViewById(R.id.status);
        titleLastView = findViewById(R.id.title_last);
        // Restores the connected look when the activity is recreated while the VPN is up.
        if (connectionState.equals("Connected")) {
            statusView.setText(R.string.connected_state);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                titleLastView.setTextColor(currentActivity.getColor(R.color.colorConnected));
            } else {
                titleLastView.setTextColor(getResources().getColor(R.color.colorConnected));
            }
        }
        expireView = findViewById(R.id.expire);
        expireView.setText("" + prefs.getString("expire", ""));

        // Get ViewPager from layout
        viewPager = findViewById(R.id.pager);
        // Set an Adapter on the ViewPager
        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager(), this);
        ((TextView) findViewById(R.id.version)).setText("V. 1.1.2");
        progressBar = findViewById(R.id.progress);
        registerConnectivityReceiver();
        refreshOptionsMenu();
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Runs last because it needs prefs, pagerAdapter, viewPager and the ad manager, which are
        // all set above.
        connectOnStart();
    }

    /**
     * Requests ReviewInfo early, so requestInAppReview can launch the flow straight away after a
     * good session.
     */
    public void initReviewManager() {
        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewReady(task));
    }

    private void onReviewReady(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
        } else {
            Log.i("InAppReview", "Review Failed to start: ");
        }
    }

    /**
     * Overload that takes a File, distinct from Context.deleteFile(String); its boolean result is
     * ignored.
     */
    void deleteFile(File file) {
        file.delete();
    }

    /**
     * Finishes the splash screen and this activity, resets the run flags, then ends the process
     * with System.exit.
     */
    public void exitApp() {
        if (SplashActivity.currentActivity != null) {
            SplashActivity.currentActivity.finish();
        }
        currentActivity.finish();
        serverAddress = "";
        exitAllowed = true;
        exiting = false;
        vpnStartRequested = false;
        keepAliveOnDestroy = false;
        pendingDisconnect = false;
        System.exit(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds bought time to the free-time budget. Id 6 adds duration[0] (7200000 ms by default), id
     * 5 adds duration[1], and any other id adds 0. A negative balance is clamped first, so -5000
     * plus id 5 gives 3600000 rather than 3595000. Needs prefs, freeTimeTimer and currentActivity
     * from onCreate, and it posts its toast to the UI thread.
     */
    public static void addFreeTime(int id) {
        String[] buttonText = prefs.getString("freeTimeButtonText", "2 hours, 1 hour").split(",");
        String[] duration = prefs.getString("freeTimeDuration", "7200000,3600000").split(",");

        long addDuration = 0;
        String timeText = "";
        if (id == 6) {
            addDuration = Long.parseLong(duration[0]);
            timeText = buttonText[0];
        } else if (id == 5) {
            addDuration = Long.parseLong(duration[1]);
            timeText = buttonText[1];
        }
        if (FreeTimeManager.remainingMillis < 0) {
            FreeTimeManager.remainingMillis = 0;
        }
        FreeTimeManager.remainingMillis += addDuration;
        freeTimeTimer.updateDisplay();
        String finalText = timeText;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(currentActivity, finalText + " added successfully.", Toast.LENGTH_SHORT).show();
            }
        });
        freeTimeTimer.syncRemainingTime();
        freeTimeTimer.startCountdown();
    }

    /**
     * Records the first network status, then registers a receiver once per instance; onDestroy
     * unregisters it.
     */
    private void registerConnectivityReceiver() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkConnected = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // Wi-Fi takes priority over mobile data; when neither is connected,
                    // deviceNetwork keeps its last value.
                    if (mWifi != null && mWifi.isConnected()) {
                        deviceNetwork = "Wifi";
                    } else if (mobileNetwork != null && mobileNetwork.isConnected()) {
                        deviceNetwork = "MobileData";
                    }
                    networkConnected = connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnected();
                    if (networkConnected) {
                        lookupLocation();
                        // disconnectedOnce is set only after a broadcast with no network, so the
                        // sticky broadcast sent on registration does not rebuild the forward. Only
                        // a real loss and return under P3 opens a new tunnel port.
                        if (disconnectedOnce && prefs.getString("currentProto", "").equals("P3")) {
                            // The search starts at 10000 and has no upper limit; it ends at the
                            // first port findFreePort can bind.
                            int i = 10000;
                            while (true) {
                                findFreePort(i);
                                if (localPort.length() > 0) {
                                    break;
                                }
                                i++;
                            }
                            // onReceive runs on the main thread, and the blocking JSch connect
                            // must not run there.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    forwardSshPort(443, Integer.parseInt(MainActivity.localPort));
                                }
                            });
                        }
                    } else {
                        disconnectedOnce = true;
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
    }

    private boolean disconnectedOnce = false;

    /**
     * For P3 with no known server, parses the cached line, picks a free port and forwards before
     * adding the tab. For P3 with serverAddress already set, no tab is added here. For every other
     * protocol, showVpnListTab runs at once.
     */
    void connectOnStart() {
        vpnStartRequested = true;
        ICSOpenVPNApplication.adManager.startBannerOnce(currentActivity);
        if (prefs.getString("currentProto", "").equals("P3")) {

            if (serverAddress.length() == 0) {
                // Splits on single spaces: field 2 is the host and field 4 is the SSH port. A line
                // with five or fewer fields leaves serverAddress empty, and forwardSshPort then
                // fetches a server line itself.
                String[] fields = prefs.getString("serverIPSSH", "").split(" ");
                if (fields.length > 4) {
                    serverAddress = fields[2];
                    sshPort = fields[4];
                }
                int i = 10000;
                while (true) {
                    findFreePort(i);
                    if (localPort.length() > 0) {
                        break;
                    }
                    i++;
                }
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        forwardSshPort(443, Integer.parseInt(localPort));
                        // The tab is added whether or not the forward succeeded, since the return
                        // value is not checked, and it is posted to the UI thread because it
                        // changes views.
                        runOnUiThread(() -> {
                            if (showDefaultTabs) {
                                showDefaultTabs = false;
                                pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
                                viewPager.setAdapter(pagerAdapter);
                                viewPager.setCurrentItem(0);
                                final SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
                                slidingTabLayout.setViewPager(viewPager);
                            }
                        });
                    }
                });
            }
        } else {
            showVpnListTab();
        }
    }

    /**
     * Adds the profile list tab when this instance has not added it and either the VPN is not
     * connected or the adapter is empty, so a connected screen that already has the tab gets no
     * second copy.
     */
    public void showVpnListTab() {
        if (showDefaultTabs && (!connectionState.equals("Connected") || (pagerAdapter.getCount() <= 0))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDefaultTabs = false;
                    pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(0);
                    final SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
                    slidingTabLayout.setViewPager(viewPager);
                    // The loading interstitial, type 3, is scheduled at most once per instance,
                    // only while the screen shows not connected, and the time it was shown is
                    // saved.
                    if (firstLoadingAd && statusView.getText().toString().contains(getString(R.string.not_connected))) {
                        firstLoadingAd = false;
                        if (prefs.getString("primaryLoadingAd", "").length() > 0) {
                            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, prefs.getString("primaryLoadingAd", ""), 3, 0);
                            prefsEditor.putString("loading_ad_show_time", currentTimeUs());
                            prefsEditor.commit();
                        }
                    }
                }
            });
        }
    }

    boolean firstLoadingAd = true;

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * When resuming while connected with an empty adapter, rebuilds the tab; under P3 the SSH
     * forward is re-established first on a background thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
        }
        if (connectionState.equals("Connected") && prefs.getString("currentProto", "").equals("P3")) {
            if (showDefaultTabs && (pagerAdapter.getCount() <= 0)) {
                String[] fields = prefs.getString("serverIPSSH", "").split(" ");
                if (serverAddress.length() == 0 && fields.length > 4) {
                    serverAddress = fields[2];
                    sshPort = fields[4];
                }
                int i = 10000;
                while (true) {
                    findFreePort(i);
                    if (localPort.length() > 0) {
                        break;
                    }
                    i++;
                }
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        forwardSshPort(443, Integer.parseInt(localPort));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDefaultTabs = false;
                                pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
                                viewPager.setAdapter(pagerAdapter);
                                viewPager.setCurrentItem(0);
                                final SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
                                slidingTabLayout.setViewPager(viewPager);
                            }
                        });
                    }
                });
            }
        } else if (connectionState.equals("Connected") && !prefs.getString("currentProto", "").equals("P3")) {
            if (showDefaultTabs && (pagerAdapter.getCount() <= 0)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDefaultTabs = false;
                        pagerAdapter.addTab(R.string.vpn_list_title, ProfileListFragment.class);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(0);
                        final SlidingTabLayout slidingTabLayout = findViewById(R.id.sliding_tabs);
                        slidingTabLayout.setViewPager(viewPager);
                    }
                });
            }
        }
    }

    /**
     * Marks the tab for re-adding while connected; onResume's empty-adapter check stops a
     * duplicate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        appVisible = true;
        if (connectionState.equals("Connected")) {
            showDefaultTabs = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        appVisible = false;
    }

    /**
     * While connected, flags the session to keep running; the receiver is unregistered after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (connectionState.equals("Connected")) {
            keepAliveOnDestroy = true;
            vpnStartRequested = true;
        }
        showDefaultTabs = true;
        VpnStateHelper.removeStateListener(this);
        super.onDestroy();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    public void showLoadingAd() {
        if (loadingAdPending && prefs.getString("primaryLoadingAd", "").length() > 0) {
            prefsEditor.putString("loading_ad_show_time", currentTimeUs());
            prefsEditor.commit();
            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, prefs.getString("primaryLoadingAd", ""), 3, 0);
        }
    }

    /**
     * In any state that counts as disconnected, asks before exiting. Otherwise it sends the user
     * home and moves the task back, so the activity and the VPN stay alive. The strings must match
     * those that onVpnStateChanged writes to connectionState.
     */
    @Override
    public void onBackPressed() {
        if (connectionState.equals("Not connected") || connectionState.contains("internet connection") ||
                connectionState.contains("internet balance") ||
                connectionState.equals("Wrong User/Pass or Multiple users using same PIN")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
            builder.setIcon(R.drawable.icon);
            builder.setTitle("Exit");
            builder.setMessage("Are you sure?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    exitApp();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            moveTaskToBack(true);
        }
    }

    boolean connectedHandled2 = false;

    /**
     * Disables the button and shows a seconds countdown; "freeTimeAdInterval" must hold a number,
     * or parseLong throws. The + 1 is evaluated as arithmetic before the "s" is joined, so 29400
     * ms left shows "30s" and the display runs from 30 down to 1.
     */
    void startButtonCountdown(Button button, String timeText) {
        button.setClickable(false);
        long timeInMillis = Long.parseLong(prefs.getString("freeTimeAdInterval", ""));
        CountDownTimer timer = new CountDownTimer(timeInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setText((millisUntilFinished / 1000) + 1 + "s");
            }

            @Override
            public void onFinish() {
                button.setText("+" + timeText);
                button.setClickable(true);
            }
        };
        timer.start();
    }

    /**
     * Timestamp in GMT+6 in "yyyy-MM-dd HH:mm:ss" form. Durations are worked out by parsing two of
     * these stamps with the same pattern, so the shared zone offset cancels out of the difference.
     */
    String currentTimeGmt6() {
        try {
            String format = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+6"));
            return sdf.format(Calendar.getInstance().getTime());
        } catch (Exception ignored) {
            return "0000-00-00 00:00:00";

        }
    }

    /**
     * Device-zone timestamp in "MM/dd/yyyy HH:mm:ss" form, used for "analyticsSendTime" and
     * "loading_ad_show_time" and parsed back with the same pattern in appendAnalyticsLog.
     */
    String currentTimeUs() {
        String format = "MM/dd/yyyy HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Handles one connect or disconnect, and onVpnStateChanged calls it once per change. Only
     * "Connected" and "Not Connected", with a capital C, match. Every other value does nothing.
     */
    void onConnectionStateChanged(String stateDescription) {
        if (stateDescription.equals("Connected")) {
            if (prefs.getString("freeTimeEnable", "false").equals("true")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Minutes are whole-number divided, so 5400000 ms shows 90 and 59999 ms
                        // shows 0.
                        Toast.makeText(currentActivity, "After " + FreeTimeManager.remainingMillis / 1000 / 60 + " minutes VPN will be disconnected automatically.", Toast.LENGTH_LONG).show();
                        freeTimeLayout.setVisibility(View.VISIBLE);
                        freeTimeTimer.startCountdown();
                        if (prefs.getString("freeTimeButtonEnable", "true").equals("false")) {
                            findViewById(R.id.freeTimeButton).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else if (prefs.getString("freeTimeEnable", "false").equals("timer")) {
                freeTimeTimer.startCountdown();
            }
            // Interstitial types used here: 1 when connected and 2 when disconnected.
            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, prefs.getString("primaryConnectedAd", ""), 1, 0);
            // The connect stamps and the "connected" status are saved so that, if the process
            // dies, the next launch can finish the session record in onVpnStateChanged.
            connectTime = currentTimeGmt6();
            connectDate = currentTimeGmt6();
            prefsEditor.putString("connect_time", connectTime);
            prefsEditor.putString("connect_date", connectDate);
            prefsEditor.putString("status", "connected");
            prefsEditor.commit();
            if (notificationIntent != null) {
                stopService(notificationIntent);
            }
            exclusionTestEnabled = prefs.getBoolean("exclusionTestEnable", false);
            if (exclusionTestEnabled) {
                // Sends one feedback request per connection, only when "exclusionTestEnable" is
                // true.
                sendVpnFeedback();
            }
        } else if (stateDescription.equals("Not Connected")) {
            ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, prefs.getString("primaryDisconnectedAd", ""), 2, 0);
            if (prefs.getString("freeTimeEnable", "false").equals("true")) {
                freeTimeLayout.setVisibility(View.GONE);
                freeTimeTimer.syncRemainingTime();
            } else if (prefs.getString("freeTimeEnable", "false").equals("timer")) {
                freeTimeTimer.syncRemainingTime();
            }
            // Both disconnect fields get the same stamp; "status" becomes "disconnected", which
            // stops the leftover-session path from recording this session a second time.
            disconnectTime = currentTimeGmt6();
            disconnectDate = currentTimeGmt6();
            prefsEditor.putString("status", "disconnected");
            prefsEditor.commit();
            try {
                String format = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                Date d1 = sdf.parse(connectDate);
                Date d2 = sdf.parse(disconnectDate);
                // Seconds connected: 10:00:00 to 10:05:30 on the same day gives 330000 ms, which
                // becomes "330"; an unparsable stamp gives "0".
                durationSeconds = Long.toString(elapsedTime(d1, d2, TimeUnit.MILLISECONDS) / 1000);
            } catch (Exception ignored) {
                Log.e(TAG, "SimpleDateFormat: " + ignored);
                durationSeconds = "0";
            }
            // Byte totals become KB by integer division, so 5000 bytes gives 4.
            uploadKb = Long.toString(prefs.getLong("upload", 0) / 1024);
            downloadKb = Long.toString(prefs.getLong("download", 0) / 1024);
            // Runs after every session field is set, because the record reads them straight from
            // the statics.
            appendAnalyticsLog();
            if (!prefs.getString("gitNotificationInactiveDays", "").isEmpty()) {
                notificationService = new NotificationService();
                notificationIntent = new Intent(this, NotificationService.class);
                // Starts the notification service only when inactivity days are configured and the
                // service is not already running.
                if (!isServiceRunning(NotificationService.class)) {
                    startService(notificationIntent);
                }
            }
            long duration = Long.parseLong(durationSeconds);
            long totalUpDownLoad = Long.parseLong(uploadKb) + Long.parseLong(downloadKb);

            // Asks for a review when traffic in KB or duration in seconds passes its threshold;
            // with both defaults at "0", any session with traffic or a duration of at least one
            // second qualifies.
            if (totalUpDownLoad > Long.parseLong(prefs.getString("satisfactoryUsage", "0"))
                    || duration > Long.parseLong(prefs.getString("satisfactoryDuration", "0"))) {
                requestInAppReview();
            }
        }
    }

    public void sendSupportEmail(String supportMail, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + supportMail)); // only email apps should handle this

        emailIntent.putExtra(Intent.EXTRA_EMAIL, supportMail);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(emailIntent);
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no app can handle
     * it.
     */
    public void openPlayStore(Context context) {
        String appPackageName = context.getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Uploads on a background thread. With no tags and no description, and an existing log file,
     * it sends the stored records and deletes them on HTTP 200. Otherwise it sends a user report
     * with the selected tags and shows a toast either way. When isExit is true, exitApp runs on
     * the UI thread after the attempt, whether it worked or not.
     */
    public void sendLogReport(boolean isExit, List<String> tags, String description) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // true when the stored log file is sent, false for a user report
                boolean isSent = false;
                try {
                    // When analytics are off, no request is made, but the exit step below still
                    // runs.
                    if (sendAnalytics) {
                        String urlString = "";
                        if (prefs.getString("analyticsAPI", "").length() > 0) {
                            urlString = prefs.getString("analyticsAPI", "");
                        }
                        // Stays null for user reports, and string joining then writes the word
                        // null inside the "log" array.
                        String logStr = null;
                        // First-time device details are put on the shared editor and are saved by
                        // the next commit made on it.
                        if (prefs.getString("app_name", "").equals("")) {
                            prefsEditor.putString("device", Build.MODEL);
                            prefsEditor.putString("app_name", "com.evverio");
                            prefsEditor.putString("os", String.valueOf(Build.VERSION.SDK_INT));
                            prefsEditor.putString("app_version", "1.1.2");
                        }
                        if (MainActivity.this.fcmToken.length() > 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fiamID", MainActivity.this.fcmToken);
                            editor.commit();
                        }
                        File dir = currentActivity.getFilesDir();
                        File file = new File(dir, "logFile.txt");
                        // isSent separates the two modes: it allows the file to be deleted after
                        // success and keeps toasts out of automatic uploads.
                        if (file.exists() && tags.isEmpty() && description.isEmpty()) {
                            logStr = readLogFile(currentActivity, "logFile.txt");
                            isSent = true;
                        }
                        String appInstalledDate = "";
                        String appUpdateDate = "";
                        // Install and update times use the same GMT+6 format as the session
                        // stamps; both stay empty if the package lookup fails.
                        try {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+6"));
                            PackageInfo packageInfo = currentActivity.getPackageManager()
                                    .getPackageInfo(currentActivity.getPackageName(), 0);
                            long firstInstallTime = packageInfo.firstInstallTime;
                            appInstalledDate = dateFormat.format(new Date(firstInstallTime));
                            firstInstallTime = currentActivity.getPackageManager()
                                    .getPackageInfo(currentActivity.getPackageName(), 0)
                                    .lastUpdateTime;
                            appUpdateDate = dateFormat.format(new Date(firstInstallTime));
                        } catch (Exception ignored) {
                        }
                        //get tag ids
                        String reportList = prefs.getString("reportList", "");
                        String[] items = reportList.split(",");
                        StringBuilder selectedTags = new StringBuilder();
                        for (int i = 0; i < tags.size(); i++) {
                            for (int j = 0; j < items.length; j++) {
                                if (items[j].contains(tags.get(i))) {
                                    if (selectedTags.length() == 0) {
                                        selectedTags = new StringBuilder(String.valueOf(j));
                                    } else {
                                        selectedTags.append(",").append(j);
                                    }
                                }
                            }
                        }
                        String jsonInputString = "{\n" +
                                " \"u_id\":\"" + prefs.getString("android_id", "") + "\",\n" +
                                "  \"device\":\"" + prefs.getString("device", "") + "\",\n" +
                                "  \"platform\":\"" + platformName + "\",\n" +
                                "  \"os\":\"" + prefs.getString("os", "") + "\",\n" +
                                "  \"appname\":\"" + prefs.getString("app_name", "") + "\",\n" +
                                "  \"app_version\":\"" + prefs.getString("app_version", "") + "\",\n" +
                                "  \"firstInstallTime\":\"" + appInstalledDate + "\",\n" +
                                "  \"lastUpdateTime\":\"" + appUpdateDate + "\",\n" +
                                "  \"fcm_number\":\"" + prefs.getString("fcmNumber", "") + "\",\n" +
                                "  \"fiamID\":\"" + prefs.getString("fiamID", "") + "\",\n" +
                                "  \"i\":\"" + selectedTags + "\",\n" +
                                "  \"iDesc\":\"" + description + "\",\n" +
                                "  \"log\": [\n" +
                                "" + logStr +
                                "  ]\n" +
                                "}";

                        // The whole JSON body is encoded with ByteEncoder and sent as the single
                        // form field "a"; new String uses the platform charset.
                        byte[] encodedBytes = ByteEncoder.encode(jsonInputString.getBytes());
                        String parameterString = "a=" + new String(encodedBytes);
                        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                            @Override
                            public boolean verify(String s, SSLSession sslSession) {
                                // Delegates to the platform's default verifier, so host names are
                                // checked exactly as they would be without this object.
                                HostnameVerifier hv =
                                        HttpsURLConnection.getDefaultHostnameVerifier();
                                return hv.verify(s, sslSession);
                            }
                        };
                        // With no "analyticsAPI" the URL is empty, and new URL throws; a non-https
                        // URL fails the cast below. Both end in the catch, which shows the error
                        // toast for user reports.
                        URL url = new URL(urlString);
                        URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        HttpsURLConnection conn = (HttpsURLConnection) urlConnection;
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Length", "" + parameterString.getBytes().length);

                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setHostnameVerifier(hostnameVerifier);
                        OutputStream os = conn.getOutputStream();
                        DataOutputStream writer = new DataOutputStream(os);
                        writer.writeBytes(parameterString);
                        writer.flush();
                        writer.close();
                        // getResponseCode sends the request and reads the status; the later call
                        // after disconnect returns the code already read.
                        Log.i("STATUS", String.valueOf(conn.getResponseCode()));
                        Log.i("MSG", conn.getResponseMessage());

                        conn.disconnect();
                        // After a 200 for an automatic upload, the file is deleted and the send
                        // time is reset, which restarts the interval checked in
                        // appendAnalyticsLog; on any other code the file is kept for the next
                        // attempt.
                        if (conn.getResponseCode() == 200) {
                            if (isSent) {
                                deleteFile(new File(getApplicationContext().getFilesDir(), "logFile.txt"));
                                prefsEditor.putString("analyticsSendTime", currentTimeUs());
                                prefsEditor.commit();
                            } else {
                                currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(currentActivity, "Report Sent.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            if (!isSent) {
                                currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(currentActivity, "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    // exitApp waits for the upload to finish and runs on the UI thread because it
                    // finishes activities.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isExit) {
                                exitApp();
                            }
                        }
                    });
                } catch (Exception e) {
                    if (!isSent) {
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(currentActivity, "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isExit) {
                                exitApp();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the system chooser with the store link for this package as plain text.
     */
    public void shareApp(Context context) {
        String appPackageName = context.getPackageName();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool application");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + appPackageName);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Launches the review flow only once ReviewInfo has loaded; otherwise it records -1 and shows
     * a toast, so it must be called on the UI thread, as onConnectionStateChanged does.
     */
    public void requestInAppReview() {
        if (reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(task -> onReviewFlowDone(flow, task));
        } else {
            reviewStatus = -1;
            Toast.makeText(this, "Something went wrong!Please try again later.", Toast.LENGTH_SHORT).show();
        }

    }

    String fcmToken = "";

    /**
     * Sends a GET to "feedbackAPI" with the app, device, server IP, protocol and version joined
     * into the URL as "key:value" pairs separated by underscores. The response is opened but not
     * read. A server line with fewer than three fields throws inside the try, so no request is
     * sent.
     */
    public void sendVpnFeedback() {
        String currentProto = prefs.getString("currentProto", "");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if(currentProto.equals("P3")){
                        String ipStr = prefs.getString("serverIPSSH","");
                        ipStr = ipStr.replaceAll("\\n","");
                        String [] ipArray = ipStr.split("\\s+");
                        vpnIp = ipArray[2];

                    }
                    else if(currentProto.equals("P5")){
                        String ipStr = prefs.getString("serverIPUDP","");
                        ipStr = ipStr.replaceAll("\\n","");
                        String [] ipArray = ipStr.split("\\s+");
                        vpnIp = ipArray[2];
                    }
                    else if(currentProto.equals("P7")){
                        String ipStr = prefs.getString("serverIPUDP","");
                        ipStr = ipStr.replaceAll("\\n","");
                        String [] ipArray = ipStr.split("\\s+");
                        vpnIp = ipArray[2];
                    }
                    else if(currentProto.equals("P8")){
                        String ipStr = prefs.getString("serverIPUDP","");
                        ipStr = ipStr.replaceAll("\\n","");
                        String [] ipArray = ipStr.split("\\s+");
                        vpnIp = ipArray[2];
                    }
                    URL url = new URL(prefs.getString("feedbackAPI", "") +
                            "appName:" + prefs.getString("app_name", "") +
                            "_deviceId:" + prefs.getString("android_id", "") +
                            "_vpnIP:" + vpnIp +
                            "_protoName:" + currentProto +
                            "_appVersion:" + prefs.getString("app_version", ""));
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            HostnameVerifier hv =
                                    HttpsURLConnection.getDefaultHostnameVerifier();
                            return hv.verify(hostname, sslSession);
                        }
                    };
                    URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    HttpsURLConnection urlConnector = (HttpsURLConnection) urlConnection;
                    urlConnector.setReadTimeout(5000);
                    urlConnector.setConnectTimeout(5000);
                    urlConnector.setRequestMethod("GET");
                    urlConnector.setDoInput(true);
                    urlConnector.setHostnameVerifier(hostnameVerifier);
                    urlConnector.connect();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            urlConnector.getInputStream()));
                    reader.close();
                    urlConnector.disconnect();

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }
        });
    }

    /**
     * Fetches a JSON object with "countryCode", "city", "isp" and "query", then saves them to the
     * SplashActivity statics and to prefs. If the country appears in the comma list
     * "blockedCountries", it blocks the app. On any failure, it fills in "Unknown" only when no
     * country was known before, so earlier results survive.
     */
    void lookupLocation() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (prefs.getString("locationAPI", "").length() > 0) {
                    // Without "locationAPI", dynamicHost stays at its last value, which is empty
                    // at first; new URL then throws and the fallback below runs.
                    dynamicHost = prefs.getString("locationAPI", "");
                }
                try {
                    URL url = new URL(dynamicHost);
                    HostnameVerifier hostnameVerifier = new HostnameVerifier() {

                        @Override
                        public boolean verify(String hostname, SSLSession sslSession) {
                            HostnameVerifier hv =
                                    HttpsURLConnection.getDefaultHostnameVerifier();
                            return hv.verify(hostname, sslSession);
                        }
                    };
                    URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    HttpsURLConnection urlConnector = (HttpsURLConnection) urlConnection;
                    urlConnector.setReadTimeout(5000);
                    urlConnector.setConnectTimeout(5000);
                    urlConnector.setRequestMethod("GET");
                    urlConnector.setDoInput(true);
                    urlConnector.setHostnameVerifier(hostnameVerifier);
                    urlConnector.connect();
                    String responseData = readStream(urlConnector.getInputStream());
                    JSONObject json = new JSONObject(responseData);
                    SplashActivity.geoCountryCode = json.getString("countryCode");
                    SplashActivity.geoCity = json.getString("city");
                    SplashActivity.geoIsp = json.getString("isp");
                    SplashActivity.geoNetworkIp = json.getString("query");
                    prefsEditor.putString("country", SplashActivity.geoCountryCode);
                    prefsEditor.putString("city", SplashActivity.geoCity);
                    prefsEditor.putString("isp_name", SplashActivity.geoIsp);
                    prefsEditor.putString("network_ip", SplashActivity.geoNetworkIp);
                    prefsEditor.commit();
                    // An empty list splits to [""], which matches only an empty country code; the
                    // comparison ignores case, so "us" matches "US".
                    String[] blockedCountries = prefs.getString("blockedCountries", "").split(",");

                    for (String country : blockedCountries) {
                        if (SplashActivity.geoCountryCode.equalsIgnoreCase(country)) {
                            showBlockedRegionDialog();
                            break;
                        }
                    }

                } catch (Exception e) {
                    Log.e("7", "Exception: " + e.getMessage());
                    if (SplashActivity.geoCountryCode.length() == 0) {
                        SplashActivity.geoCountryCode = "Unknown";
                        SplashActivity.geoCity = "Unknown";
                        SplashActivity.geoIsp = "Unknown";
                        SplashActivity.geoNetworkIp = "Unknown";
                        prefsEditor.putString("country", SplashActivity.geoCountryCode);
                        prefsEditor.putString("city", SplashActivity.geoCity);
                        prefsEditor.putString("isp_name", SplashActivity.geoIsp);
                        prefsEditor.putString("network_ip", SplashActivity.geoNetworkIp);
                        prefsEditor.commit();
                    }
                }
            }
        });
    }

    /**
     * Shows a dialog on the UI thread that cannot be cancelled and whose only button ends the
     * process. On the calling thread it disconnects through ProfileListFragment and stores
     * "Blocked" as the disconnect cause for the next record. The disconnect happens even when the
     * dialog is skipped because the activity is finishing.
     */
    void showBlockedRegionDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
                builder.setCancelable(false);
                builder.setMessage("Service is unavailable in your region");
                builder.setPositiveButton("Exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                                System.exit(0);
                            }
                        });
                if (!MainActivity.currentActivity.isFinishing()) {
                    builder.show();
                }
            }
        });
        ProfileListFragment.instance.disconnect("Blocked");
        prefsEditor.putString("disconnectCause","Blocked");
        prefsEditor.commit();
    }

    private ProgressBar progressBar;
    String dynamicHost = "";
    /**
     * Lowered to 100 in onCreate when a cached SSH server line exists.
     */
    int connectDelayMs = 5000;

    /**
     * Reloads prefs and replaces the shared editor on every callback. The listener is added in
     * onCreate before prefs is loaded, so this method does not rely on onCreate having got that
     * far. All view work is posted to currentActivity's UI thread.
     */
    @Override
    public void onVpnStateChanged(String stateDescription, String errorDetail, int progressValue, ConnectionInfo connectionInfo, Intent statusIntent) {
        prefs = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (!pageHandled) {
            pageHandled = true;
            // On the first callback, a "NOPROCESS" state while "status" still says connected means
            // the last session ended without a disconnect being recorded; a record is written with
            // cause "error" and status is set to disconnected.
            if ((stateDescription == "NOPROCESS") && (prefs.getString("status", "").equals("connected"))) {
                try {
                    String format = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                    // A missing stamp falls back to now, so a saved connect time with no
                    // disconnect time gives the seconds from that connection until this launch.
                    Date d1 = sdf.parse(prefs.getString("connect_date", currentTimeGmt6()));
                    Date d2 = sdf.parse(prefs.getString("disconnect_date", currentTimeGmt6()));
                    durationSeconds = Long.toString(elapsedTime(d1, d2, TimeUnit.MILLISECONDS) / 1000);
                } catch (Exception ignored) {
                    durationSeconds = "0";
                }
                uploadKb = Long.toString(prefs.getLong("upload", 0) / 1024);
                downloadKb = Long.toString(prefs.getLong("download", 0) / 1024);
                prefsEditor.putString("disconnectCause","error");
                prefsEditor.commit();
                connectTime = prefs.getString("connect_time", currentTimeGmt6());
                disconnectTime = prefs.getString("disconnect_time", currentTimeGmt6());
                prefsEditor.putString("status", "disconnected");
                prefsEditor.commit();
                appendAnalyticsLog();
            }
        }
        final String finalStateDescription = stateDescription;
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // States other than "NOPROCESS" update the status unless a disconnect is
                    // pending; "NOPROCESS" resets the screen to not connected.
                    if (!finalStateDescription.equals("NOPROCESS")) {
                        if (finalStateDescription.equals("Exiting")) {
                            connectionState = "Please Wait.";
                            vpnStateKnown = false;
                        }
                        if (!pendingDisconnect) {
                            // getStateResId returns unknown_state for descriptions it does not
                            // map, which sends them to the permission check and then the fallback
                            // branch.
                            if (VpnStateHelper.getStateResId(finalStateDescription) != R.string.unknown_state) {
                                statusTempView.setText(VpnStateHelper.getStateResId(finalStateDescription));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    titleLastView.setTextColor(currentActivity.getColor(R.color.colorDisconnected));
                                } else {
                                    titleLastView.setTextColor(getResources().getColor(R.color.colorDisconnected));
                                }
                                // A status containing "Disconnecting" is left untouched, so
                                // progress messages cannot overwrite it.
                                if (!statusView.getText().toString().contains("Disconnecting")) {
                                    // The dots depend on VpnStateHelper.lastState, not on this
                                    // callback's state: auth and get_config show three, wait shows
                                    // two, exiting and reconnecting show one. The connected text
                                    // is set only when none of these match and the current state
                                    // maps to connected.
                                    if (VpnStateHelper.getStateResId(VpnStateHelper.lastState) == R.string.state_auth) {
                                        statusView.setText("Connecting...");
                                    } else if (VpnStateHelper.getStateResId(VpnStateHelper.lastState) == R.string.state_get_config) {
                                        statusView.setText("Connecting...");
                                    } else if (VpnStateHelper.getStateResId(VpnStateHelper.lastState) == R.string.state_wait) {
                                        statusView.setText("Connecting..");
                                    } else if (VpnStateHelper.getStateResId(VpnStateHelper.lastState) == R.string.state_exiting) {
                                        statusView.setText("Connecting.");
                                    } else if (VpnStateHelper.getStateResId(VpnStateHelper.lastState) == R.string.state_reconnecting) {
                                        statusView.setText("Connecting.");
                                    } else if (VpnStateHelper.getStateResId(finalStateDescription) == R.string.state_connected) {
                                        statusView.setText(R.string.connected_state);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            titleLastView.setTextColor(currentActivity.getColor(R.color.colorConnected));
                                        } else {
                                            titleLastView.setTextColor(getResources().getColor(R.color.colorConnected));
                                        }
                                    }
                                }
                                // connectionState becomes the displayed resource text, so the
                                // "Connected" comparisons across the class depend on the text of
                                // the state string resources.
                                connectionState = statusTempView.getText().toString();
                                vpnStateKnown = true;
                            } else if (finalStateDescription.equals("USER_VPN_PERMISSION_CANCELLED")) {
                                statusTempView.setText("Not connected");
                                statusView.setText(R.string.not_connected);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    titleLastView.setTextColor(currentActivity.getColor(R.color.colorDisconnected));
                                } else {
                                    titleLastView.setTextColor(getResources().getColor(R.color.colorDisconnected));
                                }
                                connectionState = "Not connected";
                                if (ProfileListFragment.instance.connectButton != null) {
                                    ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                                }
                                vpnStateKnown = false;
                                Toast.makeText(currentActivity, "VPN permission required to start vpn process.", Toast.LENGTH_SHORT).show();
                            } else {
                                statusTempView.setText(connectionState);
                                statusView.setText("Connecting.");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    titleLastView.setTextColor(currentActivity.getColor(R.color.colorDisconnected));
                                } else {
                                    titleLastView.setTextColor(getResources().getColor(R.color.colorDisconnected));
                                }
                            }
                            // Once connected, vpnStateKnown is cleared, and the connected look is
                            // re-applied unless a disconnect is being shown.
                            if (connectionState.equals("Connected")) {
                                vpnStateKnown = false;
                                if (!statusView.getText().toString().contains("Disconnecting")) {
                                    statusView.setText(R.string.connected_state);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        titleLastView.setTextColor(currentActivity.getColor(R.color.colorConnected));
                                    } else {
                                        titleLastView.setTextColor(getResources().getColor(R.color.colorConnected));
                                    }
                                }
                            }
                        } else if (finalStateDescription.equals(getString(R.string.not_connected))) {
                            pendingDisconnect = false;
                            vpnStateKnown = false;
                            if (ProfileListFragment.instance.connectButton != null) {
                                ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                            }
                        }
                    } else {
                        // "Please wait" and "Updating config" in the status are kept, so the reset
                        // to not connected does not hide those messages.
                        if (!statusView.getText().toString().contains("Please wait") && !statusView.getText().toString().contains("Updating config")) {
                            statusTempView.setText("Not connected");
                            statusView.setText(R.string.not_connected);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                titleLastView.setTextColor(currentActivity.getColor(R.color.colorDisconnected));
                            } else {
                                titleLastView.setTextColor(getResources().getColor(R.color.colorDisconnected));
                            }
                            if (ProfileListFragment.instance.connectButton != null) {
                                ProfileListFragment.instance.connectButton.setBackground(currentActivity.getResources().getDrawable(R.drawable.connect));
                            }
                            connectionState = "Not connected";
                            vpnStateKnown = false;
                        }
                    }
                    // Disconnected-type states clear connectedHandled and, if a session was
                    // marked, report "Not Connected" once. "Connected" resets the
                    // ProfileListFragment flags once and reports "Connected" once. Intermediate
                    // states clear connectedHandled only, so a reconnect repeats the fragment
                    // reset, but freeTimeActive stops a second connect report.
                    if (connectionState.equals("Not connected") || connectionState.contains("internet connection") ||
                            connectionState.contains("internet balance") || connectionState.equals("Wrong User/Pass or Multiple users using same PIN")) {
                        connectedHandled = false;
                        if (freeTimeActive) {
                            freeTimeActive = false;
                            onConnectionStateChanged("Not Connected");
                        }
                    } else if (connectionState.equals("Connected")) {
                        if (!connectedHandled) {
                            ProfileListFragment.active = true;
                            ProfileListFragment.vpnStarting = false;
                            ProfileListFragment.selectedIndex = -1;
                            ProfileListFragment.connecting = true;
                            connectedHandled = true;
                            if (!freeTimeActive) {
                                freeTimeActive = true;
                                onConnectionStateChanged("Connected");
                                ProfileListFragment.instance.stopPulseAnimation();
                            }
                        }
                    } else {
                        connectedHandled = false;
                    }
                }
            });
        }
    }

    /**
     * Status messages from VpnStateHelper are ignored by this screen.
     */
    @Override
    public void onVpnMessage(String message) {

    }

}
