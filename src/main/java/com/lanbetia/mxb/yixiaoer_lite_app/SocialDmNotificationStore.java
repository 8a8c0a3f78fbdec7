/*
 * Records direct-message notification IDs in their own private preferences file, as a JSON array
 * capped at 50, so they can be cancelled together. remember rewrites the whole list on each call.
 * clearAll cancels every stored ID, then deletes the key.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 保存已收到的私信通知 ID，供统一清除通知栏使用。
 */
public final class SocialDmNotificationStore {

    private static final String PREFS_NAME = "social_dm_push_notifications";
    private static final String KEY_NOTIFICATION_IDS = "notification_ids";
    private static final int MAX_STORED_IDS = 50;

    private SocialDmNotificationStore() {}

    public static void remember(Context context, int notificationId) {
        // Non-positive IDs are rejected here and filtered again on load and save.
        if (notificationId <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        LinkedHashSet<Integer> ids = loadIds(preferences);
        // Insertion order is kept and a repeated ID neither grows nor reorders the set.
        ids.add(notificationId);
        // Eviction takes from the front, the oldest insertion. For example, 51 entries become 50
        // by dropping the earliest one.
        while (ids.size() > MAX_STORED_IDS) {
            Integer firstId = ids.iterator().next();
            ids.remove(firstId);
        }
        // apply writes asynchronously, so the call does not block the receiver.
        preferences.edit().putString(KEY_NOTIFICATION_IDS, serializeIds(ids)).apply();
    }

    public static void clearAll(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        LinkedHashSet<Integer> ids = loadIds(preferences);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            for (Integer id : ids) {
                if (id != null && id > 0) {
                    notificationManager.cancel(id);
                }
            }
        }
        // Stored IDs are deleted whether or not any cancel ran.
        preferences.edit().remove(KEY_NOTIFICATION_IDS).apply();
    }

    private static LinkedHashSet<Integer> loadIds(SharedPreferences preferences) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        String rawValue = preferences.getString(KEY_NOTIFICATION_IDS, "");
        if (rawValue == null || rawValue.isEmpty()) {
            return ids;
        }

        try {
            JSONArray values = new JSONArray(rawValue);
            for (int index = 0; index < values.length(); index++) {
                int id = values.optInt(index, 0);
                if (id > 0) {
                    ids.add(id);
                }
            }
        } catch (JSONException ignored) {
            // A corrupt stored string yields an empty set instead of failing.
            ids.clear();
        }

        return ids;
    }

    private static String serializeIds(Set<Integer> ids) {
        JSONArray values = new JSONArray();
        for (Integer id : ids) {
            if (id != null && id > 0) {
                values.put(id);
            }
        }
        return values.toString();
    }
}
