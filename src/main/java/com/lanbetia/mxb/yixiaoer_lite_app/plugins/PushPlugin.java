/*
 * Registers with JPush, sets the launcher badge, clears the app's notification stores, and
 * forwards the data of an opened notification to JavaScript as a "notificationOpened" event.
 * handleNotificationIntent is static so an activity can call it before or after the plugin loads;
 * it turns the intent into one payload and keeps it in a static field until a loaded instance
 * emits it. load and initPush both flush that field, so a payload that arrives early is delivered
 * once the plugin exists. Later merges overwrite earlier keys, so the order of sources decides
 * which value wins.
 */
package com.lanbetia.mxb.yixiaoer_lite_app.plugins;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.lanbetia.mxb.yixiaoer_lite_app.SocialCommentNotificationStore;
import com.lanbetia.mxb.yixiaoer_lite_app.SocialDmNotificationStore;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "PushPlugin")
public class PushPlugin extends Plugin {

    /**
     * Set in load and read by the static intent handler; null until the plugin has loaded.
     */
    private static PushPlugin instance;

    /**
     * At most one payload waits here: a newer intent replaces one not yet sent, and emitting
     * clears it.
     */
    private static JSObject pendingNotificationPayload;

    @Override
    public void load() {
        instance = this;
        emitPendingNotificationIfNeeded();
    }

    @PluginMethod
    public void initPush(PluginCall call) {
        requestNotificationPermissionIfNeeded();
        // Collection consent is granted before init, and again before the registration id is read.
        JCollectionAuth.setAuth(getContext(), true);
        JPushInterface.setDebugMode(false);
        JPushInterface.init(getContext());
        emitPendingNotificationIfNeeded();
        call.resolve();
    }

    @PluginMethod
    public void getRegistrationId(PluginCall call) {
        JCollectionAuth.setAuth(getContext(), true);
        String registrationId = JPushInterface.getRegistrationID(getContext());
        JSObject result = new JSObject();
        result.put("registrationId", registrationId);
        call.resolve(result);
    }

    @PluginMethod
    public void clearBadge(PluginCall call) {
        JPushInterface.setBadgeNumber(getContext(), 0);
        call.resolve();
    }

    @PluginMethod
    public void setBadgeNumber(PluginCall call) {
        int count = call.getInt("count", 0);
        // Negative counts are clamped, so -3 sets the badge to 0.
        JPushInterface.setBadgeNumber(getContext(), Math.max(0, count));
        call.resolve();
    }

    @PluginMethod
    public void clearAllNotifications(PluginCall call) {
        JPushInterface.clearAllNotifications(getContext());
        call.resolve();
    }

    @PluginMethod
    public void clearSocialDmNotifications(PluginCall call) {
        SocialDmNotificationStore.clearAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void clearSocialCommentNotifications(PluginCall call) {
        SocialCommentNotificationStore.clearAll(getContext());
        call.resolve();
    }

    public static void handleNotificationIntent(Intent intent) {
        if (intent == null) return;
        JSObject payload = extrasToPayload(intent);
        // An intent with none of the known extras gives an empty payload and leaves any pending
        // payload untouched.
        if (payload.length() == 0) return;
        pendingNotificationPayload = payload;
        // Read once into a local because the static field can change; with no loaded instance the
        // payload waits for load.
        final PushPlugin currentInstance = instance;
        if (currentInstance != null) {
            currentInstance.emitPendingNotificationIfNeeded();
        }
    }

    private void emitPendingNotificationIfNeeded() {
        if (pendingNotificationPayload == null) return;
        // The true flag keeps the event retained until a JavaScript listener is attached, so an
        // event fired at startup is not lost.
        notifyListeners("notificationOpened", pendingNotificationPayload, true);
        pendingNotificationPayload = null;
    }

    /**
     * Sources are merged in a fixed order and a later one overwrites earlier keys: the JPush EXTRA
     * JSON, the JMessageExtra JSON with its n_extras, the alert text, then the intent's data
     * string parsed the same way as JMessageExtra. The four direct extras are added last, only for
     * keys still absent.
     */
    private static JSObject extrasToPayload(Intent intent) {
        JSObject payload = new JSObject();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mergeJsonString(payload, extras.getString("cn.jpush.android.EXTRA", ""));
            mergeJMessageExtra(payload, extras.getString("JMessageExtra", ""));
            String alert = extras.getString("cn.jpush.android.ALERT", "");
            if (!alert.isEmpty()) {
                payload.put("alert", alert);
            }
        }
        mergeJMessageExtra(payload, intent.getDataString());
        appendDirectExtra(intent, payload, "type");
        appendDirectExtra(intent, payload, "platformAccountId");
        appendDirectExtra(intent, payload, "sessionKey");
        appendDirectExtra(intent, payload, "contentId");
        return payload;
    }

    private static void appendDirectExtra(Intent intent, JSObject payload, String key) {
        // Direct extras only fill gaps; a key already set by a JSON source wins.
        if (payload.has(key)) return;
        final String value = intent.getStringExtra(key);
        if (value == null || value.isEmpty()) return;
        payload.put(key, decodeIfNeeded(value));
    }

    private static void mergeJMessageExtra(JSObject payload, String extraText) {
        if (TextUtils.isEmpty(extraText)) return;
        try {
            // Text that is not a JSON object throws here and is dropped, leaving the payload as it
            // was.
            JSONObject extraObject = new JSONObject(extraText);
            // Merge all direct extra keys
            mergeJsonObject(payload, extraObject);
            // Also merge the nested n_extras JSON
            String nExtras = extraObject.optString("n_extras", "");
            if (!TextUtils.isEmpty(nExtras)) {
                mergeJsonString(payload, nExtras);
            }
        } catch (JSONException ignored) {
        }
    }

    private static void mergeJsonString(JSObject payload, String rawText) {
        if (TextUtils.isEmpty(rawText)) return;
        try {
            mergeJsonObject(payload, new JSONObject(rawText));
        } catch (JSONException ignored) {
        }
    }

    private static void mergeJsonObject(JSObject payload, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            // Only string values are URL-decoded; numbers, booleans and nested objects are copied
            // as they are.
            if (value instanceof String) {
                payload.put(key, decodeIfNeeded((String) value));
            } else {
                payload.put(key, value);
            }
        }
    }

    private static String decodeIfNeeded(String value) {
        // Uri.decode turns percent escapes into characters, e.g. "a%20b" becomes "a b"; any
        // failure returns the input unchanged.
        if (TextUtils.isEmpty(value)) return value;
        try {
            return Uri.decode(value);
        } catch (Throwable ignored) {
            return value;
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions, an already
        // granted permission, or no activity to show the dialog on all skip the prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The grant result is not awaited here, so initPush resolves at once whatever the user
        // chooses.
        ActivityCompat.requestPermissions(
            getActivity(),
            new String[] { Manifest.permission.POST_NOTIFICATIONS },
            1001
        );
    }
}
