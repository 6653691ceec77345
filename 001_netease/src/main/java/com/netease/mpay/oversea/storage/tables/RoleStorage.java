package com.netease.mpay.oversea.storage.tables;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.module.KeyedParams;
import com.netease.mpay.oversea.storage.module.KeyedParamsList;
import com.netease.mpay.oversea.storage.store.base.PreferenceStore;

import java.util.HashMap;

/**
 * Role infos already uploaded, each under the account it was uploaded for.
 */
public class RoleStorage extends PreferenceStore {

    public RoleStorage(Context context, String key) {
        super(context, key);
    }

    private KeyedParamsList load() {
        byte[] data = readEncrypted("roles");
        KeyedParamsList list = data == null ? null : KeyedParamsList.parse(data);
        return list == null ? new KeyedParamsList() : list;
    }

    public boolean isUploaded(String accountName, HashMap<String, String> roleInfo) {
        for (KeyedParams entry : load().entries) {
            if (entry.matches(accountName, roleInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps one entry per account and role id: a newer info for the same role replaces the older.
     */
    public void markUploaded(String accountName, HashMap<String, String> roleInfo) {
        KeyedParamsList list = load();
        for (int i = list.entries.size() - 1; i >= 0; i--) {
            KeyedParams entry = list.entries.get(i);
            if (TextUtils.equals(entry.key, accountName) && entry.params != null
                    && TextUtils.equals(entry.params.get("role_id"), roleInfo.get("role_id"))) {
                list.entries.remove(i);
            }
        }
        list.entries.add(new KeyedParams(accountName, roleInfo));
        putEncrypted(preferences.edit(), "roles", list.toBytes()).commit();
    }
}
