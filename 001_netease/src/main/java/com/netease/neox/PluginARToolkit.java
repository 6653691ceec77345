/*
 * Plugin named "artoolkit" that creates a CameraWrapper on each connect call and keeps the ones
 * whose camera opened. It forwards Activity pause and resume to each kept wrapper, so previews
 * stop and restart with the app. CameraWrapper.disconnect calls back into disconnect here to drop
 * itself from the list.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;

public class PluginARToolkit extends PluginBase {

	private ArrayList<CameraWrapper> m_wrappers = new ArrayList<CameraWrapper>();

	@Override
	public String getName() {
		return "artoolkit";
	}

	@Override
	public void onCreate(Activity context, Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {
		for (CameraWrapper wrapper : m_wrappers) {
			wrapper.onPause();
		}
	}

	@Override
	public void onResume(Activity activity) {
		for (CameraWrapper wrapper : m_wrappers) {
			wrapper.onResume();
		}
	}

	@Override
	public void onRestart(Activity activity) {

	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {

	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

	}

	@Override
	public void onBackPressed(Activity activity) {

	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {

	}

	/**
	 * A wrapper that fails to connect has already released its resources and is not kept, so the
	 * caller gets null and must check for it.
	 */
	public CameraWrapper connect(long handle, int index) {
		CameraWrapper wrapper = new CameraWrapper(this);
		if (wrapper.connect(handle, index)) {
			m_wrappers.add(wrapper);
			return wrapper;
		}
		else {
			return null;
		}
	}

	/**
	 * Only drops the wrapper from the list. CameraWrapper.disconnect calls this after it has
	 * released the camera.
	 */
	public void disconnect(CameraWrapper wrapper) {
		m_wrappers.remove(wrapper);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

}
