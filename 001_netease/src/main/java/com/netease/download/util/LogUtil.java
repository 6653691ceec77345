/*
 * Sends log messages to logcat, and copies info, warning and error lines to the debug file through
 * LogProxy once openFileLog has run. stepLog is an info line under the tag "stepLog", so download
 * steps reach the file too.
 */
package com.netease.download.util;

import android.content.Context;
import android.util.Log;

import com.netease.download.log.LogProxy;

/** Logcat output; with the file log open, steps also go to LogProxy's download_log.txt. */
public class LogUtil {

    /**
     * Set once by openFileLog and never cleared; while false, toFile writes nothing.
     */
    private static boolean sFileLog = false;

    /** Opens the debug file log (externalCacheDir/download_log.txt) once. */
    public static synchronized void openFileLog(Context pContext) {
        // Later calls do nothing, so LogProxy is initialised and started only once per process.
        if (!sFileLog) {
            LogProxy.getInstances().init(pContext);
            LogProxy.getInstances().start();
            sFileLog = true;
        }
    }

    /**
     * Verbose and debug lines go to logcat only and never reach the file.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        toFile(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        toFile(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        toFile(tag, msg);
    }

    /** One step of the download flow. */
    public static void stepLog(String msg) {
        i("stepLog", msg);
    }

    private static void toFile(String tag, String msg) {
        if (sFileLog) {
            // Each file line is the epoch milliseconds, the tag and the message, e.g. "12345
            // stepLog: start\n".
            LogProxy.getInstances().add(System.currentTimeMillis() + " " + tag + ": " + msg + "\n");
        }
    }
}
