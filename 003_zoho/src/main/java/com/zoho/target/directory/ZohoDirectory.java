/*
 * Runs an export target that reads newline-delimited JSON records from the input stream and hands
 * each one to a demultiplexer that groups them into streams of batches. Construction copies the
 * whole config into upload parameters for BatchUploadExecutor and may create an auth token
 * generator, which runs on a single daemon thread for the length of the export. Once input ends,
 * the streams are closed and polled once a second until each is finished. Any failed batch aborts
 * the export with an exception. On full success, the upserted summary stored for this export's
 * audit id is uploaded and removed.
 */
package com.zoho.target.directory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.AbstractTarget;
import com.zoho.target.util.Batch;
import com.zoho.target.util.BatchUploadExecutor;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.Stream;
import com.zoho.target.util.TargetService;
import com.zoho.target.util.TargetUtil;
import com.zoho.target.util.ZDPDemuxer;
import com.zoho.target.util.resultuploader.ResultUploadFactory;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZohoDirectory extends AbstractTarget{
	
	ResultUploader resultUploader;
	ZDPDemuxer zdpDemuxer;
	Map<String,Object> uploadParams = new HashMap<>();
	/**
	 * Bound to this instance's map, so initialize stores config entries through it.
	 */
	BiConsumer<String,Object> putUploadParams = uploadParams::put;
    /**
     * Static and keyed by export audit id, so summaries placed through the static setter are seen
     * by any instance; the entry is removed after it is uploaded.
     */
    static Map<Long,JSONObject> stream_upsertedSummary_map = new HashMap<>();
	private static final Logger LOGGER = Logger.getLogger(ZohoDirectory.class.getName());
	InternalAuthTokenGenerator internalAuthTokenGenerator;
	 /**
	  * Daemon threads cannot keep the JVM running on their own after main ends.
	  */
	 ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
	         .setNameFormat("ZohoDirectoryTarget")
	         .setDaemon(true)
	         .build();
	 /**
	  * A single thread suffices because only the token generator is submitted to this executor.
	  */
	 ExecutorService executorService = Executors.newFixedThreadPool(1, namedThreadFactory);

	public ZohoDirectory(String[] args) throws TargetException {
		super(args);
		zdpDemuxer = new ZDPDemuxer(getConfig(), new HashMap<>());
		initialize();
		resultUploader = ResultUploadFactory.getResultUploader(getConfig(), TargetService.DIRECTORY);
		try {
			// If creation fails, the error is only logged and the field stays null, so
			// exportStreams neither starts nor closes a generator.
			internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(getConfig(),getConfig().getString("dataprep_accessToken"), getConfig().getLong("datasetexportaudit"),"datasetexportaudit");
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Init error", e);
		}
	}

	private void initialize() {
		Iterator<?> keys = getConfig().keys();
		keys.forEachRemaining(e-> putUploadParams.accept(e.toString(),getConfig().opt(e.toString())));
			// Parameters and service are handed to BatchUploadExecutor's static setters during
			// construction, before any record is read.
			BatchUploadExecutor.setUploadParams(uploadParams);
			BatchUploadExecutor.setTargetService(TargetService.DIRECTORY);
	}

	@Override
	public void exportStreams() throws TargetException {
		DPIOUtil.logError("Export started" + System.currentTimeMillis());
		// Set up for the current thread and paired with the shutdown in finally, which runs even
		// when reading or the status check throws.
		BatchUploadExecutor.initializeDirectoryUploaderServiceForCurrentThread();
		if (internalAuthTokenGenerator != null) {
			DPIOUtil.executeRunnable(executorService,internalAuthTokenGenerator);
		}
		try (InputStream is = DPIOUtil.getInputStream()){
			Scanner scanner = new Scanner(is);
			while(TargetUtil.streamSizeCheckOrScannerHasNextLine.apply(zdpDemuxer, scanner)) {
				String newLine = TargetUtil.getNextLine.apply(scanner);
				// Only lines that pass the null check are echoed and parsed; a line that is not
				// valid JSON raises JSONException, which ends the export with
				// ZA_EXPORT_REQUEST_ERROR.
				if(TargetUtil.newLineNullCheck.apply(scanner, newLine)){
					DPIOUtil.writeData(newLine);
					JSONObject newLineObj = new JSONObject(newLine);
					zdpDemuxer.processRecord(newLineObj);
				}
			}
			// Null stream entries are skipped; streams are closed only after input is exhausted
			// and before their status is polled.
			zdpDemuxer.getStreams().forEach((key,value) -> Optional.ofNullable(value).ifPresent(TargetUtil.closeStream));
			checkAndUpdateStreamStatus();
		} catch (IOException | JSONException e) {
			DPIOUtil.logError(e);
			throw new TargetException(TargetError.ZA_EXPORT_REQUEST_ERROR);
	    }
		finally {
			BatchUploadExecutor.shutDownDirectoryUploaderServiceForCurrentThread();
			DPIOUtil.logError("Export ended" + System.currentTimeMillis());
			if (internalAuthTokenGenerator != null) {
				internalAuthTokenGenerator.close();
			}
			executorService.shutdown();
		}
	}
	
	/**
	 * Blocks until every stream is SUCCESS or FAILURE, rechecking once per second; with no streams
	 * it returns after a single pause.
	 */
	private void checkAndUpdateStreamStatus() throws TargetException {
		boolean allStreamsCompleted;
		do {
			allStreamsCompleted = true;
			int batchSuccessCount;
			for(String key : zdpDemuxer.getStreams().keySet()) {
				Stream stream = zdpDemuxer.getStreams().get(key);
				batchSuccessCount = 0;
				List<Batch> batches = stream.getBatches();
				Batch.BatchState batchState = Batch.BatchState.UPLOADED;
				for(Batch batch : batches) {
					// A batch is counted only while every earlier batch was UPLOADED; the first
					// UPLOAD_FAILURE ends the scan.
					if(TargetUtil.isBatchStateEqual.apply(batch, Batch.BatchState.UPLOAD_FAILURE) || (Batch.BatchState.UPLOADED.equals(batch.getBatchState()) && Batch.BatchState.UPLOADED.equals(batchState))) {
						if (Batch.BatchState.UPLOAD_FAILURE.equals(batch.getBatchState())) {
							batchState = Batch.BatchState.UPLOAD_FAILURE;
							break;
						}
						batchSuccessCount++;
					}
					else {
						// A batch that is not yet finished records its state, so later uploaded
						// batches fall into this branch and are not counted.
						batchState = batch.getBatchState();
					}
				}
				// One failed batch marks the stream failed, emits its batch count and aborts the
				// whole export, without waiting for the other streams.
				if (Batch.BatchState.UPLOAD_FAILURE.equals(batchState)) {
					stream.setStreamStatus(Stream.StreamStatus.FAILURE);
					TargetUtil.emitCounterMetric("batch_count", batches.size(), key, null);
					throw new TargetException(TargetError.ZA_EXPORT_REQUEST_ERROR);
				}
				// For example, batches UPLOADED, UPLOAD_INPROGRESS, UPLOADED give a count of 1 and
				// a final state of UPLOADED; since 1 is not 3, the stream is not marked and is
				// checked again next round.
				if (Batch.BatchState.UPLOADED.equals(batchState) && batchSuccessCount == batches.size()) {
					stream.setStreamStatus(Stream.StreamStatus.SUCCESS);
				}
				// Stays true only if every stream checked in this round is in a finished state.
				allStreamsCompleted = allStreamsCompleted && (Stream.StreamStatus.SUCCESS.equals(stream.getStreamStatus()) || Stream.StreamStatus.FAILURE.equals(stream.getStreamStatus()) ? true : false);
			}
			try {
				// The pause also runs on the round that finds every stream finished.
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE,"Thread InterruptedException", e);
				DPIOUtil.logError(e.getMessage());
				// An interrupted wait ends the export as TARGET_KILLED.
				throw new TargetException(TargetError.TARGET_KILLED);
			}
		}while(!allStreamsCompleted);
		// Looks up the summary by this export's audit id; if none was stored, the null from get is
		// passed on as it is.
		getResultUploader().uploadUpsertedSummary(getStream_upsertedSummary_map().get(getConfig().optLong("datasetexportaudit")));
		getStream_upsertedSummary_map().remove(getConfig().optLong("datasetexportaudit"));
	}
	
	@Override
	public JSONObject getCatalog() throws TargetException {
		return null;
	}
	
	public static void setStream_upsertedSummary_map(long exportId,JSONObject zohocrmResultUploader) {
		// Replaces any summary already stored for the same export id.
		stream_upsertedSummary_map.put(exportId, zohocrmResultUploader);
	}

	public static void main(String[] args) throws IOException, TargetException {
        try {
			// Exits with 0 after invoke returns and 1 on TargetException; other exceptions
			// propagate out of main.
			new ZohoDirectory(args).invoke();
			System.exit(0);
		} 
        catch (TargetException e) {
			DPIOUtil.logError("ERROR : " + "Code : " + e.getTargetError().getErrorCode() + " Message : " + e.getMessage() + " Args : " + e.getMeta());
			System.exit(1);
		}
    }

	public ResultUploader getResultUploader() {
		return resultUploader;
	}

	public static Map<Long, JSONObject> getStream_upsertedSummary_map() {
		return stream_upsertedSummary_map;
	}
}
