/*
 * Static probes that decide which sign-in providers and services can be offered on this device.
 * Provider SDKs are detected by loading one of their classes by name, and Google Play services are
 * queried for status. DMM and Twitter keys are read from manifest meta-data. The class also builds
 * the language tag for the configured game language and reads the web client id from meta-data.
 */
package com.netease.mpay.oversea.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.mpay.oversea.MpayAppInstance;
import com.netease.mpay.oversea.MpayConfig;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;

public class PlatformChecks {

    /**
     * 启用 Play Games 时检查其应用是否已安装，未启用时返回 true
     */
    public static boolean isPlayGamesAvailable(Activity activity) {
        if (MpayAppInstance.getInstance().getAppConfig().isGamesCenterEnabled()) {
            try {
                // The Play Games app counts as installed when its package info can be read; a
                // missing package raises NameNotFoundException and returns false.
                return activity.getPackageManager().getPackageInfo("com.google.android.play.games", 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return true;
     }

    /**
     * True only when the Play Games client library class can be loaded in this app.
     */
    public static boolean isGamesAvailable() {
        boolean available = true;
        try {
            Class.forName("com.google.android.gms.games.Games");
        } catch (ClassNotFoundException e) {
            available = false;
        }
        return available;
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        final int playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Only SUCCESS counts; any other status, such as missing, disabled or needing an update,
        // returns false.
        if (playServicesAvailable == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * DMM needs both its SDK activity class and all five meta-data values to be non-empty; any
     * empty value or a missing class returns false.
     */
    public static boolean isDmmAvailable(Context context) {
        boolean available = true;
        try {
            Class.forName("com.dmm.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity");
            if (TextUtils.isEmpty(getDmmAppId(context)) || TextUtils.isEmpty(getDmmClientId(context)) || TextUtils.isEmpty(getDmmClientSecret(context))
                    || TextUtils.isEmpty(getDmmConsumerKey(context)) || TextUtils.isEmpty(getDmmConsumerSecret(context))) {
                available = false;
            }
        } catch (ClassNotFoundException e) {
            Logging.logStackTrace(e);
            available = false;
        }
        return available;
    }

    public static String getDmmAppId(Context context) {
        return Utils.getMetaData(context, "com.netease.mpay.oversea.dmm.AppId");
    }

    public static String getDmmClientId(Context context) {
        return Utils.getMetaData(context, "com.netease.mpay.oversea.dmm.ClientId");
    }

    public static String getDmmClientSecret(Context context) {
        return Utils.getMetaData(context, "com.netease.mpay.oversea.dmm.ClientSecret");
    }

    public static String getDmmConsumerKey(Context context) {
        return Utils.getMetaData(context, "com.netease.mpay.oversea.dmm.ConsumerKey");
    }

    public static String getDmmConsumerSecret(Context context) {
        return Utils.getMetaData(context, "com.netease.mpay.oversea.dmm.ConsumerSecret");
    }

    public static boolean isFacebookAvailable() {
        // Requires API level 14 or higher and the Facebook SDK class; if either is missing, the
        // result is false.
        boolean available = Build.VERSION.SDK_INT >= 14;

        try {
            Class.forName("com.facebook.FacebookSdkVersion");
        } catch (ClassNotFoundException e) {
            available = false;
        }

        return available;
    }

    public static boolean isTwitterAvailable(Activity activity) {
        boolean available = true;

        boolean sdk = Build.VERSION.SDK_INT >= 14;
        // Both meta-data keys are read before the class check, but they only affect the result
        // when the Twitter class loads.
        boolean keys = !TextUtils.isEmpty(getTwitterKey(activity)) && !TextUtils.isEmpty(getTwitterSecret(activity));

        try {
            Class.forName("com.twitter.sdk.android.core.TwitterCore");
            // With the class present, the result is true only if the API level is 14 or higher and
            // both key and secret are non-empty.
            return sdk && keys;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        return available;
    }

    public static String getTwitterKey(Activity activity) {
        return Utils.getMetaData(activity, "com.netease.mpay.oversea.twitter.KEY");
    }

    public static String getTwitterSecret(Activity activity) {
        return Utils.getMetaData(activity, "com.netease.mpay.oversea.twitter.SECRET");
    }

    /**
     * Converts the configured game language to a tag: "AUTO" gives "en-US", and otherwise language
     * and region are both lowercased, for example "EN" and "US" give "en-us".
     */
    public static String getLanguageTag() {
        MpayConfig.GameLanguage language = AppConfig.language;
        String languageTag;
        if (language.getLanguage().equals("AUTO")) {
            languageTag = "en-US";
        } else {
            languageTag = language.getLanguage().toLowerCase() + "-" + language.getRegion().toLowerCase();
        }
        Logging.log("language:" + languageTag);
        // A blank tag, such as one from empty language and region values that leave just "-" after
        // trimming…
        if (languageTag == null || languageTag.trim().length() <= 0) {
            languageTag = "en-US";
        }
        return languageTag;
    }

    public static String getWebClientId(Activity activity) {
        return Utils.getMetaData(activity, "com.netease.mpay.oversea.WEB_CLIENT_ID");
    }

}
