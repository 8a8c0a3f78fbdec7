package com.lanbetia.mxb.yixiaoer_lite_app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: starts MainActivity from the manifest with a system WebView, and posts calls
 * to the plugins the way the page's native-bridge.js does.
 */
@RunWith(AppHost.Runner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public abstract class AppHost {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private int lastCallbackId;
    private String lastScript;
    private final List<JSONObject> answers = new ArrayList<>();
    protected ActivityController<MainActivity> controller;

    protected MainActivity startMain(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Posts a plugin call through the bridge's JavaScript interface; returns its callback id. */
    protected String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Posts a plugin call and waits for the answer that the bridge hands to the page. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return awaitAnswer(post(pluginId, methodName, options));
    }

    /** Waits for the first answer to a call; a listener's call gets one answer per event. */
    protected JSONObject awaitAnswer(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            List<JSONObject> answers = answersTo(callbackId);
            if (!answers.isEmpty()) {
                return answers.get(0);
            }
            Thread.sleep(10);
        }
        fail("no answer to call " + callbackId);
        return null;
    }

    /** Runs the main looper one task at a time, so that no answer the bridge posts is missed. */
    protected List<JSONObject> answersTo(String callbackId) throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
                answers.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
            lastScript = script;
            if (mainLooper.isIdle()) {
                break;
            }
            mainLooper.runOneTask();
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject answer : answers) {
            if (callbackId.equals(answer.optString("callbackId"))) {
                found.add(answer);
            }
        }
        return found;
    }

    /** The message of a rejected call. */
    protected static String rejection(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    protected WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    /**
     * Robolectric leaves kotlin.* to the JVM's class loader, but the app's own object in
     * kotlin.streams.jdk8 takes Android types, so the host loads Kotlin with the app.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            builder.packagesToNotAcquire.remove("kotlin.");
            return builder.build();
        }
    }

    /** Robolectric's ServiceWorkerController throws; a system WebView has a working one. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }
}
