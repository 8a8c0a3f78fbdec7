/*
 * Starts WeChat login from JavaScript and returns the authorization result. authorize sends a
 * SendAuth request and keeps the PluginCall; the result comes back as a broadcast with action
 * ACTION_WECHAT_AUTH_RESULT, which the receiver registered in load turns into a response and
 * resolves. The receiver ignores broadcasts while no call is waiting. The WeChat app id comes from
 * WechatPayPlugin.
 */
package com.lanbetia.mxb.yixiaoer_lite_app.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatAuth")
public class WechatAuthPlugin extends Plugin {

    /**
     * A result broadcast must carry this exact action to reach the receiver, with errCode, errStr,
     * code and state as its extras.
     */
    public static final String ACTION_WECHAT_AUTH_RESULT = "com.lanbetia.mxb.yixiaoer_lite_app.WECHAT_AUTH_RESULT";
    private IWXAPI api;
    /**
     * Call waiting for the auth broadcast; set just before sendReq and cleared once it is resolved
     * or the send fails.
     */
    private PluginCall savedCall;
    private BroadcastReceiver authResultReceiver;

    @Override
    public void load() {
        super.load();
        api = WXAPIFactory.createWXAPI(getContext(), WechatPayPlugin.APP_ID, true);
        api.registerApp(WechatPayPlugin.APP_ID);

        authResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || savedCall == null) return;
                JSObject ret = new JSObject();
                // errCode defaults to -1 when the broadcast carries none; code and state are left
                // out when missing or empty rather than sent as empty strings.
                ret.put("errCode", intent.getIntExtra("errCode", -1));
                ret.put("errStr", getStringExtra(intent, "errStr"));
                String code = getStringExtra(intent, "code");
                if (!code.isEmpty()) {
                    ret.put("code", code);
                }
                String state = getStringExtra(intent, "state");
                if (!state.isEmpty()) {
                    ret.put("state", state);
                }
                savedCall.resolve(ret);
                savedCall = null;
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_WECHAT_AUTH_RESULT);
        // The receiver is not exported, so only broadcasts from this app reach it. Below API 33
        // ContextCompat guards it with the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(authResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(getContext(), authResultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Unregistering throws if the receiver is not registered; that exception is ignored so
        // destroy can finish.
        if (authResultReceiver != null) {
            try {
                getContext().unregisterReceiver(authResultReceiver);
            } catch (Exception ignored) {}
        }
    }

    @PluginMethod
    public void isWXAppInstalled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("installed", api.isWXAppInstalled());
        call.resolve(ret);
    }

    @PluginMethod
    public void authorize(PluginCall call) {
        String state = call.getString("state");
        // scope falls back to snsapi_userinfo; state is required and must not be blank, so "  " is
        // rejected.
        String scope = call.getString("scope", "snsapi_userinfo");

        if (state == null || state.trim().isEmpty()) {
            call.reject("缺少 state 参数");
            return;
        }

        if (!api.isWXAppInstalled()) {
            call.reject("微信未安装");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;
        this.savedCall = call;
        // A false return means WeChat was not opened and no broadcast will come, so the saved call
        // is cleared and rejected here.
        if (!api.sendReq(req)) {
            savedCall = null;
            call.reject("调起微信授权失败");
        }
    }

    /**
     * Builds a separate API object with the shared app id for code that has no plugin instance;
     * the false flag turns off signature checking.
     */
    public static IWXAPI getWXAPI(Context context) {
        return WXAPIFactory.createWXAPI(context, WechatPayPlugin.APP_ID, false);
    }

    /**
     * Maps a missing extra to an empty string so callers can test isEmpty without a null check.
     */
    private static String getStringExtra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }
}
