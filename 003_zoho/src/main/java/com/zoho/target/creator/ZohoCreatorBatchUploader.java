/*
 * Uploads one batch of rows to a Creator form through an upsert PUT request and records what
 * happened. run reads the batch's stored body, passes it to upsertRecord, and sets the batch state
 * that ZohoCreatorTarget polls. upsertRecord builds the request URL from the upload params (export
 * type, matching column, rollback) and authorizes it with the access token of the per-audit
 * InternalAuthTokenGenerator. It then passes a result object to the ResultUploader; that object
 * holds a records URL limited to the upload's time window in the application's time zone. Counts
 * from each response are folded into ZohoCreatorTarget's static per-audit summary map, so all
 * batches of one export add up to a single summary.
 */
package com.zoho.target.creator;

import com.zoho.config.DPIOUtil;
import com.zoho.tap.util.HttpUtil;
import com.zoho.target.util.APIUtil;
import com.zoho.target.util.AbstractBatchUploader;
import com.zoho.target.util.Batch;
import com.zoho.target.util.InternalAuthTokenGenerator;
import com.zoho.target.util.TargetService;
import com.zoho.target.util.TargetUtil;
import com.zoho.target.util.resultuploader.ResultUploadFactory;
import com.zoho.target.util.resultuploader.ResultUploader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCreatorBatchUploader extends AbstractBatchUploader {
	
	/**
	 * Day, three-letter month, four-digit year and 24-hour time; upsertRecord sets its time zone
	 * to the application's zone before each use.
	 */
	SimpleDateFormat creatordateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	private static final Logger LOGGER = Logger.getLogger(ZohoCreatorBatchUploader.class.getName());
	private long dsExportAuditId;
	/**
	 * Picks the Creator result uploader from a JSON copy of the upload params.
	 */
	private ResultUploader resultUploader = ResultUploadFactory.getResultUploader(new JSONObject(getUploadParams()), TargetService.CREATOR);
	private InternalAuthTokenGenerator internalAuthTokenGenerator;

	public ZohoCreatorBatchUploader(Batch batch, Map<String, Object> uploadParams) {
		super(batch, uploadParams);
		// The "datasetexportaudit" param must be present; a missing key throws NullPointerException.
		dsExportAuditId = ((Number) uploadParams.get("datasetexportaudit")).longValue();
		// Token generator keyed by the export audit id; its config supplies the access token sent
		// with every request this uploader makes.
		internalAuthTokenGenerator = InternalAuthTokenGenerator.getInstance(dsExportAuditId);
	}

	@Override
	public void run() {
		// Starts as UPLOAD_FAILURE so that any exception leaves the batch marked failed when the
		// finally block writes the state.
		Batch.BatchState batchState = Batch.BatchState.UPLOAD_FAILURE;
		getBatch().setBatchState(Batch.BatchState.UPLOAD_INPROGRESS);
		try {
			// A batch with a row count of one or less sends no request: a skipped result goes into
			// the summary and the batch still counts as uploaded.
			if (getBatch().getRowCount() > 1) {
				Long uploadStartTime = System.currentTimeMillis();
				try (var storageStream = getBatch().getZDTTStorage().getInputStream()) {
					upsertRecord(IOUtils.toString(storageStream));
				}
				Long uploadEndTime = System.currentTimeMillis();
				// Integer division reports whole seconds, so an upload of 2,900 ms is emitted as
				// 2.
				TargetUtil.emitTimerMetric("http_request_duration",
						(uploadEndTime - uploadStartTime) / 1000,
						String.valueOf(getBatch().getStreamId()), "batch_upload", null, "succeeded");
				batchState = Batch.BatchState.UPLOADED;
			} else {
				updateSummary(APIUtil.getSkippedJsonResultObj(), getDsExportAuditId());
				batchState = Batch.BatchState.UPLOADED;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error During creator export : ", e);
			// Rethrown unchecked because run cannot declare checked exceptions; the finally block
			// has already queued the failure state.
			throw new RuntimeException(e);
		} finally {
			getBatch().setBatchState(batchState);
		}


	}

	/**
	 * Sends the upsert, builds and uploads a result record, merges the counts into the audit
	 * summary, then throws unless the response code is 3000 or 3001.
	 */
	public void upsertRecord(String body) throws Exception {
		DPIOUtil.logError("Upload started for creator batch " + getBatch().getBatchIndex());
		HttpURLConnection connection = getUpsertUrlConnection(body);
		long startTime = System.currentTimeMillis();
		String response = APIUtil.getSuccessOrFailureResponse(connection);
		// Moves the end of the Added_Time window one second past the moment the response arrived.
		long endTime = System.currentTimeMillis() + 1000;
		DPIOUtil.logError(response);
		LOGGER.log(Level.SEVERE,response);
		DPIOUtil.logError("Upload Ended for creator batch " + getBatch().getBatchIndex());
		JSONObject result = new JSONObject();
		result.put("result", body).put("response", new JSONObject(response));
		//Timeformat for internalresultupload
		creatordateFormat.setTimeZone(TimeZone.getTimeZone(getApplicationTimeZone()));
		// Both window bounds are formatted in the application's zone, so the criteria compare
		// against Added_Time as the application stores it.
		result.put("url", getRecordUrl(creatordateFormat.format(new Date(startTime)), creatordateFormat.format(new Date(endTime))));
		result.put("fieldUrl", getFieldUrl());
		result.put("matching_col", String.valueOf(getUploadParams().get("matching_col")));
		// With org.json, putting a null value removes the key, so an absent export_type leaves no
		// key in the result.
		result.put("export_type", getUploadParams().getOrDefault("export_type", null));
		getResultUploader().uploadUpsertResult(result);
		// Runs before the code check, so a failed response still adds to the summary before the
		// exception below.
		updateSummary(new JSONObject(response), getDsExportAuditId());
		DPIOUtil.logError(response);
		LOGGER.log(Level.SEVERE,response);
		DPIOUtil.logError(response);
		// A response with no code gives an empty string, which fails both comparisons and throws,
		// and run then marks the batch failed.
		if(!(new JSONObject(response).optString("code").equalsIgnoreCase("3000") || new JSONObject(response).optString("code").equalsIgnoreCase("3001")))
		{
			DPIOUtil.logError("ERROR : "+response);
			throw new Exception(response);
		}
		
	}
	/**
	 * Builds the upsert PUT connection; paste_data, need_data and on_import_error=skip are always
	 * set.
	 */
	private HttpURLConnection getUpsertUrlConnection(String body) throws IOException, JSONException {
		String url = getUploadParams().get("url").toString() + "v2/" + getUploadParams().get("workspace") + "/" + getUploadParams().get("application") +
		"/form/" + getUploadParams().get("form") + "/upsert?paste_data=true&need_data=true";
		// && binds tighter than ||, so criteria_column is added when (export type is not APPEND,
		// matching_col is present and it is not no_match_based_field) or when rollback is true.
		// Example: UPDATE, matching_col Email, no rollback gives
		// criteria_column=Email&is_update=true.
		if(!"APPEND".equalsIgnoreCase(String.valueOf(getUploadParams().getOrDefault("export_type", "none")))
				&& getUploadParams().containsKey("matching_col") && !"no_match_based_field".equalsIgnoreCase(String.valueOf(getUploadParams().get("matching_col")))
				|| Boolean.parseBoolean(String.valueOf(getUploadParams().getOrDefault("rollback", "false")))) {
			url = url + "&criteria_column=" + getUploadParams().get("matching_col");
		}
		// Together with the next check, is_update is added at most once, since one check needs
		// rollback false and the other rollback true.
		if(!Boolean.parseBoolean(String.valueOf(getUploadParams().getOrDefault("rollback", "false"))) && 
				"UPDATE".equalsIgnoreCase(String.valueOf(getUploadParams().getOrDefault("export_type", "none")))) {
			url = url + "&is_update=true";
		}
		if(Boolean.parseBoolean(String.valueOf(getUploadParams().getOrDefault("rollback", "false"))) && 
				"OVERWRITE".equalsIgnoreCase(String.valueOf(getUploadParams().getOrDefault("export_type", "none")))) {
			url = url + "&is_update=true";
		}
		url = url + "&on_import_error=skip";
		// Appends the execute_workflow param as given, or false when it is absent.
		url = url + "&execute_workflow="+getUploadParams().getOrDefault("execute_workflow",false);
		Map<String, String> requestProperty = new HashMap<>();
		requestProperty.put("AGENT-TYPE", "ZohoDataprep");
		requestProperty.put("Authorization",
				"Zoho-oauthtoken " + internalAuthTokenGenerator.getConfig().getString("accessToken"));
		requestProperty.put("Content-Type", "application/json;UTF-8");
		requestProperty.put("Accept", "application/json");
		// The environment header is forwarded only when the param exists; getFieldsID and
		// getApplicationTimeZone do the same.
		if(getUploadParams().containsKey("environment")) {
			requestProperty.put("environment", getUploadParams().get("environment").toString());
		}
		return APIUtil.getHttpURLConnection(url, "PUT", requestProperty, body);
	}

	/**
	 * The first call for an audit id stores getSummary's result, which also handles failure
	 * responses. Later calls only add up the "count" object: stored added 5 plus add_success 3,
	 * update_success 2, add_failed 1 gives added 8, updated +2, skipped +1, total +5.
	 */
	private static void updateSummary(JSONObject summary, long dsExportAuditId) throws JSONException {
		if(ZohoCreatorTarget.getStream_upsertedSummary_map().get(dsExportAuditId) == null) {
			ZohoCreatorTarget.setStream_upsertedSummary_map(dsExportAuditId, getSummary(summary));
		} else {
			summary = (summary.has("count") ? summary.getJSONObject("count") : new JSONObject());
			JSONObject upsertedSummary = ZohoCreatorTarget.getStream_upsertedSummary_map().get(dsExportAuditId);
			upsertedSummary.put("added_count", upsertedSummary.optInt("added_count",0) + summary.optInt("add_success",0));
			upsertedSummary.put("skipped_count", upsertedSummary.optInt("skipped_count",0) + summary.optInt("update_failed", 0) + summary.optInt("add_failed", 0));
			upsertedSummary.put("updated_count", upsertedSummary.optInt("updated_count",0) + summary.optInt("update_success", 0));
			upsertedSummary.put("total_count", upsertedSummary.optInt("total_count",0) + summary.optInt("add_success",0) + summary.optInt("update_success", 0));
			ZohoCreatorTarget.setStream_upsertedSummary_map(dsExportAuditId, upsertedSummary);
		}
	}

	/**
	 * Codes 3000 and 3001 read the count object. Any other code counts only failure_data entries
	 * as skipped. getInt throws JSONException when "code" is missing.
	 */
	private static JSONObject getSummary(JSONObject summary) throws JSONException {
		JSONObject toReturn = new JSONObject();
		if(summary.getInt("code") == 3000 || summary.getInt("code") == 3001) {
			JSONObject count = (summary.has("count") ? summary.getJSONObject("count") : new JSONObject());
			toReturn.put("added_count", count.optInt("add_success", 0));
			toReturn.put("skipped_count", count.optInt("update_failed", 0) + count.optInt("add_failed", 0));
			toReturn.put("updated_count", count.optInt("update_success", 0));
			toReturn.put("total_count", count.optInt("add_success", 0) + count.optInt("update_success", 0));
		} else {
			toReturn.put("added_count", 0);
			toReturn.put("skipped_count", (summary.has("failure_data") ? summary.getJSONArray("failure_data").length() : 0));
			toReturn.put("updated_count", 0);
			toReturn.put("total_count", 0);
		}
		return toReturn;
	}

	/**
	 * Records URL that lists the form's field component ids and filters on the Added_Time window;
	 * building it costs one more GET for the field metadata.
	 */
	private String getRecordUrl(String startTime, String endTime) throws JSONException, IOException {
		return getUploadParams().get("url").toString() + "v2/" 
				+ getUploadParams().get("workspace") + "/" + getUploadParams().get("application") + "/form/" 
				+ getUploadParams().get("form") + "/records?" +
//				Query Part is  partially encoded
				getFormComponentIdQuery(getFieldsID()) 
				+"&criteria=" + URLEncoder.encode("Added_Time >= '" + startTime + "' && Added_Time <= '" + endTime + "'", StandardCharsets.UTF_8)
				;
	}
	
	private String getFieldUrl() {
		return getUploadParams().get("url").toString() + "v2/" + getUploadParams().get("workspace") + "/" + getUploadParams().get("application") +
		"/form/" + getUploadParams().get("form") +"/fields?id_required=true";
	}

	private String getApplicationUrl() {
		return getUploadParams().get("url").toString() + "v2/" + getUploadParams().get("workspace") +
				"//applications?id_required=true";
	}

	/**
	 * A response other than 200 leaves the metadata empty, so the list is empty. A field with
	 * subfields adds only its subfields' ids, not its own.
	 */
	private List<Long> getFieldsID() throws JSONException, IOException {
		Map<String, String> requestHeader = new HashMap<>();
		requestHeader.put("Authorization", "Zoho-oauthtoken " + internalAuthTokenGenerator.getConfig().getString("accessToken"));
		requestHeader.put("AGENT-TYPE", "ZohoDataprep");
		requestHeader.put("Content-Type", "application/json; utf-8");
		requestHeader.put("Accept", "application/json");
		if(getUploadParams().containsKey("environment")) {
			requestHeader.put("environment", getUploadParams().get("environment").toString());
		}

		HttpURLConnection fieldUrlConnection = HttpUtil.getHttpURLConnection(getFieldUrl(),
				"GET", requestHeader);

		JSONObject formFieldMetaObj = new JSONObject();
		try {
			if (fieldUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				formFieldMetaObj = new JSONObject(IOUtils.toString(fieldUrlConnection.getInputStream()));
			}
		} finally {
			fieldUrlConnection.disconnect();
		}
		JSONArray formFields = formFieldMetaObj.has("fields") ? formFieldMetaObj.getJSONArray("fields")
				: new JSONArray();
		List<Long> formIds = new ArrayList<>();
		for (int i = 0; i < formFields.length(); i++) {
			JSONObject formFieldObj = formFields.getJSONObject(i);
			if (formFieldObj.has("subfields")) {
				JSONArray subfields = formFieldObj.getJSONArray("subfields");
				for (int j = 0; j < subfields.length(); j++) {
					formIds.add(subfields.getJSONObject(j).getLong("form_component_id"));
				}
			} else {
				formIds.add(formFieldObj.getLong("form_component_id"));
			}
		}
		return formIds;

	}

	/**
	 * This Will return the query param string like "fieldCompIds=11,12"
	 *
	 * @param formIds List of Form Ids
	 **/
	public String getFormComponentIdQuery(List<Long> formIds) {
		StringBuilder queryParam = new StringBuilder();
		// An empty list returns an empty string, so no bare "fieldCompIds=" goes into the URL.
		if (!formIds.isEmpty()) {
			queryParam.append("fieldCompIds").append("=");
			formIds.forEach(formId -> {
				queryParam.append(formId).append(",");
			});
//			Remove recent appending , char
			queryParam.deleteCharAt(queryParam.length() - 1);
		}
		return queryParam.toString();
	}
	/**
	 * Finds the entry whose application_id matches the application param, ignoring case, and
	 * returns its time_zone. A response other than 200 or no match gives "UTC".
	 */
	private String getApplicationTimeZone() throws Exception {
		Map<String, String> requestHeader = new HashMap<>();
		requestHeader.put("Authorization", "Zoho-oauthtoken " + internalAuthTokenGenerator.getConfig().getString("accessToken"));
		requestHeader.put("AGENT-TYPE", "ZohoDataprep");
		requestHeader.put("Content-Type", "application/json; utf-8");
		requestHeader.put("Accept", "application/json");
		if(getUploadParams().containsKey("environment")) {
			requestHeader.put("environment", getUploadParams().get("environment").toString());
		}

		HttpURLConnection fieldUrlConnection = HttpUtil.getHttpURLConnection(getApplicationUrl(),
				"GET", requestHeader);

		JSONObject applicationMeta = new JSONObject();
		try {
			if (fieldUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				applicationMeta = new JSONObject(IOUtils.toString(fieldUrlConnection.getInputStream()));
			}
		} finally {
			fieldUrlConnection.disconnect();
		}
		JSONArray applicationArr = applicationMeta.has("applications") ? applicationMeta.getJSONArray("applications")
				: new JSONArray();
		for (int i = 0;i<applicationArr.length();i++) {
			if(applicationArr.getJSONObject(i).getString("application_id").equalsIgnoreCase(String.valueOf(getUploadParams().get("application")))) {
				return applicationArr.getJSONObject(i).getString("time_zone");
			}
		}
		return "UTC";
	}
	public long getDsExportAuditId() {
		return dsExportAuditId;
	}
	
	public ResultUploader getResultUploader() {
		return resultUploader;
	}

}
