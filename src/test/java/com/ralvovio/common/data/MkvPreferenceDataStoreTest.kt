/*
 * Before each test, init is handed the Robolectric application. Each test then builds a store
 * named "s" and checks what the store's API returns.
 */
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
 * MkvPreferenceDataStore's own rules: booleans as "1"/"0" strings, null values removing the key, change listeners.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MkvPreferenceDataStoreTest {

    @Before
    fun init() {
        MkvPreferenceDataStore.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun booleansAreKeptAsOneAndZeroStrings() {
        val store = MkvPreferenceDataStore("s")
        store.putBoolean("b", true)
        assertEquals("1", store.getString("b"))
        store.putString("c", "yes")
        // Only "1" reads as true. "yes" is present, so it gives false even with the default true.
        assertFalse(store.getBoolean("c", true))
        // an absent key gives the default, or false without one
        assertTrue(store.getBoolean("none", true))
        assertFalse(store.getBoolean("none"))
    }

    @Test
    fun nullValuesRemoveTheKey() {
        val store = MkvPreferenceDataStore("s")
        store.putString("k", "v")
        store.putStringSet("set", mutableSetOf("v"))
        store.putLong("n", 3L)
        store.putString("k", null)
        store.putStringSet("set", null)
        // The cast selects the nullable Long overload, so null removes the key.
        store.putLong("n", null as Long?)
        assertNull(store.getString("k"))
        assertNull(store.getStringSet("set"))
        // The removed long gives back the supplied default, -1.
        assertEquals(-1L, store.getLong("n", -1L))
    }

    @Test
    fun listenersHearPutsOnceButNotRemovals() {
        val store = MkvPreferenceDataStore("s")
        val heard = mutableListOf<String>()
        val listener = object : OnPreferenceDataStoreChangeListener {
            override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
                // Reading inside the callback sees the new value, so the notice comes after the
                // write.
                heard += key + "=" + (store as MkvPreferenceDataStore).getString(key)
            }
        }
        assertTrue(store.registerChangeListener(listener))
        // Registering the same listener again returns false and adds no second copy.
        assertFalse(store.registerChangeListener(listener))
        store.putString("k", "v")
        store.remove("k")
        store.putString("k", null)
        store.clear()
        assertTrue(store.unregisterChangeListener(listener))
        store.putString("k", "w")
        // Only the first put was heard. remove, the null put and clear are silent, and the put
        // after unregistering reaches no one.
        assertEquals(listOf("k=v"), heard)
    }
}
