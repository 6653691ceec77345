/*
 * Shared executors: an unbounded cached pool for download work, and a single thread that runs HTTP
 * log uploads in the order they were submitted.
 */
package com.netease.download.task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {

    /** A task's thread blocks while its parts (one per CDN) run, so the pool must grow. */
    public static final Executor DOWNLOAD_EXECUTOR = Executors.newCachedThreadPool();

    /** One thread: batches run one after another. */
    public static final Executor HTTP_LOG_EXECUTOR = Executors.newSingleThreadExecutor();
}
