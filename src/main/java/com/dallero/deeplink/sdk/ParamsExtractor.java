/*
 * Pulls key/value pairs out of a referrer-style query string, or out of the query of an Intent's
 * data Uri, and can also return that Uri as text. The string path splits on "&" and decodes each
 * entry. It then unpacks only the first "deeplink=" entry, whose value is decoded again and split
 * into pairs. The Intent paths read the Uri that Android has already parsed. Each public method
 * builds a new map, which stays empty when there is nothing to read.
 */
package com.dallero.deeplink.sdk;

import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ParamsExtractor {

    /**
     * Example: "deeplink=section%3Dcategory%26category%3DCategory1" decodes to
     * "deeplink=section=category&category=Category1". Its value splits into "section=category" and
     * "category=Category1", giving {section=category, category=Category1}. A null url gives an
     * empty map.
     */
    public HashMap<String, String> extractParametersFromUrl(String url) {
        HashMap<String, String> map = new HashMap<>();
        if(url != null) {
            // Each entry is decoded after splitting on "&", so an encoded "&" inside the deeplink
            // value stays in it.
            String[] queryParameters = url.split("&");

            final String deeplinkPrefix = "deeplink=";
            for (String encodedParameter : queryParameters) {
                String queryParameter = decode(encodedParameter);
                if (queryParameter.startsWith(deeplinkPrefix)) {
                    // the deeplink value is itself an encoded query string
                    String deeplink = queryParameter.substring(deeplinkPrefix.length());
                    String uriDecoded = decode(deeplink);
                    for (String param : uriDecoded.split("&")) {
                        // Only the first two pieces count, so "a=b=c" splits into [a, b, c] and
                        // stores a -> b.
                        String[] keyValue = param.split("=");
                        // An entry without a value, as in an empty deeplink, is skipped.
                        if (keyValue.length > 1) {
                            map.put(keyValue[0], decode(keyValue[1]));
                        }
                    }
                    // Only the first deeplink entry is read; any later one is ignored.
                    break;
                }
            }

        }
        return map;
    }

    /**
     * Besides percent escapes, URLDecoder turns "+" into a space. UTF-8 is a charset every Java
     * platform must support, so the wrapped exception is not expected.
     */
    private String decode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The intent must be non-null. A missing data Uri gives an empty map.
     */
    public Map<String, String> extractParametersFromIntent(Intent intent) {
        Map<String, String> map = new HashMap<>();
        Uri data = intent.getData();
        if (data != null) {
            // Names come back without duplicates, and getQueryParameter returns the first value of
            // a repeated name.
            for (String parameterName : data.getQueryParameterNames()) {
                map.put(parameterName, data.getQueryParameter(parameterName));
            }
        }
        return map;
    }

    public String extractUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            return uri.toString();
        }
        return null;
    }
}
