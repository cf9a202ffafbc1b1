/*
 * Passes tagged messages to android.util.Log at debug, info or error level; String.valueOf turns a
 * null message into the text "null" before logging.
 */
package com.obvefen.sdk.util;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
