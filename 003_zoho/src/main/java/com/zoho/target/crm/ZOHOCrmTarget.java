/*
 * Reads newline-delimited JSON messages from the input stream, rewrites CRM-specific fields in
 * them (schema column order, renamed id columns, lookup field names, delete and undo-delete
 * payloads), and passes each message to the demuxer, which groups records into per-stream batches
 * for upload. The constructor reads the config and builds the token generator and result uploader.
 * It then calls initialize, which copies settings into uploadParams and hands them to
 * BatchUploadExecutor; this must happen before exportStreams runs. Column renames found in a
 * SCHEMA message are kept in oldColName_newColName_map and applied to later RECORD messages, so a
 * schema must arrive before its records. After input ends, exportStreams closes each stream's last
 * batch, may submit a delete/undo task, polls batch states until every stream settles, and uploads
 * any upserted summary placed in the static map.
 */
package com.zoho.target.crm;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.config.DPIOUtil;
import com.zoho.constants.TargetConstants;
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
import com.zoho.target.util.rollback.AbstractRollBack;
import com.zoho.target.util.rollback.ZohoCrmRollBack;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZOHOCrmTarget extends AbstractTarget {
	public static final String RECORD = "record";
	/**
	 * Daemon threads do not keep the JVM alive, so the pool cannot block process exit.
	 */
	ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("ZOHOCRMTarget").setDaemon(true).build();
	/**
	 * Runs the token generator and the delete/undo task; it is shut down in the finally block of
	 * exportStreams.
	 */
	ExecutorService executorService = Executors.newFixedThreadPool(4, namedThreadFactory);
	/**
	 * Static, so it is shared by all instances. Entries are keyed by the datasetexportaudit id,
	 * added through setStream_upsertedSummary_map and removed once uploaded.
	 */
	static Map<Long, JSONObject> stream_upsertedSummary_map = new HashMap<Long, JSONObject>();
	/**
	 * Maps a source lookup column name to the API field name it is sent under; it becomes an empty
	 * object if reading the config fails.
	 */
	private JSONObject lookupfield_lookupapi_map;
	InternalAuthTokenGenerator internalAuthTokenGenerator;
	ZDPDemuxer zdpDemuxer;
	private String serverURL;
	private JSONObject field_mapping;
	private ResultUploader zohocrmResultUploader;
	/**
	 * Filled while a SCHEMA message is processed. Each key is the configured column name and each
	 * value is the name actually present in the schema, for example "id" to "Id" or "Email" to
	 * "Email1". The pairs are applied to every later RECORD.
	 */
	private Map<String, String> oldColName_newColName_map = new HashMap<String, String>();
	private boolean isRollback;
	/**
	 * Settings shared with BatchUploadExecutor and with the rollback task; most entries are
	 * written once by initialize.
	 */
	Map<String, Object> uploadParams = new HashMap<String, Object>();
	private static final Logger LOGGER = Logger.getLogger(ZOHOCrmTarget.class.getName());

	/**
	 * A JSONException from any read in the try block skips the rest of that block and leaves the
	 * lookup map empty. initialize runs last because it stores the lookup map into uploadParams.
	 */
	public ZOHOCrmTarget(String[] args) throws TargetException {
		super(args);
		zdpDemuxer = new ZDPDemuxer(getConfig(), new HashMap<>());
		isRollback = getConfig().optBoolean("rollback");
		try {
			internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(getConfig(),
					getConfig().getString("dataprep_accessToken"), getConfig().getLong("datasetexportaudit"),
					"datasetexportaudit");
			// The executor directory is the third program argument, or "." when there are fewer
			// than three; it is put into the config so that initialize can copy it.
			getConfig().put("executorDirectory", args.length > 2 ? args[2] : ".");
			lookupfield_lookupapi_map = getConfig().getJSONObject("lookup");
		} catch (JSONException je) {
			lookupfield_lookupapi_map = new JSONObject();
			LOGGER.log(Level.SEVERE, "Init error", je);
		}
		zohocrmResultUploader = ResultUploadFactory.getResultUploader(getConfig(), TargetService.CRM);
		initialize();
	}

	/**
	 * A later call with the same export id replaces the earlier summary.
	 */
	public static void setStream_upsertedSummary_map(long exportId, JSONObject upsertedSummary) {
		stream_upsertedSummary_map.put(exportId, upsertedSummary);
	}

	/**
	 * Consumes the input until it is drained and every named stream exists, then closes the
	 * streams and waits on batch status. Any exception is reported as CRM_BULK_WRITE_FAILED. The
	 * finally block always closes the token generator, shuts the pool down and releases this
	 * thread's uploader service.
	 */
	@Override
	public void exportStreams() throws TargetException {

		LOGGER.log(Level.INFO, "Stream Started in CRM Target");
		DPIOUtil.logError("Stream Started in CRM Target");
		// Falls back to one worker if initialize did not store workerCount; it is paired with the
		// shutdown call in the finally block.
		BatchUploadExecutor
				.initializeCrmUploaderServiceForCurrentThread((Integer) uploadParams.getOrDefault("workerCount", 1));
		String newLine = null;
		long maxTimeMillis = -1;
		try {
			InputStream is = DPIOUtil.getInputStream();
			Scanner scanner = new Scanner(is);
			// Keeps looping while the demuxer has created fewer streams than its name-to-id map
			// lists, even after the scanner has run out of lines.
			while (zdpDemuxer.getStreams().size() < zdpDemuxer.getStreamNameVsIdMap().size() || scanner.hasNextLine()) {
				if (scanner.hasNextLine()) {
					newLine = scanner.nextLine();
					// Blank lines and the literal text "null" are skipped.
					if (newLine != null && !newLine.isEmpty() && !newLine.equalsIgnoreCase("null")) {
						JSONObject newLineObj = new JSONObject(newLine);
						// Runs before dispatch so the demuxer sees the renamed columns and the
						// reordered schema.
						processCRMSpecificFields(newLineObj);

						if (isDeleteExportType()) {
							// DELETE export: RECORD 행에서는 삭제할 ID만 수집
							if (RECORD.equalsIgnoreCase(newLineObj.getString("type"))) {
								collectDeleteIdsFromRecord(newLineObj);
							}

							if (!(RECORD.equalsIgnoreCase(newLineObj.getString("type"))
									|| "DELETE_RECORD".equalsIgnoreCase(newLineObj.getString("type")))) {
								// RECORD, DELETE_RECORD 외의 행만 처리
								zdpDemuxer.processRecord(newLineObj);
							}
						} else if (!isRollback() && "DELETE_RECORD".equalsIgnoreCase(newLineObj.getString("type"))) {

							// delete_records 옵션이 false면 레코드 처리하지 않음
							if (getConfig().optBoolean("delete_records") == false) {
								// With delete_records false, a DELETE_RECORD line is dropped
								// without reaching the demuxer.
								continue;
							}
							zdpDemuxer.processRecord(newLineObj);
						} else {
							zdpDemuxer.processRecord(newLineObj);
						}
					}
				} else {
					// With no line available, the first pass sets a 300000 ms (five minute)
					// deadline. Later passes do nothing until the current time passes that
					// deadline, then leave the loop. For example, a deadline set at t plus 300000
					// breaks the loop on the first empty pass after that moment.
					if (maxTimeMillis < System.currentTimeMillis()) {
						if (maxTimeMillis != -1) {
							break;
						}
						maxTimeMillis = System.currentTimeMillis() + 300000;
					}

					// Tries a fresh Scanner on the same stream and switches to it only if it has a
					// line, so a scanner that reached end of input can pick up later data.
					Scanner sc = new Scanner(is);
					if (sc.hasNextLine()) {
						scanner = sc;
						LOGGER.log(Level.SEVERE, "Scanner reassigned");
					}
				}
			}

			// The token generator is submitted only after input has been read.
			executorService.submit(internalAuthTokenGenerator);
			if (!zdpDemuxer.getStreams().isEmpty()) {
				for (String streamName : zdpDemuxer.getStreams().keySet()) {
					Stream stream = zdpDemuxer.getStreams().get(streamName);
					try {
						// Closing the current stream ends its last, possibly partial batch; a
						// failure here stops the export with ERROR_CLOSING_LAST_BATCH_OF_STREAM.
						stream.closeCurrentStream();
					} catch (IOException e) {
						LOGGER.log(Level.SEVERE,
								"{0} from {1} -- CRM Target -- !Internal Critical - Unexpectedly closed stream",
								new Object[] { getConfig().getString("orgname"), getConfig().getString("ZUID") });
						LOGGER.log(Level.SEVERE, "Error strace", e);
						throw new TargetException(TargetError.ERROR_CLOSING_LAST_BATCH_OF_STREAM, e);
					}
				}
			}

			boolean isDeleteTask = isDeleteExportType()  // 기본적인 삭제 작업 
				|| (isRollback && (zdpDemuxer.getDeletedIdsArr() != null  // 롤백 상태에서 삭제할 ID가 있거나
					|| (zdpDemuxer.getDeleteIds() != null && !zdpDemuxer.getDeleteIds().isEmpty()))) // 추가 삭제 ID가 있거나
				|| getConfig().optBoolean("delete_records"); // delete_records 옵션이 활성화된 경우

			// With a future, the status check waits for the batches and then for the delete/undo
			// task. Without one, it checks the batches and uploads the upserted summary.
			if (isDeleteTask) {
				checkAndUpdateStreamStatus(runDeleteandUndoTask());
			} else {
				checkAndUpdateStreamStatus(null);
			}

			// When a delete/undo task ran for a non-DELETE export, a second status pass runs without the future.
			// This uploads the upserted summary, which the future path skips.
			if (isDeleteTask && !isDeleteExportType()) {
				checkAndUpdateStreamStatus(null);
			}

			LOGGER.log(Level.INFO, "Stream Closed in CRM Target");

		} catch (Exception e) {
			// Every exception, including a TargetException with its own error code, ends as
			// CRM_BULK_WRITE_FAILED; the original error is only logged.
			DPIOUtil.logError(Arrays.toString(e.getStackTrace()));

			// The inner TargetException is thrown and caught at once so that the log lines run
			// before a new one is thrown to the caller.
			try {
				LOGGER.log(Level.SEVERE, "Error in crm Target", e);
				throw new TargetException(TargetError.CRM_BULK_WRITE_FAILED);
			} catch (TargetException je) {
				try {
					LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !Internal Critical - failed to send status",
							new Object[] { getConfig().getString("orgname"), getConfig().getString("ZUID") });
				} catch (JSONException jse) {
					LOGGER.log(Level.SEVERE, "Error strace -- setting log error", jse);
				}
				LOGGER.log(Level.SEVERE, "Error strace", je);
				throw new TargetException(TargetError.CRM_BULK_WRITE_FAILED);
			} finally {
				// Also closed again in the outer finally, so both paths close it.
				internalAuthTokenGenerator.close();
			}
		} finally {

			DPIOUtil.logError("Stream export ended");
			internalAuthTokenGenerator.close();
			// shutdown stops new submissions but does not wait for tasks that are already running.
			executorService.shutdown();
			BatchUploadExecutor.shutDownCrmUploaderServiceForCurrentThread();
		}

	}

	/**
	 * Builds a rollback for this target from the result uploader, token generator, uploadParams
	 * and demuxer, wraps it in a DeleteUndoTask and submits it to the pool through DPIOUtil. The
	 * returned future is awaited in checkAndUpdateStreamStatus.
	 */
	private Future<?> runDeleteandUndoTask() {
		return DPIOUtil.submitCallable(executorService,
				new AbstractRollBack.DeleteUndoTask(
						new ZohoCrmRollBack(getZohocrmResultUploader(), internalAuthTokenGenerator, uploadParams, zdpDemuxer)));
	}

	/**
	 * Prefers export_type from uploadParams, which initialize fills with the mapped operation
	 * name, and compares it with "DELETE" ignoring case. getOrDefault evaluates its default
	 * eagerly, so a missing export_type in the config returns false even when uploadParams holds a
	 * value.
	 */
	private boolean isDeleteExportType() {
		try {
			String exportType = uploadParams.getOrDefault("export_type", getConfig().getString("export_type").toUpperCase()).toString();
			return "DELETE".equalsIgnoreCase(exportType);
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Reads the id from the column named by matching_col, which defaults to "id". String.valueOf
	 * turns a number such as 12345 into "12345", and a JSON null into "null", which the check then
	 * rejects. JSON errors are logged and the row is skipped.
	 */
	private void collectDeleteIdsFromRecord(JSONObject recordObj) {
		try {
			if (recordObj.has(RECORD)) {
				JSONObject record = recordObj.getJSONObject(RECORD);

				// 매칭 컬럼으로 ID 값 추출
				String matchingCol = getConfig().optString("matching_col", "id");
				if (record.has(matchingCol)) {
					String idValue = String.valueOf(record.get(matchingCol));

					if (idValue != null && !idValue.isEmpty() && !"null".equalsIgnoreCase(idValue)) {
						zdpDemuxer.getDeleteIds().add(idValue);
					}
				}
			}
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "Error collecting delete ID from record", e);
			DPIOUtil.logError("Error collecting delete ID from record: " + e.getMessage());
		}
	}

	/**
	 * Schema reordering and record renaming run for every message. Delete and undo payloads are
	 * reshaped only when rolling back or when delete_records is set.
	 */
	private void processCRMSpecificFields(JSONObject jsonObject) throws JSONException {
		processSchemaOrder(jsonObject);
		updateIdColumnKey(jsonObject);
		if (isRollback() || getConfig().optBoolean("delete_records")) {
			processDeleteColumn(jsonObject);
			processUndoDeletedColumn(jsonObject);
		}
	}

	/**
	 * Replaces an UNDO_DELETE_RECORD payload with its ids.succeeded array, for example
	 * {"ids":{"succeeded":["1","2"]}} becomes ["1","2"]. A payload without "ids" becomes an empty
	 * array.
	 */
	private void processUndoDeletedColumn(JSONObject obj) throws JSONException {
		if (obj.has("type") && obj.getString("type").equalsIgnoreCase("UNDO_DELETE_RECORD")) {
			JSONObject data = obj.getJSONObject(RECORD);
			obj.put(RECORD, data.has("ids") ? data.getJSONObject("ids").getJSONArray("succeeded") : new JSONArray());
		}
	}

	/**
	 * Strips a DELETE_RECORD payload down to its id column: RECORD_ID during rollback, otherwise
	 * matching_col, matched ignoring case. With matching_col Email, {"Email":"a","Name":"b"}
	 * becomes {"Email":"a"}.
	 */
	private void processDeleteColumn(JSONObject obj) throws JSONException {
		if (obj.has("type") && obj.getString("type").equalsIgnoreCase("DELETE_RECORD")) {
			String idCol = isRollback() ? "RECORD_ID" : getConfig().getString("matching_col");
			// Iterates a copy, so removing keys from the real record does not disturb the
			// iterator.
			JSONObject data = new JSONObject(obj.getJSONObject(RECORD).toString());
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!key.equalsIgnoreCase(idCol)) {
					obj.getJSONObject(RECORD).remove(key);
				}
			}
		}
	}

	/**
	 * For RECORD messages, moves each renamed value back to its configured name, so with "id"
	 * mapped to "Id", {"Id":5} becomes {"id":5}. A record missing the schema-side name makes get
	 * throw JSONException, which propagates to the caller.
	 */
	private void updateIdColumnKey(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase(RECORD)) {
			JSONObject colObject = jsonObject.getJSONObject(RECORD);

			Iterator<String> keys = oldColName_newColName_map.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				colObject.put(key, colObject.get(oldColName_newColName_map.get(key)));
				colObject.remove(oldColName_newColName_map.get(key));
			}

			// Copies each lookup column's value under its API name. The source key is removed
			// whether or not the record had it.
			Iterator<String> lookupKeys = lookupfield_lookupapi_map.keys();

			while (lookupKeys.hasNext()) {
				String key = lookupKeys.next();
				if (colObject.has(key)) {
					colObject.put(lookupfield_lookupapi_map.getString(key), colObject.get(key));
				}
				colObject.remove(key);
			}
		}
	}

	/**
	 * Acts only on SCHEMA messages and only when intial_column_in_order is configured. The new
	 * properties object lists the ordered columns first, then the selected columns, or every
	 * remaining property when nothing is selected. Lookup columns are renamed to their API names
	 * last. Renames found along the way go into oldColName_newColName_map for later records.
	 */
	private void processSchemaOrder(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("type") && jsonObject.getString("type").equalsIgnoreCase("SCHEMA")) {
			JSONArray orderedCols = getConfig().optJSONArray("intial_column_in_order");
			if (orderedCols != null) {
				JSONObject shecemaProperties = jsonObject.getJSONObject("schema").getJSONObject("properties");
				JSONObject orderedJSON = new JSONObject();
				JSONObject finalOrderedJSON = new JSONObject();
				// Both objects need insertion order so the column order written here survives.
				makeJsonObjectOrdered(orderedJSON);
				makeJsonObjectOrdered(finalOrderedJSON);
				for (int i = 0; i < orderedCols.length(); i++) {

					// A configured column missing from the schema falls back to "Id" when it is
					// "id", and to the same name plus "1" when that exists, for example "Phone" to
					// "Phone1".
					if (!shecemaProperties.has(orderedCols.getString(i))) {
						if (orderedCols.getString(i).equals("id") && shecemaProperties.has("Id")) {
							oldColName_newColName_map.put("id", "Id");
						}
						if (shecemaProperties.has(orderedCols.getString(i) + "1")) {
							oldColName_newColName_map.put(orderedCols.getString(i), orderedCols.getString(i) + "1");
						}
					}
					if ((shecemaProperties.has(orderedCols.getString(i))
							|| oldColName_newColName_map.containsKey(orderedCols.getString(i)))) {
						orderedJSON.put(orderedCols.getString(i), shecemaProperties.getJSONObject(
								oldColName_newColName_map.getOrDefault(orderedCols.getString(i), orderedCols.getString(i))));
					}
				}
				JSONArray selected_cols = getConfig().optJSONArray("selected");
				if (selected_cols != null && selected_cols.length() > 0) {
					for (int i = 0; i < selected_cols.length(); i++) {

						// Selecting "Id" when the schema has no "id" also maps "id" to "Id". The
						// property is then written under "id" with the definition read from "Id".
						if (!shecemaProperties.has(selected_cols.getString(i))
								|| (selected_cols.getString(i).equals("Id") && !shecemaProperties.has("id"))) {
							if (selected_cols.getString(i).equals("id") && shecemaProperties.has("Id")
									|| (selected_cols.getString(i).equals("Id") && !shecemaProperties.has("id"))) {
								oldColName_newColName_map.put("id", "Id");
							}
							if (shecemaProperties.has(selected_cols.getString(i) + "1")) {
								oldColName_newColName_map.put(selected_cols.getString(i),
										selected_cols.getString(i) + "1");
							}
						}

						if (!orderedJSON.has(selected_cols.getString(i)) && (shecemaProperties
								.has(selected_cols.getString(i)) || oldColName_newColName_map.containsKey(selected_cols.getString(i)))) {
							orderedJSON.put(
									selected_cols.getString(i).equals("Id") && !shecemaProperties.has("id") ? "id"
											: selected_cols.getString(i),
									shecemaProperties.getJSONObject(oldColName_newColName_map
											.getOrDefault(selected_cols.getString(i), selected_cols.getString(i))));
						} else if (!shecemaProperties.has(selected_cols.getString(i))) {
							String patternMatchedKey = getFirstPatternMatchedKey(selected_cols.getString(i),
									shecemaProperties);
							if (patternMatchedKey != null) {
								orderedJSON.put(patternMatchedKey,
										new JSONObject(shecemaProperties.get(patternMatchedKey).toString()));
							}
						}
					}
				} else {
					// Without a selection, every remaining schema property is appended in the
					// schema's own key order.
					Iterator<String> keys = shecemaProperties.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						if (!orderedJSON.has(key)) {
							orderedJSON.put(key, shecemaProperties.getJSONObject(key));
						}
					}
				}

				Iterator<String> orderedKeys = orderedJSON.keys();
				while (orderedKeys.hasNext()) {
					String key = orderedKeys.next();
					if (lookupfield_lookupapi_map.has(key) && orderedJSON.has(key)) {
						finalOrderedJSON.put(lookupfield_lookupapi_map.getString(key),
								orderedJSON.getJSONObject(key));
					} else {
						finalOrderedJSON.put(key, orderedJSON.getJSONObject(key));
					}
				}

				jsonObject.getJSONObject("schema").put("properties", finalOrderedJSON);
				// Logs the whole rewritten schema message at SEVERE level.
				LOGGER.log(Level.SEVERE, "Schema json : {0}", new Object[] { jsonObject.toString() });
			}
		}
	}

	/**
	 * Replaces the JSONObject's internal "map" field with a LinkedHashMap through reflection, so
	 * keys iterate in insertion order. If the field is missing or not accessible, the error is
	 * logged and the object keeps its own map, and its key order is no longer guaranteed.
	 */
	private void makeJsonObjectOrdered(JSONObject jsonObject) throws JSONException {
		try {
			Field changeMap = jsonObject.getClass().getDeclaredField("map");
			changeMap.setAccessible(true);
			changeMap.set(jsonObject, new LinkedHashMap<>());
			changeMap.setAccessible(false);
		} catch (IllegalAccessException | NoSuchFieldException e) {
			LOGGER.log(Level.SEVERE,
					"{0} from {1} -- CRM Target -- !Internal Critical - error in creating ordered map-finalOrderedJSON",
					new Object[] { getConfig().getString("orgname"), getConfig().getString("ZUID") });
			LOGGER.log(Level.SEVERE, "Error strace", e);
		}
	}

	/**
	 * Matches the column name exactly, or followed by a dot and at least one character;
	 * Pattern.quote makes any regex characters in the name literal. "Owner" matches "Owner" and
	 * "Owner.id" but not "Owner1" or "Owner.". The first match in the properties' iteration order
	 * wins, and null means no key matched.
	 */
	private String getFirstPatternMatchedKey(String selectedCol, JSONObject shecemaProperties) {
		StringBuilder regexPattern = new StringBuilder();
		String toRet = null;
		regexPattern.append("^").append(Pattern.quote(selectedCol)).append("(?:\\..+)?$");
		Iterator<String> keys = shecemaProperties.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (Pattern.matches(regexPattern.toString(), key)) {
				toRet = key;
				break;
			}
		}
		return toRet;
	}

	/**
	 * Copies the config into uploadParams and registers them with BatchUploadExecutor. Keys read
	 * with getString, getBoolean or getLong are required, and a missing one ends in
	 * CRM_INVALID_CONFIG_ERROR.
	 */
	public void initialize() throws TargetException {
		try {
			serverURL = getConfig().getString("url");
			field_mapping = null;
			BatchUploadExecutor.setTargetService(TargetService.CRM);
			uploadParams.put("rollback", getConfig().optBoolean("rollback"));
			uploadParams.put("orgname", getConfig().getString("orgname"));
			// export_type is upper-cased and looked up in EXPORTTYPE_CRMOPERATION_MAP, and the
			// enum name is stored in lower case. A type absent from that map makes the lookup
			// return null before name() is called.
			uploadParams.put("export_type", TargetConstants.EXPORTTYPE_CRMOPERATION_MAP
					.get(getConfig().getString("export_type").toUpperCase()).name().toLowerCase());
			uploadParams.put("module", getConfig().getString("module"));
			uploadParams.put("matching_col", getConfig().optString("matching_col", "none"));
			uploadParams.put("url", serverURL);
			uploadParams.put("uploadUrl", getConfig().getString("uploadUrl"));
			uploadParams.put("skip_empty_update", getConfig().getBoolean("skip_empty_update"));
			uploadParams.put("delete_records", getConfig().optBoolean("delete_records"));
			uploadParams.put("portal", getConfig().getString("portal"));
			uploadParams.put("server_url", getConfig().getString("server_url"));
			uploadParams.put("ZUID", getConfig().getString("ZUID"));
			uploadParams.put("result_uploader", getConfig().getString("result_uploader"));
			uploadParams.put("datasetexportaudit", getConfig().getLong("datasetexportaudit"));
			uploadParams.put("executorDirectory", getConfig().getString("executorDirectory"));
			// Read back in exportStreams to size the uploader service.
			uploadParams.put("workerCount", getConfig().optInt("workerCount", 1));
			if (getConfig().has("charset")) {
				uploadParams.put("charset", getConfig().getString("charset"));
			}

			// A layout_id also requires is_standard_layout.
			if (getConfig().has("layout_id")) {
				uploadParams.put("layout_id", getConfig().getString("layout_id"));
				uploadParams.put("is_standard_layout", getConfig().getBoolean("is_standard_layout"));
			}

			uploadParams.put("lookup", lookupfield_lookupapi_map);
			BatchUploadExecutor.setUploadParams(uploadParams);
		} catch (JSONException e) {
			try {
				throw new TargetException(TargetError.CRM_INVALID_CONFIG_ERROR);
			} catch (TargetException je) {
				try {
					LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !Internal Critical - issue in catalog json}",
							new Object[] { getConfig().getString("orgname"), getConfig().getString("ZUID") });
				} catch (JSONException jse) {
					LOGGER.log(Level.SEVERE, "Error strace -- setting log error", jse);
				}
				LOGGER.log(Level.SEVERE, "Error strace", je);
				throw new TargetException(TargetError.CRM_INVALID_CONFIG_ERROR, je);
			}
		}
	}

	@Override
	public JSONObject getCatalog() {
		// Returns null; no catalog is built here.
		return null;
	}

	/**
	 * A null future means a status-only pass: wait for the batches, then, for exports other than
	 * delete, upload and remove the summary for this audit id. Removing it keeps a second pass
	 * from uploading it again. Upload errors are only logged. With a future, the batches are
	 * polled every second and then the future's outcome is checked.
	 */
	private void checkAndUpdateStreamStatus(Future<?> deleteTaskFuture) throws TargetException, JSONException {
		if (deleteTaskFuture == null) {
			checkStreamStatusOnly();
			// getString throws when export_type is absent instead of returning null.
			if (getConfig().getString("export_type") != null && !(getConfig().getString("export_type").equalsIgnoreCase("delete"))) {

				try {
					JSONObject upsertedSummary = getStream_upsertedSummary_map()
							.get(getConfig().getLong("datasetexportaudit"));
					if (upsertedSummary != null) {
						DPIOUtil.logError("Upserted summary : " + upsertedSummary);
						getZohocrmResultUploader().uploadUpsertedSummary(upsertedSummary);
						getStream_upsertedSummary_map().remove(getConfig().getLong("datasetexportaudit"));
					}
				} catch (TargetException | JSONException te) {
					try {
						LOGGER.log(Level.SEVERE, "{0} from {1} -- CRM Target -- !Internal Critical - Error in uploading batch result", new Object[] { getConfig().get("orgname"), getConfig().get("ZUID") });

					} catch (JSONException jex) {
						LOGGER.log(Level.SEVERE, "Error strace", jex);
					}
					LOGGER.log(Level.SEVERE, "Error strace", te);
					DPIOUtil.logError("Error while uploading upserted result for ZOHO CRM Target");
				}
			}

			return;
		}
		boolean allStreamsCompleted = true;
		boolean isFailed = false;

		// Each stream's batch states are folded starting from UPLOADED. A failure stops with
		// UPLOAD_FAILURE and an in-progress batch stops with IN_PROGRESS; any other state becomes
		// the current value. So for UPLOADED, S, UPLOADED (S being any other state) the result is
		// UPLOADED, and for UPLOADED, UPLOADED, S it is S. A stream with no batches counts as
		// UPLOADED.
		do {
			allStreamsCompleted = true;
			for (String streamName : zdpDemuxer.getStreams().keySet()) {
				Stream stream = zdpDemuxer.getStreams().get(streamName);
				List<Batch> batches = stream.getBatches();
				Batch.BatchState batchState = Batch.BatchState.UPLOADED;
				for (Batch batch : batches) {
					if (Batch.BatchState.UPLOAD_FAILURE.equals(batch.getBatchState()) || (Batch.BatchState.UPLOADED
							.equals(batch.getBatchState()) && Batch.BatchState.UPLOADED.equals(batchState))) {
						if (Batch.BatchState.UPLOAD_FAILURE.equals(batch.getBatchState())) {
							batchState = Batch.BatchState.UPLOAD_FAILURE;
							break;
						} else {
							batchState = Batch.BatchState.UPLOADED;
						}
					} else if (Batch.BatchState.UPLOAD_INPROGRESS.equals(batch.getBatchState())) {
						batchState = Batch.BatchState.IN_PROGRESS;
						break;
					} else {
						batchState = batch.getBatchState();
					}
				}

				// The first failed stream raises ZA_EXPORT_SERVER_ERROR at once, and streams after
				// it are not examined.
				if (Batch.BatchState.UPLOAD_FAILURE.equals(batchState)) {
					stream.setStreamStatus(Stream.StreamStatus.FAILURE);
					TargetUtil.emitCounterMetric("batch_count", batches.size(), streamName, null);

					throw new TargetException(TargetError.ZA_EXPORT_SERVER_ERROR);
				} else if (Batch.BatchState.UPLOADED.equals(batchState)) {
					stream.setStreamStatus(Stream.StreamStatus.SUCCESS);
				}
				// A stream counts as complete only once its status is SUCCESS or FAILURE;
				// otherwise another pass runs after the one-second sleep.
				allStreamsCompleted = allStreamsCompleted
						&& (Stream.StreamStatus.SUCCESS.equals(stream.getStreamStatus())
								|| Stream.StreamStatus.FAILURE.equals(stream.getStreamStatus()));
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Thread InterruptedException", e);
				DPIOUtil.logError(e.getMessage());
				throw new TargetException(TargetError.TARGET_KILLED);

			}
		} while (!allStreamsCompleted);

		if (deleteTaskFuture != null) {
			// Polls until the task finishes; get then rethrows the task's failure as
			// ExecutionException, which becomes CRM_REVERT_FAILED.
			while (!deleteTaskFuture.isDone()) {
			}
			try {
				deleteTaskFuture.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new TargetException(TargetError.CRM_REVERT_FAILED, e);

			}

		}
	}

	/**
	 * Uses the same per-stream fold and failure rule as checkAndUpdateStreamStatus, and returns at
	 * once when there are no streams.
	 */
	private void checkStreamStatusOnly() throws TargetException, JSONException {

		if (zdpDemuxer.getStreams().isEmpty()) {
			return;
		}
		boolean allStreamsCompleted = true;
		boolean isFailed = false;

		do {
			allStreamsCompleted = true;
			for (String streamName : zdpDemuxer.getStreams().keySet()) {
				Stream stream = zdpDemuxer.getStreams().get(streamName);
				List<Batch> batches = stream.getBatches();
				Batch.BatchState batchState = Batch.BatchState.UPLOADED;
				for (Batch batch : batches) {
					if (Batch.BatchState.UPLOAD_FAILURE.equals(batch.getBatchState()) || (Batch.BatchState.UPLOADED
							.equals(batch.getBatchState()) && Batch.BatchState.UPLOADED.equals(batchState))) {
						if (Batch.BatchState.UPLOAD_FAILURE.equals(batch.getBatchState())) {
							batchState = Batch.BatchState.UPLOAD_FAILURE;
							break;
						} else {
							batchState = Batch.BatchState.UPLOADED;
						}
					} else if (Batch.BatchState.UPLOAD_INPROGRESS.equals(batch.getBatchState())) {
						batchState = Batch.BatchState.IN_PROGRESS;
						break;
					} else {
						batchState = batch.getBatchState();
					}
				}

				if (Batch.BatchState.UPLOAD_FAILURE.equals(batchState)) {
					stream.setStreamStatus(Stream.StreamStatus.FAILURE);
					TargetUtil.emitCounterMetric("batch_count", batches.size(), streamName, null);

					throw new TargetException(TargetError.ZA_EXPORT_SERVER_ERROR);
				} else if (Batch.BatchState.UPLOADED.equals(batchState)) {
					stream.setStreamStatus(Stream.StreamStatus.SUCCESS);
				}
				allStreamsCompleted = allStreamsCompleted
						&& (Stream.StreamStatus.SUCCESS.equals(stream.getStreamStatus())
								|| Stream.StreamStatus.FAILURE.equals(stream.getStreamStatus()));
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "Thread InterruptedException", e);
				DPIOUtil.logError(e.getMessage());
				throw new TargetException(TargetError.TARGET_KILLED);

			}
		} while (!allStreamsCompleted);
	}

	/**
	 * Exits with 0 after invoke returns. A TargetException is logged with its error code, message
	 * and meta, and the process exits with 1.
	 */
	public static void main(String[] args) {
		try {
			new ZOHOCrmTarget(args).invoke();
			System.exit(0);
		} catch (TargetException e) {
			DPIOUtil.logError("ERROR : Code : " + e.getTargetError().getErrorCode() + " Message : " + e.getMessage()
					+ " Args : " + e.getMeta());
			System.exit(1);
		}
	}

	/**
	 * Returns the shared static map itself, so callers see and change the same entries.
	 */
	public static Map<Long, JSONObject> getStream_upsertedSummary_map() {
		return stream_upsertedSummary_map;
	}

	public JSONObject getLookupfield_lookupapi_map() {
		return lookupfield_lookupapi_map;
	}

	public String getServerURL() {
		return serverURL;
	}

	/**
	 * initialize sets this to null, and nothing else in this class assigns it.
	 */
	public JSONObject getField_mapping() {
		return field_mapping;
	}

	public ResultUploader getZohocrmResultUploader() {
		return zohocrmResultUploader;
	}

	/**
	 * Returns the live rename map filled during schema processing.
	 */
	public Map<String, String> getOldColName_newColName_map() {
		return oldColName_newColName_map;
	}

	public boolean isRollback() {
		return isRollback;
	}

}
