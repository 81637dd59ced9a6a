/*
 * Static helpers for HTTP calls to the CRM API: they set timeouts, turn a response into a
 * JSONObject or an exception, and build a bulk-write field mapping from a CSV header row. There
 * are two response paths. processConnectionAndReturnResult takes the code and timings from its
 * caller, emits a duration metric and throws TargetException. getResponseObj reads the code itself
 * and throws TapException. On both paths a 2xx response with an empty body becomes an empty
 * JSONObject.
 */
package com.zoho.target.crm;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.util.TargetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZOHOCRMAPIUtil {

    /**
     * Read timeout is 10 minutes (600000 ms) and connect timeout is 1 minute (60000 ms).
     * HttpURLConnection only honours these if they are set before the connection is opened.
     */
    static void setConnectionTimeOut(HttpURLConnection connection) {
        connection.setReadTimeout(10 * 60 * 1000); //10 mins
        connection.setConnectTimeout(60 * 1000); //1 min
    }

    /**
     * A result with every count at zero, for a write that sent nothing.
     */
    static JSONObject getSkippedJsonResultObj() throws JSONException {
        JSONObject toRet = new JSONObject();
        toRet.put("added_count", 0);
        toRet.put("skipped_count", 0);
        toRet.put("updated_count", 0);
        toRet.put("total_count", 0);
        return toRet;
    }

    /**
     * Integer division groups status codes by class, so 201 / 100 = 2 passes and 404 / 100 = 4
     * fails. The duration is reported in whole seconds, truncated, so 2500 ms becomes 2. The
     * status label is lowercase on both branches. On failure the error body and status code are
     * logged and carried in the exception, and the success body is never read.
     */
    static JSONObject processConnectionAndReturnResult(HttpURLConnection connection, int responseCode, long requestStartTime, long requestEndTime, String jobType) throws TargetException, IOException, JSONException {
        if ((responseCode / 100) != 2) {
            TargetUtil.emitTimerMetric("http_request_duration", (requestEndTime - requestStartTime) / 1000L, jobType, null, responseCode, "FAILED".toLowerCase());
            JSONObject reponse = new JSONObject();
            reponse.put("response", getHttpErrorResponseAsString(connection));
            reponse.put("status_code", responseCode);
            DPIOUtil.logError("ERROR : " + reponse);
            throw new TargetException(TargetError.CRM_BULK_WRITE_FAILED, reponse);
        } else {
            TargetUtil.emitTimerMetric("http_request_duration", (requestEndTime - requestStartTime) / 1000L, jobType, null, responseCode, "succeeded");
        }
        try (InputStream reponseInputStream = connection.getInputStream()) {
            String response = IOUtils.toString(reponseInputStream);
            return response.isEmpty() ? new JSONObject() : new JSONObject(response);
        }
    }

    /**
     * Returns "" when the connection has no error stream. Otherwise each line is appended with
     * "\n", so any original CRLF endings come back as LF and a trailing newline is always added.
     */
    static String getHttpErrorResponseAsString(HttpURLConnection conn) throws IOException {
        if (conn.getErrorStream() == null) {
            return "";
        }
        InputStream responseStream = new BufferedInputStream(conn.getErrorStream());
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream))) {
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Non-2xx responses become TapException INVALID_CONFIG_PASSED, with the error body parsed as
     * JSON. An empty or missing body gives an empty object, and a body that is not a JSON object
     * makes the JSONObject constructor throw JSONException instead.
     */
    static JSONObject getResponseObj(HttpURLConnection connection) throws IOException, TapException, JSONException {
        int responseCode = connection.getResponseCode();
        if ((responseCode / 100) != 2) {
            String errorStr;
            try (InputStream errorStream = connection.getErrorStream()) {
                errorStr = errorStream == null ? "" : IOUtils.toString(errorStream);
            }
            DPIOUtil.logError("ERROR : " + errorStr);
            throw new TapException(TapError.INVALID_CONFIG_PASSED, errorStr.isEmpty() ? new JSONObject() : new JSONObject(errorStr));
        }
        try (InputStream inputStream = connection.getInputStream()) {
            String response = IOUtils.toString(inputStream);
            return response.isEmpty() ? new JSONObject() : new JSONObject(response);
        }
    }

    /**
     * Each header, except "Layout", becomes {api_name, index}, where index is the zero-based
     * column position from the header map. When a lookup value matches the header, e.g.
     * "Account_Name.id", it is split on the first dot into api_name "Account_Name" and find_by
     * "id". The parser reads only the first record, and closing it also closes the reader and the
     * caller's stream.
     */
    public static JSONArray getFieldMappingObject(InputStream inputStream, JSONObject lookup) throws TargetException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

             CSVParser parser = new CSVParser(reader, CSVFormat.DEFAULT.withFirstRecordAsHeader())) {

            Map<String, Integer> headerMap = parser.getHeaderMap();
            JSONArray fieldMappingArray = new JSONArray();
            headerMap.forEach((key, value) -> {
                try {
                    if (!key.equals("Layout")) {
                        JSONObject fieldMappingObj = new JSONObject();
                        if (isColumnHeaderIsLookupField(key, lookup)) {
                            fieldMappingObj.put("api_name", key.split("\\.")[0]);
                            fieldMappingObj.put("find_by", key.split("\\.")[1]);
                        } else {
                            fieldMappingObj.put("api_name", key);
                        }
                        fieldMappingObj.put("index", value);
                        fieldMappingArray.put(fieldMappingObj);
                    }
                } catch (JSONException e) {
                    // The lambda cannot throw a checked JSONException, so it is wrapped here and
                    // unwrapped into a TargetException by the catch below. That catch also handles
                    // any other RuntimeException, such as the split index error from a matched
                    // header with no dot.
                    throw new RuntimeException(e);
                }
            });

            return fieldMappingArray;
        } catch (IOException | RuntimeException e) {
            throw new TargetException(TargetError.CRM_BULK_WRITE_FAILED, e);
        }
    }


    public static boolean isColumnHeaderIsLookupField(String columnHeader, JSONObject lookup) throws JSONException {
        JSONArray lookUpKeyArray = lookup.names();
        // names() gives null for an empty object
        if (lookUpKeyArray == null) {
            return false;
        }
        for (int i = 0; i < lookUpKeyArray.length(); i++) {
            // Matching is against the lookup object's values, not its keys, and ignores case over
            // the whole header string.
            if (lookup.getString(lookUpKeyArray.getString(i)).equalsIgnoreCase(columnHeader)) {
                return true;
            }
        }
        return false;
    }

}
