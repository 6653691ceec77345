package com.netease.mpay.oversea.storage.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.store.base.PreferenceStore;

/**
 * The game's stored login record, with its external mirror kept in ExtLoginStore.
 */
public class LoginRecordStore extends PreferenceStore {

    public LoginRecordStore(Context context, String key) {
        super(context, key);
    }

    /**
     * Null when nothing is stored or the stored bytes can't be read.
     */
    public LoginRecord getLoginRecord() {
        byte[] data = readEncrypted("login");
        return data == null ? null : LoginRecord.parse(data);
    }

    public void saveLoginRecord(LoginRecord record) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("version", 1);
        putEncrypted(editor, "login", record.toBytes()).commit();
        new ExtLoginStore(context, storeKey).saveExtLoginInfo(record);
    }

    public void clearLoginRecord() {
        preferences.edit().remove("login").commit();
    }
}
