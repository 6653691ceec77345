/*
 * Stores one on/off flag as a string map. toBytes writes enabled as "1" or "0" under key "1".
 * parse reads it back and defaults to enabled when the bytes throw ClassCastException or the entry
 * is missing or empty.
 */
package com.netease.mpay.oversea.storage.module;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Serializer;

import java.util.HashMap;

public class FlagRecord {

    public boolean enabled = true;

    public byte[] toBytes() {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("1", enabled? "1":"0");

        return Serializer.serialize(map);
    }

    public static FlagRecord parse(byte[] data) {

        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
        } catch (ClassCastException e) {
            return new FlagRecord();
        }

        String e = map.remove("1");

        FlagRecord record = new FlagRecord();

        if (!TextUtils.isEmpty(e)) {
            // Any non-empty value other than "0" counts as enabled, so both "1" and "yes" give
            // true.
            record.enabled = !e.equals("0");
        }

        return record;
    }

}
