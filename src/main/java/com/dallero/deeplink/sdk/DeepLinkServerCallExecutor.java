/*
 * Builds the tracking requests for events, click-ID lookups and click details, each sent to a path
 * on the server base with the API key in the query string. Every request shares common parameters:
 * OS version, package name, SDK user ID, stored click ID and the device identifier pair. These are
 * merged with request-specific extras through a ParamsRetriever handed to ServerCallExecutor.
 * Events use the exponential-backoff call without a listener, while the two lookups pass the
 * ServerCallListener that ClickIdRetriever supplies.
 */
package com.dallero.deeplink.sdk;

import android.os.Build;

import com.dallero.deeplink.sdk.utils.ParamsRetriever;
import com.dallero.deeplink.sdk.utils.ServerCallExecutor;
import com.dallero.deeplink.sdk.utils.ServerCallListener;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkServerCallExecutor {

    private ServerCallExecutor serverCallExecutor;
    private AndroidIdRetriever androidIdRetriever;
    private final String apiKey;
    private SdkPrefs sdkPrefs;

    public DeepLinkServerCallExecutor(ServerCallExecutor serverCallExecutor, AndroidIdRetriever androidIdRetriever, SdkPrefs sdkPrefs) {
        this.serverCallExecutor = serverCallExecutor;
        this.androidIdRetriever = androidIdRetriever;
        // The key is read once here, so every URL uses the value AndroidIdRetriever loaded when it
        // was constructed.
        this.apiKey = androidIdRetriever.getApiKey();
        this.sdkPrefs = sdkPrefs;
    }

    public void sendEvent(String eventName, Double eventValue) {
        String url = server() + "/tracking/events/?public_key=" + apiKey;
        // bodyParams stays empty in every request built here; all the data travels in the URL and
        // the ParamsRetriever.
        HashMap<String, Object> bodyParams = new HashMap<String, Object>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("event_type", eventName);
        // A null value leaves event_value out. For example, sendEvent("install", null) sends only
        // event_type plus the common parameters.
        if (eventValue != null) {
            params.put("event_value", eventValue);
        }
        ParamsRetriever paramsRetriever = getEncryptedParamsRetriever(params);
        serverCallExecutor.executeServerCallExponentialBackoff(url, bodyParams, paramsRetriever);
    }

    private HashMap<String, Object> getEncryptedParams() {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("os_version", Build.VERSION.SDK_INT);
        params.put("package_name", androidIdRetriever.getPackageName());
        params.put("user_sdk_id", sdkPrefs.getAnalyticId());
        // The click ID is read when the parameters are built, so a request built after
        // ClickIdRetriever stores an ID carries it.
        params.put("dl_click_id", sdkPrefs.getDisposableId());

        // The key is gaid or device_id depending on whether the advertising ID was found. The
        // first call here may run the one-time advertising ID lookup.
        params.put(androidIdRetriever.getKey(), androidIdRetriever.getValue());
        return params;
    }

    public void getClickId(String deeplink, ServerCallListener listener) {
        String url = server() + "/tracking/click/?public_key=" + apiKey;
        HashMap<String, Object> bodyParams = new HashMap<String, Object>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("deeplink", deeplink);
        ParamsRetriever paramsRetriever = getEncryptedParamsRetriever(params);
        serverCallExecutor.executeServerCall(url, bodyParams, paramsRetriever, listener);
    }

    public void getDetail(String clickId, ServerCallListener listener) {
        String url = server() + "/tracking/details/?public_key=" + apiKey;
        HashMap<String, Object> bodyParams = new HashMap<String, Object>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("dl_click_id", clickId);
        ParamsRetriever paramsRetriever = getEncryptedParamsRetriever(params);
        serverCallExecutor.executeServerCall(url, bodyParams, paramsRetriever, listener);
    }

    /**
     * Read when each request is built: the system property instal.deeplink.server, for example a
     * tracking server on this machine, replaces the default base.
     */
    private static String server() {
        return System.getProperty("instal.deeplink.server", "https://deeplink-tracker.example");
    }

    /**
     * Parameters are assembled when retrieve runs, not when the request is created, so stored
     * values reflect that moment. Extras are added last and overwrite a common key of the same
     * name; for example, getDetail's dl_click_id replaces the stored one.
     */
    private ParamsRetriever getEncryptedParamsRetriever(final Map<String, Object> extras) {
        return new ParamsRetriever() {
            @Override
            public Map<String, Object> retrieve() {
                HashMap<String, Object> encryptedParams = getEncryptedParams();
                encryptedParams.putAll(extras);
                return encryptedParams;
            }
        };
    }

}
