/*
 * Wraps one native face alignment object behind an opaque long handle. The constructor creates the
 * object from a config path, a model path and a minimum face size. Each instance method passes
 * that handle to a static native call, and destroy releases the object.
 */
package com.netease.facealignmentandroid;

public class FaceAlignmentor {

    /**
     * Zero means no native object is held; destroy sets it back to 0 after releasing the object.
     */
    private long handle = 0;

    static {
        // The library is loaded when the class is first used, so the native methods below can
        // resolve before the constructor calls nativeCreateObject.
        System.loadLibrary("FaceAlignmentor");
    }

    public FaceAlignmentor(String configPath,String modelPath,int minFaceSize) {
        handle = nativeCreateObject(configPath,modelPath,minFaceSize);
    }

    public String detectAln(byte[] image, int width, int height, int format) {
        return nativeDetectAln(handle, image, width, height, format);
    }

    public void destroy() {
        nativeDestroyObject(handle);
        handle = 0;
    }

    public void setFaceSize(int sizemin) {
        nativeSetFaceSize(handle, sizemin);
    }

    public void setFaceNum(int facenum) {
        nativeSetFaceNum(handle, facenum);
    }

    private static native long nativeCreateObject(String configPath,String modelPath, int minFaceSize);

    private static native void nativeStart(long handle);


    private static native void nativeStop(long handle);


    private static native String nativeDetectAln(long handle, byte[] image, int width, int height, int format);


    private static native void nativeSetFaceSize(long handle, int sizemin);


    private static native void nativeSetFaceNum(long handle, int facenum);

    private static native void nativeDestroyObject(long handle);

}
