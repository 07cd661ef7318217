/*
 * Receives a server call's outcome; AsyncTask invokes both methods on the main thread.
 */
package com.dallero.deeplink.sdk.utils;

public interface ServerCallListener {

    void onSuccess(String response);

    void onError(Exception exception);
}
