/*
 * Extends the base startup by building the merged connection provider, giving it the notification
 * colour, icons and tap intent, and registering it with ConnectManagerProxy. The BuildConfig debug
 * flag is then passed to AppKeeper.
 */
package com.ralvovio.demo

import android.app.PendingIntent
import android.content.Intent
import com.ralvovio.common.AppKeeper
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.IServiceNotificationResourceProvider

class MergeApplication : BaseApplication() {

    private var providerImpl: ConnectProviderMergeImpl? = null
    /**
     * Supplies what the connection service's notification shows; tapping it opens
     * PageRouter.mainClass() with FLAG_ACTIVITY_REORDER_TO_FRONT, bringing an existing instance
     * forward.
     */
    private var notificationProvider: IServiceNotificationResourceProvider = object : IServiceNotificationResourceProvider {

        override fun getNotificationColor(): Int {
            return AppKeeper.getInstance().context.resources.getColor(R.color.colorPrimary)
        }

        override fun getNotificationIntent(): PendingIntent {
            return PendingIntent.getActivity(this@MergeApplication, 0, Intent(this@MergeApplication, PageRouter.mainClass()).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0)
        }

        override fun getNotificationLargeIcon(): Int {
            return R.drawable.ic_logo_notification
        }

        override fun getNotificationSmallIcon(): Int {
            return R.drawable.ic_logo_notification
        }
    }

    /**
     * super.onCreate() runs first, so the base helpers are initialised before the connect manager
     * is set up.
     */
    override fun onCreate() {
        super.onCreate()
        initConnectManager()
        AppKeeper.getInstance().debug(BuildConfig.DEBUGGABLE)
    }

    private fun initConnectManager() {
        providerImpl = ConnectProviderMergeImpl()
        providerImpl?.initService(this, PageRouter.mainClass().kotlin)
        providerImpl?.setServiceNotificationResourceProvider(notificationProvider)
        ConnectManagerProxy.init(providerImpl!!)
    }
}
