// Stand-in for the ShadowsocksR library's PingCallback: exactly one of the two is called per ping.
package com.bige0.shadowsocksr.network.ping

import com.bige0.shadowsocksr.database.Profile

abstract class PingCallback {
    abstract fun onSuccess(profile: Profile, elapsed: Long)

    abstract fun onFailed(profile: Profile)
}
