/*
 * Each getter returns defValue when the key is absent, and each edit method stores one value with
 * apply, which updates memory at once and writes to disk in the background, so a read right after
 * an edit already sees the new value.
 */
package com.ralvovio.common.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvovio.common.AppKeeper;

/**
 * Typed values in the SharedPreferences file of the given name, through AppKeeper's context.
 */
public class SharePreferencePlus {

    private final String name;

    public SharePreferencePlus(String name) {
        this.name = name;
    }

    private SharedPreferences preferences() {
        // AppKeeper.init must have run before any call, since the context comes from it; the file
        // is looked up again on every call.
        return AppKeeper.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getIntValue(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public void editIntValue(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void editBooleanValue(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public long getLongValue(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    public void editLongValue(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public String getStringValue(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void editStringValue(String key, String value) {
        // A null value removes the key, so a later read returns defValue.
        preferences().edit().putString(key, value).apply();
    }
}
