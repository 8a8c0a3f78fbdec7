/*
 * Drives the push flow end to end. arrive broadcasts a notification to the app the way the push
 * service would, tap fires the posted notification's content intent, and the page's PushPlugin
 * calls are posted through AppHost. Tests check the tray through the NotificationManager shadow,
 * the two social id stores through their preferences files, and the listener answers that the
 * bridge hands to the page.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The push service, the tray and the page's PushPlugin calls. */
public class PushJobsTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A shadow of the app's NotificationManager, read to see which notifications are posted and
     * which are cancelled.
     */
    private final ShadowNotificationManager tray = shadowOf(app.getSystemService(NotificationManager.class));

    /** Stands in for the push service: delivers a notification to the app. */
    private void arrive(int id, String extras) {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
            .setPackage(app.getPackageName())
            .putExtra("cn.jpush.android.NOTIFICATION_ID", id)
            .putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "title " + id)
            .putExtra("cn.jpush.android.ALERT", "alert " + id)
            .putExtra("cn.jpush.android.EXTRA", extras));
        // Idling the main looper runs the receiver before arrive returns, so the tray is already
        // filled when it does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the notification in the tray; returns the intent that the app starts. */
    private Intent tap(int id) throws Exception {
        tray.getNotification(id).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next recorded activity start, or null if the content intent started none.
        return shadowOf(app).getNextStartedActivity();
    }

    private String stored(String prefsName) {
        // An empty string means no ids are stored under the key.
        return app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("notification_ids", "");
    }

    @Test
    public void arrivalRemembersSocialIdsInTheirOwnStore() {
        arrive(7, "{\"type\":\"social_dm\"}");
        arrive(8, "{\"type\":\"social_comment\"}");
        arrive(9, "{\"type\":\"order\"}");
        arrive(10, "not json");
        arrive(-1, "{\"type\":\"social_dm\"}");
        assertEquals("title 7", tray.getNotification(7).extras.getString("android.title"));
        // Five entries show that every arrival was posted, whatever its type or id. Only 7 and 8
        // land in the stores, so the order type, unreadable extras and id -1 stay out of both.
        assertEquals(5, tray.size());
        assertEquals("[7]", stored("social_dm_push_notifications"));
        assertEquals("[8]", stored("social_comment_push_notifications"));
    }

    @Test
    public void tapOnColdStartEmitsOnceWhenThePageListens() throws Exception {
        // The session key arrives percent-encoded and must reach the page decoded.
        arrive(7, "{\"type\":\"social_dm\",\"sessionKey\":\"a%20b\"}");
        Intent opened = tap(7);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Starting MainActivity with the tapped intent is a cold start. The listener is added only
        // afterwards, so the event must be held until then.
        startMain(opened);
        String listener = post("PushPlugin", "addListener", "{\"eventName\":\"notificationOpened\"}");
        JSONObject event = awaitAnswer(listener).getJSONObject("data");
        assertEquals("social_dm", event.getString("type"));
        assertEquals("a b", event.getString("sessionKey"));
        assertEquals("alert 7", event.getString("alert"));
        // The pause gives a repeated emit time to arrive; a single answer proves the event was
        // sent only once.
        Thread.sleep(200);
        assertEquals(1, answersTo(listener).size());
    }

    @Test
    public void tapWhileRunningReachesTheListenerThroughOnNewIntent() throws Exception {
        startMain(new Intent(Intent.ACTION_MAIN));
        String listener = post("PushPlugin", "addListener", "{\"eventName\":\"notificationOpened\"}");
        arrive(8, "{\"type\":\"social_comment\",\"contentId\":\"42\"}");
        // controller.newIntent delivers the tap to the running activity's onNewIntent, which
        // reaches the listener added before it.
        controller.newIntent(tap(8));
        assertEquals("42", awaitAnswer(listener).getJSONObject("data").getString("contentId"));
    }

    /** EXTRA, then JMessageExtra and its n_extras, then the data string; plain extras fill gaps. */
    @Test
    public void payloadMergesItsSourcesInOrderAndDecodesStrings() throws Exception {
        startMain(new Intent(Intent.ACTION_MAIN));
        String listener = post("PushPlugin", "addListener", "{\"eventName\":\"notificationOpened\"}");
        Intent intent = new Intent("opened")
            .setData(Uri.parse("{\"fromData\":\"d%26e\"}"))
            .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"extra\",\"a\":\"1\",\"b\":\"1\",\"count\":3}")
            .putExtra("JMessageExtra", "{\"a\":\"2\",\"b\":\"2\",\"n_extras\":\"{\\\"b\\\":\\\"3%2F3\\\"}\"}")
            .putExtra("type", "plain")
            .putExtra("platformAccountId", "p%40q");
        controller.newIntent(intent);
        JSONObject event = awaitAnswer(listener).getJSONObject("data");
        // type stays extra even though a plain extra says plain, because plain extras only fill
        // keys that no other source set.
        assertEquals("extra", event.getString("type"));
        // For a, EXTRA gives 1 and JMessageExtra overrides it with 2. b goes on to n_extras'
        // 3%2F3, which is decoded to 3/3.
        assertEquals("2", event.getString("a"));
        assertEquals("3/3", event.getString("b"));
        // count keeps its number 3; decoding applies to string values.
        assertEquals(3, event.getInt("count"));
        assertEquals("d&e", event.getString("fromData"));
        assertEquals("p@q", event.getString("platformAccountId"));
    }

    @Test
    public void initPushAsksPermissionGivesConsentAndRegisters() throws Exception {
        MainActivity activity = startMain(new Intent(Intent.ACTION_MAIN));
        assertTrue(call("PushPlugin", "initPush", "{}").getBoolean("success"));
        // The first permission requested must be the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Read with a default of false, true shows that initPush turned consent on after App had
        // written it off at start.
        assertTrue(app.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE).getBoolean("collection_auth", false));

        String registrationId = call("PushPlugin", "getRegistrationId", "{}").getJSONObject("data").getString("registrationId");
        assertFalse(registrationId.isEmpty());
        // A second call must return the same id.
        assertEquals(registrationId, call("PushPlugin", "getRegistrationId", "{}").getJSONObject("data").getString("registrationId"));
    }

    @Test
    public void badgeIsSetAndNegativeCountsBecomeZero() throws Exception {
        startMain(new Intent(Intent.ACTION_MAIN));
        call("PushPlugin", "setBadgeNumber", "{\"count\":5}");
        assertEquals(5, lastBadge());
        call("PushPlugin", "setBadgeNumber", "{\"count\":-3}");
        // A count of -3 is answered with a broadcast count of 0.
        assertEquals(0, lastBadge());
        call("PushPlugin", "setBadgeNumber", "{\"count\":2}");
        call("PushPlugin", "clearBadge", "{}");
        assertEquals(0, lastBadge());
    }

    private int lastBadge() {
        // -1 stays when no badge broadcast was sent. Later broadcasts overwrite earlier ones, so
        // the latest count wins.
        int count = -1;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
                count = broadcast.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void clearAllNotificationsEmptiesTheTray() throws Exception {
        arrive(7, "{\"type\":\"social_dm\"}");
        arrive(9, "{}");
        // The notifications are posted before the activity starts, and clearing must still reach
        // them, the non-social 9 included.
        startMain(new Intent(Intent.ACTION_MAIN));
        call("PushPlugin", "clearAllNotifications", "{}");
        assertEquals(0, tray.size());
    }

    @Test
    public void clearingOneSocialKindLeavesTheOther() throws Exception {
        arrive(7, "{\"type\":\"social_dm\"}");
        arrive(8, "{\"type\":\"social_comment\"}");
        startMain(new Intent(Intent.ACTION_MAIN));
        call("PushPlugin", "clearSocialDmNotifications", "{}");
        // Only the direct-message notification is cancelled; its store is emptied while the
        // comment notification stays.
        assertNull(tray.getNotification(7));
        assertNotNull(tray.getNotification(8));
        assertEquals("", stored("social_dm_push_notifications"));

        call("PushPlugin", "clearSocialCommentNotifications", "{}");
        assertNull(tray.getNotification(8));
        assertEquals("", stored("social_comment_push_notifications"));
    }
}
