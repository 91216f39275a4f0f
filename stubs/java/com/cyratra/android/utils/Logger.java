/*
 * Stand-in for Taboola's logger, which is not served here: the Android log, debug lines only from
 * the level TaboolaWidget.setLogLevel sets.
 */
package com.cyratra.android.utils;

import android.util.Log;

public class Logger {

    private static int level = Log.INFO;

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String message) {
        if (level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
