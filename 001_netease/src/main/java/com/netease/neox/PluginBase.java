/*
 * The contract every engine plug-in implements: a name to find it by, and one hook per Activity
 * event the host forwards. Each hook receives the Activity, except the permission result.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * An engine plug-in. The host Activity creates each one at start, finds it by getName(), and hands
 * it every lifecycle call, activity result and permission result below.
 */
public abstract class PluginBase {

	/**
	 * Compared with equals, so it must match the name the engine asks for exactly, case included.
	 */
	public abstract String getName();

	public abstract void onCreate(Activity context, Bundle savedInstanceState);

	public abstract void onSaveInstanceState(Activity context, Bundle outState);

	public abstract void onStop(Activity context);

	public abstract void onPause(Activity context);

	public abstract void onResume(Activity context);

	public abstract void onRestart(Activity context);

	public abstract void onNewIntent(Activity context, Intent intent);

	/**
	 * Every activity result of the host reaches every plug-in, so each must check requestCode
	 * against its own requests.
	 */
	public abstract void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);

	public abstract void onWindowFocusChanged(Activity context, boolean hasFocus);

	/**
	 * Called before the host's default back handling, which still runs afterwards; a plug-in can't
	 * stop the Activity from closing.
	 */
	public abstract void onBackPressed(Activity context);

	public abstract void onConfigurationChanged(Activity context, Configuration newConfig);

	/**
	 * Also receives the codes of requests this plug-in didn't make, including PermissionManager's.
	 */
	public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
