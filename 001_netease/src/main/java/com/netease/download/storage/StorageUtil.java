/*
 * Walks up from pPath's parent to the nearest existing directory and compares its usable space
 * with pBytes, giving false when no ancestor exists.
 */
package com.netease.download.storage;

import java.io.File;

public class StorageUtil {

    /** Whether the volume holding pPath has room for pBytes more. */
    public static boolean canStore(String pPath, long pBytes) {
        File dir = new File(pPath).getAbsoluteFile().getParentFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.getUsableSpace() >= pBytes;
    }
}
