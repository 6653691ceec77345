/*
 * Polls every 15 seconds while downloads are paused: each alarm broadcast reaches onReceive, which
 * resumes paused tasks if a network is up and cancels the alarm once none remain paused.
 */
package com.netease.download.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.download.handler.Dispatcher;
import com.netease.download.network.NetworkStatus;
import com.netease.download.util.LogUtil;
import com.netease.ntunisdk.base.ReplacebyPatch;

public class RepeatAlarm extends BroadcastReceiver {
	
	private static final String TAG = "RepeatAlarm";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "RepeatAlarm onReceive");
		
		// The alarm cancels itself here, so polling only returns after start is called again.
		if(DownloadProxy.hasPausedTasks() == false) {
			RepeatAlarm.stop(context);
		}else{
			// try restart paused
			if(NetworkStatus.isConnected(context)) { 
				// The flag tells the dispatcher whether the connection is mobile; with no
				// connection this tick does nothing and the next one retries.
				Dispatcher.getInstance().restartPaused( NetworkStatus.isConnectedMobile(context) );
			}
		}
	}
	
	static void start(Context pContext) {
		LogUtil.d(TAG, "RepeatAlarm start");
		process(pContext, true);
	}
	private static void stop(Context pContext) {
		LogUtil.d(TAG, "RepeatAlarm stop");
		process(pContext, false);
	}
	private static void process(Context pContext, boolean start) {
	    // Start and stop build the same intent with request code 0, so cancel matches the
	    // PendingIntent that setRepeating registered.
	    Intent intent = new Intent(pContext, RepeatAlarm.class);
	    intent.setAction("repeating");
	    PendingIntent sender = PendingIntent.getBroadcast(pContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

	    AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
	    if(start){
	    	// First fires 15000 ms from now, then every 15000 ms.
	    	am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15 * 1000, 15 * 1000, sender);
	    }else{
	    	am.cancel(sender);
	    }
	}
	private void supportPatch() {
		LogUtil.v("patch", ReplacebyPatch.class.toString());
	}
}
