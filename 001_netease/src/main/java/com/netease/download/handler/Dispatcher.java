/*
 * A singleton Handler that tracks whole-file tasks and passes start, stop and finish on to
 * TaskManager through the CommonHandlerThread looper. mUnfinished holds every file started and not
 * yet finished for good or stopped. mRunning holds those running now, so a file in mUnfinished but
 * not in mRunning counts as paused. finish takes a result code for a whole file or a part; only
 * whole-file results touch the two sets, and every result removes the task from TaskManager.
 * restartPaused relaunches the paused files through start.
 */
package com.netease.download.handler;

import android.content.Context;
import android.os.Handler;

import com.netease.download.downloader.DownloadParams;
import com.netease.download.downloader.TaskParams;
import com.netease.download.task.TaskManager;
import com.netease.download.util.LogUtil;
import com.netease.download.util.StrUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts, stops and finishes tasks and their parts. All TaskManager calls run on the
 * CommonHandlerThread, which also has the looper a DownloadCore needs when it is built. A task
 * that ended unfinished (not stopped, not failed for good) stays paused until restartPaused.
 */
public class Dispatcher extends Handler {

    private static final String TAG = "Dispatcher";

    private static Dispatcher sInstance;
    private static final ConcurrentHashMap<String, TaskParams> sTaskParamsMap = new ConcurrentHashMap<>();

    /**
     * The time in milliseconds followed by StrUtil.getFixLenthString(6), made once per Dispatcher.
     */
    public String mSessionId = System.currentTimeMillis() + StrUtil.getFixLenthString(6);

    private Context mContext;
    private final Map<Integer, DownloadParams> mUnfinished = new ConcurrentHashMap<>();
    private final Set<Integer> mRunning = ConcurrentHashMap.newKeySet();

    private Dispatcher() {
        super(CommonHandlerThread.getInstance().getLooper());
    }

    public static synchronized Dispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new Dispatcher();
        }
        return sInstance;
    }

    public static ConcurrentHashMap<String, TaskParams> getTaskParamsMap() {
        return sTaskParamsMap;
    }

    /** A whole file, kept until it finishes for good or is stopped. */
    public void start(Context pContext, final DownloadParams pParams) {
        // Kept for restartPaused, which reuses the last context given.
        mContext = pContext;
        // Keyed by hashCode, so starting the same file again replaces the earlier entry.
        mUnfinished.put(pParams.hashCode(), pParams);
        mRunning.add(pParams.hashCode());
        startPart(pContext, new DownloadParams[]{pParams});
    }

    public void startPart(final Context pContext, final DownloadParams[] pParams) {
        // TaskManager is reached only from this looper, so its calls run one at a time in posting
        // order.
        post(new Runnable() {
            @Override
            public void run() {
                for (DownloadParams params : pParams) {
                    TaskManager.startNewTask(pContext, params);
                }
            }
        });
    }

    public void stop(final DownloadParams[] pParams) {
        for (DownloadParams params : pParams) {
            // Removed at once rather than on the looper, so restartPaused won't relaunch a stopped
            // file. mRunning is cleared later, by finish.
            mUnfinished.remove(params.hashCode());
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (DownloadParams params : pParams) {
                    TaskManager.stopTask(params.hashCode());
                }
            }
        });
    }

    /**
     * A finished task leaves the task list, so the same file can start again. A whole file stays
     * paused after 1 (request failed), -1, -2 (interrupted) or -3 (offline).
     */
    public void finish(final int pCode, final int pHash, boolean pFromPart) {
        LogUtil.i(TAG, "finish code=" + pCode + ", task=" + pHash + ", part=" + pFromPart);
        if (!pFromPart) {
            mRunning.remove(pHash);
            // Codes 0, 2 and above, -4 and -7 end the file for good. Every other code keeps it
            // paused: finish(-3, h, false) drops h from mRunning but leaves it in mUnfinished.
            if (0 == pCode || 2 <= pCode || -4 == pCode || -7 == pCode) {
                mUnfinished.remove(pHash);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                TaskManager.removeTask(pHash);
            }
        });
    }

    public boolean hasPausedTasks() {
        return !mUnfinished.isEmpty();
    }

    /** Starts the paused files again, resuming their parts; Wi-Fi-only ones wait on mobile data. */
    public void restartPaused(boolean pMobile) {
        // start re-puts the same key while this loop iterates; the concurrent map allows that and
        // gives a weakly consistent view.
        for (DownloadParams params : mUnfinished.values()) {
            // Skips files still running. On mobile data it also skips Wi-Fi-only files, which stay
            // in mUnfinished for a later call.
            if (!mRunning.contains(params.hashCode()) && !(pMobile && params.isWifiOnly())) {
                LogUtil.i(TAG, "restart paused " + params);
                // Set on the object that stays in mUnfinished; produceSegment copies the flag into
                // each part.
                params.setInsideRestart(true);
                start(mContext, params);
            }
        }
    }
}
