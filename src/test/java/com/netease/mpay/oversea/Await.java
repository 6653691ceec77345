package com.netease.mpay.oversea;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waiting in tests that run the account SDK: for a condition while the main looper runs, and for its background work. */
public final class Await {
    public static void condition(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Background work still running (a speed test, a background re-login) would write this test's
     * server host or device id into the next test's storage: wait for it before the server stops.
     */
    public static void backgroundWork() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MpayAppInstance.SpeedTestThread) {
                thread.join(10000);
            }
        }
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, TimeUnit.SECONDS);
    }
}
