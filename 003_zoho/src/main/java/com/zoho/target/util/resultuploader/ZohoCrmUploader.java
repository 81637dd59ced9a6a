/*
 * Uploads the outputs of a CRM job to file storage and records each upload against the current
 * dataset export audit. The upsert result is fetched from a download URL as a zip stream and
 * passed straight to uploadFile. The deleted, undo-deleted and upserted summaries are first turned
 * from JSON into bytes. After each upload, addAuditResult is called with the returned upload id
 * and a numeric code that depends on the kind of file. processDeleteSummary builds the counts and
 * ids shape that DeleteUndoTask looks for under ids/succeeded.
 */
package com.zoho.target.util.resultuploader;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.tap.crm.CustomZipInputStream;
import com.zoho.target.util.APIUtil;
import com.zoho.target.util.InternalAuthTokenGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCrmUploader extends DPUploader {

    public ZohoCrmUploader(JSONObject config) {
        super(config);
    }

    @Override
    void uploadUpsertResultantURL(JSONObject result) throws Exception {
        // fis is the open HTTP response body returned by download. When the block ends,
        // try-with-resources closes zis first and then fis.
        try(InputStream fis = download(result.getJSONObject("result").getString("download_url"));
            CustomZipInputStream zis = new CustomZipInputStream(fis)) {
            // Takes the file name from the first resource entry only. A missing key throws
            // JSONException, which is not caught in this method.
            String fileName = result.getJSONArray("resource").getJSONObject(0).getJSONObject("file").getString("name");
            // Moves the stream to the first zip entry before it is handed to uploadFile. The entry
            // itself is never inspected.
            zis.getNextEntry();
            try {
                // For example, audit id 42 and a resource named out.zip give result/42_out.zip.
                String absoluteFilePath = "result/" + getDsExportAuditId() + "_" + fileName;
                String uploadId = uploadFile(absoluteFilePath, InternalAuthTokenGenerator.getInstance(super.getTargetConfig().getLong("datasetexportaudit")).getDataprepAT(), zis);
                // Code 20 is the same value that ZohoDirectoryUploader passes after uploading its
                // result CSV.
                addAuditResult(InternalAuthTokenGenerator.getInstance(super.getTargetConfig().getLong("datasetexportaudit")).getDataprepAT(), uploadId, 20);
            } catch (IOException | TargetException e) {
                DPIOUtil.logError("Internal error in uploading upsert result : ");
                DPIOUtil.logError(e);
            }
            // Reached whether the upload succeeded or its error was logged, and before the
            // resources are closed.
            zis.closeNow();
        }
    }

    private InputStream download(String downloadUrl) throws Exception {
        // Replaces every occurrence of download-accl in the URL, not just the host part.
        String updatedDownloadUrl = downloadUrl.replace("download-accl","download");
        DPIOUtil.logError("Updated url to download CRM RESULT -- "+updatedDownloadUrl);

        // The request header uses the upload_accessToken for this audit id. The storage uploads
        // use a separate dataprep token.
        Map<String, String> requestProperty = Map.of("Authorization", "Zoho-oauthtoken " + InternalAuthTokenGenerator.getInstance(super.getDsExportAuditId()).getConfig().getString("upload_accessToken"));
        HttpURLConnection connection = APIUtil.getHttpURLConnection(updatedDownloadUrl, "GET", requestProperty);
        // Reading the status code sends the request. For an HTTP error status, getInputStream then
        // throws an IOException instead of returning the body.
        connection.getResponseCode();
        return connection.getInputStream();
    }

    @Override
    public void uploadDeletedSummary() throws TargetException {
        DPIOUtil.logError(super.getDeletedSummary().toString());
        JSONObject delSummary = super.getDeletedSummary();
        try {
            // The millisecond suffix keeps repeated uploads for the same audit on separate paths,
            // for example summary/deleted/42_<millis>.json.
            String absoluteFilePath = "summary/deleted/"+getDsExportAuditId()+"_"+System.currentTimeMillis()+".json";
            // getBytes() here uses the platform default charset, whereas ZohoDirectoryUploader
            // encodes as UTF-8.
            String uploadId = uploadFile(absoluteFilePath, InternalAuthTokenGenerator.getInstance(super.getDsExportAuditId()).getConfig().getString("dataprep_accessToken"), new ByteArrayInputStream(delSummary.toString().getBytes()));
            addAuditResult(InternalAuthTokenGenerator.getInstance(super.getDsExportAuditId()).getConfig().getString("dataprep_accessToken"), uploadId, 19);
        } catch (IOException | JSONException e) {
            DPIOUtil.logError("Internal Critical - Error in delete metrics upload : ");
            DPIOUtil.logError(e);
        } catch (TargetException e) {
            DPIOUtil.logError("Internal Critical - Error in delete metrics upload : ");
            DPIOUtil.logError(e);
            throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
        }
    }

    @Override
    public void uploadUndoDeletedSummary() throws TargetException {
        JSONObject undoDelSummary = super.getUndoDeletedSummary();
        try {
            String absoluteFilePath = "summary/undo_deleted/"+getDsExportAuditId()+"_"+System.currentTimeMillis()+".json";
            String uploadId = uploadFile(absoluteFilePath, InternalAuthTokenGenerator.getInstance(super.getDsExportAuditId()).getConfig().getString("dataprep_accessToken"), new ByteArrayInputStream(undoDelSummary.toString().getBytes()));
            // Follows the same flow as uploadDeletedSummary, but uses the summary/undo_deleted
            // folder and code 35.
            addAuditResult(InternalAuthTokenGenerator.getInstance(super.getDsExportAuditId()).getConfig().getString("dataprep_accessToken"), uploadId, 35);
        } catch (IOException | JSONException e) {
            DPIOUtil.logError("Internal Critical - Error in undo metrics upload : ");
            DPIOUtil.logError(e);
        } catch (TargetException e) {
            DPIOUtil.logError("Internal Critical - Error in undo metrics upload : ");
            DPIOUtil.logError(e);
            throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
        }
    }

    @Override
    public void uploadUpsertedSummary(JSONObject upsertedSummary) throws TargetException {
        try {
            String absoluteFilePath = "summary/upserted/" + getDsExportAuditId() + "_" + System.currentTimeMillis() + ".json";
            String uploadId = uploadFile(absoluteFilePath, InternalAuthTokenGenerator.getInstance(super.getDsExportAuditId()).getConfig().getString("dataprep_accessToken"), new ByteArrayInputStream(upsertedSummary.toString().getBytes()));
            // Code 21 is also the code ZohoDirectoryUploader uses for its upserted summary.
            addAuditResult(InternalAuthTokenGenerator.getInstance(super.getDsExportAuditId()).getConfig().getString("dataprep_accessToken"), uploadId, 21);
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
    public void processDeleteSummary(JSONArray dataArr, JSONObject summaryObject, JSONArray failedIds, JSONArray successIds) throws JSONException {
        // Appends to the caller's arrays in place, so the counts below include any IDs those
        // arrays already held. For example, entries with statuses success and error for ids 1 and
        // 2 give succeeded 1, FAILED 1.
        for(int i=0; i < dataArr.length(); i++){
            JSONObject data = dataArr.getJSONObject(i);
            // The status match ignores case, and any other status counts as failed. An entry
            // without status or details.id throws JSONException.
            if(data.getString("status").equalsIgnoreCase("success")){
                successIds.put(data.getJSONObject("details").getString("id"));
            }else{
                failedIds.put(data.getJSONObject("details").getString("id"));
            }
        }
        JSONObject summary = new JSONObject();
        JSONObject ids = new JSONObject();
        summary.put("succeeded", successIds.length());
        summary.put("FAILED", failedIds.length());
        ids.put("succeeded",successIds);
        ids.put("FAILED", failedIds);
        // Overwrites any existing summary and ids keys on summaryObject.
        summaryObject.put("summary",summary);
        summaryObject.put("ids",ids);
    }
}
