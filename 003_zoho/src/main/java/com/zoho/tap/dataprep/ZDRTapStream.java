/*
 * Emits the records of a rollback result for one stream, reading the updated, deleted and inserted
 * result files by path. Deleted records are loaded as a JSON object and either emitted alone as
 * deletes or passed alongside the updated and optional inserted storage to StdOutUtil.emitRecords.
 */
package com.zoho.tap.dataprep;

import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.util.StdOutUtil;
import com.zoho.tap.util.TapUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ZDRTapStream {
    private String updatedResultPath;

    private String deletedResultPath;
    private String insertedResultPath;

    private String streamName;
    private ZDRTapStream(){}
    public ZDRTapStream(String updatedPath,String deletedResultPath,String insertedPath,String streamName) {
        this.updatedResultPath = updatedPath;
        this.insertedResultPath = insertedPath;
        this.deletedResultPath = deletedResultPath;
        this.streamName = streamName;
    }

    /**
     * Always takes the full path, so the updated result path must be set.
     */
    public void emitStream() throws TapException {
        emitStream(false);
    }
    /**
     * With deleteOnly set, only the deleted-records object is emitted and the updated path is not
     * touched. Otherwise the file extension and storage come from the updated path. JSON errors
     * become JSON_FORMAT_EXCEPTION, and any other failure becomes
     * ERROR_OCCURED_DURING_EMITTING_RECORDS.
     */
    public void emitStream(boolean deleteOnly) throws TapException {
        try {
            // The deleted-results file is optional, and when it is absent, null is passed on as
            // the deletes object.
            JSONObject delObj = getDeletedResultPath() != null ? TapUtil.loadAsJSONObject(this.getDeletedResultPath()) : null;
            if (deleteOnly) {
                StdOutUtil.emitDeleteRecords(getStreamName(), delObj);
            } else {
                JSONObject importCatalog = new JSONObject();
                importCatalog.put("extension", TapUtil.getFileExtension(this.getUpdatedResultPath()));
                ZStorage zUpdatedStorage = ZStorageFactory.getStorageObject(this.getUpdatedResultPath(), null);
                // Inserted results are optional, and null is passed when no path was given.
                ZStorage zInsertedStorage = this.getInsertedResultPath() != null ?
                        ZStorageFactory.getStorageObject(this.getInsertedResultPath(), null) : null;
                StdOutUtil.emitRecords(getStreamName(), zUpdatedStorage, zInsertedStorage, importCatalog, delObj);
            }
        }catch (JSONException e){
            throw new TapException(TapError.JSON_FORMAT_EXCEPTION,e);
        }catch (Exception e) {
            throw new TapException(TapError.ERROR_OCCURED_DURING_EMITTING_RECORDS,e);
        }
    }
    public String getStreamName() {
        return streamName;
    }

    public String getUpdatedResultPath() {
        return updatedResultPath;
    }

    public String getDeletedResultPath() {
        return deletedResultPath;
    }
    public String getInsertedResultPath() {
        return insertedResultPath;
    }
}
