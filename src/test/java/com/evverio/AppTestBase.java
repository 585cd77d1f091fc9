package com.evverio;

import android.content.Context;
import android.content.SharedPreferences;

import com.evverio.backend.Backend;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, backend.writeSettings(new File("stubs/remote-config.json"), settings).getPath());
    }

    @After
    public void stopBackend() throws Exception {
        backend.close();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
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
}
