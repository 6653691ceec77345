/*
 * Locates the encrypted rules file in the app's private files folder and reads it as UTF-8 text.
 */
package com.netease.environment.utils;

import android.content.Context;

import com.netease.ntunisdk.base.utils.FileUtil;

import java.io.File;

public class FileUtils {
    private static final String REGEX_FILE_NAME = "env_regex";

    /** The encrypted rules file in the app's files folder. */
    public static String getRegexFilePath(Context context) {
        return new File(context.getFilesDir(), REGEX_FILE_NAME).getAbsolutePath();
    }

    /** The file's text, or null when it can't be read. */
    public static String readFile(String path) {
        File file = new File(path);
        // A missing path, or a path that is a folder, gives null without reading anything.
        if (!file.isFile()) {
            return null;
        }
        return FileUtil.readFile(path, "UTF-8");
    }
}
