/*
 * Keeps a static registry of asynchronous download jobs keyed by the hash code of their
 * parameters, so a start request whose parameters hash to a registered code is ignored. Each
 * registered job runs on the download executor with its own DownloadCore, and stop and
 * force-finish requests reach that core through getCachedCore. Removing a job cancels it and drops
 * it from the registry. A separate path downloads a list of parameters one after another on the
 * HTTP log executor, using one DownloadCore shared by every such job.
 */
package com.netease.download.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.netease.download.downloader.DownloadCore;
import com.netease.download.downloader.DownloadParams;
import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaskManager {
    private static final String TAG = "TaskManager";

    /**
     * Entries are added only in startNewTask and dropped only in removeTask, so a finished task
     * stays here until removeTask is called, and until then a start with equal-hash parameters
     * does nothing.
     */
    private static SparseArray<DownloadTask> sTasks = new SparseArray<DownloadTask>();

    /**
     * 开始一个新的下载任务
     */
    public static void startNewTask(Context pContext, DownloadParams pParams) {
        // Two parameter objects with equal hash codes count as the same task, and the same code is
        // the key that stopTask and removeTask expect.
        int code = pParams.hashCode();
        LogUtil.stepLog("开始下载一个新的任务，任务code=" + code);
        DownloadTask task = get(code);
        if (task == null) {
            task = new DownloadTask(pContext);
            task.executeOnExecutor(TaskExecutor.DOWNLOAD_EXECUTOR, pParams);
            LogUtil.i(TAG, "将任务添加进任务列表");
            TaskManager.append(task, code);
        } else {
            LogUtil.i(TAG, "任务已经存在");
        }
    }



    public static void stopTask(int pCode) {
        LogUtil.i(TAG, "任务数=" + sTasks.size());
        // Only the task registered under pCode is interrupted.
        DownloadTask downloadTask = get(pCode);
        if (downloadTask != null) {
            downloadTask.getCachedCore().interrupt();
            LogUtil.i("wuln", "任务code=" + pCode);
        }
    }

    public static void removeTask(int pCode) {
        DownloadTask task = get(pCode);
        if (task == null) {
            LogUtil.e(TAG, "not exist task-" + pCode);
        } else {
            // cancel(true) may interrupt the thread running doInBackground. Dropping the entry
            // lets a later startNewTask with the same code create a fresh task.
            task.cancel(true);
            remove(pCode);
            LogUtil.d(TAG, "remove task-" + pCode);
        }
    }

    private static DownloadTask get(int pCode) {
        LogUtil.d(TAG, "task-" + pCode + " get");
        return sTasks.get(pCode);
    }

    private static void append(DownloadTask pTask, int pCode) {
        LogUtil.d(TAG, "task-" + pCode + " append");
        sTasks.put(pCode, pTask);
    }

    private static void remove(int pCode) {
        LogUtil.i(TAG, "task-" + pCode + " remove");
        sTasks.remove(pCode);
    }

    public static void forceTaskFinish() {
        LogUtil.d(TAG, "forceTaskFinish, sTasks=" + sTasks);
        // Reaches every registered task by index and calls forceFinish on its core. Nothing is
        // removed, so the tasks stay registered afterwards.
        for (int i = 0; i != sTasks.size(); i++) {
            LogUtil.d(TAG, "forceTaskFinish- " + i);
            LogUtil.i(TAG, "1111");
            sTasks.valueAt(i).getCachedCore().forceFinish();
        }
    }

    /**
     * 开始一个新的同步下载任务，等下载完一个再下一个
     */
    public static void startSynNewTask(Context pContext, ArrayList<DownloadParams> pParams) {
        LogUtil.i(TAG, "startSynNewTask");
        SynDownloadTask task = new SynDownloadTask(pContext);
        task.executeOnExecutor(TaskExecutor.HTTP_LOG_EXECUTOR, pParams);
    }

    private static class SynDownloadTask extends AsyncTask<List<DownloadParams>, Integer, Integer> {
        private static final String TAG = "SynDownloadTask";

        private Context mContext;
        /**
         * Static, so the first SynDownloadTask creates it from its Context and every later one
         * reuses it, whatever Context it was given.
         */
        private static DownloadCore mInstance;

        SynDownloadTask(Context pContext) {
            mContext = pContext;
            if (mInstance == null) {
                mInstance = DownloadCore.newInstance(mContext);
            }
        }

        @Override
        protected Integer doInBackground(List<DownloadParams>... params) {
            // The cast needs an ArrayList, which startSynNewTask passes. An IOException on one
            // item is printed, and the loop moves on to the next item, so the result is -1
            // whatever happens.
            ArrayList<DownloadParams> downloadParams = (ArrayList<DownloadParams>) params[0];
            int index = 0;
            for (DownloadParams pParams : downloadParams) {
                try {
                    mInstance.download(pParams);
                } catch (IOException pE) {
                    pE.printStackTrace();
                }
                LogUtil.i(TAG, "第" + (++index) + "个下载完成");
            }
            return -1;
        }
    }

    private static class DownloadTask extends AsyncTask<DownloadParams, Integer, Integer> {
        private static final String TAG = "DownloadTask";

        private DownloadCore mInstance;
        private int index;
        /**
         * Only the three-argument constructor sets index and isInsideRestart. startNewTask uses
         * the one-argument constructor, which leaves them at 0 and false.
         */
        private boolean isInsideRestart;

        DownloadTask(Context pContext) {
            mInstance = DownloadCore.newInstance(pContext);
        }

        DownloadTask(Context pContext, int pIndex, boolean pIsInsideRestart) {
            mInstance = DownloadCore.newInstance(pContext);
            index = pIndex;
            isInsideRestart = pIsInsideRestart;
        }


        DownloadCore getCachedCore() {
            return mInstance;
        }

        @Override
        protected Integer doInBackground(DownloadParams... params) {
            int result = -1;
            try {
                DownloadParams pParams = params[0];

                LogUtil.i("wuln", "isInsideRestart=" + isInsideRestart);
                // Parted parameters go to downloadPart unless this is an inside restart, which
                // takes the whole-download path instead. If either call throws IOException, result
                // stays -1.
                if (pParams.isParted() == true && !isInsideRestart) {
                    LogUtil.i("wuln", "任务管理器，分配到分片下载 inst=" + pParams.toString());
                    result = mInstance.downloadPart(pParams);
                } else {
                    LogUtil.i("wuln", "任务管理器，分配到顶级下载 inst=" + pParams.toString());
                    result = mInstance.download(pParams);
                }
            } catch (IOException pE) {
                pE.printStackTrace();
                LogUtil.e(TAG, pE+"");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer pInteger) {
            // For tasks created by startNewTask this logs index 0, since that constructor never
            // sets it.
            LogUtil.i(TAG, "第" + index + "个下载完成");
        }
    }

    private void supportPatch(){
        LogUtil.v("patch", ReplacebyPatch.class.toString());
    }
}
