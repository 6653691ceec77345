/*
 * Reports connectivity from the active NetworkInfo. The application context given to isConnected
 * or isConnectedMobile is kept in a static, so getNetStatus works without one later.
 */
package com.netease.download.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {

    private static Context sContext;

    /** 0 offline, 1 Wi-Fi or other, 2 mobile; 1 before any context was seen. */
    public static int getNetStatus() {
        if (sContext == null) {
            // With no context, offline can't be detected, so callers see 1 as if connected.
            return 1;
        }
        NetworkInfo info = activeInfo(sContext);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Every connected type that isn't mobile, Ethernet for instance, counts as 1.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }

    public static boolean isConnected(Context pContext) {
        sContext = pContext.getApplicationContext();
        return getNetStatus() != 0;
    }

    public static boolean isConnectedMobile(Context pContext) {
        sContext = pContext.getApplicationContext();
        return getNetStatus() == 2;
    }

    private static NetworkInfo activeInfo(Context pContext) {
        ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
