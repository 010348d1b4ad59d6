// Stand-in for com.tencent.mmkv.MMKV (MMKV library): its native library does not load on a JVM.
// Each id is a map kept in <files dir>/mmkv/<id>; every call reads the file and every write rewrites
// it, so instances and processes that share an id see each other's writes. The crypt key is not
// applied. Numbers are kept as written and read back under any numeric type.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static File rootDir;

    private final File file;

    private MMKV(File file) {
        this.file = file;
    }

    public static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        return rootDir.getAbsolutePath();
    }

    /**
     * The stand-in writes no log of its own.
     */
    public static void setLogLevel(MMKVLogLevel level) {
    }

    public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(new File(rootDir, mmapID));
    }

    @SuppressWarnings("unchecked")
    private synchronized HashMap<String, Object> load() {
        if (!file.exists()) {
            return new HashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (HashMap<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("unreadable " + file, e);
        }
    }

    private synchronized boolean put(String key, Object value) {
        HashMap<String, Object> map = load();
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(map);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private Number number(String key) {
        Object value = load().get(key);
        return value instanceof Number ? (Number) value : null;
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, float value) {
        return put(key, value);
    }

    public boolean encode(String key, Set<String> value) {
        return put(key, value == null ? null : new HashSet<>(value));
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        Object value = load().get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * Same as decodeString: the value of a key written as a string.
     */
    public String getString(String key, String defValue) {
        return decodeString(key, defValue);
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        Number value = number(key);
        return value == null ? defaultValue : value.intValue();
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public long decodeLong(String key, long defaultValue) {
        Number value = number(key);
        return value == null ? defaultValue : value.longValue();
    }

    public float decodeFloat(String key) {
        return decodeFloat(key, 0f);
    }

    public float decodeFloat(String key, float defaultValue) {
        Number value = number(key);
        return value == null ? defaultValue : value.floatValue();
    }

    public Set<String> decodeStringSet(String key) {
        return decodeStringSet(key, null);
    }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object value = load().get(key);
        return value instanceof Set ? new HashSet<>((Set<String>) value) : defaultValue;
    }

    public String[] allKeys() {
        return load().keySet().toArray(new String[0]);
    }

    public void removeValueForKey(String key) {
        put(key, null);
    }

    public MMKV clear() {
        file.delete();
        return this;
    }

    /**
     * Writes are on disk as soon as they are made, so there is nothing left to flush.
     */
    public void apply() {
    }
}
