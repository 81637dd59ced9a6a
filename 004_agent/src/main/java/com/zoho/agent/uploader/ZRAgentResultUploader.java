/*
 * Uploads a CSV result file with a ZRCredential by filling an UploadCSVFile and handing it to
 * CSVUpload. The date format is chosen by whether the CSV writer reports a date column. Mandatory
 * parameters are added before the caller's, so a caller's value wins on a duplicate key.
 * sendRequestToService always returns null.
 */
package com.zoho.agent.uploader;

import com.zoho.agent.credential.DataSinkCredential;
import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.csv.CSVUpload;
import com.zoho.agent.csv.UploadCSVFile;
import com.zoho.agent.datasource.sql.util.CSVWriter;
import com.zoho.agent.task.intrface.AgentTask;
import com.zoho.agent.util.UploadUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class ZRAgentResultUploader implements AgentResultUploader {

	public ZRAgentResultUploader() {
		
	}

	@Override
	public void uploadCSVFile(AgentTask agentTask,DataSinkCredential dataSinkCredential, File fileObj, CSVWriter csvWriter,
			Map<String, String> params) {
		// Any other DataSinkCredential type fails here with a ClassCastException.
		ZRCredential zrCredential = (ZRCredential) dataSinkCredential;
		UploadCSVFile uploadCsvFile = new UploadCSVFile(zrCredential);
		uploadCsvFile.setFile(fileObj);
		// Date columns get a pattern string; with no date column the format is set to "Milli".
		if(csvWriter.isColHasDateType()) {
			uploadCsvFile.setOverriddenParams("ZOHO_DATE_FORMAT", "dddd/MM/yyyy HH:mm:ss");
		}else {
			uploadCsvFile.setOverriddenParams("ZOHO_DATE_FORMAT", "Milli");
		}
		uploadCsvFile.getImportParams().putAll(UploadUtil.getMandatoryCsvParams());
		// Added after the mandatory parameters, so the caller's map overrides them for equal keys.
		uploadCsvFile.getImportParams().putAll(params);
		
		CSVUpload.uploadFile(uploadCsvFile);
		
	}

	@Override
	public String sendRequestToService(String urlPath, JSONObject inputData, String requestMethod) throws Exception {
		// Returns null without sending anything, whatever the arguments.
		return null;
	}

}
