/*
 * Discovers tables in a JDBC database and streams their rows, as a DatabaseTap built from the
 * command-line arguments. emitDbMetaData reads DatabaseMetaData and returns either a flat list of
 * table names or a catalog of streams, each with key columns, column types and per-column
 * inclusion metadata. emitDbStream takes a catalog of query-based or stream-based entries. It runs
 * a count check for each entry, submits one emitter task per entry to the shared executorService,
 * and waits for all tasks before returning their futures.
 */
package com.zoho.tap.database;

import com.zoho.config.DPIOUtil;
import com.zoho.constants.CloudDbConstants;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.schema.ZSTapCalatog;
import com.zoho.schema.ZSTapInclusion;
import com.zoho.schema.ZSTapMetaData;
import com.zoho.schema.ZSTapPropMetaData;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JdbcTap extends DatabaseTap {
    public JdbcTap(String[] args) throws TapException {
        super(args);
    }

    /**
     * Command-line entry point: any exception from construction or initializeTap is logged and
     * ends the process with exit status 1.
     */
    public static void main(String[] args) {
        try {
            JdbcTap jdbcTap = new JdbcTap(args);
            jdbcTap.initializeTap();
        } catch (Exception e) {
            DPIOUtil.logError("ERROR : " + e.toString());
            System.exit(1);
        }
    }

    /**
     * TABLE_TYPE is a comma-separated list passed to getTables, so "TABLE,VIEW" becomes
     * {"TABLE","VIEW"}. With send.table.name.alone set, the result is {"tables": [...]}; otherwise
     * it is the catalog with one stream per table. SQLExceptions are converted by
     * JdbcTapUtil.getSQLException, and JSON errors, including a config with no TABLE_TYPE, become
     * CATALOG_FORMAT_EXCEPTION.
     */
    @Override
    public JSONObject emitDbMetaData(JSONObject dbConfigObj) throws TapException {
        System.currentTimeMillis();
        try {
            Connection connection = JdbcTapUtil.getDBConnection(dbConfigObj);
            ResultSet result = null;
            String tableType = dbConfigObj.getString("TABLE_TYPE");
            boolean isSchemaRequired = dbConfigObj.optBoolean("SCHEMA_REQUIRED", false);
            boolean isExport = dbConfigObj.has("export") && dbConfigObj.getBoolean("export");
            String [] tableTypes = tableType.split(",");
            Integer dbType = null;
            boolean isTableNameAlone = dbConfigObj.optBoolean("send.table.name.alone");
            if(dbConfigObj.has("database_type")) {
                dbType = dbConfigObj.getInt("database_type");
            }
            try {
                DatabaseMetaData metadata = connection.getMetaData();
                String catalog = dbConfigObj.optString("TABLE_CATALOG",null);
                String schemaPattern = dbConfigObj.optString("schemapattern", null);
                String [] tablenames = dbConfigObj.has("table_name") ? dbConfigObj.getString("table_name").split("\\.") : new String []{"%"};

                // The last dot-separated part of table_name is the pattern only when there are at
                // least two parts: "sales.orders" gives "orders". A single-part "orders" falls
                // back to "%", or to null for BigQuery, matching every table.
                String tableName = tablenames.length >= 2 ? tablenames[tablenames.length -1] : dbType != null && CloudDbConstants.BIGQUERY == dbType.intValue() ? null : "%";
                result = metadata.getTables(catalog,schemaPattern,tableName,tableTypes);
                String databaseName = connection.getCatalog();
                JSONArray schemaArray = new JSONArray();
                ZSTapCalatog.ZSTapCalatogBuilder zsTapCalatogBuilder = ZSTapCalatog.builder();

                List<String> schemas = new ArrayList<>();
                // In export mode the full schema list is fetched first, so schemas holding no
                // matching table can still be reported after the loop.
                if (isExport) {
                    schemas = JdbcTapUtil.getSchemas(metadata, catalog, schemaPattern, dbType);
                }
                int resultSetLen = 0;
                while (result.next()) {
                    resultSetLen++;
                    ZSTapStream.ZSTapStreamBuilder zsTapStreamBuilder = ZSTapStream.builder();
                    String schema = result.getString("TABLE_SCHEM");
                    String tableCat = result.getString("TABLE_CAT");
                    String tblname = result.getString("TABLE_NAME");
                    // For BigQuery with a catalog given, rows from any other catalog are logged
                    // and skipped; they still count in resultSetLen but add nothing to the output.
                    if(dbType != null && CloudDbConstants.BIGQUERY == dbType.intValue() && catalog != null && !catalog.equals(tableCat)) {
                        String errorMessage = "Skipping table " + tblname + " from the schema " + schema + " in the catalog " + tableCat;
                        DPIOUtil.logError(errorMessage);
                        continue;
                    }
                    // Schema-qualified names come first, and a schema that has a table leaves the
                    // pending export list: table orders in schema sales adds "sales.orders" and
                    // removes "sales".
                    if (schema != null) {
                        schemas.remove(schema);
                        schemaArray.put(schema + "." + tblname);
                    } else if (isSchemaRequired && tableCat != null) {
                        schemaArray.put(tableCat + "." + tblname);
                    } else {
                        schemaArray.put(tblname);
                    }

                    // Without this flag set, the loop only collects names and builds no stream.
                    if(!isTableNameAlone) {
                        boolean isView = false;
                        if("VIEW".equals(result.getString("TABLE_TYPE"))) {
                            isView = true;
                        }

                        zsTapStreamBuilder.table_name(tblname);
                        zsTapStreamBuilder.stream(tblname);

                        if (!isSchemaRequired && schema == null) {
                            zsTapStreamBuilder.tap_stream_id(tblname);
                        } else {
                            zsTapStreamBuilder.tap_stream_id(schema + "." + tblname);
                        }

                        ZSTapPropMetaData.ZSTapPropMetaDataBuilder tablePropMetaDataBuilder = ZSTapPropMetaData.builder();

                        tablePropMetaDataBuilder.database_name(databaseName);
                        tablePropMetaDataBuilder.schema_name(schema);


                        // Tables take key properties from getPrimaryKeys, but for a view every
                        // column from getColumns is collected, so all view columns count as keys.
                        // Both lookups pass null catalog and schema, so they match tblname in any
                        // schema.
                        ResultSet rs = isView ? metadata.getColumns(null, null, tblname, "%") : metadata.getPrimaryKeys(null, null, tblname);
                        List<String> pks = new ArrayList<>();
                        try {
                            // Reading stops at the first column name already in the list, so rows
                            // after a repeated name are not read.
                            while (rs.next() && !pks.contains(rs.getString("COLUMN_NAME"))) {
                                pks.add(rs.getString("COLUMN_NAME"));
                            }
                        } finally {
                            rs.close();
                        }

                        tablePropMetaDataBuilder.table_key_properties(pks);

                        ZSTapMetaData.ZSTapMetaDataBuilder tableMetaDataBuilder = ZSTapMetaData.builder();
                        // The table-level entry has an empty breadcrumb; the column entries below
                        // use the column name instead.
                        tableMetaDataBuilder.breadcrumb(new ArrayList<>());
                        tableMetaDataBuilder.metadata(tablePropMetaDataBuilder.build());

                        ZSTapSchema.ZSTapSchemaBuilder zsTapSchemaBuilder = ZSTapSchema.builder();
                        zsTapSchemaBuilder.type("object");

                        zsTapStreamBuilder.metadata(tableMetaDataBuilder.build());

                        // Columns are read with this row's schema, unlike the key lookup above,
                        // which matches the table name in any schema.
                        ResultSet columnResultSet = metadata.getColumns(null, schema, tblname, null);
                        try {
                            while (columnResultSet.next()) {
                                String colDataType = columnResultSet.getString("TYPE_NAME");
                                ZSTapPropMetaData.ZSTapPropMetaDataBuilder zsTapPropMetaDataBuilder = ZSTapPropMetaData.builder();
                                ZSTapProperty.ZSTapPropertyBuilder zsTapPropertyBuilder = ZSTapProperty.builder();
                                String colname = columnResultSet.getString("COLUMN_NAME");
                                zsTapPropMetaDataBuilder.sql_datatype(colDataType);
                                zsTapPropertyBuilder.name(colname);
                                // Key columns are automatic and selected by default; other columns
                                // are available and unselected. Both use the raw TYPE_NAME as the
                                // property type.
                                if (pks.contains(colname)) {
                                    zsTapPropMetaDataBuilder.inclusion(ZSTapInclusion.automatic);
                                    zsTapPropMetaDataBuilder.selected_by_default(true);
                                    zsTapPropertyBuilder.type(colDataType);
                                } else {
                                    zsTapPropMetaDataBuilder.inclusion(ZSTapInclusion.available);
                                    zsTapPropMetaDataBuilder.selected_by_default(false);
                                    zsTapPropertyBuilder.type(colDataType);
                                }

                                ZSTapMetaData.ZSTapMetaDataBuilder zsTapMetaDataBuilder = ZSTapMetaData.builder();
                                zsTapMetaDataBuilder.metadata(zsTapPropMetaDataBuilder.build());
                                zsTapMetaDataBuilder.breadcrumb(colname);

                                zsTapSchemaBuilder.property(zsTapPropertyBuilder.build());
                                zsTapStreamBuilder.metadata(zsTapMetaDataBuilder.build());
                            }

                        } finally {
                            columnResultSet.close();
                        }

                        zsTapStreamBuilder.schema(zsTapSchemaBuilder.build());

                        zsTapCalatogBuilder.stream(zsTapStreamBuilder.build());
                    }

                }
                // Schemas left here had no table in the result; they go into the same array, so in
                // export mode it mixes qualified table names and bare schema names.
                schemas.forEach(schemaArray::put);
                DPIOUtil.logError("ResultSet length : " + resultSetLen);
                DPIOUtil.logError("No. of Tables and schemas fetched : " +schemaArray.length() + " and " +schemas.size());
                if(dbType != null && dbType.intValue() == CloudDbConstants.BIGQUERY) {
                    JSONObject fetchMetaInfo = new JSONObject().put("tables", schemaArray.length()).put("schema", schemas.size()).put("result", resultSetLen);
                    DPIOUtil.logError(fetchMetaInfo.toString());
                }
                // The catalog is turned into a string by its own toString and parsed back, so that
                // string must be valid JSON.
                return  isTableNameAlone ? new JSONObject().put("tables", schemaArray) : new JSONObject(zsTapCalatogBuilder.build().toString());
            }
            finally {
                if (result != null) {
                    result.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw JdbcTapUtil.getSQLException(e, dbConfigObj );
        } catch (JSONException je) {
            throw new TapException(TapError.CATALOG_FORMAT_EXCEPTION, je );
        }
    }

    /**
     * queryBased is read first and must exist. When it is non-empty, streamBased is never read;
     * otherwise streamBased must exist. A missing key becomes JSON_FORMAT_EXCEPTION, TapExceptions
     * pass through unchanged, and any other failure becomes INTERNAL_ERROR.
     */
    @Override
    public List<Future<?>> emitDbStream(JSONObject config, JSONObject catalog, JSONObject stateJSON, JSONObject dataIntervalConfig) throws TapException {
        List<Future<?>> futureList = new ArrayList<>();
        try {
            if(catalog.getJSONArray("queryBased").length() > 0) {
                JSONArray streams = catalog.getJSONArray("queryBased");
                for(int j = 0; j < streams.length(); j++) {
                    JSONObject streamJson = streams.getJSONObject(j);
                    String streamId = streamJson.getString("stream");
                    // A null state is built once, from the first entry, and reused for every later
                    // entry in this call.
                    if(stateJSON == null) {
                        stateJSON = JdbcTapUtil.getStateJSONForQuery(streamId, streams);
                    }
                    String query = streamJson.getString("query");
                    // The count check runs before submission, so a TapException here stops the
                    // loop and no later entry is submitted.
                    checkAndThrowIfRowBatchViolatedOrNoDataInInterval(config, null, query, dataIntervalConfig, true);
                    Future future = invokeStreamEmitter(config, dataIntervalConfig, streamJson, stateJSON, null, query, true);
                    futureList.add(future);
                }
            } else if (catalog.getJSONArray("streamBased").length() > 0) {
                // The result is keyed by stream name, and entries are visited in the order of its
                // keys.
                JSONObject selectedStreams = JdbcTapUtil.getSelectedTableAndColumn(catalog.getJSONArray("streamBased"), config);
                Iterator keyIterator = selectedStreams.keys();

                while (keyIterator.hasNext()) {
                    String streamName = String.valueOf(keyIterator.next());
                    JSONObject streamJson = selectedStreams.getJSONObject(streamName);

                    String tableName = streamJson.getString("table_name");
                    if (stateJSON == null) {
                        stateJSON = JdbcTapUtil.getStateJSON(null, selectedStreams);
                    }

                    // An entry counts as incremental only if it has metadata and its replication
                    // method is exactly INCREMENTAL; otherwise the select query is built as
                    // non-incremental.
                    boolean isIncrementalReplication = streamJson.has("metadata") ? "INCREMENTAL".equals(JdbcTapUtil.getReplicationMethod(streamJson.getJSONArray("metadata"))) : false;

                    String query = getSelectQueryFromConfig(config, stateJSON, dataIntervalConfig, isIncrementalReplication, streamJson);
                    DPIOUtil.logError("Query : " + query);

                    // An entry without a stream name gets its table name.
                    if (!streamJson.has("stream")) {
                        streamJson.put("stream", tableName );
                    }
                    checkAndThrowIfRowBatchViolatedOrNoDataInInterval(config, tableName, query, dataIntervalConfig, false);
                    Future future = invokeStreamEmitter(config, dataIntervalConfig, streamJson, stateJSON, tableName, query, false);
                    futureList.add(future);
                }
            }
            // After this wait every returned future is already done, and the executor accepts no
            // further tasks.
            executorService.shutdown();
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        catch (TapException tapException) {
            throw tapException;
        }
        catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
        catch (Exception e) {
            throw new TapException(TapError.INTERNAL_ERROR, e);
        }
        return futureList;
    }

    /**
     * Wraps one entry's settings in a DbStream and submits it to the shared executor. The query is
     * final here, and tableName is null for query-based entries.
     */
    @Override
    protected Future<?> invokeStreamEmitter (JSONObject tapConfig, JSONObject dataIntervalConfig, JSONObject streamJSON, JSONObject stateJSON, String tableName, String selectQuery, boolean isQueryBased) {
        DbStream dbStreamObj = new DbStream(streamJSON, stateJSON, isQueryBased, selectQuery, tableName);
        EmitDbStreamRunnable streamEmitable = new EmitDbStreamRunnable(tapConfig, dataIntervalConfig, dbStreamObj);
        return DPIOUtil.submitCallable(executorService, streamEmitable);
    }

    /**
     * Runs the count form of the select query on a new connection, then applies the row batch
     * limit and the no-data-in-interval check. With no row returned, the count stays 0 and only
     * the interval check runs. Only TapExceptions are rethrown; any other failure, such as a
     * rejected count query, is logged and the stream goes ahead unchecked.
     */
    @Override
    protected void checkAndThrowIfRowBatchViolatedOrNoDataInInterval(JSONObject config, String tableName, String selectQuery, JSONObject dataIntervalConfig, boolean isQueryBased) throws TapException {
        String query =  null;
        ResultSet resultSet = null;
        try(Connection connection = JdbcTapUtil.getDBConnection(config);
            Statement stmt = JdbcTapUtil.getStatement(connection);) {
            int count = 0;
            query = getCountQuery(selectQuery);
            DPIOUtil.logError("Count Query :: " + query);
            resultSet = stmt.executeQuery(query);
            if(resultSet.next()) {
                count = resultSet.getInt(1);
                checkAndThrowRowBatchViolated(count);
            }
            checkAndThrowNoDataInInterval(dataIntervalConfig, count);
        }
        catch(Exception ex)
        {
            DPIOUtil.logError("Error while validating row batch limit.\nCount Query :: " + query + ".\nSelect Query :: " + selectQuery);
            DPIOUtil.logError(ex);
            if(ex instanceof TapException)
                throw (TapException) ex;
        } finally {
            // Resources opened in the try header are closed before this block runs, so the result
            // set is closed after its statement and connection.
            try {
                if(resultSet != null){
                    resultSet.close();
                }
            } catch (SQLException e) {
                throw JdbcTapUtil.getSQLException(e,null);
            }
        }
    }
}
