/*
 * Turns incoming link parameters into a final parameter map and a click ID. The click ID is stored
 * through SdkPrefs.setDisposableId so that later tracking requests carry it. A dl_click_id already
 * present in a link is stored as is; otherwise, and for every referrer that has one, a server call
 * through DeepLinkServerCallExecutor supplies the values. Server or parse errors fall back to the
 * incoming params. The listener's newClickId flag is true whenever a server call was made.
 */
package com.dallero.deeplink.sdk;

import com.dallero.deeplink.sdk.utils.JsonParser;
import com.dallero.deeplink.sdk.utils.ServerCallListener;

import java.util.Map;

import org.json.JSONException;

public class ClickIdRetriever {

    private static final String DL_CLICK_ID = "dl_click_id";

    private DeepLinkServerCallExecutor serverCallExecutor;
    private JsonParser jsonParser;
    private SdkPrefs sdkPrefs;

    public ClickIdRetriever(DeepLinkServerCallExecutor serverCallExecutor, JsonParser jsonParser, SdkPrefs sdkPrefs) {
        this.serverCallExecutor = serverCallExecutor;
        this.jsonParser = jsonParser;
        this.sdkPrefs = sdkPrefs;
    }

    public void getOrConvertParams(String deeplink, final Map<String, String> params, final ParamsReceivedListener listener) {
        // When the link already carries a click ID, no request is sent and newClickId is false, so
        // InstalDeepLink reports open-deep-link.
        if (params.containsKey(DL_CLICK_ID)) {
            sdkPrefs.setDisposableId(params.get(DL_CLICK_ID));
            listener.onParamsReceived(false, params);
        } else {
            // The response body is read for dl_click_id and a params object. For example, a body
            // with dl_click_id c1 and params {section: news} stores c1 and routes with section
            // news.
            serverCallExecutor.getClickId(deeplink, new ServerCallListener() {
                @Override
                public void onSuccess(String body) {
                    try {
                        Map<String, Object> objectMap = jsonParser.parse(body);
                        String dlClickId = (String) objectMap.get(DL_CLICK_ID);
                        // Stores whatever came back, which is null if the body has no dl_click_id.
                        sdkPrefs.setDisposableId(dlClickId);
                        listener.onParamsReceived(true, (Map<String, String>) objectMap.get("params"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onParamsReceived(true, params);
                    }
                }

                @Override
                public void onError(Exception e) {
                    listener.onParamsReceived(true, params);
                }
            });
        }
    }

    /**
     * When the referrer has no dl_click_id, nothing is stored or requested and its own params are
     * passed on with newClickId false.
     */
    public void getOrConvertReferrerParams(final Map<String, String> params, final ParamsReceivedListener listener) {
        String dlClickId = params.get(DL_CLICK_ID);
        if (dlClickId != null) {
            // Stored before the details request, so the ID is kept even if that request fails.
            sdkPrefs.setDisposableId(params.get(DL_CLICK_ID));
            serverCallExecutor.getDetail(dlClickId, new ServerCallListener() {
                @Override
                public void onSuccess(String body) {
                    try {
                        Map<String, Object> objectMap = jsonParser.parse(body);
                        listener.onParamsReceived(true, (Map<String, String>) objectMap.get("params"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onParamsReceived(true, params);
                    }
                }

                @Override
                public void onError(Exception e) {
                    listener.onParamsReceived(true, params);
                }
            });
        } else {
            listener.onParamsReceived(false, params);
        }
    }

    /**
     * newClickId is true when a server lookup was attempted and false when the params were passed
     * on as received.
     */
    public interface ParamsReceivedListener {

        void onParamsReceived(boolean newClickId, Map<String, String> params);

    }

}
