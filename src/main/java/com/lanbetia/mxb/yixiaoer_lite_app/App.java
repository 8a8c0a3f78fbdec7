/*
 * Sets up the process once at start. It turns off the push SDK's data-collection consent and its
 * debug output, then registers the channel that social message notifications post into, so the
 * channel exists before any notification arrives.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

public class App extends Application {

    public static final String SOCIAL_MESSAGE_CHANNEL_ID = "social_message";
    public static final String SOCIAL_MESSAGE_CHANNEL_NAME = "私信与评论通知";

    @Override
    public void onCreate() {
        super.onCreate();
        // 关闭极光采集授权，并关闭调试模式。
        JCollectionAuth.setAuth(this, false);
        JPushInterface.setDebugMode(false);
        ensureNotificationChannel();
    }

    private void ensureNotificationChannel() {
        // Notification channels exist only from API 26; older systems post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            SOCIAL_MESSAGE_CHANNEL_ID,
            SOCIAL_MESSAGE_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("私信和评论消息提醒");
        // Creating a channel whose ID already exists only updates its name and description, so
        // running this on every start is harmless.
        notificationManager.createNotificationChannel(channel);
    }
}
