/*
 * Base of the camera input path to the native AR engine. getInstance chooses once per process
 * between Camera2Interface and Camera1Interface, based on the first camera's hardware level and
 * the OS version, and caches the result. The base class keeps the frame size, field of view, pixel
 * format, orientation and open state that the getters expose, and declares the native callbacks
 * through which frames, camera changes, errors and captured pictures are reported. Its focus and
 * exposure hooks have empty bodies in this class.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class CameraInterface {

	/**
	 * Values held in cameraState and returned by isCameraWorking.
	 */
	public static int CAMERA_NOT_OPEND = 0;
	public static int CAMERA_OPENING = 1;
	public static int CAMERA_OPENNED = 2;
	public static int CAMERA_CLOSING = 3;
	public static int CAMERA_CLOSED = 4;



	static String TAG = "CameraInterface";

	float fovX;

	int width;
	int height;
	int imagePixelFormat;

	static final int FRAME_LIMIT = 56;
	double frameTimeBase = 0;
	double lastFrameTime = 0;
	int frameCount = 0;


	protected double startTimeSeconds;

	// Autofocus mode
	static final int FOCUS_AUTO = 0;
	static final int FOCUS_FIXED = 1;
	/**
	 * Starts as fixed focus; startCamera sets it from its enableAutoFocus argument.
	 */
	int autoFocusMode = FOCUS_FIXED;

	// Camera orientation
	int cameraOrientation = 3;

	// If the camera is started
	boolean isRunning = false;

	protected int cameraState = CAMERA_NOT_OPEND;

	protected native void onFrameDataNative(byte[] frameData, double frameTimeSeconds);

	protected native void onCameraOpenedNative(float fovX, int width, int height, int imagePixelFormat, int cameraOrientation);

	protected native void onCameraChangedNative(float fovX, int width, int height, int imagePixelFormat, int cameraOrientation);

	protected native void onCameraDisconnectedNative();

	protected native void onCameraErrorNative(int error);


	protected native void onPictureTakedNative(boolean ok, String path);

	int frameIndex = 0;

	private static CameraInterface instance = null;

	public static CameraInterface getInstance(Context context)
	{
		if(instance == null) {
			boolean supportCamera2=false;

			// Camera2 only from API 22 on and when the first camera is not LEGACY level
			CameraManager manager = (CameraManager) context
					.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

			try {
				String[] cameraIds = manager.getCameraIdList();
				// With no cameras the LEGACY check is skipped and Camera2 is chosen on API 22 or
				// later; a CameraAccessException leaves supportCamera2 false, so Camera1Interface
				// is used.
				if (cameraIds.length <= 0 || manager.getCameraCharacteristics(cameraIds[0])
						.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
					supportCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
				}
			} catch (CameraAccessException e) {
			}
			instance = supportCamera2?new Camera2Interface():new Camera1Interface();
		}
		return instance;
	}

	/**
	 * Start the camera
	 * @param context - The context
	 * @param cameraId - Requested camera
	 * @param depthLimitMeter - Depth limit in meters
	 * @param enableAutoFocus - Whether autofocus is enabled
	 * @return - 0
	 */
	public int startCamera(final Context context,final int cameraId,float depthLimitMeter, final boolean enableAutoFocus)
	{
		// Resets the frame counters and records the start time in seconds, which getCameraFPS
		// measures from; in this class nothing is opened and 0 is returned.
		frameTimeBase = 0;
		frameCount = 0;
		frameIndex = 0;
		startTimeSeconds = System.currentTimeMillis() * 0.001;
		autoFocusMode = enableAutoFocus?FOCUS_AUTO:FOCUS_FIXED;
		return 0;
	}

	/**
	 * Stop the camera
	 * @return - If the camera was successfully stopped
	 */
	public int stopCamera()
	{
		frameTimeBase = 0;
		frameCount = 0;
		return 1;
	}

	public float getCameraFPS() {
		return (float) (30 / (System.currentTimeMillis() * 0.001 - startTimeSeconds));
	}

	public float getExposureDuration() {
		return 0;
	}

	public float getISO() {
		return 0;
	}

	public float getCameraAperture() {
		return 0;
	}

	public float getFOVX()
	{
		return fovX;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getImagePixelFormat(){return imagePixelFormat;}

	public int getCameraOrientation()
	{
		return cameraOrientation;
	}

	/**
	 * Autofocus takes precedence. When it is off, a negative distance only disables autofocus,
	 * while zero or more is passed on as a fixed distance: (false, -1) disables it, and (false,
	 * 0.5f) sets 0.5.
	 */
	public void setCameraAutoFocus(boolean isAutoFocus, float focusDistance) {
		if (isAutoFocus) {
			enableAutoFocus();
		} else if (focusDistance < 0) {
			disableAutoFocus();
		} else {
			setFocusDistance(focusDistance);
		}
	}

	/**
	 * Returns one of the CAMERA_* state codes, not a boolean.
	 */
	public int isCameraWorking() {
		return cameraState;
	}


	protected void disableAutoFocus() {}
	protected void enableAutoFocus() {}
	protected void setFocusDistance(float distance) {}

	public void lockAE() {}

	public void takePicture(final String filePath,final byte[] bgraBuff,final int width, final int height) {
		// bgraBuff must hold at least width*height*4 bytes for ARGB_8888. The pixels are copied
		// into the bitmap on the caller's thread, so the buffer can be reused once this returns.
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bgraBuff));

		// JPEG encoding and file writing run on a new thread, which reports the saved path through
		// onPictureTakedNative, or false and an empty string on any exception.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (FileOutputStream fos = new FileOutputStream(new File(filePath))) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					onPictureTakedNative(true,filePath);
				} catch (Exception e) {
					e.printStackTrace();
					onPictureTakedNative(false,"");
				}
			}
		}).start();
	}


}
