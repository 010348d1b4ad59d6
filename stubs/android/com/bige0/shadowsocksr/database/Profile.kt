// Stand-in for the ShadowsocksR library's Profile: one server with the tunnel's settings.
package com.bige0.shadowsocksr.database

class Profile {
    var id = 0
    var name = ""
    var url_group = ""
    var host = ""
    var remotePort = 8388
    var localPort = 1080
    var password = ""
    var method = "aes-256-cfb"
    var protocol = "origin"
    var protocol_param = ""
    var obfs = "plain"
    var obfs_param = ""
    var route = "all"
    var proxyApps = false
    var bypass = false
    var individual = ""
    var ipv6 = false
    var udpdns = false
}
