/*
 * Collects the result codes that ServerApi and Request.checkResponse compare against, plus the
 * app-mode flag text.
 */
package com.netease.mpay.oversea.task.modules;

/**
 * Error codes of the account server's replies ({"code":..., "reason":...}), and the ones the SDK
 * gives itself when no reply could be had.
 */
public class ApiConsts {
    /**
     * Only this code passes Request.checkResponse.
     */
    public static final int CODE_OK = 0;
    /**
     * The negative codes come from the SDK itself: CODE_NETWORK when the exchange fails,
     * CODE_DATA_PARSING when the reply cannot be read as JSON.
     */
    public static final int CODE_NETWORK = -1;
    public static final int CODE_DATA_PARSING = -2;
    public static final int CODE_TOKEN_INVALID = 1301;
    public static final int CODE_LOGIN_CONFLICT = 1302;
    public static final int CODE_ACCOUNT_CHANGED = 1303;
    public static final int CODE_RECEIPT_INVALID = 1304;
    public static final int CODE_ROLE_NULL = 1305;
    public static final int CODE_ROLE_EXIST = 1306;
    public static final int CODE_DEVICE_UNKNOWN = 1307;

    public static class AppMode {
        public static String get(boolean debug) {
            // The debug flag as the text "1" or "0".
            return debug ? "1" : "0";
        }
    }
}
