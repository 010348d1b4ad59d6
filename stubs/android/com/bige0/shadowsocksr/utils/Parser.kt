// Stand-in for the ShadowsocksR library's link parser:
// ssr://base64(host:port:protocol:method:obfs:base64(password)/?obfsparam=..&protoparam=..&remarks=..&group=..)
package com.bige0.shadowsocksr.utils

import com.bige0.shadowsocksr.database.Profile

object Parser {
    private val link = Regex("ssr://([A-Za-z0-9_=+/-]+)")
    private val body = Regex("^(.+):(\\d+):([^:]*):([^:]+):([^:]*):([^:/]*)(/\\?(.*))?$")

    /** Every ssr link in data that parses, in order. */
    fun findAllSsr(data: String): List<Profile> = link.findAll(data).mapNotNull { parse(it.groupValues[1]) }.toList()

    private fun parse(encoded: String): Profile? {
        val m = body.find(Base64.decodeUrlSafe(encoded)) ?: return null
        val (host, port, protocol, method, obfs, password) = m.destructured
        val params = m.groupValues[8].split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to Base64.decodeUrlSafe(it.substringAfter("=")) }
        return Profile().apply {
            this.host = host.removePrefix("[").removeSuffix("]")
            remotePort = port.toInt()
            this.protocol = protocol
            this.method = method
            this.obfs = obfs
            this.password = Base64.decodeUrlSafe(password)
            obfs_param = params["obfsparam"] ?: ""
            protocol_param = params["protoparam"] ?: ""
            name = params["remarks"] ?: "$host:$port"
            url_group = params["group"] ?: ""
        }
    }
}
