// Stand-in for the v2ray engine library's MessageUtil: UI and service talk by broadcasts within this package,
// int extra "key" (the message code) and string extra "content".
package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import com.belvetec.ang.AppConfig
import com.belvetec.ang.service.V2RayServiceManager

object MessageUtil {

    fun sendMsg2Service(context: Context, what: Int, content: String) {
        V2RayServiceManager.listen(context)
        send(context, AppConfig.BROADCAST_ACTION_SERVICE, what, content)
    }

    fun sendMsg2UI(context: Context, what: Int, content: String) {
        send(context, AppConfig.BROADCAST_ACTION_ACTIVITY, what, content)
    }

    private fun send(context: Context, action: String, what: Int, content: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra("key", what).putExtra("content", content))
    }
}
