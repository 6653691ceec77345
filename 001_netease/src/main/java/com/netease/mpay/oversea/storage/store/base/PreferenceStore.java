package com.netease.mpay.oversea.storage.store.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.common2.Cipher;

/**
 * Encrypted values in the app's own preferences, one preference file per key.
 */
public class PreferenceStore {
    protected Context context;
    protected String storeKey;
    protected SharedPreferences preferences;

    public PreferenceStore(Context context, String key) {
        this(context, key, "mpay_oversea_" + key);
    }

    protected PreferenceStore(Context context, String key, String preferenceName) {
        this.context = context;
        this.storeKey = key;
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    protected byte[] encrypt(byte[] data) {
        return Cipher.encrypt(data, storeKey);
    }

    protected byte[] decrypt(byte[] data) {
        return Cipher.decrypt(data, storeKey);
    }
}
