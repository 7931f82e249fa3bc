/*
 * Writes messages to the Android log under one fixed tag, at verbose, error and warning levels.
 */
package com.zensadex.velbevo.scanner.utils;

import android.util.Log;

public class MSLogger {
    private static final String TAG = "Velbevo";

    /**
     * Discards both arguments, so debug output never reaches the log.
     */
    public static void debug(String tag, String msg) {
    }

    public static void log(String msg) {
        Log.v(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }
}
