/*
 * Wraps the HTTP calls a connector makes to a workspace-scoped REST API: uploading files,
 * recording batches, states and audit results, reading dataset, audit and column-model JSON,
 * downloading exports, and posting log files. Each instance keeps one portal name, one access
 * token and one server URL, and every request URL and Authorization header is built from them.
 * basePath is derived once in the constructor from the server URL and portal name; the two timeout
 * fields are read at each call. uploadFile returns an upload id, the kind of value that
 * mapDataSourceAuditBatch, addConnectionCatalog and addDSExportAuditResult take. Many failures
 * surface as TargetException or TapException, often carrying a JSON of the HTTP status and
 * response body.
 */
package com.zoho.dataprep.client;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.tap.dataprep.util.DiscoverDataPrepSchema;
import com.zoho.tap.util.DataprepServerConnector;
import com.zoho.tap.util.TapUtil;
import com.zoho.taptarget.storage.ZDTTStorage;
import com.zoho.target.util.TargetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request below opens its own connection or client, and none of them is kept between calls.
 */
public class DataprepRestClient implements DataprepClient {

    /**
     * Only the sync upload path logs through this logger, at WARNING, when it falls back or when
     * polling fails.
     */
    private static final Logger LOGGER = Logger.getLogger(DataprepRestClient.class.getName());

    /**
     * Milliseconds. On the connections this class opens itself it is set only as the read timeout,
     * with no connect timeout set here; it is also passed to DataprepServerConnector for the calls
     * that go through that class.
     */
    private int httpConnectionTimeout = 30000;
    /**
     * Milliseconds. The direct multipart upload uses it as both connect and socket timeout, and
     * downloadFile passes it to DataprepServerConnector.
     */
    private int uploadDownloadTimeout = 120000;

    private String portalName;
    private String oAuthAccessToken;
    /**
     * Computed once in the constructor. Nothing changes serverURL or portalName afterwards, so it
     * always equals what getBasePath() returns.
     */
    private String basePath;
    private String serverURL;

    /**
     * The token is sent as given on every request, and no refresh happens in this class.
     */
    public DataprepRestClient(String portalName, String oAuthAccessToken, String serverURL) {
        this.portalName = portalName;
        this.oAuthAccessToken = oAuthAccessToken;
        this.serverURL = serverURL;
        // Must come after the two assignments above, because getBasePath reads serverURL and
        // portalName; moved earlier, it would build a path containing "null".
        this.basePath = getBasePath();
    }

    /**
     * Both paths return an upload id: the sync path reads it from the x-uploadid response header,
     * while the direct path reads upload.id from the JSON body.
     */
    @Override
    public String uploadFile(ZDTTStorage zdttStorage, boolean useSync, String serviceNameForSync, String uploadPathForSync) throws TargetException {
        // When sync is requested, any exception from the sync upload, runtime ones included, is
        // logged and the file is then uploaded directly; a failed poll only logs. The fallback calls
        // zdttStorage.getInputStream() a second time, so the storage must hand out a stream that
        // starts from the beginning on each call.
        if (useSync) {
            try {
                return uploadFileToZohoSync(zdttStorage, serviceNameForSync, uploadPathForSync);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Upload Exception : ", e);
                return uploadFileToDataPrep(zdttStorage);
            }
        } else {
            return uploadFileToDataPrep(zdttStorage);
        }
    }

    /**
     * Marks a batch as the last one with a PUT whose only payload is the input_data query
     * parameter; no request body is written.
     */
    @Override
    public void updateBatchAsLastBatch(String datasourceBatchId) throws TargetException {
        URL url = null;
        JSONObject inputData = new JSONObject();
        try {
            // Produces {"datasourcebatch":{"is_last_batch":true}}, which is URL-encoded into the
            // query string below.
            inputData.put("datasourcebatch", new JSONObject().put("is_last_batch", true));
        } catch (JSONException e) {
            throw new TargetException(TargetError.LAST_BATCH_REQUEST_ERROR, e);
        }
        HttpsURLConnection httpConn;
        try {
            // The one-argument URLEncoder.encode uses the platform default charset, unlike the
            // "UTF-8" overload used elsewhere in this class.
            url = new URL(basePath + TargetUtil.getPluralName("datasourcebatch") + "/" + datasourceBatchId + "?input_data=" + URLEncoder.encode(inputData.toString()));
            httpConn = null;
        } catch (MalformedURLException e) {
            throw new TargetException(TargetError.LAST_BATCH_MALFORMED_URL, e);
        }
        try {
            httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("PUT");
            TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
            // Only 200 counts as success here; 201 or 204 would throw, whereas several other
            // methods accept any 2xx.
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                JSONObject reponse = new JSONObject();
                // The error stream may be absent, in which case the stored response is an empty
                // string rather than null.
                reponse.put("response", getHttpErrorResponseAsString(httpConn));
                reponse.put("status_code", status);
                throw new TargetException(TargetError.SOURCE_AUDIT_STATE_SERVER_ERROR, reponse);
            }
        } catch (JSONException e) {
            throw new TargetException(TargetError.LAST_BATCH_REQUEST_ERROR, e);
        } catch (IOException e) {
            throw new TargetException(TargetError.LAST_BATCH_REQUEST_ERROR, e);
        }
    }

    /**
     * Registers a batch on a datasource audit and returns the new batch id. Connection and parse
     * failures propagate as raw exceptions instead of being wrapped in a TargetException.
     */
    @Override
    public Long mapDataSourceAuditBatch(Long dsaId, String uploadId, Long rdsId, int batchIndex, boolean isLastBatch) throws Exception {
        URL url = null;
        url = new URL(basePath + TargetUtil.getPluralName("datasourceaudit") + "/" + dsaId + "/add_batch");
        HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoInput(true);
        httpConn.setDoOutput(true);
        httpConn.setReadTimeout(httpConnectionTimeout);
        httpConn.setRequestMethod("POST");
        TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
        JSONObject inputData = new JSONObject();
        inputData.put("upload_id", uploadId);
        inputData.put("rawdataset", rdsId);
        inputData.put("index", batchIndex);
        inputData.put("is_last_batch", isLastBatch);
        if (inputData != null && inputData.length() > 0) {
            String urlParameters = "input_data=" + inputData.toString();
            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            // Content-Length is the UTF-8 byte count, not the character count, so a value
            // containing "é" adds two bytes for that one character.
            httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                wr.write(postData);
            }
        }
        int status = httpConn.getResponseCode();
        // Accepts 200 through 206 only; for example, 207 or any 3xx goes to the IOException below.
        if(status >= 200 && status <= 206) {
            String response = getHttpResponseAsString(httpConn);
            // For a body of {"datasourcebatch":{"id":123}}, String.valueOf gives "123" and
            // Long.valueOf returns 123. A non-numeric id would throw NumberFormatException, which
            // is not caught here.
            String datasourceAuditBatchId = String.valueOf(new JSONObject(response).getJSONObject("datasourcebatch").get("id"));
            httpConn.disconnect();
            return Long.valueOf(datasourceAuditBatchId);
        } else {
            // The error body is not read here, so only the status number reaches the caller.
            throw new IOException("Server returned non-OK status: " + status);
        }
    }

    /**
     * Posts a state JSON to a datasource audit and emits a timing metric labelled
     * datasource_state, one for a success and one for a failure.
     */
    @Override
    public void mapDataSourceAuditStateJson(Long dsaId, JSONObject stateJson) throws TargetException {
        URL url;
        HttpsURLConnection httpConn;
        try {
            // getBasePath() yields the same string as the basePath field, so these methods and
            // those using the field hit the same root.
            url = new URL(getBasePath() + TargetUtil.getPluralName("datasourceaudit") + "/" + dsaId + "/add_state");
            httpConn = null;
        } catch (MalformedURLException e) {
            throw new TargetException(TargetError.SOURCE_AUDIT_STATE_MALFORMED_URL, e);
        }
        try {
            httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("POST");
            JSONObject inputData = new JSONObject();
            // The state is escaped twice: once by escapeJson and once more when inputData is
            // serialized. For example, {"a":1} becomes {\"a\":1} and is then sent as
            // {"state":"{\\\"a\\\":1}"}, which the server has to unescape twice.
            inputData.put("state", StringEscapeUtils.escapeJson(stateJson.toString()));
            TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
            if (inputData != null && inputData.length() > 0) {
                // Here the whole JSON is URL-encoded with UTF-8 before going into the form body,
                // so characters such as & or = in the state cannot split the parameter.
                String urlParameters = "input_data=" + URLEncoder.encode(inputData.toString(), "UTF-8");
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(postData);
                }
            }
            // The body is already written at this point, so the measured time covers only the wait
            // for the response status.
            Long requestStartTime = System.currentTimeMillis();
            int status = httpConn.getResponseCode();
            Long requestEndTime = System.currentTimeMillis();
            // Integer division keeps the hundreds digit, so any status from 200 to 299 passes; 204
            // gives 2 and passes, 302 gives 3 and fails.
            if (status / 100 != 2) {
                // The duration is in whole seconds by long division: 1999 ms reports 1 and 999 ms
                // reports 0.
                TargetUtil.emitTimerMetric("http_request_duration", ((requestEndTime - requestStartTime) / 1000), "datasource_state", null, status, "FAILED".toLowerCase());
                JSONObject reponse = new JSONObject();
                reponse.put("response", getHttpErrorResponseAsString(httpConn));
                reponse.put("status_code", status);
                throw new TargetException(TargetError.SOURCE_AUDIT_STATE_SERVER_ERROR, reponse);
            }

            TargetUtil.emitTimerMetric("http_request_duration", ((requestEndTime - requestStartTime) / 1000), "datasource_state", null, status, "succeeded");

        } catch (JSONException e) {
            throw new TargetException(TargetError.SOURCE_AUDIT_STATE_REQUEST_ERROR, e);
        } catch (IOException e) {
            throw new TargetException(TargetError.SOURCE_AUDIT_STATE_REQUEST_ERROR, e);
        }
    }

    /**
     * Fetches one dataset export audit and returns only the inner "datasetexportaudit" object, not
     * the whole response.
     */
    @Override
    public JSONObject getDatasetExportAuditBean(Long datasetexportAuditId) throws TapException {
        try {
            String url = getBasePath() + TapUtil.getPluralName("datasetexportaudit") + "/" + datasetexportAuditId;
            HttpURLConnection connection = DataprepServerConnector.requestToServer(url, null, oAuthAccessToken, "GET", "datasetexportaudit", httpConnectionTimeout);
            String response = DataprepServerConnector.getHttpResponseAsString(connection);
            return new JSONObject(response).getJSONObject("datasetexportaudit");
        } catch (TapException e) {
            // Error codes are compared rather than the error objects themselves. A connection
            // failure is re-raised as a fetch failure that wraps the original, and any other
            // TapException passes through unchanged.
            if (e.getTapError().getErrorCode() == TapError.SERVER_CONNECT_FAILED.getErrorCode()) {
                throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER, e);
            } else {
                throw e;
            }
        } catch (JSONException e) {
            throw new TapException(TapError.RESPONSE_STRING_NOT_IN_JSON_FORMAT, e);
        }
    }

    /**
     * Unlike the calls above, success is decided by the response_status.status field of the body.
     * A missing field throws JSONException, which propagates through the throws clause.
     */
    @Override
    public JSONObject getDataSetResponse(long datasetId) throws Exception {
        // With datasetId 7, this becomes the base path plus "datasets/7".
        String dataSetURL = getBasePath() + getPluralEntityName("dataset") + "/" + datasetId;
        HttpURLConnection connection = DataprepServerConnector.getConnectionInstance(dataSetURL, "GET", oAuthAccessToken, httpConnectionTimeout);
        JSONObject response = DataprepServerConnector.parseResponse(connection);
        // The comparison ignores case, so "success" and "Success" also count as success.
        if ("SUCCESS".equalsIgnoreCase(response.getJSONObject("response_status").getString("status"))) {
            return response.getJSONObject("dataset");
        } else {
            throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER);
        }
    }

    /**
     * Asks for the newest audit of one dataset whose execution_status is 1, and returns it as the
     * first element of the datasetaudits array.
     */
    @Override
    public JSONObject getLatestDataSetAudit(long datasetId) throws Exception {
        StringBuilder dataSetAuditURL = new StringBuilder(getBasePath());
        dataSetAuditURL.append(getPluralEntityName("datasetaudit"));
        dataSetAuditURL.append("?");
        JSONObject inputJSON = new JSONObject();
        JSONObject listInfo = new JSONObject();
        JSONObject searchCriteria = new JSONObject();
        // The execution_status condition is nested under children of the dataset.id condition, and
        // both use logical_operator AND.
        searchCriteria.put("field", "dataset.id");
        searchCriteria.put("value", datasetId);
        searchCriteria.put("condition", "eq");
        searchCriteria.put("logical_operator", "AND");
        JSONObject dataSetChildCriteria = new JSONObject();
        dataSetChildCriteria.put("field", "execution_status");
        dataSetChildCriteria.put("value", 1);
        dataSetChildCriteria.put("condition", "eq");
        dataSetChildCriteria.put("logical_operator", "AND");
        JSONArray children = new JSONArray();
        children.put(dataSetChildCriteria);
        searchCriteria.put("children", children);
        listInfo.put("search_criteria", searchCriteria);
        // Sorting created_time in descending order with row_count 1 limits the result to the most
        // recently created matching audit.
        listInfo.put("sort_field", "created_time");
        listInfo.put("sort_order", "desc");
        listInfo.put("row_count", 1);
        inputJSON.put("list_info", listInfo);
        dataSetAuditURL.append("input_data").append("=");
        dataSetAuditURL.append(URLEncoder.encode(inputJSON.toString(), "UTF-8"));
        HttpURLConnection connection = DataprepServerConnector.getConnectionInstance(dataSetAuditURL.toString(), "GET", oAuthAccessToken, httpConnectionTimeout);
        JSONObject response = DataprepServerConnector.parseResponse(connection);
        if ("SUCCESS".equalsIgnoreCase(response.getJSONObject("response_status").getString("status"))) {
            // An empty list is reported as a fetch failure, the same error as a non-SUCCESS
            // status, so callers cannot tell the two apart.
            if (response.getJSONArray("datasetaudits").length() == 0) {
                throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER);
            } else {
                return response.getJSONArray("datasetaudits").getJSONObject(0);
            }
        } else {
            throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER);
        }
    }

    /**
     * Loads an entity with its column model, asking for rows from start_index 1 with row_count 5,
     * and returns the object under the response key chosen by the discovery target.
     */
    @Override
    public JSONObject getColumnModelEntity(long entityId, DiscoverDataPrepSchema.DiscoveryTargetEntity discoveryTargetEntity) throws Exception {
        StringBuilder columnModelURL = new StringBuilder(getBasePath());
        // For an entity name "dataset" and id 7, the path becomes the base path plus
        // "datasets/7/load?input_data=" followed by the encoded JSON.
        columnModelURL.append(getPluralEntityName(discoveryTargetEntity.getEntityName())).append("/");
        columnModelURL.append(entityId).append("/");
        columnModelURL.append("load").append("?");
        JSONObject inputData = new JSONObject();
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        listInfo.put("row_count", 5);
        inputData.put("list_info", listInfo);
        inputData.put("load", "columnModel");
        columnModelURL.append("input_data").append("=");
        columnModelURL.append(URLEncoder.encode(inputData.toString(), "UTF-8"));
        HttpURLConnection connection = DataprepServerConnector.getConnectionInstance(columnModelURL.toString(), "GET", oAuthAccessToken, httpConnectionTimeout);
        JSONObject response = DataprepServerConnector.parseResponse(connection);
        if ("SUCCESS".equalsIgnoreCase(response.getJSONObject("response_status").getString("status"))) {
            // The response key comes from getResponseEntityName, which can differ from the entity
            // name used in the URL.
            return response.getJSONObject(discoveryTargetEntity.getResponseEntityName());
        } else {
            throw new TapException(TapError.REQUEST_FAILED_TO_FETCH_DATA_FROM_SERVER);
        }
    }

    /**
     * Delegates the whole download to DataprepServerConnector and returns whatever string it
     * returns, using the longer upload and download timeout.
     */
    @Override
    public String downloadFile(JSONObject inputData) throws TapException {
        // This path has no workspace or portal segment: for a server URL S it is S +
        // "/dataprepapi/dpas/export".
        String url = getFileDownloadUrlBasePath() + "dpas/export";
        return DataprepServerConnector.downloadFileFromServer(url, inputData, "GET", oAuthAccessToken, uploadDownloadTimeout);
    }

    /**
     * Attaches an uploaded file, by its upload id, to a connection catalog audit.
     */
    @Override
    public void addConnectionCatalog(String uploadId, Long connectionCatalogAuditId) throws TargetException {
        try {
            URL url = null;
            url = new URL(getBasePath() + TargetUtil.getPluralName("connectioncatalogaudit") + "/" + connectionCatalogAuditId + "/add_catalog");
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("POST");
            TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
            JSONObject inputData = new JSONObject();
            inputData.put("upload_id", uploadId);
            if (inputData != null && inputData.length() > 0) {
                String urlParameters = "input_data=" + inputData.toString();
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(postData);
                }
            }
            int status = httpConn.getResponseCode();
            if (status / 100 != 2) {
                // On a non-2xx status the response body is not read, so the exception carries only
                // the error code.
                throw new TargetException(TargetError.ADD_CONNECTION_CATALOG_SERVER_ERROR);
            } else {
                // The success body is read and discarded; only the status decides the outcome.
                getHttpResponseAsString(httpConn);
                httpConn.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new TargetException(TargetError.ADD_CONNECTION_CATALOG_REQUEST_ERROR, e);
        }
    }

    /**
     * Records an upload as the result of a dataset export audit, with a type number passed through
     * to the server unchanged.
     */
    @Override
    public void addDSExportAuditResult(String uploadId, Long dsExportAuditId, int type) throws TargetException {
        try {
            URL url = null;
            url = new URL(getBasePath() + TargetUtil.getPluralName("datasetexportaudit") + "/" + dsExportAuditId + "/add_result");
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("POST");
            TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
            JSONObject inputData = new JSONObject();
            inputData.put("upload_id", uploadId);
            inputData.put("type", type);
            if (inputData != null && inputData.length() > 0) {
                String urlParameters = "input_data=" + inputData.toString();
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(postData);
                }
            }
            int status = httpConn.getResponseCode();
            if (status / 100 != 2) {
                // Failures here raise the ADD_CONNECTION_CATALOG error codes, the same codes
                // addConnectionCatalog raises.
                throw new TargetException(TargetError.ADD_CONNECTION_CATALOG_SERVER_ERROR);
            } else {
                getHttpResponseAsString(httpConn);
                httpConn.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new TargetException(TargetError.ADD_CONNECTION_CATALOG_REQUEST_ERROR, e);
        }
    }

    /**
     * Sets the execution_status of a dataset export audit with a PUT sent through
     * DataprepServerConnector.
     */
    @Override
    public void notifyCompletion(Long dsExportAuditId, int status) throws TargetException {
        try {
            String url = getBasePath() + TapUtil.getPluralName("datasetexportaudit") + "/" + dsExportAuditId;
            JSONObject inputData = new JSONObject().put("execution_status", status);
            HttpURLConnection connection = DataprepServerConnector.requestToServer(url, inputData, oAuthAccessToken, "PUT", "datasetexportaudit", httpConnectionTimeout);
            DataprepServerConnector.getHttpResponseAsString(connection);
        } catch (TapException e) {
            // Any TapException from the request or from reading the reply is wrapped as
            // LAST_BATCH_REQUEST_ERROR.
            throw new TargetException(TargetError.LAST_BATCH_REQUEST_ERROR, e);
        }
    }

    /**
     * Returns the whole parsed response, not an inner entity object, so callers must look up the
     * entity key themselves.
     */
    @Override
    public JSONObject regenerateToken(Long entityId, String entityName) throws TargetException {
        try {
            String url = getBasePath() + TapUtil.getPluralName(entityName) + "/" + entityId;
            HttpURLConnection connection = DataprepServerConnector.requestToServer(url, null, oAuthAccessToken, "GET", entityName, httpConnectionTimeout);
            String response = DataprepServerConnector.getHttpResponseAsString(connection);
            return new JSONObject(response);
        } catch (TapException | JSONException e) {
            throw new TargetException(TargetError.LAST_BATCH_REQUEST_ERROR, e);
        }
    }

    /**
     * Asks a datasource audit to create a raw dataset for a batch and collection, then returns the
     * id of the first dataset in the reply.
     */
    @Override
    public Long createRawDataset(Long dsaId, String batchName, String collectionName) throws Exception {
        URL url;
        HttpsURLConnection httpConn;
        try {
            url = new URL(getBasePath() + TargetUtil.getPluralName("datasourceaudit") + "/" + dsaId + "/create_rawdataset");
            httpConn = null;
        } catch (MalformedURLException e) {
            throw new TargetException(TargetError.SOURCE_AUDIT_STATE_MALFORMED_URL, e);
        }
        try {
            httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("POST");
            JSONObject inputData = new JSONObject();
            inputData.put("batch_name", batchName);
            inputData.put("collection_name", collectionName);
            TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
            if (inputData != null && inputData.length() > 0) {
                String urlParameters = "input_data=" + URLEncoder.encode(inputData.toString(), "UTF-8");
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(postData);
                }
            }
            Long requestStartTime = System.currentTimeMillis();
            int status = httpConn.getResponseCode();
            Long requestEndTime = System.currentTimeMillis();
            if (status / 100 != 2) {
                // Uses the same datasource_state metric label as mapDataSourceAuditStateJson, so
                // the two calls are recorded under one name.
                TargetUtil.emitTimerMetric("http_request_duration", ((requestEndTime - requestStartTime) / 1000), "datasource_state", null, status, "FAILED".toLowerCase());
                JSONObject reponse = new JSONObject();
                reponse.put("response", getHttpErrorResponseAsString(httpConn));
                reponse.put("status_code", status);
                throw new TargetException(TargetError.SOURCE_AUDIT_STATE_SERVER_ERROR, reponse);
            }

            TargetUtil.emitTimerMetric("http_request_duration", ((requestEndTime - requestStartTime) / 1000), "datasource_state", null, status, "succeeded");
            JSONObject response = new JSONObject(getHttpResponseAsString(httpConn));
            // The full success response is passed to DPIOUtil.logError before the id is extracted.
            DPIOUtil.logError(response.toString());
            // For {"rawdatasets":[{"id":42}]}, this returns 42. An empty array raises
            // JSONException, which becomes SOURCE_AUDIT_STATE_REQUEST_ERROR, while a non-numeric
            // id raises NumberFormatException, which propagates unwrapped.
            return Long.valueOf(response.getJSONArray("rawdatasets").getJSONObject(0).get("id").toString());

        } catch (JSONException | IOException e) {
            throw new TargetException(TargetError.SOURCE_AUDIT_STATE_REQUEST_ERROR, e);
        }
    }

    /**
     * For server URL S and portal P, the result is S + "/workspace/P/dataprepapi/", with a
     * trailing slash so entity names can be appended directly.
     */
    private String getBasePath() {
        return this.serverURL + "/workspace/" + this.portalName + "/dataprepapi/";
    }

    /**
     * Streams the raw file to a separate upload URL in one POST, takes the upload id from a
     * response header, then polls the API until that upload is processed.
     */
    private String uploadFileToZohoSync(ZDTTStorage zdttStorage, String serviceName, String uploadPathForSync) throws TargetException {
        try {
            URL url = null;
            String uploadId = null;
            // uploadPathForSync is a complete URL. The connection is cast only to
            // HttpURLConnection, so it may be http or https.
            url = new URL(uploadPathForSync);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setRequestProperty("Content-Type", "text/csv");
            httpConn.setRequestProperty("x-streammode", "1");
            // The upload-id header is "import_" plus the storage file name; for a file named
            // a.csv, it is "import_a.csv".
            httpConn.setRequestProperty("upload-id", "import_" + zdttStorage.getFileName());
            httpConn.setRequestProperty("Content-Type", "text/csv");
            httpConn.setRequestProperty("portalName", portalName);
            httpConn.setRequestProperty("x-service", serviceName);
            httpConn.setRequestProperty("oauth-service", "zohodataprep");
            httpConn.setRequestProperty("extension", ".csv");
            // An empty JSONObject serializes to "{}", so this header always carries an empty JSON
            // object.
            httpConn.setRequestProperty("input_data", new JSONObject().toString());
            httpConn.setRequestProperty("oauth-scope", "dataprepapi");
            // The token goes in an Authorization header with a token scheme, unlike uploadLogFile,
            // which uses "Bearer".
            httpConn.setRequestProperty("Authorization", "Zoho-oauthtoken " + oAuthAccessToken);

            // The copy runs to the end of the storage stream, and both streams are closed before
            // the response status is read.
            try (InputStream inputStream = zdttStorage.getInputStream();
                 DataOutputStream dataOutputStream = new DataOutputStream(httpConn.getOutputStream());) {
                IOUtils.copy(inputStream, dataOutputStream);
            }
            int status = httpConn.getResponseCode();
            // Only 200 counts as success for the sync upload.
            if (status != HttpURLConnection.HTTP_OK) {
                String response = getHttpErrorResponseAsString(httpConn);
                JSONObject errorMeta = new JSONObject();
                errorMeta.put("status", status);
                errorMeta.put("response", response);
                throw new TargetException(TargetError.SYNC_UPLOAD_SERVER_ERROR, errorMeta);
            }
            // The body is drained and dropped; the id comes only from the header on the next line.
            getHttpResponseAsString(httpConn);
            // If the header is absent, get returns null and get(0) throws NullPointerException.
            // That exception is not in this method's catch list, so it reaches uploadFile's
            // catch-all, and the direct upload runs.
            uploadId = httpConn.getHeaderFields().get("x-uploadid").get(0);
            httpConn.disconnect();

            // Poll once per second until the upload is processed
            try {
                // The loop has no attempt limit: it ends only when a poll reports status 1, or
                // when a poll throws and the catch below ends polling.
                boolean isUploadComplete = pollForUploadCompletion(uploadId);
                while (!isUploadComplete) {
                    // An interrupt during this sleep goes to the outer catch as
                    // SYNC_UPLOAD_REQUEST_ERROR, so uploadFile then also runs the direct upload.
                    Thread.sleep(1000);
                    isUploadComplete = pollForUploadCompletion(uploadId);
                }
            } catch (TargetException e) {
                // The file is already uploaded, so it is not sent again through the fallback.
                LOGGER.log(Level.WARNING, "Upload poll Exception : ", e);
            }
            // Returned even if polling failed, so callers may get an id whose upload has not
            // finished processing.
            return uploadId;
        } catch (JSONException|IOException|InterruptedException e) {
            throw new TargetException(TargetError.SYNC_UPLOAD_REQUEST_ERROR, e);
        }
    }

    /**
     * Every line, the last included, gets "\n", so the result ends with a newline, CRLF endings
     * become LF, and an empty body yields "". Decoding uses UTF-8. For
     * error statuses HttpURLConnection.getInputStream throws IOException, so
     * getHttpErrorResponseAsString serves that case.
     */
    public static String getHttpResponseAsString(HttpURLConnection conn) throws IOException {
        InputStream responseStream = new BufferedInputStream(conn.getInputStream());
        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8))) {
            String line = "";
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Reads the error body of a connection, ending each line with "\n" like
     * getHttpResponseAsString, and decodes it as UTF-8.
     */
    public static String getHttpErrorResponseAsString(HttpURLConnection conn)
            throws IOException {
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        // With no error body, for example when the server sent none, this returns "" instead of
        // null, so callers can put the result into JSON without a null check.
        if (conn.getErrorStream() == null) {
            return "";
        }
        try (BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getErrorStream()), StandardCharsets.UTF_8))) {

            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Makes one status request for an upload: false means keep waiting, true means done, and
     * anything else throws.
     */
    private boolean pollForUploadCompletion(String uploadId) throws TargetException {
        try {
            URL url = null;
            // The path is basePath + "uploads/" + id, so the portal's API root is used even though
            // the file itself went to uploadPathForSync.
            url = new URL(basePath + "uploads/" + uploadId);
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("GET");
            TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                JSONObject errorMeta = new JSONObject();
                errorMeta.put("status", status);
                errorMeta.put("response", getHttpErrorResponseAsString(httpConn));
                throw new TargetException(TargetError.UPLOAD_POLL_SERVER_ERROR, errorMeta);
            }
            String response = getHttpResponseAsString(httpConn);
            // Expects a body such as {"upload":{"status":0}}; a missing key raises JSONException,
            // which becomes SYNC_UPLOAD_REQUEST_ERROR.
            int fileUploadStatus = new JSONObject(response).getJSONObject("upload").getInt("status");
            httpConn.disconnect();

            // Status 0 means still processing and 1 means complete. Any other value, such as 2, is
            // treated as a request error.
            if (fileUploadStatus == 0) {
                return false;
            } else if (fileUploadStatus == 1) {
                return true;
            } else {
                throw new TargetException(TargetError.SYNC_UPLOAD_REQUEST_ERROR);
            }
        } catch(JSONException|IOException e){
            throw new TargetException(TargetError.SYNC_UPLOAD_REQUEST_ERROR, e);
        }
    }

    /**
     * Sends the file as one multipart part to the import endpoint and returns the upload id from
     * the JSON reply.
     */
    private String uploadFileToDataPrep(ZDTTStorage zdttStorage) throws TargetException {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(basePath + "uploads/import");
            request.setHeader("Authorization", "Zoho-oauthtoken " + oAuthAccessToken);
            request.setHeader("Accept", "v3+json");
            // Both the connect and socket timeouts use uploadDownloadTimeout, so a slow large
            // upload is bounded by that value rather than httpConnectionTimeout.
            request.setConfig(RequestConfig.custom()
                    .setConnectTimeout(uploadDownloadTimeout)
                    .setSocketTimeout(uploadDownloadTimeout).build());
            MultipartEntityBuilder mb = MultipartEntityBuilder.create();

            try (InputStream inputStream = zdttStorage.getInputStream();) {
                // The part is named "filename", and its file name comes from the storage; the
                // stream body is read while execute sends the request.
                mb.addPart(FormBodyPartBuilder.create()
                        .setName("filename")
                        .setBody(new InputStreamBody(inputStream, zdttStorage.getFileName()))
                        .build());
                request.setEntity(mb.build());
                // The HTTP status is not checked on success. Whether the body parses and contains
                // upload.id decides the outcome, and the status is reported only on failure.
                HttpResponse response = httpClient.execute(request);
                String responseString = null;
                try {
                    HttpEntity entity = response.getEntity();
                    responseString = EntityUtils.toString(entity, "UTF-8");
                    return String.valueOf(new JSONObject(responseString).getJSONObject("upload").get("id"));
                } catch (Exception e) {
                    DPIOUtil.logError(e.getMessage());
                    JSONObject errorMeta = new JSONObject();
                    errorMeta.put("status", response.getStatusLine().getStatusCode());
                    errorMeta.put("response", responseString);
                    throw new TargetException(TargetError.DATAPREP_UPLOAD_SERVER_ERROR, errorMeta);
                }
            } finally {
                // Resources close before finally runs, so the input stream is closed first and
                // then the connection manager is shut down, on success and on failure alike.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (JSONException|IOException e) {
            throw new TargetException(TargetError.DATAPREP_UPLOAD_REQUEST_ERROR, e);
        }
    }

    /**
     * Appends a single "s", so "dataset" becomes "datasets"; no other plural rule applies.
     */
    private static String getPluralEntityName(String name) {
        return name + "s";
    }

    /**
     * Has no workspace or portal segment: for server URL S, this gives S + "/dataprepapi/".
     */
    private String getFileDownloadUrlBasePath() {
        return this.serverURL + "/dataprepapi/";
    }

    /**
     * Sets the execution status of a datasource audit, with an optional error message, through a
     * PUT whose body is form-encoded.
     */
    @Override
    public void updateDatasourceAuditStatus(long datasourceAuditId, int executionStatus, String errorMsg) throws Exception {
        try {
            URL url = new URL(getBasePath() + TargetUtil.getPluralName("datasourceaudit") + "/" + datasourceAuditId);
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(httpConnectionTimeout);
            httpConn.setRequestMethod("PUT");
            TargetUtil.addDataPrepConnProperty(httpConn, oAuthAccessToken);
            JSONObject inputData = new JSONObject();
            inputData.put("execution_status", executionStatus);
            // A null message leaves the key out entirely instead of sending a JSON null.
            if(errorMsg != null) {
                inputData.put("error_message", errorMsg);
            }
            if (inputData != null && inputData.length() > 0) {
                String urlParameters = "input_data=" + URLEncoder.encode(inputData.toString(), "UTF-8");
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
                    wr.write(postData);
                }
            }
            int status = httpConn.getResponseCode();
            if (status / 100 != 2) {
                // This method reports failures as TapException codes, whereas the other write
                // calls in this class use TargetException.
                throw new TapException(TapError.UPDATE_DATASOURCE_AUDIT_SERVER_ERROR);
            } else {
                getHttpResponseAsString(httpConn);
                httpConn.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new TapException(TapError.UPDATE_DATASOURCE_AUDIT_REQUEST_ERROR, e);
        }
    }

    /**
     * Posts a local log file for a task as multipart form data, with the type in an input_data
     * text part.
     */
    @Override
    public void uploadLogFile(long taskId, String type, String filePath) throws Exception {
        File file = new File(filePath);
        String serverBasePath = serverURL;
        // The replace is applied only to the literal, before serverURL is prepended; for task 15
        // the URL is S + "/dptasks/15/upload_error_logs", with no workspace or API segment.
        String uploadURI = serverBasePath + "/dptasks/{{dptask}}/upload_error_logs".replace("{{dptask}}", String.valueOf(taskId));
        Map<String, String> uploadParams = new HashMap<>();
        JSONObject inputData = new JSONObject().put("type", type);
        uploadParams.put("input_data", inputData.toString());
        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost request = new HttpPost(uploadURI);
        // This endpoint takes the token with the "Bearer" scheme, not the token scheme used by the
        // other uploads.
        request.setHeader("Authorization", "Bearer " + oAuthAccessToken);
        request.setHeader("Accept", "v3+json");
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        try (InputStream is = new FileInputStream(file)) {
            // The file part is named "filename", carries the file's own name and declares
            // multipart/form-data as its content type.
            builder.addBinaryBody("filename", is, ContentType.MULTIPART_FORM_DATA, file.getName());
            if (uploadParams != null) {
                for (String fieldName : uploadParams.keySet()) {
                    String value = uploadParams.get(fieldName);
                    builder.addTextBody(fieldName, value);
                }
            }
            request.setEntity(builder.build());
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status outside 200 to 299 throws, with the status and the response body text in
            // the error metadata.
            if (statusCode / 100 != 2) {
                JSONObject errorMeta = new JSONObject();
                errorMeta.put("status", statusCode);
                errorMeta.put("response", EntityUtils.toString(response.getEntity()));
                throw new TargetException(TargetError.DATAPREP_UPLOAD_SERVER_ERROR, errorMeta);
            }
            try {
                HttpEntity entity = response.getEntity();
                // The success body is read only to consume it; nothing from it is returned.
                EntityUtils.toString(entity, "UTF-8");
            } catch (Exception e) {
                DPIOUtil.logError(e.getMessage());
                JSONObject errorMeta = new JSONObject();
                errorMeta.put("status", response.getStatusLine().getStatusCode());
                errorMeta.put("response", EntityUtils.toString(response.getEntity()));
                throw new TargetException(TargetError.DATAPREP_UPLOAD_SERVER_ERROR, errorMeta);
            }
        } finally {
            // Runs even when the file cannot be opened, because the FileInputStream is created
            // inside this try block.
            client.close();
        }
    }

    /**
     * Milliseconds. Takes effect on the next request, since each method reads the field when it
     * opens its connection.
     */
    public void setHttpConnectionTimeout(int httpConnectionTimeout) {
        this.httpConnectionTimeout = httpConnectionTimeout;
    }

    /**
     * Milliseconds. Affects later direct uploads and downloads only; the sync upload and
     * uploadLogFile do not read it.
     */
    public void setUploadDownloadTimeout(int uploadDownloadTimeout) {
        this.uploadDownloadTimeout = uploadDownloadTimeout;
    }
}
