/*
 * Uploads each file module of a file data source as CSV into its reports table and reports a
 * status for each file. performTask walks the modules in order and calls uploadFile with the
 * module's path, table name, import params, id, max fetch size and import type. It collects each
 * returned status object under RESULT, alongside CONNECTIONID. uploadFile catches exceptions from
 * the upload itself and turns them into a SYNCFAILURE status, so one failed file does not stop the
 * rest. Errors raised while reading the source or its modules make the whole task fail.
 */
package com.zoho.agent.datasource.file.task;

import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.constants.DBConstants;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.csv.CSVUpload;
import com.zoho.agent.csv.UploadCSVFile;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.datasource.file.FileUtil;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.task.AgentTaskMessage;
import com.zoho.agent.task.FailureTaskResponse;
import com.zoho.agent.task.SuccessTaskResponse;
import com.zoho.agent.task.intrface.AgentTaskResponse;
import com.zoho.agent.util.UploadUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileCSVTask extends AbstractFileTask {
	
	public UploadFileCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public UploadFileCSVTask(long agentId, FileDataSource fileDataSource) throws Exception {
		super(agentId, fileDataSource);
	}

	@Override
	protected AgentTaskResponse performTask() {
        AgentTaskResponse agentTaskResponse = null;
        new FileUtil(getFileDataSource().getFileCredential());
        try {
        	FileDataSource fileDataSource = getFileDataSource();
        	
        	Long connectorId = fileDataSource.getConnectionId();
        	JSONArray jsonArray = new JSONArray();
        	for(FileModule fileModule : fileDataSource.getFileModules()) {
        		JSONObject resJsonObject = new JSONObject();
        		// Upload errors come back inside status rather than as an exception. The object
        		// always has STATUS, IMPORTTYPE and OBJID, and on failure also REASON and possibly
        		// VALS.
        		JSONObject status = uploadFile(fileModule.getFilePath(), fileModule.getTableNameInReports(), fileModule.getFileImportParams(), fileModule.getModuleId(), fileModule.getMaxFetchSize(), fileModule.getImportType());
        		if(fileModule.getTableNameInReports() != null) {
        			resJsonObject.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
        		}
        		resJsonObject.put("FILESTATUS", status);
        		jsonArray.put(resJsonObject);
        	}
        	JSONObject resultJson = new JSONObject();
        	resultJson.put("RESULT", jsonArray);
        	// CONNECTIONID is taken once from the data source, so every entry in RESULT belongs to
        	// that single connection.
        	resultJson.put("CONNECTIONID", connectorId);
        	
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(resultJson);
            agentTaskResponse = successTaskResponse;
        }
        catch (ZRAgentException zr) {
			ZDBLoggerUtil.logErrorMessage(zr);
			agentTaskResponse = new FailureTaskResponse(this, zr);
		}
		catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
			agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e));
		}
		return (agentTaskResponse);
	}
	
	/**
	 * Uploads one file in batches of batchSize through CSVUpload and describes the outcome as a
	 * JSON status rather than throwing.
	 */
	private JSONObject uploadFile(String filePath, String reportsTableName, Map<String, String> importParams, Long objId, int batchSize, String importType) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			ZRCredential zrCredential = getFileDataSource().getZRCredential();
	        // The table name must be set before UploadCSVFile is built from the credential, so
	        // that this file goes to its own reports table.
	        zrCredential.setTableName(reportsTableName);
	        UploadCSVFile uploadCsvFile = new UploadCSVFile(zrCredential);
	        File csvFile = new File(filePath);
	        uploadCsvFile.setFile(csvFile);
	        uploadCsvFile.getImportParams().putAll(UploadUtil.getMandatoryCsvParams());
	        // Module params are added after the mandatory CSV params, so a module value wins when
	        // both share a key.
	        uploadCsvFile.getImportParams().putAll(importParams);
	        CSVUpload.uploadFile(uploadCsvFile, batchSize);
	        // The success fields are written only after CSVUpload returns without an exception.
	        // Any exception skips them and the failure fields are written instead.
	        jsonObject.put("STATUS", DBConstants.SYNCUPLOADED);
	        jsonObject.put("IMPORTTYPE", importType);
	        jsonObject.put("OBJID", objId);  
		}
		catch(ZRAgentException zrex) {
			EUMLog.log("AGENT", "Error in uploading csv for the table name" +reportsTableName);
			ZDBLoggerUtil.logErrorMessage(zrex);
			jsonObject.put("OBJID", objId);
			jsonObject.put("IMPORTTYPE", importType);
			jsonObject.put("STATUS", DBConstants.SYNCFAILURE);
			// REASON carries the error code's message key. VALS carries the substitution values as
			// Arrays.toString prints them, for example [a, b].
			jsonObject.put("REASON", zrex.getZrAgentErrorCode().errorMsgKey);
			if(zrex.getValsToReplace()!=null) {
				jsonObject.put("VALS", Arrays.toString(zrex.getValsToReplace()));
			}
		}
		catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
			jsonObject.put("OBJID", objId);
			jsonObject.put("IMPORTTYPE", importType);
			jsonObject.put("STATUS", DBConstants.SYNCFAILURE);
			// Exceptions that are not agent exceptions have no error code, so a fixed message key
			// is used and no VALS are added.
			jsonObject.put("REASON", "zrpt.unknown.error");
		}
        return jsonObject;
	}
}
