// Stand-in for the ShadowsocksR library's VPN service. It builds no tunnel: use(id) reports connecting and connected
// for the stored profile, use(-1) stopping and stopped, through the bound callbacks, and it drives the app's
// notification provider (Extension) with the app's own traffic each second.
package com.bige0.shadowsocksr

import android.app.Service
import android.content.Intent
import android.net.TrafficStats
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import com.bige0.shadowsocksr.aidl.IShadowsocksService
import com.bige0.shadowsocksr.aidl.IShadowsocksServiceCallback
import com.bige0.shadowsocksr.database.Profile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * This is a plain Service, not a VpnService. use() therefore needs no VPN permission and routes no
 * traffic, whereas the library's ShadowsocksVpnService is a VpnService that establishes the VPN
 * interface.
 */
class ShadowsocksVpnService : Service() {
    private val callbacks = CopyOnWriteArrayList<IShadowsocksServiceCallback>()
    private val handler = Handler(Looper.getMainLooper())
    private var state = 0
    private var profile: Profile? = null
    private var tx = 0L
    private var rx = 0L
    private var txTotal = 0L
    private var rxTotal = 0L

    private val binder = object : Binder(), IShadowsocksService {
        override fun asBinder(): IBinder = this
        override fun getState(): Int = this@ShadowsocksVpnService.state
        override fun use(profileId: Int): Unit = if (profileId < 0) stopRunner() else startRunner(profileId)
        override fun registerCallback(cb: IShadowsocksServiceCallback) {
            callbacks.add(cb)
        }

        override fun unregisterCallback(cb: IShadowsocksServiceCallback) {
            callbacks.remove(cb)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private fun changeState(s: Int, msg: String? = null) {
        state = s
        val name = profile?.name ?: ""
        callbacks.forEach { it.stateChanged(s, name, msg) }
        Extension.getServiceNotification()?.onStateChanged(s, name, msg ?: "")
    }

    private fun startRunner(id: Int) {
        if (profile != null) stopRunner()
        val p = ShadowsocksApplication.app.profileManager.getProfile(id)
        profile = p
        changeState(1)
        if (p == null) {
            changeState(4, "no profile $id")
            return
        }
        startService(Intent(this, ShadowsocksVpnService::class.java))
        Extension.getServiceNotification()?.onCreate(this, p.name)
        changeState(2)
        tx = TrafficStats.getUidTxBytes(Process.myUid())
        rx = TrafficStats.getUidRxBytes(Process.myUid())
        txTotal = 0
        rxTotal = 0
        handler.postDelayed(traffic, 1000)
    }

    private val traffic = object : Runnable {
        override fun run() {
            val t = TrafficStats.getUidTxBytes(Process.myUid())
            val r = TrafficStats.getUidRxBytes(Process.myUid())
            txTotal += t - tx
            rxTotal += r - rx
            callbacks.forEach { it.trafficUpdated(t - tx, r - rx, txTotal, rxTotal) }
            Extension.getServiceNotification()?.onTrafficUpdated(t - tx, r - rx, txTotal, rxTotal)
            tx = t
            rx = r
            handler.postDelayed(this, 1000)
        }
    }

    private fun stopRunner() {
        changeState(3)
        handler.removeCallbacks(traffic)
        changeState(4)
        profile = null
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        if (profile != null) stopRunner()
        Extension.getServiceNotification()?.onDestroy()
        super.onDestroy()
    }
}
