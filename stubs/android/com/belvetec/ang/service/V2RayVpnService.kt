// Stand-in for the v2ray engine library's VPN service. It builds no tunnel: for the chosen server it reports start
// and stop to the UI (31 started, 32 failed, 41 stopped) and drives the app's notification provider
// (com.ralvovio.utils.Extension.serviceNotification) with the app's own traffic each second.
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.net.TrafficStats
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import com.belvetec.ang.AppConfig
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.MmkvManager
import com.ralvovio.utils.Extension

/**
 * This is a plain Service, not a VpnService. Starting it asks for no VPN permission and
 * establishes no interface, whereas the library's V2RayVpnService is a VpnService that sets up the
 * VPN interface.
 */
class V2RayVpnService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var remarks = ""
    private var tx = 0L
    private var rx = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (V2RayServiceManager.service != null) return START_STICKY
        val config = MmkvManager.selectedServer()
        if (config == null) {
            MessageUtil.sendMsg2UI(this, AppConfig.MSG_STATE_START_FAILURE, "")
            stopSelf()
            return START_NOT_STICKY
        }
        remarks = config.remarks
        V2RayServiceManager.service = this
        Extension.serviceNotification?.onCreate(this, remarks)
        Extension.serviceNotification?.onStateChanged(true, remarks, "")
        MessageUtil.sendMsg2UI(this, AppConfig.MSG_STATE_START_SUCCESS, "")
        tx = TrafficStats.getUidTxBytes(Process.myUid())
        rx = TrafficStats.getUidRxBytes(Process.myUid())
        handler.postDelayed(traffic, 1000)
        return START_STICKY
    }

    private val traffic = object : Runnable {
        override fun run() {
            val t = TrafficStats.getUidTxBytes(Process.myUid())
            val r = TrafficStats.getUidRxBytes(Process.myUid())
            Extension.serviceNotification?.onTrafficUpdated(null, t - tx, r - rx)
            tx = t
            rx = r
            handler.postDelayed(this, 1000)
        }
    }

    fun stop() {
        handler.removeCallbacks(traffic)
        V2RayServiceManager.service = null
        Extension.serviceNotification?.onStateChanged(false, remarks, "")
        MessageUtil.sendMsg2UI(this, AppConfig.MSG_STATE_STOP_SUCCESS, "")
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        if (V2RayServiceManager.service === this) stop()
        Extension.serviceNotification?.onDestroy()
        super.onDestroy()
    }
}
