/*
 * Turns tabular input into a sequence of JSON messages written through DPIOUtil.writeData: one
 * SCHEMA message, then one RECORD message per data row, optional DELETE_RECORD or
 * UNDO_DELETE_RECORD messages, and finally the caller's state object. Input can be a parsed JSON
 * array of rows, a raw stream parsed by file extension, ZStorage files read in batches, or a JDBC
 * ResultSet. In each path the first row, or the result set metadata, gives the column names that
 * key every record, and the schema message is built by getSchemaJSON from the catalog's
 * "selectedcols" and "schema.properties". The catalog argument may be modified in place.
 */
package com.zoho.tap.util;

import com.zoho.config.DPIOUtil;
import com.zoho.dpaas.storage.ZStorage;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.util.parser.BatchReader;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StdOutUtil {

  private static final String DISCOVER_MODE = "discover";
  private static final String DRIVER_CLASS = "driverclass";
  private static final String JDBC = "jdbc";
  private static final String USER_NAME = "username";
  private static final String PASS_WORD = "password";
  private static final String META_DATA = "metadata";
  private static final String BREAD_CRUMB = "breadcrumb";
  private static final String SELECTED = "selected";
  private static final String PROPERTIES= "properties";
  private static final String INCLUSION = "inclusion";
  private static final String AVAILABLE = "available";
  private static final String AUTOMATIC = "automatic";


  private static final String SELECTED_COLS = "selectedcols";
  private static final String STREAM = "stream";
  private static final String TYPE = "type";
  private static final String SCHEMA = "SCHEMA";
  private static final String SCHEMA_LOWERCASE = "schema";
  private static final String RECORD = "RECORD";
  private static final String DELETE_RECORD = "DELETE_RECORD";
  private static final String UNDO_DELETE_RECORD = "UNDO_DELETE_RECORD";
  private static final String RECORD_LOWERCASE = "record";
  private static final String STREAMS = "streams";
  private static final String SELECTED_BY_DEFAULT = "selected-by-default";
  private static final String BOOKMARKS = "bookmarks";
  private static final String REPLICATION_METHOD = "replication-method";
  private static final String REPLICATION_KEY = "replication-key";
  private static final String REPLICATION_KEY_VALUE = "replication-key-value";
  private static final String INCREMENTAL = "INCREMENTAL";
  private static final String CURRENTLY_SYNCING = "currently_syncing";
  private static final String TAP_STREAM_ID = "tap_stream_id";
  private static final String VALUE = "value";
  private static final String SCHEMA_NAME = "schema-name";
  private static final String COLUMN_NAME = "COLUMN_NAME";
  private static final String CREATE_SCHEMA_IF_NOT_EXISTS="create_schema_if_not_exists";

  private static final Logger LOGGER = Logger.getLogger(StdOutUtil.class.getName());


  /**
   * Element 0 of fileContent must be the header row and later elements are data rows; the state
   * object is written only after every record has been written.
   */
  public static boolean emitRecords(String streamId, JSONArray fileContent, InputStream errorStream, JSONObject importCatalog, JSONObject state, boolean createSchemaIfNotexists, JSONArray fields) throws Exception {

    // Header cells that match a form_component_id in fields are renamed to that field's link name,
    // so records and schema use link names rather than raw ids.
    JSONArray headerRow = getHeader(new JSONArray(fileContent.get(0).toString()), fields);
    // When the catalog carries its own schema, every header column must have an entry in
    // schema.properties, because getSchemaJSON looks each selected column up with getJSONObject
    // and fails on a missing one.
    if(importCatalog.has("schema")) {
        if(!importCatalog.has("selectedcols")){
          importCatalog.put("selectedcols", headerRow);
        }
        DPIOUtil.writeData(getSchemaJSON(streamId, importCatalog));
    }
    else{
        JSONObject streamJSON = new JSONObject();
        // Without a catalog schema, every header column is declared as type "string" and
        // "required" defaults to ["id"] unless the catalog supplies key_properties.
        JSONArray key_properties =  importCatalog.has("key_properties") ? importCatalog.getJSONArray("key_properties") : new JSONArray().put("id");
        streamJSON.put("selectedcols", headerRow);
        streamJSON.put("schema", new JSONObject().put("properties", new JSONObject()));
        streamJSON.getJSONObject("schema").put("required", key_properties);
        for (int i = 0; i < headerRow.length(); i++) {
          streamJSON.getJSONObject("schema").getJSONObject("properties").put(headerRow.getString(i), new JSONObject().put("type", "string"));
        }
        streamJSON.put("key_properties",key_properties);
        DPIOUtil.writeData(getSchemaJSON(streamId, streamJSON));
    }

    if(fileContent.length() > 1){
      JSONObject recordJSON = null;
      for (int i = 1; i < fileContent.length(); i++) {
        JSONArray row = fileContent.getJSONArray(i);
        recordJSON = new JSONObject();
        recordJSON.put(TYPE, RECORD);
        recordJSON.put(STREAM, streamId);
        JSONObject record = new JSONObject();
        // Cell j is paired with header column j, so a row shorter than the header yields a record
        // with fewer keys, e.g. header [a,b,c] and row [1,2] gives {"a":"1","b":"2"}.
        for(int j =0; j < row.length(); j++) {
            String colName = headerRow.getString(j);
            record.put(colName, row.getString(j));
        }
        recordJSON.put(RECORD_LOWERCASE, record);
        recordJSON.put(CREATE_SCHEMA_IF_NOT_EXISTS, createSchemaIfNotexists);
        LOGGER.log(Level.INFO, "record {0} for stream - {1}", new Object[]{record.toString(), streamId});
        DPIOUtil.writeData(recordJSON);
      }

    }
    DPIOUtil.writeData(state);

    return true;
  }

  /**
   * Picks the parser from the catalog's "extension" and loads the whole stream into memory as an
   * array of rows before emitting anything.
   */
  public static boolean emitRecords(String streamId, InputStream inputStream, InputStream errorStream,  JSONObject importCatalog, JSONObject state, boolean createSchemaIfNotexists) throws Exception {

    String extension = importCatalog.getString("extension");
    FileType fileType = FileType.getFileTypeForExtension(extension);
    JSONArray fileContent =  fileType.getFileParser().loadDataAsArray(inputStream);


    // A header that has "Id" but no "id" gets the column renamed to "id", which matches the
    // default required key ["id"] used below when the catalog has no key_properties.
    JSONArray headerRow = getUpdatedIdColInHeaderRow(new JSONArray(fileContent.get(0).toString()));
    if(importCatalog.has("schema")) {
        if(!importCatalog.has("selectedcols")){
          importCatalog.put("selectedcols", headerRow);
        }
        DPIOUtil.writeData(getSchemaJSON(streamId, importCatalog));
    }
    else{
        JSONObject streamJSON = new JSONObject();
        JSONArray key_properties =  importCatalog.has("key_properties") ? importCatalog.getJSONArray("key_properties") : new JSONArray().put("id");
        streamJSON.put("selectedcols", headerRow);
        streamJSON.put("schema", new JSONObject().put("properties", new JSONObject()));
        streamJSON.getJSONObject("schema").put("required", key_properties);
        for (int i = 0; i < headerRow.length(); i++) {
          streamJSON.getJSONObject("schema").getJSONObject("properties").put(headerRow.getString(i), new JSONObject().put("type", "string"));
        }
        streamJSON.put("key_properties",key_properties);
        DPIOUtil.writeData(getSchemaJSON(streamId, streamJSON));
    }
    JSONObject recordJSON = null;
    for (int i = 1; i < fileContent.length(); i++) {
      JSONArray row = fileContent.getJSONArray(i);
      recordJSON = new JSONObject();
      recordJSON.put(TYPE, RECORD);
      recordJSON.put(STREAM, streamId);
      JSONObject record = new JSONObject();
      for(int j =0; j < row.length(); j++) {
          String colName = headerRow.getString(j);
          record.put(colName, row.getString(j));
      }
      recordJSON.put(RECORD_LOWERCASE, record);
      recordJSON.put(CREATE_SCHEMA_IF_NOT_EXISTS, createSchemaIfNotexists);
      LOGGER.log(Level.INFO, "record {0} for stream - {1}", new Object[]{record.toString(), streamId});
      DPIOUtil.writeData(recordJSON);
    }
    DPIOUtil.writeData(state);
    return true;
  }


  /**
   * Writes the UNDO_DELETE_RECORD message only after the six-argument ZStorage variant returns, so
   * any exception while emitting records skips it.
   */
  public static void emitRecords(String streamId, ZStorage zStorage, ZStorage delZStorage, JSONObject importCatalog, JSONObject delResultObj) throws Exception {
    if(emitRecords(streamId, zStorage, delZStorage, null, importCatalog, null)){
      emitDeleteRecords(streamId, delResultObj);
    }
  }
  public static void emitDeleteRecords(String streamId, JSONObject delResultObj) throws Exception {
    if(delResultObj != null){
      JSONObject recordJSON = new JSONObject();
      recordJSON.put(TYPE, UNDO_DELETE_RECORD);
      recordJSON.put(STREAM, streamId);
      // The whole result object becomes the record payload unchanged; a null result object writes
      // nothing.
      recordJSON.put(RECORD_LOWERCASE, delResultObj);  
      DPIOUtil.writeData(recordJSON);
    }

  }

  public static boolean emitRecords(String streamId, ZStorage zStorage, ZStorage delZStorage, InputStream errorStream,  JSONObject importCatalog, JSONObject state) throws Exception {
    // A rowBatch of -1 turns off the row limit.
    return emitRecords(streamId, zStorage, delZStorage, errorStream, importCatalog, state, -1);
  }
  
  public static boolean emitRecords(String streamId, ZStorage zStorage, ZStorage delZStorage, InputStream errorStream,  JSONObject importCatalog, JSONObject state, long rowBatch) throws Exception {
    String extension = importCatalog.getString("extension");
    FileType fileType = FileType.getFileTypeForExtension(extension);
  
    boolean hasMoreRows = true;
    JSONArray rows;

    // This reader is opened with a batch size of 1 and closed straight away; it serves only to
    // take the header from the first row of its first batch.
    try (BatchReader br = fileType.getFileParser().getBatchReaderForZStorage(zStorage, true, 1)) {
        rows = br.nextBatch();
    }
    
    // Both the schema and every record are keyed by this header, so a data row shorter than the
    // header makes row.getString(j) fail below.
    JSONArray headerRow = new JSONArray(rows.get(0).toString());
    if(importCatalog.has("schema")) {
        if(!importCatalog.has("selectedcols")){
          importCatalog.put("selectedcols", headerRow);
        }
        DPIOUtil.writeData(getSchemaJSON(streamId, importCatalog));
    }
    else{
        JSONObject streamJSON = new JSONObject();
        JSONArray key_properties =  importCatalog.has("key_properties") ? importCatalog.getJSONArray("key_properties") : new JSONArray().put("id");
        streamJSON.put("selectedcols", headerRow);
        streamJSON.put("schema", new JSONObject().put("properties", new JSONObject()));
        streamJSON.getJSONObject("schema").put("required", key_properties);
        for (int i = 0; i < headerRow.length(); i++) {
          streamJSON.getJSONObject("schema").getJSONObject("properties").put(headerRow.getString(i), new JSONObject().put("type", "string"));
        }
        streamJSON.put("key_properties",key_properties);
        DPIOUtil.writeData(getSchemaJSON(streamId, streamJSON));
    }

    long fetchedRows = 0;
    boolean rowBatchViolated = false;

    // Reads the main file in batches of 1000 rows and stops at the first null or empty batch.
    try (BatchReader br = fileType.getFileParser().getBatchReaderForZStorage(zStorage, false, 1000)) {
      while(hasMoreRows) {
        rows = br.nextBatch();

        if(rows != null && rows.length() > 0) {
          for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            JSONObject recordJSON = new JSONObject();
            recordJSON.put(TYPE, RECORD);
            recordJSON.put(STREAM, streamId);
            JSONObject record = new JSONObject();
            for(int j =0; j < headerRow.length(); j++) {
                String colName = headerRow.getString(j);
                record.put(colName, row.getString(j));
            }
            recordJSON.put(RECORD_LOWERCASE, record);
            DPIOUtil.writeData(recordJSON);
          }

          fetchedRows += rows.length();
          // The limit is checked after a whole batch has been written, so records past the limit
          // are already out. Example: rowBatch 1500, two full batches give fetchedRows 2000 >
          // 1500, and the exception is thrown after 2000 records were emitted.
          rowBatchViolated = (rowBatch != -1) && (fetchedRows > rowBatch);

          if(rowBatchViolated) {
            DPIOUtil.logError(TapError.ROW_BATCH_EXCEEDED.getErrorCode() + ",ROW_BATCH_LIMIT_EXCEEDED");
            throw new TapException(TapError.ROW_BATCH_EXCEEDED);
          }
        }

        else {
          hasMoreRows = false;
        }

      }
    }

    // Deleted rows are emitted after all regular records, as DELETE_RECORD messages with no row
    // limit applied.
    if(delZStorage != null) {
      // The delete file's parser comes from its own path extension, which can differ from the
      // catalog extension used for the main file.
      fileType = FileType.getFileTypeForExtension(TapUtil.getFileExtension(delZStorage.getPath()));
      
      try (BatchReader br = fileType.getFileParser().getBatchReaderForZStorage(delZStorage, true, 1)) {
        rows = br.nextBatch();
      }
      
      // The delete file has its own header, read the same way as the main one, so its records may
      // carry different columns from the main records.
      JSONArray delHeaderRow = new JSONArray(rows.get(0).toString());
      
      hasMoreRows = true;
  
      try (BatchReader br = fileType.getFileParser().getBatchReaderForZStorage(delZStorage, false, 1000)) {
        while(hasMoreRows) {
          rows = br.nextBatch();
  
          if(rows != null && rows.length() > 0) {
            for (int i = 0; i < rows.length(); i++) {
              JSONArray row = rows.getJSONArray(i);
              JSONObject recordJSON = new JSONObject();
              recordJSON.put(TYPE, DELETE_RECORD);
              recordJSON.put(STREAM, streamId);
              JSONObject record = new JSONObject();
              for(int j =0; j < delHeaderRow.length(); j++) {
                  String colName = delHeaderRow.getString(j);
                  record.put(colName, row.getString(j));
              }
              recordJSON.put(RECORD_LOWERCASE, record);
              DPIOUtil.writeData(recordJSON);
            }
          }
          else {
            hasMoreRows = false;
          }
        }
      }
    }
 
    // The state is written last so it follows every record and delete message of the run.
    DPIOUtil.writeData(state);
    return true;
  }


  /**
   * The schema is taken from the result set metadata: every column is selected, and its type is
   * the database type name (for example "VARCHAR"), not a JSON type. Any schema or selectedcols
   * already in the catalog are overwritten.
   */
  public static boolean emitRecords(String streamId, ResultSet resultSet, JSONObject importCatalog, JSONObject state) throws Exception {

    ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
    int colsCount = resultSetMetaData.getColumnCount();
    JSONArray selectedCols = new JSONArray();
    JSONObject props = new JSONObject();
    for(int i = 1; i <= colsCount; i++){
      selectedCols.put(resultSetMetaData.getColumnName(i));
      JSONObject colProps = new JSONObject();
      colProps.put("type", resultSetMetaData.getColumnTypeName(i));
      props.put(resultSetMetaData.getColumnName(i), colProps);
    }
    importCatalog.put("schema", new JSONObject().put("properties", props));
    importCatalog.put("selectedcols", selectedCols);
    DPIOUtil.writeData(getSchemaJSON(streamId, importCatalog));

    JSONObject recordJSON = null;
    try {
      while(resultSet.next()) {
        recordJSON = new JSONObject();
        recordJSON.put(TYPE, RECORD);
        recordJSON.put(STREAM, streamId);
        JSONObject record = new JSONObject();
        for(int i =0; i < selectedCols.length(); i++) {
            String colName = selectedCols.getString(i);
            // Every value is read as a string by column name, whatever the database type.
            record.put(colName, resultSet.getString(colName));
        }
        recordJSON.put(RECORD_LOWERCASE, record);
        DPIOUtil.writeData(recordJSON);
      }
      DPIOUtil.writeData(state);
    }finally {
      resultSet.close();
    }
    return true;
  }



  /**
   * Private methods
   */

  private static JSONObject getSchemaJSON(String streamName, JSONObject streamJSON) throws JSONException{
    // Builds the SCHEMA message from the selected columns only, in selectedcols order, copying
    // each one's entry from schema.properties. Other parts of the stream JSON, such as "required"
    // or key_properties, are not carried into the message.
    JSONObject toReturn = new JSONObject();
    toReturn.put(TYPE, SCHEMA);
    toReturn.put(STREAM, streamName);
    JSONObject schema = new JSONObject();
    JSONArray selectedCols = streamJSON.getJSONArray("selectedcols");
    schema.put("properties", new JSONObject());
    for(int i = 0; i < selectedCols.length(); i++){
      schema.getJSONObject("properties").put(selectedCols.getString(i), streamJSON.getJSONObject("schema").getJSONObject("properties").getJSONObject(selectedCols.getString(i)));
    }
    toReturn.put("schema", schema);
    return toReturn;
  }


  /**
   * Returns the same array unchanged if any column is exactly "id"; otherwise returns a new array
   * in which every "Id" becomes "id". Example: ["Id","Name"] gives ["id","Name"], while
   * ["id","Id"] is returned as is.
   */
  private static JSONArray getUpdatedIdColInHeaderRow(JSONArray selCols) throws JSONException{
    JSONArray toRet = selCols;
    boolean hasIdCol = false;
    for(int i=0; i< selCols.length(); i++){
      if(selCols.getString(i).equals("id")){
        hasIdCol = true;
      }
    }
    if(!hasIdCol){
      toRet = new JSONArray();
      for(int i=0; i< selCols.length(); i++){
        if(selCols.getString(i).equals("Id")){
          toRet.put("id");
        }
        else{
          toRet.put(selCols.getString(i));
        }
      }
    }
    return toRet;
  }

  /**
   * Maps each header cell through a form_component_id to link-name table. A subfield maps to
   * "parent.child", e.g. a field "address" with subfield id 12 named "city" turns a header "12"
   * into "address.city". A field that has subfields adds only its subfields to the table.
   * Unmatched cells pass through, and when an id repeats, the later mapping wins.
   */
  public static JSONArray getHeader(final JSONArray selCols, final JSONArray fields) throws JSONException {
    final JSONArray toRet = new JSONArray();

    final Map<String, String> fieldIdMapper = new HashMap<>();
    for (int i = 0; i < fields.length(); i++) {
      final JSONObject field = fields.getJSONObject(i);
      if (field.has("subfields")) {
        final JSONArray subfields = field.getJSONArray("subfields");
        for (int j = 0; j < subfields.length(); j++) {
          // Ids are read with get(...).toString(), so numeric ids in fields still match header
          // cells that hold them as strings.
          fieldIdMapper.put(subfields.getJSONObject(j).get("form_component_id").toString(), field.getString("link_name") + "." + subfields.getJSONObject(j).getString("link_name"));
        }
      } else {
        fieldIdMapper.put(field.get("form_component_id").toString(), field.getString("link_name"));
      }
    }

    for (int i = 0; i < selCols.length(); i++) {
      if (fieldIdMapper.containsKey(selCols.getString(i))) {
        toRet.put(fieldIdMapper.get(selCols.getString(i)));
      } else {
        toRet.put(selCols.getString(i));
      }
    }

    return toRet;
  }


}
