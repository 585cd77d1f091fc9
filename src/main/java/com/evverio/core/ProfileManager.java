/*
 * Keeps the profiles in a UUID-keyed map, loaded once on the first getInstance from the UUID set
 * in the VPNList preferences and one serialized file per UUID. Saving comes in two parts:
 * saveProfile writes one profile's file and saveProfileList writes the set of keys. Adding a
 * profile therefore needs addProfile, saveProfileList and saveProfile, while removeProfile carries
 * out every step of a removal.
 */
package com.evverio.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.profile.VpnProfile;

/**
 * Holds the profiles: each is kept in its own file, and their list in the "VPNList" preferences, so
 * they outlive a restart.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /**
     * synchronized, so concurrent first calls build and load only one instance. The context is
     * used only on that first call.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.load(context);
        }
        return instance;
    }

    private void load(Context context) {
        // The stored set has no order, so after a restart the profiles come in the set's iteration
        // order, not the order they were added.
        for (String uuid : listPrefs(context).getStringSet("vpnlist", new HashSet<>())) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(context, uuid)))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(uuid, profile);
            } catch (Exception ignored) {
                // A profile whose file is gone or unreadable is dropped.
            }
        }
    }

    private static SharedPreferences listPrefs(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }

    public static VpnProfile get(Context context, String uuid) {
        if (uuid == null)
            return null;
        return getInstance(context).profiles.get(uuid);
    }

    public Collection<VpnProfile> getProfiles() {
        // A live view of the map, so it reflects later adds and removes.
        return profiles.values();
    }

    /**
     * Returns the first profile with that name in map order, since names need not be unique, and
     * null when none matches.
     */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName().equals(name))
                return profile;
        }
        return null;
    }

    /**
     * A profile with the same UUID replaces the earlier entry. The change lives only in memory
     * until saveProfileList and saveProfile run.
     */
    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        saveProfileList(context);
        profileFile(context, profile.getUUID().toString()).delete();
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUUID().toString())))) {
            out.writeObject(profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveProfileList(Context context) {
        // Copies the keys into a new set rather than storing the map's live view, and commit
        // writes synchronously.
        listPrefs(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).commit();
    }

    /** No profile is connected any more. */
    public static void setDisconnected(Context context) {
        // Removes the key that OpenVPNService writes on every start.
        context.getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE).edit().remove("lastConnectedProfile").commit();
    }
}
