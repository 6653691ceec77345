package com.netease.mpay.oversea.storage.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.module.HostRecord;
import com.netease.mpay.oversea.storage.module.HostRecordList;
import com.netease.mpay.oversea.storage.store.base.PreferenceStore;

/**
 * Stores all host records as one encrypted, encoded string under "host". Every change loads,
 * edits and rewrites the whole list.
 */
public class HostStore extends PreferenceStore {

    public HostStore(Context context, String key) {
        super(context, key);
    }

    /**
     * A failure in decoding, decrypting or parsing yields an empty list, never null.
     */
    private HostRecordList decodeHosts(String encryptedStr) {
        HostRecordList hostRecordList;
        {
            byte[] primaryEncryptedBytes = Codec.decode(encryptedStr);
            if (primaryEncryptedBytes == null) {
                hostRecordList = new HostRecordList();
            } else {
                byte[] primaryBytes = decrypt(primaryEncryptedBytes);
                if (primaryBytes == null) {
                    hostRecordList = new HostRecordList();
                } else {
                    hostRecordList = HostRecordList.parse(primaryBytes);
                    if (hostRecordList == null) {
                        hostRecordList = new HostRecordList();
                    }
                }
            }
        }

        return hostRecordList;
    }

    private void saveHosts(HostRecordList records) {
        byte[] data = encrypt(records.toBytes());
        SharedPreferences.Editor localEditor = preferences.edit();
        // "version" is rewritten as 1 on every save.
        localEditor.putInt("version", 1);
        localEditor.putString("host", Codec.encode(data));
        localEditor.commit();
    }

    private HostRecordList loadHosts() {
        String encoded = preferences.getString("host", "");
        if (encoded == null || encoded.equals("")) {
            return new HostRecordList();
        } else {
            return decodeHosts(encoded);
        }
    }

    public HostRecord getCurrentHost() {
        HostRecordList hostRecordList = loadHosts();
        if (hostRecordList == null) {
            hostRecordList = new HostRecordList();
        }
        if (!hostRecordList.records.isEmpty()) {
            for (HostRecord hostRecord : hostRecordList.records) {
                // A record matches when its region equals the current region's name, or
                // defaultRegionName when no region is set. The first match is returned.
                if ((AppConfig.region != null && hostRecord.region.equals(AppConfig.region.name())) || (AppConfig.region == null && hostRecord.region.equals(AppConfig.defaultRegionName))) {
                    return hostRecord;
                }
            }
            return null;
        }
        return null;
    }

    public void addOrUpdateHost(HostRecord host) {
        if (host != null) {
            HostRecordList hostRecordList = loadHosts();
            if (hostRecordList == null) {
                hostRecordList = new HostRecordList();
            }
            for (HostRecord hostRecord : hostRecordList.records) {
                // Replacement needs both region and version to match, so several versions may
                // keep records of one region. At most one record is removed.
                if (((AppConfig.region != null && hostRecord.region.equals(AppConfig.region.name())) || (AppConfig.region == null && hostRecord.region.equals(AppConfig.defaultRegionName))) && hostRecord.version.equals(host.version)) {
                    hostRecordList.records.remove(hostRecord);
                    break;
                }
            }
            // Appended at the end, so list order follows update order.
            hostRecordList.records.add(host);
            saveHosts(hostRecordList);
        }
    }

    public void removeCurrentHost() {
        HostRecordList hostRecordList = loadHosts();
        if (hostRecordList == null) {
            hostRecordList = new HostRecordList();
        }
        for (HostRecord hostRecord : hostRecordList.records) {
            if ((AppConfig.region != null && hostRecord.region.equals(AppConfig.region.name())) || (AppConfig.region == null && hostRecord.region.equals(AppConfig.defaultRegionName))) {
                hostRecordList.records.remove(hostRecord);
                break;
            }
        }
        // The list is rewritten even when nothing matched.
        saveHosts(hostRecordList);
    }
}
