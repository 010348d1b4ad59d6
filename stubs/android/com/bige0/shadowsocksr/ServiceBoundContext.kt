// Stand-in for the ShadowsocksR library's ServiceBoundContext: binds the VPN service, keeps its interface in
// bgService and registers the caller's callback with it.
package com.bige0.shadowsocksr

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.bige0.shadowsocksr.aidl.IShadowsocksService
import com.bige0.shadowsocksr.aidl.IShadowsocksServiceCallback

abstract class ServiceBoundContext(base: Context) : ContextWrapper(base), IBinder.DeathRecipient {
    var bgService: IShadowsocksService? = null
        private set
    private var binder: IBinder? = null
    private var callback: IShadowsocksServiceCallback.Stub? = null
    private var registered = false
    private var connection: ServiceConnection? = null

    protected open fun onServiceConnected() {}

    protected open fun onServiceDisconnected() {}

    override fun binderDied() {}

    fun registerCallback() {
        val service = bgService
        if (!registered && service != null && callback != null) {
            service.registerCallback(callback)
            registered = true
        }
    }

    fun unregisterCallback() {
        if (registered) bgService?.unregisterCallback(callback)
        registered = false
    }

    fun attachService(callback: IShadowsocksServiceCallback.Stub) {
        this.callback = callback
        if (connection != null) return
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                binder = service
                service?.linkToDeath(this@ServiceBoundContext, 0)
                // The stand-in service lives in this process, so its binder is the interface itself.
                bgService = service as? IShadowsocksService
                registerCallback()
                this@ServiceBoundContext.onServiceConnected()
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                unregisterCallback()
                bgService = null
                binder = null
                this@ServiceBoundContext.onServiceDisconnected()
            }
        }
        connection = conn
        bindService(Intent(this, ShadowsocksVpnService::class.java), conn, Context.BIND_AUTO_CREATE)
    }

    fun detachService() {
        unregisterCallback()
        callback = null
        connection?.let { unbindService(it) }
        connection = null
        binder?.unlinkToDeath(this, 0)
        binder = null
        bgService = null
    }
}
