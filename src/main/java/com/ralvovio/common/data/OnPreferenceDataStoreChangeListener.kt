package com.ralvovio.common.data

import androidx.preference.PreferenceDataStore

/**
 * Called after a put on MkvPreferenceDataStore. Removals and clear() do not call it.
 */
interface OnPreferenceDataStoreChangeListener {
    /**
     * Called when a value in the data store changes.
     *
     * @param store The data store that holds the values
     * @param key   The name of the value that has changed
     */
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
