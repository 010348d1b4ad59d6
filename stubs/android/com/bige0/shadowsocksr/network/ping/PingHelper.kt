// Stand-in for the ShadowsocksR library's PingHelper: the delay of a profile, measured here as the time of a TCP
// connect to its server, on a thread of its own.
package com.bige0.shadowsocksr.network.ping

import android.content.Context
import com.bige0.shadowsocksr.database.Profile
import java.net.InetSocketAddress
import java.net.Socket

class PingHelper private constructor() {

    fun ping(context: Context, profile: Profile, callback: PingCallback) {
        Thread {
            val elapsed = try {
                val start = System.nanoTime()
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), 3000) }
                (System.nanoTime() - start) / 1_000_000
            } catch (e: Exception) {
                -1L
            }
            if (elapsed >= 0) callback.onSuccess(profile, elapsed) else callback.onFailed(profile)
        }.start()
    }

    companion object {
        private val helper = PingHelper()

        fun instance() = helper
    }
}
