/*
 * Lets other code create and destroy AR sessions, check whether the device supports AR through
 * InsightARSession, and request the camera and storage permissions. onCreate must run before any
 * other call, because every method that creates sessions or checks support or permission uses the
 * stored Activity. Sessions come from CreateARSession and stay in a list until DestroyARSession,
 * and that list is what the pause and resume calls loop over.
 */
package com.netease.neox;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.netease.insightar.ar.InsightARSession;
import com.netease.insightar.commonbase.utils.DeviceUtil;

import java.util.ArrayList;

/**
 * Plugin named "ar". Keeps the Activity from onCreate for session creation and support checks, and
 * tracks the sessions it creates, pausing and resuming them with the Activity.
 */
public class PluginAR extends PluginBase {

	/**
	 * Null until onCreate.
	 */
	private Activity m_context = null;
	/**
	 * Filled by CreateARSession and emptied by DestroyARSession; onPause and onResume loop over
	 * it.
	 */
	private ArrayList<ARSession> m_sessions = new ArrayList<ARSession>();

	/**
	 * Passed to requestPermissions. onRequestPermissionsResult below is empty, so the result is
	 * not handled in this class.
	 */
	public static final int REQUEST_PERMISSION_CODE = 10001;

	@Override
	public String getName() {
		return "ar";
	}

	@Override
	public void onCreate(final Activity context, Bundle savedInstanceState) {
		m_context = context;
	}

	@Override
	public void onSaveInstanceState(Activity context, Bundle outState) {

	}

	@Override
	public void onStop(Activity context) {

	}

	@Override
	public void onPause(Activity context) {
		for (ARSession session : m_sessions) {
			session.onPause();
		}
	}

	@Override
	public void onResume(Activity context) {
		for (ARSession session : m_sessions) {
			session.onResume();
		}
	}

	@Override
	public void onRestart(Activity context) {

	}

	@Override
	public void onNewIntent(Activity context, Intent intent) {

	}

	@Override
	public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onWindowFocusChanged(Activity context, boolean hasFocus) {

	}

	@Override
	public void onBackPressed(Activity context) {

	}

	@Override
	public void onConfigurationChanged(Activity context, Configuration newConfig) {

	}

	/**
	 * The session is tracked from here on, so the caller must hand it to DestroyARSession to stop
	 * pause and resume from reaching it.
	 */
	public ARSession CreateARSession() {
		ARSession session = new ARSession(m_context);
		m_sessions.add(session);
		return session;
	}

	/**
	 * A null session is ignored. A session that was never created here is still destroyed, and
	 * removing it then has no effect.
	 */
	public void DestroyARSession(ARSession session) {
		if (null != session) {
			session.destroy();
			m_sessions.remove(session);
		}
	}

	/**
	 * A 0 from iarSupport counts as unsupported, while a 0 from iarCheckAvailability counts as
	 * available.
	 */
	public boolean IsSupportAR() {
		// first check if insight ar api supported
		if (0 == InsightARSession.iarSupport(m_context)) {
			Log.i("PluginAR", "IsSupportAR insight ar false!");
			return false;
		}
		// check available of all AR Type from Insight AR
		int iar_type_list[] = {
				1,
				2,
				8
		};
		// Types are tried in the listed order, and the first available one ends the loop with
		// true.
		for (int i = 0; i < iar_type_list.length; ++i) {
			int iar_type = iar_type_list[i];
			if (0 == InsightARSession.iarCheckAvailability(m_context, iar_type)) {
				Log.i("PluginAR", "IsSupportAR ar type:" + iar_type);
				return true;
			}
		}
		Log.i("PluginAR", "IsSupportAR all ar false");
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	/**
	 * Returns true only when both permissions are already granted; from API 33 the storage
	 * permission counts as granted. Otherwise it asks for both and returns false, and the answer
	 * comes later, so the caller must check again.
	 */
	public boolean CheckAndRequestPermission() {
		Log.i("PluginAR", "Check Permission...");
		boolean permission_camera = DeviceUtil.isPermissionGranted(m_context, Manifest.permission.CAMERA);
		boolean permission_write_storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || DeviceUtil.isPermissionGranted(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Log.i("PluginAR", "Permission(android.permissoin.CAMERA): " + permission_camera);
		Log.i("PluginAR", "Permission(android.permissoin.WRITE_EXTERNAL_STORAGE): " + permission_write_storage);
		if (permission_camera && permission_write_storage) {
			return true;
		}

		try{
			// Below API 23 no request is made and false is still returned.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(m_context,
						permissions,
						REQUEST_PERMISSION_CODE);
			}
		} catch(Exception e) {
			Log.e("PluginAR", "Request Permission Falied: " + e.toString());
		}
		// false here means the permissions may not be granted yet
		return false;
	}

}
