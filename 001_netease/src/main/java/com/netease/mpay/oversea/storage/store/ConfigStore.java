package com.netease.mpay.oversea.storage.store;

import android.content.Context;

import com.netease.mpay.oversea.storage.store.base.PreferenceStore;

/**
 * SDK settings kept for one game. storageKey names the store the device registration is kept
 * under; without one the shared default is used (Storage.deviceKey).
 */
public class ConfigStore extends PreferenceStore {
    public static class Config {
        public String storageKey;
    }

    public ConfigStore(Context context, String key) {
        super(context, key);
    }

    public Config getConfig() {
        Config config = new Config();
        config.storageKey = preferences.getString("storage_key", null);
        return config;
    }
}
