package com.ralvovio.utils;

import android.app.Service;

import androidx.core.app.NotificationCompat;

/**
 * @Desc Connected notification provider under service
 *
 */
public abstract class ServiceNotificationProvider {
    /**
     * Subclasses supply the builder, the traffic and state updates, and the display request;
     * onCreate and onDestroy default to doing nothing.
     */
    public abstract NotificationCompat.Builder getBuilder();
    /**
     * @param up                     平均上传速度
     * @param down         平均下载速度
     */
    public abstract void onTrafficUpdated(Long profileId, long up, long down);

    /**
     * @param isRunning 是否在运行
     * @param profileName 当前profileName
     * @param state 当前状态
     */
    public abstract void onStateChanged(boolean isRunning, String profileName, String state);


    public void onCreate(Service service, String profileName) {}

    public abstract void requestDisplay(Service service);

    public void onDestroy() {}
}
