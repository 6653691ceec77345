/*
 * Static state of the agreement shared by its manager and dialog: the current language, one cached
 * provider, and GlobalInfo snapshots built from both.
 */
package com.netease.ntunisdk.base.protocol.data;

import android.app.Activity;
import android.content.Context;

/** State of the user agreement shared by its manager and its dialog. */
public class ProtocolGlobalManager {
    public static String sLanguage;
    private static ProtocolProvider sProvider;
    private static Context sProviderContext;

    /** The agreement text shipped in assets, shown until a newer one is downloaded. */
    public static String getDefaultProtocolTextFileName() {
        return "unisdk_protocol_default_txt";
    }

    /** The one provider of the app: the manager refreshes it, the dialog records acceptances in it. */
    public static synchronized ProtocolProvider getProvider(Context context) {
        // Keyed on the application context, so all activities of the app share one provider; a
        // different application context replaces it. synchronized keeps two first calls from
        // building two.
        Context appContext = context.getApplicationContext();
        if (sProvider == null || sProviderContext != appContext) {
            sProvider = new ProtocolProvider(appContext);
            sProviderContext = appContext;
        }
        return sProvider;
    }

    public static GlobalInfo initGlobalInfo(Activity activity) {
        GlobalInfo info = new GlobalInfo();
        // A snapshot: later changes to sLanguage don't reach this GlobalInfo.
        info.language = sLanguage;
        info.i18n = getProvider(activity).getI18n();
        return info;
    }
}
