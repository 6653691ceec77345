/*
 * Persists a list of ParamMap entries. Each entry is serialized to bytes, the byte list is
 * serialized and Codec-encoded into a string, and that string goes under key "0" of an outer
 * serialized map. parse reverses these layers and skips entries that fail to parse.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.storage.Serializer;

import java.util.ArrayList;
import java.util.HashMap;

public class ParamMapList {

    public ArrayList<ParamMap> entries = new ArrayList<ParamMap>();

    public byte[] toBytes() {

        ArrayList<byte[]> array = new ArrayList<byte[]>();
        if (entries != null) {
            for (ParamMap i: entries) {
                array.add(i.toBytes());
            }
        }
        // Unlike KeyedParamsList, there are no extras: "0" is the only key written.
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("0", Codec.encode(Serializer.serialize(array)));

        return Serializer.serialize(map);
    }

    public static ParamMapList parse(byte[] data) {

        ParamMapList list = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            // Null only when the outer layer has no usable map; a bad inner list still yields an
            // empty list.
            if (map == null) return list;
        } catch (ClassCastException e) {
            return list;
        }

        ArrayList<byte[]> array = null;
        try {
            // A ClassCastException leaves array null and the list empty.
            array = Serializer.castList((ArrayList<Object>) Serializer.deserialize(Codec.decode(map.remove("0"))), byte[].class);
        } catch (ClassCastException e) {

        }

        list = new ParamMapList();
        if (array != null) {
            for (byte[] i: array) {
                ParamMap params = ParamMap.parse(i);
                if (params != null) {
                    list.entries.add(params);
                }
            }
        }

        return list;
    }

}
