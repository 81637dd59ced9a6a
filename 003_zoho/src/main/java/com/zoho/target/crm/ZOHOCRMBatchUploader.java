/*
 * Uploads one batch of rows to a CRM bulk-write API and folds the job's counts into a summary
 * shared by every batch of the same export audit. The worker's run method zips the batch's stored
 * data and posts it to the upload endpoint. It sends the returned file id to create a bulk-write
 * job, then polls the job's status URL until it reports completion or failure. The finished status
 * goes to a result uploader, and the counts it returns are added to a static per-audit map held by
 * ZOHOCrmTarget. The batch's state object records the outcome for whoever runs the task.
 */
package com.zoho.target.crm;

import com.zoho.conf.Configuration;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.util.AbstractBatchUploader;
import com.zoho.target.util.Batch;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.TargetService;
import com.zoho.target.util.TargetUtil;
import com.zoho.target.util.resultuploader.ResultUploadFactory;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A batch worker: the inherited batch and upload parameters supply the data stream, the endpoints,
 * the organisation header and the job options that every request below reads.
 */
public class ZOHOCRMBatchUploader extends AbstractBatchUploader {

    /**
     * Poll delays in milliseconds. The first applies while a job is in any state other than
     * INPROGRESS; the others are chosen by how many rows of an in-progress job remain.
     */
    private static final long CRM_ADDED_STATE_WAITING_TIME = 20000;
    private static final long CRM_INPROGRESS_STATE_30_WAITING_TIME = 30000;
    private static final long CRM_INPROGRESS_STATE_20_WAITING_TIME = 20000;
    private static final long CRM_INPROGRESS_STATE_15_WAITING_TIME = 15000;
    private static final long CRM_INPROGRESS_STATE_10_WAITING_TIME = 10000;

    private static final Logger LOGGER = Logger.getLogger(ZOHOCRMBatchUploader.class.getName());

    /**
     * Key for both the per-audit token generator and the shared summary map, so batches of one
     * export share tokens and accumulated counts.
     */
    private long dsExportAuditId;

    private ResultUploader zohocrmResultUploader;

    /**
     * Supplies the access tokens. The dedicated upload token is used only by the file upload
     * calls; status and job calls use the regular one.
     */
    private InternalAuthTokenGenerator internalAuthTokenGenerator;

    /**
     * Base directory where the temporary zip is written. Because of String.valueOf, a missing
     * entry becomes the text "null" rather than failing here.
     */
    private String executorDirectory;

    /**
     * The parameter map must hold "datasetexportaudit" as a Long. Any other type fails the cast,
     * and a missing value fails on unboxing, both before a token generator is obtained.
     */
    public ZOHOCRMBatchUploader(Batch batch, Map<String, Object> uploadParams) {
        super(batch, uploadParams);
        this.executorDirectory = String.valueOf(uploadParams.get("executorDirectory"));
        zohocrmResultUploader = ResultUploadFactory.getResultUploader(new JSONObject(getUploadParams()), TargetService.CRM);
        dsExportAuditId = (Long) uploadParams.get("datasetexportaudit");
        this.internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(dsExportAuditId);
    }

    @Override
    public void run() {
        // The state starts as failure so that any path that leaves early without setting it still
        // reports failure from the finally block.
        Batch.BatchState batchState = Batch.BatchState.UPLOAD_FAILURE;
        getBatch().setBatchState(Batch.BatchState.UPLOAD_INPROGRESS);
        try {
            // A batch with one row or fewer is treated as having nothing to upload. It is still
            // counted as a success, and a skipped-result summary is merged instead.
            if (getBatch().getRowCount() > 1) {
                Long uploadStartTime = System.currentTimeMillis();
                // When the partial-testing flag is on, only batch index 0 is actually exported.
                // Every other batch skips the network work and is then marked as failed by the
                // state choice below.
                if (!Configuration.getBoolean("crm.partialtesting.morethanone", "false") || getBatch().getBatchIndex() == 0) {
                    exportBatch();
                }
                Long uploadEndTime = System.currentTimeMillis();
                // Duration is reported in whole seconds by integer division, so 2,500 ms is
                // recorded as 2.
                TargetUtil.emitTimerMetric("http_request_duration", ((uploadEndTime - uploadStartTime) / 1000), String.valueOf(getBatch().getStreamId()), "batch_upload", null, "succeeded");
                batchState = Configuration.getBoolean("crm.partialtesting.morethanone", "false") && getBatch().getBatchIndex() != 0 ? Batch.BatchState.UPLOAD_FAILURE : Batch.BatchState.UPLOADED;
            } else {
                LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- No file to upload skipping process", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                DPIOUtil.logError(getUploadParams().get("orgname") + " from " + getUploadParams().get("ZUID") + " -- CRM Target -- No file to upload skipping process");
                // The skipped-result object goes through the same counter merge as a real job
                // summary, so it must carry the four count fields that updateSummary reads.
                updateSummary(ZOHOCRMAPIUtil.getSkippedJsonResultObj(), getDsExportAuditId());
                batchState = Batch.BatchState.UPLOADED;
            }
        } catch (Throwable e) {
            // Throwable is caught so that errors as well as exceptions reach the finally block and
            // leave the batch in a terminal state. A non-Exception is wrapped only for logging.
            DPIOUtil.logError(e instanceof Exception ? (Exception) e : new Exception(e));
            batchState = Batch.BatchState.UPLOAD_FAILURE;
            try {
                String batchDetail = "Error uploading ZOHO CRM batch. Batch ID: " + getBatch().getStreamId() + ". Batch index: " + getBatch().getBatchIndex();
                String message = "ERROR : ";
                if (e instanceof TargetException) {
                    // For a TargetException the message is built from its error code, wrapped
                    // cause, arguments, text and optional meta. Other throwables contribute their
                    // cause, text and simple class name.
                    message += "Code : " + ((TargetException) e).getTargetError().getErrorCode() + (((TargetException) e).getThrowable() != null ? " Throwable : " + ((TargetException) e).getThrowable().toString() : null) + " Args : " + Arrays.toString(((TargetException) e).getArgs()) + " Message : " + e.getMessage();
                    if (((TargetException) e).getMeta() != null) {
                        message += " Meta : " + ((TargetException) e).getMeta().toString();
                    }
                } else {
                    message += "Throwable : " + (e.getCause() != null ? e.getCause().toString() : null) + " Message : " + e.getMessage() + " ClassName : " + (e.getClass() != null ? e.getClass().getSimpleName() : null);
                }
                LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !External Critical - Error in batch upload", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                LOGGER.log(Level.SEVERE, "Error strace", e);
                LOGGER.log(Level.SEVERE, "Message -- {0}", new Object[]{message});
                DPIOUtil.logError(batchDetail);
                DPIOUtil.logError(message);
                // The token generator is closed only on this failure path; a successful run leaves
                // it open.
                internalAuthTokenGenerator.close();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !Internal Critical -Error in logging the error", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                LOGGER.log(Level.SEVERE, "Error strace", e);
                DPIOUtil.logError(ex);
            }
        } finally {
            // Runs on every path, so the batch never stays UPLOAD_INPROGRESS after run returns.
            getBatch().setBatchState(batchState);
        }
    }

    /**
     * Three dependent calls in a fixed order. The upload response's details.file_id feeds job
     * creation, and the job response's details.id feeds status polling. A missing key throws
     * JSONException, which run reports as a failure.
     */
    private void exportBatch() throws Exception {
        JSONObject fileUploadRes = uploadBatchAndGetResponse();
        JSONObject createBulkWriteRes = createBulkWriteAndGetResponse(fileUploadRes.getJSONObject("details").getString("file_id"));
        checkStatusAndDownloadResult(createBulkWriteRes.getJSONObject("details").getString("id"));
    }

    /**
     * Zips the batch to a temporary file, loads it into memory and posts it as a multipart "file"
     * part using the upload token. It returns the parsed response only when its status is
     * "success".
     */
    private JSONObject uploadBatchAndGetResponse() throws TargetException, JSONException {
        File file = null;
        CloseableHttpClient httpclient = null;
        try {
            String crmDir = this.executorDirectory;
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            // Retries timed-out or unanswered requests up to three times with a linearly growing delay
            httpClientBuilder.setRetryHandler((exception, executionCount, context) -> {

                // executionCount starts at 1, so calls 1 to 3 may be retried and the fourth
                // failure is final.
                if (executionCount > 3) return false;

                // Only missing responses and connect or read timeouts are retried; any other I/O
                // failure ends the request immediately.
                if (!(exception instanceof NoHttpResponseException)
                        && !(exception instanceof ConnectTimeoutException)
                        && !(exception instanceof SocketTimeoutException)) {
                    return false;
                }

                HttpRequest request = HttpClientContext.adapt(context).getRequest();
                // The delay is 60 s on the first retry, 120 s on the second and 180 s on the
                // third, so a request can spend up to six minutes sleeping.
                long delayInMillis = executionCount * 60000L;

                LOGGER.log(Level.WARNING, "{0} from {1} -- CRM Target -- Retrying upload request attempt {2} for {3} after {4} ms. Reason: {5}",
                        new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID"), executionCount, request.getRequestLine(), delayInMillis, exception.getClass().getSimpleName()});
                try {
                    Thread.sleep(delayInMillis);
                    return true;
                } catch (InterruptedException interruptedException) {
                    // An interrupt during the back-off restores the interrupt flag and gives up
                    // retrying instead of swallowing the signal.
                    Thread.currentThread().interrupt();
                    return false;
                }
            });
            // The client uses the JVM's default SSL context with the library's default hostname
            // verifier.
            SSLContext sslContext = SSLContext.getDefault();
            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            httpclient = httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory).build();
            URIBuilder uriBuilder = new URIBuilder(getuploadUrl());
            LOGGER.log(Level.SEVERE, "Upload server url -- {0}", new Object[]{getuploadUrl()});
            HttpPost requestObj = new HttpPost(uriBuilder.build());
            requestObj.addHeader("feature", "bulk-write");
            requestObj.addHeader("X-CRM-ORG", String.valueOf(getUploadParams().get("orgname")));
            requestObj.addHeader("Authorization", "Zoho-oauthtoken " + internalAuthTokenGenerator.getConfig().getString("upload_accessToken"));
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            // The directory created here is named module_exporttype, while the zip itself is
            // written directly inside the executor directory.
            File directory = new File(crmDir + File.separator + getUploadDir());
            if (!directory.isDirectory()) {
                directory.mkdirs();
            }
            // The name comes from module, export type and batch index, so concurrent batches of
            // one export write different files.
            file = new File(crmDir + File.separator + getUploadFileName());
            try (InputStream inputStream = getBatch().getZDTTStorage().getInputStream()) {
                file.createNewFile();
                // The zip holds a single entry named after the storage file, copied 1 KB at a
                // time.
                try (ZipOutputStream zp = new ZipOutputStream(new FileOutputStream(crmDir + File.separator + getUploadFileName()))) {
                    zp.putNextEntry(new ZipEntry(getBatch().getZDTTStorage().getFileName()));
                    int lenRead = 0;
                    byte[] buf = new byte[1024];
                    while ((lenRead = inputStream.read(buf)) > 0) {
                        zp.write(buf, 0, lenRead);
                    }
                } catch (IOException e) {
                    DPIOUtil.logError(e);
                    LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !Internal Critical - Error in zipping file in upload params", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                    LOGGER.log(Level.SEVERE, "Error strace", e);
                    throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !Internal Critical - Error in accessing zip in upload params", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                LOGGER.log(Level.SEVERE, "Error strace", e);
                DPIOUtil.logError(e);
                throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
            }
            // The whole zip is read into a byte array, so request memory grows with the compressed
            // batch size.
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = new FileInputStream(file)) {
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }
            multipartEntity.addPart("file", new ByteArrayBody(output.toByteArray(), file.getName()));
            requestObj.setEntity(multipartEntity.build());
            HttpResponse response = httpclient.execute(requestObj);
            HttpEntity responseEntity = response.getEntity();
            Object responseObject = EntityUtils.toString(responseEntity);
            String responseString = responseObject.toString();
            DPIOUtil.logError(responseString);
            JSONObject respJson = new JSONObject(responseString);
            // The status is compared without regard to case. A failed response must also carry a
            // "code" field, or getString throws and the failure is reported as a generic upload
            // error.
            if (!respJson.getString("status").equalsIgnoreCase("success")) {
                DPIOUtil.logError("ERROR : " + responseString);
                LOGGER.log(Level.SEVERE, "response -- {0}", new Object[]{respJson.toString()});
                // An INVALID_FILE_FORMAT code gets its own error. Every other non-success response
                // is reported as a file-size error.
                if (respJson.getString("code").equalsIgnoreCase("INVALID_FILE_FORMAT")) {
                    LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !External API - failed status in upload -- invalid file format", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                    DPIOUtil.logError("External API - failed status in upload -- invalid file format");
                    throw new TargetException(TargetError.CRM_INVALID_FILE_FORMAT, respJson);
                }
                LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !External API - failed status in upload -- check size", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                throw new TargetException(TargetError.CRM_FILE_SIZE_EXCEEDED, respJson);
            }
            return respJson;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !External API - error in upload API", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
            LOGGER.log(Level.SEVERE, "Error trace", ex);
            DPIOUtil.logError(ex);
            // TargetExceptions pass through unchanged, so the specific codes above survive.
            // Anything else, including JSON parse errors, becomes CRM_UPLOAD_FILE_ERROR.
            throw ex instanceof TargetException ? (TargetException) ex : new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, ex);
        } finally {
            // Runs whether the upload succeeded, failed or threw, so the temporary file and the
            // client are released each time. A close failure is only logged.
            if (file != null) {
                // The zip is removed once the upload attempt ends.
                file.delete();
            }
            if (httpclient != null) {
                try {
                    httpclient.close();
                } catch (IOException e) {
                    DPIOUtil.logError(e);
                }
            }
        }
    }

    /**
     * Another upload path using HttpURLConnection instead of the pooled client. Its zip goes under
     * the "crmdirectory" system property rather than the executor directory, and the upload token
     * is selected by passing true.
     */
    private JSONObject uploadBatchAndGetResponseV2() throws TargetException, JSONException {
        try {
            HttpURLConnection connection = getHttpUrlConnection(new URL(getuploadUrl()), "POST", true);
            connection.setDoInput(true);
            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            // Browser-compatible multipart mode writes part headers the way HTML form posts do.
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            try (InputStream inputStream = getBatch().getZDTTStorage().getInputStream()) {
                try (ZipOutputStream zp = new ZipOutputStream(new FileOutputStream(System.getProperty("crmdirectory") + File.separator + getUploadFileName()))) {
                    zp.putNextEntry(new ZipEntry(getBatch().getZDTTStorage().getFileName()));
                    int lenRead = 0;
                    byte[] buf = new byte[1024];
                    while ((lenRead = inputStream.read(buf)) > 0) {
                        zp.write(buf, 0, lenRead);
                    }
                } catch (IOException e) {
                    DPIOUtil.logError(e);
                    throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
                }
            } catch (IOException e) {
                DPIOUtil.logError(e);
                throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
            }
            connection.setRequestProperty("feature", "bulk-write");
            connection.setDoOutput(true);
            File file = new File(System.getProperty("crmdirectory") + File.separator + getUploadFileName());
            InputStream stream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            multipartEntity.addPart("file", new ByteArrayBody(output.toByteArray(), file.getName()));
            // Timing starts before the entity is built and written, so the measured duration
            // includes the upload of the body.
            long requestStartTime = System.currentTimeMillis();
            HttpEntity reqEntity = multipartEntity.build();
            try (OutputStream outputStream = connection.getOutputStream()) {
                reqEntity.writeTo(outputStream);
                int responseCode = connection.getResponseCode();
                long requestEndTime = System.currentTimeMillis();
                // The shared response handler receives the status code, the timings and a metric
                // label that distinguishes this call.
                return ZOHOCRMAPIUtil.processConnectionAndReturnResult(connection, responseCode, requestStartTime, requestEndTime, "crm_upload");
            } catch (JSONException | IOException e) {
                DPIOUtil.logError(e);
                throw new TargetException(TargetError.CRM_BULK_WRITE_FAILED, e);
            }
        } catch (IOException e) {
            DPIOUtil.logError(e);
            throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
        }
    }

    /**
     * Creates the bulk-write job by posting the query JSON built from the uploaded file id. The
     * result comes from the shared connection handler, with its own timing label.
     */
    private JSONObject createBulkWriteAndGetResponse(String fileId) throws TargetException, JSONException {
        try {
            HttpURLConnection connection = getHttpUrlConnection(new URL(getBulkWriteUrl()), "POST", false);
            // Charset is optional. When absent it stays null, and constructQueryJsonStr then omits
            // the encoding field.
            String charset = getUploadParams().containsKey("charset") ? String.valueOf(getUploadParams().get("charset")) : null;
            String queryJson = constructQueryJsonStr(fileId, charset);
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = queryJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            // Timing starts only after the body is written, so it measures the wait for the
            // response status rather than the upload.
            long requestStartTime = System.currentTimeMillis();
            int responseCode = connection.getResponseCode();
            long requestEndTime = System.currentTimeMillis();
            return ZOHOCRMAPIUtil.processConnectionAndReturnResult(connection, responseCode, requestStartTime, requestEndTime, "crm_create_bulk_write");
        } catch (IOException e) {
            DPIOUtil.logError(e);
            LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !External API - failed status in upload -- create bulk write api", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
            LOGGER.log(Level.SEVERE, "Error trace", e);
            throw new TargetException(TargetError.CRM_BULK_WRITE_API_ERROR, e);
        }
    }

    /**
     * Blocks until the job finishes, passes the final status to the result uploader, and merges
     * the file counts from the first resource of the returned summary.
     */
    private void checkStatusAndDownloadResult(String jobId) throws Exception {
        JSONObject resObj = checkStatusAndGetResult(getBulkWriteStatusUrl(jobId));
        JSONObject summary = getZohocrmResultUploader().uploadUpsertResult(resObj);
        updateSummary(summary.getJSONArray("resource").getJSONObject(0).getJSONObject("file"), getDsExportAuditId());
    }

    /**
     * First-come storage: the first batch for an audit stores its summary object itself. Later
     * batches add their four counters into it, for example an added_count of 5 plus 3 becomes 8.
     */
    private static void updateSummary(JSONObject summary, long dsExportAuditId) throws JSONException {
        // Every call reads and writes the same static map in ZOHOCrmTarget, keyed by the audit id,
        // so batches of one export accumulate into one entry.
        if (ZOHOCrmTarget.getStream_upsertedSummary_map().get(dsExportAuditId) == null) {
            ZOHOCrmTarget.setStream_upsertedSummary_map(dsExportAuditId, summary);
        } else {
            JSONObject upsertedSummary = ZOHOCrmTarget.getStream_upsertedSummary_map().get(dsExportAuditId);
            upsertedSummary.put("added_count", upsertedSummary.getInt("added_count") + summary.getInt("added_count"));
            upsertedSummary.put("skipped_count", upsertedSummary.getInt("skipped_count") + summary.getInt("skipped_count"));
            upsertedSummary.put("updated_count", upsertedSummary.getInt("updated_count") + summary.getInt("updated_count"));
            upsertedSummary.put("total_count", upsertedSummary.getInt("total_count") + summary.getInt("total_count"));
            ZOHOCrmTarget.setStream_upsertedSummary_map(dsExportAuditId, upsertedSummary);
            DPIOUtil.logError("Dataset Export audit : " + dsExportAuditId + " Summary :" + summary);
            DPIOUtil.logError("Updated result : " + ZOHOCrmTarget.getStream_upsertedSummary_map().get(dsExportAuditId));
        }
    }

    /**
     * Polls the job status URL with the regular token. The loop ends only when the job completes,
     * or when any exception, including the failure below, is raised.
     */
    private JSONObject checkStatusAndGetResult(String bulkWriteUrl) throws TargetException {
        while (true) {
            try {
                LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !checking status for bulk write api - {2}", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID"), bulkWriteUrl});
                HttpURLConnection connection = getHttpUrlConnection(new URL(bulkWriteUrl), "GET", false);
                JSONObject jobStatus = ZOHOCRMAPIUtil.getResponseObj(connection);
                DPIOUtil.logError(jobStatus.toString());
                boolean isWriteCompleted = false;
                // Status comparisons ignore case, so "COMPLETED" and "completed" both end polling
                // successfully.
                if (jobStatus.getString("status".toLowerCase()).equalsIgnoreCase("completed")) {
                    isWriteCompleted = true;
                }
                if (jobStatus.getString("status".toLowerCase()).equalsIgnoreCase("FAILED")) {
                    DPIOUtil.logError("ERROR : " + jobStatus);
                    LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !External API - failed status in bulk job", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                    LOGGER.log(Level.SEVERE, "response -- {0}", new Object[]{jobStatus.toString()});
                    // This TargetException is caught by the block below and rewrapped, so callers
                    // see CRM_STATUS_ERROR, with the FAILED error as its cause.
                    throw new TargetException(TargetError.CRM_BULK_WRITE_FAILED, jobStatus);
                }
                if (isWriteCompleted) {
                    LOGGER.log(Level.SEVERE, "response -- {0}", new Object[]{jobStatus.toString()});
                    DPIOUtil.logError(jobStatus.toString());
                    return jobStatus;
                }
                // Any status other than completed, failed or INPROGRESS, such as a freshly added
                // job, waits 20 s. An in-progress job waits according to how many rows remain.
                long waitingPeriod = !jobStatus.getString("status".toLowerCase()).equalsIgnoreCase("INPROGRESS") ? CRM_ADDED_STATE_WAITING_TIME : getCrmInprogressStateWaitingTime(jobStatus);
                Thread.sleep(waitingPeriod);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !External API - failed status in bulk job", new Object[]{getUploadParams().get("orgname"), getUploadParams().get("ZUID")});
                LOGGER.log(Level.SEVERE, "Error strace", e);
                DPIOUtil.logError(e);
                // Network, JSON and interrupt failures during polling are all reported as one
                // status error.
                throw new TargetException(TargetError.CRM_STATUS_ERROR, e);
            }
        }
    }

    /**
     * Picks the next poll delay for an in-progress job from its first resource. A missing resource
     * or count field throws JSONException after logging the whole status.
     */
    private static long getCrmInprogressStateWaitingTime(JSONObject jobstatus) throws Exception {
        try {
            JSONObject resourceObj = jobstatus.getJSONArray("resource").getJSONObject(0);
            // While the resource itself is still INPROGRESS the longest delay, 30 s, is used
            // without reading counts.
            if ("INPROGRESS".equalsIgnoreCase(resourceObj.getString("status"))) {
                return CRM_INPROGRESS_STATE_30_WAITING_TIME;
            }
            JSONObject fileObj = resourceObj.getJSONObject("file");
            // Remaining rows are the total minus the skipped, added and updated counts. Without a
            // total_count, 25,000 is assumed, which selects the 30 s delay.
            long toBeProcess = fileObj.has("total_count") ? fileObj.getLong("total_count") - (fileObj.getLong("skipped_count") + fileObj.getLong("added_count") + fileObj.getLong("updated_count")) : 25_000;

            // Thresholds worked through: total 15,000 with 3,000 done leaves 12,000, giving 20 s;
            // 5,000 remaining gives 15 s; 1,500 remaining gives 10 s. A remaining count of exactly
            // 20,000 falls to 20 s.
            return toBeProcess > 20_000 ? CRM_INPROGRESS_STATE_30_WAITING_TIME : toBeProcess > 10_000 ? CRM_INPROGRESS_STATE_20_WAITING_TIME : toBeProcess > 2_000 ? CRM_INPROGRESS_STATE_15_WAITING_TIME : CRM_INPROGRESS_STATE_10_WAITING_TIME;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Mis Matched json format error -- {0}", new Object[]{jobstatus.toString()});
            throw e;
        }
    }

    /**
     * Builds the job request: one data resource for the configured module with workflows
     * triggered. It adds an optional match field and layout mapping, then sets the operation,
     * optional encoding and empty-value handling.
     */
    private String constructQueryJsonStr(String fileId, String charset) throws TargetException, JSONException {
        JSONObject toRet = new JSONObject();
        JSONArray resourceArr = new JSONArray();
        JSONObject resourceObj = new JSONObject();
        resourceObj.put("type", "data");
        resourceObj.put("module", new JSONObject().put("api_name", getUploadParams().get("module")));
        resourceObj.put("trigger_workflow", "true");
        String matchCol = getUploadParams().get("matching_col") != null ? String.valueOf(getUploadParams().get("matching_col")) : null;
        // A matching column of "none", in any case, means no match field. The operation below then
        // becomes "insert" whatever export_type says.
        if (matchCol != null && !matchCol.equalsIgnoreCase("none")) {
            String findByCol = String.valueOf(getUploadParams().getOrDefault("matching_col", "id"));
            // Only the exact value "Id" is lowered to "id"; other spellings are sent as given.
            resourceObj.put("find_by", findByCol.equals("Id") ? "id" : findByCol);
        }
        resourceObj.put("file_id", fileId);
        // When layout_id is present, is_standard_layout must also be present as a Boolean, or the
        // cast or unboxing throws. A custom layout adds explicit field mappings.
        if (getUploadParams().containsKey("layout_id") && !(Boolean) getUploadParams().get("is_standard_layout")) {
            JSONObject layoutObject = new JSONObject();
            layoutObject.put("api_name", "Layout");
            layoutObject.put("default_value", new JSONObject().put("value", getUploadParams().get("layout_id")));
            // Field mappings are derived from a fresh read of the batch's data stream together
            // with the lookup configuration. A Layout mapping that defaults every row to the given
            // layout id is appended.
            JSONArray fieldMappings = ZOHOCRMAPIUtil.getFieldMappingObject(getBatch().getZDTTStorage().getInputStream(), (JSONObject) getUploadParams().get("lookup"));
            fieldMappings.put(layoutObject);
            resourceObj.put("field_mappings", fieldMappings);
        }
        resourceArr.put(resourceObj);
        toRet.put("operation", matchCol != null && matchCol.equalsIgnoreCase("none") ? "insert" : getUploadParams().get("export_type"));
        if (charset != null) {
            toRet.put("character_encoding", charset);
        }
        // The skip_empty_update value is passed through unchanged.
        toRet.put("ignore_empty", getUploadParams().get("skip_empty_update"));
        toRet.put("resource", resourceArr);
        LOGGER.log(Level.SEVERE, "Query JSON -- {0}", new Object[]{toRet.toString()});
        return toRet.toString();
    }

    /**
     * Directory name made of module and export type joined by an underscore.
     */
    public String getUploadDir() {
        return getUploadParams().get("module") + "_" + getUploadParams().get("export_type");
    }

    /**
     * For module "Leads", export type "upsert" and batch index 2 this gives "Leads_upsert_2.zip".
     */
    public String getUploadFileName() {
        return getUploadParams().get("module") + "_" + getUploadParams().get("export_type") + "_" + getBatch().getBatchIndex() + ".zip";
    }

    /**
     * Opens a connection with the shared timeouts, the chosen method and the organisation header.
     * Both tokens are read from the generator's config on every call, so a missing key fails even
     * when that token is not used.
     */
    private HttpURLConnection getHttpUrlConnection(URL url, String requestMethod, boolean isUpload) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        ZOHOCRMAPIUtil.setConnectionTimeOut(conn);
        String oauthToken = internalAuthTokenGenerator.getConfig().getString("accessToken");
        String upload_oauthToken = internalAuthTokenGenerator.getConfig().getString("upload_accessToken");
        conn.setRequestMethod(requestMethod);
        conn.setRequestProperty("Authorization", "Zoho-oauthtoken " + (isUpload ? upload_oauthToken : oauthToken));
        conn.setRequestProperty("X-CRM-ORG", String.valueOf(getUploadParams().get("orgname")));
        // The service header is added unless the "crm.internal.na" flag is true; by default it is
        // sent.
        boolean isExternalCrm = Configuration.getBoolean("crm.internal.na", "false");
        if (!isExternalCrm) conn.setRequestProperty("X-ZOHO-SERVICE", "zohodataprep");
        return conn;
    }

    /**
     * The suffix is appended without a separator, so the configured upload base must already end
     * in one.
     */
    private String getuploadUrl() throws JSONException {
        return getUploadParams().get("uploadUrl") + "v7/upload";
    }

    /**
     * Same rule as the upload URL: the configured base must end in a separator.
     */
    private String getBulkWriteUrl() throws JSONException {
        return getUploadParams().get("url") + "bulk/v7/write";
    }

    /**
     * The job id is appended as the final path segment of the write endpoint.
     */
    private String getBulkWriteStatusUrl(String jobId) throws JSONException {
        return getUploadParams().get("url") + "bulk/v7/write/" + jobId;
    }

    public long getDsExportAuditId() {
        return dsExportAuditId;
    }

    public ResultUploader getZohocrmResultUploader() {
        return zohocrmResultUploader;
    }
}
