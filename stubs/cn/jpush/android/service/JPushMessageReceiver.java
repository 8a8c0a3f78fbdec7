/*
 * Stand-in for the JPush SDK's JPushMessageReceiver (JPush's Android SDK is served by no registry
 * reached here). On the push service's "notification arrived" broadcast it puts the notification
 * in the tray, its tap sending the "notification opened" broadcast to the app, then calls
 * onNotifyMessageArrived.
 */
package cn.jpush.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the arrival broadcast is handled in this stub; other actions, including the opened
        // broadcast its own notification tap sends, return with no callback, unlike the JPush
        // receiver, which also dispatches actions such as a notification being opened to callbacks
        // like onNotifyMessageOpened.
        if (!JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            return;
        }
        NotificationMessage message = new NotificationMessage();
        message.notificationId = intent.getIntExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 0);
        message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
        String alert = intent.getStringExtra(JPushInterface.EXTRA_ALERT);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
            .setPackage(context.getPackageName())
            .putExtra(JPushInterface.EXTRA_EXTRA, message.notificationExtras)
            .putExtra(JPushInterface.EXTRA_ALERT, alert);
        PendingIntent tap = PendingIntent.getBroadcast(context, message.notificationId, opened,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(message.notificationId, new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE))
            .setContentText(alert)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build());

        onNotifyMessageArrived(context, message);
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }
}
