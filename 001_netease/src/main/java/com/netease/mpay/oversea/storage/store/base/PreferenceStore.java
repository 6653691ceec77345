package com.netease.mpay.oversea.storage.store.base;

import android.content.Context;
import android.content.SharedPreferences;

import android.text.TextUtils;

import com.netease.mpay.oversea.common2.Cipher;
import com.netease.mpay.oversea.common2.Codec;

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

    /** The decrypted bytes kept under name, or null when there are none or they can't be read. */
    protected byte[] readEncrypted(String name) {
        String encoded = preferences.getString(name, "");
        return TextUtils.isEmpty(encoded) ? null : decrypt(Codec.decode(encoded));
    }

    protected SharedPreferences.Editor putEncrypted(SharedPreferences.Editor editor, String name, byte[] data) {
        return editor.putString(name, Codec.encode(encrypt(data)));
    }
}
