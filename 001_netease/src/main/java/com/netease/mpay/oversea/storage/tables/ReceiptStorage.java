package com.netease.mpay.oversea.storage.tables;

import android.content.Context;
import com.netease.mpay.oversea.storage.module.ParamMap;
import com.netease.mpay.oversea.storage.module.ParamMapList;
import com.netease.mpay.oversea.storage.store.base.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receipts waiting for upload, kept as one ParamMapList.
 */
public class ReceiptStorage extends PreferenceStore {

    public ReceiptStorage(Context context, String key) {
        super(context, key);
    }

    private ParamMapList load() {
        byte[] data = readEncrypted("receipts");
        ParamMapList list = data == null ? null : ParamMapList.parse(data);
        return list == null ? new ParamMapList() : list;
    }

    private boolean store(ParamMapList list) {
        return putEncrypted(preferences.edit(), "receipts", list.toBytes()).commit();
    }

    /**
     * Adds the receipt unless an equal one is already pending; true when it is kept.
     */
    public boolean save(HashMap<String, String> receipt) {
        ParamMapList list = load();
        for (ParamMap entry : list.entries) {
            if (ParamMap.mapsEqual(entry.params, receipt)) {
                return true;
            }
        }
        list.entries.add(new ParamMap(new HashMap<String, String>(receipt)));
        return store(list);
    }

    public ArrayList<ParamMap> loadAll() {
        return load().entries;
    }

    /**
     * Removes each pending receipt equal to one of the given ones.
     */
    public void delete(ArrayList<ParamMap> receipts) {
        ParamMapList list = load();
        ArrayList<ParamMap> kept = new ArrayList<ParamMap>();
        for (ParamMap entry : list.entries) {
            boolean sent = false;
            for (ParamMap receipt : receipts) {
                sent |= ParamMap.mapsEqual(entry.params, receipt.params);
            }
            if (!sent) {
                kept.add(entry);
            }
        }
        list.entries = kept;
        store(list);
    }
}
