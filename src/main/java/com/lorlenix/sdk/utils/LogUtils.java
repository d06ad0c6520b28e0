/*
 * Writes the SDK's log lines to Android's Log at five levels, all under the one tag in TAG, so a
 * single logcat filter shows them all.
 */
package com.lorlenix.sdk.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag. log is debug.
 */
public class LogUtils {

    private static final String TAG = "WySDK";

    public static void verbose(String msg) {
        // String.valueOf turns a null message into the text "null", so logging a null never
        // throws.
        Log.v(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void log(String msg) {
        debug(msg);
    }
}
