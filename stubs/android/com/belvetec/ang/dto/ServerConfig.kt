// Stand-in for the v2ray engine library's ServerConfig: one stored server (its outbound), plain enough for a Gson
// round trip (every property has a default, so Gson builds it through the no-argument constructor).
package com.belvetec.ang.dto

class ServerConfig(
    var configType: EConfigType = EConfigType.VMESS,
    var remarks: String = "",
    var outboundBean: OutboundBean? = null
) {
    companion object {
        /** vmess and vless keep the server in vnext[0] with one user; shadowsocks and trojan in servers[0]. */
        fun create(configType: EConfigType): ServerConfig {
            val settings = when (configType) {
                EConfigType.VMESS, EConfigType.VLESS -> OutSettingsBean(vnext = listOf(VnextBean()))
                else -> OutSettingsBean(servers = listOf(ServersBean()))
            }
            return ServerConfig(configType, outboundBean = OutboundBean(settings, StreamSettingsBean()))
        }
    }

    class OutboundBean(var settings: OutSettingsBean? = null, var streamSettings: StreamSettingsBean? = null)

    class OutSettingsBean(var vnext: List<VnextBean>? = null, var servers: List<ServersBean>? = null)

    class VnextBean(var address: String = "", var port: Int = 443, var users: List<UsersBean> = listOf(UsersBean()))

    class UsersBean(var id: String = "", var alterId: Int = 0, var security: String = "auto", var flow: String = "", var encryption: String = "")

    class ServersBean(var address: String = "", var port: Int = 443, var password: String = "", var method: String = "")

    class StreamSettingsBean(
        var network: String = "tcp", var headerType: String = "", var host: String = "", var path: String = "",
        var seed: String = "", var quicSecurity: String = "", var key: String = "",
        var security: String = "", var allowInsecure: Boolean = false, var serverName: String = ""
    ) {
        /** Sets the transport; returns the name TLS should use by default (the request host for ws and h2). */
        fun populateTransportSettings(
            transport: String, headerType: String, host: String, path: String, seed: String, quicSecurity: String, key: String
        ): String {
            network = transport.ifEmpty { "tcp" }
            this.headerType = headerType
            this.host = host
            this.path = path
            this.seed = seed
            this.quicSecurity = quicSecurity
            this.key = key
            return if (network == "ws" || network == "h2") host else ""
        }

        fun populateTlsSettings(security: String, allowInsecure: Boolean, sni: String) {
            this.security = security
            this.allowInsecure = allowInsecure
            serverName = sni
        }
    }
}
