/*
 * Uploads a log archive from the eum.home directory under the LOGFILEUPLOADER action.
 * getLogFileName asks ProbeUpdator.viewlogs for the archive size. Above MAX_LOG_ZIP_MB it calls
 * viewlogs again with true and sends custom-logs.zip; otherwise it sends data.zip. Any upload
 * failure is logged and not rethrown.
 */
package com.zoho.zr.agent.communication;

import com.calvodex.eum.agent.commframework.ProbeUpdator;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.intrface.AgentDSInterfaceUtil;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.zr.agent.AgentCommInterfaceUtil;

import java.io.File;
import java.util.HashMap;

class FileUploader extends AbstractAgentDataSender {

	public String module = "AGENT";

	/**
	 * A constructor of this method specifies the details about the FileUploader
	 * type.
	 */
	FileUploader() {
		super("LOGFILEUPLOADER");
		// Parameters are fetched once, at construction, while headers are fetched again on each
		// transfer.
		paramValues = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getFileUploaderParamsMap();
	}

	/**
	 * This method send the log file details.
	 */
	@Override
	protected void transferData() throws Exception {
		EUMLog.log(module, "[ Logging ] : \nParams : " + paramValues.toString());
		File logfile = null;
		try {
			String filename = getLogFileName();
			logfile = new File(filename);
			headersPair = AgentCommInterfaceUtil.getAgentCommInterface().getReportsAgentCommunicationUtil().getHeadersPair();
			HashMap resHeader = AgentDSInterfaceUtil.getAgentDSInterface().getAgentClient().logFileUploader(url,paramValues,headersPair,logfile);
			// The S entry is only logged as the status code and does not change the outcome.
			String status = (String) resHeader.get("S");
			EUMLog.log("AGENT", "MESSAGE SENDER STATUSCODE "+ status);
			EUMLog.log(module, "[ Logging Completed ] ");
		} catch (Exception ee) {
			ZDBLoggerUtil.logErrorMessage(ee);
		}
	}

	private String getLogFileName() {
		String filename = null;
		String filePath = System.getProperty("eum.home");
		// Called with false, viewlogs only returns a size here; the true call below happens only
		// when that size exceeds the limit.
		double sizeOfZipFile = ProbeUpdator.viewlogs(false,filePath);
		if(sizeOfZipFile > ProbeUpdator.MAX_LOG_ZIP_MB){
			ProbeUpdator.viewlogs(true,filePath);
			filename = filePath + File.separator + "custom-logs.zip";
		}else{
			filename = filePath + File.separator + "data.zip";
		}
		return filename;
	}
}
