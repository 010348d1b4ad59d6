// Stand-in for the v2ray engine library's MmkvManager: the stored servers (guid -> ServerConfig as JSON, in MMKV)
// and the guid chosen for the next start.
package com.belvetec.ang.util

import com.belvetec.ang.dto.ServerConfig
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID

object MmkvManager {
    private const val KEY_SERVERS = "ANG_CONFIGS"
    private const val KEY_SELECTED = "SELECTED_SERVER"
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE, null) }
    private val serverStorage by lazy { MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE, null) }
    private val gson = Gson()

    /** The guids in the order they were stored. */
    fun decodeServerList(): MutableList<String> =
        mainStorage.decodeString(KEY_SERVERS)?.let { gson.fromJson(it, Array<String>::class.java)?.toMutableList() } ?: mutableListOf()

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverStorage.decodeString(guid)?.let { gson.fromJson(it, ServerConfig::class.java) }

    /** Stores config under guid, or under a new guid when guid is blank; returns the guid. */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        serverStorage.encode(key, gson.toJson(config))
        val list = decodeServerList()
        if (!list.contains(key)) {
            list.add(key)
            mainStorage.encode(KEY_SERVERS, gson.toJson(list))
        }
        return key
    }

    fun choose(guid: String) {
        mainStorage.encode(KEY_SELECTED, guid)
    }

    /** The chosen server, or null when none is chosen or it was removed. */
    fun selectedServer(): ServerConfig? = mainStorage.decodeString(KEY_SELECTED)?.let { decodeServerConfig(it) }

    fun clearServers() {
        serverStorage.clear()
        mainStorage.removeValueForKey(KEY_SERVERS)
    }
}
