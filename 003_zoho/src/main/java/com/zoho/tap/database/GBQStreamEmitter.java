/*
 * Runs one BigQuery query for a stream and writes its output as JSON messages through
 * DPIOUtil.writeData. GoogleBigQueryTap submits instances as Callables, and call wraps emitStream
 * with error logging and a duration metric. emitStream picks the stream id and runs the query
 * under this emitter's job name. It then writes a schema message and a state message, one RECORD
 * message per row, and a closing state message whose bookmark comes from the last row written.
 */
package com.zoho.tap.database;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.TableResult;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapException;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;
import com.zoho.tap.util.TapUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GBQStreamEmitter implements Callable {

    /**
     * Job name given to BigQuery: ZDP-RECORDS-FETCH- followed by a random UUID, so each emitter's
     * query can be matched with the error logged in call.
     */
    private String jobId;

    private DbStream dbStream;

    private JSONObject tapConfig;

    private JSONObject dataIntervalConfig;

    public GBQStreamEmitter(DbStream dbStream, JSONObject config, JSONObject dataInterval) {
        this.dbStream = dbStream;
        this.tapConfig = config;
        this.dataIntervalConfig = dataInterval;

        this.jobId = "ZDP-RECORDS-FETCH-"+UUID.randomUUID();
    }

    /**
     * Returns null, because the work is the messages written along the way. Failures are logged
     * with the job ID and rethrown so the Future reports them. The fetch-duration metric is
     * emitted in the finally block whether or not the fetch succeeded.
     */
    @Override
    public Object call() throws Exception {
        long startTime = System.currentTimeMillis();

        try {
            emitStream();
        } catch (Exception e) {
            String msg = "Error while fetching the stream from Google BigQuery. Job ID : "+jobId+".";
            DPIOUtil.logError(msg, e);
            throw e;
        } finally {
            long timeTaken = System.currentTimeMillis() - startTime;
            TapUtil.emitCounterMetric("record_fetch_duration", timeTaken, "database", "table_fetch");
        }

        return null;
    }

    private void emitStream() throws Exception {
        JSONObject stateJSON = dbStream.getStateJson();
        JSONObject streamJSON = dbStream.getStreamJson();
        boolean isQueryBased = dbStream.getIsQueryBased();
        // The stream key is used when it exists and the stream is either query-based or has no
        // schema; otherwise tap_stream_id is required. E.g. a query-based stream {stream: sales_q}
        // yields sales_q, while a catalog table with a schema uses its tap_stream_id.
        String streamId = (isQueryBased || !streamJSON.has("schema")) && streamJSON.has("stream")
                            ? streamJSON.getString("stream") : streamJSON.getString("tap_stream_id");

        BigQuery bigQuery = GoogleBigQueryTap.getBigQuery(tapConfig);

        QueryJobConfiguration queryJobConfiguration = QueryJobConfiguration.of(dbStream.getQuery());

        // The job is created in the location set on the client's options, under this emitter's own
        // job name rather than a generated one.
        JobId jobId = JobId.newBuilder().setJob(this.jobId)
                .setLocation(bigQuery.getOptions().getLocation()).build();

        // Blocks until the query job finishes; rows are paged in later by writeTableResult.
        TableResult tableResult = bigQuery.query(queryJobConfiguration, jobId);

        // Order matters: schema and state messages precede any RECORD message, and the final state
        // comes after all rows because it uses the last row as its bookmark source.
        writeSchemaAndStateJSON(tableResult, streamId, stateJSON);

        JSONObject recordJSON = writeTableResult(tableResult, streamId);

        writeStateJSON(isQueryBased, streamJSON, streamId, stateJSON, recordJSON);
    }

    /**
     * Builds the schema from the query's result columns rather than from the catalog, typing every
     * column as nullable. E.g. an INT64 column amount becomes type [null, BIGINT]. Column names
     * are also collected in result order for selectedcols.
     */
    private void writeSchemaAndStateJSON(TableResult tableResult, String streamId, JSONObject stateJSON)
            throws JSONException, TapException {
        JSONArray selectedColumns = new JSONArray();

        ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();
        ZSTapSchema.ZSTapSchemaBuilder tableSchemaBuilder = ZSTapSchema.builder();
        tableSchemaBuilder.type("object");

        for (Field field : tableResult.getSchema().getFields()) {
            String fieldName = field.getName();
            StandardSQLTypeName standardSQLTypeName = field.getType().getStandardType();
            String genericSQLType = GoogleBigQueryTap.getGenericSQLType(standardSQLTypeName);

            ZSTapProperty columnProperty = ZSTapProperty.builder().name(fieldName)
                    .type(List.of("null", genericSQLType)).build();
            tableSchemaBuilder.property(columnProperty);

            selectedColumns.put(fieldName);
        }
        streamBuilder.schema(tableSchemaBuilder.build());
        streamBuilder.tap_stream_id(streamId).table_name(streamId).stream(streamId);

        // The built stream is round-tripped through its string form into a JSONObject so the
        // message type and column list can be added to it.
        JSONObject streamObj = new JSONObject(streamBuilder.build().toString())
                .put("type", "schema")
                .put("selectedcols", selectedColumns);

        DPIOUtil.writeData(JdbcTapUtil.getSchemaJSON(streamId, streamObj));
        DPIOUtil.writeData(JdbcTapUtil.updateStateJSON(streamId, stateJSON, null));
    }

    private void writeStateJSON(boolean isQueryBased, JSONObject streamJSON, String streamId,
                                JSONObject stateJSON, JSONObject recordJSON)
            throws JSONException, TapException {
        // Catalog streams take their replication key from metadata. Query-based streams use an
        // explicit replication-key entry if one is given, and in that branch no rows or no key
        // leaves the bookmark null.
        if (!isQueryBased && streamJSON.has("metadata")) {
            String replicationKey = JdbcTapUtil.getReplicationKey(streamJSON.getJSONArray("metadata"));
            JdbcTapUtil.updateStateJSON(streamId, stateJSON,
                    (recordJSON == null) ? null : String.valueOf(recordJSON.getJSONObject("record")
                            .opt(replicationKey)));
        }
        else {
            String replicationKey = (isQueryBased && streamJSON.has("replication-key"))
                                    ? streamJSON.getString("replication-key") : null;
            Object bookmark = (recordJSON == null || replicationKey == null) ? null
                    : recordJSON.getJSONObject("record").opt(replicationKey);
            JdbcTapUtil.updateStateJSON(streamId, stateJSON,
                    (bookmark == null) ? null : String.valueOf(bookmark));
        }

        // The closing state message is written with no stream id and no bookmark.
        DPIOUtil.writeData(JdbcTapUtil.updateStateJSON(null, stateJSON, null));
    }

    /**
     * Pages through every result row via iterateAll and writes each one immediately. Returns the
     * last message written, or null when the query returned no rows.
     */
    private JSONObject writeTableResult(TableResult tableResult, String streamId) throws JSONException {
        DPIOUtil.logError("Start fetching data from table result set : "+System.currentTimeMillis());

        JSONObject recordJSON = null;
        for (FieldValueList row : tableResult.iterateAll()) {
            recordJSON =  writeARecord(streamId, tableResult.getSchema().getFields(), row);
        }

        DPIOUtil.logError("End fetching data from table result set : "+System.currentTimeMillis());

        return recordJSON;
    }

    /**
     * Builds one RECORD message whose record object holds every schema field by name, in schema
     * order, with each cell's raw value. Writes the message before returning it.
     */
    private JSONObject writeARecord(String streamId, FieldList fields, FieldValueList row)
            throws JSONException {
        JSONObject recordJSON = new JSONObject().put("type", "RECORD")
                .put("stream", streamId);
        JSONObject record = new JSONObject();
        for (Field field : fields) {
            record.put(field.getName(), (row == null) ? "" : row.get(field.getName()).getValue());
        }
        recordJSON.put("record", record);
        DPIOUtil.writeData(recordJSON);

        return recordJSON;
    }
}
