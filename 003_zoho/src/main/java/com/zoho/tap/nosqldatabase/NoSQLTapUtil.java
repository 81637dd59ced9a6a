/*
 * Helpers for a MongoDB-backed tap: they open a connection from a JSON config, pick a query
 * wrapper, and turn fetched documents into the schema, state and record messages the tap emits.
 * getConnection reads the config and passes the timeouts and connection string to
 * getNoSQLConnection, which, like getZNoSqlQueryWrapper, accepts only type 35. Schemas come either
 * from a table's declared column types (getStreamJson feeding getSchemaJSON) or from sampling
 * documents (getStreamJsonOnCollection). Both build a stream through the builders, serialize it,
 * and copy each column's property into a flat "properties" object. writeRecordOfTable emits one
 * record per row through DPIOUtil.writeData.
 */
package com.zoho.tap.nosqldatabase;

import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlQueryWrapper;
import com.zoho.analytics.db.nonjdbc.ZNoSqlResultSet;
import com.zoho.analytics.db.nonjdbc.ZNoSqlTimeOut;
import com.zoho.analytics.db.nonjdbc.converter.ZNoSqlJsonConverter;
import com.zoho.analytics.db.nonjdbc.mongodb.ZMongoConnectionAdapter;
import com.zoho.analytics.db.nonjdbc.mongodb.ZMongoQueryWrapper;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.ZAJSONTable;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoSQLTapUtil {

    /**
     * The config must hold a nested "noSQLTimeout" object with four long values plus "conStrUrl",
     * "connectionType" and "database_type". Any missing or mistyped key raises a JSONException,
     * which is rethrown as JSON_FORMAT_EXCEPTION.
     */
    public static ZNoSqlConnection getConnection(JSONObject config) throws TapException {
        try {
            JSONObject noSQLTimeOut = config.getJSONObject("noSQLTimeout");
            ZNoSqlTimeOut zNoSqlTimeOut = new ZNoSqlTimeOut(noSQLTimeOut.getLong("maxWaitTime"), noSQLTimeOut.getLong("maxConnectionLifeTime"), noSQLTimeOut.getLong("socketConnectTimeout"), noSQLTimeOut.getLong("socketReadTimeout"));
            String connectionStr = config.getString("conStrUrl");
            String connectionType = config.getString("connectionType");
            int dbType = config.getInt("database_type");
            return getNoSQLConnection(dbType, connectionStr, zNoSqlTimeOut, connectionType);
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    /**
     * Any exception from the adapter while connecting is wrapped as UNABLE_TO_CONNECT_DATABASE.
     * Every type other than 35 fails with UNSUPPORTED_DATABASE_TYPE before any connection is
     * attempted.
     */
    public static ZNoSqlConnection getNoSQLConnection(int dbType, String connectionString, ZNoSqlTimeOut zNoSqlTimeOut, String connectionType) throws TapException {
        switch (dbType){
            case 35: // MongoDB
                try {
                    return new ZMongoConnectionAdapter(connectionString, zNoSqlTimeOut,connectionType).getConnection();
                } catch ( Exception e ) {
                    throw new TapException(TapError.UNABLE_TO_CONNECT_DATABASE, e);
                }
            default:
                throw new TapException(TapError.UNSUPPORTED_DATABASE_TYPE);
        }
    }

    /**
     * Copies the elements in list order. A null list throws NullPointerException, and an empty
     * list gives an empty array.
     */
    public static JSONArray toConvertListToJSONArray(List list) {
        JSONArray toReturn = new JSONArray();
        for(int i = 0; i < list.size(); i++) {
            toReturn.put(list.get(i));
        }
        return toReturn;
    }

    /**
     * Uses the same type dispatch as getNoSQLConnection, so a connection and its query wrapper
     * always agree on the database type.
     */
    public static ZNoSqlQueryWrapper getZNoSqlQueryWrapper(int dbType) throws TapException {
        switch (dbType) {
            case 35: // MongoDB
                return new ZMongoQueryWrapper();
            default:
                throw new TapException(TapError.UNSUPPORTED_DATABASE_TYPE);
        }
    }

    /**
     * Builds a {"type":"schema","stream":...,"schema":{"properties":{...}}} message with one entry
     * per column, in the table's column order. Each entry is read back from the serialized stream
     * produced by getStreamJson. A column missing there surfaces as JSON_FORMAT_EXCEPTION.
     */
    public static JSONObject getSchemaJSON(String streamName, ZAJSONTable table) throws TapException {
        try {
            List<String> cols = table.getColumnsList();
            JSONObject toReturn = new JSONObject();
            toReturn.put("type", "schema");
            toReturn.put("stream", streamName);
            JSONObject schema = new JSONObject();
            schema.put("properties", new JSONObject());
            JSONObject streamJSON = getStreamJson(streamName, table);
            for(int i = 0; i < cols.size(); i++) {
                schema.getJSONObject("properties").put(cols.get(i), streamJSON.getJSONObject("schema").getJSONObject("properties").getJSONObject(cols.get(i)));
            }
            toReturn.put("schema", schema);
            return toReturn;
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    /**
     * Each selected column's type is taken from the table's column-to-type map. A column absent
     * from that map gets a null type. The stream id also serves as the table name and the stream
     * name.
     */
    public static JSONObject getStreamJson(String streamId, ZAJSONTable table) throws TapException{
        try {
            List<String> selectedColumns = table.getColumnsList();
            HashMap<String, String> columns = table.getColumns();
            ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();
            ZSTapSchema.ZSTapSchemaBuilder tableSchemaBuilder = ZSTapSchema.builder();
            tableSchemaBuilder.type("object");
            for(int i = 0; i < selectedColumns.size(); i++) {
                ZSTapProperty.ZSTapPropertyBuilder colPropertyBuilder = ZSTapProperty.builder();
                colPropertyBuilder.name(selectedColumns.get(i));
                colPropertyBuilder.type("null");
                colPropertyBuilder.type(columns.get(selectedColumns.get(i)));
                tableSchemaBuilder.property(colPropertyBuilder.build());
            }
            streamBuilder.schema(tableSchemaBuilder.build());
            streamBuilder.tap_stream_id(streamId);
            streamBuilder.table_name(streamId);
            streamBuilder.stream(streamId);
            return new JSONObject(streamBuilder.build().toString());
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    /**
     * For streamId "orders" the result is
     * {"type":"STATE","currently_syncing":"orders","value":{"bookmarks":{"orders":{"last_replication_method":null}}}}.
     * JSONObject.NULL is used so the key is kept, because putting a plain null would drop it.
     */
    public static JSONObject getStateJSON(String streamId) throws TapException {
        try {
            JSONObject stateJson = new JSONObject();
            stateJson.put("type", "STATE");
            stateJson.put("currently_syncing", streamId);
            stateJson.put("value", new JSONObject().put("bookmarks", new JSONObject()));
            stateJson.getJSONObject("value").getJSONObject("bookmarks").put(streamId, new JSONObject().put("last_replication_method", JSONObject.NULL));
            return stateJson;
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    /**
     * Writes exactly one record per call and returns what was written. A non-empty row is copied
     * as is. An empty row becomes a placeholder with every selected column set to "": for columns
     * [a, b] it writes {"a":"","b":""}.
     */
    public static JSONObject writeRecordOfTable(JSONOrderedObject jsonOrderedObject, List<String> selectedColumns, String streamId) throws TapException {
        try {
            JSONObject recordJSON = null;
            if ( !jsonOrderedObject.isEmpty() ) {
                recordJSON = new JSONObject();
                recordJSON.put("type", "RECORD");
                recordJSON.put("stream", streamId);
                JSONObject record = new JSONObject(jsonOrderedObject.toJSONString());
                recordJSON.put("record", record);
                DPIOUtil.writeData(recordJSON);
            }
            // recordJSON is still null here only when the row was empty, so the two branches never
            // both write.
            if ( recordJSON == null ){
                recordJSON = new JSONObject();
                recordJSON.put("type", "RECORD");
                recordJSON.put("stream", streamId);
                JSONObject record = new JSONObject();
                for (int i = 0; i < selectedColumns.size(); i++) {
                    record.put(selectedColumns.get(i), "");
                }
                recordJSON.put("record", record);
                DPIOUtil.writeData(recordJSON);
            }
            return recordJSON;
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        }
    }

    /**
     * Streams every remaining document into one JSON array text. A comma is written before each
     * element except the first: two documents give "[{...},{...}]", none gives "[]". The result
     * set is read to the end but not closed here.
     */
    public static StringBuilder getDataFromNoSQLResultSet(ZNoSqlResultSet<Document> resultSet) {
        StringBuilder result = new StringBuilder("[");
        boolean hasPrevious = false;
        while (resultSet.hasNext()) {
            JSONOrderedObject jsonOrderedObject = ZNoSqlJsonConverter.convert(resultSet.next());
            if (!hasPrevious) {
                hasPrevious = true;
            } else if (hasPrevious) {
                result.append(",");
            }
            result.append(jsonOrderedObject.toJSONString());
        }
        result.append("]");
        return result;
    }

    /**
     * Infers a schema from at most sampleRowCount documents, stopping early when the result set
     * runs out. selectedCols belongs to the caller and is added to as fields are seen, so that
     * only a field's first sighting creates its property. The result set is closed in the finally
     * block whether or not the schema is built.
     */
    public static JSONObject getStreamJsonOnCollection(ZNoSqlResultSet zNoSqlResultSet, int sampleRowCount, String streamId, Set<String> selectedCols) throws TapException{
        try {
            ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();
            ZSTapSchema.ZSTapSchemaBuilder tableSchemaBuilder = ZSTapSchema.builder();
            tableSchemaBuilder.type("object");
            for ( int i = 0; i < sampleRowCount && zNoSqlResultSet.hasNext() ; i++ ) {
                JSONOrderedObject document = ZNoSqlJsonConverter.convert(zNoSqlResultSet.next());
                Set<String> selectedColumns = document.keySet();
                for(String col : selectedColumns) {
                    if (!selectedCols.contains(col) )
                    {
                        ZSTapProperty.ZSTapPropertyBuilder colPropertyBuilder = ZSTapProperty.builder();
                        colPropertyBuilder.name(col);
                        colPropertyBuilder.type("null");
                        // A field's type is the Java simple class name of the first value seen for
                        // it, or "null" when that value is null. Later documents cannot change that
                        // type, because the field is marked as seen just below.
                        colPropertyBuilder.type(document.get(col) == null ? "null" : document.get(col).getClass().getSimpleName());
                        tableSchemaBuilder.property(colPropertyBuilder.build());
                    }
                }
                // Marking every key of this document as seen, after its loop, keeps later
                // documents from redefining these fields.
                selectedCols.addAll(selectedColumns);
            }
            streamBuilder.schema(tableSchemaBuilder.build());
            streamBuilder.tap_stream_id(streamId);
            streamBuilder.table_name(streamId);
            streamBuilder.stream(streamId);
            JSONObject streamJSON = new JSONObject(streamBuilder.build().toString());

            JSONObject toReturn = new JSONObject();
            toReturn.put("type", "schema");
            toReturn.put("stream", streamId);
            JSONObject schema = new JSONObject();
            schema.put("properties", new JSONObject());
            // The output covers every name in selectedCols after sampling, not just the new ones,
            // in the set's iteration order.
            for(String col : selectedCols) {
                schema.getJSONObject("properties").put(col, streamJSON.getJSONObject("schema").getJSONObject("properties").getJSONObject(col));
            }
            toReturn.put("schema", schema);
            return toReturn;
        } catch (JSONException e) {
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION, e);
        } finally {
            if (zNoSqlResultSet != null) {
                zNoSqlResultSet.close();
            }
        }
    }
}
