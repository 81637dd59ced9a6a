/*
 * Builds a preview for each file module of a file data source. One FileUtil, built from the
 * source's file credential, reads each module's file as a string, passing the util's maximum
 * sample fetch size. Each string is paired with the reports table name when there is one. The
 * results are returned in module order under PREVIEW in a success response. Any exception in the
 * loop ends the whole task with a failure response, so no partial preview is returned.
 */
package com.zoho.agent.datasource.file.task;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleFileCSVTask extends AbstractFileTask {
	
	public GetSampleFileCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public GetSampleFileCSVTask(long agentId, FileDataSource fileDataSource) throws Exception {
		super(agentId, fileDataSource);
	}

	@Override
	protected AgentTaskResponse performTask() {
        AgentTaskResponse agentTaskResponse = null;
        // The FileUtil is built before the try, so an exception from getting the source or its
        // credential here escapes performTask instead of becoming a failure response.
        FileUtil filesUtil = new FileUtil(getFileDataSource().getFileCredential());
        try {
        	FileDataSource fileDataSource = getFileDataSource();
        	JSONArray jsonArray = new JSONArray();
        	
			for(FileModule fileModule : fileDataSource.getFileModules()) {
				JSONObject resJsonObject = new JSONObject();
				String csvString = filesUtil.getFileAsString(fileModule.getFilePath(), filesUtil.getMaxSampleFetchSize());
				// REPORTSTABLENAME is only added when the module has a table name, so readers of
				// the preview must treat it as optional.
				if(fileModule.getTableNameInReports() != null) {
					resJsonObject.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
				}
				resJsonObject.put("FILESTRING", csvString);
				jsonArray.put(resJsonObject);
			}
			JSONObject previewJsonObject = new JSONObject();
			previewJsonObject.put("PREVIEW", jsonArray);
		
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(previewJsonObject);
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

}
