/*
 * Static helpers that read assets and files whole into strings and write strings to files. Every
 * IOException becomes a logged null or false instead of being thrown. readAll does the buffered
 * reading for both readers here and for NetUtil's response bodies.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** UniSDK's file helpers: assets and plain files as text. */
public class FileUtil {
    private static final String TAG = "UniSDK FileUtil";

    public static boolean isAssetsFileExist(Context ctx, String name) {
        // Opening the asset is the whole test; try-with-resources closes it at once.
        try (InputStream in = ctx.getAssets().open(name)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The asset's text (UTF-8), or null when it isn't there. */
    public static String readAssetsFileAsString(Context ctx, String name) {
        try (InputStream in = ctx.getAssets().open(name)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            UniSdkUtils.w(TAG, "no asset " + name);
            return null;
        }
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(String path, String charset) {
        try (InputStream in = new FileInputStream(path)) {
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it also gives null.
            return new String(readAll(in), charset);
        } catch (IOException e) {
            UniSdkUtils.w(TAG, "readFile " + path + ": " + e);
            return null;
        }
    }

    /** Writes the text (UTF-8) to the file, making its folder; true when written. */
    public static boolean writeFile(String path, String content, boolean append) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            // The result of mkdirs isn't checked; a folder that can't be made shows up as the open
            // below failing.
            parent.mkdirs();
        }
        // With append false, an existing file is truncated.
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            UniSdkUtils.w(TAG, "writeFile " + path + ": " + e);
            return false;
        }
    }

    /**
     * Reads until end of stream, at most 8192 bytes per read, all into memory; the caller keeps
     * and closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
