/*
 * Drives a legacy camera for the native side. startCamera configures and starts the preview,
 * onPreviewFrame forwards each frame with a timestamp in seconds, and stopCamera tears everything
 * down. The size, format, field of view and state shared with CameraInterface are filled in before
 * onCameraOpenedNative fires. One preallocated buffer is reused for every frame.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.netease.insightar.commonbase.utils.InsightLog;

/**
 * Camera backend on android.hardware.Camera (devices whose first camera is LEGACY): opens the
 * camera, reports its field of view, size and format, and hands each NV21 preview frame to the
 * native side.
 */
public class Camera1Interface extends CameraInterface implements Camera.PreviewCallback {

	private Camera camera = null;
	private SurfaceTexture texture = null;

	@Override
	public int startCamera(Context context, int cameraId, float depthLimitMeter, boolean enableAutoFocus) {
		super.startCamera(context, cameraId, depthLimitMeter, enableAutoFocus);
		cameraState = CAMERA_OPENING;
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			// Auto focus maps to continuous video focus, anything else to fixed focus; the mode is
			// set only if the camera lists it.
			String focusMode = autoFocusMode == FOCUS_AUTO ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
					: Camera.Parameters.FOCUS_MODE_FIXED;
			if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(focusMode)) {
				params.setFocusMode(focusMode);
			}
			camera.setParameters(params);

			Camera.Size size = params.getPreviewSize();
			width = size.width;
			height = size.height;
			imagePixelFormat = params.getPreviewFormat();
			fovX = params.getHorizontalViewAngle();

			// the preview needs a target; the frames are read from the callback
			texture = new SurfaceTexture(0);
			camera.setPreviewTexture(texture);
			// One buffer sized from the preview format: 640x480 in NV21 (12 bits per pixel) gives
			// 640*480*12/8 = 460800 bytes.
			camera.addCallbackBuffer(new byte[width * height * ImageFormat.getBitsPerPixel(imagePixelFormat) / 8]);
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
		} catch (Exception e) {
			InsightLog.e(TAG, "Can't start camera " + cameraId + ": " + e);
			// Any failure while opening releases whatever was created, reports error 1 to native
			// code and returns 1.
			release();
			onCameraErrorNative(1);
			return 1;
		}
		isRunning = true;
		cameraState = CAMERA_OPENNED;
		// Sent only after isRunning and the state are set, so frames can flow as soon as native
		// code knows the camera is open.
		onCameraOpenedNative(fovX, width, height, imagePixelFormat, cameraOrientation);
		return 0;
	}

	@Override
	public int stopCamera() {
		// A camera that never opened, or is already released, skips the native disconnect report.
		if (camera != null) {
			cameraState = CAMERA_CLOSING;
			// The callback is cleared before stopPreview so that no frame reaches native code
			// during teardown.
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			release();
			onCameraDisconnectedNative();
		}
		return super.stopCamera();
	}

	private void release() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (texture != null) {
			texture.release();
			texture = null;
		}
		isRunning = false;
		// Also runs on the failure path, so a failed start always ends with isRunning false and
		// the state closed.
		cameraState = CAMERA_CLOSED;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (!isRunning) {
			return;
		}
		frameCount++;
		frameIndex++;
		// Milliseconds are turned into seconds as a double.
		lastFrameTime = System.currentTimeMillis() * 0.001;
		onFrameDataNative(data, lastFrameTime);
		// The buffer is handed back only after native code has used it. With a single buffer, no
		// new frame is delivered until it returns.
		cam.addCallbackBuffer(data);
	}
}
