/*
 * Builds and caches a map from deeplink_section metadata values to the class names of the app's
 * activities that declare them. The map is filled on the first call and returned unchanged
 * afterwards.
 */
package com.dallero.deeplink.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MetaDataExtractor {

    private Map<String, String> targetActivities;

    Map<String, String> getTargetActivities(Context context) {
        if (targetActivities == null) {
            // Assigned before the scan, so if the scan throws, later calls return whatever was
            // filled so far without scanning again.
            targetActivities = new HashMap<String, String>();
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                // The activity list does not carry metadata, so each activity is queried again
                // below with GET_META_DATA.
                List<ActivityInfo> activities = Arrays.asList(packageInfo.activities);
                for (ActivityInfo activity: activities) {
                    ActivityInfo activityMetaData = packageManager.getActivityInfo(new ComponentName(activity.packageName, activity.name), PackageManager.GET_META_DATA);
                    if (activityMetaData.metaData != null) {
                        for (String key : activityMetaData.metaData.keySet()) {
                            if (key.equals("deeplink_section")) {
                                // If two activities declare the same section, the one scanned
                                // later replaces the earlier entry.
                                targetActivities.put(activityMetaData.metaData.getString(key), activity.name);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Package " + context.getPackageName() + " not found", e);
            }
        }
        return targetActivities;
    }

}
