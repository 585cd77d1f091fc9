/*
 * Drives the failure path of a connection. The profile points at a loopback port that was just
 * closed, so every attempt fails, and after repeated failures the app shows a Connection Failed
 * dialog and records the cause and the failing host:port. Pressing Try Again starts one more
 * round, whose failures are expected to send a fresh server-list request to the backend.
 */
package app.vpn.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import com.evverio.AppTestBase;
import com.evverio.LaunchVPN;
import com.evverio.R;
import com.evverio.activities.MainActivity;
import com.evverio.core.OpenVpnEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VpnRecoveryTest extends AppTestBase {

    @Test
    public void thirdReconnectShowsRetryDialogThenPingsAndRefetchesServers() throws Exception {
        // Shortens the engine's wait between retries to 100 ms so that several failed attempts fit
        // inside waitFor's 20-second limit.
        OpenVpnEngine.retryDelayMs = 100;
        int deadPort;
        // Binding port 0 lets the OS pick a free port, and closing the socket at the end of the
        // try block leaves that port with no listener, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        MainActivity main = startMain();
        importConfig(main, "remote 127.0.0.1 " + deadPort + "\nproto tcp\n");
        waitFor("the imported profile", () -> ProfileListFragment.instance.getListAdapter().getCount() == 1);
        ProfileListFragment.instance.connectButton.performClick();
        launchVpn();

        waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hourText) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection Failed!", ((TextView) dialog.findViewById(R.id.hourText)).getText().toString());
        assertEquals("statusChecker", prefs().getString("disconnectCause", ""));
        assertEquals("127.0.0.1:" + deadPort, com.evverio.core.VpnStateHelper.extraParam);

        // "Try Again" connects once more; its third failure now pings and refetches the server list.
        long apiCalls = backend.requests.stream().filter(r -> r.contains("/servers?")).count();
        // The count of /servers? requests taken just before this click is the baseline for the
        // next wait, so only a request made after Try Again can satisfy it.
        dialog.findViewById(R.id.buttonOk).performClick();
        launchVpn();
        waitFor("the refetched server list", () -> backend.requests.stream().filter(r -> r.contains("/servers?")).count() > apiCalls);
        // launchVpn is called again to play the system's part for the next LaunchVPN start;
        // serverIPUDP is then expected to hold the entry from the refetched list.
        launchVpn();
        assertTrue(prefs().getString("serverIPUDP", "").startsWith("P5 01-GER-501"));
    }
}
