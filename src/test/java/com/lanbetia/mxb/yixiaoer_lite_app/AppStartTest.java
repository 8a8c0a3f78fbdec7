/*
 * Checks what the app sets up as it starts. When App is made, the push consent flag is written off
 * and the social notification channel is created. Once MainActivity is up, the five plugins are
 * registered on the bridge, the page address and the bundled page asset are in place, and one call
 * makes a round trip through the bridge.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The host creates App, then launches MainActivity. */
public class AppStartTest extends AppHost {

    @Test
    public void appTurnsConsentOffAndCreatesTheSocialChannel() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The default here is true, so false can only come from a value App wrote.
        assertFalse(app.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE).getBoolean("collection_auth", true));
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("social_message");
        assertEquals("私信与评论通知", channel.getName());
        assertEquals("私信和评论消息提醒", channel.getDescription());
    }

    @Test
    public void mainActivityStartsTheBridgeWithItsPluginsAndPage() throws Exception {
        Bridge bridge = startMain(new Intent(Intent.ACTION_MAIN)).getBridge();
        for (String pluginId : new String[] {"Alipay", "AppSettings", "WechatAuth", "PushPlugin", "WechatPay"}) {
            assertNotNull(pluginId, bridge.getPlugin(pluginId));
        }
        String page = shadowOf(webView()).getLastLoadedUrl();
        assertEquals("https://localhost", page);
        // Opening the asset throws if public/index.html is not packaged, which fails the test.
        controller.get().getAssets().open("public/index.html").close();
        // clearBadge needs no options, so its success shows a call reaching a plugin and its
        // answer coming back to the page.
        assertTrue(call("PushPlugin", "clearBadge", "{}").getBoolean("success"));
        System.out.println("MainActivity is up: the bridge has Alipay, AppSettings, WechatAuth, PushPlugin and WechatPay, and shows " + page);
    }
}
