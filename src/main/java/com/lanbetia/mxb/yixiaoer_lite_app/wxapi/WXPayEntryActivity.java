package com.lanbetia.mxb.yixiaoer_lite_app.wxapi;

import android.content.Intent;

import com.lanbetia.mxb.yixiaoer_lite_app.plugins.WechatPayPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * WeChat answers a payment here. The answer goes on to WechatPayPlugin as its result broadcast.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    protected IWXAPI api() {
        return WechatPayPlugin.getWXAPI(this);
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
