// Stand-in for the v2ray engine library's V2RayServiceManager: starts the VPN service and answers the UI's messages
// (1 register: reply 11 running or 12 not running; 4 stop).
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.MessageUtil

object V2RayServiceManager {
    /** The running service, null when stopped. */
    internal var service: V2RayVpnService? = null
    private var listening: Context? = null

    /** Starts the VPN service with the server chosen in MmkvManager. */
    fun startV2Ray(context: Context) {
        listen(context)
        val intent = Intent(context, V2RayVpnService::class.java)
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
    }

    /** Registers the service side of the messages once per application. */
    internal fun listen(context: Context) {
        val app = context.applicationContext
        if (listening !== app) {
            val filter = IntentFilter(AppConfig.BROADCAST_ACTION_SERVICE)
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else app.registerReceiver(receiver, filter)
            listening = app
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("key", 0)) {
                AppConfig.MSG_REGISTER_CLIENT -> MessageUtil.sendMsg2UI(context,
                    if (service != null) AppConfig.MSG_STATE_RUNNING else AppConfig.MSG_STATE_NOT_RUNNING, "")
                AppConfig.MSG_STATE_STOP -> service?.stop()
            }
        }
    }
}
