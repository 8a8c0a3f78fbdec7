/*
 * Runs the same checks on the direct-message and comment id stores, each through its own remember
 * method and its own preferences file.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules both id stores rest on: at most 50, oldest out first, unreadable values skipped. */
@RunWith(AppHost.Runner.class)
public class NotificationStoresTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachStoreKeepsTheNewestFiftyAndSkipsWhatItCannotRead() throws Exception {
        check("social_dm_push_notifications", id -> SocialDmNotificationStore.remember(app, id));
        check("social_comment_push_notifications", id -> SocialCommentNotificationStore.remember(app, id));
    }

    private void check(String prefsName, IntConsumer remember) throws Exception {
        SharedPreferences preferences = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // An unreadable list is seeded first, so the first remember must cope with it instead of
        // failing.
        preferences.edit().putString("notification_ids", "not json").commit();
        for (int id = 1; id <= 51; id++) {
            remember.accept(id);
        }
        // Ids 1 to 51 push out id 1 and leave 2 to 51. Remembering 30 again keeps 50 entries with
        // 51 still last, so a duplicate is not appended.
        remember.accept(30);
        JSONArray ids = new JSONArray(preferences.getString("notification_ids", ""));
        assertEquals(50, ids.length());
        assertEquals(2, ids.getInt(0));
        assertEquals(51, ids.getInt(49));

        // Zero, a negative number and text are dropped on reading, so only 6 stays before the new
        // 7.
        preferences.edit().putString("notification_ids", "[0,-4,\"x\",6]").commit();
        remember.accept(7);
        assertEquals("[6,7]", preferences.getString("notification_ids", ""));
    }
}
