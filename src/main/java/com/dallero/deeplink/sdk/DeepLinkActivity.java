/*
 * Entry activity for incoming links: on creation it hands itself to the InstalDeepLink singleton,
 * which reads its intent, routes the link and finishes the activity.
 */
package com.dallero.deeplink.sdk;

import android.app.Activity;
import android.os.Bundle;

public class DeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstalDeepLink.getInstance(getApplicationContext()).onLinkReceived(DeepLinkActivity.this);
    }

}
