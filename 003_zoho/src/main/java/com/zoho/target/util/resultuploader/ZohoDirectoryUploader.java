/*
 * Writes the user-import results of a directory job as a CSV file and uploads it, along with the
 * upserted summary, to file storage. Each upload is recorded against the export audit. The CSV has
 * one row per added, updated or skipped user, built from the asyncrequest report and its errors.
 * The delete, undo and delete-summary hooks have empty bodies, so this uploader produces no
 * deletion output. Both tokens are read directly from the target config rather than from a token
 * generator.
 */
package com.zoho.target.util.resultuploader;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoDirectoryUploader extends DPUploader {

    public ZohoDirectoryUploader(JSONObject config) {
        super(config);
    }

    /**
     * Has no body, so a DeleteUndoTask using this uploader finishes deletion without any
     * deleted-summary file.
     */
    @Override
    public void uploadDeletedSummary() throws TargetException {

    }

    /**
     * Has no body, so a revert leaves no undo summary behind.
     */
    @Override
    public void uploadUndoDeletedSummary() throws TargetException {

    }

    @Override
    public void uploadUpsertedSummary(JSONObject upsertedSummary) throws TargetException {
        try {
            String absoluteFilePath = "summary/upserted/" + getDsExportAuditId() + "_" + System.currentTimeMillis() + ".json";
            // Encodes as UTF-8 and uses the dataprep_accessToken from the target config for both
            // the upload and the audit call.
            String uploadId = uploadFile(absoluteFilePath, getTargetConfig().getString("dataprep_accessToken"), new ByteArrayInputStream(upsertedSummary.toString().getBytes(StandardCharsets.UTF_8)));
            addAuditResult(getTargetConfig().getString("dataprep_accessToken"), uploadId, 21);
        } catch (IOException | JSONException e) {
            DPIOUtil.logError("Internal Critical - Error in upsert metrics upload : ");
            DPIOUtil.logError(e);
        } catch (TargetException e) {
            DPIOUtil.logError("Internal Critical - Error in upsert metrics upload : ");
            DPIOUtil.logError(e);
            throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
        }
    }

    @Override
    void uploadUpsertResultantURL(JSONObject result) throws Exception {
        // The outer catch takes every exception, including a missing asyncrequest or data key, so
        // the method never throws even though its signature allows it.
        try{

            StringBuilder resultantData = new StringBuilder();
            JSONObject data = result.getJSONObject("asyncrequest").getJSONObject("data");
            // A missing import_report or update_report gives an empty array, so the CSV can hold
            // only the header row.
            JSONArray importedUsers = data.has("import_report") ? data.getJSONObject("import_report").getJSONArray("new_users") : new JSONArray();
            JSONArray updatedUsers = data.has("update_report") ? data.getJSONArray("update_report"): new JSONArray();
            JSONObject skippedUser = new JSONObject();

            if(result.getJSONObject("asyncrequest").has("errors")){
                JSONArray errorArr = result.getJSONObject("asyncrequest").getJSONArray("errors");
                for(int i=0;i<errorArr.length();i++){
                    JSONObject error = errorArr.getJSONObject(i);
                    if(error.has("details") && error.getJSONObject("details").has("data")) {
                        // The row label is error_message, falling back to error_code. Errors
                        // without details.data are left out of the CSV.
                        String errorCode = error.optString("error_message",errorArr.getJSONObject(i).optString("error_code"));
                        // put replaces, so a later error with the same key overwrites the user
                        // list stored under the earlier one.
                        skippedUser.put(errorCode, error.getJSONObject("details").getJSONArray("data"));
                    }
                }
            }
            resultantData.append("email,STATUS,ERRORS"+"\n");
            for(int i=0;i<importedUsers.length();i++){
                resultantData.append(importedUsers.getJSONObject(i).getString("primary_email")).append(",").append("ADDED").append(",").append("\n");
            }

            for(int i=0;i<updatedUsers.length();i++){
                resultantData.append(updatedUsers.getString(i)).append(",").append("UPDATED").append(",").append("\n");
            }
            // names() returns null when no error was stored, hence the null check before the loop.
            JSONArray skippedUserKeys = skippedUser.names();
            if(skippedUserKeys != null) {
                for (int i = 0; i < skippedUserKeys.length(); i++) {
                    JSONArray skippedData = skippedUser.getJSONArray(skippedUserKeys.getString(i));
                    for (int j = 0; j < skippedData.length(); j++) {
                        resultantData.append(skippedData.getString(j)).append(",").append("SKIPPED").append(",").append(quote(skippedUserKeys.getString(i))).append("\n");
                    }
                }
            }
            try(ByteArrayInputStream zis = new ByteArrayInputStream(resultantData.toString().getBytes(StandardCharsets.UTF_8))) {
                // The audit id appears twice, giving a folder per audit, for example
                // result/42_42/<millis>.csv.
                String absoluteFilePath = "result/" + getDsExportAuditId() + "_" + getDsExportAuditId() + "/" + System.currentTimeMillis() + ".csv";
                String uploadId = uploadFile(absoluteFilePath, getTargetConfig().getString("dataprep_accessToken"), zis);
                addAuditResult(getTargetConfig().getString("dataprep_accessToken"), uploadId, 20);
            } catch (IOException | TargetException e) {
                DPIOUtil.logError("Internal error in uploading upsert result : ");
                DPIOUtil.logError(e);
            }
        }catch (Exception e){
            DPIOUtil.logError("Internal error in uploading upsert result : ");
            DPIOUtil.logError(e);
        }
    }

    /**
     * Has no body, so summaryObject and both id arrays come back unchanged.
     */
    @Override
    public void processDeleteSummary(JSONArray dataArr, JSONObject summaryObject, JSONArray failedIds, JSONArray successIds) throws JSONException {

    }
}
