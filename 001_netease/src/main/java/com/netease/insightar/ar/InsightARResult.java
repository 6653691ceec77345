/*
 * Mutable per-frame AR result that is meant to be reused. copyTo fills another instance field by
 * field, and reset zeroes it. Both delegate the nested camera pose and camera parameters to their
 * own copyTo and reset methods.
 */
package com.netease.insightar.ar;

/**
 * 触发模式下的AR结果数据
 */

public class InsightARResult {
    public int sceneType;  // 场景类型
    public int reason; // 错误原因
    public int state; // 当前引擎状态
    public double timestamp; // 每帧时间戳
    public InsightARCameraPose camera = new InsightARCameraPose();  // 手机相机数据
    public InsightARCameraParam param = new InsightARCameraParam(); // 相机参数

    /**
     * A null target is ignored. The nested objects are copied into the target's existing camera
     * and param instances, so the target never shares references with this object.
     */
    public void copyTo(InsightARResult target) {
        if(target == null) {
            return;
        }
        target.sceneType = this.sceneType;
        target.reason = this.reason;
        target.state = this.state;
        target.timestamp = this.timestamp;

        this.camera.copyTo(target.camera);
        this.param.copyTo(target.param);
    }

    /**
     * Zeroes the scalars and resets the nested objects in place rather than replacing them.
     */
    public void reset() {
        sceneType = 0;
        reason = 0;
        state = 0;
        timestamp = 0;

        camera.reset();
        param.reset();
    }

    @Override
    public String toString() {
        String resultStr = "";
        resultStr += "state: " + state;
        resultStr += " , pose: " + camera.toString();
        resultStr += " , param: " + (this.param!= null ? this.param.toString() : " null ");
        return resultStr;
    }
}
