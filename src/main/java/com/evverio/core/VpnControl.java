/*
 * A binder interface with one call, stopVpn. ServiceStub is the local Binder that OpenVPNService
 * implements. asInterface only casts a binder that already implements VpnControl and returns null
 * for any other IBinder.
 */
package com.evverio.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The control interface that OpenVPNService hands to the clients that bind it.
 */
public interface VpnControl {
    boolean stopVpn(boolean replaceConnection) throws RemoteException;

    abstract class ServiceStub extends Binder implements VpnControl {
        public static VpnControl asInterface(IBinder binder) {
            return binder instanceof VpnControl ? (VpnControl) binder : null;
        }
    }
}
