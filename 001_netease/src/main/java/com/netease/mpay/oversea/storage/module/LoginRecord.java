/*
 * Represents a stored login: account name, token, email, current and original LoginType, the list
 * of linked types, an auto-login switch and a bitmask of per-provider flags. toBytes and parse
 * convert it to a string map, with the linked-type list nested under "6" as Codec-encoded
 * serialized bytes. New records come from LoginRecordBuilder. The builder carries over extras,
 * auto-login and flags from a previous record of the same account, may recompute the type from the
 * flags, and merges provider credentials into extras last. getCredentials and clearCredentials
 * read and remove those credential entries.
 */
package com.netease.mpay.oversea.storage.module;

import android.text.TextUtils;

import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.storage.Serializer;
import com.netease.mpay.oversea.task.modules.request.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginRecord {

    public String accountName;
    public String accessToken;
    public String email;
    public LoginType currentType;
    public LoginType originalType;
    public ArrayList<LoginType> loginTypes;
    public String extra;
    public boolean autoLogin = true;
    /**
     * Bitmask of providers: bit 0 GOOGLE, bit 1 FACEBOOK, bit 2 TWITTER, bit 3 DMM, bit 4 STEAM,
     * as set by initFlags and updateFlag.
     */
    public int flags = 0;

    /**
     * Holds entries not owned by a fixed field. toBytes writes them first and parse fills them
     * from leftover keys, so unknown keys are preserved.
     */
    private HashMap<String, String> extras;

    /**
     * Private, so records come only from parse or the builder. Current and original type start
     * equal, and flags start with just the bit for loginType.
     */
    private LoginRecord(String accountName, String accessToken, String email,
                        String extra,
                        LoginType loginType,
                        ArrayList<LoginType> loginTypes) {
        this.accountName = accountName;
        this.accessToken = accessToken;
        this.email = email;
        this.currentType = loginType;
        this.originalType = loginType;
        this.loginTypes = loginTypes;
        this.extra = extra;

        extras = new HashMap<String, String>();

        initFlags(loginType);
    }

    public byte[] toBytes() {

        HashMap<String, String> map = new HashMap<String, String>();
        if (extras != null) {
            map.putAll(extras);
        }
        map.put("1", accountName);
        map.put("2", accessToken);
        map.put("3", email);
        map.put("2", accessToken);
        map.put("5", extra);

        // parse reads the record's type back from originalType, not currentType. Key "4" holds a
        // derived type written further down.
        map.put("7", String.valueOf(originalType.getCode()));
        map.put("8", autoLogin ? "1" : "0");
        // Stored as a decimal string: for example, GOOGLE plus FACEBOOK gives flags 3, saved as
        // "3".
        map.put("10", "" + flags);

        ArrayList<byte[]> loginTypeArray = new ArrayList<byte[]>();
        if (loginTypes != null) {
            for (LoginType i:loginTypes) {
                // Each linked type becomes the bytes of its decimal code string, which parse turns
                // back with new String and Integer.valueOf.
                loginTypeArray.add(String.valueOf(i.getCode()).getBytes());
            }
        }

        // Key "4" only ever names FACEBOOK, GOOGLE or GUEST. Any other current type falls back to
        // the first FACEBOOK or GOOGLE in loginTypes, or to GUEST if there is none. For example, a
        // TWITTER record with loginTypes [TWITTER, GOOGLE] stores GOOGLE's code.
        if (currentType == LoginType.FACEBOOK
                || currentType == LoginType.GOOGLE
                || currentType == LoginType.GUEST) {
            map.put("4", String.valueOf(currentType.getCode()));
        } else {
            map.put("4", String.valueOf(LoginType.GUEST.getCode()));
            if (loginTypes != null) {
                for (LoginType t : loginTypes) {
                    if (t == LoginType.FACEBOOK || t == LoginType.GOOGLE) {
                        map.put("4", String.valueOf(t.getCode()));
                        break;
                    }
                }
            }
        }

        map.put("6", Codec.encode(Serializer.serialize(loginTypeArray)));

        return Serializer.serialize(map);
    }

    /**
     * Returns null when the bytes hold no string map, when neither "7" nor "4" gives a type, or
     * when the type or flags string is not a number.
     */
    public static LoginRecord parse(byte[] data) {

        LoginRecord record = null;
        HashMap<String, String> map = null;

        try {
            HashMap<String, Object> raw = (HashMap<String, Object>) Serializer.deserialize(data);
            map = Serializer.castMap(raw, String.class, String.class);
            if (map == null) return record;
        } catch (ClassCastException e) {
            return record;
        }

        ArrayList<byte[]> loginTypeArray = null;

        try {
            String rawLoginTypeArray = map.remove("6");

            if (rawLoginTypeArray != null) {
                // A ClassCastException leaves loginTypeArray null, which gives an empty loginTypes
                // list rather than failing the whole record.
                loginTypeArray = Serializer.castList((ArrayList<Object>) Serializer.deserialize(Codec.decode(rawLoginTypeArray)), byte[].class);
            }
        } catch (ClassCastException e) {

        }

        ArrayList<LoginType> loginTypes = new ArrayList<LoginType>();
        if (loginTypeArray != null) {
            for (byte[] i: loginTypeArray) {
                try {
                    // Any entry that fails to decode is skipped, so one bad code drops only that
                    // type.
                    loginTypes.add(LoginType.fromCode(Integer.valueOf(new String(i))));
                } catch (Exception e) {
                }
            }
        }

        String autoLoginStr = map.remove("8");
        String originalTypeStr = map.remove("7");
        // "7" (originalType) wins over "4", which is only a fallback for records without "7". Both
        // keys are removed either way, so neither ends up in extras.
        if (TextUtils.isEmpty(originalTypeStr)) {
            originalTypeStr = map.remove("4");
        }else{
            map.remove("4");
        }
        String flagsStr = map.remove("10");

        if (!TextUtils.isEmpty(originalTypeStr)) {
            try {
                record = new LoginRecord(
                        map.remove("1"),
                        map.remove("2"),
                        map.remove("3"),
                        map.remove("5"),
                        LoginType.fromCode(Integer.valueOf(originalTypeStr)),
                        loginTypes);
                // Assigned after the fixed keys are removed, so extras holds only unrecognised
                // entries. It replaces the empty map the constructor made.
                record.extras = map;
                // A missing auto-login entry means true; only a non-empty value other than "1"
                // turns it off.
                if (TextUtils.isEmpty(autoLoginStr) || autoLoginStr.equals("1")) {
                    record.autoLogin = true;
                } else {
                    record.autoLogin = false;
                }

                // Without a stored mask, the flags set by initFlags from the type remain; a
                // FACEBOOK record, for example, keeps 2.
                if (!TextUtils.isEmpty(flagsStr)){
                    record.flags = Integer.valueOf(flagsStr);
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }

        return record;
    }

    /**
     * Collects the fields of a fresh login plus an optional previous record, scene, login type and
     * credentials; build applies them in a fixed order.
     */
    public static class LoginRecordBuilder {
        private String accountName;
        private String accessToken;
        private String email;
        private String extra;
        private LoginType type;
        private ArrayList<LoginType> loginTypes;
        /**
         * The type just logged in with, set by withLoginType; this is separate from type, which
         * becomes the record's own type.
         */
        private LoginType loginType;
        private LoginRecord previous;
        private Credentials credentials;

        private boolean resolveFlags = false;

        public LoginRecordBuilder(String accountName, String accessToken,
                                  String email, String extra,
                                  LoginType loginType, ArrayList<LoginType> loginTypes) {

            this.accountName = accountName;
            this.accessToken = accessToken;
            this.email = email;
            this.extra = extra;
            this.type = loginType;
            this.loginTypes = loginTypes;
            // The type is recomputed when the given list of linked types is non-empty and lacks
            // the given type, for example type GUEST with list [GOOGLE].
            this.resolveFlags = loginTypes != null && !loginTypes.isEmpty() && !loginTypes.contains(loginType);
        }

        /**
         * Acts only when previous has the same account name. The new record then inherits previous
         * extras, previous extra when its own is empty, and previous flags after they are updated.
         */
        private void applyPrevious(LoginRecord record) {

            if (record != null) {
                if (previous != null && previous.accountName.equals(record.accountName)) {
                    // Previous extras overwrite same-named new ones here; credentials are merged
                    // later in build and override both.
                    record.extras.putAll(previous.extras);

                    record.extra = TextUtils.isEmpty(record.extra)? previous.extra: record.extra;

                    if (loginType != null) {
                        // A Facebook login wipes the inherited extras before the new credentials
                        // are merged.
                        if(LoginType.FACEBOOK == loginType && record.extras != null){
                            record.extras.clear();
                        }

                        // Auto-login is copied only when the login type differs from previous
                        // currentType; the same type keeps the new record's default of true.
                        if (previous.currentType != loginType) {
                            record.autoLogin = previous.autoLogin;
                        }
                        // Clears the bit of the type just used on previous, and the record then
                        // takes that mask. Example: previous flags 3 with loginType GOOGLE gives
                        // flags 2.
                        previous.updateFlag(loginType, false);
                    }else {
                        // Without a login type, the record's own type bit is set on previous
                        // instead; for example, flags 2 with type GOOGLE gives 3.
                        previous.updateFlag(record.currentType, true);
                    }
                    record.flags = previous.flags;
                }
            }
        }

        public LoginRecordBuilder withLoginType(LoginType loginType) {
            this.loginType = loginType;
            return this;
        }

        public LoginRecordBuilder withCredentials(Credentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public LoginRecordBuilder withPrevious(LoginRecord previous) {
            this.previous = previous;
            return this;
        }

        /**
         * Only BIND_USER forces type resolution. Other scenes and null leave resolveFlags as the
         * constructor set it.
         */
        public LoginRecordBuilder withScene(BaseRequest.Scene scene) {
            if (scene != null) {
                if (scene == BaseRequest.Scene.BIND_USER) {
                    this.resolveFlags = true;
                }
            }

            return this;
        }

        /**
         * Order matters here. applyPrevious sets the flags that resolveLoginType reads, and
         * credentials are merged last so they override inherited extras.
         */
        public LoginRecord build() {

            LoginRecord record = new LoginRecord(accountName, accessToken, email, extra, type, loginTypes);

            applyPrevious(record);

            if (resolveFlags) {
                record.resolveLoginType();
            }

            record.mergeExtras(credentials);

            return record;
        }
    }

    /**
     * Gives a fresh record the single bit for its type; any other type, including GUEST, gets 0.
     */
    protected void initFlags(LoginType type){
        if (type == LoginType.GOOGLE) {
            this.flags = 1;
        } else if (type == LoginType.FACEBOOK) {
            this.flags = 1 << 1;
        } else if (type == LoginType.TWITTER ){
            this.flags = 1 << 2;
        } else if (type == LoginType.DMM ){
            this.flags = 1 << 3;
        }else if (type == LoginType.STEAM ){
            this.flags = 1 << 4;
        }  else{
            this.flags = 0;
        }
    }

    /**
     * Sets or clears the bit for one type; types outside the five providers leave flags unchanged.
     */
    private void updateFlag(LoginType type, boolean add){
        if (type == LoginType.GOOGLE) {
            flags = add ? flags | 1 : flags & ~1;
        } else if (type == LoginType.FACEBOOK) {
            flags = add ? flags | 1 << 1 : flags & ~(1 << 1);
        } else if (type == LoginType.TWITTER){
            flags = add ? flags | 1 << 2 : flags & ~(1 << 2);
        }else if (type == LoginType.DMM){
            flags = add ? flags | 1 << 3 : flags & ~(1 << 3);
        }else if (type == LoginType.STEAM){
            flags = add ? flags | 1 << 4 : flags & ~(1 << 4);
        }else{
            flags |= 0;
        }
    }

    /**
     * True only when both the account name and the token are non-empty.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accessToken);
    }

    private void mergeExtras(Credentials credentials) {
        if (credentials != null) {
            extras.putAll(credentials.toMap());
        }
    }

    /**
     * Picks the enabled linked type with the highest enum ordinal. If none has its flag bit set,
     * it falls back to the highest-ordinal type in loginTypes. The result stays UNKNOWN if no
     * candidate's ordinal exceeds UNKNOWN's. Both current and original type are set to the result.
     */
    private LoginRecord resolveLoginType() {

        LoginType result = LoginType.UNKNOWN;

        for (LoginType i: enabledLoginTypes()) {
            result = i.ordinal() > result.ordinal() ? i: result;
        }

        if (result == LoginType.UNKNOWN) {
            for (LoginType i: loginTypes) {
                result = i.ordinal() > result.ordinal() ? i: result;
            }
        }

        this.currentType = result;
        this.originalType = result;

        return this;
    }

    /**
     * Filters loginTypes down to those whose provider bit is set, keeping loginTypes order; types
     * without a bit are never included.
     */
    private ArrayList<LoginType> enabledLoginTypes() {

        ArrayList<LoginType> types = new ArrayList<LoginType>();

        for (LoginType i: loginTypes) {
            if (i == LoginType.GOOGLE) {
                if ((flags & 1) == 1) {
                    types.add(LoginType.GOOGLE);
                }
            } else if (i == LoginType.FACEBOOK) {
                if ((flags & (1 << 1)) == (1 << 1)) {
                    types.add(LoginType.FACEBOOK);
                }
            }else if (i == LoginType.TWITTER){
                if ((flags & (1 << 2)) == (1 << 2)) {
                    types.add(LoginType.TWITTER);
                }
            }else if (i == LoginType.DMM){
                if ((flags & (1 << 3)) == (1 << 3)) {
                    types.add(LoginType.DMM);
                }
            }else if (i == LoginType.STEAM){
               if ((flags & (1 << 4)) == (1 << 4)) {
                    types.add(LoginType.STEAM);
               }
           }
        }

        return types;
    }

    /**
     * Only FACEBOOK records yield credentials, built from the fb_uid and fb_access_token extras;
     * every other type returns null.
     */
    public Credentials getCredentials() {
        switch (currentType) {
            case FACEBOOK:
                if (extras != null) {
                    return new FacebookCredentials(this.extras.get("fb_uid"),this.extras.get("fb_access_token"));
                }
                else {
                    return new FacebookCredentials(null,null);
                }
            default:
                break;
        }

        return null;
    }

    /**
     * Drops the token for every type. For FACEBOOK it also removes the Facebook extras, so a later
     * getCredentials gives null fields.
     */
    public void clearCredentials() {
        accessToken = null;
        switch (currentType) {
        case FACEBOOK:
            if (extras != null) {
                extras.remove("fb_uid");
                extras.remove("fb_access_token");
            }
            break;
        default:
            break;
        }
    }

    /**
     * Provider login data that build merges into the record's extras through toMap.
     */
    public static abstract class Credentials{
        abstract HashMap<String, String> toMap();
    }

    public static class FacebookCredentials extends Credentials {
        public String uid;
        public String accessToken;

        public FacebookCredentials(String uid, String accessToken) {
            this.uid = uid;
            this.accessToken = accessToken;
        }

        @Override
        HashMap<String, String> toMap() {
            // The keys match the ones getCredentials and clearCredentials use, so a stored record
            // can rebuild this object.
            HashMap<String, String> extras = new HashMap<String, String>();
            extras.put("fb_uid", uid);
            extras.put("fb_access_token", accessToken);
            return extras;
        }
    }
}
