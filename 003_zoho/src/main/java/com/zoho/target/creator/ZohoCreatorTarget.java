/*
 * Runs a Creator export. It reads JSON lines from DPIOUtil's input and passes them to a
 * ZDPDemuxer, which groups records into streams whose batches are uploaded by
 * ZohoCreatorBatchUploader. It then blocks until every stream has finished and a rollback
 * delete/undo task is done. Upload params are a copy of the config, handed to BatchUploadExecutor
 * in the constructor. Batch uploaders write per-audit counts into the static summary map, and
 * these are uploaded and removed when the export ends, whether it succeeds or fails.
 */
package com.zoho.target.creator;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.AbstractTarget;
import com.zoho.target.util.Batch;
import com.zoho.target.util.Batch.BatchState;
import com.zoho.target.util.BatchUploadExecutor;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.Stream;
import com.zoho.target.util.Stream.StreamStatus;
import com.zoho.target.util.TargetService;
import com.zoho.target.util.TargetUtil;
import com.zoho.target.util.ZDPDemuxer;
import com.zoho.target.util.resultuploader.ResultUploadFactory;
import com.zoho.target.util.resultuploader.ResultUploader;
import com.zoho.target.util.rollback.AbstractRollBack;
import com.zoho.target.util.rollback.ZohoCreatorRollBack;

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
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCreatorTarget extends AbstractTarget {
	/**
	 * Daemon threads, so the pool does not keep the JVM alive.
	 */
	static ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("ZOHOCreatorTarget")
			.setDaemon(true).build();
	/**
	 * Two threads: one for the token generator runnable and one for the delete/undo callable.
	 */
	ExecutorService executorService = Executors.newFixedThreadPool(2, namedThreadFactory);
	Map<String, Object> uploadParams = new HashMap<>();
	BiConsumer<String, Object> putUploadParams = uploadParams::put;
	ResultUploader resultUploader;
	ZDPDemuxer zdpDemuxer = new ZDPDemuxer(getConfig(),new HashMap<>());
	/**
	 * Keyed by the datasetexportaudit id; static so that batch uploaders can reach it through the
	 * accessors below.
	 */
	static Map<Long, JSONObject> stream_upsertedSummary_map = new HashMap<>();
	InternalAuthTokenGenerator internalAuthTokenGenerator ;
	/**
	 * optBoolean gives false when the config has no rollback key.
	 */
	private boolean isRollback = getConfig().optBoolean("rollback");

	public ZohoCreatorTarget(String args[]) throws TargetException {
		super(args);
		resultUploader = ResultUploadFactory.getResultUploader(getConfig(), TargetService.CREATOR);
		// Created before initialize, so the generator exists before the params are handed to
		// BatchUploadExecutor.
		internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(getConfig(), getConfig().optString("dataprep_accessToken"), getConfig().optLong("datasetexportaudit"), "datasetexportaudit");
		initialize();
		BatchUploadExecutor.setTargetService(TargetService.CREATOR);
	}

	/**
	 * Copies each top-level config entry into uploadParams, sharing the same value objects.
	 */
	private void initialize() {
		Iterator configIterator = getConfig().keys();
		configIterator.forEachRemaining(key -> {
			putUploadParams.accept(key.toString(), getConfig().opt(key.toString()));
		});
		BatchUploadExecutor.setUploadParams(uploadParams);
	}

	@Override
	public void exportStreams() throws TargetException {
		DPIOUtil.logError("Export started"+System.currentTimeMillis());
		BatchUploadExecutor.initializeCreatorUploaderServiceForCurrentThread();
		DPIOUtil.executeRunnable(executorService, internalAuthTokenGenerator);
		try (InputStream is = DPIOUtil.getInputStream();) {
			Scanner scanner = new Scanner(is);
			// Each non-null line is first written out through DPIOUtil, then parsed and routed.
			while (TargetUtil.streamSizeCheckOrScannerHasNextLine.apply(zdpDemuxer, scanner)) {
				String newLine = TargetUtil.getNextLine.apply(scanner);
				if (TargetUtil.newLineNullCheck.apply(scanner, newLine)) {
					DPIOUtil.writeData(newLine);
					JSONObject newLineObj = new JSONObject(newLine);
					// Delete records are trimmed to the matching column before the skip check
					// below.
					processDeleteColumn(newLineObj);
					// DELETE_RECORD lines are dropped unless rollback or delete_records is set. A
					// line with no "type" throws JSONException, which ends up as
					// CREATOR_EXPORT_ERROR.
					if (!isRollback() && "DELETE_RECORD".equalsIgnoreCase(newLineObj.getString("type")) && !getConfig().optBoolean("delete_records"))
						continue;
					zdpDemuxer.processRecord(newLineObj);
				}
			}
			// Closes every stream after the input is exhausted and before the wait for uploads
			// starts.
			zdpDemuxer.getStreams().forEach((streamId, stream) -> Optional.ofNullable(stream).ifPresent(TargetUtil.closeStream));

			/*BLOCK EXECUTION UNTIL ALL BATCHES ARE UPLOADED*/
			checkAndUpdateStreamStatus(
					DPIOUtil.submitCallable(executorService, new AbstractRollBack.DeleteUndoTask(new ZohoCreatorRollBack(getResultUploader(),
					InternalAuthTokenGenerator.getInstance(getConfig(), getConfig().getString("dataprep_accessToken"),getConfig().getLong("datasetexportaudit"), "datasetexportaudit"), uploadParams, zdpDemuxer)))
			);
		}catch (IOException | JSONException e) {
			DPIOUtil.logError(e);
			throw new TargetException(TargetError.CREATOR_EXPORT_ERROR);
		} finally {
			// Runs on success and on failure; the entry is removed after upload so the static map
			// does not keep it.
			getResultUploader().uploadUpsertedSummary(stream_upsertedSummary_map.get(getConfig().optLong("datasetexportaudit")));
			stream_upsertedSummary_map.remove(getConfig().optLong("datasetexportaudit"));
			internalAuthTokenGenerator.close();
			BatchUploadExecutor.shutDownCreatorUploaderServiceForCurrentThread();
			executorService.shutdown();
			DPIOUtil.logError("Export ended"+System.currentTimeMillis());


		}
	}

	/**
	 * Iterates over a copy of the record so that keys can be removed from the original during the
	 * loop. Example: record {Email, Name}, matching_col "email" keeps only Email, since the match
	 * ignores case.
	 */
	private void processDeleteColumn(JSONObject obj) throws JSONException {
		if (obj.has("type") && obj.getString("type").equalsIgnoreCase("DELETE_RECORD")) {
			String idCol = getConfig().getString("matching_col");
			JSONObject data = new JSONObject(obj.getJSONObject("record").toString());
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!key.equalsIgnoreCase(idCol)) {
					obj.getJSONObject("record").remove(key);
				}
			}
		}
	}

	/**
	 * Each pass sets a stream to SUCCESS once all its batches are UPLOADED, or fails it at the
	 * first UPLOAD_FAILURE. [UPLOADED, UPLOAD_INPROGRESS, UPLOADED] gives a count of 1 of 3, so it
	 * waits another pass. A stream with no batches has a count of 0 equal to its size, so it
	 * succeeds.
	 */
	private void checkAndUpdateStreamStatus(Future<?> deleteTask) throws TargetException {
		boolean allStreamsCompleted = true;
		do {
			allStreamsCompleted = true;
			for(String streamName: zdpDemuxer.getStreams().keySet()) {
				int batchSuccessCount = 0;
				Stream stream = zdpDemuxer.getStreams().get(streamName);
				List<Batch> batches = stream.getBatches();
				BatchState batchState = BatchState.UPLOADED;
				for(Batch batch : batches) {
					if( TargetUtil.isBatchStateEqual.apply(batch, BatchState.UPLOAD_FAILURE)
							|| ( BatchState.UPLOADED.equals(batch.getBatchState()) && BatchState.UPLOADED.equals(batchState))) {
						if(BatchState.UPLOAD_FAILURE.equals(batch.getBatchState())) {
							batchState = BatchState.UPLOAD_FAILURE;
							break;
						}
						batchSuccessCount += 1;
					} else {
						batchState = batch.getBatchState();
					}
				}
				if(BatchState.UPLOAD_FAILURE.equals(batchState)) {
					stream.setStreamStatus(StreamStatus.FAILURE);
					TargetUtil.emitCounterMetric("batch_count", batches.size(),
							streamName, null);
					throw new TargetException(TargetError.CREATOR_EXPORT_ERROR);
				} else if (BatchState.UPLOADED.equals(batchState) && batchSuccessCount == batches.size()) {
					stream.setStreamStatus(StreamStatus.SUCCESS);
				}
				allStreamsCompleted = (allStreamsCompleted
						&& (StreamStatus.SUCCESS.equals(stream.getStreamStatus())
						|| StreamStatus.FAILURE.equals(stream.getStreamStatus())));

			}
			try {
				// Sleeps after every pass, including the last one; an interrupt ends the export as
				// TARGET_KILLED.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				DPIOUtil.logError(e.getMessage());
				throw new TargetException(TargetError.TARGET_KILLED);
			}
		} while(!allStreamsCompleted);
		/*UNTIL THE DELETE UNDO TASK COMPLETION*/
		while(!deleteTask.isDone());
		// get rethrows any exception from the delete/undo task, which is reported as
		// CREATOR_EXPORT_ERROR.
		try {
			deleteTask.get();
		} catch (Exception e) {
			DPIOUtil.logError(e);
			throw new TargetException(TargetError.CREATOR_EXPORT_ERROR);
		}
	}

	@Override
	public JSONObject getCatalog() throws TargetException {
		return null;
	}
	
	/**
	 * Called by ZohoCreatorBatchUploader for each batch to store the merged counts for an audit
	 * id.
	 */
	public static void setStream_upsertedSummary_map(long exportId, JSONObject upsertedSummary) {
		stream_upsertedSummary_map.put(exportId, upsertedSummary);
	}

	/**
	 * Exits 0 after invoke returns and 1 after a TargetException, once its code, message and meta
	 * are logged.
	 */
	public static void main(String[] args) {
		try {
			new ZohoCreatorTarget(args).invoke();
			System.exit(0);
		} catch (TargetException e) {
			DPIOUtil.logError("ERROR : Code : " + e.getTargetError().getErrorCode() + " Message : " + e.getMessage()
					+ " Args : " + e.getMeta());
			System.exit(1);
		}
	}
	
	public ResultUploader getResultUploader() {
		return resultUploader;
	}

	public static Map<Long, JSONObject> getStream_upsertedSummary_map() {return stream_upsertedSummary_map;}

	public boolean isRollback() {
		return isRollback;
	}
}
