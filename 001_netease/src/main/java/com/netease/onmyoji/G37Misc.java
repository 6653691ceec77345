/*
 * Gathers device and app queries, text review and GM bridge calls behind one Context set at
 * construction. The text checks send strings to EnvManager and reduce its JSON reply to an integer
 * code, the camera methods probe the hardware directly, and the version and locale getters read
 * system state. initGMBridge creates the token receiver that onGMBridgeGetToken later feeds, so a
 * token arriving before init is dropped. m_uri and m_camFrameRate are public fields that this
 * class only stores and returns.
 */
package com.netease.onmyoji;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.netease.environment.EnvManager;
import com.netease.neox.TokenReciver;
import com.netease.unisdk.gmbridge.UnisdkNtGmBridge;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class G37Misc
{
	public String m_uri = "";
	private Context m_context;
	public int m_camFrameRate;
	public G37Misc(Context context) {
		m_context = context;
	}
	public void initEnvSDK(String gameid, String secretKey){
		EnvManager.initSDK(m_context,gameid,secretKey);
	}
	/**
	 * Returns the reply's "code" field as an int, or -1 when the reply is not JSON or has no
	 * "code" key.
	 */
	public int checkNickName(String name){
		String jsonstr = EnvManager.reviewNickname(name);
		int code = -1;
		try {
			String result = new JSONObject(jsonstr).getString(
					"code");
			code = Integer.parseInt(result);
		} catch (JSONException e) {
		}
		return code;
	}

	/**
	 * Same parsing as checkNickName; level and gameChannel go straight to EnvManager.
	 */
	public int checkWords(String content,String level,String gameChannel){
		String jsonstr = EnvManager.reviewWords(content,level,gameChannel);
		int code = -1;
		try {
			JSONObject js = new JSONObject(jsonstr);
			String result = js.getString("code");
			code = Integer.parseInt(result);
		} catch (JSONException e) {
		}
		return code;
	}
	public String getTimeZoneName()
	{
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}
	
	public void setCamFrameRate(int frameRate)
	{
		m_camFrameRate = frameRate;
	}
	
	/**
	 * Flattens the preview sizes into width, height pairs, e.g. 1280x720 and 640x480 give
	 * {1280,720,640,480}; returns null when no camera opens.
	 */
	public int[] getSupportCameraSize()
	{
		Camera mCamera = null;
		try
		{
			// API 9 and up opens the back-facing camera by id; older levels use the no-argument
			// open.
			if (Build.VERSION.SDK_INT >= 9)
			{
				mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			else
			{
				mCamera = Camera.open();
			}
		}catch(Exception e)
		{
			Log.e("neox","Cant open camera!");
		}
		int[] theArray = null;
		if(mCamera!=null)
		{
			Camera.Parameters cameraParams = mCamera.getParameters();
			List<Camera.Size> theSizeList = cameraParams.getSupportedPreviewSizes();
			theArray = new int[theSizeList.size()*2];
			for(int i=0;i<theSizeList.size();++i)
			{
				Camera.Size size = theSizeList.get(i);
				theArray[i*2] = size.width;
				theArray[i*2+1] = size.height;
			}
		}
		// Released right after the sizes are read, so the camera is not held past this call.
		if(mCamera!=null)
		{
			mCamera.release();
		}
		// Reads the private mHasPermission flag by reflection and returns null if it is false; if
		// the field lookup fails, the stack trace is printed and the sizes are kept.
		if(mCamera!=null)
		{
			try
			{
				Field field = mCamera.getClass().getDeclaredField("mHasPermission");
				field.setAccessible(true);
				boolean thePermission = field.getBoolean(mCamera);
				if(!thePermission)
				{
					theArray = null;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return theArray;
	}
	
	public String getSysLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	public String getVersionCode()
	{
		PackageManager packageManager = m_context.getPackageManager();
		PackageInfo packageInfo = null;
		String versionCode = "";
		try
		{
			packageInfo = packageManager.getPackageInfo(m_context.getPackageName(),0);
			// Appending an empty string turns the int into text; a failed lookup leaves the empty
			// string.
			versionCode = packageInfo.versionCode + "";
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public String getVersionName()
	{
		PackageManager packageManager = m_context.getPackageManager();
		PackageInfo packageInfo = null;
		String versionName = "";
		try
		{
			packageInfo = packageManager.getPackageInfo(m_context.getPackageName(),0);
			versionName = packageInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionName;
	}
	
	public String getIMSI(){
		TelephonyManager tm = (TelephonyManager) m_context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returned when the call throws, which includes a null service; a null id returned by the
		// call itself passes through as null.
		String result = "no_permission";
		try {
			result = tm.getSubscriberId(); // 获取IMSI码
		} catch (Exception e) {
		}
		return result;
	}
	private TokenReciver m_tokenReciver = null;
	public void initGMBridge(String uid){
		// The receiver is kept so that onGMBridgeGetToken reaches the same object the bridge
		// holds; the Context must be an Activity or the cast throws.
		m_tokenReciver = new TokenReciver();
		UnisdkNtGmBridge.ntInit((Activity)m_context, uid, m_tokenReciver);
	}
		
	public void onGMBridgeRecieveMSG(String message){
		UnisdkNtGmBridge.ntReceiveMessage(message);
	}

	public void onGMBridgeGetToken(String tokenStr){
		if(m_tokenReciver!=null)
			m_tokenReciver.onGetTokenDone(tokenStr);
	}

	public void GMBridgeShowFloatButton(boolean isVisible){
		UnisdkNtGmBridge.setShowFloatWindowWhenInit(isVisible);
	}

	public void GMBridgeOpenPage(){
		UnisdkNtGmBridge.ntOpenGMPage();
	}

	public String getLaunchURI(){
		return m_uri;
	}
	public void GMBridgeOpenPageByRefer(String refer){
		UnisdkNtGmBridge.ntOpenGMPage(refer);
	}

	public void GMBridgeDestroy(){
		UnisdkNtGmBridge.ntDestroy();
	}

	/**
	 * Returns at the first front-facing camera; with zero cameras the loop is skipped and the
	 * result is false.
	 */
	public boolean isSupportFrontCamera(){
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}
}
