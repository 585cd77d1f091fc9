/*
 * Tests the launch screen's start sequence against the local backend. It covers the install-source
 * refusal, the normal run that loads remote settings, picks a server and country and opens the
 * main screen, and the branches that stop at a dialog instead: blocked region, maintenance, no
 * network and forced update. createSplash builds a fresh SplashActivity after resetting its static
 * flags, and most tests then call initialize() themselves, because the lifecycle calls alone stop
 * at the install check. The setting helper edits the settings file before initialize reads it, and
 * waitForDialog polls for a dialog by its exact message.
 */
package com.evverio.Ads;

import android.app.AlertDialog;
import android.content.Intent;

import com.evverio.AppTestBase;
import com.evverio.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evverio.core.ICSOpenVPNApplication;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {
    SplashActivity splash;

    @Before
    public void createSplash() {
        // These static flags outlive each test in the same JVM, so they are reset before the
        // activity is built; otherwise one test's state would carry into the next.
        SplashActivity.serverListFetched = false;
        SplashActivity.remoteConfigApplied = false;
        SplashActivity.regionBlocked = false;
        SplashActivity.countryCode = "";
        SplashActivity.updateCheckStarted = false;
        splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();
    }

    @Test
    public void startRefusesAnInstallFromOutsideThePlayStore() {
        // There is no initialize call here: the dialog already comes from the create, start and
        // resume done in createSplash.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed!", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void startLoadsSettingsFindsServerAndCountryThenOpensMainScreen() {
        splash.initialize();
        waitFor("the main screen", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The analytics address built from backend.host() shows that the settings file written by
        // AppTestBase was applied.
        assertEquals("https://" + backend.host() + "/analytics", prefs().getString("analyticsAPI", ""));
        assertEquals("P5", prefs().getString("currentProto", ""));
        assertTrue(prefs().getString("serverIPUDP", ""), prefs().getString("serverIPUDP", "").startsWith("P5 01-GER-501 127.0.0.1"));
        assertFalse(prefs().getString("serverIPUDP", "").contains("END"));
        assertEquals("de", prefs().getString("CountryCode", ""));
        assertEquals("DE", prefs().getString("country", ""));
    }

    /** Replaces one remote setting for this test. */
    void setting(String key, String value) throws Exception {
        File file = new File(System.getProperty(FirebaseRemoteConfig.FILE_PROPERTY));
        // The regex only replaces the key's existing quoted value, so a key missing from the file
        // leaves it unchanged; the value is inserted as given, with no escaping.
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8").replaceAll("\"" + key + "\": \"[^\"]*\"", "\"" + key + "\": \"" + value + "\"");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Polls until the latest dialog's message equals the text exactly, then returns that dialog;
     * while an earlier dialog is still the latest one, the wait keeps going.
     */
    AlertDialog waitForDialog(String message) {
        waitFor(message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void blockedCountryStopsAtTheRegionDialog() {
        // The backend reports this country for the device; after that, even five more seconds of
        // looper time must start no activity.
        backend.countryCode = "KP";
        splash.initialize();
        waitForDialog("Service is unavailable in your region");
        assertTrue(SplashActivity.regionBlocked);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void maintenanceModesShowExitAndInstallDialogs() throws Exception {
        setting("maintenanceMode", "true");
        splash.initialize();
        AlertDialog exit = waitForDialog("The service is under maintenance, please come back later.");
        assertEquals("Exit", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        setting("maintenanceMode", "install");
        // The flag is cleared so that the second initialize applies the changed setting again; the
        // wait below passes once a dialog other than the exit dialog is the latest.
        SplashActivity.remoteConfigApplied = false;
        splash.initialize();
        waitFor("the install dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != exit);
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ok", install.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void noNetworkOffersTryAgainWhichStartsOver() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved before it is cleared, so it can be restored before Try
        // Again and the restarted sequence finds a network.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        splash.initialize();
        AlertDialog dialog = waitForDialog("Please check your internet connection");
        shadowOf(cm).setActiveNetworkInfo(network);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void serverAddressFallsBackFromApiToGitToBackupList() throws Exception {
        // initialize runs first so that the settings, including apiIP, are loaded before
        // fetchServerAddress is called directly.
        splash.initialize();
        waitFor("the settings", () -> prefs().getString("apiIP", "").length() > 0);
        String git = "https://" + backend.host() + "/git/P7.json";
        // The git list's address goes in the second argument and a slash-separated backup list in
        // the third; with the API up, the entry comes from the server list.
        assertTrue(SplashActivity.fetchServerAddress("7", git, "B1/B2", "").startsWith("P7 01-GER-701"));

        backend.apiDown = true;
        // With the API down, the git list still yields the same entry, and the API's exception
        // text is stored under apiExceptionR.
        assertTrue(SplashActivity.fetchServerAddress("7", git, "B1/B2", "").startsWith("P7 01-GER-701"));
        assertFalse(prefs().getString("apiExceptionR", "").isEmpty());

        backend.gitDown = true;
        // With both down, one of the backup entries is returned; with an empty backup list the
        // result is an empty string.
        assertTrue(Arrays.asList("B1", "B2").contains(SplashActivity.fetchServerAddress("7", git, "B1/B2", "")));
        assertFalse(prefs().getString("gitExceptionR", "").isEmpty());
        assertEquals("", SplashActivity.fetchServerAddress("7", git, "", ""));
    }

    @Test
    public void daysBetweenCountsWholeDaysTowardZero() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        // The two instants are 47 hours apart, which counts as one whole day forward and minus one
        // backward, so the partial day is dropped toward zero rather than rounded.
        assertEquals(1, SplashActivity.daysBetween(f.parse("01/01/2026 00:00:00"), f.parse("01/02/2026 23:00:00")));
        assertEquals(-1, SplashActivity.daysBetween(f.parse("01/02/2026 23:00:00"), f.parse("01/01/2026 00:00:00")));
    }

    @Test
    public void flexibleInAppUpdateDownloadsInstallsThenOpensMainScreen() throws Exception {
        setting("inAppUpdateEnable", "true");
        // The fake update manager replaces appUpdateManager before initialize runs, so the update
        // flow is expected to use it; 200 is the version code on offer.
        com.google.android.play.core.appupdate.testing.FakeAppUpdateManager updates = new com.google.android.play.core.appupdate.testing.FakeAppUpdateManager(splash);
        updates.setUpdateAvailable(200);
        splash.appUpdateManager = updates;
        splash.initialize();
        waitFor("the update offer", updates::isConfirmationDialogVisible);
        assertEquals(Integer.valueOf(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE), updates.getTypeForUpdateInProgress());
        // These fake calls walk the flexible flow: the user accepts, then the download starts and
        // completes, after which the install screen and then the main screen are expected.
        updates.userAcceptsUpdate();
        updates.downloadStarts();
        updates.downloadCompletes();
        waitFor("the install", updates::isInstallSplashScreenVisible);
        waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void updateOfATypeNotAllowedStillOpensMainScreen() throws Exception {
        setting("inAppUpdateEnable", "true");
        com.google.android.play.core.appupdate.testing.FakeAppUpdateManager updates = new com.google.android.play.core.appupdate.testing.FakeAppUpdateManager(splash);
        // Only an immediate update is on offer, and with the setting true the start is still
        // expected to continue to the main screen.
        updates.setUpdateAvailable(200, com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE);
        splash.appUpdateManager = updates;
        splash.initialize();
        waitFor("the main screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    @Test
    public void failedUpdateCheckUnderForceUpdateBlocksWithUpdateRequired() throws Exception {
        // With forceUpdate and no fake manager set, the update check is expected to fail under the
        // test runner and block the start with this dialog.
        setting("inAppUpdateEnable", "forceUpdate");
        splash.initialize();
        AlertDialog dialog = waitForDialog("An update to Volt Ultra VPN required to continue.");
        assertEquals("Update Required", shadowOf(dialog).getTitle().toString());
    }
}
