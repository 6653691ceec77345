/*
 * Wraps one android.hardware.Camera so native code can receive its preview frames. connect opens
 * the camera at an index and gives it an offscreen SurfaceTexture; the preview does not start yet.
 * Settings are held as ints in m_properties; setProperty marks them dirty, and applyProperties,
 * which start calls, writes them into Camera.Parameters and reads back what the device really
 * uses. start then sizes a frame buffer and starts the preview, and each frame goes to
 * nativeOnPreviewFrame with the connect handle. onPause and onResume stop and restart the preview,
 * and disconnect releases everything and removes the wrapper from its holder; most methods lock on
 * this.
 */
package com.netease.neox;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class CameraWrapper implements Camera.PreviewCallback, Camera.AutoFocusCallback {

	/**
	 * Receives the handle given to connect and the bytes of each preview frame, called from
	 * onPreviewFrame while the lock is held.
	 */
	public static native void nativeOnPreviewFrame(long handle, byte[] frame);

	//
	// Property IDs
	//
	public static final int PROPERTY_FRAMEWIDTH = 0;
	public static final int PROPERTY_FRAMEHEIGHT = 1;
	public static final int PROPERTY_FPS = 2;
	public static final int PROPERTY_FLASH_MODE = 3;
	public static final int PROPERTY_FOCUS_MODE = 4;
	public static final int PROPERTY_WHITE_BALANCE = 5;
	public static final int PROPERTY_ANTIBANDING = 6;
	public static final int PROPERTY_ORIENTATION = 7;
	public static final int PROPERTY_FOCAL_LENGTH = 8;
	public static final int PROPERTY_FACING = 9;
	/**
	 * Count of property ids and the length of m_properties; every id above must stay below it.
	 */
	public static final int PROPERTY_NUM = 10;

	//
	// Property Value IDs
	//
	public static final int FLASH_MODE_AUTO = 0;
	/**
	 * The FLASH_MODE_*, WHITE_BALANCE_* and ANTIBANDING_* values are positions in the string lists
	 * that applyProperties passes to supportedMode, so their order here must match those argument
	 * lists.
	 */
	public static final int FLASH_MODE_OFF = 1;
	public static final int FLASH_MODE_ON = 2;
	public static final int FLASH_MODE_RED_EYE = 3;	
	public static final int FLASH_MODE_TORCH = 4;

	/**
	 * Focus ids are mapped one by one in the switch and if-chain of applyProperties, not by
	 * position.
	 */
	public static final int FOCUS_MODE_AUTO = 0;
	public static final int FOCUS_MODE_CONTINUOUS_PICTURE = 1;
	public static final int FOCUS_MODE_CONTINUOUS_VIDEO = 2;
	public static final int FOCUS_MODE_EDOF = 3;
	public static final int FOCUS_MODE_FIXED = 4;
	public static final int FOCUS_MODE_INFINITY = 5;
	public static final int FOCUS_MODE_MACRO = 6;

	public static final int WHITE_BALANCE_AUTO = 0;
	public static final int WHITE_BALANCE_CLOUDY_DAYLIGHT = 1;
	public static final int WHITE_BALANCE_DAYLIGHT = 2;
	public static final int WHITE_BALANCE_FLUORESCENT = 3;
	public static final int WHITE_BALANCE_INCANDESCENT = 4;
	public static final int WHITE_BALANCE_SHADE = 5;
	public static final int WHITE_BALANCE_TWILIGHT = 6;
	public static final int WHITE_BALANCE_WARM_FLUORESCENT = 7;

	public static final int ANTIBANDING_50HZ = 0;
	public static final int ANTIBANDING_60HZ = 1;
	public static final int ANTIBANDING_AUTO = 2;
	public static final int ANTIBANDING_OFF = 3;

	/**
	 * Value from connect, passed through unchanged with every frame.
	 */
	private long m_handle = 0;
	private int m_index = 0;
	/**
	 * Plugin that keeps this wrapper in its list; disconnect removes it from there.
	 */
	private PluginARToolkit m_holder;

	private Camera m_camera = null;
	private SurfaceTexture m_texture = null;
	/**
	 * Set in start to the size of one preview frame and queued to the camera; while it is null no
	 * frame is forwarded.
	 */
	private byte[] m_frame_buffer = null;
	/**
	 * Keeps startPreview from running twice and gates onPreviewFrame; stopPreview clears it.
	 */
	private boolean m_is_preview_started = false;

	/**
	 * Indexed by PROPERTY_*. It holds requested values until applyProperties runs and the device's
	 * actual values after it.
	 */
	private int[] m_properties;
	private boolean m_properties_dirty;

	/**
	 * A width and height of 0 keep the device's preview size. The dirty flag starts true so the
	 * first start applies every property.
	 */
	public CameraWrapper(PluginARToolkit holder) {
		m_holder = holder;

		m_properties = new int[PROPERTY_NUM];
		m_properties[PROPERTY_FRAMEWIDTH] = 0;
		m_properties[PROPERTY_FRAMEHEIGHT] = 0;
		m_properties[PROPERTY_FPS] = 30;
		m_properties[PROPERTY_FLASH_MODE] = FLASH_MODE_AUTO;
		m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_CONTINUOUS_PICTURE;
		m_properties[PROPERTY_WHITE_BALANCE] = WHITE_BALANCE_AUTO;
		m_properties[PROPERTY_ANTIBANDING] = ANTIBANDING_AUTO;
		m_properties[PROPERTY_ORIENTATION] = 0;
		m_properties[PROPERTY_FOCAL_LENGTH] = 0;
		m_properties_dirty = true;
	}

	/**
	 * On any failure, stop releases whatever was already created, so a false result leaves no
	 * camera or texture open. The preview is not started here.
	 */
	public boolean connect(long handle, int index) {
		synchronized (this) {
			m_handle = handle;
			m_index = index;
			m_is_preview_started = false;

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(m_index, info);
			m_properties[PROPERTY_FACING] = info.facing;
			m_properties[PROPERTY_ORIENTATION] = info.orientation;
			m_properties_dirty = true;

			try {
				m_camera = Camera.open(m_index);
			} catch (Exception e) {
				Log.e("NeoX", "Can't open camera! " + e.toString());
				stop();
				return false;
			}

			//
			// Create dummy surface texture
			//
			try {
				// Released again in stop, after the camera.
				m_texture = new SurfaceTexture(0);
			} catch (Exception e) {
				Log.e("NeoX", "Can't create surface texture! " + e.toString());
				stop();
				return false;
			}

			try {
				m_camera.setPreviewTexture(m_texture);
			} catch (Exception e) {
				Log.e("NeoX", "Can't set preview texture! " + e.toString());
				stop();
				return false;
			}

			return true;
		}
	}

	/**
	 * The type is not range checked, so an id outside 0 to PROPERTY_NUM-1 throws
	 * ArrayIndexOutOfBoundsException. Setting the value already stored does not mark the
	 * properties dirty. The change reaches the camera only at the next applyProperties.
	 */
	public void setProperty(int type, int value) {
		if (m_properties[type] != value) {
			m_properties[type] = value;
			m_properties_dirty = true;
		}
	}

	/**
	 * After applyProperties this is the device's value, which can differ from the one set.
	 */
	public int getProperty(int type) {
		return m_properties[type];
	}

	/**
	 * Does nothing when nothing changed or no camera is open.
	 */
	public void applyProperties() {
		synchronized (this) {
			if (!m_properties_dirty || m_camera == null) {
				return;
			}

			// The orientation from setProperty is applied first. The next lines then overwrite it
			// with the sensor orientation from CameraInfo, so getProperty reports the sensor
			// value.
			m_camera.setDisplayOrientation(m_properties[PROPERTY_ORIENTATION]);

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(m_index, info);
			m_properties[PROPERTY_FACING] = info.facing;
			m_properties[PROPERTY_ORIENTATION] = info.orientation;

			{
				Camera.Parameters params = m_camera.getParameters();

				//
				// Frame
				//
				{
					// A width and height given to setProperty are applied; 0 keeps the device's
					// size. Then the size in use is read back.
					if (m_properties[PROPERTY_FRAMEWIDTH] > 0 && m_properties[PROPERTY_FRAMEHEIGHT] > 0) {
						params.setPreviewSize(m_properties[PROPERTY_FRAMEWIDTH], m_properties[PROPERTY_FRAMEHEIGHT]);
					}
					Camera.Size size = params.getPreviewSize();
					m_properties[PROPERTY_FRAMEWIDTH] = size.width;
					m_properties[PROPERTY_FRAMEHEIGHT] = size.height;

					// Truncated to an int, so a focal length of 4.2 is stored as 4.
					m_properties[PROPERTY_FOCAL_LENGTH] = (int)params.getFocalLength();
				}

				//
				// FPS
				// 
					int fps_target = m_properties[PROPERTY_FPS] * 1000;
					// Preview fps ranges are in thousandths of a frame per second. A target of 30
					// becomes 30000, and the first listed range with min <= 30000 <= max is
					// chosen, such as [15000, 30000]. If no range contains it, the current range
					// stays.
					for (int[] range : params.getSupportedPreviewFpsRange()) {
						if (fps_target < range[0] || fps_target > range[1]) {
							continue;
						}
						params.setPreviewFpsRange(range[0], range[1]);
						break;
					}

					int[] fps = new int[2];
					params.getPreviewFpsRange(fps);
					// Stores the upper bound of the range in use, so [15000, 30000] reports 30.
					m_properties[PROPERTY_FPS] = fps[1] / 1000;

				//
				// Focus mode
				// 
				{
					//
					// Focus modes
					//
					{
						String focus_mode = null;
						List<String> list = params.getSupportedFocusModes();

						// A mode is chosen only if the device lists it; an unsupported or unknown
						// id leaves focus_mode null.
						switch (m_properties[PROPERTY_FOCUS_MODE]) {
						case FOCUS_MODE_AUTO : if (list.contains(Camera.Parameters.FOCUS_MODE_AUTO))				focus_mode = Camera.Parameters.FOCUS_MODE_AUTO; break;
						case FOCUS_MODE_CONTINUOUS_PICTURE : if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))focus_mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE; break;
						case FOCUS_MODE_CONTINUOUS_VIDEO : if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))	focus_mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO; break;
						case FOCUS_MODE_EDOF : if (list.contains(Camera.Parameters.FOCUS_MODE_EDOF))				focus_mode = Camera.Parameters.FOCUS_MODE_EDOF; break;
						case FOCUS_MODE_FIXED : if (list.contains(Camera.Parameters.FOCUS_MODE_FIXED))				focus_mode = Camera.Parameters.FOCUS_MODE_FIXED; break;
						case FOCUS_MODE_INFINITY : if (list.contains(Camera.Parameters.FOCUS_MODE_INFINITY))		focus_mode = Camera.Parameters.FOCUS_MODE_INFINITY; break;
						case FOCUS_MODE_MACRO : if (list.contains(Camera.Parameters.FOCUS_MODE_MACRO))				focus_mode = Camera.Parameters.FOCUS_MODE_MACRO; break;
						}

						if (focus_mode != null) {
							params.setFocusMode(focus_mode);
						}
						else {
							// The device's current mode is kept and its id is reported back; a
							// mode string outside these seven leaves the requested id in place.
							focus_mode = params.getFocusMode();
							if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_AUTO))					m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_AUTO;
							else if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_CONTINUOUS_PICTURE;
							else if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))	m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_CONTINUOUS_VIDEO;
							else if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_EDOF))				m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_EDOF;
							else if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_FIXED))				m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_FIXED;
							else if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_INFINITY))			m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_INFINITY;
							else if (focus_mode.equals(Camera.Parameters.FOCUS_MODE_MACRO))				m_properties[PROPERTY_FOCUS_MODE] = FOCUS_MODE_MACRO;
						}
					}
				}

				//
				// Flash mode, white balance and antibanding, by their FLASH_MODE_*, WHITE_BALANCE_*
				// and ANTIBANDING_* ids
				//
				{
					String mode = supportedMode(PROPERTY_FLASH_MODE, params.getSupportedFlashModes(), params.getFlashMode(), Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_RED_EYE, Camera.Parameters.FLASH_MODE_TORCH);
					if (mode != null) params.setFlashMode(mode);
					mode = supportedMode(PROPERTY_WHITE_BALANCE, params.getSupportedWhiteBalance(), params.getWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT, Camera.Parameters.WHITE_BALANCE_INCANDESCENT, Camera.Parameters.WHITE_BALANCE_SHADE, Camera.Parameters.WHITE_BALANCE_TWILIGHT, Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
					if (mode != null) params.setWhiteBalance(mode);
					mode = supportedMode(PROPERTY_ANTIBANDING, params.getSupportedAntibanding(), params.getAntibanding(), Camera.Parameters.ANTIBANDING_50HZ, Camera.Parameters.ANTIBANDING_60HZ, Camera.Parameters.ANTIBANDING_AUTO, Camera.Parameters.ANTIBANDING_OFF);
					if (mode != null) params.setAntibanding(mode);
				}

				// All changes go to the camera in one call. If it throws, the exception leaves
				// this method with the dirty flag still set, so a later call tries again.
				m_camera.setParameters(params);
	
				m_properties_dirty = false;
			
			}


		}
	}

	/**
	 * Returns the mode for the property's id when the device lists it. Otherwise returns null and,
	 * as for the focus mode, reports the device's current mode back; a mode outside these leaves
	 * the requested id in place.
	 */
	private String supportedMode(int type, List<String> supported, String current, String... modes) {
		int id = m_properties[type];
		// For example, flash id 4 with five flash modes picks the fifth string. A null list of
		// supported modes falls through to the read-back below.
		if (id >= 0 && id < modes.length && supported != null && supported.contains(modes[id])) {
			return modes[id];
		}
		// Reverse lookup from the device's current string to its id; indexOf gives -1 when the
		// string is null or not in the list.
		int in_use = Arrays.asList(modes).indexOf(current);
		if (in_use >= 0) {
			m_properties[type] = in_use;
		}
		return null;
	}

	/**
	 * Runs under the same lock as stop, so the buffer cannot be dropped halfway. After the native
	 * call, m_frame_buffer is queued again for the camera.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		synchronized (this) {
			if (m_is_preview_started && m_frame_buffer != null) {
				nativeOnPreviewFrame(m_handle, data);

				camera.addCallbackBuffer(m_frame_buffer);
			}
		}
	}

	/**
	 * Passed to autoFocus in startPreview. The result is not used.
	 */
	public void onAutoFocus(boolean success, Camera camera) {

	}

	/**
	 * After stop the camera and texture are released. Removing the wrapper from the holder keeps
	 * later pause and resume calls from reaching it.
	 */
	public void disconnect() {
		synchronized (this) {
			stop();

			if (m_holder != null) {
				m_holder.disconnect(this);
			}
		}
	}

	/**
	 * Returns false when connect failed or disconnect already ran. Properties are applied first,
	 * so the buffer size below uses the preview size the device really uses.
	 */
	public boolean start() {
		synchronized (this) {
			if (m_camera == null) {
				return false;
			}

			applyProperties();

			// For example, a 640x480 preview in a 12-bit format needs 640*480*12/8 = 460800 bytes.
			// The multiplication happens before the division by 8.
			int size = m_properties[PROPERTY_FRAMEWIDTH] * m_properties[PROPERTY_FRAMEHEIGHT] * ImageFormat.getBitsPerPixel(m_camera.getParameters().getPreviewFormat()) / 8;
			// The buffer is reused when the size is unchanged.
			if (m_frame_buffer == null || m_frame_buffer.length != size) {
				m_frame_buffer = new byte[size];
			}

			// Calling start while the preview runs changes nothing and returns true.
			m_is_preview_started = startPreview();

			return m_is_preview_started;		
		}
	}

	/**
	 * Not locked itself. connect and disconnect call it while holding the lock. Clearing m_camera
	 * makes later start calls return false.
	 */
	private void stop() {
		if (m_frame_buffer != null) {
			m_frame_buffer = null;
		}

		if (m_camera != null) {
			stopPreview();
			m_camera.release();
			m_camera = null;
		}

		if (m_texture != null) {
			m_texture.release();
			m_texture = null;
		}
	}

	/**
	 * The camera stays open; only the preview stops, so onResume can restart it.
	 */
	public void onPause() {
		synchronized (this) {
			stopPreview();
		}
	}

	/**
	 * Restarts only when a camera is open and the preview is not running.
	 */
	public void onResume() {
		synchronized (this) {
			if (m_camera != null && !m_is_preview_started) {
				m_is_preview_started = startPreview();
			}
		}
	}

	/**
	 * A RuntimeException from the camera is printed and gives false.
	 */
	private boolean startPreview() {
		// With no camera, or with the preview already running, nothing happens and true is
		// returned.
		if (m_camera != null && !m_is_preview_started) {
			try {		
				// The buffer is queued before the preview starts, so the first frame has a buffer
				// to fill.
				m_camera.addCallbackBuffer(m_frame_buffer);
				m_camera.setPreviewCallback(this);
				m_camera.startPreview();

				//
				// Trigger auto-focus for the auto and macro focus modes
				//
				if (m_properties[PROPERTY_FOCUS_MODE] == FOCUS_MODE_AUTO || m_properties[PROPERTY_FOCUS_MODE] == FOCUS_MODE_MACRO) {
					m_camera.autoFocus(this);
				}
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same focus-mode test as startPreview, so only the auto-focus started there is
	 * cancelled.
	 */
	private void stopPreview() {
		if (m_camera != null) {
			//
			// Cancel the auto-focus started in startPreview
			// 
			if (m_properties[PROPERTY_FOCUS_MODE] == FOCUS_MODE_AUTO || m_properties[PROPERTY_FOCUS_MODE] == FOCUS_MODE_MACRO) {
				m_camera.cancelAutoFocus();
			}

			// The callback is cleared before stopping, so no more frames reach onPreviewFrame.
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();

			m_is_preview_started = false;
		}
	}

}
