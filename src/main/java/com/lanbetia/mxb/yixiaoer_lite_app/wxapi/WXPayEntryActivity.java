package com.lanbetia.mxb.yixiaoer_lite_app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanbetia.mxb.yixiaoer_lite_app.plugins.WechatPayPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers a payment here. The answer goes on to WechatPayPlugin as its result broadcast.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatPayPlugin.getWXAPI(this).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WechatPayPlugin.getWXAPI(this).handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        sendBroadcast(new Intent("com.lanbetia.mxb.yixiaoer_lite_app.WECHAT_PAY_RESULT")
            .setPackage(getPackageName())
            .putExtra("errCode", resp.errCode)
            .putExtra("errStr", resp.errStr));
        finish();
    }
}
