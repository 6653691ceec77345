/*
 * Writes the word review's messages to logcat at info level.
 */
package com.netease.environment.utils;

import android.util.Log;

public class LogUtils {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
