/*
 * isRestricted reports whether the DISALLOW_CONFIG_VPN user restriction is set, and returns false
 * when no UserManager is available. getImportIntent returns a GET_CONTENT picker for openable
 * documents of the OpenVPN profile MIME type, and it is the same intent for every type.
 */
package app.vpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

/**
 * Whether this user may configure VPNs, and the intent that picks a config file to import.
 */
public class ConfigFileHelper {
    public enum ConfigFileType {
        OVPN_CONFIG
    }

    public static boolean isRestricted(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN);
    }

    public static Intent getImportIntent(Context context, ConfigFileType type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-openvpn-profile");
        return intent;
    }
}
