/*
 * toBytes writes version, timestamp, host and region as strings, and parse turns them back. When
 * the timestamp is missing or not a number, parse falls back to the current time. The result is
 * null only when the bytes do not yield a string map.
 */
package com.netease.mpay.oversea.storage.module;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Serializer;

import java.util.HashMap;

/**
 * The host chosen for one region, stored as a string map under keys "0" to "3". parse reads the same
 * keys, so renumbering them makes stored records unreadable.
 */
public class SessionRecord {

    /**
     * Uses the same unit as System.currentTimeMillis(), which parse uses as its fallback; it stays
     * 0 until set.
     */
    public long timestamp = 0L;
    public String version;
    public String host;
    public String region;

    public byte[] toBytes() {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("0", version);
        // Concatenating with "" writes the long in decimal, so 1500 becomes "1500".
        map.put("1", timestamp + "");
        map.put("2", host);
        map.put("3", region);

        return Serializer.serialize(map);
    }

    public static SessionRecord parse(byte[] data) {

        SessionRecord record = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            if (map == null) return record;

        } catch (ClassCastException e) {
            return record;
        }

        record = new SessionRecord();
        record.version = map.remove("0");
        record.host = map.remove("2");
        record.region = map.remove("3");

        String timestampStr = map.remove("1");

        // An empty or unparseable timestamp is replaced by the current time, so a parsed record
        // keeps 0 only if "0" was stored.
        if (!TextUtils.isEmpty(timestampStr)) {
            try {
                record.timestamp = Long.valueOf(timestampStr);
            } catch (NumberFormatException e) {
                record.timestamp = System.currentTimeMillis();
            }
        } else {
            record.timestamp = System.currentTimeMillis();
        }

        return record;
    }

}
