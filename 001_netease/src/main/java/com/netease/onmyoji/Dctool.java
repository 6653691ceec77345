package com.netease.onmyoji;

import android.content.Context;
import android.util.Log;

import com.netease.unisdk.dctool.unisdkdctool;
import com.netease.unisdk.dctool.unisdkdctoolListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the dctool library from one JSON config string and forwards its manual test calls; it is
 * also the listener that logs each upload id.
 */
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
	
	public void startDctool(String config_json_string){
		// Init and reset come before any setter, and ntStart comes only after every setter has
		// run.
		unisdkdctool.ntInitConfigOfdctool(m_context, this);
		unisdkdctool.ntResetDocument();
		try
        {
			// A missing key or wrong type throws JSONException, which skips all later setters and
			// ntStart; setters already called stay applied.
			JSONObject doc = new JSONObject(config_json_string);
            

		String Kv1 = doc.getString("OpenLog");
		boolean flag1;
		// Only the exact string "true" turns logging on; "True" or any other value turns it off.
		if ("true".equals(Kv1))
		{
			flag1 = true;
		}
		else
		{
			flag1 = false;
		}
		unisdkdctool.ntSetLogOpen(flag1);

		String Kv2 = doc.getString("ProductName");
		unisdkdctool.ntSetProduct(Kv2);

		String Kv3 = doc.getString("ChannelName");
		unisdkdctool.ntSetChannelName(Kv3);

		String Kv4 = doc.getString("GroupId");
		unisdkdctool.ntSetGroupId(Kv4);

		String Kv5 = doc.getString("UserName");
		unisdkdctool.ntSetUserName(Kv5);

		String Kv6 = doc.getString("ServerName");
		unisdkdctool.ntSetServerName(Kv6);

		String Kv7 = doc.getString("ServerIP");
		unisdkdctool.ntSetServerIP(Kv7);

		int Kv8 = doc.getInt("ServerPort");
		unisdkdctool.ntSetServerPort(Kv8);

		String Kv9 = doc.getString("ServerListURL");
		unisdkdctool.ntSetServerListURL(Kv9);

		String Kv10 = doc.getString("PatchListURL");
		unisdkdctool.ntSetPatchListURL(Kv10);

		String Kv11 = doc.getString("PatchURL");
		unisdkdctool.ntSetPatchURL(Kv11);

		String Kv12 = doc.getString("StartType");
		unisdkdctool.ntSetStartType(Kv12);

		int Kv13 = doc.getInt("ChannelSDKInitial");
		// These three flags arrive as ints: only 1 means true, any other number means false.
		unisdkdctool.ntSetChannelSDKInitial(1 == Kv13 ? true : false);

		Kv13 = doc.getInt("ChannelSDKSignIn");
		unisdkdctool.ntSetChannelSDKSignIn(1 == Kv13 ? true : false);

		Kv13 = doc.getInt("ChannelSDKPayment");
		unisdkdctool.ntSetChannelSDKPayment(1 == Kv13 ? true : false);

		int Kv14 = doc.getInt("Scene");
		unisdkdctool.ntSetScene(Kv14);
		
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
