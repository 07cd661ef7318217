/*
 * Performs one blocking HTTP POST of a JSON body and returns the response text. A single shared
 * instance is created lazily and keeps the logger passed on first use. Any status other than 200
 * throws IOException, which the retry loop in ServerCallExecutor counts as a failed attempt.
 */
package com.dallero.deeplink.sdk.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class SingleServerCallExecutor {

    private static SingleServerCallExecutor serverCallExecutor;

    /**
     * Once the instance exists, the logger passed on later calls is ignored.
     */
    public static SingleServerCallExecutor getSingleton(Logger logger) {
        if (serverCallExecutor == null) {
            serverCallExecutor = new SingleServerCallExecutor(logger);
        }
        return serverCallExecutor;
    }

    protected SingleServerCallExecutor(Logger logger) {
        this.logger = logger;
    }

    private Logger logger;


    public String executeSingleServerCall(String url, Map<String, Object> params) throws IOException {

        // Serialized before connecting so that the byte count is known for Content-Length.
        byte[] postData = createPostData(params);

        logger.d("Invoking url " + url + " with parameters " + params);

        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();

        try {

            httpURLConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));


            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            httpURLConnection.setDoOutput(true);
            // Writing the body and then asking for the response code sends the request and blocks
            // until the server answers.
            httpURLConnection.getOutputStream().write(postData);

            int status = httpURLConnection.getResponseCode();
            if(status == HttpURLConnection.HTTP_OK){
                return readInputStreamToString(httpURLConnection);
            }else{
                // Only 200 counts as success; for example, a 201 or 204 still throws.
                throw new IOException("Error "+status+" executing request");
            }

        } finally {
            // Runs on success and on failure, releasing the connection after the body is read or
            // the error is thrown.
            httpURLConnection.disconnect();
        }
    }

    private byte[] createPostData(Map<String, Object> params) throws UnsupportedEncodingException {
        JSONObject jsonObject = new JSONObject(params);
        String postDataString = jsonObject.toString();
        return postDataString.getBytes("UTF-8");
    }

    private String readInputStreamToString(HttpURLConnection httpURLConnection) throws IOException {
        String result = null;
        StringBuilder sb = new StringBuilder();
        InputStream is = null;

        try {
            is = new BufferedInputStream(httpURLConnection.getInputStream());
            // Bytes are decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            // readLine drops line breaks, so a body "a\nb" comes back as "ab".
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            result = sb.toString();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return result;
    }
}
