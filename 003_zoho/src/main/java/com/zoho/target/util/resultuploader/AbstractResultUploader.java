package com.zoho.target.util.resultuploader;

import com.zoho.target.util.InternalAuthTokenGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for result uploaders. It keeps running delete and undo-delete summaries. The id arrays are
 * instance fields, so they accumulate across every call on the same uploader.
 */
public abstract class AbstractResultUploader implements ResultUploader {
	private JSONObject targetConfig;
	protected JSONObject deletedSummary = new JSONObject();
	protected JSONObject undoDeletedSummary = new JSONObject();
	protected JSONArray successIds = new JSONArray();
	protected JSONArray failedIds = new JSONArray();
	protected JSONArray undoSuccessIds = new JSONArray();
	protected JSONArray undoFailedIds = new JSONArray();
	/**
	 * One lock guards both delete and undo-delete updates, so updates to the shared summaries
	 * never interleave.
	 */
	private final Object deleteResultLock = new Object();
	/**
	 * Leaves targetConfig null. getTargetConfig then returns null.
	 */
	AbstractResultUploader() {
		
	}
	public AbstractResultUploader(JSONObject targetConfig) {
		this.targetConfig = targetConfig;
	}

	/**
	 * Method that will upload the upsert result for the file received from the
	 * consumer
	 * 
	 * @param resultJson Upsert result for a file
	 * @throws Exception
	 */
	abstract void uploadUpsertResultantURL(JSONObject resultJson) throws Exception;

	/**
	 * Method to upload the upsert result of the source file received from consumer
	 */
	@Override
	public JSONObject uploadUpsertResult(JSONObject resultJson) throws Exception {
		uploadUpsertResultantURL(resultJson);
		return resultJson;
	}

	/**
	 * Updates the delete summary when the records are deleted
	 * 
	 * @param resultJson Json object with deleted ids
	 */
	@Override
	public void uploadDeleteResult(JSONObject resultJson) {
		// Every exception is rethrown unchecked, including a missing array key. Ids added before the
		// failure stay in the arrays.
		try {
			synchronized (deleteResultLock) {
				updateDeleteSummary(resultJson);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to update delete summary", e);
		}
	}

	/**
	 * Updates the undo delete summary when a record becomes undeleted
	 * 
	 * @param resultJson Json object with undoDeleted ids
	 */
	@Override
	public void uploadUndoDeleteResult(JSONObject resultJson) {
		try {
			synchronized (deleteResultLock) {
				updateUndoDeleteSummary(resultJson);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to update undo delete summary", e);
		}
	}

	/**
	 * Fetches the success and failed id from the passed json object
	 * 
	 * @param resultJson Json object with undoDeleted ids
	 * @throws JSONException
	 */
	private void updateUndoDeleteSummary(JSONObject resultJson) throws JSONException {
		// A missing "recycle_bin" key throws here, and uploadUndoDeleteResult rethrows it unchecked.
		JSONArray dataArr = resultJson.getJSONArray("recycle_bin");
		processDeleteSummary(dataArr, this.undoDeletedSummary, undoFailedIds, undoSuccessIds);
	}

	/**
	 * Fetches the success and failed ids from the passed json object
	 * 
	 * @param resultJson Json object with delete details
	 * @throws JSONException
	 */
	private void updateDeleteSummary(JSONObject resultJson) throws JSONException {
		// "result" is preferred over "data". If neither key is present, getJSONArray throws and
		// uploadDeleteResult rethrows the exception unchecked.
		JSONArray dataArr = resultJson.has("result") ? resultJson.getJSONArray("result")
				: resultJson.getJSONArray("data");
		processDeleteSummary(dataArr, this.deletedSummary, failedIds, successIds);
	}

	public abstract void processDeleteSummary(JSONArray dataArr, JSONObject summaryObject, JSONArray failedIds,
			JSONArray successIds) throws JSONException;

	public JSONObject getTargetConfig() {
		// Falls back to the stored config when the lookup by "datasetexportaudit" fails for any
		// reason. A null stored config makes this return null.
		JSONObject targetConfig = this.targetConfig;
		try {
			targetConfig = InternalAuthTokenGenerator.getInstance(targetConfig.getLong("datasetexportaudit"))
					.getConfig();
		} catch (Exception e) {
		}
		return targetConfig;
	}
	public void setTargetConfig(JSONObject targetConfig) {
		this.targetConfig = targetConfig;
	}
	public JSONObject getDeletedSummary() {
		return this.deletedSummary;
	}
	public JSONObject getUndoDeletedSummary() {
		return this.undoDeletedSummary;
	}
	
}
