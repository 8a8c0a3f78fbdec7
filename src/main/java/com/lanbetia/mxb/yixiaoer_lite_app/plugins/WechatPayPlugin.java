/*
 * Bridges WeChat Pay and WeChat mini program launching to JavaScript. pay has two paths: with
 * wxPayVersion "v2-papay-app" it opens a mini program and resolves as soon as WeChat accepts the
 * request; otherwise it sends an app PayReq, keeps the call, and resolves it later when the
 * pay-result broadcast registered in load arrives. launchMiniProgram opens a mini program
 * directly, and parseMiniProgramType keeps the type inside the SDK's release-to-preview range.
 * APP_ID is also read by WechatAuthPlugin.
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
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {

    /**
     * Passed to the SDK when the API is created and registered, used as the default appId of a
     * payment, and shared with WechatAuthPlugin.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * These two SDK constants bound the accepted mini program type; parsed values outside them
     * fall back to release.
     */
    private static final int MINI_PROGRAM_TYPE_RELEASE = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
    private static final int MINI_PROGRAM_TYPE_PREVIEW = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
    private IWXAPI api;
    private BroadcastReceiver payResultReceiver;
    /**
     * Only the app payment path stores a call; mini program launches resolve at once and never
     * touch it.
     */
    private PluginCall savedCall;

    @Override
    public void load() {
        super.load();
        api = WXAPIFactory.createWXAPI(getContext(), APP_ID, true);
        api.registerApp(APP_ID);

        payResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no waiting call is dropped; errCode defaults to -1 and a
                // missing errStr becomes an empty string.
                if (intent == null || savedCall == null) return;
                String errStr = intent.getStringExtra("errStr");
                JSObject ret = new JSObject();
                ret.put("errCode", intent.getIntExtra("errCode", -1));
                ret.put("errStr", errStr != null ? errStr : "");
                savedCall.resolve(ret);
                savedCall = null;
            }
        };
        // The sender of the pay result must broadcast this same action; the receiver is not
        // exported, so only this app's broadcasts arrive.
        IntentFilter filter = new IntentFilter("com.lanbetia.mxb.yixiaoer_lite_app.WECHAT_PAY_RESULT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(getContext(), payResultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Unregistering throws if the receiver is not registered; that exception is ignored so
        // destroy can finish.
        if (payResultReceiver != null) {
            try {
                getContext().unregisterReceiver(payResultReceiver);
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
    public void isWXAppSupportAPI(PluginCall call) {
        JSObject ret = new JSObject();
        int support = api.getWXAppSupportAPI();
        // supported is true when the reported level is at least the one that supports pay. The raw
        // level is also returned as sdkVersion.
        ret.put("supported", support >= com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT);
        ret.put("sdkVersion", support);
        call.resolve(ret);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        String wxPayVersion = call.getString("wxPayVersion");
        if ("v2-papay-app".equals(wxPayVersion)) {
            // Mini program fields come from a nested wxLaunchMiniProgram object when one is given,
            // else from the top level of the call; e.g. {wxPayVersion:"v2-papay-app",
            // userName:"x"} uses the top-level userName with an empty path and the release type.
            JSObject miniLaunch = call.getObject("wxLaunchMiniProgram");
            String userName = miniLaunch != null ? miniLaunch.getString("userName") : call.getString("userName");
            String path = miniLaunch != null ? miniLaunch.getString("path", "") : call.getString("path", "");
            int miniProgramType = miniLaunch != null
                ? parseMiniProgramType(miniLaunch.opt("miniProgramType"))
                : parseMiniProgramType(call.getData().opt("miniProgramType"));

            if (userName == null || userName.trim().isEmpty()) {
                call.reject("缺少小程序userName参数");
                return;
            }
            if (!api.isWXAppInstalled()) {
                call.reject("微信未安装");
                return;
            }

            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            req.miniprogramType = miniProgramType;
            if (!api.sendReq(req)) {
                call.reject("调起微信小程序失败");
                return;
            }
            // This path resolves on launch only: it echoes wxPayVersion and stores no call, so no
            // payment result is delivered for it.
            JSObject ret = new JSObject();
            ret.put("launched", true);
            ret.put("wxPayVersion", wxPayVersion);
            call.resolve(ret);
            return;
        }

        // appId defaults to APP_ID and packageValue to "Sign=WXPay"; the other five fields have no
        // default, and any one of them being null rejects the call.
        String appId = call.getString("appId", APP_ID);
        String partnerId = call.getString("partnerId");
        String prepayId = call.getString("prepayId");
        String nonceStr = call.getString("nonceStr");
        String timeStamp = call.getString("timeStamp");
        String sign = call.getString("sign");
        String packageValue = call.getString("packageValue", "Sign=WXPay");

        if (partnerId == null || prepayId == null || nonceStr == null || timeStamp == null || sign == null) {
            call.reject("缺少必要参数");
            return;
        }

        if (!api.isWXAppInstalled()) {
            call.reject("微信未安装");
            return;
        }

        // Saved before sendReq so the result broadcast can resolve it. It is cleared on failure so
        // that a later broadcast cannot resolve a rejected call. A call still waiting is rejected
        // first, as the one result that comes back belongs to the newest payment.
        if (savedCall != null) {
            savedCall.reject("支付已被新的支付请求取代");
        }
        savedCall = call;
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;

        if (!api.sendReq(req)) {
            savedCall = null;
            call.reject("调起微信支付失败");
        }
    }

    @PluginMethod
    public void launchMiniProgram(PluginCall call) {
        String userName = call.getString("userName");
        String path = call.getString("path", "");
        // Read from the raw call data so that both numbers and numeric strings are accepted.
        int miniProgramType = parseMiniProgramType(call.getData().opt("miniProgramType"));

        if (userName == null || userName.trim().isEmpty()) {
            call.reject("缺少小程序userName参数");
            return;
        }
        if (!api.isWXAppInstalled()) {
            call.reject("微信未安装");
            return;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = miniProgramType;
        if (!api.sendReq(req)) {
            call.reject("调起微信小程序失败");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("launched", true);
        call.resolve(ret);
    }

    /**
     * Converts a number or numeric string to a mini program type. Null, text that does not parse,
     * and values outside the release-to-preview range all give release; a Number is truncated by
     * intValue, so 1.9 becomes 1 before the range check.
     */
    private int parseMiniProgramType(Object value) {
        if (value == null) return MINI_PROGRAM_TYPE_RELEASE;
        int parsed;
        if (value instanceof Number) {
            parsed = ((Number) value).intValue();
        } else {
            try {
                parsed = Integer.parseInt(String.valueOf(value));
            } catch (NumberFormatException ignored) {
                return MINI_PROGRAM_TYPE_RELEASE;
            }
        }
        if (parsed < MINI_PROGRAM_TYPE_RELEASE || parsed > MINI_PROGRAM_TYPE_PREVIEW) {
            return MINI_PROGRAM_TYPE_RELEASE;
        }
        return parsed;
    }

    /**
     * Separate API object for callers without a plugin instance, created with signature checking
     * off.
     */
    public static IWXAPI getWXAPI(Context context) {
        return WXAPIFactory.createWXAPI(context, APP_ID, false);
    }
}
