/*
 * Wraps a string-to-string parameter map that is saved as one serialized map and rebuilt by parse.
 * mapsEqual compares two such maps with null-aware equality, and toJson copies the non-null
 * entries into a JSONObject.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.storage.Serializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamMap {

    public HashMap<String, String> params;

    /**
     * Keeps a reference to the given map rather than a copy.
     */
    public ParamMap(HashMap<String, String> params) {
        this.params = params;
    }

    public byte[] toBytes() {

        // Copying into a new map lets toBytes work even when params is null, in which case it
        // writes an empty map.
        HashMap<String, String> map = new HashMap<String, String>();
        if (params != null) {
            map.putAll(params);
        }

        return Serializer.serialize(map);
    }

    /**
     * Returns null only when deserialization throws ClassCastException; otherwise it wraps
     * whatever castMap returned.
     */
    public static ParamMap parse(byte[] data) {

        ParamMap params = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);

        } catch (ClassCastException e) {
            return params;
        }

        params = new ParamMap(map);

        return params;
    }

    private static boolean equalsNullable(String l, String r) {

        if (l == null || r == null) {
            return l == r;
        } else {
            return l.equals(r);
        }
    }

    /**
     * Two nulls are equal and a single null is not. Otherwise the sizes must match, and each value
     * in l must equal r's value for the same key. A key missing from r reads as null.
     */
    public static boolean mapsEqual(HashMap<String, String> l, HashMap<String, String> r) {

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

    /**
     * Null values are skipped, so {"a": "1", "b": null} gives {"a":"1"}. If JSONObject.put throws
     * JSONException, the result is null.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        Set<String> keys = params.keySet();
        try {
            for (String key : keys) {
                if (params.get(key) != null) {
                    object.put(key, params.get(key));
                }
            }
        } catch (JSONException e) {
            object = null;
        }

        return object;
    }
}
