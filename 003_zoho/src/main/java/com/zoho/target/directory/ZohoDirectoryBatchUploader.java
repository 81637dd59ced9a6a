/*
 * Uploads one batch of user rows to a directory service's bulk user-import endpoint and records
 * the outcome. run drives the flow: a batch with more than one row is posted as a multipart file,
 * the returned async request is polled every 30 seconds until it reports completed or failed, and
 * the final status is folded into a per-audit summary and passed to the result uploader. Other
 * batches record a skipped result instead. Summaries from every batch that shares a dataset export
 * audit id are added together in a map reached through static accessors, so counts accumulate
 * across uploader instances.
 */
package com.zoho.target.directory;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.util.APIUtil;
import com.zoho.target.util.AbstractBatchUploader;
import com.zoho.target.util.Batch;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.TargetService;
import com.zoho.target.util.TargetUtil;
import com.zoho.target.util.resultuploader.ResultUploadFactory;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoDirectoryBatchUploader extends AbstractBatchUploader{

    /**
     * Joined to the "url" upload param with no separator, so the base URL supplies its own
     * trailing slash: base + "api/v1/orgs/" + orgId + "/importusers".
     */
    private static final String DIRECTORY_URL = "api/v1/orgs/";
    private InternalAuthTokenGenerator internalAuthTokenGenerator;
    /**
     * Field initializers run right after super(...) returns, so getUploadParams already holds the
     * constructor's map when it is converted to JSON here.
     */
    private ResultUploader resultUploader = ResultUploadFactory.getResultUploader(new JSONObject(getUploadParams()), TargetService.DIRECTORY);
    private long dsExportAuditId;

    public ZohoDirectoryBatchUploader(Batch batch, Map<String, Object> uploadParams) {
        super(batch, uploadParams);
        // The value must be a number; null throws NullPointerException.
        this.dsExportAuditId = ((Number) uploadParams.get("datasetexportaudit")).longValue();
        // The generator is looked up per audit id, and its config is read again each time headers
        // are built, so every request uses whatever access token it holds at that moment.
        this.internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(dsExportAuditId);
    }

    @Override
    public void run() {
        // Starts as failure, so any exception leaves UPLOAD_FAILURE as the state written in the
        // finally block; only the two success branches change it.
        Batch.BatchState batchState = Batch.BatchState.UPLOAD_FAILURE;
        getBatch().setBatchState(Batch.BatchState.UPLOAD_INPROGRESS);
        try
        {
            // Batches of zero or one row skip the API entirely and only add a skipped result to
            // the shared summary.
            if(getBatch().getRowCount() > 1) {
                Long uploadStartTime = System.currentTimeMillis();
                exportUsers();
                Long uploadEndTime = System.currentTimeMillis();
                // Integer division reports whole seconds, so for example 45,900 ms is recorded as
                // 45.
                TargetUtil.emitTimerMetric("http_request_duration", (uploadEndTime - uploadStartTime) / 1000, String.valueOf(getBatch().getStreamId()), "batch_upload", null, "succeeded");
                batchState = Batch.BatchState.UPLOADED;
            }
            else {
                // The skipped result goes through getSummary like a real job status, so its counts
                // depend on its status_code and failure_data fields.
                updateSummary(APIUtil.getSkippedJsonResultObj(), ((Number) getUploadParams().get("datasetexportaudit")).longValue());
                batchState = Batch.BatchState.UPLOADED;
            }
        }
        catch(Exception e)
        {
            // Wraps checked exceptions for the Runnable-style signature; the finally block still
            // runs first and records the failure state.
            throw new RuntimeException(e);
        }
        finally
        {
            getBatch().setBatchState(batchState);
        }
    }

    /**
     * The order is fixed: polling needs the request_id and resource_name from the initiation
     * response, and the summary needs the finished status.
     */
    private void exportUsers() throws Exception {

        JSONObject initiatedJobResponse = initiateBulkExportJob();
        JSONObject completedJobStatus = checkStatusForInitiatedJob(initiatedJobResponse);
        processJobResult(completedJobStatus);
    }

    private void processJobResult(JSONObject completedJobStatus) throws Exception {
        // The summary is merged before the result upload, so if uploadUpsertResult throws, this
        // batch's counts are already in the shared map.
        updateSummary(completedJobStatus, ((Number) getUploadParams().get("datasetexportaudit")).longValue());
        getResultUploader().uploadUpsertResult(completedJobStatus);
    }

    /**
     * The first batch for an audit id stores its summary as is; later batches add field by field.
     * For example, stored added_count 3 plus a new 2 gives 5. The add_failed and update_success
     * keys read here are never produced by getSummary, so they contribute 0.
     */
    private void updateSummary(JSONObject completedJobStatus, long dsExportAuditId) throws JSONException {
        JSONObject summary = getSummary(completedJobStatus);
        if(ZohoDirectory.getStream_upsertedSummary_map().get(dsExportAuditId)==null) {
            ZohoDirectory.setStream_upsertedSummary_map(dsExportAuditId, getSummary(completedJobStatus));
        }
        else {
            JSONObject upsertedSummary = ZohoDirectory.getStream_upsertedSummary_map().get(dsExportAuditId);
            upsertedSummary.put("added_count",upsertedSummary.optInt("added_count",0)+summary.optInt("added_count",0));
            upsertedSummary.put("skipped_count",upsertedSummary.optInt("skipped_count",0)+summary.optInt("skipped_count",0)+summary.optInt("add_failed",0));
            upsertedSummary.put("updated_count",upsertedSummary.optInt("updated_count",0)+summary.optInt("updated_count",0));
            upsertedSummary.put("total_count",upsertedSummary.optInt("total_count",0)+summary.optInt("total_count",0)+summary.optInt("update_success",0));

            ZohoDirectory.setStream_upsertedSummary_map(dsExportAuditId, upsertedSummary);
        }
    }

    /**
     * For status_code 200, added counts new_users in import_report, updated counts update_report
     * entries, and skipped counts details.data entries of errors coded duplicate_record or
     * no_permission. Other codes are ignored. For example, 4 new, 2 updated, one duplicate error
     * with 1 record and one permission error with 2 records gives skipped 3 and total 9. A missing
     * status_code throws JSONException.
     */
    private JSONObject getSummary(JSONObject summary) throws JSONException {
        JSONObject toReturn = new JSONObject();
        if(summary.getInt("status_code")==200){

            JSONObject data = summary.getJSONObject("asyncrequest").getJSONObject("data");
            int addedCount = data.has("import_report")?data.getJSONObject("import_report").getJSONArray("new_users").length():0;
            toReturn.put("added_count",addedCount );
            int updatedCount = data.has("update_report")?data.getJSONArray("update_report").length():0;
            toReturn.put("updated_count",updatedCount);
            int skippedCount=0;
            if(summary.getJSONObject("asyncrequest").has("errors")){
                if(summary.getJSONObject("asyncrequest").getJSONArray("errors").length()>0){
                    JSONArray errorsArr =  summary.getJSONObject("asyncrequest").getJSONArray("errors");
                    for(int i=0;i<errorsArr.length();i++){
                        if(errorsArr.getJSONObject(i).getString("error_code").equalsIgnoreCase("duplicate_record")){
                            skippedCount = skippedCount+errorsArr.getJSONObject(i).getJSONObject("details").getJSONArray("data").length();
                        }
                        else{
                            if(errorsArr.getJSONObject(i).getString("error_code").equalsIgnoreCase("no_permission")){
                                skippedCount = skippedCount+errorsArr.getJSONObject(i).getJSONObject("details").getJSONArray("data").length();
                            }
                        }
                    }
                }
            }
            toReturn.put("skipped_count",skippedCount);
            toReturn.put("total_count",(skippedCount+addedCount+updatedCount));
        }
        else{
            toReturn.put("added_count",0);
            toReturn.put("skipped_count",(summary.has("failure_data")?summary.getJSONArray("failure_data").length():0));
            toReturn.put("updated_count",0);
            toReturn.put("total_count",0);

        }
        return toReturn;
    }

    /**
     * Polls the async import request until it finishes. A "failed" status returns normally, so the
     * caller still summarizes it; any other unknown status throws. Every exception raised inside,
     * including the TargetExceptions thrown here and an interrupted sleep, is replaced by
     * API_BULK_WRITE_FAILED in the catch.
     */
    private JSONObject checkStatusForInitiatedJob(JSONObject initiatedJobResponse) throws TargetException {
        JSONObject statusResponse = new JSONObject();
        try{
            // Check for request error
            if(initiatedJobResponse.has("status")&&(initiatedJobResponse.optInt("status_code")!=200 && initiatedJobResponse.optInt("status_code")!=201)){
                DPIOUtil.logError("ERROR : "+initiatedJobResponse);
                throw new TargetException(TargetError.API_BULK_WRITE_FAILED);
            }
            // If usersimport or either key is missing, the JSONException is caught below and
            // reported as a bulk write failure.
            String requestId = initiatedJobResponse.getJSONObject("usersimport").getString("request_id");
            String resourceName = initiatedJobResponse.getJSONObject("usersimport").getString("resource_name");
           do {
                HttpURLConnection connection = APIUtil.getHttpURLConnection(getExportJobStatusUrl(requestId, resourceName), "GET", getExportJobStatusHeaders());
                statusResponse = APIUtil.getApiResponse(connection);
                if (statusResponse.getJSONObject("asyncrequest")
                        .getString("status")
                        .equalsIgnoreCase("completed") ||
                        statusResponse.getJSONObject("asyncrequest").getString("status").equalsIgnoreCase("FAILED".toLowerCase())) {
                    break;
                } else if (statusResponse.getJSONObject("asyncrequest")
                        .getString("status")
                        .equalsIgnoreCase("in_progress") || statusResponse.getJSONObject("asyncrequest").getString("status").equalsIgnoreCase("pending")) {
                    // Each pending or in_progress reply waits 30 seconds before the next GET; the
                    // loop continues for as long as the service keeps returning those two
                    // statuses.
                    Thread.sleep(30000);
                } else {
                    throw new TargetException(TargetError.API_STATUS_NOT_CONFIGURED);
                }
            } while (true);
           // To Handle the case if Invalid/insufficient records are found in the data file.
            if(statusResponse.getJSONObject("asyncrequest").has("errors")){
                if(statusResponse.getJSONObject("asyncrequest").getJSONArray("errors").length()>0){
                    JSONArray errors =  statusResponse.getJSONObject("asyncrequest").getJSONArray("errors");
                    for(int i=0;i<errors.length();i++){
                        JSONObject error = errors.getJSONObject(i);
                        if(error.has("details")){
                            if(error.getJSONObject("details").has("data")){
                                DPIOUtil.logError("Invalid records present : "+statusResponse);
                            }
                        }
                    }
                }
            }
            DPIOUtil.logError(statusResponse.toString());
            return statusResponse;
        }
        catch(Exception e)
        {
            DPIOUtil.logError(e);
           DPIOUtil.logError("ERROR : "+statusResponse);
            throw new TargetException(TargetError.API_BULK_WRITE_FAILED);
        }

    }

    /**
     * Same headers as the import request but without X-Async-Request. Map.of rejects null values,
     * and String.valueOf turns a missing email into the text "null" rather than failing.
     */
    private Map<String, String> getExportJobStatusHeaders() throws JSONException {

        return Map.of(
                "Accept","application/json",
                "Content-Type", "multipart/form-data",
                "Authorization", "Zoho-oauthtoken " + internalAuthTokenGenerator.getConfig().get("accessToken"),
                "X-Data-Source","dataprep",
                "x-user-email",String.valueOf(getUploadParams().get("email_id"))
        );
    }

    private Map<String, String> getExportJobHeaders() throws JSONException {

        return Map.of(
                "Accept","application/json",
                "X-Async-Request","true",
                "Content-Type", "multipart/form-data",
                "Authorization", "Zoho-oauthtoken " + internalAuthTokenGenerator.getConfig().get("accessToken"),
                "X-Data-Source","dataprep",
                "x-user-email",String.valueOf(getUploadParams().get("email_id"))
        );
    }

    /**
     * The Content-Type from getExportJobHeaders is overwritten below with the entity's own value,
     * which carries the multipart boundary the body is written with.
     */
    private JSONObject initiateBulkExportJob() throws TargetException, IOException, JSONException {
        HttpURLConnection connection = APIUtil.getHttpURLConnection(getExportJobUrl(), "POST", getExportJobHeaders());
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The batch file stream is closed when this block exits, after the body has been written
        // or an error raised.
        try (InputStream inputStream = getBatch().getZDTTStorage().getInputStream())
        {
            String uploadFileKey = "usersimport[users]";// data key
            entityBuilder.addBinaryBody(uploadFileKey, inputStream, ContentType.APPLICATION_OCTET_STREAM, getBatch().getZDTTStorage().getFileName());
            HttpEntity reqEntity = entityBuilder.build();
            // Replacing the plain multipart/form-data header is needed because the server reads
            // the body parts using the boundary given in this header.
            connection.setRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());
            connection.setDoOutput(true);
            long requestStartTime = System.currentTimeMillis();
            try(OutputStream outputStream = connection.getOutputStream()){
                reqEntity.writeTo(outputStream);
                int responseCode = connection.getResponseCode();
                long requestEndTime = System.currentTimeMillis();
                // Any status outside 200–299 is treated as a failure, and the error body is
                // captured for the exception.
                if (responseCode / 100 != 2) {
                    TargetUtil.emitTimerMetric("http_request_duration", (requestEndTime - requestStartTime) / 1000, "za_upload", null, responseCode, "FAILED".toLowerCase());
                    JSONObject reponse = new JSONObject();
                    try (InputStream errorStream = connection.getErrorStream()) {
                        // getErrorStream can return null when the server sends no body, so an
                        // empty string is stored instead.
                        reponse.put("response", errorStream == null ? "" : IOUtils.toString(errorStream, StandardCharsets.UTF_8));
                    }
                    reponse.put("status_code", responseCode);
                    DPIOUtil.logError("ERROR :" + reponse.toString());
                    // This TargetException is not a JSONException or IOException, so the catch
                    // below lets it pass with its own error type.
                    throw new TargetException(TargetError.SOURCE_AUDIT_STATE_SERVER_ERROR, reponse);
                }
                TargetUtil.emitTimerMetric("http_request_duration", (requestEndTime - requestStartTime) / 1000, "za_upload", null, responseCode, "succeeded");
                JSONObject toReturn = new JSONObject(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
                // A successful HTTP response can still carry an error status code in its body.
                if (toReturn.has("status_code")) {
                    if (toReturn.optInt("status_code") == 403 || toReturn.optInt("status_code") == 500) {
                        DPIOUtil.logError("ERROR : " + toReturn);
                        throw new TargetException(TargetError.API_BULK_WRITE_FAILED);
                    }
                }
                DPIOUtil.logError("success response :" + toReturn.toString());

                return toReturn;
            } catch (JSONException | IOException e) {
                DPIOUtil.logError(e);
                throw new TargetException(TargetError.API_BULK_WRITE_FAILED, e);
            }
        }
    }

    private String getExportJobUrl() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getUploadParams().get("url")).append(DIRECTORY_URL);
        urlBuilder.append(getUploadParams().get("orgId")).append("/");
        urlBuilder.append("importusers");
        return urlBuilder.toString();
    }

    /**
     * Builds base + "api/v1/orgs/" + orgId + "/asyncrequest/" + requestId + "?resource_name=" +
     * resourceName; the values are appended as given, without URL encoding.
     */
    private String getExportJobStatusUrl(String requestId, String resourceName) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getUploadParams().get("url")).append(DIRECTORY_URL);
        urlBuilder.append(getUploadParams().get("orgId")).append("/");
        urlBuilder.append("asyncrequest").append("/").append(requestId);
        urlBuilder.append("?").append("resource_name");
        urlBuilder.append("=").append(resourceName);
        return urlBuilder.toString();
    }
    /**
     * Used by processJobResult to hand the finished job status to the uploader that was created
     * from this instance's params.
     */
    public ResultUploader getResultUploader(){
        return this.resultUploader;
    }

    public long getDsExportAuditId(){
        return dsExportAuditId;
    }


}
