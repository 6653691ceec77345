/*
 * Reads and writes SessionRecord entries per region and version, where the current region is
 * AppConfig.region's name, or AppConfig.defaultRegionName when region is null. Reads never fail
 * outward: a missing, undecodable, undecryptable or unparseable value is treated as an empty list,
 * and the next write then replaces what was stored. Lookups and removal act on the first record of
 * the current region; updates also match on version.
 */
package com.netease.mpay.oversea.storage.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.common.AppConfig;
import com.netease.mpay.oversea.storage.module.SessionRecord;
import com.netease.mpay.oversea.storage.module.SessionRecordList;
import com.netease.mpay.oversea.storage.store.base.PreferenceStore;

/**
 * Stores all host records as one encrypted, encoded string under "host". Every change loads,
 * edits and rewrites the whole list.
 */
public class HostStore extends PreferenceStore {

    public HostStore(Context context, String key) {
        super(context, key);
    }

    private SessionRecordList decodeHosts(String encryptedStr) {
        // Each stage that yields null (decode, decrypt, parse) falls back to a new empty list, so
        // this method never returns null.
        SessionRecordList sessionRecordList;
        {
            byte[] primaryEncryptedBytes = Codec.decode(encryptedStr);
            if (primaryEncryptedBytes == null) {
                sessionRecordList = new SessionRecordList();
            } else {
                byte[] primaryBytes = decrypt(primaryEncryptedBytes);
                if (primaryBytes == null) {
                    sessionRecordList = new SessionRecordList();
                } else {
                    sessionRecordList = SessionRecordList.parse(primaryBytes);
                    if (sessionRecordList == null) {
                        sessionRecordList = new SessionRecordList();
                    }
                }
            }
        }

        return sessionRecordList;
    }

    private void saveHosts(SessionRecordList records) {
        byte[] data = encrypt(records.toBytes());
        SharedPreferences.Editor localEditor = preferences.edit();
        // A version of 1 is written beside the data on every save.
        localEditor.putInt("version", 1);
        localEditor.putString("host", Codec.encode(data));
        localEditor.commit();
    }

    private SessionRecordList loadHosts() {
        String encoded = preferences.getString("host", "");
        // A missing key and an empty string both give an empty list without decoding.
        if (encoded == null || encoded.equals("")) {
            return new SessionRecordList();
        } else {
            return decodeHosts(encoded);
        }
    }

    public SessionRecord getCurrentHost() {
        SessionRecordList sessionRecordList = loadHosts();
        if (sessionRecordList == null) {
            sessionRecordList = new SessionRecordList();
        }
        // Version is not checked, so the first record of the current region is returned whatever
        // its version; the result is null for an empty list or when nothing matches.
        if (!sessionRecordList.records.isEmpty()) {
            for (SessionRecord sessionRecord : sessionRecordList.records) {
                // A record matches when its region equals the current region's name, or
                // defaultRegionName when no region is set. The first match is returned.
                if ((AppConfig.region != null && sessionRecord.region.equals(AppConfig.region.name())) || (AppConfig.region == null && sessionRecord.region.equals(AppConfig.defaultRegionName))) {
                    return sessionRecord;
                }
            }
            return null;
        }
        return null;
    }

    public void addOrUpdateHost(SessionRecord host) {
        // A null host is ignored.
        if (host != null) {
            SessionRecordList sessionRecordList = loadHosts();
            if (sessionRecordList == null) {
                sessionRecordList = new SessionRecordList();
            }
            for (SessionRecord sessionRecord : sessionRecordList.records) {
                // Replacement needs both region and version to match, so several versions may
                // keep records of one region. At most one record is removed.
                if (((AppConfig.region != null && sessionRecord.region.equals(AppConfig.region.name())) || (AppConfig.region == null && sessionRecord.region.equals(AppConfig.defaultRegionName))) && sessionRecord.version.equals(host.version)) {
                    sessionRecordList.records.remove(sessionRecord);
                    break;
                }
            }
            // Example: with records for the current region at versions "1" and "2", a host with
            // version "2" removes the old "2" record and is appended, while "1" stays. The region
            // compared is the current one, not host.region.
            sessionRecordList.records.add(host);
            saveHosts(sessionRecordList);
        }
    }

    public void removeCurrentHost() {
        SessionRecordList sessionRecordList = loadHosts();
        if (sessionRecordList == null) {
            sessionRecordList = new SessionRecordList();
        }
        // Only the first record of the current region is removed, whatever its version; the list
        // is saved even when nothing matched.
        for (SessionRecord sessionRecord : sessionRecordList.records) {
            if ((AppConfig.region != null && sessionRecord.region.equals(AppConfig.region.name())) || (AppConfig.region == null && sessionRecord.region.equals(AppConfig.defaultRegionName))) {
                sessionRecordList.records.remove(sessionRecord);
                break;
            }
        }
        saveHosts(sessionRecordList);
    }
}
