/*
 * Uploads a prepared CSV file to the report server in batches and turns any failure into a
 * ZRAgentException.
 */
package com.zoho.agent.csv;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.eum.util.EUMLog;
import com.zoho.agent.CommunicationUtil.ZRAgentCommunicationUtil;
import com.zoho.agent.CommunicationUtil.ZRAgentReportClient;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.util.UploadUtil;

public class CSVUpload implements ZRAgentErrorCodes{

	
	public static boolean uploadFile(UploadCSVFile uploadCsvFile){
		return uploadFile(uploadCsvFile, UploadUtil.BATCH_SIZE);
	}
	/**
	 * Sets the server URL and timeout on the client from ZRAgentReportClient.getInstance() on
	 * every call. Returns true on success; a failure is thrown and never returned as false.
	 */
	public static boolean uploadFile(UploadCSVFile uploadCsvFile,int batchSize) {
		try {
			ReportClient reportClient = ZRAgentReportClient.getInstance();
			reportClient.setReportServerURL(ZRAgentCommunicationUtil.getInstance().getServerURL());
			reportClient.setConnectionTimeOut(UploadUtil.CONN_TIME_OUT);
			// Writes into the upload's live parameter map, so the flag remains set on that
			// UploadCSVFile after the call.
			uploadCsvFile.getImportParams().put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
			String tableURI = reportClient.getURI(uploadCsvFile.getDbOwnerMailId(), uploadCsvFile.getDatabaseName(), uploadCsvFile.getTableName());
			reportClient.importDataInBatches(tableURI, uploadCsvFile.getImportType(), uploadCsvFile.getFileObject(), uploadCsvFile.getImportParams(), batchSize);
		} catch (Exception ex) {
			EUMLog.log("AGENT", "Failure uploading the file:"+uploadCsvFile.getTableName());
			// Commas are stripped from the message, e.g. a,b becomes ab; a null message becomes
			// the text null.
			throw new ZRAgentException(CSV_UPLOAD_ERROR, new Object[] {String.valueOf(ex.getMessage()).replace(",", "") },null);
		}
		EUMLog.log("AGENT", "Succesfully uploaded the file:"+uploadCsvFile.getTableName());
		return true;
	}
}
