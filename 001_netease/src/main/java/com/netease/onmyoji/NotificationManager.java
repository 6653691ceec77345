/*
 * Stores each received push message text in preferences and shows all of them together as one
 * notification under a fixed id. onReceiveNotifyMessage appends the text at the next index, then
 * notify rebuilds the notification from the stored texts, listing them newest first in an inbox
 * style and marking it a group summary. clear cancels that notification and resets the count, so
 * the next message starts the list again.
 */
package com.netease.onmyoji;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.netease.push.utils.AppInfo;
import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushSetting;

public class NotificationManager {
    private static final String TAG = "NotificationManager";
    private static final String NAME = "g37na_notification";
    private static final String KEY_GROUP ="group_key_ngpush";  //分组的命名
    /**
     * Holds the message count, which is also the key index the next message is written to.
     */
    private static final String KEY_NUM = "num";
    /**
     * One fixed id, so each new notify replaces the previous notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 12345;
    private static final String CHANNEL_ID = "ngpush";

    private static NotificationManager instance;

    private SharedPreferences sharedPreferences;
    private NotificationManagerCompat notificationManagerCompat;

    /**
     * Only the first caller's context is used to open the preferences and the notification
     * manager.
     */
    static NotificationManager getInstance(Context context){
        if(instance == null){
            synchronized (NotificationManager.class) {
                if(instance == null){
                    instance = new NotificationManager(context);
                }
            }
        }
        return instance;
    }

    private NotificationManager(Context context){
        this.sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        notificationManagerCompat = NotificationManagerCompat.from(context);
    }
    
    /**
     * Stored texts stay in place, but later appends overwrite them from key "0" onward, and
     * getAllMsg reads only up to the count.
     */
    public void clear(){
        notificationManagerCompat.cancel(NOTIFICATION_ID);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(KEY_NUM, 0);
        edit.apply();
    }

    /**
     * Example: with a count of 2, the text goes under key "2" and the count becomes 3.
     */
    private void append(String msg){
        int num =  sharedPreferences.getInt(KEY_NUM, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(num + "", msg);
        num ++;
        edit.putInt(KEY_NUM, num);
        edit.apply();
    }

    /**
     * Returns null for a count of 0, otherwise an array of count entries read from keys "0"
     * upward, with null for any missing key.
     */
    private String[] getAllMsg(){
        String msgs[] = null;
        int num =  sharedPreferences.getInt(KEY_NUM, 0);
        if(num != 0){
            msgs =  new String[num];
            for(int i = 0; i != num; i ++){
                String msg = sharedPreferences.getString(i + "", null);
                msgs[i] = msg;
            }
        }
        return msgs;
    }

    //这里拿到消息内容并弹一个通知
    void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage){
        Log.d(TAG, "onReceiveNotifyMessage:" + notifyMessage);
        String service = PushSetting.getServiceType(context,context.getPackageName());
        Log.d(TAG,"service type:" + service);

        // Appended before notify, so the list built there already includes this message.
        append(notifyMessage.getMsg());
        AppInfo appInfo = PushSetting.getAppInfo(context);
        notify(context, notifyMessage,appInfo);
    }

    private void notify(final Context context,final NotifyMessage notifyMessage, AppInfo appInfo){
        Log.d("Notifier","notify");
        Log.d("Notifier","notifyMessage=" + notifyMessage);
        Log.d("Notifier","appInfo=" + appInfo);
        // A null message or app info shows nothing, though the caller has already stored the
        // message.
        if(notifyMessage==null|| appInfo==null){
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.mPackageName);
        // These flags bring an existing instance of the launch activity to the top, and the extras
        // pass this message to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NOTIFICATION_TITLE",notifyMessage.getTitle());
        intent.putExtra("NOTIFICATION_MESSAGE",notifyMessage.getMsg());
        intent.putExtra("NOTIFICATION_EXT",notifyMessage.getExt());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with this message's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // Channels exist only from API 26, and creating the same channel id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(android.app.NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.neox_notification_channel), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        mBuilder.setSmallIcon(context.getResources().getIdentifier("notification","drawable",context.getPackageName()));
        String[] messages = getAllMsg();
        mBuilder.setGroup(KEY_GROUP);
        mBuilder.setGroupSummary(messages != null);
        mBuilder.setContentTitle(notifyMessage.getTitle());
        mBuilder.setContentText(notifyMessage.getMsg());

        // Example: with sound and vibration both enabled this gives DEFAULT_SOUND |
        // DEFAULT_VIBRATE, and with neither it stays 0.
        int defaults = 0;
        if(appInfo.mbEnableSound){
            defaults |= Notification.DEFAULT_SOUND;
        }
        if(appInfo.mbEnableVibrate){
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        if(messages == null){
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(notifyMessage.getMsg());
            mBuilder.setStyle(bigTextStyle);
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(notifyMessage.getTitle());
            // Texts are stored in arrival order, so reversing lists the newest first; for example,
            // a, b, c show as c, b, a.
            for(int i = messages.length - 1 ; i >= 0; i--){
                String msg = messages[i];
                inboxStyle.addLine(msg);
            }
            mBuilder.setStyle(inboxStyle);
        }
        mBuilder.setDefaults(defaults);
        // Tapping dismisses the notification, but only clear resets the stored count.
        mBuilder.setAutoCancel(true);
        mBuilder.setTicker(notifyMessage.getMsg());
        mBuilder.setContentIntent(pendingIntent);

        notificationManagerCompat.notify(NOTIFICATION_ID,mBuilder.build());
    }
}
