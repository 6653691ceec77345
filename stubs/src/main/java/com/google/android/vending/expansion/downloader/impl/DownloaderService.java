// Stand-in for the Play APK expansion downloader library's DownloaderService (not served by any
// registry). Before any download the library checks the app's licence with Google Play; here that
// licence check stands in for Play licensing and always refuses, so no expansion file is fetched
// and the state becomes STATE_FAILED_UNLICENSED. Only the members the app's ObbDownloaderService
// overrides, plus the state it ends in.
package com.google.android.vending.expansion.downloader.impl;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public abstract class DownloaderService extends IntentService {
    public static final int STATE_IDLE = 1;
    public static final int STATE_FAILED_UNLICENSED = 15;

    private volatile int state = STATE_IDLE;

    public DownloaderService() {
        super("DownloaderService");
    }

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    public int getState() {
        return state;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isLicensed(getPublicKey(), getSALT())) {
            Log.w("DownloaderService", "licence refused: no expansion file is downloaded");
            state = STATE_FAILED_UNLICENSED;
        }
    }

    /** Play licensing can't be reached: every licence is refused. */
    private boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }
}
