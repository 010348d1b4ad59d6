/*
 * Copies bundled assets from the APK onto the filesystem and reads them as text. copyAssetFolder
 * walks an asset directory recursively and hands each file to copyAsset. getAssetPath copies one
 * asset into the app's private files directory. Both end in copyFile, and failures are caught,
 * printed and reported as false, "" or null instead of being thrown.
 */
package com.belvetec.ang.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 复制assets下文件到指定目录
 */
public class AssetsUtil {

    /**
     * Entries whose name contains a dot are copied as files, and the rest are recursed into as
     * subfolders. Results are ANDed, so one failed entry makes the whole call return false while
     * the remaining entries are still copied.
     */
    public static boolean copyAssetFolder(AssetManager assetManager,
                                          String fromPath, String toPath) {
        boolean res = true;
        try {
            String[] files = assetManager.list(fromPath);
            //先创建文件夹
            new File(toPath).mkdirs();

            for (String file : files) {
                if (file.contains(".")) {
                    res &= copyAsset(assetManager,
                            fromPath + "/" + file,
                            toPath + "/" + file);
                } else {
                    res &= copyAssetFolder(assetManager,
                            fromPath + "/" + file,
                            toPath + "/" + file);
                }
            }
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 复制asset文件到指定目录
     */
    public static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            out = new FileOutputStream(toPath);
            copyFile(in, out);
            // The input is closed and nulled here, so on success the finally block only closes
            // out. If anything throws, finally closes whichever streams were opened.
            in.close();
            in = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * readLine drops line terminators and the lines are appended with no separator, so an asset
     * holding "a\nb" comes back as "ab". Any exception, such as a missing asset, yields null, and
     * both readers are closed by try-with-resources.
     */
    public static String readTextFromAssets(AssetManager assetManager, String fileName) {
        try (InputStreamReader inputReader = new InputStreamReader(assetManager.open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes any earlier copy, writes the asset into getFilesDir() under the same name and
     * returns that full path, for example "config.json" becomes filesDir + "/config.json". A
     * missing asset, or a name openFileOutput rejects for containing a path separator, lands in
     * the catch and returns an empty string.
     */
    public static String getAssetPath(Context context, String assetFileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            context.deleteFile(assetFileName);

            AssetManager assetManager = context.getAssets();
            //将assets中的该文件copy到应用的 files 目录下
            in = assetManager.open(assetFileName);
            out = context.openFileOutput(assetFileName, Context.MODE_PRIVATE);
            copyFile(in, out);
            in.close();
            in = null;

            return context.getFilesDir().toString() + "/" + assetFileName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves data in 1024-byte chunks until read returns -1, writing only the count actually read.
     * It neither flushes nor closes; callers own both streams.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
