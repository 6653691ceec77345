// Stand-in for the push SDK's settings (com.netease.push.utils.PushSetting), and its delivery: the
// push service can't be had, so deliver() plays its part, handing a message to the app's receiver
// (the manifest's receiver for ACTION_MESSAGE). Sound and vibration are the app's
// settings, kept in preferences (both on until set).
package com.netease.push.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

public class PushSetting {
    public static final String ACTION_MESSAGE = "com.netease.pushclient.ACTION_MESSAGE";
    /** The kind of push service this stand-in is. */
    public static final String SERVICE_TYPE = "standin";

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("standin_push_settings", Context.MODE_PRIVATE);
    }

    public static String getServiceType(Context context, String packageName) {
        return SERVICE_TYPE;
    }

    public static AppInfo getAppInfo(Context context) {
        AppInfo info = new AppInfo();
        info.mPackageName = context.getPackageName();
        info.mbEnableSound = settings(context).getBoolean("sound", true);
        info.mbEnableVibrate = settings(context).getBoolean("vibrate", true);
        return info;
    }

    /** The push service's part: hands the message to each receiver that the app's manifest names for it. */
    public static void deliver(Context context, NotifyMessage message) {
        Intent intent = new Intent(ACTION_MESSAGE).setPackage(context.getPackageName());
        message.putInto(intent);
        // Only receivers declared in the manifest are found here; a receiver registered at run
        // time never gets the message. Each one is a new instance, and its onReceive runs at once
        // on the caller's thread. Android would deliver a real broadcast later, on the main
        // thread. An exception thrown in onReceive comes back to the caller of deliver.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
                        .onReceive(context.getApplicationContext(), intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
