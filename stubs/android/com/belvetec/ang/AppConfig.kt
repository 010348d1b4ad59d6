// Stand-in for the v2ray engine library's AppConfig: broadcast actions and the message codes between UI and service.
package com.belvetec.ang

object AppConfig {
    const val BROADCAST_ACTION_ACTIVITY = "com.belvetec.ang.action.activity"
    const val BROADCAST_ACTION_SERVICE = "com.belvetec.ang.action.service"

    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
}
