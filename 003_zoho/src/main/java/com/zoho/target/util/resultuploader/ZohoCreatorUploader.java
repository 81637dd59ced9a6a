/*
 * Builds and uploads Zoho Creator export results to Dataprep. For an upsert,
 * uploadUpsertResultantURL merges three sources into one quoted CSV with STATUS and error columns:
 * records fetched page by page through getAddedRecords, the result CSV, and the response's
 * failure_data. It then stores the CSV under audit type 20. Delete and undo-delete results build
 * up through processDeleteSummary in the inherited summaries and id arrays, which
 * uploadDeletedSummary and uploadUndoDeletedSummary later upload as JSON (types 19 and 35). The
 * summary uploads rethrow a TargetException as CRM_UPLOAD_FILE_ERROR and only log other failures,
 * while the upsert result upload only logs.
 */
package com.zoho.target.util.resultuploader;

import com.zoho.config.DPIOUtil;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.tap.util.HttpUtil;
import com.zoho.tap.util.StdOutUtil;
import com.zoho.tap.util.parser.CSVParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCreatorUploader extends DPUploader {

    public ZohoCreatorUploader(JSONObject targetConfig) {
        super(targetConfig);

    }

	/**
	 * 	Upserted CSV files will be updated with status and error message.
	 *   1. In case of APPEND, the fetched inserted records get the ADDED status
	 *   and the failed records are appended with SKIPPED status and error reason.
	 *   2. In case of UPDATE, the result file rows get the UPDATED status,
	 *   if success, or SKIPPED status with error reason, if failed.
	 *   3. Otherwise, the fetched inserted records get the ADDED status and the
	 *   remaining result file rows follow with UPDATED/SKIPPED status.
	 *		    
	 * @param result
	 * @throws Exception
	 */
	@Override
	void uploadUpsertResultantURL(JSONObject result) throws Exception {
		
		// A missing "result", "url", "fieldUrl", "response" or "export_type" key throws out of
		// this method before anything is uploaded.
		String resultString = result.getString("result");
		JSONArray dataArr = new JSONArray();
		JSONArray updatedDataArr = new JSONArray();
		String status = null;
		List<String> matchColArray = new ArrayList<String>();
		List<String> matchedColArray = new ArrayList<String>();
		int matchColIndex = 0;
		int[] updateIndexArray = new int[0];
		//fetching inserted records from the record endpoint if available.
		JSONArray insertedRecords = getAddedRecords(result.getString("url"), result.getString("fieldUrl"));
		// fetching failed records from the response
		JSONArray failureData = result.getJSONObject("response").has("failure_data") ? result.getJSONObject("response").getJSONArray("failure_data") : new JSONArray();
		// There are three cases: APPEND with fetched records; any type other than UPDATE, which
		// also covers APPEND when nothing was fetched; and UPDATE. Row 0 of each array is the
		// header.
		if ("APPEND".equalsIgnoreCase(result.getString("export_type")) && insertedRecords.length() > 0) {
			dataArr = insertedRecords;
			for (int i = 1; i <  dataArr.length(); i++) {
				dataArr.getJSONArray(i).put("ADDED");
			}
			for (int i = 0; i < failureData.length(); i++) {
				JSONObject failureRecords = failureData.getJSONObject(i);
				JSONArray record = new JSONArray();
				// Failed rows are rebuilt in the fetched header's column order by looking up each
				// column name in the failure's values, using "" for names it lacks. Example:
				// header [Name, Email] and values {Email: x} give ["", "x", "SKIPPED", error].
				for (int j = 0; j < dataArr.getJSONArray(0).length(); j++) {
					record.put(failureRecords.getJSONObject("values").optString(dataArr.getJSONArray(0).getString(j),""));							
				}
				record.put("SKIPPED");
				// Only the first message is used, from pre_persist_errors when that key is present
				// and otherwise from post_persist_errors.
				String errorMessage = failureRecords.getJSONObject("error_list").has("pre_persist_errors") ? failureRecords.getJSONObject("error_list").getJSONArray("pre_persist_errors").getString(0) : failureRecords.getJSONObject("error_list").getJSONArray("post_persist_errors").getString(0);
				record.put(errorMessage);
				dataArr.put(record);															
			}
		} else if (!"UPDATE".equalsIgnoreCase(result.getString("export_type"))) {		

			updatedDataArr = new CSVParser().loadDataAsArray(new ByteArrayInputStream(resultString.getBytes(StandardCharsets.UTF_8)));
			int j = 0;
			// Failures are matched strictly in order: j moves on only when failure j's row_number
			// equals the index i, so failure_data must be sorted ascending by row_number, counted
			// as indexes into this parsed array. A matched row gets SKIPPED and its error; every
			// other row gets no status here.
			for (int i = 0; i < updatedDataArr.length(); i++) {
				if (failureData != null && failureData.length()>0 && failureData.optJSONObject(j) != null && failureData.optJSONObject(j).optInt("row_number") == i) {
					updatedDataArr.getJSONArray(failureData.optJSONObject(j).optInt("row_number")).put("SKIPPED");
					String errorMessage = failureData.getJSONObject(j).getJSONObject("error_list").has("pre_persist_errors") ? failureData.getJSONObject(j).getJSONObject("error_list").getJSONArray("pre_persist_errors").getString(0) : failureData.getJSONObject(j).getJSONObject("error_list").getJSONArray("post_persist_errors").getString(0);
					updatedDataArr.getJSONArray(failureData.optJSONObject(j).optInt("row_number")).put(errorMessage);
					j++;									
				}
			}
			
			// With no fetched records, the output starts with only the result header. The header
			// is copied by reparsing its text, so the STATUS and error cells added later stay out
			// of updatedDataArr.
			dataArr = insertedRecords.length() > 0 ? insertedRecords : new JSONArray().put(new JSONArray(updatedDataArr.getJSONArray(0).toString()));
			// The array is sized before STATUS and error are added, so it covers only the data
			// columns.
			updateIndexArray = new int[dataArr.getJSONArray(0).length()];
			// matchColIndex is the first header position equal to matching_col. If no column
			// matches, it stays 0.
			for (int i = 0; i < dataArr.getJSONArray(0).length(); i++) {
				if (result.getString("matching_col").equals(dataArr.getJSONArray(0).getString(i))) {
					matchColIndex = i;	
					break;
				}
			}
			for (int i = 0; i < updatedDataArr.getJSONArray(0).length(); i++) {
				matchColArray.add(updatedDataArr.getJSONArray(0).optString(i));
			}
			// Maps each output column to its position in the result file, or -1 when the column is
			// absent. Example: output header [Name, Email] and result header [Email, Name, Phone]
			// give [1, 0].
			for (int i = 0; i < dataArr.getJSONArray(0).length(); i++) {
				updateIndexArray[i] = matchColArray.indexOf(dataArr.getJSONArray(0).getString(i));
			}
			for (int i = 1; i < dataArr.length(); i++) {
				matchedColArray.add(dataArr.getJSONArray(i).optString(matchColIndex));
			}
			// A non-null status makes the writer add an unquoted ADDED cell after every data row
			// of dataArr, because fetched rows in this branch got no status cell.
			status = "ADDED";
		} else {
			// For UPDATE, the output is the result file itself. From row 1 on, a row that matches
			// the next failure by row_number gets SKIPPED and its error; any other row gets
			// UPDATED.
			dataArr = new CSVParser().loadDataAsArray(new ByteArrayInputStream(resultString.getBytes(StandardCharsets.UTF_8)));
			int j = 0;
			for (int i = 1; i < dataArr.length(); i++) {
				if (failureData.length() > 0 && failureData.optJSONObject(j) != null && failureData.optJSONObject(j).optInt("row_number") == i) {
					dataArr.getJSONArray(failureData.optJSONObject(j).optInt("row_number")).put("SKIPPED");
					String errorMessage = failureData.getJSONObject(j).getJSONObject("error_list").has("pre_persist_errors") ? failureData.getJSONObject(j).getJSONObject("error_list").getJSONArray("pre_persist_errors").getString(0) : failureData.getJSONObject(j).getJSONObject("error_list").getJSONArray("post_persist_errors").getString(0);
					dataArr.getJSONArray(failureData.optJSONObject(j).optInt("row_number")).put(errorMessage);
					j++;
				} else {
					dataArr.getJSONArray(i).put("UPDATED");
				}
			}
		}
		
		
		
		StringBuilder data = new StringBuilder();
		// Status and error columns
		dataArr.getJSONArray(0).put("STATUS");
		dataArr.getJSONArray(0).put("error");

		
		// Every cell is quoted with inner quotes doubled, so commas or quotes inside values keep
		// the columns aligned.
		for (int i = 0; i < dataArr.length(); i++) {
			JSONArray row = dataArr.getJSONArray(i);
			for (int j = 0; j < row.length(); j++) {
				data.append(quote(row.optString(j)));
				if (j < row.length() - 1) {
					data.append(",");
				}
			}
			
			if (i != 0 && status != null) {
				data.append(",ADDED");
			}
			data.append("\n");
		}
		
		
		// Only the second branch fills updatedDataArr, so this loop does nothing after APPEND with
		// records or after UPDATE. It writes result rows whose matching value is not among the
		// fetched values. Example: with fetched values [a1], the result row a1 is skipped and the
		// row b2 is written.
		for (int i = 1; i < updatedDataArr.length(); i++) {
			JSONArray row = updatedDataArr.getJSONArray(i);
			if (!matchedColArray.contains(row.optString(updateIndexArray[matchColIndex]))) {
				// Cells follow the output header's order; a column missing from the result file
				// becomes an empty quoted cell.
				for( int j = 0 ; j < updateIndexArray.length; j++) {
					if (updateIndexArray[j] == -1) {
						data.append('\"' + "" + '\"' + ",");
					} else {
						data.append(quote(row.optString(updateIndexArray[j])) + ",");
					}		
				}
				// A row counts as skipped if "SKIPPED" appears anywhere in its JSON text. Its last
				// cell, the error message, follows the status.
				if (row.toString().contains("SKIPPED")) {
					data.append('\"' + "SKIPPED" + '\"' + ",");
					data.append(quote(row.getString(row.length() - 1)));
				} else {
					// The trailing comma leaves an empty error cell, so the row has the same
					// column count as a SKIPPED row.
					data.append('\"' + "UPDATED" + '\"' + ",");	
				}			
				data.append("\n");
			}
		}
		
		
		
		// The file goes to result/<auditId>_<auditId>/<millis>.csv under audit type 20. Failures
		// are logged and not rethrown, so uploadUpsertResult still returns the result JSON.
		try (ByteArrayInputStream zis = new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8))) {
			try {
				String absoluteFilePath = "result/" + getDsExportAuditId() + "_" + getDsExportAuditId() + "/" + System.currentTimeMillis() + ".csv";
				String uploadId = uploadFile(absoluteFilePath,
						getTargetConfig().getString("dataprep_accessToken"), zis);
				addAuditResult(getTargetConfig().getString("dataprep_accessToken"), uploadId, 20);
			} catch (IOException | TargetException e) {
				DPIOUtil.logError("Internal error in uploading upsert result : ");
				DPIOUtil.logError(e);
			}
		} catch (Exception e) {
			DPIOUtil.logError("Internal error in uploading upsert result : ");
			DPIOUtil.logError(e);
		}
	}

	/**
	 * Uploads the delete summary to the dataprep
	 * This summary contains success and failed ids
	 * 
	 * @throws TargetException 
	 */
    @Override
	public void uploadDeletedSummary() throws TargetException {
		// processDeleteSummary replaces this inherited summary on every delete result, so the
		// upload carries the running totals so far. It is stored as
		// summary/deleted/<auditId>_<millis>.json under type 19.
		JSONObject delSummary = super.getDeletedSummary();
		try {
			String absoluteFilePath = "summary/deleted/" + getDsExportAuditId() + "_" + System.currentTimeMillis() + ".json";
			String uploadId = uploadFile(absoluteFilePath,
					getTargetConfig().getString("dataprep_accessToken"), new ByteArrayInputStream(delSummary.toString().getBytes(StandardCharsets.UTF_8)));
			addAuditResult(getTargetConfig().getString("dataprep_accessToken"), uploadId, 19);
		} catch (IOException | JSONException  e) {
			DPIOUtil.logError("Internal Critical - Error in delete metrics upload : ");
			DPIOUtil.logError(e);
		} catch (TargetException e) {
			DPIOUtil.logError("Internal Critical - Error in delete metrics upload : ");
			DPIOUtil.logError(e);
			throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
		}
	}
    
	/**
	 * Uploads the undo delete summary to the dataprep
	 * This summary contains success and failed ids
	 * 
	 * @throws TargetException 
	 */
    @Override
	public void uploadUndoDeletedSummary() throws TargetException {
		JSONObject undoDelSummary = super.getUndoDeletedSummary();
		try {
			String absoluteFilePath = "summary/undo_deleted/" + getDsExportAuditId() + "_" + System.currentTimeMillis() + ".json";
			String uploadId = uploadFile(absoluteFilePath,
					getTargetConfig().getString("dataprep_accessToken"), new ByteArrayInputStream(undoDelSummary.toString().getBytes(StandardCharsets.UTF_8)));
			addAuditResult(getTargetConfig().getString("dataprep_accessToken"), uploadId, 35);
		} catch (IOException | JSONException  e) {
			DPIOUtil.logError("Internal Critical - Error in undo metrics upload");
			DPIOUtil.logError(e);
		} catch (TargetException e) {
			DPIOUtil.logError("Internal Critical - Error in undo metrics upload");
			DPIOUtil.logError(e);
			throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
		}
	}

	/**
	 * Uploads the upsert summary to the dataprep
	 * 
	 * @throws TargetException 
	 */
    @Override
	public void uploadUpsertedSummary(JSONObject upsertedSummary) throws TargetException {
		// Uploads the caller's summary as summary/upserted/<auditId>_<millis>.json under type 21,
		// with the same log-or-rethrow split as the delete summary.
		try {
			String absoluteFilePath = "summary/upserted/" + getDsExportAuditId() + "_" + System.currentTimeMillis() + ".json";
			String uploadId = uploadFile(absoluteFilePath,
					getTargetConfig().getString("dataprep_accessToken"), new ByteArrayInputStream(upsertedSummary.toString().getBytes(StandardCharsets.UTF_8)));
			addAuditResult(getTargetConfig().getString("dataprep_accessToken"), uploadId, 21);
		} catch (IOException | JSONException  e) {
			DPIOUtil.logError("Internal Critical - Error in upsert metrics upload : ");
			DPIOUtil.logError(e);
		} catch (TargetException e) {
			DPIOUtil.logError("Internal Critical - Error in upsert metrics upload : ");
			DPIOUtil.logError(e);
			throw new TargetException(TargetError.CRM_UPLOAD_FILE_ERROR, e);
		}
	}

	@Override
	public void processDeleteSummary(JSONArray dataArr, JSONObject summaryObject, JSONArray failedIds, JSONArray successIds) throws JSONException {
		// Only code 3000 counts as success and keeps the entry's data.ID; any other code keeps the
		// whole data object. An entry without a data object throws.
		for (int i = 0; i < dataArr.length(); i++) {
			JSONObject data = dataArr.getJSONObject(i);
			if (data.optInt("code") == 3000) {
				successIds.put(data.getJSONObject("data").get("id".toUpperCase()));
			} else {
				failedIds.put(data.getJSONObject("data"));
			}
		}
		// The id arrays are inherited fields shared across calls, so the counts are running totals
		// and the summary is replaced each time. Example: one call with two successes and one
		// failure, then a call with one success, leave succeeded 3 and FAILED 1.
		JSONObject summary = new JSONObject();
		JSONObject ids = new JSONObject();
		summary.put("succeeded", successIds.length());
		summary.put("FAILED", failedIds.length());
		ids.put("succeeded", successIds);
		ids.put("FAILED", failedIds);
		summaryObject.put("summary", summary); 
		summaryObject.put("ids", ids);
	}
    
	
	/**
	 * Collects all pages of fetched records, with the first column of the header and of each row
	 * dropped. On any exception it returns an empty array.
	 */
	private JSONArray getAddedRecords(String recordUrl, String fieldUrl) {
		// An exception on any page discards every page gathered and returns an empty array. The
		// upsert then takes a branch that relies only on the result CSV.
		JSONArray dataArr = new JSONArray();
		StringBuilder url = new StringBuilder(recordUrl);
		try {
			String recordCursor = null;
			boolean isHeaderInserted = false;
			do {
				// The cursor is reset on each pass, so a non-200 response, which sets no cursor,
				// ends the loop and keeps the pages already read.
				recordCursor = null;
				// API call to fetch inserted records and their fields from the record API
				Map<String, String> requestHeader = new HashMap<>();
				// The record API uses the accessToken key, not dataprep_accessToken. The optional
				// environment value is sent as a header.
				requestHeader.put("Authorization", "Zoho-oauthtoken " + getTargetConfig().getString("accessToken"));
				requestHeader.put("AGENT-TYPE", "ZohoDataprep");		
				requestHeader.put("Content-Type", "application/json; utf-8");
				requestHeader.put("Accept", "application/json");
				if (getTargetConfig().has("environment")) {
					requestHeader.put("environment", getTargetConfig().getString("environment"));
				}
				// Field metadata is requested again for each page. A non-200 reply leaves it
				// empty, and the header is then built from an empty fields array.
				HttpURLConnection fieldUrlConnection = HttpUtil.getHttpURLConnection(fieldUrl, "GET", requestHeader);
				JSONObject formFieldMetaObj = new JSONObject();
				try {
					if (fieldUrlConnection.getResponseCode() == 200) {
						try (InputStream in = fieldUrlConnection.getInputStream()) {
							formFieldMetaObj = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
						}
					}
				} finally {
					fieldUrlConnection.disconnect();
				}
				
				HttpURLConnection connection = HttpUtil.getHttpURLConnection(url.toString(), "GET",
						requestHeader);
				try {
					int responseCode = connection.getResponseCode();
					if (responseCode == 200) {
						JSONArray fileContent;
						try (InputStream in = connection.getInputStream()) {
							fileContent = new CSVParser().loadDataAsArray(in);
						}
						// Only the first page's header is kept. The header and every row lose
						// their first cell, so columns stay aligned.
						JSONArray header = StdOutUtil.getHeader(new JSONArray(fileContent.get(0).toString()), formFieldMetaObj.has("fields") ? formFieldMetaObj.getJSONArray("fields") : new JSONArray());
						if (!isHeaderInserted) {
							header.remove(0);
							dataArr.put(header);
							isHeaderInserted = true;
						}
						for (int i = 1; i < fileContent.length(); i++) {
							fileContent.getJSONArray(i).remove(0);
							dataArr.put(fileContent.get(i));
						}
						// A record_cursor response header means there are more pages. The next URL
						// is always recordUrl joined with "&record_cursor=<cursor>", so recordUrl
						// is expected to already contain a query part.
						recordCursor = connection.getHeaderField("record_cursor");
						if (recordCursor != null) {
							url = new StringBuilder();
							url = url.append(recordUrl).append("&").append("record_cursor").append("=").append(recordCursor);
						}
					}
				} finally {
					connection.disconnect();
				}
			} while (recordCursor != null);
		} catch (Exception e) {
			DPIOUtil.logError(e);
			dataArr = new JSONArray();
		}
		
		return dataArr;
	}

}
