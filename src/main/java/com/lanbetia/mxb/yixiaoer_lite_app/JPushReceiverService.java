/*
 * Listens for push notifications as they arrive. It reads the type field from each one's JSON
 * extras and records the notification ID in the matching store, direct message or comment, so
 * those notifications can later be cancelled together. Other types are ignored.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import android.content.Context;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极光消息回调入口。
 *
 * 这里只记录已收到的私信和评论通知 ID。
 */
public class JPushReceiverService extends JPushMessageReceiver {

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        super.onNotifyMessageArrived(context, message);
        if (context == null || message == null) {
            return;
        }

        String type = resolveNotificationType(message.notificationExtras);
        if ("social_dm".equals(type)) {
            SocialDmNotificationStore.remember(context, message.notificationId);
            return;
        }

        if ("social_comment".equals(type)) {
            SocialCommentNotificationStore.remember(context, message.notificationId);
        }
    }

    private String resolveNotificationType(String notificationExtras) {
        if (notificationExtras == null || notificationExtras.isEmpty()) {
            return "";
        }

        try {
            // A missing type makes opt return null, which String.valueOf turns into the text
            // "null". That result, like the empty string returned for malformed JSON, matches
            // neither known type.
            return String.valueOf(new JSONObject(notificationExtras).opt("type"));
        } catch (JSONException ignored) {
            return "";
        }
    }
}
