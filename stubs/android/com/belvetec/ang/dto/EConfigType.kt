// Stand-in for the v2ray engine library's EConfigType: the outbound protocols a server entry can use.
package com.belvetec.ang.dto

enum class EConfigType {
    VMESS,
    SHADOWSOCKS,
    VLESS,
    TROJAN
}
