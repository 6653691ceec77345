/*
 * Hashes a whole file with any MessageDigest algorithm, reading 16 KB at a time, and returns the
 * digest as hex.
 */
package com.netease.download.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtil {

    /** Lower-case hex digest of the file, or null when it can't be read. */
    public static String calculateHash(String pAlgorithm, String pPath) {
        try (InputStream in = new FileInputStream(pPath)) {
            MessageDigest digest = MessageDigest.getInstance(pAlgorithm);
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so MD5 always gives 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing file, a read error and an unknown algorithm all give null, and callers
            // can't tell these apart.
            return null;
        }
    }
}
