/*
 * Stand-in for the JPush SDK's JCollectionAuth (JPush's Android SDK is served by no registry
 * reached here). Keeps the user's consent to the SDK's data collection.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    public static final String PREFS_NAME = "jpush_stub";
    public static final String KEY_AUTH = "collection_auth";

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTH, auth).apply();
    }
}
