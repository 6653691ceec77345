/*
 * Plain holder for camera intrinsics that is refilled in place. copyTo writes into another
 * instance's existing arrays and reset zeroes the values without replacing the arrays.
 */
package com.netease.insightar.ar;

import java.util.Arrays;

/**
 * 相机参数: image size, orientation, field of view (x, y), focal length (x, y) and the 4x4
 * projection matrix.
 */
public class InsightARCameraParam {
    public int width;
    public int height;
    public int orientation;
    public float[] fov = new float[2];
    public float[] focalLength = new float[2];
    public float[] projectionMatrix = new float[16];

    /**
     * Copies into target's own arrays. A null target is ignored.
     */
    public void copyTo(InsightARCameraParam target) {
        if (target == null) {
            return;
        }
        target.width = width;
        target.height = height;
        target.orientation = orientation;
        // Copies use the source's lengths, so the target's arrays must be at least as long (2, 2
        // and 16 as created); a shorter array throws IndexOutOfBoundsException.
        System.arraycopy(fov, 0, target.fov, 0, fov.length);
        System.arraycopy(focalLength, 0, target.focalLength, 0, focalLength.length);
        System.arraycopy(projectionMatrix, 0, target.projectionMatrix, 0, projectionMatrix.length);
    }

    public void reset() {
        width = 0;
        height = 0;
        orientation = 0;
        // The arrays are zeroed in place, so code that holds a reference to them sees the reset.
        Arrays.fill(fov, 0);
        Arrays.fill(focalLength, 0);
        Arrays.fill(projectionMatrix, 0);
    }

    @Override
    public String toString() {
        // A 640x480 camera with orientation 90 gives a string that begins "640x480 , orientation:
        // 90".
        return width + "x" + height + " , orientation: " + orientation + " , fov: " + Arrays.toString(fov)
                + " , focal: " + Arrays.toString(focalLength) + " , projection: " + Arrays.toString(projectionMatrix);
    }
}
