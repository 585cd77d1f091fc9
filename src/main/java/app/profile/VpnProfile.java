/*
 * A plain record that ProfileManager serializes to one file per profile, keyed by its random UUID.
 * copy gives a new UUID and name, copies the connection fields and builds its own allowedApps set.
 */
package app.profile;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;

/**
 * One server profile: its name and credentials, the remote it connects to and the apps that use it.
 */
public class VpnProfile implements Serializable {
    /**
     * Fixed, so profiles already stored still deserialize as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public String username = "";
    public String password = "";
    public boolean temporaryProfile = false;
    public String remoteHost = "";
    /**
     * The port is kept as text, and OpenVPNService parses it to an int when it connects.
     */
    public String remotePort = "1194";
    public boolean useUdp = true;
    public boolean useAuth = false;
    // Empty: every app uses the VPN.
    public HashSet<String> allowedApps = new HashSet<>();
    private UUID uuid;

    public VpnProfile(String name) {
        this.name = name;
        uuid = UUID.randomUUID();
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public VpnProfile copy(String newName) {
        VpnProfile copy = new VpnProfile(newName);
        copy.username = username;
        copy.password = password;
        copy.remoteHost = remoteHost;
        copy.remotePort = remotePort;
        copy.useUdp = useUdp;
        copy.useAuth = useAuth;
        // A new set, so changing the copy's apps leaves the original's apps unchanged.
        copy.allowedApps = new HashSet<>(allowedApps);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
