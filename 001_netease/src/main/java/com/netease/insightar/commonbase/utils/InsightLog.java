/*
 * Static logging settings shared across the process: an enable flag and a level threshold,
 * starting as enabled and VERBOSE and changed through enableLog and setLevel, alongside
 * tag-and-message entry points that other classes call.
 */
package com.netease.insightar.commonbase.utils;

import android.util.Log;

public class InsightLog {

    private static final String TAG = "InsightLog";

    /**
     * Holds an android.util.Log priority constant, starting at VERBOSE, the lowest of them.
     */
    private static int logLevel = Log.VERBOSE;

    private static boolean logEnabled = true;

    private static final String LOG_PREFIX = " -ar- java - ";

    private static final int LEVEL_VERBOSE = Log.VERBOSE;

    private static final int LEVEL_DEBUG = Log.DEBUG;

    private static final int LEVEL_INFO = Log.INFO;

    private static final int LEVEL_WARN = Log.WARN;

    private static final int LEVEL_ERROR = Log.ERROR;

    public static final int ASSERT = Log.ASSERT;

    public static void enableLog(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

}
