/*
 * Holds the camera pose as a position and a quaternion, copied into and cleared in place like the
 * camera parameters.
 */
package com.netease.insightar.ar;

import java.util.Arrays;

/**
 * 相机位姿: the phone camera's position and rotation (x, y, z, w) in the engine's coordinates.
 */
public class InsightARCameraPose {
    public float[] center_u3d = new float[3];
    public float[] quaternion_u3d = new float[4];

    /**
     * Copies into target's own arrays. A null target is ignored.
     */
    public void copyTo(InsightARCameraPose target) {
        if (target == null) {
            return;
        }
        // Lengths come from this object's arrays (3 and 4), so the target's arrays must be at
        // least that long.
        System.arraycopy(center_u3d, 0, target.center_u3d, 0, center_u3d.length);
        System.arraycopy(quaternion_u3d, 0, target.quaternion_u3d, 0, quaternion_u3d.length);
    }

    public void reset() {
        Arrays.fill(center_u3d, 0);
        Arrays.fill(quaternion_u3d, 0);
    }

    @Override
    public String toString() {
        return "center: " + Arrays.toString(center_u3d) + " , quaternion: " + Arrays.toString(quaternion_u3d);
    }
}
