package com.netease.environment.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    private static final String REGEX_FILE_NAME = "env_regex";

    /** The encrypted rules file in the app's files folder. */
    public static String getRegexFilePath(Context context) {
        return new File(context.getFilesDir(), REGEX_FILE_NAME).getAbsolutePath();
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.info("FileUtils", "readFile error: " + e);
            return null;
        }
    }
}
