/*
 * Holds a camera frame's pixel buffer; close() drops this object's reference to it.
 */
package com.netease.insightar.ar;

import java.nio.ByteBuffer;

/**
 * 相机图像: a camera frame whose pixels the AR engine fills. close() lets go of them.
 */
public class Image {
    public ByteBuffer data;

    public void close() {
        data = null;
    }
}
