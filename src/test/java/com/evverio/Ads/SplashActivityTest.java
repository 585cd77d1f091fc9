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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {
    SplashActivity splash;

    @Before
    public void createSplash() {
        SplashActivity.serverListFetched = false;
        SplashActivity.remoteConfigApplied = false;
        SplashActivity.regionBlocked = false;
        SplashActivity.countryCode = "";
        splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().get();
    }

    @Test
    public void startRefusesAnInstallFromOutsideThePlayStore() {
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
        assertEquals("https://" + backend.host() + "/analytics", prefs().getString("analyticsAPI", ""));
        assertEquals("P5", prefs().getString("currentProto", ""));
        assertTrue(prefs().getString("serverIPUDP", ""), prefs().getString("serverIPUDP", "").startsWith("P5 01-GER-501 127.0.0.1"));
        assertEquals("de", prefs().getString("CountryCode", ""));
        assertEquals("DE", prefs().getString("country", ""));
    }
}
