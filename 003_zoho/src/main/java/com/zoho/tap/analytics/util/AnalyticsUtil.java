/*
 * Reads account metadata from the analytics server over its HTTP API: the list of workspaces, one
 * workspace's catalog, and the data types. Each fetch builds a URL from the tap's server URL and
 * the URL-encoded account id, then opens a GET connection and attaches the tap's access token. It
 * returns the "result" member found inside "response". A reply without that member ends in
 * REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER, and any exception raised along the way is wrapped as
 * ANALYTICS_IMPORT_CONNECTION_ERROR.
 */
package com.zoho.tap.analytics.util;

import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.analytics.AnalyticsServerUtil;
import com.zoho.tap.analytics.AnalyticsTap;
import com.zoho.tap.util.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtil {

    /**
     * Every URL below starts from this prefix, so the account id is encoded only here. For a
     * server URL S and account id "a b", the prefix is S + "/api/a+b".
     */
    private static String getAnalyticsBaseURL(AnalyticsTap analyticsTap, String accountId) throws UnsupportedEncodingException {
        String encodedAccId = URLEncoder.encode(accountId, "UTF-8");
        return analyticsTap.getServerURL() + "/api/" + encodedAccId;
    }

    private static String getWorkspaceSchemaURL(AnalyticsTap analyticsTap, String accountId, String workspace) throws UnsupportedEncodingException {
        // The workspace name is encoded on its own because it becomes a separate path segment, with
        // the form encoding's "+" for a space replaced, so "Sales 2" becomes "Sales%202".
        return getAnalyticsBaseURL(analyticsTap, accountId) + "/" + URLEncoder.encode(workspace, "UTF-8").replace("+", "%20") + "?ZOHO_ACTION=DATABASEMETADATA&ZOHO_METADATA=ZOHO_CATALOG_INFO" +
                "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0";
    }

    /**
     * Uses the same query parameters as the workspace catalog URL, but asks for ZOHO_CATALOG_LIST
     * and has no workspace path segment, so the answer covers the whole account.
     */
    private static String getWorkspacesURL(AnalyticsTap analyticsTap, String accountId) throws UnsupportedEncodingException {
        return getAnalyticsBaseURL(analyticsTap,accountId) + "?ZOHO_ACTION=DATABASEMETADATA&ZOHO_METADATA=ZOHO_CATALOG_LIST&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON" +
                "&ZOHO_API_VERSION=1.0";
    }

    /**
     * Asks for ZOHO_DATATYPES at account level. Its entries are what getAnalyticsDTTypeMap indexes
     * by id.
     */
    private static String getDataTypesURL(AnalyticsTap analyticsTap, String accountId) throws UnsupportedEncodingException {
        return getAnalyticsBaseURL(analyticsTap,accountId) + "?ZOHO_ACTION=DATABASEMETADATA&ZOHO_METADATA=ZOHO_DATATYPES&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON" +
                "&ZOHO_API_VERSION=1.0";
    }

    /**
     * Fetches the catalog info of a workspace; its name is under "tableCat" and its views under "views".
     */
    public static JSONObject getWorkspaceSchema(AnalyticsTap analyticsTap, String accountId, String workspace) throws TapException {
        // Any exception inside the try is wrapped as a connection error. That includes a
        // JSONException when "response" is not an object. Only a readable reply that lacks
        // "response.result" falls through to the throw after the catch.
        try {
            HttpURLConnection connection = HttpUtil.getConnectionInstance(getWorkspaceSchemaURL(analyticsTap, accountId, workspace), "GET", 30000);
            AnalyticsServerUtil.addAnalyticsConnProperty(connection, analyticsTap.getAccessToken());
            JSONObject response = HttpUtil.parseResponse(connection);
            if (response.has("response") && response.getJSONObject("response").has("result")) {
                return response.getJSONObject("response").getJSONObject("result");
            }
        }
        catch (Exception e) {
            throw new TapException(TapError.ANALYTICS_IMPORT_CONNECTION_ERROR, e);
        }
        throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER);
    }

    /**
     * Keeps only views whose tableType is exactly "TABLE" and drops every other view. The filtered
     * array replaces "views" in the same object that getWorkspaceSchema returned, so members such
     * as "tableCat" are kept. A workspace with no tables yields an empty "views" array. A reply
     * with no "views" member raises JSONException.
     */
    public static JSONObject getWorkspaceTables(AnalyticsTap analyticsTap, String accountId, String workspaceName) throws TapException, JSONException {
        JSONObject workspaceSchema = getWorkspaceSchema(analyticsTap, accountId, workspaceName);
        JSONArray workspaceTables = new JSONArray();
        JSONArray existingViews = workspaceSchema.getJSONArray("views");
        for(int i=0; i < existingViews.length(); i++) {
            JSONObject view = existingViews.getJSONObject(i);
            if("TABLE".equals(view.getString("tableType"))) {
                workspaceTables.put(view);
            }
        }
        workspaceSchema.put("views", workspaceTables);
        return workspaceSchema;
    }

    /**
     * Fetches the workspaces of the account; each entry holds the workspace name under "tableCat".
     */
    public static JSONArray getWorkspaces(AnalyticsTap analyticsTap, String accountId) throws TapException {
        // Follows the same pattern as getWorkspaceSchema, except that "result" must be an array
        // here. A non-array result raises JSONException inside the try and is therefore reported
        // as a connection error.
        try {
            HttpURLConnection connection = HttpUtil.getConnectionInstance(getWorkspacesURL(analyticsTap, accountId), "GET", 30000);
            AnalyticsServerUtil.addAnalyticsConnProperty(connection, analyticsTap.getAccessToken());
            JSONObject response = HttpUtil.parseResponse(connection);
            if (response.has("response") && response.getJSONObject("response").has("result")) {
                return response.getJSONObject("response").getJSONArray("result");
            }
        }
        catch (Exception e){
            throw new TapException(TapError.ANALYTICS_IMPORT_CONNECTION_ERROR, e);
        }
        throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER);
    }

    /**
     * Fetches the data types of the account; each entry holds its id under "dataType".
     */
    public static JSONArray getDataTypes(AnalyticsTap analyticsTap, String accountId) throws TapException {
        try {
            getDataTypesURL(analyticsTap, accountId);
            HttpURLConnection connection = HttpUtil.getConnectionInstance(getDataTypesURL(analyticsTap, accountId), "GET", 30000);
            AnalyticsServerUtil.addAnalyticsConnProperty(connection, analyticsTap.getAccessToken());
            JSONObject response = HttpUtil.parseResponse(connection);
            // Only a reply of the form {"response": {"result": [...]}} returns. Every other reply
            // shape ends in one of the two TapException errors.
            if (response.has("response") && response.getJSONObject("response").has("result")) {
                return response.getJSONObject("response").getJSONArray("result");
            }
        }
        catch (Exception e){
            throw new TapException(TapError.ANALYTICS_IMPORT_CONNECTION_ERROR, e);
        }
        throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER);
    }

    /**
     * Indexes the data types by their integer "dataType" id. If two entries share an id, the later
     * one in the array replaces the earlier. An entry without an integer "dataType" raises
     * JSONException.
     */
    public static Map<Integer, JSONObject> getAnalyticsDTTypeMap(AnalyticsTap analyticsTap, String accountId) throws TapException, JSONException {
        Map<Integer, JSONObject> toReturn = new HashMap<>();
        JSONArray dtTypes = AnalyticsUtil.getDataTypes(analyticsTap, accountId);
        for (int i = 0; i < dtTypes.length(); i++) {
            JSONObject dtTypeJSON = dtTypes.getJSONObject(i);
            toReturn.put(dtTypeJSON.getInt("dataType"), dtTypeJSON);
        }
        return toReturn;
    }
}
