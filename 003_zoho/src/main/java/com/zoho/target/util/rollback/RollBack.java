/*
 * Declares what DeleteUndoTask needs from a rollback: the demuxer, config and result uploader it
 * reads, batch size, deleteRecords, and revertFromReCycleBin for restoring deleted IDs.
 */
package com.zoho.target.util.rollback;

import com.zoho.exception.TargetException;
import com.zoho.target.util.ZDPDemuxer;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RollBack {
    public ZDPDemuxer getZdpDemuxer();
    JSONObject getConfig();
    void revertFromReCycleBin(JSONArray deletedIdsArr) throws TargetException;
    void deleteRecords(List<String> deleteIds) throws TargetException;
    int getDeleteBatchSize();
    ResultUploader getResultUploader();

}
