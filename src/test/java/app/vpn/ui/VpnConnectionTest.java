/*
 * Connects and disconnects an imported VPN profile end to end. It starts the main screen, imports
 * a config that names the backend's VPN port on loopback, presses the profile list's connect
 * button and lets AppTestBase.launchVpn play the system's part. It then checks the status text and
 * title colour, the feedback request the backend receives, and the session record posted on
 * disconnect. Pressing the same connect button a second time is what disconnects, so the two
 * clicks must stay in this order.
 */
package app.vpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.evverio.AppTestBase;
import com.evverio.LaunchVPN;
import com.evverio.R;
import com.evverio.activities.ConfigConverter;
import com.evverio.activities.FileSelect;
import com.evverio.activities.MainActivity;
import com.evverio.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest extends AppTestBase {

    @Test
    public void connectButtonConnectsAndDisconnectsTheImportedProfile() throws Exception {
        MainActivity main = startMain();
        // importConfig writes this text to Downloads and runs it through the file chooser and the
        // converter; the adapter count reaching 1 is the sign that the import finished.
        importConfig(main, "client\nremote 127.0.0.1 " + backend.vpnPort() + " tcp\nauth-user-pass\n");
        waitFor("the imported profile", () -> ProfileListFragment.instance.getListAdapter().getCount() == 1);

        // The connect click only starts LaunchVPN, so launchVpn must follow to grant the
        // permission and hand the start intent to the bound service.
        ProfileListFragment.instance.connectButton.performClick();
        launchVpn();
        waitFor("Connected", () -> MainActivity.statusView.getText().toString().equals(main.getString(R.string.connected_state)));
        assertEquals("Connected", MainActivity.connectionState);
        // 6: connecting opens no profile editor.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; )
            assertTrue(!String.valueOf(r.intent.getComponent()).contains("VPNPreferences"));
        // The title colour is compared as the resolved int of colorConnected, so a change in that
        // colour resource doesn't break the check.
        assertEquals(main.getColor(R.color.colorConnected), ((android.widget.TextView) main.findViewById(R.id.title_last)).getCurrentTextColor());

        // 19: the exclusion test reports the connected server.
        waitFor("the feedback", () -> backend.requests.stream().anyMatch(r -> r.startsWith("GET /feedback/appName:com.evverio_deviceId:")
                && r.endsWith("_vpnIP:127.0.0.1_protoName:P5_appVersion:1.1.2")));

        // The same button, pressed while connected, disconnects; the backend is then expected to
        // receive a post whose disconnectCause names the button.
        ProfileListFragment.instance.connectButton.performClick();
        waitFor("Not connected", () -> MainActivity.statusView.getText().toString().equals(main.getString(R.string.not_connected)));
        waitFor("the session record", () -> backend.posts.stream().anyMatch(p -> p.contains("\"disconnectCause\": \"disconnectButton\"")));
        // 12: the record carries the connected ad's request, counted when the state turned Connected.
        assertTrue(backend.posts.stream().anyMatch(p -> p.contains("\"connectedAdRequestCount\": \"1\"")));
    }
}
