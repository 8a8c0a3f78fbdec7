/*
 * Takes the answer WeChat sends back after a request, hands it on as a broadcast kept to this
 * app's package, then closes. The SDK's handleIntent reads the launching intent and calls onResp,
 * which copies the error code and text into the broadcast, plus the code and state for a sign-in
 * answer. Incoming requests in onReq are ignored.
 */
package com.lanbetia.mxb.yixiaoer_lite_app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanbetia.mxb.yixiaoer_lite_app.plugins.WechatAuthPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers a sign-in here. The answer goes on to WechatAuthPlugin as its result broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps a later getIntent from returning the first launch's
        // data.
        setIntent(intent);
        api().handleIntent(intent, this);
    }

    protected IWXAPI api() {
        return WechatAuthPlugin.getWXAPI(this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent result = new Intent(WechatAuthPlugin.ACTION_WECHAT_AUTH_RESULT)
            .setPackage(getPackageName())
            .putExtra("errCode", resp.errCode)
            .putExtra("errStr", resp.errStr);
        if (resp instanceof SendAuth.Resp) {
            result.putExtra("code", ((SendAuth.Resp) resp).code);
            result.putExtra("state", ((SendAuth.Resp) resp).state);
        }
        sendBroadcast(result);
        finish();
    }
}
