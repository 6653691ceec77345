/*
 * Immutable record of one listed image: every field is final, set once by the constructor and read
 * directly within the package.
 */
package com.netease.onmyoji;

/** One image of the media store, as NeoXImagePickerActivity lists it. */
public class MediaBean {
    final int type;
    final String path;
    /** Size in KB. */
    final int size;
    final String displayName;

    public MediaBean(int type, String path, int size, String displayName) {
        this.type = type;
        this.path = path;
        this.size = size;
        this.displayName = displayName;
    }
}
