/*
 * Stores TokenInfo entries as a list in one encrypted file with a fixed name, so every store key
 * shares it; an entry belongs to a key when its token equals storeKey. Each operation reads and
 * decrypts the whole file, edits the list, then encrypts and writes all of it back. DeviceInfoList
 * defines the bytes: each TokenInfo is serialized, the list of byte arrays is serialized and
 * encoded into a string under map key "0", and that map is serialized.
 */
package com.netease.mpay.oversea.storage.store;

import android.content.Context;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.storage.Serializer;
import com.netease.mpay.oversea.storage.module.TokenInfo;
import com.netease.mpay.oversea.storage.store.base.FileStore;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceInfoListStore extends FileStore {
    public DeviceInfoListStore(Context context, String key) {
        super(context, key, "oversea5649352438464028632");
    }

    private void saveDeviceList(DeviceInfoList list) {
        Logging.log("save device", list);
        if (list != null) {
            byte[] encodedData = encrypt(list.toBytes());
            write(encodedData);
        }
    }

    private DeviceInfoList loadDeviceList() {
        // read() is called twice, once to test for stored data and once for the bytes that are
        // decrypted and parsed.
        return read() != null ? DeviceInfoList.fromBytes(decrypt(read())) : null;
    }

    public TokenInfo getDeviceInfo() {
        TokenInfo tokenInfo = null;
        if (isAccessible(context)) {
            DeviceInfoList list = loadDeviceList();
            if (list != null && list.devices != null) {
                // There is no break, so with duplicate tokens the last match wins; the result is a
                // new TokenInfo with that entry's userId and storeKey as token.
                for (TokenInfo value : list.devices) {
                    if (value.token.equals(storeKey)) {
                        tokenInfo = new TokenInfo();
                        tokenInfo.userId = value.userId;
                        tokenInfo.token = storeKey;
                    }
                }
                Logging.log("getDeviceInfo", tokenInfo);
            }

        }
        return tokenInfo;
    }

    public void saveDeviceInfo(TokenInfo info) {
        // Matching here uses info.token, not storeKey.
        if (isAccessible(context)) {
            DeviceInfoList list = loadDeviceList();
            if (list != null && list.devices != null) {
                for (TokenInfo value : list.devices) {
                    if (value.token.equals(info.token)) {
                        // Breaking right after remove keeps the for-each from continuing over a
                        // modified list, which would throw ConcurrentModificationException; the
                        // updated entry is then appended at the end.
                        list.devices.remove(value);
                        break;
                    }
                }
            } else {
                // A missing or unparseable file starts a fresh list, so this save replaces the
                // stored content.
                list = new DeviceInfoList();
                list.devices = new ArrayList<TokenInfo>();
            }
            list.devices.add(info);
            saveDeviceList(list);
        }
    }

    protected void removeDeviceInfo() {
        if (isAccessible(context)) {
            DeviceInfoList list = loadDeviceList();
            if (list != null && list.devices != null) {
                // Only the first entry whose token equals storeKey is removed, and the file is
                // rewritten only in that case.
                for (TokenInfo value : list.devices) {
                    if (value.token.equals(storeKey)) {
                        list.devices.remove(value);
                        saveDeviceList(list);
                        break;
                    }
                }
            }
        }
    }

    public static class DeviceInfoList {
        public ArrayList<TokenInfo> devices;

        public byte[] toBytes() {
            ArrayList<byte[]> deviceBytes = new ArrayList<byte[]>();
            if (devices != null) {
                for (TokenInfo deviceInfo : devices) {
                    deviceBytes.add(deviceInfo.toBytes());
                }
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("0", Codec.encode(Serializer.serialize(deviceBytes)));
            return Serializer.serialize(map);
        }

        public static DeviceInfoList fromBytes(byte[] data) {
            HashMap<String, String> map;
            try {
                // Returns null only when the outer map cannot be read; a bad inner list below
                // still gives an empty, non-null devices list.
                map = Serializer.castMap((HashMap) Serializer.deserialize(data), String.class, String.class);
                if (map == null) {
                    return null;
                }
            } catch (ClassCastException e) {
                return null;
            } catch (NullPointerException e) {
                Logging.logStackTrace(e);
                return null;
            }
            DeviceInfoList list = new DeviceInfoList();
            ArrayList<byte[]> subDataList;
            try {
                subDataList = Serializer.castList((ArrayList) Serializer.deserialize(Codec.decode(map.remove("0"))), byte[].class);
            } catch (ClassCastException e) {
                subDataList = null;
            }
            list.devices = new ArrayList<TokenInfo>();
            if (subDataList != null) {
                for (byte[] subData : subDataList) {
                    // Entries that TokenInfo.parse cannot read are dropped.
                    TokenInfo info = TokenInfo.parse(subData);
                    if (info != null) {
                        list.devices.add(info);
                    }
                }
            }
            return list;
        }
    }
}
