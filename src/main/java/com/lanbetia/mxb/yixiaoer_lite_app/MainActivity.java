/*
 * Hosts the Capacitor web bridge with five native plugins registered. It passes each new intent,
 * such as a click forwarded by the notification receiver, to PushPlugin.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import android.content.Intent;
import android.os.Bundle;

import com.lanbetia.mxb.yixiaoer_lite_app.plugins.AlipayPlugin;
import com.lanbetia.mxb.yixiaoer_lite_app.plugins.AppSettingsPlugin;
import com.lanbetia.mxb.yixiaoer_lite_app.plugins.PushPlugin;
import com.lanbetia.mxb.yixiaoer_lite_app.plugins.WechatAuthPlugin;
import com.lanbetia.mxb.yixiaoer_lite_app.plugins.WechatPayPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(AlipayPlugin.class);
        registerPlugin(AppSettingsPlugin.class);
        registerPlugin(WechatAuthPlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(WechatPayPlugin.class);
        // super.onCreate hands the launching intent to onNewIntent, which covers a cold start
        // opened by a notification click.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the latest launch instead of
        // the first one.
        setIntent(intent);
        PushPlugin.handleNotificationIntent(intent);
    }

    public void setBaiduAuthorized(boolean authorized) {
    }
}
