/*
 * Router that accepts no link, so routing through a validity check does nothing. It serves as the
 * fallback route when the first-start timeout expires.
 */
package com.dallero.deeplink.sdk;

import android.app.Activity;

import java.util.Map;

public class EmptyDeepLinkRouter implements DeepLinkRouter {

    @Override
    public boolean isLinkValid(Activity context, Map<String, String> params) {
        return false;
    }

    @Override
    public void onLinkReceived(Activity context, Map<String, String> params) {}

}
