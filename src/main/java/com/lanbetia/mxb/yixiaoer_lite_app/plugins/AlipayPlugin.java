/*
 * Bridges a JavaScript pay request to the Alipay SDK: the order string is checked, paid on a
 * worker thread, and the SDK's result map is handed back to the caller.
 */
package com.lanbetia.mxb.yixiaoer_lite_app.plugins;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {

    @Override
    public void load() {
        super.load();
    }

    @PluginMethod
    public void pay(PluginCall call) {
        String orderInfo = call.getString("orderInfo");
        if (TextUtils.isEmpty(orderInfo)) {
            call.reject("orderInfo is required");
            return;
        }

        // payV2 blocks until the payment flow ends, so it runs on its own thread rather than on
        // the thread that delivered the call.
        new Thread(() -> {
            PayTask alipay = new PayTask(getActivity());
            Map<String, String> result = alipay.payV2(orderInfo, true);
            // The response is built and resolved back on the main thread; any of the three keys
            // missing from the result map is sent as an empty string.
            new Handler(Looper.getMainLooper()).post(() -> {
                JSObject ret = new JSObject();
                ret.put("resultStatus", result.get("resultStatus") != null ? result.get("resultStatus") : "");
                ret.put("result", result.get("result") != null ? result.get("result") : "");
                ret.put("memo", result.get("memo") != null ? result.get("memo") : "");
                call.resolve(ret);
            });
        }).start();
    }
}
