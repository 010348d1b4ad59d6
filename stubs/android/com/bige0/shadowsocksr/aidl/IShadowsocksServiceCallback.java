// Stand-in for the ShadowsocksR library's service callback (AIDL there): state changes and traffic.
package com.bige0.shadowsocksr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IShadowsocksServiceCallback extends IInterface {
    void stateChanged(int state, String profileName, String msg) throws RemoteException;

    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) throws RemoteException;

    abstract class Stub extends Binder implements IShadowsocksServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
