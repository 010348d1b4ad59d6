package com.ralvovio.common.data

import android.app.Application
import androidx.preference.PreferenceDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Settings kept by MkvPreferenceDataStore (on the MMKV stand-in) read back the same from a new store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MkvPreferenceDataStoreTest {

    @Before
    fun init() {
        MkvPreferenceDataStore.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun settingsReadBackFromANewStore() {
        MkvPreferenceDataStore("s").apply {
            putString("name", "line 1")
            putBoolean("ipv6", true)
            putBoolean("udp", false)
            putInt("port", 1080)
            putLong("time", 1_700_000_000_000L)
            putFloat("ratio", 0.5f)
            putStringSet("apps", mutableSetOf("a", "b"))
        }
        MkvPreferenceDataStore("s").apply {
            assertEquals("line 1", getString("name", "x"))
            assertTrue(getBoolean("ipv6", false))
            assertFalse(getBoolean("udp", true))
            assertEquals(1080, getInt("port", 0))
            assertEquals(1_700_000_000_000L, getLong("time", 0L))
            assertEquals(0.5f, getFloat("ratio", 0f), 0f)
            assertEquals(setOf("a", "b"), getStringSet("apps", null))
        }
    }

    @Test
    fun absentKeysGiveTheirDefaults() {
        MkvPreferenceDataStore("s").apply {
            assertEquals("d", getString("none", "d"))
            assertTrue(getBoolean("none", true))
            assertFalse(getBoolean("none", false))
            assertEquals(7, getInt("none", 7))
            assertEquals(8L, getLong("none", 8L))
            assertEquals(setOf("d"), getStringSet("none", mutableSetOf("d")))
            // the forms without a default
            assertFalse(getBoolean("none"))
            assertNull(getString("none"))
            assertEquals(0, getInt("none"))
        }
    }

    @Test
    fun storesAreSeparatedById() {
        MkvPreferenceDataStore("a").putString("k", "in a")
        assertNull(MkvPreferenceDataStore("b").getString("k"))
    }

    @Test
    fun nullableIntIsWrittenAsLongAndReadsBackAsInt() {
        MkvPreferenceDataStore("s").putInt("target", 5 as Int?)
        MkvPreferenceDataStore("s").apply {
            assertEquals(5, getInt("target"))
            assertEquals(5L, getLong("target"))
        }
    }

    @Test
    fun booleansAreKeptAsOneAndZeroStrings() {
        val store = MkvPreferenceDataStore("s")
        store.putBoolean("b", true)
        assertEquals("1", store.getString("b"))
        store.putString("c", "yes")
        assertFalse(store.getBoolean("c", true))
    }

    @Test
    fun nullValuesRemoveTheKey() {
        val store = MkvPreferenceDataStore("s")
        store.putString("k", "v")
        store.putStringSet("set", mutableSetOf("v"))
        store.putLong("n", 3L)
        store.putString("k", null)
        store.putStringSet("set", null)
        store.putLong("n", null as Long?)
        assertNull(store.getString("k"))
        assertNull(store.getStringSet("set"))
        assertEquals(-1L, store.getLong("n", -1L))
    }

    @Test
    fun listenersHearPutsOnceButNotRemovals() {
        val store = MkvPreferenceDataStore("s")
        val heard = mutableListOf<String>()
        val listener = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
                heard += key + "=" + (store as MkvPreferenceDataStore).getString(key)
            }
        }
        assertTrue(store.registerChangeListener(listener))
        assertFalse(store.registerChangeListener(listener))
        store.putString("k", "v")
        store.remove("k")
        store.putString("k", null)
        store.clear()
        assertTrue(store.unregisterChangeListener(listener))
        store.putString("k", "w")
        assertEquals(listOf("k=v"), heard)
    }
}
