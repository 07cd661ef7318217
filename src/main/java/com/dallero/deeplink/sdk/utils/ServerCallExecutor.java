/*
 * Sends a POST to a URL off the main thread, with retries. Each call creates an AsyncTask that
 * copies the plain params and adds a "data" entry holding a JWT signed over the retriever's map.
 * The task then hands the request to the shared SingleServerCallExecutor and sleeps with doubling
 * delays between failed attempts. The outcome travels as a Result to a ServerCallListener on the
 * main thread.
 */
package com.dallero.deeplink.sdk.utils;

import android.os.AsyncTask;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ServerCallExecutor {

    private Logger logger;
    private final String encryptionKey;
    private final int maxAttempts;
    private final int backoffMilliSeconds;
    /**
     * Exclusive bound for the random extra delay; it must be positive because Random.nextInt
     * rejects zero or less.
     */
    private int backOffRandom;

    public ServerCallExecutor(Logger logger, String encryptionKey) {
        // Defaults are 10 attempts, a 2000 ms base delay and a random extra of 0 to 999 ms.
        this(logger, encryptionKey, 10, 2000, 1000);
    }

    public ServerCallExecutor(Logger logger, String encryptionKey, int maxAttempts, int backoffMilliSeconds, int backOffRandom) {
        this.logger = logger;
        this.encryptionKey = encryptionKey;
        this.maxAttempts = maxAttempts;
        this.backoffMilliSeconds = backoffMilliSeconds;
        this.backOffRandom = backOffRandom;
    }

    /**
     * Will use exponential back-off
     */
    public void executeServerCallExponentialBackoff(String url, Map<String, Object> params, ParamsRetriever encryptedParamsRetriever) {


        // Retries up to maxAttempts; the built-in listener only logs, so the caller gets no result
        // back.
        new ServerCallAsyncTask(logger, encryptionKey, url, params, encryptedParamsRetriever, maxAttempts, backoffMilliSeconds, backOffRandom,
                new ServerCallListener() {
                    @Override
                    public void onSuccess(String message) {
                        logger.i("Invoked url " + url + " with parameters " + params);
                    }

                    @Override
                    public void onError(Exception error) {
                        logger.e(error.getMessage());
                    }
                }
        ).execute();

    }

    public void executeServerCall(String url, Map<String, Object> params, ParamsRetriever encryptedParamsRetriever, ServerCallListener listener) {
        // A single attempt, so no backoff sleep ever happens, and a failure goes straight to the
        // caller's listener.
        new ServerCallAsyncTask(logger, encryptionKey, url, params, encryptedParamsRetriever, 1, backoffMilliSeconds, backOffRandom, listener).execute();

    }


    private static class ServerCallAsyncTask extends AsyncTask<Void, Void, Result> {

        private Logger logger;
        private String encryptionKey;
        private final String url;
        private final Map<String, Object> params;
        private final ParamsRetriever encryptedParams;
        private final int maxAttempts;
        private final int backoffMilliSeconds;
        private final int backOffRandom;
        private ServerCallListener listener;

        public ServerCallAsyncTask(Logger logger, String encryptionKey, String url, Map<String, Object> params, ParamsRetriever encryptedParams, int maxAttempts, int backoffMilliSeconds, int backOffRandom, ServerCallListener listener) {
            this.logger = logger;
            this.encryptionKey = encryptionKey;
            this.url = url;
            this.params = params;
            this.encryptedParams = encryptedParams;
            this.maxAttempts = maxAttempts;
            this.backoffMilliSeconds = backoffMilliSeconds;
            this.backOffRandom = backOffRandom;
            this.listener = listener;
        }

        @Override
        protected Result doInBackground(Void... voids) {
            // A null key skips the network entirely and reports an error to the listener instead.
            if (encryptionKey != null) {
                SingleServerCallExecutor singleServerCallExecutor = SingleServerCallExecutor.getSingleton(logger);


                logger.d("Callback URL: " + url);

                // The random part is drawn once and each wait doubles it. With the defaults and a
                // draw of 500, the waits run 2500, 5000, 10000 ms and so on: nine waits totalling
                // 1,277,500 ms when all ten attempts fail.
                long backoff = backoffMilliSeconds + new Random().nextInt(backOffRandom);

                Map<String, Object> requestParams = new HashMap<String, Object>();
                // Copying leaves the caller's map unchanged when "data" is added; a caller's own
                // "data" key gets overwritten.
                requestParams.putAll(params);

                // The key's bytes are Base64-encoded because jjwt treats a String signing key as
                // Base64 text.
                String encodedKey = Base64.encodeToString(encryptionKey.getBytes(), Base64.DEFAULT);
                requestParams.put("data", new ParamsEncryptor().encryptParams(encodedKey, encryptedParams.retrieve()));

                for (int curAttempt = 1; curAttempt <= maxAttempts; curAttempt++) {
                    try {
                        String response = singleServerCallExecutor.executeSingleServerCall(url, requestParams);
                        return new Result(response, null);
                    } catch (Exception e) {
                        logger.w("Error invoking url [" + curAttempt + "/" + maxAttempts + "]: " + e.getMessage(), e);
                        // On the last attempt the error is returned before sleeping, so no wait
                        // follows the final failure.
                        if (curAttempt == maxAttempts) {
                            return new Result(null, "Error invoking url, no more attempts: " + e.getMessage());
                        }
                        backoff = sleepAndIncrementBackoff(backoff);

                    }
                }
                // Reached only when maxAttempts is below 1, so that the loop never runs.
                return new Result(null, "max attempts");
            } else {
                return new Result(null, "Error communicating with the server: Parameter instal_deeplink_secret_key not found in manifest");
            }
        }

        /**
         * An interrupt only ends the wait early; the delay still doubles and the loop keeps
         * retrying.
         */
        private static long sleepAndIncrementBackoff(long backoff) {
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
            }
            return backoff * 2;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result.response != null) {
                listener.onSuccess(result.response);
            } else {
                listener.onError(new RuntimeException(result.errorMessage));
            }

        }
    }

    /**
     * Carries the outcome from the worker thread to onPostExecute; every construction sets exactly
     * one of the two fields.
     */
    public static class Result {
        public final String response;
        public final String errorMessage;

        public Result(String response, String errorMessage) {
            this.response = response;
            this.errorMessage = errorMessage;
        }

    }
}
