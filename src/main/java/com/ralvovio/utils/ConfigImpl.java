/*
 * Implements the DPreference interface over an MkvPreferenceDataStore named "_v2". Keys passed to
 * the interface methods are replaced by their MD5 hash before any lookup. String values are
 * encrypted with SecretHelper on write and decrypted on read, while booleans and string sets are
 * stored as given. The ordered-set pair instead stores a comma-joined string under the plain key.
 * The decode/encode methods are aliases that route into the interface methods.
 */
package com.ralvovio.utils;

import android.text.TextUtils;

import com.ralvovio.common.data.MkvPreferenceDataStore;
import com.ralvovio.common.utils.FieldUtils;
import com.ralvovio.utils.secret.MD5;
import com.ralvovio.utils.secret.SecretHelper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.dozen.dpreference.DPreference;

/**
 * @Desc config data
 */
public class ConfigImpl implements DPreference {

    private static final String TAG = "ConfigImpl";

    private static final boolean ENCODE = true;

    private static ConfigImpl config;

    /**
     * Created on first use; the constructor is private, so every caller shares this one data
     * store.
     */
    public static ConfigImpl getInstance() {
        if (config == null) {
            config = new ConfigImpl();
        }
        return config;
    }

    private MkvPreferenceDataStore mDataStore;

    private ConfigImpl() {
        mDataStore = new MkvPreferenceDataStore("_v2", null, ENCODE);
    }

    @Override
    public boolean getPrefBoolean(String key, boolean defaultValue) {
        return mDataStore.getBoolean(key(key), defaultValue);
    }

    @Override
    public void setPrefBoolean(String key, boolean value) {
        mDataStore.putBoolean(key(key), value);
    }

    @Override
    public Set<String> getPrefStringSet(String key, Set<String> defaultValue) {
        return mDataStore.getStringSet(key(key), defaultValue);
    }

    @Override
    public void setPrefStringSet(String key, Set<String> value) {
        mDataStore.putStringSet(key(key), value);
    }

    @Override
    public int getPrefInt(String key, int defaultValue) {
        return 0;
    }

    @Override
    public void setPrefInt(String key, int value) {
    }

    @Override
    public long getPrefLong(String key, long defaultValue) {
        return 0;
    }

    @Override
    public void setPrefLong(String key, long value) {
    }

    /**
     * Reads with an empty default, decrypts, and then FieldUtils.noEmpty returns defaultValue
     * whenever the decrypted text is empty.
     */
    @Override
    public String getPrefString(String key, String defaultValue) {
        String value = decodeValue(mDataStore.getString(key(key), ""));
        return FieldUtils.noEmpty(value, defaultValue);
    }

    @Override
    public void setPrefString(String key, String value) {
        // Must stay paired with getPrefString: a value written here is encrypted, so reading it
        // straight from the store gives ciphertext.
        mDataStore.putString(key(key), encodeValue(value));
    }

    /**
     * Joins entries in insertion order and drops the trailing comma, e.g. {"a","b"} becomes "a,b".
     * The key is not hashed and the value is not encrypted. Entries must not contain commas,
     * because "x,y" would read back as two entries.
     */
    public void setPrefStringOrderedSet(String key, LinkedHashSet<String> value) {
        StringBuilder builder = new StringBuilder();
        for (String entry : value) {
            builder.append(entry).append(",");
        }
        String joined = builder.toString();
        if (joined.endsWith(",")) {
            joined = joined.substring(0, joined.length() - 1);
        }
        mDataStore.putString(key, joined);
    }

    /**
     * An empty or missing string returns defaultValue. Otherwise, splitting on commas and loading
     * a LinkedHashSet keeps the stored order and collapses repeated entries.
     */
    public LinkedHashSet<String> getPrefStringOrderedSet(String key, LinkedHashSet<String> defaultValue) {
        String joined = mDataStore.getString(key, "");
        if (!TextUtils.isEmpty(joined)) {
            List<String> list = Arrays.asList(joined.split(","));
            return new LinkedHashSet<>(list);
        } else {
            return defaultValue;
        }
    }

    @Override
    public void removePreference(String key) {
        mDataStore.remove(key(key));
    }

    /**
     * Every interface method goes through this hash, so the store never holds the plain key names.
     * The same name used with the ordered-set methods points at a different entry.
     */
    private String key(String key) {
        return MD5.encode(key);
    }

    private String encodeValue(String value) {
        return SecretHelper.getInstance().encrypt(value);
    }

    private String decodeValue(String value) {
        return SecretHelper.getInstance().decrypt(value);
    }

    public boolean decodeBool(final String key, boolean defValue) {
        return getPrefBoolean(key, defValue);
    }

    public boolean decodeBool(final String key) {
        return decodeBool(key, false);
    }

    public void encode(final String key, boolean value) {
        setPrefBoolean(key, value);
    }

    public String decodeString(final String key, String defValue) {
        return getPrefString(key, defValue);
    }

    public String decodeString(final String key) {
        // Passes null as the default, so a missing or empty value comes back as null.
        return decodeString(key, null);
    }

    public void encode(final String key, final String value) {
        setPrefString(key, value);
    }

    public int decodeInt(String key, int defValue) {
        return getPrefInt(key, defValue);
    }

    public void encode(String key, int value) {
        setPrefInt(key, value);
    }

    public void encode(String key, final Set<String> value) {
        setPrefStringSet(key, value);
    }

    public Set<String> decodeStringSet(String key, Set<String> defValue) {
        return getPrefStringSet(key, defValue);
    }
}
