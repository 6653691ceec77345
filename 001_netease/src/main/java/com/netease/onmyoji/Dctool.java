/*
 * Configures and starts the dctool library from one JSON string, and forwards manual URL and probe
 * calls to it. startDctool registers this object as the library's listener, resets the library's
 * document, passes each JSON key to its matching setter and calls ntStart last. The remaining
 * public methods are one-line static forwards that share no state. onUploadID is the callback
 * reached through that registration, and it only logs the id.
 */
package com.netease.onmyoji;

import android.content.Context;
import android.util.Log;

import com.netease.unisdk.dctool.unisdkdctool;
import com.netease.unisdk.dctool.unisdkdctoolListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Dctool implements unisdkdctoolListener {
    private Context m_context;
    @Override
    public void onUploadID(String uploadId) {
		Log.i("DcTool", uploadId);
	}
	
	public Dctool(Context context)
    {
        m_context = context;
    }
	
	/**
	 * Init and reset run before parsing, so they happen even when the JSON is bad. A JSONException
	 * from malformed text or a missing or mistyped key is printed and the remaining setters and
	 * ntStart are skipped, while setters already reached stay applied.
	 */
	public void startDctool(String config_json_string){
		unisdkdctool.ntInitConfigOfdctool(m_context, this);
		unisdkdctool.ntResetDocument();
		try
        {
			JSONObject doc = new JSONObject(config_json_string);
            

		String openLogValue = doc.getString("OpenLog");
		boolean logOpen;
		// Only the exact lowercase string "true" enables logging; "True" or "1" leave it off.
		if ("true".equals(openLogValue))
		{
			logOpen = true;
		}
		else
		{
			logOpen = false;
		}
		unisdkdctool.ntSetLogOpen(logOpen);

		String productName = doc.getString("ProductName");
		unisdkdctool.ntSetProduct(productName);

		String channelName = doc.getString("ChannelName");
		unisdkdctool.ntSetChannelName(channelName);

		String groupId = doc.getString("GroupId");
		unisdkdctool.ntSetGroupId(groupId);

		String userName = doc.getString("UserName");
		unisdkdctool.ntSetUserName(userName);

		String serverName = doc.getString("ServerName");
		unisdkdctool.ntSetServerName(serverName);

		String serverIp = doc.getString("ServerIP");
		unisdkdctool.ntSetServerIP(serverIp);

		int serverPort = doc.getInt("ServerPort");
		unisdkdctool.ntSetServerPort(serverPort);

		String serverListUrl = doc.getString("ServerListURL");
		unisdkdctool.ntSetServerListURL(serverListUrl);

		String patchListUrl = doc.getString("PatchListURL");
		unisdkdctool.ntSetPatchListURL(patchListUrl);

		String patchUrl = doc.getString("PatchURL");
		unisdkdctool.ntSetPatchURL(patchUrl);

		String startType = doc.getString("StartType");
		unisdkdctool.ntSetStartType(startType);

		// Only 1 counts as enabled, so 0, 2 or -1 all pass false; the same local is reused for all
		// three flags.
		int channelSdkFlag = doc.getInt("ChannelSDKInitial");
		unisdkdctool.ntSetChannelSDKInitial(1 == channelSdkFlag ? true : false);

		channelSdkFlag = doc.getInt("ChannelSDKSignIn");
		unisdkdctool.ntSetChannelSDKSignIn(1 == channelSdkFlag ? true : false);

		channelSdkFlag = doc.getInt("ChannelSDKPayment");
		unisdkdctool.ntSetChannelSDKPayment(1 == channelSdkFlag ? true : false);

		int scene = doc.getInt("Scene");
		unisdkdctool.ntSetScene(scene);
		
		// Reached only after every key above was read without error.
		unisdkdctool.ntStart();

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

	}
	public void SetManualURL1(String url)
	{
		unisdkdctool.ntSetManualURL1(url);
	}
	
	public void SetManualURL2(String url)
	{
		unisdkdctool.ntSetManualURL2(url);
	}
	
	public void SetManualURL3(String url)
	{
		unisdkdctool.ntSetManualURL3(url);
	}
	
	public void ManualHead()
	{
		unisdkdctool.ntManualHead();
	}
	
	public void ManualPing()
	{
		unisdkdctool.ntManualPing();
	}
	
	public void ManualTrace()
	{
		unisdkdctool.ntManualTrace();
	}
	
}
