/*
 * Routing contract: InstalDeepLink calls onLinkReceived only after isLinkValid returned true.
 */
package com.dallero.deeplink.sdk;

import android.app.Activity;

import java.util.Map;

public interface DeepLinkRouter {

    boolean isLinkValid(Activity context, Map<String, String> params);

    void onLinkReceived(Activity context, Map<String, String> params);

}
