/*
 * Writes debug and warning lines to logcat under the one fixed tag. A caller's own tag goes in
 * front of the message instead of replacing it.
 */
package com.netease.mpay.oversea.tools;

import android.util.Log;

/**
 * SDK log lines under one tag.
 */
public class Logging {
    private static final String TAG = "mpay_oversea";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void log(String tag, Object value) {
        Log.d(TAG, tag + ": " + value);
    }

    public static void logStackTrace(Throwable t) {
        Log.w(TAG, t);
    }
}
