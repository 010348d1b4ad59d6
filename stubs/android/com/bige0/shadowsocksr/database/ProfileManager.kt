// Stand-in for the ShadowsocksR library's ProfileManager: stored profiles (JSON in SharedPreferences) by id.
package com.bige0.shadowsocksr.database

import android.content.Context
import com.google.gson.Gson

class ProfileManager(context: Context) {
    private val prefs = context.getSharedPreferences("ssr_profiles", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** Stores profile under a new id, which it sets on profile. */
    fun createProfile(profile: Profile): Profile {
        profile.id = prefs.getInt("next_id", 1)
        prefs.edit().putInt("next_id", profile.id + 1).putString(profile.id.toString(), gson.toJson(profile)).commit()
        return profile
    }

    fun getProfile(id: Int): Profile? = prefs.getString(id.toString(), null)?.let { gson.fromJson(it, Profile::class.java) }

    fun delProfile(id: Int): Boolean {
        val stored = prefs.contains(id.toString())
        prefs.edit().remove(id.toString()).commit()
        return stored
    }
}
