/*
 * Asks the package manager for this package's launch intent and starts that activity from the
 * given activity.
 */
package com.dallero.deeplink.sdk.utils;

import android.app.Activity;
import android.content.Intent;

public class ActivityLauncher {

    public void startMainActivity(Activity enterHereActivity) {
        Intent appLaunchIntent = enterHereActivity.getPackageManager().getLaunchIntentForPackage(enterHereActivity.getPackageName());
        enterHereActivity.startActivity(appLaunchIntent);
    }


}
