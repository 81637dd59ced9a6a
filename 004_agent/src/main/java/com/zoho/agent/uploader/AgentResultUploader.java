/*
 * Contract for sending task results to a service: uploading a CSV file with the sink's credential
 * and extra parameters, and sending a JSON request to a URL path with a given method.
 */
package com.zoho.agent.uploader;

import com.zoho.agent.credential.DataSinkCredential;
import com.zoho.agent.datasource.sql.util.CSVWriter;
import com.zoho.agent.task.intrface.AgentTask;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public interface AgentResultUploader {
	void uploadCSVFile(AgentTask agentTask,DataSinkCredential dataSinkCredential, File fileObj, CSVWriter csvWriter, Map<String, String> params);
	String sendRequestToService(String urlPath, JSONObject inputData, String requestMethod) throws Exception;
}
