// Stand-in for the v2ray engine library's AngConfigManager: turns share links (vmess, vless, ss, trojan; one a line)
// into stored servers. Other links are skipped.
package com.belvetec.ang.util

import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ServerConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLDecoder

object AngConfigManager {

    /** Stores each link it understands; returns how many were stored. */
    fun importBatchConfig(servers: String?, subid: String): Int {
        var count = 0
        servers?.lines()?.forEach { link ->
            val config = try {
                parse(link.trim())
            } catch (e: Exception) {
                null
            }
            if (config != null) {
                // The subid argument is ignored here: each server is stored under a new guid with
                // no subscription id recorded, whereas the library's importer tags imported
                // servers with the subscription they came from.
                MmkvManager.encodeServerConfig("", config)
                count++
            }
        }
        return count
    }

    private fun parse(link: String): ServerConfig? = when {
        link.startsWith("vmess://") -> vmess(JsonParser.parseString(Utils.decode(link.substring(8))).asJsonObject)
        link.startsWith("vless://") -> fromUri(EConfigType.VLESS, URI(link))
        link.startsWith("trojan://") -> fromUri(EConfigType.TROJAN, URI(link))
        link.startsWith("ss://") -> shadowsocks(link.substring(5))
        else -> null
    }

    private fun vmess(json: JsonObject): ServerConfig {
        fun s(key: String) = json.get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
        val config = ServerConfig.create(EConfigType.VMESS)
        config.remarks = s("ps")
        config.outboundBean?.settings?.vnext?.get(0)?.let { vnext ->
            vnext.address = s("add")
            vnext.port = s("port").toInt()
            vnext.users[0].id = s("id")
            vnext.users[0].alterId = s("aid").toIntOrNull() ?: 0
            vnext.users[0].security = s("scy").ifEmpty { "auto" }
        }
        config.outboundBean?.streamSettings?.let {
            val sni = it.populateTransportSettings(s("net"), s("type"), s("host"), s("path"), s("path"), s("host"), s("path"))
            it.populateTlsSettings(s("tls"), false, s("sni").ifEmpty { sni })
        }
        return config
    }

    /** vless://id@host:port?query#remarks and trojan://password@host:port?query#remarks */
    private fun fromUri(type: EConfigType, uri: URI): ServerConfig {
        val query = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }
        val config = ServerConfig.create(type)
        config.remarks = decode(uri.rawFragment ?: "")
        val user = decode(uri.rawUserInfo ?: "")
        val host = uri.host.removePrefix("[").removeSuffix("]")
        config.outboundBean?.settings?.vnext?.get(0)?.let { vnext ->
            vnext.address = host
            vnext.port = uri.port
            vnext.users[0].id = user
            vnext.users[0].flow = query["flow"] ?: ""
            vnext.users[0].encryption = query["encryption"] ?: "none"
        }
        config.outboundBean?.settings?.servers?.get(0)?.let { server ->
            server.address = host
            server.port = uri.port
            server.password = user
        }
        config.outboundBean?.streamSettings?.let {
            val sni = it.populateTransportSettings(query["type"] ?: "tcp", query["headerType"] ?: "", query["host"] ?: "",
                query["path"] ?: "", query["seed"] ?: "", query["quicSecurity"] ?: "", query["key"] ?: "")
            val security = query["security"] ?: if (type == EConfigType.TROJAN) "tls" else ""
            it.populateTlsSettings(security, query["allowInsecure"] == "1", query["sni"] ?: sni)
        }
        return config
    }

    /** ss://base64(method:password)@host:port#remarks, or the older ss://base64(method:password@host:port)#remarks */
    private fun shadowsocks(body: String): ServerConfig {
        val remarks = decode(body.substringAfter("#", ""))
        var main = body.substringBefore("#").substringBefore("/?").substringBefore("?")
        if (!main.contains("@")) main = Utils.decode(main)
        val user = main.substringBeforeLast("@").let { if (it.contains(":")) decode(it) else Utils.decode(it) }
        val address = main.substringAfterLast("@")
        val config = ServerConfig.create(EConfigType.SHADOWSOCKS)
        config.remarks = remarks
        config.outboundBean?.settings?.servers?.get(0)?.let { server ->
            server.address = address.substringBeforeLast(":").removePrefix("[").removeSuffix("]")
            server.port = address.substringAfterLast(":").toInt()
            server.method = user.substringBefore(":")
            server.password = user.substringAfter(":")
        }
        return config
    }

    private fun decode(text: String): String = URLDecoder.decode(text, "UTF-8")
}
