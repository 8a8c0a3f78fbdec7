/*
 * Keeps a capped, ordered list of comment notification IDs in private shared preferences, stored
 * as one JSON array string, so they can be cancelled in a single pass. remember reads the whole
 * list, appends and trims it, then writes it back. clearAll cancels each stored ID and then
 * deletes the list.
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
 * 保存已收到的评论通知 ID，供统一清除通知栏使用。
 */
public final class SocialCommentNotificationStore {

    private static final String PREFS_NAME = "social_comment_push_notifications";
    private static final String KEY_NOTIFICATION_IDS = "notification_ids";
    private static final int MAX_STORED_IDS = 50;

    private SocialCommentNotificationStore() {}

    public static void remember(Context context, int notificationId) {
        // IDs of zero or below are never stored, and loadIds and serializeIds also drop them.
        if (notificationId <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        LinkedHashSet<Integer> ids = loadIds(preferences);
        // Adding an ID that is already present changes neither size nor order, because a
        // LinkedHashSet keeps first-insertion order.
        ids.add(notificationId);
        // The first element is the oldest entry. With 50 stored, adding a new ID gives size 51, so
        // the oldest is dropped and 50 remain.
        while (ids.size() > MAX_STORED_IDS) {
            Integer firstId = ids.iterator().next();
            ids.remove(firstId);
        }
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
        // The list is removed even when no NotificationManager was found.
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
                // Non-numeric entries read as 0 and are skipped.
                int id = values.optInt(index, 0);
                if (id > 0) {
                    ids.add(id);
                }
            }
        } catch (JSONException ignored) {
            // Unparseable JSON discards everything, so callers get an empty set rather than an
            // exception.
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
