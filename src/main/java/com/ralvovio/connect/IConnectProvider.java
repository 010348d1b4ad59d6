package com.ralvovio.connect;

import android.content.Context;

import java.util.List;

import rx.Observable;

/**
 * A VPN engine as ConnectManagerProxy drives it. Java, so that providers may declare the
 * parameters nullable or not.
 */
public interface IConnectProvider {

    void setServiceNotificationResourceProvider(IServiceNotificationResourceProvider provider);

    Observable<Long> measureDelay(Line line);

    void onCreate(Context context, Object... obj);

    void onDestroy();

    Observable<Boolean> updateConnectConfig();

    Observable<List<Line>> onRequestUpdateSub(List<Sub> subList);

    void connect();

    void disconnect();

    void clearLine();

    boolean isConnected();
}
