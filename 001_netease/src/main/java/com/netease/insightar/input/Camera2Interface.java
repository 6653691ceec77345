/*
 * Opens a camera2 device asynchronously and tells native code the camera is open only once frames
 * can flow. startCamera picks the size and field of view, creates the reader and a handler thread,
 * and requests the device. deviceCallback then builds a capture session, sessionCallback starts
 * the repeating request and marks the camera running, and imageListener forwards the frames. Every
 * failure runs release, which closes everything in reverse order and leaves the state closed, and
 * then reports an error to native code. All callbacks run on the handler thread.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SizeF;

import com.netease.insightar.commonbase.utils.InsightLog;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Camera backend on android.hardware.camera2: opens the camera on its own thread, streams YUV
 * frames into an ImageReader and hands each one to the native side as NV21 bytes.
 */
public class Camera2Interface extends CameraInterface {

	/**
	 * 640x480 is taken if the camera lists it; otherwise the first listed YUV size is kept.
	 */
	private static final int PREFERRED_WIDTH = 640;
	private static final int PREFERRED_HEIGHT = 480;

	private HandlerThread thread;
	private Handler handler;
	private CameraDevice device;
	private CameraCaptureSession session;
	private ImageReader reader;

	@Override
	public int startCamera(Context context, int cameraId, float depthLimitMeter, boolean enableAutoFocus) {
		super.startCamera(context, cameraId, depthLimitMeter, enableAutoFocus);
		CameraManager manager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
		thread = new HandlerThread("Camera2");
		thread.start();
		handler = new Handler(thread.getLooper());
		cameraState = CAMERA_OPENING;
		try {
			// The int is an index into the system's id list; an index out of range throws and is
			// handled as a failed open.
			String id = manager.getCameraIdList()[cameraId];
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Size size = map.getOutputSizes(ImageFormat.YUV_420_888)[0];
			for (Size candidate : map.getOutputSizes(ImageFormat.YUV_420_888)) {
				if (candidate.getWidth() == PREFERRED_WIDTH && candidate.getHeight() == PREFERRED_HEIGHT) {
					size = candidate;
				}
			}
			width = size.getWidth();
			height = size.getHeight();
			imagePixelFormat = ImageFormat.NV21;
			SizeF sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
			float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
			if (sensor != null && focal != null && focal.length > 0) {
				// Horizontal field of view from sensor width and focal length: 4.8 mm and 4.0 mm
				// give 2*atan(0.6) ≈ 61.9°. If either value is missing, fovX is left unchanged.
				fovX = (float) Math.toDegrees(2 * Math.atan(sensor.getWidth() / (2 * focal[0])));
			}
			// At most two images are held; acquireLatestImage skips older ones so that only the
			// newest frame is sent.
			reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
			reader.setOnImageAvailableListener(imageListener, handler);
			// Opening continues in deviceCallback on the handler thread, so a return of 0 means
			// only that the request was made.
			manager.openCamera(id, deviceCallback, handler);
		} catch (Exception e) {
			InsightLog.e(TAG, "Can't open camera " + cameraId + ": " + e);
			release();
			onCameraErrorNative(1);
			return 1;
		}
		return 0;
	}

	@Override
	public int stopCamera() {
		// The thread exists from startCamera until release, so it marks a camera that still needs
		// teardown.
		if (thread != null) {
			cameraState = CAMERA_CLOSING;
			release();
			onCameraDisconnectedNative();
		}
		return super.stopCamera();
	}

	private void release() {
		// Cleared first so that a frame still queued on the handler is closed instead of being
		// sent.
		isRunning = false;
		if (session != null) {
			session.close();
			session = null;
		}
		if (device != null) {
			device.close();
			device = null;
		}
		if (reader != null) {
			reader.close();
			reader = null;
		}
		if (thread != null) {
			// quitSafely lets messages already due on the looper run before the thread ends.
			thread.quitSafely();
			thread = null;
		}
		cameraState = CAMERA_CLOSED;
	}

	private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			device = camera;
			try {
				// The reader's surface is the only output, so every frame arrives in
				// imageListener.
				camera.createCaptureSession(Collections.singletonList(reader.getSurface()), sessionCallback, handler);
			} catch (Exception e) {
				onError(camera, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
			}
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// The device is recorded before release so that release closes it.
			device = camera;
			release();
			onCameraDisconnectedNative();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			device = camera;
			release();
			onCameraErrorNative(error);
		}
	};

	private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession captureSession) {
			session = captureSession;
			try {
				CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				builder.addTarget(reader.getSurface());
				builder.set(CaptureRequest.CONTROL_AF_MODE, autoFocusMode == FOCUS_AUTO
						? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO : CaptureRequest.CONTROL_AF_MODE_OFF);
				// Frames start arriving here, but they are sent only after isRunning is set below.
				captureSession.setRepeatingRequest(builder.build(), null, handler);
			} catch (Exception e) {
				// A failed request goes through the same teardown and error report as a device
				// error.
				deviceCallback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
				return;
			}
			isRunning = true;
			cameraState = CAMERA_OPENNED;
			onCameraOpenedNative(fovX, width, height, imagePixelFormat, cameraOrientation);
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession captureSession) {
			deviceCallback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
		}
	};

	private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader imageReader) {
			// An image can be missing when acquireLatestImage already took a newer one; nothing is
			// sent then.
			Image image = imageReader.acquireLatestImage();
			if (image == null) {
				return;
			}
			if (isRunning) {
				// sensor time (ns) placed on the wall clock at the first frame, as the IMU does
				double sensorSeconds = image.getTimestamp() * 1.0e-9;
				if (frameCount == 0) {
					// The offset is fixed on the first frame: wall clock 1000.0 s and sensor 50.0
					// s give 950.0, so a frame with sensor time 50.033 s is stamped 1000.033.
					frameTimeBase = System.currentTimeMillis() * 0.001 - sensorSeconds;
				}
				frameCount++;
				frameIndex++;
				lastFrameTime = frameTimeBase + sensorSeconds;
				onFrameDataNative(toNV21(image), lastFrameTime);
			}
			// Every acquired image is closed, even when it is not sent; otherwise the reader's two
			// slots fill up and acquiring stops.
			image.close();
		}
	};

	/**
	 * The luma plane, then V and U interleaved at half resolution, whatever the planes' strides.
	 */
	private static byte[] toNV21(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();
		Image.Plane[] planes = image.getPlanes();
		// Full-size luma plus quarter-size chroma: 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] out = new byte[w * h * 3 / 2];
		int pos = 0;
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				out[pos++] = sample(planes[0], row, col);
			}
		}
		for (int row = 0; row < h / 2; row++) {
			for (int col = 0; col < w / 2; col++) {
				// NV21 puts V before U, and YUV_420_888 keeps U in plane 1 and V in plane 2, hence
				// the order.
				out[pos++] = sample(planes[2], row, col);
				out[pos++] = sample(planes[1], row, col);
			}
		}
		return out;
	}

	private static byte sample(Image.Plane plane, int row, int col) {
		ByteBuffer buffer = plane.getBuffer();
		// Row 3, column 5 with row stride 640 and pixel stride 2 reads index 1930. This works for
		// planar (stride 1) and interleaved (stride 2) chroma alike, and the absolute get leaves
		// the buffer position unchanged.
		return buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
	}
}
