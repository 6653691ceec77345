package com.netease.mpay.oversea.storage.store.base;

import android.content.Context;

/**
 * A PreferenceStore for device-wide account data, kept apart from the per-game preferences.
 */
public class AccountPreferenceStore extends PreferenceStore {
    public AccountPreferenceStore(Context context, String key) {
        super(context, key, "mpay_oversea_account_" + key);
    }
}
