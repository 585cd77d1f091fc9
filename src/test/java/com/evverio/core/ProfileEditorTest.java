/*
 * Runs the profile editor and the importer under Robolectric, with ShadowVpnBuilder in place of
 * VpnService.Builder's allowed-app call. The first test saves a profile, ticks the allowed-apps
 * checkbox in VPNPreferences, reloads the profile from storage and lets OpenVPNService configure a
 * builder with it. The second feeds ConfigConverter a config without a usable remote and then a
 * valid one. ProfileManager's cached singleton is cleared before each test and again mid-test, so
 * reads come from saved data.
 */
package com.evverio.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.evverio.R;
import com.evverio.activities.ConfigConverter;
import com.evverio.activities.VPNPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import app.profile.VpnProfile;

import static com.evverio.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class ProfileEditorTest {

    @Before
    public void forgetLoadedProfiles() throws Exception {
        // instance is a private static field; setting it to null makes the next getInstance or get
        // load from storage instead of the cached list.
        Field instance = ProfileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void allowedAppsTabSavesTheChoiceAndTheServiceAppliesIt() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        VpnProfile profile = new VpnProfile("Germany");
        profile.remoteHost = "127.0.0.1";
        ProfileManager.getInstance(app).addProfile(profile);
        ProfileManager.getInstance(app).saveProfileList(app);
        ProfileManager.saveProfile(app, profile);

        Intent edit = new Intent(app, VPNPreferences.class).putExtra("com.evverio.profileUUID", profile.getUUID().toString());
        VPNPreferences editor = Robolectric.buildActivity(VPNPreferences.class, edit).setup().get();
        waitFor("the allowed-apps tab", () -> editor.getWindow().getDecorView().findViewWithTag("com.evverio") != null);
        View box = editor.getWindow().getDecorView().findViewWithTag("com.evverio");
        box.performClick();
        assertTrue(((CheckBox) box).isChecked());
        // An editor opened without a profile says so in its result.
        assertEquals(1, shadowOf(Robolectric.buildActivity(VPNPreferences.class).setup().get()).getResultCode());

        // Dropping the cache makes get read what the editor saved, not the object held in memory.
        forgetLoadedProfiles();
        VpnProfile reloaded = ProfileManager.get(app, profile.getUUID().toString());
        assertTrue(reloaded.allowedApps.contains("com.evverio"));

        // The service is only created, not started: configure is called directly, and the shadow
        // records what it passes to addAllowedApplication.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        service.configure(reloaded);
        assertEquals(List.of("com.evverio"), ShadowVpnBuilder.allowed);
    }

    @Test
    public void importRefusesAFileWithoutUsableRemote() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "broken.ovpn");
        // The remote line has no host, so the importer must refuse it with the import_no_remote
        // toast and save no profile.
        Files.write(file.toPath(), "client\nproto udp\nremote\n".getBytes());
        Intent intent = new Intent(app, ConfigConverter.class).setAction(ConfigConverter.IMPORT_ACTION).setData(Uri.fromFile(file));
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(converter).getResultCode());
        assertEquals(app.getString(R.string.import_no_remote), ShadowToast.getTextOfLatestToast());
        assertTrue(ProfileManager.getInstance(app).getProfiles().isEmpty());

        // The same file and intent are reused. The port line's 443 is expected to win over the
        // 1194 on the remote line, auth-user-pass turns on useAuth, and tcp-client turns off
        // useUdp.
        Files.write(file.toPath(), "remote vpn.example 1194 udp\nport 443\nproto tcp-client\nauth-user-pass\n".getBytes());
        converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(converter).getResultCode());
        VpnProfile imported = ProfileManager.get(app, shadowOf(converter).getResultIntent().getStringExtra("com.evverio.profileUUID"));
        // The profile takes its name from the file name without the .ovpn suffix.
        assertEquals("broken", imported.getName());
        assertEquals("443", imported.remotePort);
        assertTrue(imported.useAuth && !imported.useUdp);
    }
}
