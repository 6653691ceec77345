/*
 * Wraps the shared download instance, forwards its callbacks to registered listeners and mirrors
 * overall progress in one status-bar notification. start sums the file sizes in the request JSON,
 * then passes the same JSON to the download instance. The inner listener adds each successful
 * file's size and computes a percent from those bytes plus the current file's reported bytes. The
 * notification is cancelled once the successful bytes equal the summed total.
 */
package com.netease.onmyoji;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.netease.download.downloader.DownloadListener;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class DownloadSdkManager {
    private static final String TAG = "DownloadSdkManager";

    private static DownloadSdkManager sInstance;

    private long mTotalSize;
    private long mSuccessSize;
    private android.app.NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private Context mCtx;

    private int mDownloadProgress = 0;

    /**
     * Because this is a set, adding the same listener twice still calls it once per event;
     * listeners stay registered across start calls until removed.
     */
    private Set<DownloadListener> mExterListeners = new HashSet<>();
    private DownloadListener mInnerListener = new DownloadListener() {
        @Override
        public void onStart(JSONObject object) {
            for (DownloadListener listener : mExterListeners) {
                if (listener != null) {
                    listener.onStart(object);
                }
            }
        }

        @Override
        public void onProgress(JSONObject object) {
            Log.d(TAG, "onProgress: " + object);
            for (DownloadListener listener : mExterListeners) {
                if (listener != null) {
                    listener.onProgress(object);
                }
            }

            long size = object.optLong("bytes");
            // Example: a total of 1000, with 400 already done and the current file at 150, gives
            // 55; Math.max keeps a zero total from dividing by zero.
            updateProgressToNotification((int)((mSuccessSize + size) * 100 / Math.max(1, mTotalSize)));
        }

        @Override
        public void onFinish(JSONObject object) {
            Log.d(TAG, "onFinish: " + object);
            for (DownloadListener listener : mExterListeners) {
                if (listener != null) {
                    listener.onFinish(object);
                }
            }

            int code = object.optInt("code");
            long size = object.optLong("size");

            // A non-zero code adds nothing; for example, files of 100 and 200 with a total of 300
            // reach 300, and so 100%, only if both finish with code 0.
            if (code == 0) {
                mSuccessSize += size;
            }
            if (mSuccessSize == mTotalSize) {
                //success
                updateProgressToNotification(100);
                dismissNotification();
            }
        }
    };

    private DownloadSdkManager(Context context) {
        this.mCtx  = context;
        mNotifyManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);

        // Title, text and icon are looked up by resource name, and the icon prefers mipmap and
        // falls back to drawable when mipmap gives 0.
        mBuilder.setContentTitle(mCtx.getString(getResId("neox_game_file_download_title", "string")))
                .setContentText(mCtx.getString(getResId("neox_game_file_download_progress", "string")));
        int resId = getResId("ic_launcher", "mipmap");
        if (resId == 0) {
            resId = getResId("ic_launcher", "drawable");
        }
        mBuilder.setSmallIcon(resId);

        // The inner listener becomes the download callback, which is how the external listeners
        // receive events.
        SdkMgr.getDLInst().setContext(mCtx);
        SdkMgr.getDLInst().setDownloadCallback(mInnerListener);
    }


    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    static DownloadSdkManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadSdkManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadSdkManager(context);
                }
            }
        }
        return sInstance;
    }

    private int getResId(String name, String type) {
        return mCtx.getResources().getIdentifier(name, type, mCtx.getPackageName());
    }

    /**
     * Every notify and the cancel use this same id, so updates replace one notification.
     */
    private static final int ID = 101112;

    /**
     * The listener is added and the totals are reset before the download starts, so its first
     * events and the percent both refer to this request.
     */
    void start(String json, DownloadListener listener) {
        mExterListeners.add(listener);
        processJson(json);
        SdkMgr.getDLInst().extendFunc(json);
    }

    private void processJson(String json) {
        mTotalSize = 0;
        mSuccessSize = 0;

        try {
            JSONObject root = new JSONObject(json);
            JSONArray files = root.optJSONArray("downfile");

            for (int i = 0; i != files.length(); i++) {
                JSONObject object = files.optJSONObject(i);
                int size = object.optInt("size");

                mTotalSize += size;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Invalid JSON or a missing "downfile" array (optJSONArray returns null, then length
            // throws) lands here, replacing any partial sum with 1.
            mTotalSize = 1;
        }
    }

    long getNowTotalSize() {
        return mTotalSize;
    }

    long getNowSuccessSize() {
        return mSuccessSize;
    }

    int getDownloadProgress() {
        return mDownloadProgress;
    }

    void add(DownloadListener pListener) {
        mExterListeners.add(pListener);
    }

    void remove(DownloadListener pListener) {
        mExterListeners.remove(pListener);
    }

    /**
     * Kept for getDownloadProgress; the bar is determinate with a maximum of 100.
     */
    private void updateProgressToNotification(int progress) {
        mDownloadProgress = progress;

      mBuilder.setProgress(100, progress, false);
        mNotifyManager.notify(ID, mBuilder.build());
    }

    private void dismissNotification() {
        mNotifyManager.cancel(ID);
    }
}
