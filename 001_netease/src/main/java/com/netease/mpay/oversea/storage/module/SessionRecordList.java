/*
 * Persists a list of SessionRecord. Each record is serialized, the list of byte arrays is
 * serialized and Codec-encoded into a string under key "0", and the outer map is serialized. parse
 * undoes the layers and keeps only the records that parse.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.storage.Serializer;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionRecordList {

    public ArrayList<SessionRecord> records = new ArrayList<SessionRecord>();

    public byte[] toBytes() {

        ArrayList<byte[]> array = new ArrayList<byte[]>();
        if (records != null) {
            for (SessionRecord i: records) {
                array.add(i.toBytes());
            }
        }
        HashMap<String, String> map = new HashMap<String, String>();

        // The byte list goes through Codec.encode because the outer map holds only string values.
        map.put("0", Codec.encode(Serializer.serialize(array)));

        return Serializer.serialize(map);
    }

    public static SessionRecordList parse(byte[] data) {

        SessionRecordList list = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            // Null only when the outer bytes do not yield a map; problems inside still give a
            // non-null list.
            if (map == null) return list;
        } catch (ClassCastException e) {
            return list;
        }

        ArrayList<byte[]> array = null;
        try {
            // If the inner value is not an ArrayList, the ClassCastException is swallowed and the
            // result is an empty list.
            array = Serializer.castList((ArrayList<Object>) Serializer.deserialize(Codec.decode(map.remove("0"))), byte[].class);
        } catch (ClassCastException e) {

        }

        list = new SessionRecordList();
        if (array != null) {
            for (byte[] i: array) {
                SessionRecord record = SessionRecord.parse(i);
                // Records whose bytes do not yield a map are dropped.
                if (record != null) {
                    list.records.add(record);
                }
            }
        }

        return list;
    }

}
