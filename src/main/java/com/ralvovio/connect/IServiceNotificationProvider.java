package com.ralvovio.connect;

import android.app.Service;

import androidx.core.app.NotificationCompat;

/**
 * The notification the VPN service shows, driven by the service's lifecycle, state and traffic.
 */
public interface IServiceNotificationProvider {

    void onCreate(Service service, String name);

    void onDestroy();

    void onStateChanged(State state, String profileName, String msg);

    void onTrafficUpdated(Long profileId, TrafficStats stats);

    void requestDisplay(Service service);

    NotificationCompat.Builder getBuilder();
}
