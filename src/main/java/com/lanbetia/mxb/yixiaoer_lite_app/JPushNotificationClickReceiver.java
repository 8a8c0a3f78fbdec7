/*
 * Turns a notification-click broadcast into a launch of MainActivity that carries the same action,
 * data and extras, so the push plugin receives the click through the activity's intent handling.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 通知点击后转发到 MainActivity，交给 PushPlugin 处理。
 */
public class JPushNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent sourceIntent) {
        if (sourceIntent == null) {
            return;
        }

        Bundle extras = sourceIntent.getExtras();
        Intent forwardIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity, so the intent arrives through onNewIntent.
        forwardIntent.setFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        forwardIntent.setAction(sourceIntent.getAction());
        forwardIntent.setData(sourceIntent.getData());
        if (extras != null) {
            forwardIntent.putExtras(extras);
        }

        context.startActivity(forwardIntent);
    }
}
