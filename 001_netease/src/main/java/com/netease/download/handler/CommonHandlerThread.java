/*
 * A process-wide HandlerThread, created on first use, whose looper the Dispatcher posts its work
 * to.
 */
package com.netease.download.handler;

import android.os.HandlerThread;

/** The looper thread of the engine's callbacks and of the Dispatcher. */
public class CommonHandlerThread extends HandlerThread {

    private static CommonHandlerThread sInstance;

    private CommonHandlerThread() {
        super("download-common");
    }

    public static synchronized CommonHandlerThread getInstance() {
        if (sInstance == null) {
            sInstance = new CommonHandlerThread();
            // Started before it is returned, because HandlerThread.getLooper gives null for a
            // thread that was never started.
            sInstance.start();
        }
        return sInstance;
    }
}
