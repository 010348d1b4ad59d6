package com.ralvovio.connect;

import android.app.PendingIntent;

/**
 * What the app lends the service notification: the tap intent, icons and colour.
 */
public interface IServiceNotificationResourceProvider {

    PendingIntent getNotificationIntent();

    int getNotificationSmallIcon();

    int getNotificationLargeIcon();

    int getNotificationColor();
}
