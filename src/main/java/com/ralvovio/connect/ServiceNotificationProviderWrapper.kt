/*
 * Adapts an IServiceNotificationResourceProvider to ServiceNotificationProviderBase by forwarding
 * the notification intent, the small and large icons and the color to the held provider on every
 * call, so each value is read fresh instead of cached.
 */
package com.ralvovio.connect

import android.app.PendingIntent
import android.content.Context

abstract class ServiceNotificationProviderWrapper protected constructor(context: Context, private val provider: IServiceNotificationResourceProvider) : ServiceNotificationProviderBase(context) {

    override fun getNotificationIntent(): PendingIntent {
        return provider.notificationIntent
    }

    override fun getNotificationSmallIcon(): Int {
        return provider.notificationSmallIcon
    }

    override fun getNotificationLargeIcon(): Int {
        return provider.notificationLargeIcon
    }

    override fun getNotificationColor(): Int {
        return provider.notificationColor
    }
}
