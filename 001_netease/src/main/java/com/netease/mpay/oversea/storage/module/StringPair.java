/*
 * Stores a key and a value as entries "0" and "1" of a serialized string map. parse reads them
 * back and returns null only when deserialization throws ClassCastException.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.storage.Serializer;

import java.util.HashMap;

public class StringPair {

    public String key;
    public String value;

    public byte[] toBytes() {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("0", key);
        map.put("1", value);

        return Serializer.serialize(map);
    }

    public static StringPair parse(byte[] data) {

        StringPair pair = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);

        } catch (ClassCastException e) {
            return pair;
        }

        pair = new StringPair();
        // Missing entries give null fields, and any other keys in the map are ignored.
        pair.key = map.remove("0");
        pair.value = map.remove("1");

        return pair;
    }

}
