/*
 * Java side of a native AR engine. The client calls iarInit, then calls iarUpdateBackgroundTexture
 * for each frame, and finally calls iarStop. The engine calls back into private methods to start
 * and stop the camera and the IMU, to read exposure values, and to report anchors and tracking
 * status. Preview frames and sensor samples travel from CameraController and SensorController
 * through inputCallback into the native feed methods. Results coming from native are passed to
 * registered listeners by dispatchCallback, and the latest status is kept in lastResult. The
 * running flag is static, so it is shared by every instance.
 */
package com.netease.insightar;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARCameraBuffer;
import com.netease.insightar.ar.InsightARError;
import com.netease.insightar.ar.InsightARResult;
import com.netease.insightar.input.CameraController;
import com.netease.insightar.input.SensorController;
import com.netease.insightar.callback.InsightARInputCallback;
import com.netease.insightar.callback.OnInsightARCallback;
import com.netease.insightar.utils.DeviceUtil;
import com.netease.insightar.utils.LogUtil;

import java.util.ArrayList;

public class InsightARSession {
    static {
        System.loadLibrary("AREngine");
    }

    private static final String TAG = InsightARSession.class.getSimpleName();
    private static final int STATE_RUNNING = 12;
    private static final int STATE_STOPPING = 13;
    /**
     * Set by iarInit after the engine starts and cleared by iarStop. While it is true, the
     * constructor throws and iarInit returns early.
     */
    private static boolean running = false;
    private String configPath = "";

    //listeners returned results when InsightAR recognized target
    private ArrayList<OnInsightARCallback> listeners = new ArrayList<OnInsightARCallback>();
    private CameraController camera;
    private SensorController imu;
    /**
     * Set only after SensorController.start returns 0, so stopIMU touches only a controller that
     * actually started.
     */
    private boolean imuStarted = false;
    /**
     * Set only after CameraController.open returns 0. The exposure queries and stopCamera read it
     * so that they do not use camera before it has been assigned.
     */
    private boolean cameraStarted = false;

    /**
     * iarInit resets its state to 0, onARUpdate replaces it, iarStop sets it to null, and
     * iarGetVideoTextureHandles reads its videoBuffer.
     */
    private InsightARResult lastResult = null;


    /**
     * Throws IllegalAccessError while a previous iarInit is still in effect, that is, until
     * iarStop clears the shared flag.
     */
    public InsightARSession() {
        if (running) {
            LogUtil.e(TAG, "A InsightARSession is still running");
            throw new IllegalAccessError("A InsightARSession is still running");
        }
    }

    /** Check the availability of the device **/
    public static int iarSupport(Context activity) {

        // Returns the code of the first failing check. It gives 21 below Android 5.0. It gives 20
        // when the SensorManager or any of the linear acceleration, gyroscope or gravity sensors
        // is missing. It gives 15 for an unsupported ABI, and 0 when every check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Check Android>=5
            return 21;
        }

        // Check Sensors
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) {
            LogUtil.e(TAG, "Could not get SensorManager");
            return 20;
        }
        Sensor acceleration = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gyroscope = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor gravity = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (acceleration == null) {
            LogUtil.e(TAG, "Could not get Acceleration");
            return 20;
        }
        if (gyroscope == null) {
            LogUtil.e(TAG, "Could not get Gyroscope");
            return 20;
        }
        if (gravity == null) {
            LogUtil.e(TAG, "Could not get Gravity");
            return 20;
        }

        // check arch
        String deviceArch = Build.CPU_ABI + " " + Build.CPU_ABI2;  // like: "armeabi-v7a armeabi"
        // Both ABI strings are joined and searched together. For example, "arm64-v8a armeabi-v7a"
        // passes, while "x86 " matches neither name and returns 15.
        if (!deviceArch.contains("armeabi-v7a") && !deviceArch.contains("arm64-v8a")) {
            LogUtil.e(TAG, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
            return 15;
        }

        return 0;
    }

    /**
     * Check permission
     * **/
    private static int checkPermission(Context context) {
        // Runtime permissions exist only from Android 6.0, so older versions report 0. Newer
        // versions return 1 when the camera permission is not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }

        for (String permission : new String[]{Manifest.permission.CAMERA}) {
            if (!DeviceUtil.isPermissionGranted(context, permission)) {
                return 1;
            }
        }
        return 0;
    }


    public InsightARAnchorData iarGetLastHitTest(float x, float y) {
        // A native result whose isValid is 0 is handled like a missing result, so callers only
        // need to check for null.
        InsightARAnchorData res = iarGetLastHitTestNative(x, y);
        if (res == null || res.isValid == 0) {
            return null;
        } else {
            return res;
        }
    }


    // Camera queries for native
    private float getCameraAperture() {
        // Called from native. Until startCamera has succeeded, these queries return 0 without
        // touching the camera controller.
        if (!cameraStarted)
            return 0.0f;
        return camera.getAperture();
    }

    private float getISO() {
        if (!cameraStarted)
            return 0.0f;
        return camera.getISO();
    }

    private float getExposureDuration() {
        if (!cameraStarted)
            return 0.0f;
        return camera.getExposureDuration();
    }

    private int getCameraFps() {
        if (!cameraStarted)
            return 0;
        return (int) camera.getFps();
    }

    private void setCameraAutoFocus(boolean isContinuousAutofoucs) {

    }

    //Interface functions callback from native
    private void onARAnchorAdded(InsightARAnchorData anchor) {
        // Only anchors of type 2 or type 0 are forwarded as added; any other type is dropped here.
        // The update and removal handlers below forward every non-null anchor.
        if (anchor != null) {
            if (anchor.type == 2) {
                LogUtil.i(TAG,"ob new marker recognized:" + anchor.identifier);
                dispatchCallback(anchor, "onAnchorAdded");
            }else if(anchor.type == 0){
                LogUtil.i(TAG,"ob new marker recognized:" + anchor.identifier);
                dispatchCallback(anchor, "onAnchorAdded");
            }
        }
    }

    private void onARAnchorUpdated(InsightARAnchorData anchor) {
        if (anchor != null) {
            LogUtil.i(TAG,"ob new marker recognized:" + anchor.identifier);
            dispatchCallback(anchor, "onAnchorUpdated");
        }
    }

    private void onARAnchorRemoved(InsightARAnchorData anchor) {
        if (anchor != null) {
            LogUtil.i(TAG,"ob new marker recognized:" + anchor.identifier);
            dispatchCallback(anchor, "onAnchorRemoved");
        }
    }

    private void onProductRecognized(String pid) {

    }

    private void onARUpdate(InsightARResult status) {
        // Each non-null status replaces lastResult before it is dispatched, so
        // iarGetVideoTextureHandles returns the buffer from the latest update.
        if (status != null) {
            lastResult = status;
            dispatchCallback(lastResult, "status");
        }
    }


    // Native Methods
    // 1.Init/Start engine
    private native void iarInitNative(Context context, Object session, String configPath, boolean online);

    private native void iarResetNative(String configPath);

    private native void iarStopNative();

    // 2.Manage AR frame data
    private native int iarUpdateVideotextureNative();

    private native float iarCheckPerformance();

    // 3.Ray check
    private static native InsightARAnchorData iarGetLastHitTestNative(float screenX, float screenY);

    private native String iarGetTargetNameNative();

    // 4.Data transfer
    private native void onFrameDataNative(byte[] frame, double timeStamp);

    private native void onIMUDataNative(int type, double[] value, double timeStamp);

    private native void onCameraOpenedNative(float focalLenthInPixel, int width, int height, int orientationNumber, int cameraID);

    private native void onCameraErrorNative(int errorcode);

    private native void onCameraDisconnectedNative();

    private native void onSensorStartedNative();

    private native void onSensorErrorNative(int errorcode);

    private native void onCameraChangedNative(float focalLenthInPixel, int width, int height, int orientationNumber, int cameraID);
    // Public methods for client use
    // 1.Init/Start engine

    public void iarInit(Context context, String configPath) {
        // A second init while running only logs a warning. An empty configPath also does nothing
        // and leaves running false.
        if (running) {
            LogUtil.w(TAG, "--Insight AR is already Running");
            return;
        }

        if (!TextUtils.isEmpty(configPath)) {
            Log.i(TAG, "-ar- iarInit configPath:" + configPath);
            this.configPath = configPath;
            if (lastResult == null) {
                lastResult = new InsightARResult();
            }
            // Resetting the state to 0 before the engine starts means a result object left from an
            // earlier call does not report its old state.
            lastResult.state = 0;
            iarInitNative(context, this, configPath, false);
            running = true;
        }
    }

    public void iarReset(String configPath) {
        // An empty path keeps the stored configPath, but the native reset still receives the
        // argument exactly as passed.
        if(!TextUtils.isEmpty(configPath)){
            this.configPath = configPath;
        }
        Log.i(TAG, "-ar- iarReset:" + configPath);
        iarResetNative(configPath);
    }

    /**
     * Synchronized, so two stops on one session do not interleave. When the session is not
     * running, the method only logs.
     */
    public synchronized void iarStop() {
        Log.i(TAG, "-ar- iarStop+" + camera);
        // Wait until camera stopped
        if (running) {
            camera = CameraController.getInstance();
            // Polls every 3 ms until the camera controller leaves its stopping state, so the
            // engine is stopped only after the camera has finished closing. An interrupt is
            // printed and the polling continues.
            while (camera.getState() == CameraController.STATE_STOPPING) {
                LogUtil.w(TAG, "iarStop: waiting for stopping Camera");
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            iarStopNative();
            // Clearing lastResult and every listener means the next session starts with no old
            // status and no old callbacks.
            lastResult = null;
            if (listeners != null) {
                listeners.clear();

            }
            running = false;
        }

    }
    // 2.Manage AR frame data
    public int iarUpdateBackgroundTexture() {
        // Returns the native engine's integer result unchanged.
        return iarUpdateVideotextureNative();
    }


    public InsightARCameraBuffer iarGetVideoTextureHandles() {
        // Returns null whenever lastResult is null, which is the case before iarInit or after
        // iarStop.
        return lastResult == null ? null : lastResult.videoBuffer;

    }

    // 3.Listener's control for result delivering

    public void registerInsightARListener(OnInsightARCallback listener) {
        if (listener != null) {
            // Null listeners and listeners already registered are ignored, so one listener
            // receives a given dispatch at most once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

    }

    public void unregiseterInsightARListener(OnInsightARCallback listener) {
        if (listeners != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * target selects the callback. "status" expects an InsightARResult, and the three anchor
     * targets expect an InsightARAnchorData. Unknown targets do nothing. An exception thrown
     * inside the loop is printed and ends it, so the listeners after it miss that event.
     */
    private void dispatchCallback(final Object result, final String target) {
        try {
            for (final OnInsightARCallback listener : listeners) {
                switch (target) {
                    case "status": {
                        InsightARResult status = (InsightARResult) result;

                        listener.onTracking(status);

                        // For states 6, 3 and 10, onARError is also raised after onTracking, with
                        // the status reason and the message InsightARError gives for it.
                        if (status.state == 6 || status.state == 3 || status.state == 10) {
                            listener.onARError(status.reason, InsightARError.getErrorMessage(status.reason));
                        }
                        break;
                    }
                    case "onAnchorAdded":
                        listener.onAnchorAdded((InsightARAnchorData) result);
                        break;
                    case "onAnchorUpdated":
                        listener.onAnchorUpdated((InsightARAnchorData) result);
                        break;
                    case "onAnchorRemoved":
                        listener.onAnchorRemoved((InsightARAnchorData) result);
                        break;
                    default:
                        break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //实现设备受控
    private InsightARInputCallback inputCallback = new InsightARInputCallback() {
        @Override
        public void onPreviewData(byte[] frame, double timeStamp) {
            // inputCallback is the one callback handed to both device controllers. It forwards
            // frames, sensor samples and device events to the matching native method, and a few
            // handlers also act on the camera.
            onFrameDataNative(frame, timeStamp);
        }

        @Override
        public void onCameraDisConnected() {
            onCameraDisconnectedNative();
            // The callback is detached after the disconnect is reported, so no further camera
            // events reach the engine.
            camera.setCallback(null);
        }

        @Override
        public void onCameraError(int errorCode) {
            onCameraErrorNative(errorCode);
            // The error is reported to native on the calling thread, while closing the camera is
            // posted to the main looper. There, camera is read again and skipped if it is null.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.close();
                    }
                }
            });
        }

        @Override
        public void onCameraOpened() {
            // Size, focal length, orientation and camera id are read from the controller when it
            // reports open. onFormatChanged sends the same set of values again after a format
            // change.
            int w = camera.getWidth();
            int h = camera.getHeight();
            onCameraOpenedNative(camera.getFocalLength(), w, h, camera.getOrientation(), camera.getCameraId());
        }

        @Override
        public void onFormatChanged() {
            int w = camera.getWidth();
            int h = camera.getHeight();
            onCameraChangedNative(camera.getFocalLength(), w, h, camera.getOrientation(), camera.getCameraId());
        }

        @Override
        public void onSensorData(int type, double[] sensorData, double timeStamp) {
            onIMUDataNative(type, sensorData, timeStamp);
        }

        @Override
        public void onSensorError(int errorCode) {
            onSensorErrorNative(errorCode);
        }

        @Override
        public void onSensorStarted() {
            onSensorStartedNative();
        }
    };

    // Device control called from native
    private int startCamera(Context context, boolean isFront, int width, int height) {
        // Called from native. A repeat call while the camera is started returns 0 without
        // reopening it. A non-zero open code calls stopCamera while cameraStarted is still false,
        // and that code is returned.
        LogUtil.d(TAG, "startCamera");
        if (!cameraStarted) {
            camera = CameraController.getInstance();
            camera.setCallback(inputCallback);
            int errorCode = camera.open(context,
                    width, height, isFront);
            if (errorCode != 0) {
                stopCamera();
                return errorCode;
            }
            cameraStarted = true;
        }
        return 0;

    }

    /**
     * Returns 1 when a started camera was closed, and 0 when there was nothing to stop.
     */
    private int stopCamera() {
        Log.d(TAG, "stopCamera");
        if (cameraStarted) {
            camera.close();
            cameraStarted = false;
            return 1;
        }
        return 0;
    }

    /**
     * Works like startCamera for the sensor controller: a repeat call while started returns 0, and
     * a failed start returns the controller's error code.
     */
    private int startIMU(Context context) {
        Log.d(TAG, "startIMU");
        if (!imuStarted) {
            imu = SensorController.getInstance();
            imu.setCallback(inputCallback);
            int errorCode = imu.start(context);
            if (errorCode != 0) {
                stopIMU();
                return errorCode;
            }
            imuStarted = true;
        }
        return 0;

    }

    /**
     * Uses the same return values as stopCamera: 1 after stopping, and 0 when the IMU was not
     * started.
     */
    private int stopIMU() {
        Log.d(TAG, "stopIMU");
        if (imuStarted) {
            imu.stop();
            imuStarted = false;
            return 1;
        }
        return 0;
    }

}
