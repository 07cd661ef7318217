/*
 * Supplies the map that is signed into a request's data field; it is called on the worker thread.
 */
package com.dallero.deeplink.sdk.utils;

import java.util.Map;

public interface ParamsRetriever {

    Map<String, Object> retrieve();

}
