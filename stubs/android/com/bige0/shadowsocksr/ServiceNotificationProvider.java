// Stand-in for the ShadowsocksR library's ServiceNotificationProvider: the notification the service drives.
package com.bige0.shadowsocksr;

import android.app.Service;

import androidx.core.app.NotificationCompat;

public abstract class ServiceNotificationProvider {

    public void onCreate(Service service, String profileName) {
    }

    public void onDestroy() {
    }

    public abstract void onTrafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal);

    public abstract NotificationCompat.Builder getBuilder();

    public abstract void requestDisplay(Service service);

    /** state as IShadowsocksService.getState */
    public abstract void onStateChanged(int state, String profileName, String msg);
}
