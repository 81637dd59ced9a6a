/*
 * Uploads one batch's stored data to an analytics server's import API as a multipart POST, and
 * records the result on the batch. run marks the batch in progress and calls exportBatch. In a
 * finally block it then sets UPLOADED on success or UPLOAD_FAILURE on any throwable, after logging
 * the error. exportBatch opens its connection through getExportConnectionObject, which builds the
 * URL with getExportURL from the shared upload parameters map: account, workspace, table, import
 * type, matching columns and token. A non-2xx response becomes a TargetException carrying the
 * status code and error body.
 */
package com.zoho.target.analytics;

import com.google.common.net.UrlEscapers;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.target.util.AbstractBatchUploader;
import com.zoho.target.util.Batch;
import com.zoho.target.util.Batch.BatchState;
import com.zoho.target.util.TargetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBatchUploader extends AbstractBatchUploader{

	public AnalyticsBatchUploader (Batch batch,Map<String,Object> uploadParams) {
		super(batch,uploadParams);
	}

	@Override
	public void run() {
		// Starts as failure so that any throwable, Errors included, leaves the batch in
		// UPLOAD_FAILURE through the finally block; only a completed exportBatch changes it.
		BatchState batchState = BatchState.UPLOAD_FAILURE;
		this.getBatch().setBatchState(BatchState.UPLOAD_INPROGRESS);
		try {
			Long uploadStartTime = System.currentTimeMillis();
			exportBatch();
			Long uploadEndTime = System.currentTimeMillis();
            // Long division by 1000 reports whole seconds, so 2500 ms becomes 2 and any sub-second
            // upload becomes 0.
            TargetUtil.emitTimerMetric("http_request_duration", (uploadEndTime - uploadStartTime) / 1000, String.valueOf(this.getBatch().getStreamId()), "batch_upload", null, "succeeded");
			batchState = BatchState.UPLOADED;
		} catch (Throwable e) {
			try {
				String batchDetail = "Error uploading analytics batch. Batch ID: " + this.getBatch().getStreamId() + ". Batch index: " + this.getBatch().getBatchIndex();
				
				DPIOUtil.logError(batchDetail);
				String message = "ERROR : ";
				// For TargetException the log gets the error code, wrapped throwable, args and
				// message, plus meta when present; other throwables log the cause, message and
				// simple class name.
				if(e instanceof TargetException){
					message += "Code : " + ((TargetException) e).getTargetError().getErrorCode() + 
							(((TargetException) e).getThrowable() != null ? " Throwable : "+((TargetException) e).getThrowable().toString() : null)
							+" Args : " + Arrays.toString(((TargetException) e).getArgs())
							+" Message : " + e.getMessage();
					if(((TargetException) e).getMeta() != null){
						message += " Meta : " + ((TargetException) e).getMeta().toString();
					}
				}else{
					message += "Throwable : "+(e.getCause() !=null ? e.getCause().toString() : null) + " Message : " + e.getMessage() + " ClassName : " + (e.getClass() !=null ? (e.getClass().getSimpleName()) : null);
				}
				DPIOUtil.logError(message);
			} catch (Exception ex) {
				// log exception
				DPIOUtil.logError(ex);
			}
		} finally {
			// set the state of this batch after UPLOAD.
			this.getBatch().setBatchState(batchState);
		}
	}
	
	/**
	 * Builds server_url/api/{account}/{workspace}/{table} followed by the import query string;
	 * every parameter but the last ends with '&'.
	 */
	public final String getExportURL() throws TargetException {
		try{
			String accountId = String.valueOf(this.getUploadParams().get("account_id"));
			String accId = UrlEscapers.urlPathSegmentEscaper().escape(accountId);
			String workSpaceName = UrlEscapers.urlPathSegmentEscaper().escape(String.valueOf(this.getUploadParams().get("workspace")));
			// getUploadFileName form-encodes spaces as '+', which is not a space in a path
			// segment, so '+' is rewritten to %20: "Sales Data" becomes "Sales+Data" and then
			// "Sales%20Data". A literal '+' in the name was already encoded as %2B and is left
			// untouched.
			String fileName = getUploadFileName().replace("+", "%20");
			String exportType = getExportType();
			StringBuilder uploadURL = new StringBuilder((String) this.getUploadParams().get("server_url"));
			uploadURL.append("/").append("api/").append(accId);
			uploadURL.append("/").append(workSpaceName);
			uploadURL.append("/").append(fileName).append("?");
			uploadURL.append("ZOHO_ACTION").append("=").append("IMPORT").append("&");
			uploadURL.append("ZOHO_OUTPUT_FORMAT").append("=").append("JSON").append("&");
			uploadURL.append("ZOHO_ERROR_FORMAT").append("=").append("JSON").append("&");
			// Added only when the key exists and its string form parses as true, ignoring case, so
			// both Boolean true and the string "TRUE" enable it.
			if((this.getUploadParams().containsKey("ZOHO_SKIP_SYSTEMTABLE_CHECK")) && (Boolean.parseBoolean(String.valueOf(this.getUploadParams().get("ZOHO_SKIP_SYSTEMTABLE_CHECK"))))) {
				uploadURL.append("ZOHO_SKIP_SYSTEMTABLE_CHECK").append("=").append(true).append("&");
			}
			uploadURL.append("ZOHO_API_VERSION").append("=").append("1.0").append("&");
			uploadURL.append("ZOHO_IMPORT_TYPE").append("=").append(exportType).append("&");
			// Only UPDATEADD sends matching columns; they are joined with commas and form-encoded,
			// so ["id","region"] becomes id%2Cregion.
			if(exportType.equals("UPDATEADD")) {
				StringBuilder cols = new StringBuilder();
				JSONArray columns = getColumnsToMatch();
				for(int i=0;i<columns.length();i++) {
					cols.append(columns.getString(i));
					if(i< columns.length()-1) {
						cols.append(",");
					}
				}
				uploadURL.append("ZOHO_MATCHING_COLUMNS").append("=").append(URLEncoder.encode(cols.toString(), "UTF-8")).append("&");
			}
			uploadURL.append("ZOHO_AUTO_IDENTIFY").append("=").append("false").append("&");
			uploadURL.append("ZOHO_ON_IMPORT_ERROR").append("=").append("ABORT").append("&");
			uploadURL.append("ZOHO_DELIMITER").append("=").append(0).append("&");
			uploadURL.append("ZOHO_QUOTED").append("=").append(2).append("&");
			// '#' must be encoded (to %23), since a raw '#' would start the URL fragment and cut
			// off the rest of the query.
			uploadURL.append("ZOHO_COMMENTCHAR").append("=").append(URLEncoder.encode("#", "UTF-8")).append("&");
			uploadURL.append("ZOHO_CREATE_TABLE").append("=").append(false);
			return uploadURL.toString();
		}catch(JSONException e){
			throw new TargetException(TargetError.ZA_EXPORT_URL_ERROR,e);
		} catch (UnsupportedEncodingException e) {
			throw new TargetException(TargetError.ZA_EXPORT_URL_ENCODING_ERROR,e);
		}
	}


    private String getExportType() throws TargetException {
    	// The value is used verbatim as the import type and compared exactly with "UPDATEADD" in
    	// getExportURL.
    	return this.getUploadParams().get("export_type").toString();
	}


	public String getUploadFileName() throws TargetException {
		try {
			return URLEncoder.encode(String.valueOf(this.getUploadParams().get("table_name")), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new TargetException(TargetError.ZA_TABLE_NAME_ERROR, e);
		}
	}
	
	private JSONArray getColumnsToMatch() throws TargetException {
		// Precondition: the key must be present, or ZA_MATCHING_COLS_ERROR is thrown; the value
		// must be a JSONArray for the cast, which AnalyticsTarget.initialize stores.
		if(!this.getUploadParams().containsKey("matching_cols")) {
			throw new TargetException(TargetError.ZA_MATCHING_COLS_ERROR);
		}
		return (JSONArray) this.getUploadParams().get("matching_cols");
	}


	/**
	 * Returns the connection before any body is written; exportBatch still has to set the content
	 * type and enable output. MalformedURLException is an IOException, so bad URLs and open
	 * failures both map to ZA_EXPORT_MALFORMED_URL.
	 */
	protected final HttpURLConnection getExportConnectionObject() throws TargetException {
		try {
			URL urlobj = new URL(getExportURL());
			HttpURLConnection conn = (HttpURLConnection) urlobj.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "Zoho-oauthtoken "+this.getUploadParams().get("access_token"));
			return conn;
		} catch (IOException e) {
			throw new TargetException(TargetError.ZA_EXPORT_MALFORMED_URL, e);
		}

	}


	private void exportBatch() throws TargetException {
		try {
			HttpURLConnection connection = getExportConnectionObject();
			String response = null;
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The multipart body reads this stream lazily during writeTo, so writing must finish
			// inside this try block, before the stream closes.
			try (InputStream inputStream = this.getBatch().getZDTTStorage().getInputStream()) {								
				String fileName = getUploadFileName();
				String uploadFileKey = "ZOHO_FILE";				
				entityBuilder.addBinaryBody(uploadFileKey, inputStream, ContentType.APPLICATION_OCTET_STREAM, fileName);

				HttpEntity reqEntity = entityBuilder.build();
				// Copies the multipart content type, which includes the boundary, onto the
				// request; without it the server cannot split the parts.
				connection.setRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());
				connection.setDoOutput(true);
				long requestStartTime = System.currentTimeMillis();
				try (OutputStream outputStream = connection.getOutputStream()) {
					reqEntity.writeTo(outputStream);
					// Reading the response code completes the request. The 2xx test uses integer
					// division: 201/100 is 2, 404/100 is 4.
					int responseCode = connection.getResponseCode();
					long requestEndTime = System.currentTimeMillis();
					if (responseCode / 100 != 2) {
						TargetUtil.emitTimerMetric("http_request_duration", (requestEndTime - requestStartTime) / 1000, "za_upload", null, responseCode, "FAILED".toLowerCase());
						JSONObject reponse = new JSONObject();
						String errorBody;
						try {
							errorBody = this.getHttpErrorResponseAsString(connection);
						} catch (IOException readError) {
							errorBody = "Unable to read error response: " + readError;
						}
						reponse.put("response", errorBody);
						reponse.put("status_code", responseCode);
						throw new TargetException(TargetError.SOURCE_AUDIT_STATE_SERVER_ERROR, reponse);
					} else {
						TargetUtil.emitTimerMetric("http_request_duration", (requestEndTime - requestStartTime) / 1000, "za_upload", null, responseCode, "succeeded");
					}
				} catch (JSONException | IOException e) {
					throw new TargetException(TargetError.ZA_EXPORT_SERVER_ERROR,e);
				} finally {
					// Disconnects whether the request succeeded or failed.
					connection.disconnect();
				}
			}
		} catch (IOException e) {
			throw new TargetException(TargetError.ZA_EXPORT_REQUEST_ERROR, e);
		}
	}
	
	/**
	 * Returns "" when the connection has no error stream; otherwise every line read gets a
	 * trailing newline, decoded with the platform default charset.
	 */
	public String getHttpErrorResponseAsString(HttpURLConnection conn) throws IOException {
		if (conn.getErrorStream() == null) {
			return "";
		}
		InputStream responseStream = new BufferedInputStream(conn.getErrorStream());
		String line = "";
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream))) {
			while ((line = responseStreamReader.readLine()) != null) {
			    stringBuilder.append(line).append("\n");
			}
		}
		return stringBuilder.toString();
	}
}
