package com.netease.mpay.oversea.common2;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC for the stores' files and preferences, keyed by a digest of the given text. The random
 * IV leads the output. decrypt gives null for data that wasn't made with that key.
 */
public class Cipher {
    private static final int IV_LENGTH = 16;

    private static javax.crypto.Cipher init(int mode, String key, byte[] iv) throws GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyBytes = Arrays.copyOf(Codec.hash(String.valueOf(key).getBytes()), 16);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] encrypt(byte[] data, String key) {
        if (data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] body = init(javax.crypto.Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] data, String key) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            return init(javax.crypto.Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH))
                    .doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
