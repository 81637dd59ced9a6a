/*
 * Generic HTTP helpers without auth headers: they build connections with timeouts, optional
 * headers and an optional UTF-8 body, and read 2xx bodies as JSON. Error statuses become an
 * IOException from parseResponse or a TapException from getApiResponse. Connections come from
 * getConnectionInstance or getHttpURLConnection, and one of the two readers then sends the request
 * and consumes the response.
 */
package com.zoho.tap.util;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    public static HttpURLConnection getConnectionInstance(String hostUrl, String httpMethod, int requestTimeout) throws IOException {
        HttpURLConnection toReturn = (HttpURLConnection) new URL(hostUrl).openConnection();
        toReturn.setRequestMethod(httpMethod);
        toReturn.setConnectTimeout(requestTimeout);
        toReturn.setReadTimeout(requestTimeout);
        toReturn.setDoOutput(true);
        return toReturn;
    }


    /**
     * On a status outside 2xx it logs the status and URL first, then throws an IOException
     * carrying the error body, or just the status when there is no body.
     */
    public static JSONObject parseResponse(HttpURLConnection connection) throws IOException, JSONException {
        int responseCode = connection.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            try (InputStream inputStream = connection.getInputStream()){
                return new JSONObject(IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }

        } else {
            DPIOUtil.logError("ERROR : ResponseCode : "+ responseCode + " URL : " + connection.getURL().toString());
            try (InputStream inputStream = connection.getErrorStream()){
                throw new IOException(inputStream == null ? "ResponseCode : " + responseCode : IOUtils.toString(inputStream, StandardCharsets.UTF_8));
            }
        }
    }

    public static void setConnectionTimeOut(HttpURLConnection connection) {
        // 10 minutes
        connection.setReadTimeout(600000);
        // Connect timeout of 60000 ms, which is one minute.
        connection.setConnectTimeout(60000);
    }

    public static HttpURLConnection getHttpURLConnection(String url, String requestMethod, Map<String, String> requestProperty) throws IOException {
        return getHttpURLConnection(url, requestMethod, requestProperty, null);
    }

    public static HttpURLConnection getHttpURLConnection(String url, String requestMethod, Map<String, String> requestProperty, String body) throws IOException {
        DPIOUtil.logError("Url : " + url + "   Request Method : " + requestMethod);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(requestMethod);
        setConnectionTimeOut(connection);
        // Headers are applied before the body is written, because opening the output stream sends
        // the request. A null map throws NullPointerException.
        requestProperty.forEach(connection::setRequestProperty);
        connection.setDoOutput(true);
        // With a body the request is already sent on return. Without one it is sent later, when
        // the response is read.
        if (body != null) {
            try (OutputStream outputStream = connection.getOutputStream()){
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                outputStream.write(input, 0, input.length);
            }
        }
        return connection;
    }

    public static JSONObject getApiResponse(HttpURLConnection connection) throws IOException, JSONException, TapException {
        int responseCode = connection.getResponseCode();
        // Integer division keeps every 2xx code: 204 / 100 is 2 and is accepted, while 302 / 100
        // is 3 and is an error.
        if ( responseCode / 100 != 2) {
            String errorStr;
            try (InputStream errorStream = connection.getErrorStream()) {
                errorStr = errorStream == null ? "" : IOUtils.toString(errorStream, StandardCharsets.UTF_8);
            }
            DPIOUtil.logError("ERROR : " + errorStr);
            // The error body is parsed as JSON, so a non-JSON error body raises JSONException
            // instead of the TapException. An empty body gives an empty detail object.
            throw new TapException(TapError.INVALID_CONFIG_PASSED, errorStr.isEmpty() ? new JSONObject() : new JSONObject(errorStr));
        } else {
            try (InputStream inputStream = connection.getInputStream()) {
                String response = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                DPIOUtil.logError(response);
                // An empty success body yields an empty JSONObject instead of a parse error. The
                // response is logged through the error log before parsing.
                return response.isEmpty() ? new JSONObject() : new JSONObject(response);
            }
        }
    }
}
