/*
 * Runs an Apache SSHD server on an ephemeral loopback port that accepts one user and password and
 * allows every forward, and points the saved P3 server entry at it. The test then checks that
 * MainActivity opens an SSH session, forwards a local port of 10000 or above that accepts
 * connections, and shows that port in the server row. Dropping and restoring the active network
 * must then produce a new forwarded port.
 */
package com.evverio.activities;

import com.evverio.AppTestBase;
import com.evverio.R;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

import androidx.viewpager.widget.ViewPager;
import app.vpn.ui.ProfileListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P3: a real SSH server on loopback stands for the VPN server's SSH side. */
@RunWith(RobolectricTestRunner.class)
public class SshTunnelTest extends AppTestBase {
    SshServer sshd;

    @Before
    public void startSshServer() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, and getPort reads it back for the saved entry and
        // the assertions.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user ovpn with this exact password gets in; if the app sends other credentials, no
        // session opens and the username assertion fails.
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("ovpn") && password.equals("SSH_PASSWORD_PLACEHOLDER"));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    @After
    public void stopSshServer() throws Exception {
        sshd.stop(true);
    }

    @Test
    public void p3ForwardsAFreeLocalPortThroughSshThenShowsTheServerList() throws Exception {
        // commit writes synchronously, so the values are stored before startMain creates the
        // activity that reads them.
        prefs().edit().putString("currentProto", "P3")
                .putString("serverIPSSH", "P3 01-GER-301 127.0.0.1 tcp " + sshd.getPort() + " 0.0.0.0 0").commit();
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        waitFor("the server list tab", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
        int localPort = Integer.parseInt(MainActivity.localPort);
        assertTrue(localPort >= 10000);
        assertEquals(String.valueOf(sshd.getPort()), MainActivity.sshPort);
        assertEquals("ovpn", sshd.getActiveSessions().get(0).getUsername());
        new Socket("127.0.0.1", localPort).close();
        waitFor("the list", () -> ProfileListFragment.instance != null);
        // The expected row carries the local forwarded port, not the SSH server's port from the
        // saved entry.
        assertEquals("01-GER-234 GE 127.0.0.1 tcp " + localPort + " 0.0.0.0 0\n", ProfileListFragment.instance.getServerData(0));

        // The network drops and comes back: the tunnel is forwarded again from a new free port.
        android.net.ConnectivityManager cm = main.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the offline broadcast before the network is restored, so
        // the app sees the two changes separately.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(network);
        main.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Keeps polling until a connection to the current localPort succeeds and that port differs
        // from the first one; a refused connection counts as not yet.
        waitFor("the tunnel forwarded again", () -> {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(MainActivity.localPort))) {
                return !MainActivity.localPort.equals(String.valueOf(localPort));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
