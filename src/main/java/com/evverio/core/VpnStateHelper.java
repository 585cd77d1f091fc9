/*
 * A static hub between the service and the UI. OpenVPNService and LaunchVPN push state strings
 * through updateState, which records them as the last state and calls every listener with the
 * string resource from getStateResId and the level from ConnectionInfo.forState. The intent
 * argument is always null here. Because listeners sit in a CopyOnWriteArrayList, a listener can
 * add or remove one during a callback without breaking the loop.
 */
package com.evverio.core;

import android.content.Intent;

import com.evverio.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the last engine state and hands every state update to the registered listeners.
 */
public class VpnStateHelper {

    public interface VpnStateListener {
        void onVpnStateChanged(String state, String message, int stateResId, ConnectionInfo level, Intent intent);

        void onVpnMessage(String message);
    }

    private static final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts as NOPROCESS, so a listener added before any connection sees NOT_CONNECTED.
     */
    public static String lastState = "NOPROCESS";
    public static String lastMessage = "";
    // The remote that last failed, sent with the next server API query.
    public static String extraParam = "";

    /** A new listener is told the current state at once. */
    public static void addStateListener(VpnStateListener listener) {
        // Duplicates are skipped by equals, so a listener is called at most once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            listener.onVpnStateChanged(lastState, lastMessage, getStateResId(lastState), ConnectionInfo.forState(lastState), null);
        }
    }

    public static void removeStateListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public static void updateState(String state, String message) {
        // Stored before the listeners are notified, so a listener added inside a callback is told
        // the new state.
        lastState = state;
        lastMessage = message;
        for (VpnStateListener listener : listeners) {
            listener.onVpnStateChanged(state, message, getStateResId(state), ConnectionInfo.forState(state), null);
        }
    }

    public static int getStateResId(String state) {
        // States with no case here, such as NOPROCESS or USER_VPN_PERMISSION_CANCELLED, map to
        // unknown_state.
        switch (state) {
            case "CONNECTING":
                return R.string.state_connecting;
            case "WAIT":
                return R.string.state_wait;
            case "AUTH":
                return R.string.state_auth;
            case "GET_CONFIG":
                return R.string.state_get_config;
            case "ASSIGN_IP":
                return R.string.state_assign_ip;
            case "ADD_ROUTES":
                return R.string.state_add_routes;
            case "CONNECTED":
                return R.string.state_connected;
            case "DISCONNECTED":
                return R.string.state_disconnected;
            case "RECONNECTING":
                return R.string.state_reconnecting;
            case "EXITING":
                return R.string.state_exiting;
            case "RESOLVE":
                return R.string.state_resolve;
            case "TCP_CONNECT":
                return R.string.state_tcp_connect;
            default:
                return R.string.unknown_state;
        }
    }
}
