/*
 * Checks the app key on a background thread and stores the result under "expire_time" with commit,
 * so the value is saved before doInBackground returns.
 */
package com.netease.facealndetector;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * The app key check, whose result detectAln reads from "expire_time": -1 when the key fails the
 * local check (none given), -2 when the key server does not confirm it. The key server's address
 * is not in this code, so no key is confirmed and the check refuses every key.
 */
class InitTask extends AsyncTask<String, Void, Long> {
    private final Context context;

    InitTask(Context context) {
        // The application context is kept, so the task holds no Activity while it runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Long doInBackground(String... appKeys) {
        // With no argument the key is null, which counts as empty and gives -1.
        String appKey = appKeys.length > 0 ? appKeys[0] : null;
        long expireTime = TextUtils.isEmpty(appKey) ? -1L : checkOnKeyServer(appKey);
        PreferenceStore.getInstance(context).putLong("expire_time", expireTime);
        return expireTime;
    }

    /**
     * The key server's answer: its deadline for the key, or -2. No key server is known here.
     */
    private long checkOnKeyServer(String appKey) {
        return -2L;
    }
}
