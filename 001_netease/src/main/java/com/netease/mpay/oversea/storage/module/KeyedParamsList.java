/*
 * Persists a list of KeyedParams plus free-form extras. Each entry is serialized to bytes, the
 * byte list is serialized and passed through Codec.encode, and the resulting string sits under key
 * "0" beside the extras in one serialized map. parse undoes the layers in reverse, drops entries
 * that fail to parse, and returns the remaining keys as extras.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.storage.Serializer;

import java.util.ArrayList;
import java.util.HashMap;

public class KeyedParamsList {

    public ArrayList<KeyedParams> entries = new ArrayList<KeyedParams>();
    public HashMap<String, String> extras;

    public byte[] toBytes() {

        ArrayList<byte[]> array = new ArrayList<byte[]>();
        if (entries != null) {
            for (KeyedParams i: entries) {
                array.add(i.toBytes());
            }
        }
        HashMap<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            map.putAll(extras);
        }

        // The list has to be stored as a string because the outer map holds only string values;
        // Codec.encode gives it that text form.
        map.put("0", Codec.encode(Serializer.serialize(array)));

        return Serializer.serialize(map);
    }

    public static KeyedParamsList parse(byte[] data) {

        KeyedParamsList list = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            if (map == null) return list;
        } catch (ClassCastException e) {
            return list;
        }

        ArrayList<byte[]> array = null;
        try {
            // A ClassCastException here is swallowed and leaves array null, so the result has no
            // entries but still keeps the extras.
            array = Serializer.castList((ArrayList<Object>) Serializer.deserialize(Codec.decode(map.remove("0"))), byte[].class);
        } catch (ClassCastException e) {

        }

        list = new KeyedParamsList();
        if (array != null) {
            for (byte[] i: array) {
                KeyedParams params = KeyedParams.parse(i);
                if (params != null) {
                    list.entries.add(params);
                }
            }
        }
        // With "0" removed, map holds only the extras that toBytes copied in.
        list.extras = map;

        return list;
    }

}
