/*
 * Base for database taps: it can set up a SOCKS proxy, runs the tap with a fixed worker pool, and
 * supplies sync and discover modes that subclasses complete. In sync mode the catalog's streams
 * are reshaped into a per-stream-and-query catalog, the subclass's emitDbStream submits work and
 * returns futures, and getTaskCumulativeStatus waits on them, turning the first failure into a
 * TapException. Discover mode asks the subclass for metadata and writes it as the catalog with a
 * duration metric. Helper methods build select and count queries and enforce the row-batch and
 * no-data rules.
 */
package com.zoho.tap.database;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.SwisSQLStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.proxy.ZDataprepProxySelector;
import com.zoho.tap.AbstractTap;
import com.zoho.tap.util.TapUtil;

import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DatabaseTap extends AbstractTap{
    
    /**
     * Created in invoke and shut down in its finally block, so subclasses can submit to it only
     * while invoke runs.
     */
    protected ExecutorService executorService;
    
    public DatabaseTap(String[] args) throws TapException {
        super(args);
    }
    
    protected void initializeTap() throws Exception {
        // The proxy is installed only when the key is present and true.
        if(getConfig().has("zs.use.socks.proxy") && getConfig().optBoolean("zs.use.socks.proxy")){
            ProxySelector proxySelector = new ZDataprepProxySelector(getZdpProxy().getHost(), getZdpProxy().getPort(), getZdpProxy().getUserName(), getZdpProxy().getPassword(), null);
            // Setting the JVM-wide default selector affects every later connection that consults
            // the default ProxySelector.
            ProxySelector.setDefault(proxySelector);
        }
        invoke();
        // The process exits with status 0 only after invoke returns normally; an exception from
        // invoke propagates and skips this exit.
        System.exit(0);
    }

    @Override
    public void invoke() throws TapException {
        try {
            String nameFormat = getClass().getSimpleName()+"-Thread-%d";
            // Pool size comes from no_of_threads, default 2; the daemon threads are named after
            // the runtime subclass plus a counter.
            int noOfThreads = getConfig().optInt("no_of_threads",2);
            ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
            executorService = Executors.newFixedThreadPool(noOfThreads, namedThreadFactory);
            super.invoke();
        } finally {
            // Runs whether super.invoke returns or throws, and tries to interrupt any stream tasks
            // still running.
            executorService.shutdownNow();
        }
    }

    @Override
    public void processSyncMode(JSONObject catalog) throws TapException {
        JSONObject dataIntervalConfig;
        try {
            dataIntervalConfig = catalog.optJSONObject("dataIntervalConfig");
            JSONArray streams = catalog.getJSONArray("streams");
            // The catalog is replaced here, so emitDbStream sees only the reshaped catalog, while
            // dataIntervalConfig was read from the original beforehand.
            catalog = JdbcTapUtil.getSeparateCatalogForStreamAndQuery(streams);
        }catch (JSONException e) {
            throw new TapException(TapError.CATALOG_FORMAT_EXCEPTION, e);
        }
        try {
            List<Future<?>> futures = this.emitDbStream(getConfig(), catalog, getState(), dataIntervalConfig);
            // Blocks until every future finishes or one fails.
            getTaskCumulativeStatus(futures);
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    @Override
    public void processDiscoverMode() throws TapException {
        try {
            long startTime = System.currentTimeMillis();
            JSONObject config = getConfig();
            JSONObject dataToWrite = emitDbMetaData(config);
            writeCatalogAndMetric(dataToWrite,startTime);
        } catch (Exception e) {
            throw handleException(e);
        }
    }

    @Override
    public boolean isRowBatchViolated(long rowBatch, long fetchedRecords) {
        // -1 means no limit; otherwise only a strictly larger count violates, e.g. limit 1000
        // allows 1000 fetched records and rejects 1001.
        return rowBatch != -1 && rowBatch < fetchedRecords;
    }
    
    /**
     * Unwraps in order: a TapException as is, a TapException cause (as an ExecutionException from
     * a stream task carries), a JSON error as JSON_FORMAT_EXCEPTION, anything else as
     * INTERNAL_ERROR.
     */
    protected TapException handleException(Exception e) {
        TapException ex;
        if (e instanceof TapException) {
            ex = (TapException) e;
        } else if (e.getCause() instanceof TapException) {
            ex = (TapException) e.getCause();
        } else if (e instanceof JSONException) {
            ex = new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        } else {
            ex = new TapException(TapError.INTERNAL_ERROR, e);
        }
        return ex;
    }
    
    protected void checkAndThrowNoDataInInterval(JSONObject dataIntervalConfig, long count) throws TapException{
        try {
            // Only the two incremental fetch types can report no data; a null config or any other
            // fetch type never throws here.
            if (dataIntervalConfig != null && dataIntervalConfig.has("fetch_type") &&
                    (dataIntervalConfig.getString("fetch_type").equals("IMPORT_MODIFIED_AND_NEW_DATA") || dataIntervalConfig.getString("fetch_type").equals("IMPORT_ONLY_NEW_DATA"))) {
                // A zero or negative count throws NO_DATA_FOUND carrying the interval's start and
                // end time and the column the interval is based on.
                if(count <= 0) {
                    JSONObject metaData = new JSONObject();
                    metaData.put("start_time", dataIntervalConfig.get("start_time"));
                    metaData.put("end_time", dataIntervalConfig.get("end_time"));
                    metaData.put("fetch_based_on_column_name", dataIntervalConfig.getString("fetch_based_on_column_name"));
                    throw  new TapException(TapError.NO_DATA_FOUND, metaData);
                }
            }
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }
    
    protected void checkAndThrowRowBatchViolated(long fetchedRecords) throws TapException, JSONException {
        long rowBatchLimit = getRowBatch();
        boolean isRowBatchViolated = isRowBatchViolated(rowBatchLimit,fetchedRecords);
        if (isRowBatchViolated) {
            DPIOUtil.logError("Violated Row Batch Limit :: "+fetchedRecords);
            // The payload carries the limit, not the fetched count.
            throw new TapException(TapError.ROW_BATCH_EXCEEDED, new JSONObject().put("exception", String.valueOf(rowBatchLimit)));
        }
    }
    
    private void writeCatalogAndMetric(JSONObject dataToWrite, long startTime) {
        // Logs the UTF-8 byte size of the catalog before writing it.
        DPIOUtil.logError("Data to write : size :: "+dataToWrite.toString().getBytes(StandardCharsets.UTF_8).length);
        DPIOUtil.writeData(dataToWrite);
        TapUtil.emitCounterMetric("record_fetch_duration", (System.currentTimeMillis()-startTime), "database", "catalog_fetch");
    }
    
    public abstract List<Future<?>> emitDbStream(JSONObject config, JSONObject catalog, JSONObject state, JSONObject dataIntervalConfig) throws TapException, JSONException;

    public abstract JSONObject emitDbMetaData(JSONObject config) throws TapException, JSONException;

    protected abstract Future<?> invokeStreamEmitter(JSONObject config, JSONObject stateJson, JSONObject streamJson, JSONObject dataIntervalConfig, String streamId, String query, boolean isQueryBased);

    protected abstract void checkAndThrowIfRowBatchViolatedOrNoDataInInterval(JSONObject config, String query, String replicationQuery, JSONObject dataIntervalConfig, boolean updateRowBatchCount) throws TapException;

    protected Integer getDBType() throws JSONException {
        // Returns null rather than a default when database_type is absent.
        return getConfig().has("database_type") ? getConfig().getInt("database_type") : null;
    }
    
    protected String getSelectQueryFromConfig(JSONObject config, JSONObject stateJson,JSONObject dataIntervalConfig, boolean isIncrementalReplication,JSONObject streamJson) throws TapException, JSONException{
        String query;
        // Incremental replication takes priority, the two interval fetch types come next, and
        // otherwise a full-table query is built, with a null schema when the stream has no
        // metadata.
        if(isIncrementalReplication) {
            query = JdbcTapUtil.getIncrementalSyncQuery(config, streamJson,JdbcTapUtil.getSchemaName(streamJson.getJSONArray("metadata")), stateJson);
        } else if (dataIntervalConfig != null && dataIntervalConfig.has("fetch_type") && 
                (dataIntervalConfig.getString("fetch_type").equals("IMPORT_MODIFIED_AND_NEW_DATA") || dataIntervalConfig.getString("fetch_type").equals("IMPORT_ONLY_NEW_DATA"))) {
            query = JdbcTapUtil.getSelectQueryWithDataIntervals(config, streamJson, dataIntervalConfig);
        } else {
            query = JdbcTapUtil.getFullTableSyncQuery(config, streamJson, streamJson.has("metadata") ? JdbcTapUtil.getSchemaName(streamJson.getJSONArray("metadata")) : null);
        }
        return query;
    }
    
    protected void getTaskCumulativeStatus(List<Future<?>> futures) throws TapException {
        try {
            // Polls until the list is empty, so the list must be mutable. Done futures are
            // collected and removed after the for-each, because removing inside it would throw
            // ConcurrentModificationException. get on a done future returns at once or rethrows
            // its task's failure.
            while(!futures.isEmpty()){
                List<Future> futureToRemove = new ArrayList<>();
                for(Future future : futures){
                    if(future.isDone()){ 
                        futureToRemove.add(future);
                        future.get();
                    }
                }
                if (!futureToRemove.isEmpty()) {
                    futures.removeAll(futureToRemove);
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // The first failing future ends the wait; the other tasks keep running until invoke
            // shuts the pool down.
            TapException ex = handleException(e);
            DPIOUtil.logError("Error while emitting the database stream.", e);
            DPIOUtil.logError("TapException according to the thrown exception. Tap Error Code : "+ex.getTapError().getErrorCode()+", Cause : " +ex.getCause());
            throw ex;
        }
    }
    
    protected String getCountQuery(String selectQuery) throws Exception{
        // Throws if SwisSQL can't parse the query. An ORDER BY is dropped before counting.
        SelectQueryStatement selectQueryStatement = (SelectQueryStatement)getSwisSQLStatement(selectQuery);

        // The text is rebuilt from the parsed statement only when an ORDER BY exists; other
        // queries keep their original text.
        if (selectQueryStatement.getOrderByStatement() != null) {
            selectQueryStatement.setOrderByStatement(null);
            selectQuery = selectQueryStatement.toString();
        }
        // The lazy match replaces everything up to the first FROM, e.g. "SELECT a, b FROM t WHERE
        // x = 1" becomes "SELECT COUNT(*) FROM t WHERE x = 1".
        return selectQuery.replaceAll("(?is)^\\s*SELECT\\s+[\\s\\S]*?\\s+FROM", "SELECT COUNT(*) FROM");
    }
    
    private static SwisSQLStatement getSwisSQLStatement(String query) throws Exception {
        // Only one trailing semicolon is removed before parsing; a parse failure propagates as an
        // exception.
        query = query.endsWith(";") ? query.substring(0, query.length() - 1) : query;
        SwisSQLAPI swisSQLAPI = new SwisSQLAPI();
        swisSQLAPI.setSQLString(query);
        return swisSQLAPI.parse();
    }
}
