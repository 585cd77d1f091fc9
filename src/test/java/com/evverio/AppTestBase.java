/*
 * Shared base for the app tests. Before each test it starts a fresh Backend on loopback and points
 * the remote settings property at a temp file that backend.writeSettings produces from the stub
 * settings, and it closes the backend after the test. The helpers play the platform's part in
 * order: startMain runs the launch screen and builds the main screen it opens, importConfig
 * answers the file chooser and converter the app starts, and launchVpn answers the VPN permission
 * and hands the start intent to the service built in startMain. Much of the app's work runs on
 * other threads, so all of them rely on the waitFor polling loop.
 */
package com.evverio;

import android.content.Context;
import android.content.SharedPreferences;

import com.evverio.backend.Backend;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.evverio.Ads.SplashActivity;
import com.evverio.activities.MainActivity;
import com.evverio.core.OpenVPNService;
import com.evverio.LaunchVPN;

import org.robolectric.Robolectric;

import android.os.Environment;
import android.widget.ListView;

import com.evverio.activities.ConfigConverter;
import com.evverio.activities.FileSelect;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets the backend stand-in on loopback, the settings pointing at it, and trusts it. */
public abstract class AppTestBase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        Backend.trust();
        File settings = File.createTempFile("remote-config", ".json");
        settings.deleteOnExit();
        // The property must be set before any app code reads the remote settings, which is why
        // this runs in @Before rather than inside each test.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, backend.writeSettings(new File("stubs/remote-config.json"), settings).getPath());
    }

    @After
    public void stopBackend() throws Exception {
        backend.close();
    }

    /**
     * Every preference these tests read or write lives in the one private file named MyPrefsVPN.
     */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each poll advances the main looper by 100 ms of simulated time and sleeps 10 ms of real
        // time, so both posted callbacks and background threads make progress. The 20-second limit
        // is in real time, is checked only between polls, and ends the test through fail.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the app started of this class; the others before it are passed over. */
    public static Intent nextStarted(Class<? extends Activity> activity) {
        Application app = RuntimeEnvironment.getApplication();
        // The one-element array lets the lambda hand the match out, since a lambda can't assign to
        // a local variable.
        Intent[] found = new Intent[1];
        waitFor(activity.getSimpleName(), () -> {
            // getNextStartedActivity removes each intent it returns, so starts of other classes
            // are consumed and lost to later calls; once the queue is empty the loop returns false
            // and waitFor polls again.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected OpenVPNService vpnService;

    /** Runs the start behind the install check, then the main screen it opens, with the VPN service bound as Android would. */
    protected MainActivity startMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created first and its binder registered for this exact intent, so the
        // app's bind with START_SERVICE gets this instance, and launchVpn can later call
        // onStartCommand on the same object.
        vpnService = Robolectric.buildService(OpenVPNService.class).create().get();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        IBinder binder = vpnService.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, OpenVPNService.class), binder);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        java.lang.reflect.Method initialize = SplashActivity.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        // initialize is invoked through reflection with setAccessible, so the call works whatever
        // its visibility; the splash only went through create(), so nothing tied to start or
        // resume runs.
        initialize.invoke(splash);
        Intent main = nextStarted(MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
    /** Imports the config file in Downloads through FileSelect and ConfigConverter, as the list asks. */
    protected void importConfig(MainActivity main, String config) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The chooser is expected to list this file first, because item 0 is what gets clicked.
        Files.write(new File(downloads, "germany.ovpn").toPath(), config.getBytes());
        Intent select = nextStarted(FileSelect.class);
        FileSelect chooser = Robolectric.buildActivity(FileSelect.class, select).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(0);
        // The chooser's result is fed back to main as RESULT_OK for the same select intent, which
        // is what makes main go on to start ConfigConverter.
        shadowOf(main).receiveResult(select, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Intent convert = nextStarted(ConfigConverter.class);
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, convert).setup().get();
        // The converter's own result code and intent are passed on unchanged, so a failed
        // conversion reaches main as such.
        shadowOf(main).receiveResult(convert, shadowOf(converter).getResultCode(), shadowOf(converter).getResultIntent());
    }

    /** Does Android's part after the connect button: LaunchVPN, the VPN permission granted, the service started. */
    protected void launchVpn() {
        Intent launch = nextStarted(LaunchVPN.class);
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult permission = shadowOf(launcher).getNextStartedActivityForResult();
        // The permission request is answered only if LaunchVPN started one; when no request was
        // started, nothing needs to be answered.
        if (permission != null)
            shadowOf(launcher).receiveResult(permission.intent, Activity.RESULT_OK, null);
        Intent start;
        // Started services without the profile extra are skipped; if the queue runs out first,
        // start is null and hasExtra throws a NullPointerException.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.hasExtra("com.evverio.profileUUID"));
        // onStartCommand is called directly on the bound instance with flags 0 and start id 1, so
        // the same service object both serves the binding and runs the connection.
        vpnService.onStartCommand(start, 0, 1);
    }

}
