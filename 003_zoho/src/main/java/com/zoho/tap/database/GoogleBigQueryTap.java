/*
 * Connects to BigQuery with OAuth user credentials from the tap config and implements the
 * DatabaseTap hooks for listing tables, starting per-stream fetches and mapping errors.
 * emitDbStream runs a synchronous row-count check for each selected stream's query. It then hands
 * the query to a GBQStreamEmitter on the inherited executor and collects the Futures. getBigQuery
 * and getGenericSQLType are static, so GBQStreamEmitter reuses them. handleException turns
 * BigQuery errors into TapExceptions and singles out invalid-grant messages.
 */
package com.zoho.tap.database;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.UserCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableResult;
import com.zoho.config.DPIOUtil;
import com.zoho.constants.CloudDbConstants;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBigQueryTap extends DatabaseTap {

    /**
     * Filled lazily on the first getGenericSQLType call and only touched under that method's lock.
     */
    private static final Map<StandardSQLTypeName, JDBCType> BQ_JDBC_MAP = new HashMap<>();

    public GoogleBigQueryTap(String[] args) throws TapException {
        super(args);
    }

    /**
     * Any failure during construction or initialization is logged and ends the process with exit
     * code 1.
     */
    public static void main(String[] args) {
        try {
            GoogleBigQueryTap googleBigQueryTap = new GoogleBigQueryTap(args);
            googleBigQueryTap.initializeTap();
        }
        catch (Exception e) {
            DPIOUtil.logError("ERROR : " + e.toString());
            System.exit(1);
        }
    }

    /**
     * DATETIME and TIMESTAMP both map to TIMESTAMP. BigQuery types not listed here fall back to
     * OTHER in getGenericSQLType.
     */
    private static void loadBigQueryJDBCTypeMap() {
        BQ_JDBC_MAP.put(StandardSQLTypeName.BOOL, JDBCType.BOOLEAN);
        BQ_JDBC_MAP.put(StandardSQLTypeName.INT64, JDBCType.BIGINT);
        BQ_JDBC_MAP.put(StandardSQLTypeName.FLOAT64, JDBCType.DOUBLE);
        BQ_JDBC_MAP.put(StandardSQLTypeName.NUMERIC, JDBCType.NUMERIC);
        BQ_JDBC_MAP.put(StandardSQLTypeName.STRING, JDBCType.VARCHAR);
        BQ_JDBC_MAP.put(StandardSQLTypeName.BYTES, JDBCType.BLOB);
        BQ_JDBC_MAP.put(StandardSQLTypeName.DATE, JDBCType.DATE);
        BQ_JDBC_MAP.put(StandardSQLTypeName.TIMESTAMP, JDBCType.TIMESTAMP);
        BQ_JDBC_MAP.put(StandardSQLTypeName.TIME, JDBCType.TIME);
        BQ_JDBC_MAP.put(StandardSQLTypeName.DATETIME, JDBCType.TIMESTAMP);
    }

    /**
     * Synchronized so that concurrent emitters cannot both find the map empty and fill it at the
     * same time. Returns the JDBC type name: e.g. INT64 gives BIGINT, and an unlisted type such as
     * GEOGRAPHY gives OTHER.
     */
    public static synchronized String getGenericSQLType(StandardSQLTypeName type) {
        if (BQ_JDBC_MAP.isEmpty()) {
            loadBigQueryJDBCTypeMap();
        }
        return BQ_JDBC_MAP.getOrDefault(type, JDBCType.OTHER).getName();
    }

    /**
     * Builds a new client from a refresh-token credential on every call; nothing is cached between
     * calls.
     */
    public static BigQuery getBigQueryService(String oAuthClientId, String oAuthClientSecret, String refreshToken,
                                              String bQProjectID) {
        UserCredentials credentials = UserCredentials.newBuilder().setClientId(oAuthClientId)
                .setClientSecret(oAuthClientSecret).setRefreshToken(refreshToken).build();

        return BigQueryOptions.newBuilder().setCredentials(credentials).setProjectId(bQProjectID)
                .build().getService();
    }

    /**
     * All four keys are required. A missing key surfaces as a TapException with
     * JSON_FORMAT_EXCEPTION instead of a JSONException.
     */
    public static BigQuery getBigQuery(JSONObject tapConfig) throws TapException {
        try {
            String bQProjectID = tapConfig.getString("project_id");
            String oAuthClientId = tapConfig.getString("client_id");
            String oAuthClientSecret = tapConfig.getString("client_secret");
            String refreshToken = tapConfig.getString("refresh_token");

            return getBigQueryService(oAuthClientId, oAuthClientSecret, refreshToken, bQProjectID);
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    @Override
    public JSONObject emitDbMetaData(JSONObject config) throws TapException, JSONException {
        // With export set, a dataset that has no tables still appears in the list, as the bare
        // dataset name.
        boolean isExport = config.has("export") && config.getBoolean("export");

        BigQuery bigQuery = getBigQuery(config);

        List<String> tables = new ArrayList<>();
        int datasetCount = 0;
        int tableCount = 0;

        Page<Dataset> datasetPage = bigQuery.listDatasets();

        DPIOUtil.logError("Fetching datasets and tables from BigQuery project : "+config.getString("project_id"));

        // Entries take the form dataset.table. E.g. a dataset sales holding orders and refunds,
        // plus an empty dataset tmp, yields [sales.orders, sales.refunds], or with export also
        // tmp. Both tableCount and datasetCount end at 2.
        for (Dataset dataset : datasetPage.iterateAll()) {
            List<String> datasetTables = new ArrayList<>();

            Page<Table> tablePage = dataset.list();

            for (Table table : tablePage.iterateAll()) {
                TableId tableId = table.getTableId();
                datasetTables.add(dataset.getDatasetId().getDataset() + "." + tableId.getTable());
                tableCount++;
            }
            tables.addAll(datasetTables);

            if (isExport && datasetTables.isEmpty()) {
                tables.add(dataset.getDatasetId().getDataset());
            }
            datasetCount++;

            DPIOUtil.logError("Dataset Name :"+dataset.getDatasetId().getDataset());
        }

        DPIOUtil.logError("ResultSet length : "+tables.size());
        DPIOUtil.logError("No. of Tables and Dataset fetched : "+tableCount+" and "+datasetCount);

        return new JSONObject().put("tables", tables);
    }

    @Override
    public List<Future<?>> emitDbStream(JSONObject config, JSONObject catalog, JSONObject stateJson,
                                        JSONObject dataIntervalConfig)
            throws TapException, JSONException {
        // Stream-based catalogs take priority, and the queryBased array is read only when
        // streamBased is empty. The streamBased key must be present, since getJSONArray throws
        // when a key is missing.
        List<Future<?>> futures = new ArrayList<>();

        // A config missing any credential key fails here with a TapException before any stream is
        // counted or queued.
        getBigQuery(config);
        if (catalog.getJSONArray("streamBased").length() > 0) {
            JSONArray streams = catalog.getJSONArray("streamBased");
            JSONObject selectedStreams = JdbcTapUtil.getSelectedTableAndColumn(streams, config);
            Iterator<String> keyIterator = selectedStreams.keys();
            while (keyIterator.hasNext()) {
                String streamName = String.valueOf(keyIterator.next());
                JSONObject streamJson = selectedStreams.getJSONObject(streamName);
                String tableName = streamJson.getString("table_name");

                // A null state is built once from all the selected streams, and that same object
                // is then passed to every emitter.
                if (stateJson == null) {
                    stateJson = JdbcTapUtil.getStateJSON(null,
                            selectedStreams);
                }

                // Defaults the stream name to the table name when the catalog gives none.
                if (!streamJson.has("stream")) {
                    streamJson.put("stream", tableName);
                }

                boolean isIncrementalReplication = streamJson.has("metadata") &&
                        "INCREMENTAL".equals(JdbcTapUtil.getReplicationMethod(
                                streamJson.getJSONArray("metadata")));

                String query = getSelectQueryFromConfig(config, stateJson, dataIntervalConfig, isIncrementalReplication,
                        streamJson);

                // Runs synchronously before submission, so a TapException here ends the loop and
                // the method. Emitters for earlier streams are already on the executor by then.
                checkAndThrowIfRowBatchViolatedOrNoDataInInterval(config, tableName, query, dataIntervalConfig,
                        Boolean.FALSE);

                Future<?> futureTask = invokeStreamEmitter(config, dataIntervalConfig, streamJson, stateJson,
                        tableName, query, Boolean.FALSE);
                futures.add(futureTask);
            }
        }
        else if (catalog.getJSONArray("queryBased").length() > 0) {
            JSONArray streams = catalog.getJSONArray("queryBased");

            // Each query stream is passed on with its query as written and no table name. A null
            // state is built once, from the first stream's id and the whole array.
            for (int j = 0; j < streams.length(); j++) {
                JSONObject streamJson = streams.getJSONObject(j);
                if (stateJson == null) {
                    String streamId = streamJson.getString("stream");
                    stateJson = JdbcTapUtil.getStateJSONForQuery(streamId, streams);
                }
                String query = streamJson.getString("query");

                checkAndThrowIfRowBatchViolatedOrNoDataInInterval(config, null, query, dataIntervalConfig,
                        Boolean.TRUE);

                Future<?> futureTask = invokeStreamEmitter(config, dataIntervalConfig, streamJson,
                        stateJson, null, query, Boolean.TRUE);
                futures.add(futureTask);
            }
        }

        return futures;
    }

    @Override
    protected Future<?> invokeStreamEmitter(JSONObject tapConfig, JSONObject dataIntervalConfig, JSONObject streamJSON,
                                            JSONObject stateJSON, String tableName, String selectQuery, boolean isQueryBased) {
        // Each emitter gets its own DbStream but shares the config and state objects passed in.
        // The task runs on the inherited executorService.
        DbStream dbStream = new DbStream(streamJSON, stateJSON, isQueryBased, selectQuery, tableName);
        GBQStreamEmitter streamEmitable = new GBQStreamEmitter(dbStream, tapConfig, dataIntervalConfig);
        return DPIOUtil.submitCallable(executorService, streamEmitable);
    }

    @Override
    protected void checkAndThrowIfRowBatchViolatedOrNoDataInInterval(JSONObject config, String tableName,
                                                                     String selectQuery, JSONObject dataIntervalConfig,
                                                                     boolean isQueryBased) throws TapException {
        // Stays 0 when the count query returns no rows; otherwise the first column of the last row
        // is used.
        long fetchedRecords = 0;
        String countQuery = null;
        BigQuery bigQuery = getBigQuery(config);

        // A fresh job name for each check keeps the count job distinct from the fetch job in the
        // logs.
        String job = "ZDP-COUNT-FETCH-"+UUID.randomUUID();

        try {
            countQuery = getCountQuery(selectQuery);

            DPIOUtil.logError("Count Query :: "+countQuery);

            JobId jobId = JobId.newBuilder().setJob(job).setLocation(bigQuery.getOptions().getLocation()).build();

            QueryJobConfiguration queryJobConfiguration = QueryJobConfiguration.of(countQuery);
            TableResult tableResult = bigQuery.query(queryJobConfiguration, jobId);

            for (FieldValueList row : tableResult.iterateAll()) {
                fetchedRecords = row.get(0).getLongValue();
            }

            // The row-batch limit is checked before the empty-interval check, so an over-limit
            // count reports that error first.
            checkAndThrowRowBatchViolated(fetchedRecords);

            checkAndThrowNoDataInInterval(dataIntervalConfig, fetchedRecords);

        }
        catch (Exception e) {
            DPIOUtil.logError("Error while validating row batch limit.\n" + "Job ID : " + job + "\nCount Query :: "
                    + countQuery + ".\nInput table or Query :: " + selectQuery);
            DPIOUtil.logError(e);
            // Only TapExceptions propagate. Other failures, such as a failed count query, are
            // logged and the method returns normally, so the stream is still submitted.
            if (e instanceof TapException) {
                throw (TapException) e;
            }
        }
    }

    @Override
    public TapException handleException(Exception e) {
        // Unwraps an ExecutionException from a Future so that errors thrown inside
        // GBQStreamEmitter are classified by their real cause.
        Exception cause = ((e instanceof ExecutionException) && (e.getCause() instanceof Exception))
                ? ((Exception) e.getCause()) : e;
        if (cause instanceof BigQueryException) {
            String message = cause.getMessage();
            try {
                // Parses the JSON that follows the first brace in the message and prefers its
                // message field, then error_description. E.g. text ending in
                // {"error":"invalid_grant","error_description":"Bad Request"} gives Bad Request. A
                // message with no brace, or with invalid JSON, throws here and falls back to the
                // raw message.
                JSONObject errorObj = new JSONObject("{"+ message.split("\\{", 2)[1]);
                message = errorObj.has("message") ? errorObj.getString("message") :
                        (errorObj.has("error_description")) ?  errorObj.getString("error_description") : message;
            }
            catch (Exception ex) {
                message = cause.getMessage();
            }

            String finalMessage = message;
            // Compares case-insensitively against each known invalid-grant message. A match yields
            // BIGQUERY_INVALID_GRANT_EXCEPTION; anything else yields BIGQUERY_EXCEPTION.
            Predicate<String> invalidTokenPredicate = msg -> msg.equalsIgnoreCase(finalMessage);
            TapError tapError = CloudDbConstants.INVALID_GBQ_GRANT.stream().anyMatch(invalidTokenPredicate) ?
                    TapError.BIGQUERY_INVALID_GRANT_EXCEPTION : TapError.BIGQUERY_EXCEPTION;
            return new TapException(tapError, cause, message);
        }

        // Non-BigQuery errors go to the superclass handler as the original exception, still
        // wrapped if it came from a Future.
        return super.handleException(e);
    }
}
