/*
 * Coordinates deep-link handling as a lazily built singleton. Links opened through
 * DeepLinkActivity are resolved by ClickIdRetriever and reported as an event. They are then routed
 * through the custom router, then the metadata router, and fall back to the main activity. On
 * first start the main activity registers an OnFirstStartListener, which receives a routing
 * decision from the install referrer arriving through CampaignService or, failing that, from a
 * timeout. The listener, the pending params and the resolvingReferrer flag are state shared
 * between these paths.
 */
package com.dallero.deeplink.sdk;

import android.app.Activity;
import android.content.Context;

import com.dallero.deeplink.sdk.utils.ActivityLauncher;
import com.dallero.deeplink.sdk.utils.AndroidLogger;
import com.dallero.deeplink.sdk.utils.JsonParser;
import com.dallero.deeplink.sdk.utils.Logger;
import com.dallero.deeplink.sdk.utils.MetaDataUtils;
import com.dallero.deeplink.sdk.utils.ServerCallExecutor;

import java.util.HashMap;
import java.util.Map;

public final class InstalDeepLink {

    /**
     * Set once by getInstance, or replaced through setInstance.
     */
    private static InstalDeepLink INSTANCE;

    private final SdkPrefs prefs;
    private final TimeoutManager timeoutManager;
    private final DeepLinkServerCallExecutor deepLinkServerCallExecutor;
    private final ParamsExtractor paramsExtractor;
    private final ClickIdRetriever clickIdRetriever;

    /**
     * Checked before metaDataDeepLinkRouter when routing; stays null until initRouting is given a
     * router.
     */
    private DeepLinkRouter customRouter;
    private final ActivityLauncher activityLauncher;
    private DeepLinkRouter metaDataDeepLinkRouter;

    /**
     * The current first-start listener. It is cleared after a delivery, after the timeout and when
     * the main activity is destroyed, so a later result finds no stale listener.
     */
    private OnFirstStartListener listener;
    /**
     * Resolved referrer params that arrived while no listener was registered; the next
     * onCreateMainActivity consumes them.
     */
    private Map<String, String> paramsNotConsumed;
    /**
     * True from the start of the referrer lookup until its callback runs. While it is set,
     * onCreateMainActivity registers its listener but posts no timeout.
     */
    private boolean resolvingReferrer;

    InstalDeepLink(SdkPrefs prefs, TimeoutManager timeoutManager, DeepLinkRouter metaDataDeepLinkRouter,
                   ActivityLauncher activityLauncher, DeepLinkServerCallExecutor deepLinkServerCallExecutor,
                   ParamsExtractor paramsExtractor, ClickIdRetriever clickIdRetriever) {
        this.prefs = prefs;
        this.timeoutManager = timeoutManager;
        this.metaDataDeepLinkRouter = metaDataDeepLinkRouter;
        this.activityLauncher = activityLauncher;
        this.paramsExtractor = paramsExtractor;
        this.deepLinkServerCallExecutor = deepLinkServerCallExecutor;
        this.clickIdRetriever = clickIdRetriever;
    }

    /**
     * Double-checked creation wires every collaborator from the application context. The logger,
     * the API key and the server call settings are read once here.
     */
    public static InstalDeepLink getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (InstalDeepLink.class) {
                if (INSTANCE == null) {
                    Context applicationContext = context.getApplicationContext();
                    Logger httpLogger = AndroidLogger.create(applicationContext, ServerCallExecutor.class.getName(), null);
                    ServerCallExecutor serverCallExecutor = new ServerCallExecutor(httpLogger, MetaDataUtils.getSecret(applicationContext, httpLogger));
                    AndroidIdRetriever androidIdRetriever = new AndroidIdRetriever(applicationContext, httpLogger);
                    SdkPrefs prefs = new SdkPrefs(applicationContext);
                    DeepLinkServerCallExecutor deepLinkServerCallExecutor = new DeepLinkServerCallExecutor(serverCallExecutor, androidIdRetriever, prefs);
                    INSTANCE = new InstalDeepLink(prefs, new TimeoutManager(), MetaDataDeepLinkRouter.INSTANCE, new ActivityLauncher(),
                            deepLinkServerCallExecutor, new ParamsExtractor(), new ClickIdRetriever(deepLinkServerCallExecutor, new JsonParser(), prefs));
                }
            }
        }
        return INSTANCE;
    }

    public void setReferrerTimeoutInMillis(int timeoutInMillis) {
        // Stored on the TimeoutManager that later posts the first-start wait.
        timeoutManager.timeoutInMillis = timeoutInMillis;
    }

    public void initRouting(DeepLinkRouter deepLinkRouter) {
        // A null router is ignored, so an earlier custom router stays in place.
        if (deepLinkRouter != null) {
            customRouter = deepLinkRouter;
        }
    }

    public void onCreateMainActivity(final Activity mainActivity) {
        // Convenience form: it routes the first-start result through the given router and finishes
        // the main activity only when the link was handled. An empty or unhandled result therefore
        // keeps the main activity open.
        onCreateMainActivity(new OnFirstStartListener() {
            @Override
            public void onFirstStartExecuted(DeepLinkRouter deepLinkRouter, Map<String, String> params) {
                if (manageLink(deepLinkRouter, mainActivity, params)) {
                    mainActivity.finish();
                }
            }

            @Override
            public void onFirstStart() {}
        });
    }

    /**
     * Acts only on first start, while a referrer wait is pending, while a received referrer is
     * being resolved or while params wait for a listener. Params that arrived before a listener
     * was registered are used at once. Otherwise, unless a referrer is being resolved, a timeout
     * is posted that falls back to an empty route.
     */
    public void onCreateMainActivity(OnFirstStartListener listener) {
        if (prefs.isFirstStart()|| timeoutManager.waitingForTimeout || resolvingReferrer || paramsNotConsumed != null) {
            this.listener = listener;
            listener.onFirstStart();
            if (paramsNotConsumed != null) {
                manageFirstStart(paramsNotConsumed);
                // Cleared after use so a later main activity does not replay the same params.
                paramsNotConsumed = null;
            } else if (!resolvingReferrer) {
                timeoutManager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onTimeoutExpired();
                    }
                });
            }
        }
    }

    /**
     * Delivers an empty route and empty params. The convenience listener treats these as
     * unhandled, so the main activity stays.
     */
    private synchronized void onTimeoutExpired() {
        if (listener != null) {
            listener.onFirstStartExecuted(new EmptyDeepLinkRouter(), new HashMap<String, String>());
            listener = null;
        }
    }

    public synchronized void onDestroyMainActivity() {
        listener = null;
    }

    public void onLinkReceived(final Activity activity) {
        // The params come from the intent extras and data, and deeplink is its URL. The callback
        // may run after a server round trip, and the activity stays open until then.
        Map<String, String> params = paramsExtractor.extractParametersFromIntent(activity.getIntent());
        String deeplink = paramsExtractor.extractUrl(activity.getIntent());
        clickIdRetriever.getOrConvertParams(deeplink, params, new ClickIdRetriever.ParamsReceivedListener() {
            @Override
            public void onParamsReceived(boolean newClickId, Map<String, String> params) {
                // newClickId true means the server was asked for the click ID, reported as
                // open-app-link; a click ID already in the link gives open-deep-link.
                deepLinkServerCallExecutor.sendEvent(newClickId ? "open-app-link" : "open-deep-link", null);
                boolean launched = startSectionActivity(activity, params);
                if (!launched) {
                    // Neither router handled the params, so the user lands on the main activity
                    // instead.
                    activityLauncher.startMainActivity(activity);
                }
                activity.finish();
            }
        });
    }

    private boolean startSectionActivity(Activity activity, Map<String, String> params) {
        // The custom router wins; the metadata router runs only when the custom router is absent
        // or rejects the params.
        boolean handled = manageLink(customRouter, activity, params);
        if (!handled) {
            handled = manageLink(metaDataDeepLinkRouter, activity, params);
        }
        return handled;
    }

    private boolean manageLink(DeepLinkRouter deepLinkRouter, Activity activity, Map<String, String> params) {
        if (deepLinkRouter != null && deepLinkRouter.isLinkValid(activity, params)) {
            deepLinkRouter.onLinkReceived(activity, params);
            return true;
        }
        return false;
    }

    synchronized void onReferrerReceived(String referrer) {
        // Cancels the pending first-start timeout so that the referrer result, not the empty
        // fallback, reaches the listener.
        timeoutManager.cancel();
        HashMap<String, String> params = paramsExtractor.extractParametersFromUrl(referrer);
        // Set before the lookup so a main activity created meanwhile registers its listener
        // without posting a new timeout.
        resolvingReferrer = true;
        clickIdRetriever.getOrConvertReferrerParams(params, new ClickIdRetriever.ParamsReceivedListener() {
            @Override
            public void onParamsReceived(boolean newClickId, Map<String, String> params) {
                resolvingReferrer = false;
                // If no main activity has registered yet, the params wait in paramsNotConsumed for
                // the next onCreateMainActivity.
                if (listener != null) {
                    InstalDeepLink.this.manageFirstStart(params);
                } else {
                    paramsNotConsumed = params;
                }
            }
        });

    }

    /**
     * Needs a non-null listener, which both callers ensure first. It sends the install event, then
     * hands over the combined router and clears the listener.
     */
    private void manageFirstStart(Map<String, String> params) {
        sendEvent("install", null);
        listener.onFirstStartExecuted(getLinkRouter(), params);
        listener = null;
    }

    public DeepLinkRouter getLinkRouter() {
        return new DeepLinkRouter() {
            @Override
            public boolean isLinkValid(Activity context, Map<String, String> params) {
                // Null or empty params are rejected before either router is asked. For example,
                // {section: news} with no custom router is valid only if some activity declares
                // deeplink_section news.
                return params!= null && !params.isEmpty() &&
                        (customRouter != null && customRouter.isLinkValid(context, params) ||
                                metaDataDeepLinkRouter.isLinkValid(context, params));
            }

            @Override
            public void onLinkReceived(Activity context, Map<String, String> params) {
                // Uses the same custom-then-metadata order as links opened through
                // DeepLinkActivity.
                startSectionActivity(context, params);
            }
        };
    }



    /**
     * Replaces the singleton so a prepared instance is used instead of the one getInstance would
     * build.
     */
    static void setInstance(InstalDeepLink installDeepLink) {
        INSTANCE = installDeepLink;
    }

    public void sendEvent(String eventName, Double eventValue) {
        deepLinkServerCallExecutor.sendEvent(eventName, eventValue);
    }

    public interface OnFirstStartListener {

        void onFirstStart();
        void onFirstStartExecuted(DeepLinkRouter route, Map<String, String> params);

    }

}
