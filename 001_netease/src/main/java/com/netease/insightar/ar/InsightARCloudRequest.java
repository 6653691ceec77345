/*
 * Wraps one cloud request from the AR engine: request metadata, the current camera image, and an
 * encoded payload buffer, all released together by close.
 */
package com.netease.insightar.ar;

import java.nio.ByteBuffer;

/**
 * AR引擎发出的请求上云的封装接口
 */
public class InsightARCloudRequest {

    public class InsightARCloudRequestMeta{
        public double timestamp;
        public int requestType;
    }

    public InsightARCloudRequestMeta meta = new InsightARCloudRequestMeta();
    public Image videoImage = new Image(); // 任意请求，上云时，当前相机图像
    public ByteBuffer requestProtobuf; //其他上云请求的依赖数据,已编码的序列化二进制数据流

    /**
     * Each resource is released once and then nulled, so calling close again does nothing.
     */
    public void close() {
        if (videoImage != null) {
            videoImage.close();
            videoImage = null;
        }

        if(requestProtobuf != null) {
            nativeClose();
            requestProtobuf = null;
        }
    }

    private native void nativeClose();
}
