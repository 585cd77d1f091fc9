/*
 * Runs one connection at a time. onStartCommand finds the profile by the UUID extra, stops any
 * running engine, prepares a Builder, zeroes the traffic counters, records the profile as the last
 * one connected, and starts an engine on its remote. The engine calls back with states and
 * traffic. The first CONNECTED state establishes the tunnel from the prepared builder, and every
 * state goes on to VpnStateHelper. stopVpn is reached from the bound control, from revocation and
 * from destruction, and it tears everything down.
 */
package com.evverio.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.profile.VpnProfile;

/**
 * Runs one profile's connection: configures the VPN device from the profile, drives the engine
 * and reports each engine state through VpnStateHelper.
 */
public class OpenVPNService extends VpnService implements OpenVpnEngine.Callback {
    public static final String START_SERVICE = "com.evverio.START_SERVICE";

    private OpenVpnEngine engine;
    private Builder builder;
    private ParcelFileDescriptor tunnel;
    private SharedPreferences prefs;

    /**
     * Clients that bind with START_SERVICE get this stub. The replaceConnection flag plays no
     * part; the call stops the VPN and returns false when nothing was running.
     */
    private final VpnControl.ServiceStub binder = new VpnControl.ServiceStub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            return OpenVPNService.this.stopVpn();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Any other bind action goes to VpnService's own binding.
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("MyPrefsVPN", Context.MODE_PRIVATE);
        // A null intent, or a UUID with no stored profile, stops the service without connecting.
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(getPackageName() + ".profileUUID"));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stopping the old engine first keeps a second start from leaving two engines running.
        if (engine != null)
            engine.stop();
        builder = configure(profile);
        // commit writes synchronously, so the zeroed counters and the profile UUID are stored
        // before the engine starts.
        prefs.edit().putLong("upload", 0).putLong("download", 0).putString("lastConnectedProfile", profile.getUUID().toString()).commit();
        // ConfigConverter only accepts all-digit ports, but a port that is not a number, or that
        // is too large for an int, throws NumberFormatException here.
        engine = new OpenVpnEngine(profile.remoteHost, Integer.parseInt(profile.remotePort), this);
        engine.start();
        return START_NOT_STICKY;
    }

    Builder configure(VpnProfile profile) {
        Builder b = new Builder();
        b.setSession(profile.getName());
        try {
            b.addAddress(InetAddress.getByName("10.8.0.2"), 24);
            b.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        // With allowedApps empty, no app is added and the VPN covers every app. Once one app is
        // added, only the listed apps use it.
        for (String app : profile.allowedApps) {
            try {
                b.addAllowedApplication(app);
            } catch (PackageManager.NameNotFoundException e) {
                // An app uninstalled since it was chosen is left out.
            }
        }
        return b;
    }

    @Override
    public void onState(String state, String message) {
        // establish runs once per tunnel, and later CONNECTED states keep the existing descriptor.
        // A failure leaves tunnel null, so the next CONNECTED state tries again.
        if (state.equals("CONNECTED") && tunnel == null) {
            try {
                tunnel = builder.establish();
            } catch (RuntimeException e) {
                tunnel = null;
            }
        }
        // The RECONNECTING message is stored before the listeners are told about the state.
        if (state.equals("RECONNECTING"))
            VpnStateHelper.extraParam = message;
        VpnStateHelper.updateState(state, message);
    }

    @Override
    public void onTraffic(long received, long sent) {
        // apply writes in the background, which suits frequent traffic callbacks.
        prefs.edit().putLong("download", received).putLong("upload", sent).apply();
    }

    boolean stopVpn() {
        // Returns false when no engine is running, so a second call, such as onRevoke followed by
        // onDestroy, does nothing more.
        if (engine == null)
            return false;
        engine.stop();
        engine = null;
        try {
            if (tunnel != null)
                tunnel.close();
        } catch (Exception ignored) {
        }
        tunnel = null;
        // Listeners see EXITING and then NOPROCESS; both map to NOT_CONNECTED.
        VpnStateHelper.updateState("EXITING", "");
        VpnStateHelper.updateState("NOPROCESS", "");
        stopSelf();
        return true;
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }
}
