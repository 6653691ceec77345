/*
 * Builds the app's channel objects from a JSON asset and keeps the main one in a static field for
 * the rest of UniSDK. init reads the config. create makes each named channel by reflection through
 * its Context constructor and copies its settings. addSubs files sub-SDKs into the main channel's
 * login or pay map by channel name. sRunProps goes on last, so its values win over the config's,
 * and getInst stays null until an init succeeds.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import com.netease.download.downloader.DownloadProxy;
import com.netease.ntunisdk.base.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UniSDK entry point: the main channel (with its sub-SDKs) and the download engine. The channels
 * come from the app's config in assets ({@link #CONFIG}):
 * {"main_channel": name, "login_sdks": [names], "pay_sdks": [names],
 *  "channels": {name: {"class": channel class, SETTING: value, ...}}}.
 */
public class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    public static final String CONFIG = "ntunisdk.json";

    private static SdkBase sInst;
    /** Settings a run puts over the main channel's config (e.g. COMPACT_URL pointed at 127.0.0.1). */
    public static final Map<String, String> sRunProps = new ConcurrentHashMap<>();

    /**
     * Creates the main channel and its sub-SDKs from the config, each with its settings; a channel
     * whose class isn't in the app is logged and left out.
     */
    public static void init(Context ctx) {
        // Cleared first so a failed init leaves null rather than the previous run's channel.
        sInst = null;
        try {
            // A missing asset gives null text; that, and a config without channels or
            // main_channel, ends in the catch below.
            JSONObject config = new JSONObject(FileUtil.readAssetsFileAsString(ctx, CONFIG));
            JSONObject channels = config.getJSONObject("channels");
            SdkBase main = create(ctx, channels, config.getString("main_channel"));
            // With no main channel no sub-SDK is created and sInst ends null.
            if (main != null) {
                addSubs(ctx, channels, config.optJSONArray("login_sdks"), main.loginSdkInstMap);
                addSubs(ctx, channels, config.optJSONArray("pay_sdks"), main.sdkInstMap);
                // Run settings are set after the config's own, so a key in both takes the run's
                // value; they reach only the main channel and only during init.
                for (Map.Entry<String, String> setting : sRunProps.entrySet()) {
                    main.setPropStr(setting.getKey(), setting.getValue());
                }
            }
            sInst = main;
        } catch (JSONException | NullPointerException e) {
            UniSdkUtils.e(TAG, "no channel config " + CONFIG + ": " + e);
        }
    }

    /** The main channel, or null before SdkMgr created it. */
    public static SdkBase getInst() {
        return sInst;
    }

    /** The download engine's entry: setContext, setDownloadCallback, extendFunc(json). */
    public static DownloadProxy getDLInst() {
        return DownloadProxy.getInstance();
    }

    private static void addSubs(Context ctx, JSONObject channels, JSONArray names, Map<String, SdkBase> into)
            throws JSONException {
        // A config without the list (null) adds nothing; two names with the same channel leave the
        // later one in the map.
        for (int i = 0; names != null && i < names.length(); i++) {
            SdkBase sub = create(ctx, channels, names.getString(i));
            if (sub != null) {
                into.put(sub.getChannel(), sub);
            }
        }
    }

    private static SdkBase create(Context ctx, JSONObject channels, String name) throws JSONException {
        JSONObject entry = channels.optJSONObject(name);
        if (entry == null) {
            UniSdkUtils.w(TAG, name + " skipped, the config has no entry for it");
            return null;
        }
        SdkBase inst;
        try {
            // A missing class key throws JSONException, which aborts the whole init. The class
            // needs a public constructor taking a Context, and a constructor that throws is
            // skipped like a missing class.
            inst = (SdkBase) Class.forName(entry.getString("class")).getConstructor(Context.class).newInstance(ctx);
        } catch (ReflectiveOperationException e) {
            UniSdkUtils.w(TAG, name + " skipped, its class isn't in the app: " + e);
            return null;
        }
        for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!"class".equals(key)) {
                inst.setPropStr(key, entry.getString(key));
            }
        }
        UniSdkUtils.i(TAG, name + " created: " + inst.getClass().getName());
        return inst;
    }
}
