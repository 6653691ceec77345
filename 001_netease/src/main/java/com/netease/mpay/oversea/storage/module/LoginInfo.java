/*
 * Holds one account's open id, nickname, an extra string and its LoginType, and saves them as a
 * string map under keys "1" to "4" with any other extras merged in. parse removes those four keys
 * and rebuilds the LoginType from its stored integer code. The leftover entries become extras, so
 * unknown keys survive a round trip.
 */
package com.netease.mpay.oversea.storage.module;

import com.netease.mpay.oversea.storage.Serializer;

import java.util.HashMap;

public class LoginInfo {
    public String openId;
    public String nickname;
    public LoginType loginType;
    public String extra;

    public HashMap<String, String> extras;

    public LoginInfo(String openId, String nickname, String extra, LoginType loginType) {
        this.openId = openId;
        this.nickname = nickname;
        this.extra = extra;
        this.loginType = loginType;

        // Starts empty rather than null, so callers can add extras right after construction.
        extras = new HashMap<String, String>();
    }

    public byte[] toBytes() {

        HashMap<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            map.putAll(extras);
        }

        // The fixed fields are put after the extras copy, so an extra keyed "1" to "4" is replaced
        // by the field.
        map.put("4", openId);
        map.put("1", nickname);
        map.put("3", extra);

        map.put("2", String.valueOf(loginType.getCode()));

        return Serializer.serialize(map);
    }

    public static LoginInfo parse(byte[] data) {

        LoginInfo info = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            if (map == null) return info;

        } catch (ClassCastException e) {
            return info;
        }

        // The type is stored as the decimal form of LoginType.getCode() and converted back through
        // fromCode.
        String loginTypeStr = map.remove("2");
        info = new LoginInfo(
                map.remove("4"),
                map.remove("1"),
                map.remove("3"),
                LoginType.fromCode(Integer.valueOf(loginTypeStr))
        );
        info.extras = map;

        return info;
    }
}
