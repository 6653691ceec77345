/*
 * Pairs a string key with a string-to-string parameter map and persists both as one serialized
 * map, with the key stored under a fixed hex-string entry beside the parameters. parse reverses
 * this by pulling that entry out and keeping the rest as params. matches compares a candidate key
 * and map against the stored ones with null-aware equality.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.storage.Serializer;

import java.util.HashMap;
import java.util.Map;

public class KeyedParams {

    public String key;
    public HashMap<String, String> params;

    public KeyedParams(String key, HashMap<String, String> params) {
        this.key = key;
        this.params = params;
    }

    public byte[] toBytes() {

        HashMap<String, String> map = new HashMap<String, String>();
        if (params != null) {
            map.putAll(params);
        }

        // Written after the params copy, so a parameter with the same entry name is overwritten by
        // the key.
        map.put("61607af4a69be530e281ff00a9bb1cf4", key);

        return Serializer.serialize(map);
    }

    public static KeyedParams parse(byte[] data) {

        KeyedParams params = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            // A null result means the bytes held no usable map; KeyedParamsList skips such
            // entries.
            if (map == null) return params;

        } catch (ClassCastException e) {
            return params;
        }
        // Removing the key entry leaves only the original parameters in map, which becomes params
        // directly.
        String key = map.remove("61607af4a69be530e281ff00a9bb1cf4");
        params = new KeyedParams(key, map);

        return params;
    }

    private boolean equalsNullable(String l, String r) {

        if (l == null || r == null) {
            return l == r;
        } else {
            return l.equals(r);
        }
    }

    /**
     * Two null maps are equal and a single null is not. Otherwise the sizes must match and every
     * key in l must map to an equal or both-null value in r. A key absent from r reads as null
     * there.
     */
    private boolean mapsEqual(HashMap<String, String> l, HashMap<String, String> r) {

        if (l == null || r == null) {
            return l == r;
        } else if (!(l.size() == r.size())) {
            return false;
        } else {
            for (Map.Entry<String,String> entry : l.entrySet()) {
                if (equalsNullable(entry.getValue(), r.get(entry.getKey()))) continue;
                else return false;
            }

            return true;
        }
    }

    public boolean matches(String key, HashMap<String, String> params) {
        return (equalsNullable(key, this.key)) && (mapsEqual(params, this.params));
    }

}
