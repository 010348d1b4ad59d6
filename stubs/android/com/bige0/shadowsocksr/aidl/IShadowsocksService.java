// Stand-in for the ShadowsocksR library's service interface (an AIDL interface there; a plain one here, since the
// stand-in service runs in the app's process and hands out its binder object itself).
package com.bige0.shadowsocksr.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface IShadowsocksService extends IInterface {
    /** 0 idle, 1 connecting, 2 connected, 3 stopping, 4 stopped */
    int getState() throws RemoteException;

    /** Starts the stored profile with this id; -1 stops. */
    void use(int profileId) throws RemoteException;

    void registerCallback(IShadowsocksServiceCallback cb) throws RemoteException;

    void unregisterCallback(IShadowsocksServiceCallback cb) throws RemoteException;
}
