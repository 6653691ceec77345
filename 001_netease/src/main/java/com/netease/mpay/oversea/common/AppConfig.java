/*
 * Holds process-wide SDK settings as plain static fields shared by the whole SDK: keys, hosts,
 * debug and login flags, region and language. Nothing here checks or synchronizes them.
 */
package com.netease.mpay.oversea.common;

import com.netease.mpay.oversea.MpayConfig;

/**
 * Process-wide SDK settings. currentHost is the server every request goes to: the host chosen by
 * the speed test, else defaultHost. A run that serves the account server elsewhere (tests, the
 * start) sets defaultHost before the SDK starts.
 */
public class AppConfig {
    public static boolean sdkEnabled = false;
    public static String sdkKey;
    public static String sdkSecret;
    public static String storageKey;

    public static String defaultHost = "https://sdk.service.example";
    /**
     * Copies defaultHost's value when the class is initialised; assigning defaultHost later leaves
     * currentHost unchanged, so both must be set.
     */
    public static String currentHost = defaultHost;

    public static boolean debugMode = false;
    public static boolean skipSpeedTest = false;
    /** The device uuid sent at device registration; made by DeviceIdGenerator when empty. */
    public static String uuid;

    /** Login flows for a stored account that has lost its token: retry / re-bind in place. */
    public static boolean nativeLoginEnabled = false;
    /**
     * Each flag is false until something assigns it.
     */
    public static boolean guestLoginEnabled = false;
    public static boolean dmmRetryEnabled = false;
    public static boolean accountRebindEnabled = false;

    public static MpayConfig.GameRegion region;
    /**
     * AUTO until the game chooses a language.
     */
    public static MpayConfig.GameLanguage language = MpayConfig.GameLanguage.AUTO;
    /** Region name that host records are kept under while no region is set. */
    public static String defaultRegionName = "default";

    public static void setRegion(MpayConfig.GameRegion gameRegion) {
        // The region stays null until this is called.
        region = gameRegion;
    }
}
