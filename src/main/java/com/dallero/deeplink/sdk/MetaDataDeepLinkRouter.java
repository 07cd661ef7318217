/*
 * Routes links by their section parameter to the activity whose metadata declares that section, as
 * collected by MetaDataExtractor. A link is valid only when such an activity exists. Handling a
 * link starts that activity with every param copied into the intent as a string extra.
 */
package com.dallero.deeplink.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

class MetaDataDeepLinkRouter implements DeepLinkRouter {

    /**
     * A single shared instance, so the section-to-activity map is collected once per process.
     */
    static final DeepLinkRouter INSTANCE = new MetaDataDeepLinkRouter(new MetaDataExtractor());

    private MetaDataExtractor metaDataExtractor;

    private MetaDataDeepLinkRouter(MetaDataExtractor metaDataExtractor) {
        this.metaDataExtractor = metaDataExtractor;
    }

    @Override
    public boolean isLinkValid(Activity context, Map<String, String> params) {
        return getTargetActivity(context, params) != null;
    }

    @Override
    public void onLinkReceived(Activity context, Map<String, String> params) {
        // Looks the target up again rather than reusing the result of isLinkValid, so callers
        // validate first.
        Class<?> targetActivity = getTargetActivity(context, params);
        Intent intent = new Intent(context, targetActivity);
        for (Map.Entry<String, String> entry: params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.startActivity(intent);
    }

    private Class<?> getTargetActivity(Context context, Map<String, String> params) {
        String routingKey = params.get("section");
        Class<?> activityClass = null;
        if (routingKey != null) {
            Map<String, String> targetActivities = metaDataExtractor.getTargetActivities(context);
            String activity = targetActivities.get(routingKey);
            if (activity != null) {
                try {
                    activityClass = Class.forName(activity);
                } catch (ClassNotFoundException e) {
                    // A declared activity class that cannot be loaded surfaces as a
                    // RuntimeException, so isLinkValid throws rather than returning false.
                    throw new RuntimeException("Activity " + activity + " not found", e);
                }
            }
        }
        return activityClass;
    }

}
