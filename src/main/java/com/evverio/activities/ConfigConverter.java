/*
 * An activity with no UI. onCreate reads the intent's URI only when the action is IMPORT_ACTION
 * and parses it with readConfig. On success it registers the profile, saves the UUID list and the
 * profile file, and returns the UUID under <package>.profileUUID with RESULT_OK. A wrong action, a
 * missing URI, a read or permission failure, or a config without a usable remote shows
 * import_no_remote and returns RESULT_CANCELED.
 */
package com.evverio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.evverio.R;
import com.evverio.core.ProfileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.profile.VpnProfile;

/**
 * Imports the OpenVPN config at the intent's URI as a new profile named after the file.
 */
public class ConfigConverter extends Activity {
    public static final String IMPORT_ACTION = "com.evverio.IMPORT_PROFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        VpnProfile profile = null;
        if (IMPORT_ACTION.equals(getIntent().getAction()) && uri != null) {
            try {
                // openInputStream reports an unreadable URI as FileNotFoundException, which is an
                // IOException, so the catch below handles it.
                profile = readConfig(new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri))), uri.getLastPathSegment());
            } catch (IOException | SecurityException e) {
                profile = null;
            }
        }
        if (profile == null) {
            Toast.makeText(this, R.string.import_no_remote, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        } else {
            ProfileManager manager = ProfileManager.getInstance(this);
            manager.addProfile(profile);
            manager.saveProfileList(this);
            ProfileManager.saveProfile(this, profile);
            setResult(RESULT_OK, new Intent().putExtra(getPackageName() + ".profileUUID", profile.getUUID().toString()));
        }
        finish();
    }

    /** Reads remote, port, proto and auth-user-pass; null when the config names no remote. */
    static VpnProfile readConfig(BufferedReader reader, String fileName) throws IOException {
        // Strips a trailing .ovpn or .conf. For example, "work.ovpn" becomes "work", while
        // "a.ovpn.txt" stays as it is.
        String name = fileName == null ? "imported" : fileName.replaceAll("\\.(ovpn|conf)$", "");
        VpnProfile profile = new VpnProfile(name);
        String line;
        while ((line = reader.readLine()) != null) {
            // An empty line splits to a single empty word, which matches no keyword, so words[0]
            // is always present.
            String[] words = line.trim().split("\\s+");
            // Later lines overwrite earlier ones, so the last remote wins. For example, "remote h
            // 443 tcp-client" sets the host to h, the port to 443 and useUdp to false, but a later
            // "port 1195" line turns the port into 1195.
            if (words[0].equals("remote") && words.length > 1) {
                profile.remoteHost = words[1];
                if (words.length > 2)
                    profile.remotePort = words[2];
                // Only a protocol that starts with udp, such as "udp" or "udp6", keeps UDP; "tcp"
                // turns it off.
                if (words.length > 3)
                    profile.useUdp = words[3].startsWith("udp");
            } else if (words[0].equals("port") && words.length > 1) {
                profile.remotePort = words[1];
            } else if (words[0].equals("proto") && words.length > 1) {
                profile.useUdp = words[1].startsWith("udp");
            } else if (words[0].equals("auth-user-pass")) {
                profile.useAuth = true;
            }
        }
        reader.close();
        // The default port 1194 passes this check. A port such as "443x" fails the digit test, and
        // the whole import then yields null.
        if (profile.remoteHost.isEmpty() || !profile.remotePort.matches("\\d+"))
            return null;
        return profile;
    }
}
