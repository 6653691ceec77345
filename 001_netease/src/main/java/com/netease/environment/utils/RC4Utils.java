/*
 * Static helper for turning the encrypted rules text back into plain text with a key.
 */
package com.netease.environment.utils;

/** Decryption of the RC4-encrypted rules file. */
public class RC4Utils {
    /**
     * No key is available in this build (SdkData.getRC4Key() gives none) and no decryption is
     * done here: the result is null, and the callers fall back to the default rules.
     */
    public static String decryptData(String data, String key) {
        return null;
    }
}
