/*
 * Uploads one batch's stored data through a client built from the upload parameters, then links
 * the returned upload id to the audit record for the batch's stream and index, and flags the
 * stream's final batch once it is linked. Progress is reported only through the batch state: it is
 * set to in-progress on entry and, in the finally block, to UPLOADED when the success path
 * finishes or UPLOAD_FAILURE otherwise. Any throwable inside the try is caught, logged and not
 * rethrown, so callers must read the batch state rather than wait for an exception.
 */
package com.zoho.target.dataprep.uploader;

import com.zoho.config.DPIOUtil;
import com.zoho.dataprep.client.DataprepClient;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.target.util.AbstractBatchUploader;
import com.zoho.target.util.Batch;
import com.zoho.target.util.TargetUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DataprepBatchUploader extends AbstractBatchUploader {
	private static final Logger LOGGER = Logger.getLogger(DataprepBatchUploader.class.getName());

    public DataprepBatchUploader(Batch batch, Map<String, Object> uploadParams) {
        super(batch,uploadParams);		
	}

	@Override
    public void run() {
        // The in-progress state is published before any remote work, so anything polling the batch
        // sees it as busy while the upload runs.
        Batch.BatchState batchState = Batch.BatchState.UPLOAD_INPROGRESS;
        getBatch().setBatchState(batchState);
        DataprepClient dataprepClient;
        String uploadId;
        // Defaulting to failure means any throwable inside the try leaves UPLOAD_FAILURE for the
        // finally block; only the success path overwrites it with UPLOADED.
        batchState = Batch.BatchState.UPLOAD_FAILURE;
        String portal_name = (String) getUploadParams().get("portal");
    	String accessToken = (String) getUploadParams().get("accessToken");
    	String serverURL = (String) getUploadParams().get("server_url");
    	String zuid = (String) getUploadParams().get("ZUID");
        dataprepClient = DataprepClient.getDataprepClient(portal_name, accessToken,serverURL, zuid);
        Long metric_start=System.currentTimeMillis();
        try {
        	// The sync flag is false when the key is absent.
        	Boolean sync_to_zoho = (Boolean) getUploadParams().getOrDefault("use.zoho.sync",false);
        	String in_temp_filename = (String) getUploadParams().get("servicename");
        	String in_local_path = (String) getUploadParams().get("upload_path");
            uploadId = dataprepClient.uploadFile(getBatch().getZDTTStorage(),sync_to_zoho,in_temp_filename,in_local_path);
            Long metric_end=System.currentTimeMillis();
            // The duration is in whole seconds by integer division, e.g. 2500 ms gives 2, and a
            // sub-second upload reports 0.
            TargetUtil.emitTimerMetric("http_request_duration", (metric_end-metric_start)/1000, String.valueOf(getBatch().getStreamId()), "batch_upload",null, "succeeded");
            String dataSourceBatchDetails = String.valueOf(dataprepClient.mapDataSourceAuditBatch((Long) getUploadParams().get("datasourceaudit"),
                    uploadId,getBatch().getStreamId(), getBatch().getBatchIndex(), getBatch().isLastBatch()));
            // Set only after the audit mapping returns, so a failed mapping counts as a failed
            // upload; a throw from the last-batch update below still leaves UPLOADED in place.
            batchState = Batch.BatchState.UPLOADED;
            LOGGER.log(Level.INFO, "DataSourceBatch : {0} batch index : {1} datasourceaudit Id : {2}", new Object[]{dataSourceBatchDetails,getBatch().getBatchIndex(),(Long) getUploadParams().get("datasourceaudit")});
            DPIOUtil.logError("DataSourceBatch : "+dataSourceBatchDetails+" batch index : "+getBatch().getBatchIndex()+" datasourceaudit Id : "+(Long) getUploadParams().get("datasourceaudit"));
            // Only the final batch of a stream is flagged, using the mapping result string.
            if(getBatch().isLastBatch()) {
                dataprepClient.updateBatchAsLastBatch(dataSourceBatchDetails);
            }
        } catch (Throwable e) {
            TapException te = null;
            String msg = "ERROR : ";
            // A TapException keeps its own error code, and the message gathers its code, cause,
            // args, message and, when present, meta.
            if(e instanceof TapException) {
                te = (TapException)e;
                msg += "Code : " +((TapException) e).getTapError().getErrorCode()+
                        (((TapException) e).getThrowable() != null ? " Throwable : "+((TapException) e).getThrowable().toString() : null)+
                        " Args : "+Arrays.toString(((TapException) e).getArgs())+
                        " Message : "+e.getMessage();
                if(((TapException) e).getMeta() !=null )
                    msg += " Meta : "+((TapException) e).getMeta().toString();
            }
            else {
                msg += "Throwable : "+(e.getCause() != null ? e.getCause().toString() : null)+
                        " Message : " + e.getMessage()+" ClassName : "+ e.getClass().getSimpleName();
                // Any other throwable is wrapped with the upload-failed error so the log line
                // carries a known error code.
                te = new TapException(TapError.DATASOURCE_BATCH_UPLOAD_FAILED, e);
            }
            DPIOUtil.logError("ERROR : "+te);
            DPIOUtil.logError(msg);
            DPIOUtil.logError(ExceptionUtils.getStackTrace(e));
            DPIOUtil.logError(String.join("\n", ExceptionUtils.getStackFrames(e)));
            DPIOUtil.logError(Arrays.stream(e.getStackTrace()).map(t->t.toString()).collect(Collectors.joining("\n")));
            LOGGER.log(Level.SEVERE, "Message : {0}", new Object[]{msg});
            LOGGER.log(Level.SEVERE, "Stack trace : {0}", new Object[]{ExceptionUtils.getStackTrace(e)});
            LOGGER.log(Level.SEVERE, "Stack frames : {0}", new Object[]{String.join("\n", ExceptionUtils.getStackFrames(e))});
            LOGGER.log(Level.SEVERE, "Log : {0}", new Object[]{Arrays.stream(e.getStackTrace()).map(t->t.toString()).collect(Collectors.joining("\n"))});
        } finally {
            // Runs whether the try completed or a throwable was caught, so the batch never stays
            // in the in-progress state set at the start.
            getBatch().setBatchState(batchState);
        }
    }
}
