/*
 * Registers one upload batch against a datasource audit with an HTTPS POST and returns the batch
 * id the service assigns. The form body is input_data=<JSON> holding the upload id, raw dataset
 * id, batch index and last-batch flag. A status from 200 to 206 is parsed for datasourcebatch.id.
 * Any other status throws DATASOURCE_BATCH_UPLOAD_FAILED.
 */
package com.zoho.agent.uploader;

import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;

import java.io.DataOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ZDBatchUploader {
	/**
	 * Read timeout in milliseconds; only the read timeout is set from it, not the connect timeout.
	 */
	private static int httpConnectionTimeout = 30000;

	public static Long UploadBatchFile(Long datasourceAuditId, String uploadId, Long rdsId, int batchIndex, boolean isLastBatch) throws Exception {
		// For audit 42 this is base path + "datasourceaudits" + "/" + "42" + "/" +
		// "add_batch".
		URL url = new URL(ZSAgentResultUploader.getBasePath()+ZDUploaderUtil.getPluralName("datasourceaudit")+"/"+datasourceAuditId+"/"+"add_batch");
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		httpConn.setReadTimeout(getHttpConnectionTimeout());
		httpConn.setRequestMethod("POST");

		// Adds the service's shared connection properties before the body is written.
		ZSAgentResultUploader.addDataPrepConnProperty(httpConn);
		JSONObject inputData = new JSONObject();
		inputData.put("upload_id", uploadId);
		inputData.put("rawdataset", rdsId);
		inputData.put("index", batchIndex);
		inputData.put("is_last_batch", isLastBatch);
		// inputData always holds four keys here, so the body is always written.
		if (inputData.length() > 0) {
			String urlParameters = "input_data="+inputData.toString();
			byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
			int postDataLength = postData.length;
			httpConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			// try-with-resources closes the output stream before getResponseCode reads the reply.
			try (DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream())) {
				wr.write(postData);
			}
		}

		int status = httpConn.getResponseCode();
		if(status >= 200 && status <= 206) {
			String response = ZSAgentResultUploader.getHttpResponseAsString(httpConn);
			// For a reply {"datasourcebatch":{"id":77}}, the id becomes "77" and the method
			// returns 77L.
			String datasourceAuditBatchId = String.valueOf((new JSONObject(response)).getJSONObject("datasourcebatch").get("id"));
			httpConn.disconnect();
			return Long.valueOf(datasourceAuditBatchId);
		}
		throw new ZDAgentException(ZDAgentError.DATASOURCE_BATCH_UPLOAD_FAILED);
	}

	public static int getHttpConnectionTimeout() {
		return httpConnectionTimeout;
	}
}
