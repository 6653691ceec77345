/*
 * Stores a user id and a token under keys "0" and "1", with extra string entries, in one
 * serialized map. parse removes the two fixed keys and keeps the rest as extras.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.storage.Serializer;

import java.util.HashMap;

public class TokenInfo {
    public String userId; // 用户id
    public String token;
    public HashMap<String, String> extras; //其他参数

    public byte[] toBytes() {

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("0", userId);
        map.put("1", token);
        // Extras are copied after the fixed fields, so an extra keyed "0" or "1" replaces the user
        // id or token.
        if (extras != null) {
            map.putAll(extras);
        }


        return Serializer.serialize(map);
    }

    public static TokenInfo parse(byte[] data) {

        TokenInfo info = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            if (map == null) return info;

        } catch (ClassCastException e) {
            return info;
        }

        info = new TokenInfo();
        info.userId = map.remove("0");
        info.token = map.remove("1");
        // Extras is the parsed map itself after the removals, so it holds only the unrecognised
        // entries.
        info.extras = map;

        return info;
    }

}
