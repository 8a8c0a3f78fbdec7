/*
 * Stand-in for the JPush SDK's JPushInterface (JPush's Android SDK is served by no registry
 * reached here). Registration happens on this device alone: init gives the app a registration id
 * once the collection consent is on, and keeps it.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;

import java.util.UUID;

public class JPushInterface {

    /** Sent by the push service when a notification arrives. */
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    /** Sent to the app when the user taps a notification. */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    /** The broadcast that launchers read an app's badge count from. */
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private static final String TAG = "JPush";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static volatile boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.getBoolean(JCollectionAuth.KEY_AUTH, false)) {
            Log.w(TAG, "init skipped: no collection consent");
            return;
        }
        if (preferences.contains(KEY_REGISTRATION_ID)) {
            return;
        }
        String registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
        preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        if (debugMode) {
            Log.d(TAG, "registered as " + registrationId);
        }
    }

    public static String getRegistrationID(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setBadgeNumber(Context context, int count) {
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void clearAllNotifications(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(JCollectionAuth.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
