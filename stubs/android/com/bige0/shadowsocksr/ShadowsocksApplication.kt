// Stand-in for the ShadowsocksR library's application object: the profiles and the id of the profile to start.
package com.bige0.shadowsocksr

import android.app.Application
import android.content.Context
import com.bige0.shadowsocksr.database.ProfileManager

class ShadowsocksApplication private constructor(context: Application) {
    private val prefs = context.getSharedPreferences("ssr_settings", Context.MODE_PRIVATE)
    val profileManager = ProfileManager(context)

    fun profileId(): Int = prefs.getInt("profileId", -1)

    fun profileId(id: Int) {
        prefs.edit().putInt("profileId", id).commit()
    }

    /** The library refreshes its remote settings here; the stand-in has none. */
    fun refreshContainerHolder() {}

    /** The library cleans up the native processes of a dead service here; the stand-in runs none. */
    fun crashRecovery() {}

    companion object {
        lateinit var app: ShadowsocksApplication

        fun init(context: Application) {
            app = ShadowsocksApplication(context)
        }
    }
}
