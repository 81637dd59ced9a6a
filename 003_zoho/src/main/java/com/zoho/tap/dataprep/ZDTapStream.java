/*
 * Emits one stream from a downloaded data file, with a schema built from a separate column model
 * JSON file. An optional deleted-records file is opened as a second storage and handed to
 * StdOutUtil.emitRecords with the data storage and an import catalog holding the schema and the
 * file extension.
 */
package com.zoho.tap.dataprep;

import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.util.StdOutUtil;
import com.zoho.tap.util.TapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZDTapStream {
    String dataFilePath;
    String columnModelPath;

    String streamName;
    String deletedDataFilePath;
    /**
     * Leaves the deleted-records path null, so emitStream passes no delete storage.
     */
    public ZDTapStream(String dataFilePath, String columnModelPath, String streamName){
        this.dataFilePath = dataFilePath;
        this.columnModelPath = columnModelPath;
        this.streamName=streamName;
    }

    public ZDTapStream(String dataFilePath, String columnModelPath, String deletedDataFilePath, String streamName){
        this.dataFilePath = dataFilePath;
        this.columnModelPath = columnModelPath;
        this.streamName=streamName;
        this.deletedDataFilePath=deletedDataFilePath;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    public String getDeletedDataFilePath() {
        return deletedDataFilePath;
    }

    public String getColumnModelPath() {
        return columnModelPath;
    }

    public String getStreamName() {
        return streamName;
    }

    public void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }

    public void setColumnModelPath(String columnModelPath) {
        this.columnModelPath = columnModelPath;
    }

    /**
     * Maps each column model entry's displayName to its dataType name. For example,
     * [{"displayName":"Age","dataType":{"name":"number"}}] gives
     * {"properties":{"Age":{"type":"number"}}}. Any missing key becomes
     * COLUMNMODEL_LOAD_EXCEPTION.
     */
    public JSONObject getSchema() throws TapException {
        try {
            JSONArray columnModel = TapUtil.loadAsJSONObject(getColumnModelPath()).getJSONArray("columnModel");
            JSONObject schema = new JSONObject();
            for (int i = 0; i < columnModel.length(); i++) {
                // When two columns share a displayName, the later entry replaces the earlier one
                // in the schema.
                schema.put(columnModel.getJSONObject(i).getString("displayName"),
                        new JSONObject().put("type", columnModel.getJSONObject(i).getJSONObject("dataType").getString("name")));
            }
            return new JSONObject().put("properties", schema);
        }catch (JSONException e){
            throw new TapException(TapError.COLUMNMODEL_LOAD_EXCEPTION,e);
        }
    }

    /**
     * The schema is built first, so a bad column model fails before any storage is opened. The
     * extension is taken from the data file path.
     */
    public void emitStream() throws TapException {
        try {
            JSONObject importCatalog = new JSONObject();
            importCatalog.put("schema", getSchema());
            importCatalog.put("extension", TapUtil.getFileExtension(this.getDataFilePath()));
            ZStorage zStorage = ZStorageFactory.getStorageObject(this.getDataFilePath(),null);
            ZStorage delZStorage = getDeletedDataFilePath()!=null? ZStorageFactory.getStorageObject(getDeletedDataFilePath(),null) : null;
            // Calls the six-argument emitRecords with the data and delete storages, null in the
            // fourth slot, then the import catalog and null.
            StdOutUtil.emitRecords(getStreamName(), zStorage, delZStorage,null, importCatalog,null);
        }catch (JSONException e){
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION,e);
        }catch (Exception e) {
            throw new TapException(TapError.ERROR_OCCURED_DURING_EMITTING_RECORDS,e);
        }
    }
}
