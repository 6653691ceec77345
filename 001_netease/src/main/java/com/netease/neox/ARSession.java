/*
 * Connects an AR SDK session to a native engine object. Lifecycle calls (Register, Init, Stop,
 * Reset, onPause/onResume, destroy) drive the session. The callback object forwards tracking,
 * anchor, error and recognition events to static native methods, but only while m_handle is
 * nonzero. Init and onResume arm the first matching tracking result to capture the background
 * video size and vertical FOV, and nativeOnARInit then reports them once. GL-thread updates read
 * the background texture name from index 0 of iarGetBackgroundTexture. Once destroy nulls the
 * session, every method returns a default.
 */
package com.netease.neox;

import android.app.Activity;
import android.util.Log;

import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARCloudRequest;
import com.netease.insightar.ar.InsightARResult;
import com.netease.insightar.ar.InsightARSession;
import com.netease.insightar.callback.OnInsightARCallback;

public class ARSession {
	private static String TAG = "NeoXARSession";
	// 上下文环境
	private Activity m_context = null;

	// native侧指针
	private long m_handle = 0;

	/**
	 * Set to null by destroy; every public method checks it first and then returns 0, false or
	 * null instead of touching the SDK.
	 */
	private InsightARSession m_session = null;
	/**
	 * True from Init or onResume until a tracking result with one of the accepted states has
	 * supplied width, height and FOV.
	 */
	private boolean m_newinit = false;
	private boolean m_running = false;
	/**
	 * Kept so onResume can repeat iarInit with the same arguments after onPause; Reset replaces
	 * them.
	 */
	private String m_config_path = null;
	private String m_asset_path = null;
	private int m_texture = 0;

	private int m_width = 0;
	private int m_height = 0;
	/**
	 * Set by onPause so that onResume reinitialises only after a pause.
	 */
	private boolean m_resume = false;
	private float m_arfov = 0.0f;
	/**
	 * Cleared once nativeOnARInit has been sent and re-armed by Init and onResume, so native code
	 * gets the size after each (re)initialisation.
	 */
	private boolean m_needSyncSize = true;

	public ARSession(Activity ctx){
		m_context = ctx;
		m_session = new InsightARSession();
	}

	/**
	 * A nonzero handle enables forwarding to native code; 0, as destroy sets, silences every
	 * callback.
	 */
	public void SetHandle(long handle) {
		m_handle = handle;
	}

	/**
	 * Returns true whenever a session exists; nothing from iarRegister is inspected.
	 */
	public boolean Register(String key,String sec){
		if( m_session == null )
			return false;

		m_session.iarRegister(key, sec);
		return true;
	}

	public void Init(String config_path, String asset_path) {
		if( m_session == null )
			return;

		m_session.iarInit(m_context, config_path, asset_path, mARCallback);
		m_config_path = config_path;
		m_asset_path = asset_path;
		m_running = true;
		m_newinit = true;
		m_needSyncSize = true;
	}
	
	public void Stop() {
		if( m_session == null )
			return;

		m_session.iarStop();
		m_running = false;
	}

	/**
	 * Reloads without re-arming m_newinit or m_needSyncSize, so the stored size and FOV are not
	 * captured or sent again.
	 */
	public void Reset(String config_path, String asset_path) {
		if( m_session == null )
			return;

		m_config_path = config_path;
		m_asset_path = asset_path;
		m_session.iarReload(config_path, asset_path);	
	}

	public int GetCurrentAREngineType(){
		if( m_session == null )
			return 0;
		return m_session.iarGetCurrentAREngineType();
	}

	public int GetCurrentARTxtureTarget(){
		if( m_session == null )
			return 0;

		// Index 1 of the background texture array holds the texture target, while index 0 holds
		// the texture name.
		return m_session.iarGetBackgroundTexture()[1];
	}

	public InsightARAnchorData GetHitTestResult(float x, float y){
		if( m_session == null )
			return null;

		// Returns null both when the SDK has no result and when isValid is 0, so callers only need
		// a null check.
		InsightARAnchorData data = m_session.iarGetLastHitTest(x, y);
		if( data == null )
			return null;

		if( data.isValid == 0 )
			return null;

		return data;
	}

	public int GetTextureName(){
		if( m_session == null )
			return 0;

		return m_texture;
	}

	/**
	 * Only refreshes m_texture from the session; it does not advance the session as
	 * UpdateSessionOnGLThread does.
	 */
	public void UpdateExternal(){
		if( m_session == null )
			return;

		m_texture = m_session.iarGetBackgroundTexture()[0];
	}

	public boolean isVideoReady(){
		if( m_session == null )
			return false;

		// Becomes true once a tracking callback has stored a nonzero width and height.
		return m_width !=0 && m_height != 0;
	}

	/**
	 * True whenever a session exists, so a caller polling it refreshes the texture every frame.
	 */
	public boolean needUpdateExternal(){
		return m_session != null;
	}

	public void doUpdateExternal(){
		if( m_session == null )
			return;

		m_texture = m_session.iarGetBackgroundTexture()[0];
	}

	/**
	 * Advances the session first, so the texture name read afterwards belongs to the new frame.
	 */
	public void UpdateSessionOnGLThread() {
		if( m_session == null )
			return;
		
		m_session.iarUpdateOnGLThread();
		m_texture = m_session.iarGetBackgroundTexture()[0];
	}

	public int GetBgWidth(){
		return m_width;
	}

	public int GetBgHeight(){
		return m_height;
	}

	/**
	 * Clears the handle before stopping so no callback reaches native code during teardown;
	 * iarStop runs only if the session is running.
	 */
	public void destroy() {
		SetHandle(0);
		if( m_session != null ){
			if( m_running ){
				m_session.iarStop();
				m_running = false;
			}
		}
		m_session = null;
	}
	
	public void onPause(){
		if( m_session == null )
			return;

		m_session.iarStop();
		m_running = false;
		m_resume = true;
	}

	public void onResume(){
		if( m_session == null )
			return;

		// Without a preceding onPause nothing happens, so calling onResume right after Init does
		// not initialise twice.
		if( m_resume ){
			m_session.iarInit(m_context, m_config_path, m_asset_path, mARCallback);
			m_running = true;
			m_newinit = true;
			m_resume = false;
			m_needSyncSize = true;
		}
	}

	private OnInsightARCallback mARCallback = new OnInsightARCallback() {
		@Override
		public void onTracking(InsightARResult result) {
			Log.i(TAG, "onTracking: " + result.sceneType + ", " + result.state + ", " + result.reason);
			if (m_newinit) {
				// Only these six state values are taken as the source of size and FOV; any other
				// state leaves m_newinit set so a later result is tried.
				if (result.state == 2 ||
						result.state == 5 ||
						result.state == 4 ||
						result.state == 7 ||
						result.state == 8 ||
						result.state == 9) {
					m_width = result.param.width;
					m_height = result.param.height;
					m_arfov = result.param.fov[1]; // 这里是fovy
					// The 1280x720 fallback applies only when both sides are non-positive; width 0
					// with height 720 stays as is and isVideoReady stays false.
					if (m_width <= 0 && m_height <= 0) {
						m_width = 1280;
						m_height = 720;
					}

					m_newinit = false;
				}
			}

			// Tracking is forwarded on every callback; only the first focal length entry is
			// passed.
			if (0 != m_handle) {
				nativeOnTracking(m_handle, result.state,
						result.reason, result.timestamp,
						result.camera.center_u3d, result.camera.quaternion_u3d,
						result.param.orientation, result.param.focalLength[0], result.param.fov,
						result.param.projectionMatrix);

				// Sent after the tracking call and once per initialisation; if the handle is set
				// late, it goes out on the first callback after that.
				if (m_needSyncSize && isVideoReady()) {
					nativeOnARInit(m_handle, m_width, m_height, m_arfov);
					m_needSyncSize = false;
				}
			}
		}

		@Override
		public void onARError(int state, String reason) {
			Log.i(TAG, "onARError: " + state + ", " + reason);

			if (0 != m_handle) {
				nativeOnARError(m_handle, state, reason);
			}
		}

		@Override
		public void onAnchorAdded(InsightARAnchorData anchorData) {
			Log.i(TAG, "onAnchorAdded: " + anchorData.type + ", " + anchorData.identifier);

			if (0 != m_handle) {
				nativeOnAnchorAdded(m_handle, anchorData.identifier,
						anchorData.type, anchorData.isValid, anchorData.rotation,
						anchorData.center, anchorData.scale);
			}
		}

		@Override
		public void onAnchorUpdated(InsightARAnchorData anchorData) {
			Log.i(TAG, "onAnchorUpdated: " + anchorData.type + ", " + anchorData.identifier);

			if (0 != m_handle) {
				nativeOnAnchorUpdated(m_handle, anchorData.identifier,
						anchorData.type, anchorData.isValid, anchorData.rotation,
						anchorData.center, anchorData.scale);
			}
		}

		@Override
		public void onAnchorRemoved(InsightARAnchorData anchorData) {
			Log.i(TAG, "onAnchorRemoved: " + anchorData.type + ", " + anchorData.identifier);
			if (0 != m_handle) {
				nativeOnAnchorRemoved(m_handle, anchorData.identifier,
						anchorData.type, anchorData.isValid, anchorData.rotation,
						anchorData.center, anchorData.scale);
			}
		}

		@Override
			public void onArRecognized(String identifier, int event, boolean isPlaneMesh){
				Log.e(TAG, "AR onProductEventRecognized:"+identifier+","+event);
				// Event 4 goes to nativeOnFace and event 5 to nativeOnGesture; any other event is
				// only logged.
				if (0 != m_handle && event == 4) {
					nativeOnFace(m_handle, identifier);
				}
				if (0 != m_handle && event == 5) {
					nativeOnGesture(m_handle, identifier);
				}
			}
			
			@Override
			public void onArMaskUpdated(long textureId, int x, int y, int w, int h){
				// Mask updates are only logged and never forwarded.
				Log.e(TAG, "AR onArMaskUpdated:" + textureId + ","+x+","+y+","+w+","+h);
			}

			@Override
			public void onArCloudRequesting(InsightARCloudRequest req) {
			}
	};

	/**
	 * Static entry points; the handle argument tells native code which engine object the event
	 * belongs to.
	 */
	public native static void nativeOnTracking(long handle, int state,
			int reason, double timestamp, float[] center,
			float[] quaternion, int orientation, float focal, float[] fov, float[] projection);

	public native static void nativeOnAnchorAdded(long handle, String identifier, int type, int isValid, float[] rotation, float[] center, float[] scale);

	public native static void nativeOnAnchorUpdated(long handle, String identifier, int type, int isValid, float[] rotation, float[] center, float[] scale);

	public native static void nativeOnAnchorRemoved(long handle, String identifier, int type, int isValid, float[] rotation, float[] center, float[] scale);

	public native static void nativeOnFace(long handle, String identifier);

	public native static void nativeOnGesture(long handle, String identifier);

	public native static void nativeOnARError(long handle, int code, String reason);

	public native static void nativeOnARInit(long handle, int width, int height, float fovy);

	public native static void nativeOnException(long handle, String reason);
}
