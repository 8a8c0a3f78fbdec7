/*
 * Stand-in for the JPush SDK's JCommonService (JPush's Android SDK is served by no registry
 * reached here): the service that an app extends to keep the push connection; here it binds nothing.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
