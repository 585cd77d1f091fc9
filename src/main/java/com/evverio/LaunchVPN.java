/*
 * A start step with no UI. onCreate keeps the profile UUID from EXTRA_KEY and asks
 * VpnService.prepare whether the user still has to grant the VPN permission. When no grant is
 * needed it calls onActivityResult itself with RESULT_OK, so both paths end in the same code. A
 * grant starts OpenVPNService with the UUID. A refusal reports USER_VPN_PERMISSION_CANCELLED,
 * which ConnectionInfo maps to NOT_CONNECTED.
 */
package com.evverio;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.evverio.core.OpenVPNService;
import com.evverio.core.VpnStateHelper;

/**
 * Asks for the VPN permission when it is needed, then starts OpenVPNService for the profile.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.evverio.shortcutProfileUUID";
    static final int START_VPN_PROFILE = 70;
    private String profileUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileUuid = getIntent().getStringExtra(EXTRA_KEY);
        Intent permission = VpnService.prepare(this);
        if (permission != null)
            startActivityForResult(permission, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code return early, and the activity is not finished.
        if (requestCode != START_VPN_PROFILE)
            return;
        if (resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVPNService.class);
            // The key must match the one OpenVPNService reads. A missing UUID makes the service
            // stop itself without connecting.
            start.putExtra(getPackageName() + ".profileUUID", profileUuid);
            startService(start);
        } else {
            VpnStateHelper.updateState("USER_VPN_PERMISSION_CANCELLED", "");
        }
        finish();
    }
}
