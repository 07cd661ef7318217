package com.dallero.deeplink.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dallero.deeplink.sdk.utils.AndroidLogger;
import com.dallero.deeplink.sdk.utils.Logger;
import com.dallero.deeplink.sdk.utils.MetaDataUtils;
import com.dallero.deeplink.stubs.TrackingServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part around the app under Robolectric, for the tests and the start: runs each
 * started service, lets the tracking stand-in's replies reach the main thread and opens each
 * started activity. As a test rule it drops the SDK's singleton after each test.
 */
class Host extends ExternalResource {

    private static TrackingServer trackingServer;

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final PausedExecutorService background = new PausedExecutorService();
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * Starts the tracking stand-in once with the app's api key and secret and points the SDK at
     * it.
     */
    Host() {
        if (trackingServer == null) {
            Logger logger = AndroidLogger.create(app, "Host", null);
            try {
                trackingServer = TrackingServer.start(MetaDataUtils.getApiKey(app, logger), MetaDataUtils.getSecret(app, logger));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        trackingServer.events.clear();
        System.setProperty("instal.deeplink.server", trackingServer.url());
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Override
    protected void after() {
        InstalDeepLink.setInstance(null);
    }

    TrackingServer server() {
        return trackingServer;
    }

    Activity launch(String activityName) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (activityName != null) {
            intent.setClassName(app, app.getPackageName() + "." + activityName);
        }
        return open(intent);
    }

    Activity view(String uri) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    Activity broadcast(Intent intent) {
        app.sendBroadcast(intent);
        return settle();
    }

    /**
     * Opens the activity that the intent resolves to through the manifest, then settles.
     */
    Activity open(Intent intent) {
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        opened.add(Robolectric.buildActivity(component(name, Activity.class), intent).setup());
        return settle();
    }

    private static <T> Class<? extends T> component(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Repeats until nothing more happens, and returns the activity in front.
     */
    Activity settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = background.runAll() > 0;
            Intent service;
            while ((service = shadowApp.getNextStartedService()) != null) {
                Robolectric.buildIntentService(component(service.getComponent().getClassName(), IntentService.class), service)
                        .create().handleIntent();
                busy = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent activity = shadowApp.getNextStartedActivity();
            if (activity != null) {
                return open(activity);
            }
        }
        return front();
    }

    /**
     * Lets the referrer wait run out.
     */
    Activity waitOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        return settle();
    }

    static Intent referrer(String referrer) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
    }

    /**
     * The fields of the first event of that type that the tracking stand-in received, or null.
     */
    Map<String, Object> event(String type) {
        synchronized (trackingServer.events) {
            for (Map<String, Object> event : trackingServer.events) {
                if (type.equals(event.get("event_type"))) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Records what a first-start listener is told.
     */
    static class FirstStart implements InstalDeepLink.OnFirstStartListener {
        int starts;
        DeepLinkRouter router;
        Map<String, String> params;

        @Override
        public void onFirstStart() {
            starts++;
        }

        @Override
        public void onFirstStartExecuted(DeepLinkRouter router, Map<String, String> params) {
            this.router = router;
            this.params = params;
        }
    }

    Activity front() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            Activity activity = opened.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }
}
