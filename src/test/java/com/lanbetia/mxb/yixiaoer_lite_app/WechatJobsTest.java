/*
 * Runs WeChat sign-in, the install and support checks, pay and mini program launches through the
 * bridge. installWeChat registers a package under WeChat's name, signed with the SDK's own
 * signature and carrying a support level in its metadata. awaitWeChatOpened polls for the activity
 * the app starts in that package. answer sends a response back through the SDK's message channel
 * and creates the app's entry activity from it, and that activity's broadcast settles the pending
 * call.
 */
package com.lanbetia.mxb.yixiaoer_lite_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lanbetia.mxb.yixiaoer_lite_app.plugins.WechatAuthPlugin;
import com.lanbetia.mxb.yixiaoer_lite_app.plugins.WechatPayPlugin;
import com.lanbetia.mxb.yixiaoer_lite_app.wxapi.WXEntryActivity;
import com.lanbetia.mxb.yixiaoer_lite_app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * WeChat sign-in, checks, pay and mini programs. WeChat itself is not here: Robolectric's package
 * manager says whether it is installed, and the test answers the way WeChat does, by starting the
 * app's wxapi activity.
 */
public class WechatJobsTest extends AppHost {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() {
        // Each test begins with MainActivity and its bridge running.
        startMain(new Intent(Intent.ACTION_MAIN));
    }

    private void installWeChat(int supportApi) throws Exception {
        // The package is signed with the value held in the SDK's private WX_APP_SIGNATURE field,
        // read through reflection.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        // The support level goes into the package's metadata; each test passes in its own level so
        // that both sides of the support check are tried.
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
            "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        // Installing again under the same package name replaces the earlier entry, and the support
        // test relies on this.
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** Waits until the app has opened WeChat; returns that intent. */
    private Intent awaitWeChatOpened() throws Exception {
        // Up to 2000 tries 10 ms apart, about 20 seconds in all. Activity starts in other packages
        // are taken off the record and skipped.
        for (int tries = 0; tries < 2000; tries++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && "com.tencent.mm".equals(started.getComponent().getPackageName())) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("WeChat was not opened");
    }

    /** Answers as WeChat does: starts the app's entry activity with the response. */
    private void answer(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response's fields go into the bundle the way the SDK writes them, together with the
        // token key.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        // The content names the pay plugin's app id, and that one id serves both entry activities
        // in these tests.
        args.content = "weixin://sendresp?appid=" + WechatPayPlugin.APP_ID;
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // Under Robolectric, send only records an activity start. The entry activity is therefore
        // built from that recorded intent and run through setup, which calls onCreate and so
        // handleIntent.
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void signInOpensWeChatAndResolvesWithItsAnswer() throws Exception {
        installWeChat(0x28000000);
        // isWXAppInstalled resolves with installed set to true once the package exists.
        assertTrue(call("WechatAuth", "isWXAppInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        // post is used instead of call because the answer comes only after WeChat replies, so the
        // callback id is kept for later.
        String callbackId = post("WechatAuth", "authorize", "{\"state\":\"s1\",\"scope\":\"snsapi_base\"}");
        Bundle request = awaitWeChatOpened().getExtras();
        // The request's state and scope must reach WeChat in the SDK's extras.
        assertEquals("s1", request.getString("_wxapi_sendauth_req_state"));
        assertEquals("snsapi_base", request.getString("_wxapi_sendauth_req_scope"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "code-1";
        resp.state = "s1";
        answer(WXEntryActivity.class, resp);
        // The pending call resolves with the code and state from WXEntryActivity's broadcast.
        JSONObject result = awaitAnswer(callbackId).getJSONObject("data");
        assertEquals(0, result.getInt("errCode"));
        assertEquals("code-1", result.getString("code"));
        assertEquals("s1", result.getString("state"));
    }

    @Test
    public void signInIsRejectedWithoutStateOrWeChat() throws Exception {
        assertFalse(call("WechatAuth", "isWXAppInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        // With nothing installed, the check says false and authorize is rejected.
        assertEquals("微信未安装", rejection(call("WechatAuth", "authorize", "{\"state\":\"s1\"}")));
        installWeChat(0x28000000);
        // A state made of only a space counts as missing.
        assertEquals("缺少 state 参数", rejection(call("WechatAuth", "authorize", "{\"state\":\" \"}")));
    }

    @Test
    public void payChecksReportInstallAndSupportLevel() throws Exception {
        installWeChat(0x22000000);
        assertTrue(call("WechatPay", "isWXAppInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        JSONObject support = call("WechatPay", "isWXAppSupportAPI", "{}").getJSONObject("data");
        // At 0x22000000 support is false and sdkVersion echoes the metadata value. At 0x22000001
        // it is true, so the bar lies just above 0x22000000.
        assertFalse(support.getBoolean("supported"));
        assertEquals(0x22000000, support.getInt("sdkVersion"));
        installWeChat(0x22000001);
        assertTrue(call("WechatPay", "isWXAppSupportAPI", "{}").getJSONObject("data").getBoolean("supported"));
    }

    /**
     * The five order fields pay needs; renaming sign removes one of them and brings the
     * missing-field rejection.
     */
    private static final String ORDER =
        "{\"partnerId\":\"p\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}";

    @Test
    public void payOpensWeChatAndResolvesWithItsAnswer() throws Exception {
        installWeChat(0x28000000);
        String callbackId = post("WechatPay", "pay", ORDER);
        // The prepay id must reach WeChat in the request extras.
        assertEquals("wx1", awaitWeChatOpened().getStringExtra("_wxapi_payreq_prepayid"));
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        // WXPayEntryActivity sends the pay result broadcast, and errCode -2 and errStr come back
        // in the answer.
        answer(WXPayEntryActivity.class, resp);
        JSONObject result = awaitAnswer(callbackId).getJSONObject("data");
        assertEquals(-2, result.getInt("errCode"));
        assertEquals("cancelled", result.getString("errStr"));
    }

    @Test
    public void payIsRejectedWithoutAFieldOrWeChat() throws Exception {
        // A complete order is still rejected while WeChat is missing.
        assertEquals("微信未安装", rejection(call("WechatPay", "pay", ORDER)));
        installWeChat(0x28000000);
        assertEquals("缺少必要参数", rejection(call("WechatPay", "pay", ORDER.replace("\"sign\"", "\"signature\""))));
    }

    @Test
    public void belowApi33OnlyTheAppsOwnAnswersReachPendingCalls() throws Exception {
        // The activity from startApp is torn down so that only the one created under the lowered
        // SDK level handles these calls.
        controller.pause().stop().destroy();
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, one below 33.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            // Installing the app grants it the signature permission that its manifest declares.
            shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
            startMain(new Intent(Intent.ACTION_MAIN));
            installWeChat(0x28000000);
            PackageInfo other = new PackageInfo();
            other.packageName = "com.example.other";
            shadowOf(app.getPackageManager()).installPackage(other);

            String signIn = post("WechatAuth", "authorize", "{\"state\":\"s2\"}");
            awaitWeChatOpened();
            // A broadcast with the same action, sent from another package's context and not
            // limited to this app, must not settle the call.
            app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(WechatAuthPlugin.ACTION_WECHAT_AUTH_RESULT)
                .putExtra("errCode", 0).putExtra("code", "other").putExtra("state", "s2"));
            // answersTo runs the main looper until it is idle, so an empty list means nothing
            // reached the page by then.
            assertTrue(answersTo(signIn).isEmpty());
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.code = "code-2";
            resp.state = "s2";
            // The same state, sent from the app's own entry activity, does resolve the call.
            answer(WXEntryActivity.class, resp);
            assertEquals("code-2", awaitAnswer(signIn).getJSONObject("data").getString("code"));

            String pay = post("WechatPay", "pay", ORDER);
            awaitWeChatOpened();
            // The same check, this time for pay's result action.
            app.createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent("com.lanbetia.mxb.yixiaoer_lite_app.WECHAT_PAY_RESULT").putExtra("errCode", 0));
            assertTrue(answersTo(pay).isEmpty());
            PayResp payResp = new PayResp();
            payResp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            answer(WXPayEntryActivity.class, payResp);
            assertEquals(-2, awaitAnswer(pay).getJSONObject("data").getInt("errCode"));
        } finally {
            // SDK_INT is restored even when the test fails, so later tests see the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Stands in for WeChat's provider that mini programs are launched through. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Holds the selection arguments of the last query; it is static so the test can read them
         * after the SDK has called the provider.
         */
        static String[] lastLaunch;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            lastLaunch = args;
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void miniProgramLaunchesWithTheParsedType() throws Exception {
        installWeChat(0x28000000);
        // Registers the provider under the authority that the SDK queries to launch mini programs.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");

        // A pay call with version v2-papay-app and a wxLaunchMiniProgram object launches that mini
        // program and echoes the version back.
        JSONObject paid = call("WechatPay", "pay",
            "{\"wxPayVersion\":\"v2-papay-app\",\"wxLaunchMiniProgram\":{\"userName\":\"gh_1\",\"path\":\"p/1\",\"miniProgramType\":\"1\"}}")
            .getJSONObject("data");
        assertTrue(paid.getBoolean("launched"));
        assertEquals("v2-papay-app", paid.getString("wxPayVersion"));
        // Arguments 1 to 3 are the user name, path and type; the type string 1 passes through as
        // 1.
        assertEquals("gh_1 p/1 1", String.join(" ", WeChatProvider.lastLaunch[1], WeChatProvider.lastLaunch[2], WeChatProvider.lastLaunch[3]));

        assertTrue(call("WechatPay", "launchMiniProgram", "{\"userName\":\"gh_2\",\"miniProgramType\":2}")
            .getJSONObject("data").getBoolean("launched"));
        assertEquals("2", WeChatProvider.lastLaunch[3]);
        call("WechatPay", "launchMiniProgram", "{\"userName\":\"gh_3\",\"miniProgramType\":5}");
        // A type of 5 and the text abc both fall back to 0, while the number 2 and the string 1
        // pass through unchanged.
        assertEquals("0", WeChatProvider.lastLaunch[3]);
        call("WechatPay", "launchMiniProgram", "{\"userName\":\"gh_4\",\"miniProgramType\":\"abc\"}");
        assertEquals("0", WeChatProvider.lastLaunch[3]);

        // launchMiniProgram needs userName, so a path alone is rejected.
        assertEquals("缺少小程序userName参数", rejection(call("WechatPay", "launchMiniProgram", "{\"path\":\"p\"}")));
        // With v2-papay-app and an empty userName, pay is rejected; the test only checks that a
        // message exists.
        assertNotNull(rejection(call("WechatPay", "pay", "{\"wxPayVersion\":\"v2-papay-app\",\"userName\":\"\"}")));
    }
}
