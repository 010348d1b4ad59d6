/*
 * Keeps objects as JSON text on disk, one file per key in a disk_cache folder under the app's
 * cache directory. put writes the file named by the key's MD5, or deletes it for null, and
 * getObject reads it back whole and parses it through JsonParser. Nothing is held in memory, so
 * every call goes to disk.
 */
package com.ralvovio.common.cache;

import android.content.Context;

import com.ralvovio.common.encode.MD5;
import com.ralvovio.common.utils.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Objects kept as JSON, one file per key, in the app's cache folder.
 */
public class DiskCache {

    private final File dir;

    public DiskCache(Context context) {
        dir = new File(context.getCacheDir(), "disk_cache");
        dir.mkdirs();
    }

    private File file(String key) {
        // Hashing turns any key, even one with slashes or spaces, into a 32-character hex name
        // that is valid as a file name.
        return new File(dir, MD5.encode(key));
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) {
            file(key).delete();
            return;
        }
        try (OutputStream out = new FileOutputStream(file(key))) {
            out.write(JsonParser.toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void putObject(String key, Object value) {
        put(key, value);
    }

    /**
     * Null when the key is absent or its content does not parse as clazz.
     */
    public <T> T getObject(String key, Class<T> clazz) {
        try (InputStream in = new FileInputStream(file(key))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return JsonParser.parseObject(bytes.toString("UTF-8"), clazz);
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, which is an IOException, so an absent
            // key ends here as null.
            return null;
        }
    }
}
