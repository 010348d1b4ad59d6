/*
 * Thin wrappers over android.util.Log: d and _d write debug lines, under the tag "Logs" when no
 * tag is given, _i writes info, and e logs an error message with its stack trace.
 */
package com.ralvovio.common.utils;

import android.util.Log;

/**
 * Logcat output; a null message is logged as "null".
 */
public class Logs {

    private static final String TAG = "Logs";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void _d(String msg) {
        d(TAG, msg);
    }

    public static void _d(String tag, String msg) {
        d(tag, msg);
    }

    public static void _i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
