/*
 * Sends two kinds of HTTPS POST to datasource audit endpoints: registering an upload batch and
 * attaching a source audit log. Both share getHTTPSConnectionForPostMethod for connection setup
 * and send a form field input_data holding JSON. Both treat a status of 203 or higher as failure.
 * Every exception goes through handleException, so callers only ever see ZDAgentException. A
 * finally block disconnects whenever a connection was opened. Unlike ZDBatchUploader, the batch
 * call here returns nothing and never reads the response body.
 */
package com.zoho.agent.uploader;

import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ZDUploaderUtil {
	private static final String MODULE = "AGENT";
	/**
	 * Read timeout in milliseconds, applied by getHTTPSConnectionForPostMethod.
	 */
	private static int  httpConnectionTimeout = 30000;
	
	public static void UploadBatchFile(Long datasourceAuditId, String uploadId, Long rdsId, int batchIndex, boolean isLastBatch) throws ZDAgentException {
		HttpsURLConnection httpConn = null;
	try {
		URL url = new URL(ZSAgentResultUploader.getBasePath()+getPluralName("datasourceaudit")+"/"+datasourceAuditId+"/add_batch");
		// Logs the URL through the error logger on every call.
		ZDBLoggerUtil.logErrorMessage("AGENT", "URL : "+ url.toString());
		
		httpConn = getHTTPSConnectionForPostMethod(url);
		JSONObject inputData = new JSONObject();
		inputData.put("upload_id", uploadId);
		inputData.put("rawdataset", rdsId);
		inputData.put("index", batchIndex);
		inputData.put("is_last_batch", isLastBatch);
		if (inputData.length() > 0) {
			// The JSON is appended without URL encoding, unlike the audit-log body below.
			String urlParameters = "input_data="+inputData.toString();
			byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
			int postDataLength = postData.length;
			httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			// Closing the stream before getResponseCode makes sure the full body is sent first.
			try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
				wr.write(postData);
			}
		}

		int status = httpConn.getResponseCode();
		ZDBLoggerUtil.logErrorMessage("AGENT","BATCH RESPONSE CODE : "+status);
		// Codes 203 and above fail; any code below 203 is treated as success.
		if(status >= 203) {
			ZDBLoggerUtil.logErrorMessage("AGENT","Failed datasource batch upload Request. DatasourceAudit Id :: "+datasourceAuditId+" uploadId :: "+uploadId+" rdsId :: "+rdsId+" batchIndex :: "+batchIndex+" isLastBatch :: "+isLastBatch);
			throw new ZDAgentException(ZDAgentError.DATASOURCE_BATCH_UPLOAD_FAILED);
		}
	} catch (Exception e) {
		// Passes DATASOURCE_BATCH_UPLOAD_FAILED through unchanged and wraps URL, IO or JSON errors
		// as UNKONWN_INTERNAL_ERROR.
		handleException(e);
	}finally {
		//close connection
		if(httpConn != null) {
			// Runs after a success or after handleException has thrown. httpConn stays null only
			// if the URL or connection failed before it was assigned.
			httpConn.disconnect();
		}
	}
	}
	
	public static void addSourceAuditLogFile(Long datasourceAuditId, JSONObject streamLog) throws ZDAgentException {
		HttpsURLConnection httpConn = null;
	try {
		URL url = new URL(ZSAgentResultUploader.getBasePath()+getPluralName("datasourceaudit")+"/"+datasourceAuditId+"/add_source_audit_log");
		ZDBLoggerUtil.logErrorMessage("AGENT", "URL : "+ url.toString());
		
		httpConn = getHTTPSConnectionForPostMethod(url);
		JSONObject inputData = new JSONObject();
		// org.json drops a key put with a null value, so a null streamLog leaves inputData empty
		// and no body is sent.
		inputData.put("log", streamLog);
		if (inputData.length() > 0) {
			// Encodes the JSON so that characters such as & or = in the log cannot break the form
			// field.
			String urlParameters = "input_data="+URLEncoder.encode(inputData.toString(), "UTF-8");
			byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
			int postDataLength = postData.length;
			httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
				wr.write(postData);
			}
		}
		
		int status = httpConn.getResponseCode();
		// Treats codes 203 and above as failure and reports it with the batch
		// upload error code.
		if(status >= 203) {
			// A null streamLog would fail here with a NullPointerException, which handleException
			// turns into UNKONWN_INTERNAL_ERROR.
			ZDBLoggerUtil.logErrorMessage("AGENT","Failed add audit source log. DatasourceAudit Id :: "+datasourceAuditId+" streamLog :: "+streamLog.toString());
			throw new ZDAgentException(ZDAgentError.DATASOURCE_BATCH_UPLOAD_FAILED);
		}
	} catch (Exception e) {
		handleException(e);
		
	}finally {
		//close connection
		if(httpConn != null) {
			httpConn.disconnect();
		}
	}
	}
	
	/**
	 * Opens the connection with caching off, input and output enabled, the read timeout set and
	 * method POST, then adds the service's connection properties. The caller still writes the body
	 * and reads the status.
	 */
	private static HttpsURLConnection getHTTPSConnectionForPostMethod(URL url) throws Exception {
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setReadTimeout(getHttpConnectionTimeout());
		httpConn.setRequestMethod("POST");

		ZSAgentResultUploader.addDataPrepConnProperty(httpConn);
		return httpConn;
	}
	
	/**
	 * Pluralises by appending "s": "datasourceaudit" becomes "datasourceaudits".
	 */
	public static String getPluralName(String singularName) {
		return singularName+"s";
	}
	
	/**
	 * Rethrowing a ZDAgentException as it stands keeps its specific error code; anything else gets
	 * the generic code with the original as cause.
	 */
	private static void handleException(Exception exception) throws ZDAgentException {
		if(exception instanceof ZDAgentException) {
			throw (ZDAgentException) exception;
		}else {
			throw new ZDAgentException(exception,ZDAgentError.UNKONWN_INTERNAL_ERROR);
		}
	}

	public static int getHttpConnectionTimeout() {
		return httpConnectionTimeout;
	}
}
