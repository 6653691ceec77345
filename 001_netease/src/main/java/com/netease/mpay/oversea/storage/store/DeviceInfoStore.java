/*
 * Keeps the account's TokenInfo as an encrypted, encoded string under "dev" in account preferences
 * and mirrors each save and wipe into DeviceInfoListStore. When "dev" is empty, getDeviceInfo
 * falls back to the list file and, on a hit, saves the entry back into preferences.
 */
package com.netease.mpay.oversea.storage.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.storage.store.base.AccountPreferenceStore;
import com.netease.mpay.oversea.tools.Logging;

public class DeviceInfoStore extends AccountPreferenceStore {
    public DeviceInfoStore(Context context, String key) {
        super(context, key);
    }

    private TokenInfo loadDeviceInfo(String deviceInfoStr) {
        TokenInfo tokenInfo = null;
        if (!TextUtils.isEmpty(deviceInfoStr)) {
            byte[] encoded = Codec.decode(deviceInfoStr);
            byte[] decoded = decrypt(encoded);
            tokenInfo = decoded == null ? null : TokenInfo.parse(decoded);
            if (tokenInfo != null) {
                // The stored token is replaced by storeKey, so a loaded entry always carries this
                // store's key.
                tokenInfo.token = storeKey;
                Logging.log("loadDeviceInfo", tokenInfo);
            }
        }
        return tokenInfo;
    }

    public TokenInfo getDeviceInfo() {
        String encoded = preferences.getString("dev", "");
        TokenInfo tokenInfo = null;
        if (TextUtils.isEmpty(encoded)) {
            DeviceInfoListStore deviceInfoListStore = new DeviceInfoListStore(context, storeKey);
            tokenInfo = deviceInfoListStore.getDeviceInfo();
            if (tokenInfo != null) {
                // This save also rewrites the same entry into the list file.
                saveDeviceInfo(tokenInfo);
            }
        } else {
            tokenInfo = loadDeviceInfo(encoded);
        }
        return tokenInfo;
    }

    public void saveDeviceInfo(TokenInfo info) {
        Logging.log("saveDeviceInfo", info);
        byte[] data = encrypt(info.toBytes());
        SharedPreferences.Editor localEditor = preferences.edit();
        localEditor.putInt("version", 1);
        localEditor.putString("dev", Codec.encode(data));
        localEditor.commit();
        // Set only after the preference bytes are encrypted; the list entry and the caller's
        // object get storeKey, the token DeviceInfoListStore matches on.
        info.token = storeKey;
        DeviceInfoListStore deviceInfoListStore = new DeviceInfoListStore(context, storeKey);
        deviceInfoListStore.saveDeviceInfo(info);
    }

    public void wipeDeviceInfo() {
        Logging.log("wipeDevInfo");
        SharedPreferences.Editor localEditor = preferences.edit();
        localEditor.remove("dev");
        localEditor.commit();
        // The list entry whose token equals storeKey is removed as well.
        DeviceInfoListStore deviceInfoListStore = new DeviceInfoListStore(context, storeKey);
        deviceInfoListStore.removeDeviceInfo();
    }
}
