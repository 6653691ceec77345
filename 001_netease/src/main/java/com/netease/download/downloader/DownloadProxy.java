/*
 * A singleton entry point that turns a download-request JSON into DownloadParams and hands them to
 * a DownloadHandler. Its static hooks set the handler's status and route work to the Dispatcher or
 * TaskManager. setContext and setDownloadCallback must come before extendFunc, because each
 * DownloadParams takes mCallback as it is at parse time and the handler takes mContext. A single
 * file goes through the alarm and Dispatcher.start; a batch goes to TaskManager.startSynNewTask.
 */
package com.netease.download.downloader;

import android.content.Context;

import com.netease.download.handler.Dispatcher;
import com.netease.download.task.TaskManager;
import com.netease.download.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's way in (SdkMgr.getDLInst()): takes the download JSON, makes the DownloadHandler and
 * starts it; also what DownloadHandler and RepeatAlarm call to start, stop and resume tasks.
 *
 * JSON: {"projectid", "oversea" ("-1"/"0"/"1"/"2"), "wifionly", "renew", "uicallback", "OpenLog",
 * "downfile": [{"filename" (path under the CDN entry), "filepath", "md5", "size", "fileid",
 * "type" ("patch", the default, or "list"), "url" (of a "list" file)}]}. One file starts on its
 * own, several run one after another.
 */
public class DownloadProxy {

    private static final String TAG = "DownloadProxy";
    private static final DownloadProxy sInstance = new DownloadProxy();

    private Context mContext;
    private DownloadListener mCallback;

    public static DownloadProxy getInstance() {
        return sInstance;
    }

    public void setContext(Context pContext) {
        // Keeps only the application context, so the singleton holds no short-lived activity
        // context.
        mContext = pContext.getApplicationContext();
    }

    public void setDownloadCallback(DownloadListener pListener) {
        mCallback = pListener;
    }

    /** Starts the files of the JSON; false when it can't be read. */
    public boolean extendFunc(String pJson) {
        try {
            JSONObject root = new JSONObject(pJson);
            // A JSON boolean true also matches here, since optString turns it into the string
            // "true".
            if ("true".equals(root.optString("OpenLog"))) {
                LogUtil.openFileLog(mContext);
            }
            // getJSONArray throws when downfile is missing or not an array, so the call returns
            // false before anything starts.
            JSONArray files = root.getJSONArray("downfile");
            List<DownloadParams> list = new ArrayList<>();
            for (int i = 0; i != files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String name = file.getString("filename");
                // A per-file projectid overrides the root one, and fileid defaults to the
                // filename. md5 is null when absent, size is 0 when absent, and oversea defaults
                // to "-1".
                list.add(new DownloadParams(file.optString("projectid", root.optString("projectid")),
                        file.optString("fileid", name), name, file.getString("filepath"), file.optString("md5", null),
                        file.optLong("size"), root.optString("oversea", "-1"), root.optBoolean("renew"),
                        root.optBoolean("wifionly"), root.optBoolean("uicallback"), file.optString("type", "patch"),
                        file.optString("url"), mCallback));
            }
            // An empty downfile array is not caught here; it takes the batch path with an empty
            // list.
            if (list.size() == 1) {
                return new DownloadHandler(mContext, list.get(0)).start(mContext);
            }
            return new DownloadHandler(mContext, list).startSyn(mContext);
        } catch (JSONException e) {
            LogUtil.e(TAG, "extendFunc: " + e);
            return false;
        }
    }

    static void startDownload(DownloadHandler pHandler) {
        // The handler is marked 1 before its work is posted; stopTaskDownload marks it 2.
        pHandler.setStatus(1);
        RepeatAlarm.start(pHandler.getContext());
        Dispatcher.getInstance().start(pHandler.getContext(), pHandler.getParams());
    }

    static void startSynDownload(DownloadHandler pHandler) {
        pHandler.setStatus(1);
        // Passes a copy of the list, so later changes to the handler's list don't reach the batch.
        TaskManager.startSynNewTask(pHandler.getContext(), new ArrayList<>(pHandler.getParamsList()));
    }

    static void stopTaskDownload(DownloadHandler pHandler) {
        pHandler.setStatus(2);
        // With no single params, only the status changes and nothing reaches the Dispatcher.
        if (pHandler.getParams() != null) {
            Dispatcher.getInstance().stop(new DownloadParams[]{pHandler.getParams()});
        }
    }

    public static boolean hasPausedTasks() {
        return Dispatcher.getInstance().hasPausedTasks();
    }
}
