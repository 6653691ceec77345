package com.netease.mpay.oversea.storage.store.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.netease.mpay.oversea.common2.Cipher;
import com.netease.mpay.oversea.common2.Codec;
import com.netease.mpay.oversea.tools.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An encrypted file in shared external storage, so that every game on the device reads the same
 * copy. The cipher key comes from the file name, not from storeKey, for the same reason.
 */
public class FileStore {
    protected Context context;
    protected String storeKey;
    private final String fileName;
    private final String cipherKey;

    public FileStore(Context context, String key, String fileName) {
        this.context = context;
        this.storeKey = key;
        this.fileName = fileName;
        this.cipherKey = Codec.encode(Codec.hash(fileName.getBytes()));
    }

    public static class PathResolver {
        public static String resolve(String fileName) {
            return new File(new File(Environment.getExternalStorageDirectory(), ".mpay_oversea"), fileName).getPath();
        }
    }

    /**
     * Mounted external storage and the permission to write it.
     */
    public boolean isAccessible(Context context) {
        return context != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    protected byte[] encrypt(byte[] data) {
        return Cipher.encrypt(data, cipherKey);
    }

    protected byte[] decrypt(byte[] data) {
        return Cipher.decrypt(data, cipherKey);
    }

    protected void write(byte[] data) {
        File file = new File(PathResolver.resolve(fileName));
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        } catch (IOException e) {
            Logging.logStackTrace(e);
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    protected byte[] read() {
        File file = new File(PathResolver.resolve(fileName));
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            for (int n; offset < data.length && (n = fis.read(data, offset, data.length - offset)) > 0; ) {
                offset += n;
            }
            return data;
        } catch (IOException e) {
            Logging.logStackTrace(e);
            return null;
        }
    }
}
