/*
 * Backs AndroidX preference screens with an MMKV store, so settings UIs can read and write values
 * through the PreferenceDataStore interface. Each put writes through MMKV, calls apply, then
 * notifies every listener in a local set with the changed key. Booleans travel as "1"/"0" strings,
 * so boolean getters and setters must be used as a pair for a key. Extra getters without defaults
 * and nullable setters offer a shorter API, and a null value removes the key. The companion init
 * must run before any instance is built, because the constructor opens the MMKV instance at once.
 */
package com.ralvovio.common.data

import android.content.Context

import androidx.preference.PreferenceDataStore

import com.ralvovio.common.utils.Logs
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVLogLevel

/**
 * A null encrypt opens the store unencrypted, and multi picks between multi-process and
 * single-process mode.
 */
class MkvPreferenceDataStore(
    val id: String,
    encrypt: String? = null,
    multi: Boolean = true
) : PreferenceDataStore() {

    private val mmkv: MMKV = MMKV.mmkvWithID(
        id,
        if (multi) MMKV.MULTI_PROCESS_MODE else MMKV.SINGLE_PROCESS_MODE,
        encrypt
    )

    // Booleans are stored as "1"/"0" strings
    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        // The default is mapped to "1"/"0" first, so a missing key gives back defValue, while any
        // other stored string reads as false.
        return (mmkv.decodeString(key, if (defValue) "1" else "0") == "1").also {
            Logs._d(TAG, "$id boolean $key  $it")
        }
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return mmkv.decodeFloat(key, defValue).also {
            Logs._d(TAG, "$id float $key $it")
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        return mmkv.decodeInt(key, defValue).also {
            Logs._d(TAG, " $id int $key $it")
        }
    }

    override fun getLong(key: String, defValue: Long): Long {
        return mmkv.decodeLong(key, defValue).also {
            Logs._d(TAG, " $id long $key $it")
        }
    }

    override fun getString(key: String, defValue: String?): String? {
        return mmkv.decodeString(key, defValue).also {
            Logs._d(TAG, " $id string $key $it")
        }
    }

    override fun getStringSet(key: String, defValue: MutableSet<String>?): MutableSet<String>? {
        return mmkv.decodeStringSet(key, defValue).also {
            Logs._d(TAG, " $id stringSet $key $it")
        }
    }

    /**
     * A write and its listener call happen on the caller's thread, and listeners run only after
     * the value is written.
     */
    override fun putBoolean(key: String, value: Boolean) {
        mmkv.encode(key, if (value) "1" else "0")
        mmkv.apply()
        fireChangeListener(key)
    }

    override fun putFloat(key: String, value: Float) {
        mmkv.encode(key, value)
        mmkv.apply()
        fireChangeListener(key)
    }

    override fun putInt(key: String, value: Int) {
        mmkv.encode(key, value)
        mmkv.apply()
        fireChangeListener(key)
    }

    override fun putLong(key: String, value: Long) {
        mmkv.encode(key, value)
        mmkv.apply()
        fireChangeListener(key)
    }

    override fun putString(key: String, value: String?) {
        // A null value means "unset", so the key is deleted rather than stored, and no listener is
        // told.
        if (value == null) {
            remove(key)
        } else {
            mmkv.encode(key, value)
            mmkv.apply()
            fireChangeListener(key)
        }
    }

    override fun putStringSet(key: String, values: MutableSet<String>?) {
        if (values == null) {
            remove(key)
        } else {
            mmkv.encode(key, values)
            mmkv.apply()
            fireChangeListener(key)
        }
    }

    /**
     * Without a default, a missing key reads as false here and as zero or null in the getters
     * below.
     */
    fun getBoolean(key: String): Boolean {
        return mmkv.decodeString(key) == "1"
    }

    fun getFloat(key: String): Float {
        return mmkv.decodeFloat(key)
    }

    fun getInt(key: String): Int {
        return mmkv.decodeInt(key)
    }

    fun getLong(key: String): Long {
        return mmkv.decodeLong(key)
    }

    fun getString(key: String): String? {
        return mmkv.decodeString(key)
    }

    fun getStringSet(key: String): Set<String>? {
        return mmkv.decodeStringSet(key)
    }

    fun putBoolean(key: String, value: Boolean?) {
        if (value == null) {
            remove(key)
        } else {
            // The value is smart-cast to non-null here, so this resolves to the override and
            // listeners are notified.
            putBoolean(key, value)
        }
    }

    fun putFloat(key: String, value: Float?) {
        if (value == null) {
            remove(key)
        } else {
            putFloat(key, value)
        }
    }

    fun putInt(key: String, value: Int?) {
        if (value == null) {
            remove(key)
        } else {
            putLong(key, value.toLong())
        }
    }

    fun putLong(key: String, value: Long?) {
        if (value == null) {
            remove(key)
        } else {
            putLong(key, value)
        }
    }

    /**
     * Neither remove nor clear notifies listeners.
     */
    fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    fun clear() {
        mmkv.clear()
    }

    /**
     * This is a HashSet, so adding the same listener twice returns false and it is called once per
     * change.
     */
    private val listeners: MutableSet<OnPreferenceDataStoreChangeListener> = HashSet()

    companion object {
        const val TAG = "MMKV_P"
        fun init(context: Context) {
            // This must be called before any instance is constructed.
            MMKV.initialize(context)
            MMKV.setLogLevel(MMKVLogLevel.LevelDebug)
        }
    }

    init {
        // Dumps every stored key at construction, reading each value as a string with an empty
        // default.
        mmkv.allKeys()?.forEach {
            Logs._i(TAG, "foreach $it")
            Logs._i(TAG, "$id foreach $it ${mmkv.getString(it, "")}")
        }
    }

    private fun fireChangeListener(key: String) {
        for (listener in listeners) {
            listener.onPreferenceDataStoreChanged(this, key)
        }
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener): Boolean {
        return listeners.add(listener)
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener): Boolean {
        return listeners.remove(listener)
    }
}
