/*
 * Two stateless lookups through system services: a value from the app's manifest meta-data, and
 * whether the device has a connected network. Neither keeps any state between calls.
 */
package com.netease.mpay.oversea.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

    /**
     * A meta-data value of the app's manifest, or null when it is absent or unreadable.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            // Meta-data values may be numbers or booleans. String.valueOf turns them into text, so
            // an integer 10 comes back as "10".
            return String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package wasn't found: this is logged, and null is returned just as for
            // a missing key.
            Logging.logStackTrace(e);
            return null;
        }
    }

    public static class Network {
        public static boolean isNetworkConnected(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // No connectivity service and no active network both count as not connected. An active
            // network that is still connecting also gives false.
            return info != null && info.isConnected();
        }
    }
}
