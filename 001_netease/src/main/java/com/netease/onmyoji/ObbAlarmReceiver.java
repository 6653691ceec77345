/*
 * Restarts ObbDownloaderService whenever its alarm fires; the intent's contents are ignored, and a
 * service already running simply receives another start command.
 */
package com.netease.onmyoji;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm that the expansion downloader sets to go on with an unfinished download: it starts
 * ObbDownloaderService again.
 */
public class ObbAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ObbDownloaderService.class));
    }
}
