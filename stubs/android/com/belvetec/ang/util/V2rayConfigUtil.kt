// Stand-in for the v2ray engine library's V2rayConfigUtil: the core configuration (JSON) for one server.
package com.belvetec.ang.util

import android.content.Context
import com.belvetec.ang.dto.ServerConfig
import com.google.gson.Gson

object V2rayConfigUtil {

    class Result(val content: String)

    /** The part of the core configuration the stand-in engine reads: the server's outbound. */
    class V2rayConfig(var outbounds: List<ServerConfig.OutboundBean> = emptyList())

    fun getV2rayConfig(context: Context, config: ServerConfig): Result {
        val outbound = config.outboundBean ?: return Result("")
        return Result(Gson().toJson(V2rayConfig(listOf(outbound))))
    }
}
