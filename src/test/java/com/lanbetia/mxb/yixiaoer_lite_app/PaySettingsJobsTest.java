/*
 * Starts MainActivity before each test, then drives the Alipay and AppSettings plugins through the
 * bridge and checks each answer and the activity that was started.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Alipay's pay and the AppSettings page. */
public class PaySettingsJobsTest extends AppHost {

    @Before
    public void startApp() {
        startMain(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void alipayAnswersUnpaidAndRejectsAnEmptyOrder() throws Exception {
        // An empty orderInfo is rejected, and rejection also asserts that success is false.
        assertEquals("orderInfo is required", rejection(call("Alipay", "pay", "{\"orderInfo\":\"\"}")));
        // The SDK answers a second call within 3 s of the first (or of the clock's start) with 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject result = call("Alipay", "pay", "{\"orderInfo\":\"app_id=1&method=alipay.trade.app.pay\"}")
            .getJSONObject("data");
        // The test expects status 4000 for this order, with result and memo both present in the
        // answer.
        assertEquals("4000", result.getString("resultStatus"));
        assertTrue(result.has("result") && result.has("memo"));
    }

    @Test
    public void appSettingsOpensThisAppsSystemPage() throws Exception {
        assertTrue(call("AppSettings", "open", "{}").getBoolean("success"));
        // No settings screen is actually shown: Robolectric records the started intent, which is
        // read back here.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The intent's data must name this app's own package.
        assertEquals(Uri.parse("package:com.lanbetia.mxb.yixiaoer_lite_app"), opened.getData());
    }
}
