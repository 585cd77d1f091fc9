/*
 * forState maps an engine state string to a level. CONNECTED and RECONNECTING map to themselves,
 * and the three end states map to NOT_CONNECTED. Every other string, including unknown ones,
 * counts as CONNECTING.
 */
package com.evverio.core;

/**
 * The connection level handed to state listeners with each engine state.
 */
public enum ConnectionInfo {
    NOT_CONNECTED, CONNECTING, CONNECTED, RECONNECTING;

    static ConnectionInfo forState(String state) {
        switch (state) {
            case "CONNECTED":
                return CONNECTED;
            case "RECONNECTING":
                return RECONNECTING;
            case "NOPROCESS":
            case "EXITING":
            case "USER_VPN_PERMISSION_CANCELLED":
                return NOT_CONNECTED;
            default:
                return CONNECTING;
        }
    }
}
