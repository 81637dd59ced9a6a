/*
 * Static helpers for calling HTTP APIs through HttpURLConnection. getHttpURLConnection sets up a
 * request with the shared timeouts, the given headers and an optional UTF-8 body. The caller then
 * passes the connection to getApiResponse, which turns a 2xx body into a JSONObject and throws
 * TapException for any other status, or to getSuccessOrFailureResponse, which returns the raw body
 * in either case.
 */
package com.zoho.target.util;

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

public class APIUtil {
    /**
     * Used by getHttpURLConnection for every connection: reads may block up to 600,000 ms and
     * connecting may take up to 60,000 ms before failing with a timeout.
     */
    public static void setConnectionTimeOut(HttpURLConnection connection ){
        connection.setReadTimeout(10 * 60 * 1000); // 10 minutes
        connection.setConnectTimeout(60000);
    }

    public static JSONObject getSkippedJsonResultObj() throws JSONException {
        return new JSONObject("{\"code\":1,\"status_code\":1}");
    }

    /**
     * The method, timeouts and headers are set before getOutputStream because HttpURLConnection
     * rejects them once connected. The header map must be non-null. With a null body nothing is
     * written, and the request goes out when the response is first read.
     */
    public static HttpURLConnection getHttpURLConnection (String url, String requestMethod, Map<String, String> requestProperty, String body) throws IOException {
        DPIOUtil.logError("Url : "+url+"   Request Method : "+requestMethod);
        URL urlObject = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
        connection.setRequestMethod(requestMethod);
        setConnectionTimeOut(connection);
        requestProperty.forEach(connection::setRequestProperty);
        connection.setDoOutput(true);
        if (body != null) {
            try (OutputStream outputStream = connection.getOutputStream()) {
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                outputStream.write(input);
            }
        }
        return connection;
    }

    public static HttpURLConnection getHttpURLConnection (String url, String requestMethod, Map<String, String> requestProperty) throws IOException {
        return getHttpURLConnection(url, requestMethod,requestProperty,null);
    }

    public static JSONObject getApiResponse (HttpURLConnection connection) throws IOException, JSONException, TapException {
        int responseCode = connection.getResponseCode();
        // Success means the hundreds digit is 2: 201/100 = 2, but 404/100 = 4. On failure, a JSON
        // error body is carried in the TapException, and a non-JSON one ends in JSONException.
        if ((responseCode/100) != 2) {
            try(InputStream errorStream = connection.getErrorStream()){
                // getErrorStream can return null when there is no error body; try-with-resources
                // skips closing a null resource.
                String errorStr = errorStream == null ? "" : IOUtils.toString( errorStream, StandardCharsets.UTF_8 );
                DPIOUtil.logError("ERROR : " + errorStr);
                throw new TapException(TapError.INVALID_CONFIG_PASSED, errorStr.isEmpty() ? new JSONObject() : new JSONObject(errorStr));
            }
        }
        try(InputStream inputStream = connection.getInputStream()){
            String response = IOUtils.toString( inputStream, StandardCharsets.UTF_8 );
            DPIOUtil.logError(response);
            // An empty 2xx body gives an empty JSONObject rather than a parse error.
            return response.isEmpty() ? new JSONObject() : new JSONObject(response);
        }
    }

    /**
     * Never throws on status. Returns the response body for 2xx and the error-stream body
     * otherwise, "" when there is none.
     */
    public static String getSuccessOrFailureResponse(HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        if ((responseCode/100) == 2) {
            try(InputStream inputStream = connection.getInputStream()){
                return IOUtils.toString( inputStream, StandardCharsets.UTF_8 );
            }
        } else {
            try(InputStream errorStream = connection.getErrorStream()){
                return errorStream == null ? "" : IOUtils.toString( errorStream, StandardCharsets.UTF_8 );
            }
        }
    }
}
