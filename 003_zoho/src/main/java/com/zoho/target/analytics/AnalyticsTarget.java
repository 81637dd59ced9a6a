/*
 * Command-line target that reads JSON lines from standard input and routes them into streams whose
 * batches are uploaded by a background service, then waits until every stream is settled. The
 * constructor calls initialize, which copies config values into the shared upload parameters on
 * BatchUploadExecutor. exportStreams starts the uploader service for the current thread and feeds
 * each valid line to ZDPDemuxer. It then closes each stream's current batch and polls batch
 * states, always shutting the service down at the end. main turns the result into the process exit
 * code.
 */
package com.zoho.target.analytics;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.AbstractTarget;
import com.zoho.target.util.Batch;
import com.zoho.target.util.Batch.BatchState;
import com.zoho.target.util.BatchUploadExecutor;
import com.zoho.target.util.Stream;
import com.zoho.target.util.Stream.StreamStatus;
import com.zoho.target.util.TargetService;
import com.zoho.target.util.TargetUtil;
import com.zoho.target.util.ZDPDemuxer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTarget extends AbstractTarget {

	/**
	 * Field initializers run after super(args) returns and before initialize(), so the demuxer is
	 * built before the upload parameters are set.
	 */
	ZDPDemuxer zdpDemuxer = new ZDPDemuxer(this.getConfig(), new HashMap<>());
    private String accessToken;
    private String serverURL;

	public AnalyticsTarget(String[] args) throws TargetException {
    	super(args);
    	initialize();
	}

	@Override
	public void exportStreams() throws TargetException {
        Scanner scanner = new Scanner(DPIOUtil.getInputStream());
		try {
			BatchUploadExecutor.initializeAnalyticsUploaderServiceForCurrentThread();
			while (scanner.hasNextLine()) {
		        String newLine = scanner.nextLine();
		        try{
		        	// The parse only validates; a line that is not JSON is logged and skipped, not
		        	// treated as fatal.
		        	new JSONObject(newLine);
		        	zdpDemuxer.processRecord(newLine);
		        }catch(JSONException e){
		        	DPIOUtil.logError(newLine);
		        }
			}
			// Runs only after all input is consumed, so every stream's open batch is closed before
			// status polling begins.
			for (String streamName : zdpDemuxer.getStreams().keySet()) {
				Stream stream = zdpDemuxer.getStreams().get(streamName);
				try {
					stream.closeCurrentStream();
				} catch (IOException e) {
					throw new TargetException(TargetError.ERROR_CLOSING_LAST_BATCH_OF_STREAM, e);
				}
			}
			checkAndUpdateStreamStatus();
		} finally {
			// Shuts the service down even when reading, closing or polling throws.
			BatchUploadExecutor.shutDownAnalyticsUploaderServiceForCurrentThread();
		}
	}
	
	/**
	 * Any missing required key raises JSONException and becomes ZA_INVALID_CONFIG_ERROR.
	 * matching_cols is required whatever the export type, and is re-parsed from its string form,
	 * so a JSON array or a JSON string holding one both work.
	 */
	public void initialize() throws TargetException {
		try {
			this.accessToken = this.getConfig().getString("accessToken");
			this.serverURL = this.getConfig().getString("server_url");
			BatchUploadExecutor.setTargetService(TargetService.ANALYTICS);
			Map<String, Object> uploadParams = new HashMap<>();
			uploadParams.put("account_id", this.getConfig().getString("account_id"));
			uploadParams.put("workspace", this.getConfig().getString("workspace"));
			uploadParams.put("export_type", this.getConfig().getString("export_type"));
			uploadParams.put("table_name", this.getConfig().getString("table_name"));
			uploadParams.put("matching_cols", new JSONArray(this.getConfig().get("matching_cols").toString()));
			uploadParams.put("access_token", this.getConfig().getString("accessToken"));
			uploadParams.put("server_url", this.serverURL);
			if(this.getConfig().has("ZOHO_SKIP_SYSTEMTABLE_CHECK")) {
				uploadParams.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", this.getConfig().get("ZOHO_SKIP_SYSTEMTABLE_CHECK"));
			}
			BatchUploadExecutor.setUploadParams(uploadParams);
		} catch(JSONException e) {
			throw new TargetException(TargetError.ZA_INVALID_CONFIG_ERROR,e);
		}
	}
	
	@Override
	public JSONObject getCatalog() {
		return null;		
	}

	/**
	 * Each pass folds every stream's batch states. Any UPLOAD_FAILURE wins at once; otherwise the
	 * last state seen that is not UPLOADED is kept; an empty or fully uploaded list stays
	 * UPLOADED. For example [UPLOADED, UPLOAD_INPROGRESS, UPLOADED] yields UPLOAD_INPROGRESS, so
	 * the stream is not settled yet.
	 */
	private void checkAndUpdateStreamStatus() throws TargetException {
		boolean allStreamsCompleted = true;
        do {		
            allStreamsCompleted = true;
            for (String streamName : this.zdpDemuxer.getStreams().keySet()) {
            	Stream stream = this.zdpDemuxer.getStreams().get(streamName);
            	List<Batch> batches = stream.getBatches();
            	BatchState batchState = BatchState.UPLOADED;
            	for (Batch batch : batches) {
						if (BatchState.UPLOAD_FAILURE.equals(batch.getBatchState()) || (BatchState.UPLOADED.equals(batch.getBatchState()) && BatchState.UPLOADED.equals(batchState))) {
            				if (BatchState.UPLOAD_FAILURE.equals(batch.getBatchState())) {
            					batchState = BatchState.UPLOAD_FAILURE;
            					break;
            				} else {
            					batchState = BatchState.UPLOADED;
            				}
            		} else if (!BatchState.UPLOADED.equals(batch.getBatchState())) {
            			batchState = batch.getBatchState();
            		}
            	}
				if (BatchState.UPLOAD_FAILURE.equals(batchState)) {
            		stream.setStreamStatus(StreamStatus.FAILURE);
					TargetUtil.emitCounterMetric("batch_count", batches.size(), streamName, null);
					// A failed stream ends polling for all streams at once, after its batch count
					// is emitted.
					throw new TargetException(TargetError.ZA_EXPORT_SERVER_ERROR);
            	} else if (BatchState.UPLOADED.equals(batchState)) {
            		stream.setStreamStatus(StreamStatus.SUCCESS);
            	}
            	// The loop repeats only while some stream is neither SUCCESS nor FAILURE.
            	allStreamsCompleted = allStreamsCompleted && (StreamStatus.SUCCESS.equals(stream.getStreamStatus()) || StreamStatus.FAILURE.equals(stream.getStreamStatus()));
            }
            try {
                // Sleeps one second after every pass, including the last; an interrupt is only
                // logged, and polling continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                DPIOUtil.logError(e.getMessage());
            }
        } while(!allStreamsCompleted);
	}

    /**
     * Exits 0 on success, or 1 after logging the TargetException's code, message and meta.
     */
    public static void main(String[] args) {
        try {
            new AnalyticsTarget(args).invoke();
            System.exit(0);
        } catch (TargetException e) {
			DPIOUtil.logError("ERROR : Code : " + e.getTargetError().getErrorCode() + " Message : " + e.getMessage() +" Args : " + e.getMeta());
            System.exit(1);
        }
    }

	public String getAccessToken() {
		return accessToken;
	}
	
	public String getServerURL() {
		return serverURL;
	}
}
