/*
 * Push receiver that, for each notify message, calls setForceShowMsgOnFront(true) and hands the
 * message to the NotificationManager singleton; new device ids are ignored.
 */
package com.netease.onmyoji;

import android.content.Context;

import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

public class PushNotificationReceiver extends PushClientReceiver {

    @Override
    public void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage) {
        setForceShowMsgOnFront(true);
        NotificationManager.getInstance(context).onReceiveNotifyMessage(context, notifyMessage);
    }

    @Override
    public void onGetNewDevId(Context context, String newDevId) {

    }
}
