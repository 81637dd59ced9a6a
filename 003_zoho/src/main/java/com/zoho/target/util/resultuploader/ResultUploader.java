package com.zoho.target.util.resultuploader;

import com.zoho.exception.TargetException;

import org.json.JSONObject;

/**
 * Reports target results. Delete and undo-delete results are collected through the
 * uploadDeleteResult and uploadUndoDeleteResult methods. The matching summary methods send what
 * has been collected.
 */
public interface ResultUploader {
	/**
	 * Method that will upload the upsert result for the file received from the
	 * consumer
	 *
	 * @param resultJson Upsert result for a file
	 * @throws Exception
	 */
	JSONObject uploadUpsertResult(JSONObject resultJson) throws Exception;

	/**
	 * Updates the delete summary when the records are deleted
	 *
	 * @param resultJson Json object with deleted ids
	 */
	void uploadDeleteResult(JSONObject resultJson);

	/**
	 * Updates the undo delete summary when a record becomes undeleted
	 *
	 * @param resultJson Json object with undoDeleted ids
	 */
	void uploadUndoDeleteResult(JSONObject resultJson);

	/**
	 * Uploads the delete summary to the dataprep
	 * 
	 * @throws TargetException
	 */
	void uploadDeletedSummary() throws TargetException;

	/**
	 * Uploads the undo delete summary to the dataprep
	 * 
	 * @throws TargetException
	 */
	void uploadUndoDeletedSummary() throws TargetException;

	/**
	 * Uploads the upsert summary to the dataprep
	 * 
	 * @param upsertedSummary Json object with inserted summary
	 * @throws TargetException
	 */
	void uploadUpsertedSummary(JSONObject upsertedSummary) throws TargetException;
}
