package com.dallero.deeplink.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.dallero.deeplink.sdk.demo.WelcomeActivity.WelcomeModel;
import com.dallero.deeplink.sdk.utils.AndroidDebugLogger;
import com.dallero.deeplink.sdk.utils.AndroidLogger;
import com.dallero.deeplink.sdk.utils.JsonParser;
import com.dallero.deeplink.sdk.utils.Logger;
import com.dallero.deeplink.sdk.utils.MetaDataUtils;
import com.dallero.deeplink.sdk.utils.ServerCallExecutor;
import com.dallero.deeplink.sdk.utils.ServerCallListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void referrerParamsInBothEncodings() {
        ParamsExtractor extractor = new ParamsExtractor();
        Map<String, String> expected = Map.of("section", "category", "category", "Category1");
        // Encoded once: section%3Dcategory%26category%3DCategory1 decodes to
        // section=category&category=Category1.
        assertEquals(expected, extractor.extractParametersFromUrl("deeplink=section%3Dcategory%26category%3DCategory1"));
        // Encoded twice: the outer %3D is the deeplink's own =, and %253D decodes first to %3D,
        // then to =.
        assertEquals(expected, extractor.extractParametersFromUrl("deeplink%3Dsection%253Dcategory%2526category%253DCategory1"));
        // Other referrer params ahead of deeplink are ignored.
        assertEquals(expected, extractor.extractParametersFromUrl("utm_source=x&deeplink=section%3Dcategory%26category%3DCategory1"));
        // null and an empty deeplink both give an empty map, not null.
        assertTrue(extractor.extractParametersFromUrl(null).isEmpty());
        assertTrue(extractor.extractParametersFromUrl("deeplink=").isEmpty());
        // A pair without =, such as flag, is dropped and the pairs around it still parse.
        assertEquals(expected, extractor.extractParametersFromUrl("deeplink=section%3Dcategory%26flag%26category%3DCategory1"));
    }

    @Test
    public void clickIdFailuresPassTheLinksOwnParams() {
        Map<String, String> params = Map.of("section", "product");
        // Whether the click call fails or answers text that is not JSON, the callback gets true
        // and the link's own params unchanged.
        assertEquals(List.of(true, params), clickIdParams(params, null));
        assertEquals(List.of(true, params), clickIdParams(params, "not json"));
    }

    /**
     * What ClickIdRetriever hands on when the click call answers that body, or fails for null.
     */
    private List<Object> clickIdParams(Map<String, String> params, final String body) {
        SdkPrefs prefs = new SdkPrefs(host.app);
        // getClickId is overridden so no request is made; it answers at once, inside the call.
        DeepLinkServerCallExecutor server = new DeepLinkServerCallExecutor(null, new AndroidIdRetriever(host.app, null), prefs) {
            @Override
            public void getClickId(String deeplink, ServerCallListener listener) {
                if (body == null) {
                    listener.onError(new IOException("down"));
                } else {
                    listener.onSuccess(body);
                }
            }
        };
        final List<Object> received = new ArrayList<>();
        // received is read right after this call with no settle, so it holds only what is handed
        // on during the call.
        new ClickIdRetriever(server, new JsonParser(), prefs).getOrConvertParams("https://shortlink.example/x", params,
                (newClickId, receivedParams) -> {
                    received.add(newClickId);
                    received.add(receivedParams);
                });
        return received;
    }

    @Test
    public void serverCallsRetryThenReportAndNeedTheSecret() {
        Logger logger = AndroidLogger.create(host.app, "calls", null);
        new ServerCallExecutor(logger, "secret", 3, 10, 1).executeServerCallExponentialBackoff(host.server().url() + "/missing",
                new HashMap<String, Object>(), HashMap::new);
        host.settle();
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("calls")) {
            logged.add(item.msg);
        }
        // Three numbered failures, then a final line once attempts run out.
        assertEquals(List.of("Error invoking url [1/3]: Error 404 executing request", "Error invoking url [2/3]: Error 404 executing request",
                "Error invoking url [3/3]: Error 404 executing request", "Error invoking url, no more attempts: Error 404 executing request"), logged);

        final List<String> errors = new ArrayList<>();
        // A null secret makes the call fail through onError with the manifest key named; onSuccess
        // is not called.
        new ServerCallExecutor(logger, null).executeServerCall(host.server().url() + "/tracking/events/", new HashMap<String, Object>(),
                HashMap::new, new ServerCallListener() {
                    @Override
                    public void onSuccess(String response) {
                        errors.add("sent: " + response);
                    }

                    @Override
                    public void onError(Exception exception) {
                        errors.add(exception.getMessage());
                    }
                });
        host.settle();
        assertEquals(List.of("Error communicating with the server: Parameter instal_deeplink_secret_key not found in manifest"), errors);
    }

    @Test
    public void firstStartIsTrueOnce() {
        assertTrue(new SdkPrefs(host.app).isFirstStart());
        // A fresh SdkPrefs sees the first start already used, so the flag does not live in the
        // object.
        assertFalse(new SdkPrefs(host.app).isFirstStart());
    }

    @Test
    public void metaDataChoosesTheDebugLoggerAndReadsBooleans() {
        Bundle metaData = metaData();
        // With no instal_debug entry the flag reads false and a plain AndroidLogger is chosen.
        assertFalse(MetaDataUtils.getAppBooleanMeta(host.app, "instal_debug", null));
        assertFalse(AndroidLogger.create(host.app, "tag", null) instanceof AndroidDebugLogger);
        // The string TRUE also reads as true.
        metaData.putString("instal_debug", "TRUE");
        assertTrue(MetaDataUtils.getAppBooleanMeta(host.app, "instal_debug", null));
        // A boolean true makes create choose AndroidDebugLogger.
        metaData.putBoolean("instal_debug", true);
        assertTrue(AndroidLogger.create(host.app, "tag", null) instanceof AndroidDebugLogger);
    }

    /**
     * Receiver named in the manifest metadata; it keeps the last referrer in a static field for
     * the test to read.
     */
    public static class Delegate extends BroadcastReceiver {
        static String referrer;

        @Override
        public void onReceive(Context context, Intent intent) {
            referrer = intent.getStringExtra("referrer");
        }
    }

    @Test
    public void referrerReachesTheDelegateAndNeedsAnApiKey() {
        metaData().putString("instal_deeplink_delegate_receiver", Delegate.class.getName());
        // Without the api key the referrer still reaches the delegate, but CampaignService logs
        // the error and the listener gets no params.
        metaData().remove("instal_deeplink_api_key");
        Host.FirstStart listener = new Host.FirstStart();
        InstalDeepLink.getInstance(host.app).onCreateMainActivity(listener);
        host.broadcast(Host.referrer("deeplink=section%3Dproduct%26product%3DProduct1"));
        assertEquals("deeplink=section%3Dproduct%26product%3DProduct1", Delegate.referrer);
        assertNull(listener.params);
        assertEquals("Api key not found in AndroidManifest.xml", ShadowLog.getLogsForTag(CampaignService.class.getName()).get(0).msg);
    }

    @Test
    public void welcomeModelSurvivesAParcel() {
        WelcomeModel model = new WelcomeModel();
        model.step = 1;
        model.progressVisible = true;
        model.firstStart = true;
        model.params.put("section", "category");
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds the parcel; without it createFromParcel would start reading after the written
        // data.
        parcel.setDataPosition(0);
        WelcomeModel copy = WelcomeModel.CREATOR.createFromParcel(parcel);
        // linkValid was never set and comes back false.
        assertEquals(List.of(1, true, false, true, model.params),
                List.of(copy.step, copy.progressVisible, copy.linkValid, copy.firstStart, copy.params));
    }

    private Bundle metaData() {
        // The shadow's live package info, so edits to this bundle reach later metadata reads.
        return shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
    }
}
