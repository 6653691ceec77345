/*
 * Keeps LoginInfo entries in an encrypted file named after the store key, one file per key; the
 * entry for this key is the one whose openId equals storeKey. Reads decrypt and parse the whole
 * file, and saves rewrite it with the edited list. ExtLoginList uses the same layout as the device
 * list: entries serialized, that list serialized and encoded under map key "0", then the map
 * serialized.
 */
package com.netease.mpay.oversea.storage.store;

import android.content.Context;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.storage.Serializer;
import com.netease.mpay.oversea.storage.module.LoginInfo;
import com.netease.mpay.oversea.storage.module.LoginRecord;
import com.netease.mpay.oversea.storage.store.base.FileStore;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class ExtLoginStore extends FileStore {

    public ExtLoginStore(Context context, String key) {
        super(context, key, "mpay_oversea_sdk_" + key);
    }

    private void saveExtLoginList(ExtLoginList list) {
        Logging.log("saveExtLoginStore", list);
        if (list != null) {
            byte[] encodedData = encrypt(list.toBytes());
            write(encodedData);
        }
    }

    private ExtLoginList loadExtLoginList() {
        // read() runs twice, once as a presence test and once for the bytes to decrypt.
        return read() != null ? ExtLoginList.fromBytes(decrypt(read())) : null;
    }

    public LoginInfo getExtLoginInfo() {
        if (!isAccessible(context)) {
            return null;
        }
        ExtLoginList list = loadExtLoginList();
        if (list == null || list.logins == null) {
            return null;
        }
        // The first match wins; null is returned when the store is inaccessible, the file is
        // missing or unreadable, or no entry matches.
        for (LoginInfo login : list.logins) {
            if (login.openId.equals(storeKey)) {
                return login;
            }
        }
        Logging.log("getExtLoginInfo", (Object) null);
        return null;
    }

    public void saveExtLoginInfo(LoginRecord record) {
        if (isAccessible(context) && record != null) {
            // The new entry always takes storeKey as openId, so it replaces the entry
            // getExtLoginInfo would return.
            LoginInfo loginInfo = new LoginInfo(storeKey, record.accountName, record.extra, record.currentType);
            ExtLoginList list = loadExtLoginList();
            if (list == null) {
                list = new ExtLoginList();
            } else {
                // logins is non-null here because the field initializer creates it and fromBytes
                // only adds to it; the break after remove avoids a ConcurrentModificationException
                // from the for-each.
                for (LoginInfo value : list.logins) {
                    if (value.openId.equals(loginInfo.openId)) {
                        list.logins.remove(value);
                        break;
                    }
                }
            }
            // The saved entry is appended, so it ends up last in the list.
            list.logins.add(loginInfo);
            saveExtLoginList(list);
        }
    }

    public static class ExtLoginList {
        public ArrayList<LoginInfo> logins = new ArrayList<LoginInfo>();

        public byte[] toBytes() {
            ArrayList<byte[]> accountBytes = new ArrayList<byte[]>();
            if (logins != null) {
                for (LoginInfo account : logins) {
                    accountBytes.add(account.toBytes());
                }
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("0", Codec.encode(Serializer.serialize(accountBytes)));
            return Serializer.serialize(map);
        }

        public static ExtLoginList fromBytes(byte[] data) {
            HashMap<String, String> map;
            try {
                map = Serializer.castMap((HashMap) Serializer.deserialize(data), String.class, String.class);
                // Only a failed outer map gives null; an unreadable inner list yields an empty
                // logins list.
                if (map == null) {
                    return null;
                }
            } catch (ClassCastException e) {
                return null;
            } catch (NullPointerException e) {
                Logging.logStackTrace(e);
                return null;
            }
            ExtLoginList list = new ExtLoginList();
            ArrayList<byte[]> subDataList;
            try {
                subDataList = Serializer.castList((ArrayList) Serializer.deserialize(Codec.decode(map.remove("0"))), byte[].class);
            } catch (ClassCastException e) {
                subDataList = null;
            }
            if (subDataList != null) {
                for (byte[] subData : subDataList) {
                    // Entries that LoginInfo.parse rejects are skipped.
                    LoginInfo info = LoginInfo.parse(subData);
                    if (info != null) {
                        list.logins.add(info);
                    }
                }
            }
            return list;
        }
    }
}
