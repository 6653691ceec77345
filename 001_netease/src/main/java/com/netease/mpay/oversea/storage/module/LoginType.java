package com.netease.mpay.oversea.storage.module;

/**
 * Account types and the codes the server uses for them (bound_account_types, bound_accounts keys,
 * account_type). UNKNOWN stays first: LoginRecord picks the type with the highest ordinal.
 */
public enum LoginType {
    UNKNOWN(0), GOOGLE(3), FACEBOOK(4), TWITTER(5), DMM(6), STEAM(7), GUEST(1), INHERIT(8);

    private final int code;

    LoginType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * UNKNOWN for a code no type has.
     */
    public static LoginType fromCode(int code) {
        for (LoginType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
