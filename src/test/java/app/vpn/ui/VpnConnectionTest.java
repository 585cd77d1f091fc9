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

    /** Imports the config file in Downloads through FileSelect and ConfigConverter, as the list asks. */
    void importConfig(MainActivity main, String config) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Files.write(new File(downloads, "germany.ovpn").toPath(), config.getBytes());
        Intent select = nextStarted(FileSelect.class);
        FileSelect chooser = Robolectric.buildActivity(FileSelect.class, select).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(0);
        shadowOf(main).receiveResult(select, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Intent convert = nextStarted(ConfigConverter.class);
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, convert).setup().get();
        shadowOf(main).receiveResult(convert, shadowOf(converter).getResultCode(), shadowOf(converter).getResultIntent());
    }

    @Test
    public void connectButtonConnectsAndDisconnectsTheImportedProfile() throws Exception {
        MainActivity main = startMain();
        importConfig(main, "client\nremote 127.0.0.1 " + backend.vpnPort() + " tcp\nauth-user-pass\n");
        waitFor("the imported profile", () -> ProfileListFragment.instance.getListAdapter().getCount() == 1);

        ProfileListFragment.instance.connectButton.performClick();
        Intent launch = nextStarted(LaunchVPN.class);
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult permission = shadowOf(launcher).getNextStartedActivityForResult();
        if (permission != null)
            shadowOf(launcher).receiveResult(permission.intent, Activity.RESULT_OK, null);
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.hasExtra("com.evverio.profileUUID"));
        vpnService.onStartCommand(start, 0, 1);
        waitFor("Connected", () -> MainActivity.statusView.getText().toString().equals(main.getString(R.string.connected_state)));
        assertEquals("Connected", MainActivity.connectionState);
        assertEquals(main.getColor(R.color.colorConnected), ((android.widget.TextView) main.findViewById(R.id.title_last)).getCurrentTextColor());

        ProfileListFragment.instance.connectButton.performClick();
        waitFor("Not connected", () -> MainActivity.statusView.getText().toString().equals(main.getString(R.string.not_connected)));
        waitFor("the session record", () -> backend.posts.stream().anyMatch(p -> p.contains("\"disconnectCause\": \"disconnectButton\"")));
    }
}
