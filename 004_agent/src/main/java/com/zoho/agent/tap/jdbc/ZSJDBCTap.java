/*
 * Runs as a command-line data tap over a JDBC database and prints JSON messages to standard
 * output. In discover mode it prints one catalog of every table and view, with their columns, key
 * columns and per-column inclusion metadata. Otherwise it splits the given catalog into
 * query-based and stream-based streams and syncs one of the two groups over a single connection.
 * For each stream in that group it prints a SCHEMA message, then a STATE naming the stream, then
 * one RECORD per row, then a STATE with currently_syncing cleared and the last row's
 * replication-key value stored as a bookmark. One state object is passed between these steps and
 * is changed in place by updateStateJSON.
 */
package com.zoho.agent.tap.jdbc;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.TextFormat;
import com.zoho.agent.tap.ZSTapCalatog;
import com.zoho.agent.tap.ZSTapInclusion;
import com.zoho.agent.tap.ZSTapMetaData;
import com.zoho.agent.tap.ZSTapPropMetaData;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.agent.tap.ZSTapStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSJDBCTap {

    /**
     * Keys and literal values used in the config, catalog, state and output message JSON; the same
     * literals are also matched against the catalog's metadata, so changing one changes what the
     * code reads as well as what it writes.
     */
    public static final String DISCOVER_MODE = "discover";
    public static final String DRIVER_CLASS = "driverclass";
    public static final String JDBC = "jdbc";
    public static final String USER_NAME = "username";
    public static final String PASS_WORD = "password";
    public static final String META_DATA = "metadata";
    public static final String BREAD_CRUMB = "breadcrumb";
    public static final String SELECTED = "selected";
    public static final String PROPERTIES = "properties";
    public static final String INCLUSION = "inclusion";
    public static final String AVAILABLE = "available";
    public static final String AUTOMATIC = "automatic";
    public static final String SELECTED_COLS = "selectedcols";
    public static final String STREAM = "stream";
    public static final String TYPE = "type";
    public static final String SCHEMA = "SCHEMA";
    public static final String SCHEMA_LOWERCASE = "schema";
    public static final String RECORD = "RECORD";
    public static final String RECORD_LOWERCASE = "record";
    public static final String STREAMS =  "streams";
    public static final String SELECTED_BY_DEFAULT = "selected-by-default";
    public static final String BOOKMARKS = "bookmarks";
    public static final String REPLICATION_METHOD = "replication-method";
    public static final String REPLICATION_KEY = "replication-key";
    public static final String REPLICATION_KEY_VALUE = "replication-key-value";
    public static final String INCREMENTAL = "INCREMENTAL";
    public static final String CURRENTLY_SYNCING = "currently_syncing";
    public static final String TAP_STREAM_ID = "tap_stream_id";
    public static final String VALUE = "value";
    public static final String SCHEMA_NAME = "schema-name";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String QUERY = "query";
    public static final String OBJECT = "object";
    public static final String SELECT_QUERY_STARTS_WITH = "select *";
    public static final String SEPERATOR = "_";
    public static final String STATE = "STATE";
    public static final String LAST_REPLICATION_METHOD = "last_replication_method";

    public static void main(String[] args) {

        try {
            // Waits five seconds before reading any argument; an interrupt during the wait only
            // prints its stack trace, and processing goes on.
            Thread.sleep(5000);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            // The agent starts its taps as "--config <file> <mode> [catalog] [state]", all files.
            boolean isArgsFile = "--config".equals(args[0]) || Boolean.parseBoolean(args[0]);
            JSONObject config = isArgsFile ? loadASJSONObject(args[1]) : new JSONObject(StringEscapeUtils.unescapeJava(args[1]));

            // Any mode string other than exactly "discover" is treated as a sync run, and that run
            // then requires a catalog in args[3].
            boolean isDiscoverMode = DISCOVER_MODE.equals(args[2]);

            JSONObject catalog = null;
            JSONObject state = null;


            if (!isDiscoverMode) {
                // State in args[4] is optional; when it is absent, state stays null and the sync
                // methods build a fresh state on their first stream.
                catalog = isArgsFile ? loadASJSONObject(args[3]) : new JSONObject(StringEscapeUtils.unescapeJava(args[3]));

                if (args.length > 4) {
                    state = isArgsFile ? loadASJSONObject(args[4]) : new JSONObject(StringEscapeUtils.unescapeJava(args[4]));
                }

                // The result is read below as an object holding the arrays queryBased and
                // streamBased; getJSONArray throws if either one is missing.
                catalog = ZSJDBCTapUtil.getSeperateCatalogForStreamAndQuery(catalog.getJSONArray(STREAMS));

                // Only one group runs per process: query-based streams take precedence,
                // stream-based streams run only when there are no query-based ones, and when both
                // are empty nothing is printed.
                if (catalog.getJSONArray("queryBased").length() > 0) {
                    writeTableDataFromQuery(config, catalog.getJSONArray("queryBased"), state);
                } else if(catalog.getJSONArray("streamBased").length() > 0) {
                    writeTableData(config, catalog.getJSONArray("streamBased"), state);
                }
                // Returning here keeps a sync run from also running discovery below.
                return;
            }

            writeTableMetaData(config);


        } catch (Exception e) {
            // Nothing is rethrown, so main returns normally after printing; for a SQLException
            // each exception chained through getNextException is printed in turn, so every error
            // the driver chained is reported.
            if (e instanceof SQLException) {

                printSqlException((SQLException) e);

                SQLException sqlException = ((SQLException) e).getNextException();
                while (sqlException != null) {

                    printSqlException(sqlException);

                    sqlException = sqlException.getNextException();
                }

            } else {

                System.err.println("Exception: " + e.toString());

                if (e.getCause() != null) {
                    System.err.println("Caused By: " + e.getCause().toString());
                }

                if (e instanceof JSONException) {
                    JSONException jsonException = (JSONException) e;
                    System.err.println("StackTrace: " + Arrays.toString(jsonException.getStackTrace()));
                }
            }
        }

    }

    /**
     * getCause is concatenated directly, so an exception without a cause prints "Caused By: null".
     */
    private static void printSqlException(SQLException e) {
        System.err.println("Exception: " + e.toString());
        System.err.println("Caused By: " + e.getCause());
        System.err.println("SQL State: " + e.getSQLState());
    }

    /**
     * Syncs streams that carry their own SQL text in "query" and a stream id in "stream". Column
     * names and types come from the result set's metadata rather than from the catalog. The
     * connection stays open across all streams and is closed in the outer finally block, even when
     * a stream fails.
     */
    private static void writeTableDataFromQuery(JSONObject config, JSONArray streams, JSONObject state) throws SQLException, JSONException, ClassNotFoundException {
        Connection connection = null;

        connection = getDBConnection(config);

        try {
            for (int j = 0; j < streams.length(); j++) {
                JSONObject stream = streams.getJSONObject(j);
                String streamId = stream.getString(STREAM);
                String query = stream.getString(QUERY);

                ResultSet data = getTableData(connection, query);

                try {
                    JSONArray selectedColumns = getSelectedColumnsForQuery(query, data);

                    // State is only built when none was passed in, and only on the first stream;
                    // it covers every stream in the array, so each later stream finds its bookmark
                    // in the same object.
                    if (state == null) {
                        state = getStateJSONForQuery(streamId, streams);
                    }


                    // The schema built from the result metadata gets selectedcols added, so
                    // getSchemaJSON can pick each property by the same names the records use.
                    System.out.println(getSchemaJSON(streamId, getSchemaOfConstructedQuery(data, selectedColumns, streamId).put(TYPE, SCHEMA).put(SELECTED_COLS, selectedColumns)));

                    // Prints the state with currently_syncing set to this stream before any of its
                    // records are printed.
                    System.out.println(updateStateJSON(streamId, state, null));

                    JSONObject recordJSON = writeRecordOfTable(data, selectedColumns, streamId);

                    // With no replication-key on the stream, opt(null) gives null and
                    // String.valueOf turns it into the text "null", so a bookmark value is written
                    // in every case.
                    String replicationKey = stream.has(REPLICATION_KEY) ? stream.getString(REPLICATION_KEY) : null;

                    updateStateJSON(streamId, state, String.valueOf(recordJSON.getJSONObject(RECORD_LOWERCASE).opt(replicationKey)));

                    // Passing a null stream clears currently_syncing, and the printed state still
                    // carries the bookmark value stored just above.
                    System.out.println(updateStateJSON(null, state, null));
                } finally {
                    data.close();
                }
            }
        } finally {
            connection.close();
        }

    }

    /**
     * Builds one output name per result column in column order. When the query text starts with
     * "select *" (lower-cased, with no leading space), each label gets its table name and "_" in
     * front; for example, column id of table orders becomes orders_id, so same-named columns from
     * joined tables get different keys.
     */
    private static JSONArray getSelectedColumnsForQuery(String query, ResultSet resultSet) throws SQLException {

        JSONArray selectedColumns = new JSONArray();

        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
            // Other queries keep the column labels exactly as the driver reports them, aliases
            // included.
            String columnPrepend = new String();

            if (query.toLowerCase().startsWith(SELECT_QUERY_STARTS_WITH)) {
                columnPrepend = resultSet.getMetaData().getTableName(i)+ SEPERATOR;
            }
            selectedColumns.put(columnPrepend + resultSet.getMetaData().getColumnLabel(i));
        }

        return selectedColumns;
    }

    //Builds the state JSON for query based streams, keeping each stream's replication method as last_replication_method
    public static JSONObject getStateJSONForQuery(String streamId, JSONArray stream) throws JSONException {

        JSONObject stateJson = new JSONObject();
        stateJson.put(TYPE, STATE);
        stateJson.put(CURRENTLY_SYNCING, streamId);
        stateJson.put(VALUE, new JSONObject().put(BOOKMARKS, new JSONObject()));

        // Bookmarks are keyed by the "stream" value and hold only last_replication_method, which
        // is JSON null when the stream has no replication-method; unlike getStateJSON, no
        // replication-key is stored.
        for (int i = 0; i < stream.length(); i++) {
            String tableName = stream.getJSONObject(i).getString(STREAM);
            stateJson.getJSONObject(VALUE).getJSONObject(BOOKMARKS).put(tableName, new JSONObject().put(LAST_REPLICATION_METHOD, stream.getJSONObject(i).has(REPLICATION_METHOD)? stream.getJSONObject(i).opt(REPLICATION_METHOD): JSONObject.NULL));
        }

        return stateJson;
    }

    /**
     * Builds a stream description for a raw query in which the stream id also serves as table name
     * and tap_stream_id. Each property takes its name from selectedColumns at index i-1, because
     * JDBC columns are numbered from 1.
     */
    private static JSONObject getSchemaOfConstructedQuery(ResultSet resultSet, JSONArray selectedColumns, String streamId) throws SQLException, JSONException {

        ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();

        ZSTapSchema.ZSTapSchemaBuilder tableSchemaBuilder = ZSTapSchema.builder();
        tableSchemaBuilder.type(OBJECT);

        for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {

            ZSTapProperty.ZSTapPropertyBuilder colPropertyBuilder = ZSTapProperty.builder();
            colPropertyBuilder.name(selectedColumns.getString(i-1));
            colPropertyBuilder.type("null");
            // JDBCType.valueOf throws IllegalArgumentException when a driver reports a vendor type
            // code that is not in the standard JDBC set.
            colPropertyBuilder.type(JDBCType.valueOf(resultSet.getMetaData().getColumnType(i)).getName());
            tableSchemaBuilder.property(colPropertyBuilder.build());
        }

        streamBuilder.schema(tableSchemaBuilder.build());
        streamBuilder.tap_stream_id(streamId);
        streamBuilder.table_name(streamId);
        streamBuilder.stream(streamId);

        // The built stream is turned into JSON by parsing its toString text.
        return new JSONObject(streamBuilder.build().toString());
    }

    /**
     * Prints one RECORD message per row, with every value read through getString; org.json drops a
     * key whose value is null, so a SQL NULL column is missing from that record. Returns the last
     * message printed so the caller can read its replication-key value.
     */
    private static JSONObject writeRecordOfTable(ResultSet data, JSONArray selectedColumns, String streamId) throws SQLException, JSONException {
        JSONObject recordJSON = null;
        while (data.next()) {
            recordJSON = new JSONObject();
            recordJSON.put(TYPE, RECORD);
            recordJSON.put(STREAM, streamId);

            JSONObject record = new JSONObject();

            for (int i = 1; i <= data.getMetaData().getColumnCount(); i++) {
                record.put(selectedColumns.getString(i-1), data.getString(i));
            }

            recordJSON.put(RECORD_LOWERCASE, record);
            System.out.println(recordJSON);
        }
        // An empty result still prints one RECORD in which every column is an empty string, so
        // each stream emits at least one record, and the bookmark value read from it becomes "".
        if(recordJSON == null ){
            recordJSON = new JSONObject();
            recordJSON.put(TYPE, RECORD);
            recordJSON.put(STREAM, streamId);

            JSONObject record = new JSONObject();

            for (int i = 0; i < data.getMetaData().getColumnCount(); i++) {
                record.put(selectedColumns.getString(i), "");
            }

            recordJSON.put(RECORD_LOWERCASE, record);
            System.out.println(recordJSON);
        }

        return recordJSON;
    }

    /**
     * Class.forName loads and initialises the driver class so it can register with DriverManager;
     * it throws ClassNotFoundException when the class is not on the classpath.
     */
    public static Connection getDBConnection(String driverClassName, String jdbcURL, String userName, String password) throws SQLException, ClassNotFoundException {
        Class.forName(driverClassName);
        return DriverManager.getConnection(jdbcURL, userName, password);
    }

    /**
     * The config must hold driverclass, jdbc, username and password; getString throws
     * JSONException if any of them is missing.
     */
    public static Connection getDBConnection(JSONObject config) throws SQLException, ClassNotFoundException, JSONException {
        return getDBConnection(config.getString(DRIVER_CLASS), config.getString(JDBC), config.getString(USER_NAME), config.getString(PASS_WORD));
    }

    /**
     * Discovery walks getTables for every name ("%") in every catalog and schema and for every
     * table type. Each row becomes one stream with a table-level metadata entry holding database
     * name, schema and key columns, plus one metadata entry and one schema property per column.
     */
    public static JSONObject getTablesMetData(JSONObject config) throws JSONException, SQLException, ClassNotFoundException, InvalidProtocolBufferException {

        Connection dbConnection = getDBConnection(config);
        DatabaseMetaData databaseMetaData = dbConnection.getMetaData();
        ResultSet resultSet = databaseMetaData.getTables(null, null, "%", null);
        String databaseName = dbConnection.getCatalog();

        try {

            ZSTapCalatog.ZSTapCalatogBuilder catalogBuilder = ZSTapCalatog.builder();
            //getting the metadata and building the catalog
            while (resultSet.next()) {

                ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();

                // Drivers that report no schema give null for TABLE_SCHEM, so the catalog name is
                // used instead; tap_stream_id is that name, then ".", then the table name, as in
                // sales.orders.
                String schema = resultSet.getString("TABLE_SCHEM") != null ? resultSet.getString("TABLE_SCHEM") : resultSet.getString("TABLE_CAT");
                String tblname = resultSet.getString("TABLE_NAME");

                boolean isView=false;

                if("VIEW".equals(resultSet.getString("TABLE_TYPE"))){
                    isView = true;
                }

                streamBuilder.table_name(tblname);
                streamBuilder.stream(tblname);
                streamBuilder.tap_stream_id(schema + "." + tblname);

                //Building TABLE_META data
                ZSTapPropMetaData.ZSTapPropMetaDataBuilder tablePropMetaBuilder = ZSTapPropMetaData.builder();
                tablePropMetaBuilder.database_name(databaseName);
                tablePropMetaBuilder.schema_name(schema);

                ResultSet pk;
                // A view reports no primary key, so every column found for that name is taken as a
                // key column; a table uses its primary-key columns. Both lookups match on the
                // table name only, not on schema.
                if(isView){
                    pk = databaseMetaData.getColumns(null, null, tblname, "%");
                }else{
                    pk = databaseMetaData.getPrimaryKeys(null, null, tblname);
                }
                List<String> pks =  new ArrayList<>();
                try{
                    // stops at the first column name that is already collected
                    while (pk.next() && !pks.contains(pk.getString(COLUMN_NAME))) {
                        pks.add(pk.getString(COLUMN_NAME));
                    }
                }
                finally {
                    pk.close();
                }

                tablePropMetaBuilder.table_key_properties(pks);

                ZSTapMetaData.ZSTapMetaDataBuilder tableMetaBuilder = ZSTapMetaData.builder();
                // An empty breadcrumb marks this as the table-level entry, which isTableSelected,
                // getSchemaName and the replication getters look for.
                tableMetaBuilder.breadcrumb(new ArrayList<>());
                tableMetaBuilder.metadata(tablePropMetaBuilder.build());

                //Building the table schema
                ZSTapSchema.ZSTapSchemaBuilder tableSchemaBuilder = ZSTapSchema.builder();
                tableSchemaBuilder.type(OBJECT);

                //adding table_meta
                streamBuilder.metadata(tableMetaBuilder.build());


                // Unlike the key lookup, the column lookup is narrowed to the resolved schema.
                ResultSet columnResultSet = databaseMetaData.getColumns(null, schema, tblname, null);
                try {
                    while (columnResultSet.next()) {
                        ZSTapPropMetaData.ZSTapPropMetaDataBuilder columnPropMetaBuilder = ZSTapPropMetaData.builder();
                        ZSTapProperty.ZSTapPropertyBuilder colPropertyBuilder = ZSTapProperty.builder();
                        String colname = columnResultSet.getString(COLUMN_NAME);
                        String colDataType = columnResultSet.getString("TYPE_NAME");

                        columnPropMetaBuilder.sql_datatype(colDataType);
                        colPropertyBuilder.name(colname);
                        // Key columns get inclusion automatic and are selected by default, so
                        // getSelectedColumns always keeps them; the other columns are available
                        // and are kept only when selected or selected-by-default is later set to
                        // true.
                        if (pks.contains(colname)) {
                            columnPropMetaBuilder.inclusion(ZSTapInclusion.automatic);
                            columnPropMetaBuilder.selected_by_default(true);
                            colPropertyBuilder.type(colDataType);
                        } else {
                            columnPropMetaBuilder.inclusion(ZSTapInclusion.available);
                            columnPropMetaBuilder.selected_by_default(false);
                            colPropertyBuilder.type("null");
                            colPropertyBuilder.type(colDataType);
                        }

                        ZSTapMetaData.ZSTapMetaDataBuilder colMetaBuilder = ZSTapMetaData.builder();
                        colMetaBuilder.metadata(columnPropMetaBuilder.build());
                        // The breadcrumb becomes ["properties", column name], the form
                        // getSelectedColumns matches to find column entries.
                        colMetaBuilder.breadcrumb(PROPERTIES);
                        colMetaBuilder.breadcrumb(colname);

                        tableSchemaBuilder.property(colPropertyBuilder.build());
                        streamBuilder.metadata(colMetaBuilder.build());
                    }
                }finally {
                    columnResultSet.close();
                }

                streamBuilder.schema(tableSchemaBuilder.build());
                catalogBuilder.stream(streamBuilder.build());
            }
            return new JSONObject(catalogBuilder.build().toString());
        } finally {
            // Closes the connection, then the table list, whether the catalog was built or an
            // exception was thrown.
            dbConnection.close();
            resultSet.close();
        }

    }

    /**
     * Prints the catalog with print, not println, so no line break follows it.
     */
    public static void writeTableMetaData(JSONObject config) throws ClassNotFoundException, SQLException, InvalidProtocolBufferException, JSONException {
        System.out.print(getTablesMetData(config));
    }


    /**
     * Returns an object keyed by stream name that holds only selected streams. Each value is a
     * copy, made by reparsing the stream's text, with selectedcols added, so the input catalog is
     * left unchanged. A later stream with the same name replaces an earlier one.
     */
    public static JSONObject getSelectedTableAndColumn(JSONArray streams) throws JSONException {

        JSONObject toReturn = new JSONObject();

        for (int i = 0; i < streams.length(); i++) {

            JSONObject stream = streams.getJSONObject(i);
            JSONArray metaData = stream.getJSONArray(META_DATA);

            if (isTableSelected(metaData)) {
                JSONObject modStream = new JSONObject(stream.toString());
                modStream.put(SELECTED_COLS, getSelectedColumns(metaData));
                toReturn.put(stream.getString(STREAM), modStream);
            }
        }
        return toReturn;
    }

    /**
     * Only the first table-level entry (empty breadcrumb) decides: a missing selected flag means
     * not selected, and a catalog with no table-level entry gives false.
     */
    public static boolean isTableSelected(JSONArray metaData) throws JSONException {

        for (int i = 0; i < metaData.length(); i++) {
            if (metaData.getJSONObject(i).getJSONArray(BREAD_CRUMB).length() == 0) {

                return metaData.getJSONObject(i).getJSONObject(META_DATA).has(SELECTED) && metaData.getJSONObject(i).getJSONObject(META_DATA).getBoolean(SELECTED);
            }
        }

        return false;
    }

    /**
     * Reads schema-name from the first table-level entry, or returns null when that entry lacks it
     * or no such entry exists; any later table-level entries are ignored.
     */
    public static String getSchemaName(JSONArray metaData) throws JSONException {

        for (int i = 0; i < metaData.length(); i++) {
            if (metaData.getJSONObject(i).getJSONArray(BREAD_CRUMB).length() == 0) {
                return metaData.getJSONObject(i).getJSONObject(META_DATA).has(SCHEMA_NAME)? metaData.getJSONObject(i).getJSONObject(META_DATA).getString(SCHEMA_NAME):null;
            }
        }

        return null;
    }

    /**
     * Same lookup as getSchemaName, but for replication-method; callers compare the result to
     * INCREMENTAL exactly, with matching case.
     */
    public static String getReplicationMethod(JSONArray metaData) throws JSONException {

        for (int i = 0; i < metaData.length(); i++) {
            if (metaData.getJSONObject(i).getJSONArray(BREAD_CRUMB).length() == 0) {
                return metaData.getJSONObject(i).getJSONObject(META_DATA).has(REPLICATION_METHOD)? metaData.getJSONObject(i).getJSONObject(META_DATA).getString(REPLICATION_METHOD):null;
            }
        }

        return null;
    }

    /**
     * Same lookup for replication-key; a null result makes the callers read the record value with
     * opt(null), which gives null.
     */
    public static String getReplicationKey(JSONArray metaData) throws JSONException {

        for (int i = 0; i < metaData.length(); i++) {
            if (metaData.getJSONObject(i).getJSONArray(BREAD_CRUMB).length() == 0) {
                return metaData.getJSONObject(i).getJSONObject(META_DATA).has(REPLICATION_KEY)? metaData.getJSONObject(i).getJSONObject(META_DATA).getString(REPLICATION_KEY):null;
            }
        }

        return null;
    }

    /**
     * Collects column names from entries whose breadcrumb starts with "properties", using the
     * second breadcrumb element, in metadata order. Automatic columns are always kept; available
     * ones are kept when selected or selected-by-default is true. Every column entry must carry
     * inclusion, or getString throws.
     */
    public static JSONArray getSelectedColumns(JSONArray metaData) throws JSONException {

        JSONArray toReturn = new JSONArray();

        for (int i = 0; i < metaData.length(); i++) {

            if (metaData.getJSONObject(i).getJSONArray(BREAD_CRUMB).length() != 0 &&  PROPERTIES.equals(metaData.getJSONObject(i).getJSONArray(BREAD_CRUMB).getString(0))) {

                String columnName = metaData.getJSONObject(i).getJSONArray(BREAD_CRUMB).getString(1);

                if (AUTOMATIC.equals(metaData.getJSONObject(i).getJSONObject(META_DATA).getString(INCLUSION))) {
                    toReturn.put(columnName);
                } else if (AVAILABLE.equals(metaData.getJSONObject(i).getJSONObject(META_DATA).getString(INCLUSION)) && metaData.getJSONObject(i).getJSONObject(META_DATA).has(SELECTED) && metaData.getJSONObject(i).getJSONObject(META_DATA).getBoolean(SELECTED)) {
                    toReturn.put(columnName);
                }else if(AVAILABLE.equals(metaData.getJSONObject(i).getJSONObject(META_DATA).getString(INCLUSION)) && metaData.getJSONObject(i).getJSONObject(META_DATA).has(SELECTED_BY_DEFAULT) && metaData.getJSONObject(i).getJSONObject(META_DATA).getBoolean(SELECTED_BY_DEFAULT)){
                    toReturn.put(columnName);
                }
            }
        }

        return toReturn;
    }

    /**
     * Joins the selected columns unquoted and adds the schema prefix when one is given. For
     * example, selectedcols ["id","name"], schema sales and table_name orders give "select id,name
     * from sales.orders".
     */
    public static String getSelectQuery(JSONObject stream ,String schemaName) throws JSONException {
        StringBuilder toReturn = new StringBuilder();

        toReturn.append("select ");

        JSONArray selectedCols = stream.getJSONArray(SELECTED_COLS);

        for (int i = 0; i < selectedCols.length(); i++) {
            toReturn.append(selectedCols.getString(i));
            if (i != selectedCols.length() - 1) {
                toReturn.append(",");
            }
        }

        toReturn.append(" from ");

        if(schemaName != null){
            toReturn.append(schemaName).append(".");
        }

        toReturn.append(stream.getString("table_name"));

        return toReturn.toString();
    }

    /**
     * Runs the query text as given on a new Statement and returns its open result set for the
     * caller to read and close.
     */
    public static ResultSet getTableData(Connection connection, String query) throws SQLException {
        Statement stmt = connection.createStatement();
        return stmt.executeQuery(query);
    }

    /**
     * Syncs catalog streams whose table-level metadata is selected, building SQL from the selected
     * columns over one connection that is closed in the finally block. Streams are visited in the
     * key order of the org.json object, which need not match catalog order.
     */
    public static void writeTableData(JSONObject config, JSONArray catalog, JSONObject state) throws JSONException, SQLException, ClassNotFoundException, TextFormat.ParseException, InvalidProtocolBufferException {

        Connection conn = null;

        conn = getDBConnection(config);

        try {

            JSONObject selectedStreams = getSelectedTableAndColumn(catalog);
            Iterator keyIterator =  selectedStreams.keys();

            while (keyIterator.hasNext()) {

                String streamName = String.valueOf(keyIterator.next());
                JSONObject streamJSON = selectedStreams.getJSONObject(streamName);
                String streamId = streamJSON.getString(TAP_STREAM_ID);

                // Only the exact text INCREMENTAL selects incremental sync; any other or missing
                // method syncs the full table.
                boolean isIncrementalReplication = INCREMENTAL.equals(getReplicationMethod(streamJSON.getJSONArray(META_DATA)));

                String selectquery;

                if (isIncrementalReplication) {
                    // The query is built from the state as it stands before this stream runs; with
                    // no incoming state, the first stream's incremental query has no WHERE or
                    // ORDER BY.
                    selectquery = getIncrementalSyncQuery(streamJSON, getSchemaName(streamJSON.getJSONArray(META_DATA)), state);
                } else {
                    selectquery = getFullTableSyncQuery(streamJSON, getSchemaName(streamJSON.getJSONArray(META_DATA)));
                }

                if (state == null) {
                    // Built once from all selected streams, with bookmarks keyed by tap_stream_id,
                    // which is the key updateStateJSON later looks up.
                    state = getStateJSON(null, selectedStreams);
                }

                System.out.println(getSchemaJSON(streamId, streamJSON));
                System.out.println(updateStateJSON(streamId, state, null));
                ResultSet data = getTableData(conn, selectquery);


                try {
                    JSONArray selectedCols = streamJSON.getJSONArray(SELECTED_COLS);

                    JSONObject recordJSON = writeRecordOfTable(data, selectedCols, streamId);
                    // The bookmark value comes from the last printed record, so with an ORDER BY
                    // on the key it holds the highest key value read; an empty table stores "".
                    updateStateJSON(streamId, state, String.valueOf(recordJSON.getJSONObject(RECORD_LOWERCASE).opt(getReplicationKey(streamJSON.getJSONArray(META_DATA)))));

                    System.out.println(updateStateJSON(null, state, null));
                } finally {
                    data.close();
                }

            }
        } finally {
            conn.close();
        }

    }

    /**
     * Builds a SCHEMA message whose properties hold only the selected columns, each copied from
     * the stream's schema.properties; getJSONObject throws if a selected column has no property
     * there. The stream field is set from streamName.
     */
    public static JSONObject getSchemaJSON(String streamName, JSONObject streamJSON) throws JSONException {
        JSONObject toReturn = new JSONObject();
        toReturn.put(TYPE, SCHEMA);
        toReturn.put(STREAM, streamName);

        JSONObject schema = new JSONObject();

        JSONArray selectedCols = streamJSON.getJSONArray(SELECTED_COLS);

        schema.put(PROPERTIES, new JSONObject());

        for (int i = 0; i < selectedCols.length(); i++) {

            schema.getJSONObject(PROPERTIES).put(selectedCols.getString(i), streamJSON.getJSONObject(SCHEMA_LOWERCASE).getJSONObject(PROPERTIES).getJSONObject(selectedCols.getString(i)));

        }
        toReturn.put(SCHEMA_LOWERCASE, schema);
        return toReturn;
    }

    /**
     * Reads the whole file into one string using the platform default charset, then parses it as a
     * single JSON object.
     */
    public static JSONObject loadASJSONObject(String path) throws IOException, JSONException {
        InputStream is = new FileInputStream(path);
        String jsonTxt = IOUtils.toString(is);
        return new JSONObject(jsonTxt);
    }

    /**
     * The input is keyed by stream name, but bookmarks are keyed by each stream's tap_stream_id.
     * For example, an INCREMENTAL stream public.orders with key updated_at gives
     * {"public.orders":{"last_replication_method":"INCREMENTAL","replication-key":"updated_at"}}.
     */
    public static JSONObject getStateJSON(String currentStream, JSONObject selectedTableAndCols) throws JSONException {
        JSONObject toReturn = new JSONObject();

        JSONObject bookmarks = new JSONObject();

        Iterator selectedTableIterator = selectedTableAndCols.keys();
        JSONObject stream;
        while (selectedTableIterator.hasNext()) {
            String streamKey = String.valueOf(selectedTableIterator.next());
            stream = new JSONObject();
            String replicationMethod = getReplicationMethod(selectedTableAndCols.getJSONObject(streamKey).getJSONArray(META_DATA));
            stream.put(LAST_REPLICATION_METHOD,replicationMethod != null ? replicationMethod : JSONObject.NULL);

            if (INCREMENTAL.equals(replicationMethod)) {
                stream.put(REPLICATION_KEY, getReplicationKey(selectedTableAndCols.getJSONObject(streamKey).getJSONArray(META_DATA)));
            }

            bookmarks.put(selectedTableAndCols.getJSONObject(streamKey).getString(TAP_STREAM_ID), stream);
        }

        toReturn.put(TYPE, STATE);
        toReturn.put(CURRENTLY_SYNCING, currentStream != null ? currentStream : JSONObject.NULL);
        toReturn.put(VALUE, new JSONObject().put(BOOKMARKS, bookmarks));
        return toReturn;
    }

    /**
     * Changes the given state in place and returns that same object, so callers must print it
     * right away to capture this step. A null stream writes JSON null into currently_syncing. With
     * a non-null value, the stream must already have a bookmark, or getJSONObject throws.
     */
    public static JSONObject updateStateJSON(String currentStream, JSONObject prevState, String replicationVal) throws JSONException {

        prevState.put(CURRENTLY_SYNCING, currentStream != null ? currentStream : JSONObject.NULL);
        if (replicationVal != null) {
            prevState.getJSONObject(VALUE).getJSONObject(BOOKMARKS).getJSONObject(currentStream).put(REPLICATION_KEY_VALUE, replicationVal);
        }
        return prevState;
    }

    public static String getFullTableSyncQuery(JSONObject stream,String schemaName) throws JSONException {
        return getSelectQuery(stream,schemaName);
    }

    /**
     * Filtering depends only on the state: when the state has a bookmark for the stream's
     * tap_stream_id, its replication-key (required there) is used. With a stored value, "select
     * id,name from sales.orders" becomes "... WHERE id > 120 ORDER BY id"; without a stored value
     * only ORDER BY is added.
     */
    public static String getIncrementalSyncQuery(JSONObject stream, String schemaName, JSONObject state) throws JSONException {
        StringBuilder selectQuery = new StringBuilder().append(getSelectQuery(stream, schemaName));

        String streamName = stream.getString(TAP_STREAM_ID);

        if (state != null && state.getJSONObject(VALUE).getJSONObject(BOOKMARKS).has(streamName)) {
            JSONObject streamState = state.getJSONObject(VALUE).getJSONObject(BOOKMARKS).getJSONObject(streamName);
            String replicationKey = streamState.getString(REPLICATION_KEY);

            if (streamState.has(REPLICATION_KEY_VALUE)) {
                String replicationValue = String.valueOf(streamState.get(REPLICATION_KEY_VALUE));
                selectQuery.append(" WHERE ").append(replicationKey).append(" > ").append(toSqlLiteral(replicationValue));
            }
            selectQuery.append(" ORDER BY ").append(replicationKey);
        }
        return selectQuery.toString();

    }

    /**
     * Values that are plain decimals, such as 120 or -3.5, stay unquoted; anything else is
     * single-quoted with inner quotes doubled, so O'Neil becomes 'O''Neil', and 1e5 and the text
     * null are quoted as strings.
     */
    private static String toSqlLiteral(String value) {
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }
}
