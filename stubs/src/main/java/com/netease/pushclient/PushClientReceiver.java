// Stand-in for the push SDK's receiver base (com.netease.pushclient.PushClientReceiver): turns a
// delivered broadcast (PushSetting.deliver) into onReceiveNotifyMessage.
package com.netease.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushSetting;

public abstract class PushClientReceiver extends BroadcastReceiver {
    /** Whether a message is to be shown while the app is in front (the service reads it). */
    public static boolean forceShowMsgOnFront;

    public abstract void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage);

    public abstract void onGetNewDevId(Context context, String newDevId);

    public void setForceShowMsgOnFront(boolean force) {
        forceShowMsgOnFront = force;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushSetting.ACTION_MESSAGE.equals(intent.getAction())) {
            onReceiveNotifyMessage(context, NotifyMessage.from(intent));
        }
    }
}
