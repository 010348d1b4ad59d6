// Stand-in for the v2ray engine library's SpeedtestUtil: the delay test of a core configuration, measured here as
// the time of a TCP connect to the server of its first outbound.
package com.belvetec.ang.util

import android.content.Context
import com.google.gson.Gson
import java.net.InetSocketAddress
import java.net.Socket

object SpeedtestUtil {

    /** Blocks; the delay in ms, or -1 when the configuration has no server or the connect fails. */
    fun _realPing(context: Context, config: String): Long = try {
        val settings = Gson().fromJson(config, V2rayConfigUtil.V2rayConfig::class.java).outbounds[0].settings!!
        val (host, port) = settings.vnext?.get(0)?.let { it.address to it.port } ?: settings.servers!![0].let { it.address to it.port }
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1L
    }
}
