/*
 * Application setup for the demo. On process start it sets the InstalDeepLink referrer timeout to
 * 5000 ms and installs a DeepLinkRouter that only logs. Its isLinkValid logs each parameter and
 * returns false for any input, so the checks in MainActivity and WelcomeActivity take their
 * not-valid branch. onLinkReceived logs the map size, each entry and the whole map.
 */
package com.dallero.deeplink.sdk.demo;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.dallero.deeplink.sdk.DeepLinkRouter;
import com.dallero.deeplink.sdk.InstalDeepLink;

import java.util.Map;

public class MyApp extends Application {

    private final static String TAG = "MyApp";

    @Override
    public void onCreate() {
        super.onCreate();

        InstalDeepLink.getInstance(this).setReferrerTimeoutInMillis(5000);
        InstalDeepLink.getInstance(this).initRouting(new DeepLinkRouter() {
            @Override
            public boolean isLinkValid(Activity activity, Map<String, String> params) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    Log.i(TAG, "isLinkValid: " + param.getKey() + ": " + param.getValue());
                }
                return false;
            }

            @Override
            public void onLinkReceived(Activity activity, Map<String, String> params) {
                Log.i(TAG, "parmz: " + params.size());
                for (Map.Entry<String, String> param : params.entrySet()) {
                    Log.i(TAG, "onLinkReceived: " + param.getKey() + ": " + param.getValue());
                }

                Log.i(TAG, "onLinkReceived: " + params.toString());
            }
        });
    }
}
