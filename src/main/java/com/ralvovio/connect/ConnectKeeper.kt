/*
 * Keeps the selected line, connection timing and current VPN state for the connect module. The
 * selected line is saved as JSON, encrypted with SecretHelper, under an MD5-hashed key in the
 * "_connect_keeper" store. The full list of lines comes from LineDatabase instead. onStateChanged
 * records the new state and broadcasts RxBus events for listeners.
 */
package com.ralvovio.connect

import android.content.Context
import android.os.SystemClock
import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.common.encode.MD5
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.JsonParser
import com.ralvovio.utils.secret.SecretHelper

internal object ConnectKeeper {
    private val mDataStore = MkvPreferenceDataStore("_connect_keeper")
    /**
     * Held only in memory, so it is back to Idle after a process restart. Only onStateChanged
     * updates it.
     */
    var state: State = State.Idle

    private const val KEY_LINE = "_line"
    private const val KEY_LINE_NAME = "_name"
    private const val KEY_LINE_ID = "_id"
    private const val KEY_LINE_DISPLAY_NAME = "_displayName"
    private const val KEY_LINE_HOST = "_host"
    private const val KEY_LINE_VIP = "_vip"
    private const val KEY_DIRECT_ROUTING = "_dr"
    private const val KEY_LINE_TYPE = "_type"

    val lineId: Long?
        get() = line?.id

    /**
     * Every read decrypts and parses the JSON again, so lineId and lineName each reload the whole
     * line.
     */
    var line: Line?
        get() {
            val json = getString(KEY_LINE)
            return JsonParser.parseObject(json, Line::class.java)
        }
        set(line) {
            val json = JsonParser.toJson(line)
            setString(KEY_LINE, json)
        }

    val lineName: String?
        get() = line?.name

    val lines: List<Line>
        get() {
            return LineDatabase.lineDao.getAll()
        }

    fun insertLine(line: Line) {
        LineDatabase.lineDao.insert(line)
    }

    fun clearLine() {
        LineDatabase.lineDao.clear()
    }

    /**
     * In-memory counter that goes up once for each Connected state.
     */
    var connectedCount = 0
    /**
     * Holds a SystemClock.elapsedRealtime value, and -1 means no recorded connection. That clock
     * restarts at boot, so compare it only with readings from the same boot.
     */
    var connectedTime: Long
        get() = getLong("last_conn", -1L)
        set(time) = setLong("last_conn", time)

    fun updateConnectTime() {
        connectedTime = SystemClock.elapsedRealtime()
    }

    fun resetConnectTime() {
        connectedTime = -1L
    }

    /**
     * Hashing gives the same stored key for the same name, so matching get and set calls find the
     * same entry.
     */
    private fun key(key: String): String {
        return MD5.encode(key)
    }

    /**
     * Must use decryptNew to match the encryptNew call in setString.
     */
    private fun getString(key: String): String? {
        val k = key(key)
        val encrypt = mDataStore.getString(k)
        return SecretHelper.getInstance().decryptNew(encrypt)
    }

    private fun setString(key: String, data: String) {
        val k = key(key)
        val encrypt = SecretHelper.getInstance().encryptNew(data)
        mDataStore.putString(k, encrypt)
    }

    /**
     * Ints are hashed by key but stored unencrypted, unlike strings.
     */
    private fun getInt(key: String): Int {
        val k = key(key)
        return mDataStore.getInt(k)
    }

    private fun setInt(key: String, data: Int) {
        val k = key(key)
        mDataStore.putInt(k, data)
    }

    private fun getLong(key: String, def: Long = 0L): Long {
        val k = key(key)
        return mDataStore.getLong(k, def)
    }

    private fun setLong(key: String, data: Long?) {
        val k = key(key)
        mDataStore.putLong(k, data)
    }

    fun onStateChanged(context: Context, state: State, msg: String) {
        // The state is set before posting, so subscribers that read ConnectKeeper.state see the
        // new value.
        this.state = state
        RxBus.get().post("vpn_state_changed", state)
        when (state) {
            State.Connected -> {
                //连接成功
                connectedCount++
                RxBus.get().post("vpn_connected", "success")
            }
            State.Stopped -> {
                // A non-empty msg marks the stop as a failure; an empty msg is a normal stop and
                // sends no failure event.
                if (!FieldUtils.isEmpty(msg)) {
                    RxBus.get().post("vpn_connect_failed", context.getString(R.string.error_connect_vpn))
                }
            }
            else -> {

            }
        }
    }

    /**
     * Wipes only the "_connect_keeper" store. Lines in LineDatabase, the in-memory state and
     * connectedCount stay as they are.
     */
    fun clear() {
        mDataStore.clear()
    }
}
