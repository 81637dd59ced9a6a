package com.zoho.tap.crm;

import com.zoho.conf.Configuration;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.schema.ZSTapCalatog;
import com.zoho.schema.ZSTapInclusion;
import com.zoho.schema.ZSTapMetaData;
import com.zoho.schema.ZSTapPropMetaData;
import com.zoho.schema.ZSTapProperty;
import com.zoho.schema.ZSTapSchema;
import com.zoho.schema.ZSTapStream;
import com.zoho.tap.AbstractRestAPITap;
import com.zoho.tap.RestAPIStatus;
import com.zoho.tap.util.HttpUtil;
import com.zoho.tap.util.StdOutUtil;
import com.zoho.tap.util.TapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoCRM extends AbstractRestAPITap{
	
	/**
	 * These are given as replication keys to every stream in discovery.
	 */
	private static final List<String> REPLICATION_KEYS;
	private static List<String> unsupportedFields = new ArrayList<>();
    private static final Logger LOGGER = Logger.getLogger(ZohoCRM.class.getName());
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	/**
	 * This initializer runs after the superclass constructor, so getConfig must be ready by then.
	 */
	private Boolean isExport = getConfig().optBoolean("export", false);
   
	static {
		REPLICATION_KEYS = new ArrayList<String>();
		REPLICATION_KEYS.add("Modified_Time");
		REPLICATION_KEYS.add("Created_Time");
	}

	public ZohoCRM(String[] args) throws TapException {
		super(args, ZohoCRM.class.getName());
	}

	private String initiateDownloadAndGetJobId(String jobIdInputJson, RestAPIStatus status) throws Exception {
        // Increment the page value
		JSONObject updatedInputJson = new JSONObject(jobIdInputJson).getJSONObject("query").put("page", status.getCurrentPage() + 1);
      	// Call initiateDownload with the updated input JSON
      	return initiateDownload(new JSONObject().put("query",updatedInputJson).toString());	
	}
	
	/**
	 * Represents a callable to manage the application data emission process for a module.
	 */
	protected class ApplicationDataEmitter implements Callable{
		String moduleName;
		boolean isTrackerModule;
		boolean isSubform;
		String fetchCol;

		private ApplicationDataEmitter(){}

		public ApplicationDataEmitter(String moduleName, boolean isTrackerModule, boolean isSubform, String fetchCol){
			this.moduleName = moduleName;
			this.isTrackerModule = isTrackerModule;
			this.isSubform = isSubform;
			this.fetchCol = fetchCol;
		}

		@Override
		public Object call() throws Exception {
			String inputJson = constructBulkReadInputJson(moduleName, isTrackerModule, isSubform, fetchCol);
			String jobId = initiateDownload(inputJson); //init job
			RestAPIStatus jobstatus = getBulkReadJobStatus(jobId); //queued
			boolean isRowCountChecked = false;
			while(true){
				long rowBatch = getRowBatch(); //manage rowBatch
				if(jobstatus.getStatus() == RestAPIStatus.STATUS.COMPLETED){
					JSONObject streamJSON = getStreamJSON(getCatalog(),moduleName);	//Get tap stream of the corresponding module.
					if(!isRowCountChecked && streamJSON.has("start_time") && streamJSON.has("end_time") && streamJSON.has("fetch_type")){
						long recordCount = getCountOfReadedRecords(jobstatus.getStatusDetails());
						// This check runs at most once per emitter, on the first completed page.
						// It runs only when the catalog stream names a time window and a fetch
						// type. The value passed is one more than the rows read so far.
						TapUtil.checkThrowNoDataException(recordCount + 1, streamJSON, DATE_FORMAT); //check for no user data exception only when user specified the data to be imported.
					}
					// This is set even when the check above was skipped, so later pages never run
					// it.
					isRowCountChecked = true;
					// The limit is checked against the cumulative count, not this page's count. So
					// a run that passes on page 1 can still fail on a later page.
					if(isRowBatchViolated(rowBatch, getCountOfReadedRecords(jobstatus.getStatusDetails()))){ //Check for ROW_BATCH_LIMIT Exceeded
						// The error is logged without its stack trace, and a separate exception of
						// the same kind is thrown.
						JSONObject errObj = new JSONObject(new TapException(TapError.ROW_BATCH_EXCEEDED, new Exception(), getRowBatch()).toString());
						errObj.getJSONObject("errorobj").remove("stack_trace");
						DPIOUtil.logError("ERROR : " + errObj.toString());
						LOGGER.log(Level.SEVERE, errObj.toString());
						throw new TapException(TapError.ROW_BATCH_EXCEEDED, new Exception(), getRowBatch());
					}
					JSONObject importCatalog = new JSONObject();
					JSONObject state = new JSONObject();
					state.put("type","STATE");							
					JSONObject value = new JSONObject();
					JSONObject bookmark = new JSONObject();
					if(jobstatus.getModuleName() != null){
						if(jobstatus.getJobCreatedTime() != null){
							// The bookmark's last_record is the job's creation time. The value
							// entry keyed by module holds the record count that the job status
							// reports.
							bookmark.put(jobstatus.getModuleName(), new JSONObject().put("last_record",jobstatus.getJobCreatedTime()));						
						}  
						value.put(jobstatus.getModuleName(), jobstatus.getTotalRecordCount());
						value.put("bookmarks",bookmark);
					}					
					state.put("value", value);
					state.put("currently_syncing", jobstatus.getModuleName());
					state.put("tap_stream_id",getStreamJSON(getCatalog(),moduleName).getLong("streamId"));

					importCatalog.put("extension",".csv");
					importCatalog.put("key_properties",new JSONArray().put("Id"));					
					// Only the first entry of the downloaded zip is emitted, so getNextEntry must
					// run before emitRecords.
					try(InputStream fis = getDownloadedStream(jobId).getInputStream(); CustomZipInputStream zis = new CustomZipInputStream(fis)){						
					zis.getNextEntry();
					DPIOUtil.logError("Started emitting record");
					LOGGER.log(Level.INFO, "Started emitting record for module {0}", moduleName);
					StdOutUtil.emitRecords(jobstatus.getModuleName(), zis, null, importCatalog, state, true);
					LOGGER.log(Level.INFO, "Ended emitting record for module {0}", moduleName);
					DPIOUtil.logError("Ended emitting record");
					zis.closeNow();
					}
					// Each further page is a new bulk job built from the original query, with page
					// set to the finished page plus one. Polling then restarts on that job.
					if(jobstatus.isHasMoreRecords()){ //Manage pagination
						jobId = initiateDownloadAndGetJobId(inputJson,jobstatus);
						jobstatus = getBulkReadJobStatus(jobId);
					}
					else{
						return null;
					}
				}
				else if(jobstatus.getStatus() == RestAPIStatus.STATUS.FAILED){
					throw new TapException(TapError.CRM_API_INTERNAL_ERROR, new Exception("Bulk read job " + jobId + " failed"));
				}
				else {
					// Any status other than COMPLETED or FAILED is polled again after 30 seconds. The loop
					// ends only by returning after the last page or by an exception.
					Thread.sleep(30000);
					jobstatus = getBulkReadJobStatus(jobId);
				}
			}
		}
	}
	
  /**
	 * Initiates submission of a new job.
	 *
	 * @param module The name of the module for which data is being managed.
	 * @param isTracker Indicates if the module is a tracker module.
	 * @param isSubForm Indicates if the module is a sub-form module.
	 * @param executorService The executor service for managing tasks.
	 * @param fetchCol The column used for fetching data, may be null.
	 * @return Future object representing the result of the submitted job.
	 */
	private Future<?> initiateJob(String module, boolean isTracker, boolean isSubForm, ExecutorService executorService, String fetchCol){
		ApplicationDataEmitter applicationDataEmitter = new ApplicationDataEmitter(module, isTracker, isSubForm, fetchCol);
		return DPIOUtil.submitCallable(executorService, applicationDataEmitter);
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    protected String getDownloadUrl(String jobId, String recordCursor) throws JSONException {
    	// The record cursor is ignored; results are fetched for the whole job.
    	return getDownloadUrl(jobId);
    }
    
    /**
     * Initiates a bulk read job with the given input JSON.
     *
     * @param json The bulk read input JSON.
     * @return The ID of the created job.
     * @throws JSONException If there is an error in JSON processing.
     */
    private String initiateDownload(String json) throws IOException, JSONException, TapException {   
    	HttpURLConnection connection = HttpUtil.getHttpURLConnection(getBulkReadUrl(), "POST", getRequestProp(), json); //init job and get job id.
        // The job id is taken from the first entry of data.
        return HttpUtil.getApiResponse(connection).getJSONArray("data").getJSONObject(0).getJSONObject("details").getString("id");
    }

	/**
	 * Retrieves the job status JSON for a given job ID.
	 *
	 * @param jobId The job ID for which to get the status.
	 * @return The JSON object representing the job status.
	 * @throws TapException If there is an error getting the job status.
	 */
	private JSONObject getJobStatusJson(String jobId) throws TapException {
		try {
			HttpURLConnection hConn = HttpUtil.getHttpURLConnection(getJobStatusUrl(jobId), "GET", getRequestProp());
			return HttpUtil.getApiResponse(hConn).getJSONArray("data").getJSONObject(0);
		} catch (IOException | JSONException e) {
			// I/O and JSON failures are reported alike, and the cause is not kept.
			throw new TapException(TapError.JSON_FORMAT_EXCEPTION);
		}
	}

	/**
	 * Constructs the job status URL for the given job ID.
	 *
	 * @param jobId The job ID.
	 * @return The job status URL.
	 * @throws JSONException If there is an error in JSON processing.
	 */
	private String getJobStatusUrl(String jobId) throws JSONException {
		return getConfig().getString("url") + "bulk/v7/" + "READ".toLowerCase() + "/" + jobId;
	}

	/**
	 * @return JSONArray containing API names and generated types of all available modules in Zoho CRM
	 * @throws IOException
	 * @throws TapException
	 * @throws JSONException
	 */
	private JSONArray getAvailableModules() throws IOException, TapException, JSONException {
		HttpURLConnection hConn = HttpUtil.getHttpURLConnection(getModulesUrl(), "GET", getRequestProp());
		JSONArray modules = HttpUtil.getApiResponse(hConn).getJSONArray("modules");
		JSONArray additionalModules = getAdditionalModules();
		for (int i = 0; i < additionalModules.length(); i++)
			modules.put(additionalModules.getJSONObject(i));
		return modules;
	}

	private String getModulesUrl() throws JSONException{
		return getConfig().getString("url") + "v7/settings/modules";
	}
	
	/**
	 * @return JSONArray containing all supported fields meta details of a module as objects in Zoho CRM
	 * @throws IOException
	 * @throws TapException
	 * @throws JSONException
	 */
	private JSONArray getModuleFieldsMetaDetails(String moduleName) throws IOException, TapException, JSONException {
		HttpURLConnection hConn = HttpUtil.getHttpURLConnection(getModuleFieldsMetaUrl(moduleName), "GET", getRequestProp());
		JSONObject fieldsObj = HttpUtil.getApiResponse(hConn);
		// A response without fields yields an empty array, which drops the module from the catalog
		// when field listing is on.
		return fieldsObj.has("fields") ? fieldsObj.getJSONArray("fields") : new JSONArray();
	}
	
	private String getModuleFieldsMetaUrl(String moduleName) throws JSONException{
		return getConfig().getString("url") + "v7/settings/fields?module=" + moduleName;
	}

	
	protected String getDownloadUrl(String jobId) throws JSONException {
		return getConfig().getString("url") + "bulk/v7/read/" + jobId + "/result";
	}
  
	/**
	 * Computes job status
	 *
	 * @param jobId The ID of the job whose status is fetched.
	 * @return The computed JobStatus.
	 * @throws TapException If there is an error computing the job status.
	 * @throws JSONException If there is a JSON error.
	 */
	private RestAPIStatus getBulkReadJobStatus(String jobId) throws TapException, JSONException {
		RestAPIStatus toRet = new RestAPIStatus(RestAPIStatus.STATUS.INPROGRESS);
		JSONObject jobStatus = getJobStatusJson(jobId);
		// The job state is read from "state". "completed" and "failure" are matched ignoring case;
		// anything else is treated as in progress.
		if (jobStatus.getString("STATE".toLowerCase()).equalsIgnoreCase("COMPLETED")) { 
			DPIOUtil.logError("Job status : " + jobStatus);
			LOGGER.log(Level.SEVERE, "completed job status, going to start download for response{0}", new Object[] {jobStatus.toString()});
			// A missing more_records counts as false, which ends pagination.
			boolean hasMoreRecords = (jobStatus.getJSONObject("result").has("more_records") && jobStatus.getJSONObject("result").getBoolean("more_records")) ? true : false;
			int currentPage = jobStatus.getJSONObject("result").getInt("page");
			String created_time = jobStatus.getString("created_time");
			String moduleName = jobStatus.getJSONObject("query").getJSONObject("module").getString("api_name");
			int totalRecords = jobStatus.getJSONObject("result").getInt("count");
			return new RestAPIStatus(RestAPIStatus.STATUS.COMPLETED, moduleName, created_time, totalRecords, currentPage, hasMoreRecords, jobStatus);
		}
		else if (jobStatus.getString("STATE".toLowerCase()).equalsIgnoreCase("failure")) {
			return new RestAPIStatus(RestAPIStatus.STATUS.FAILED, jobStatus);
       }
		return toRet;
	}
	/**
	 * Constructs the request properties with necessary headers.
	 *
	 * @return A map of request properties.
	 */
	@Override
	final protected Map<String, String> getRequestProp() throws TapException {
		try {
			// Map.of rejects null keys or values. That failure, a missing accessToken or a missing
			// portalName all surface as INVALID_CONFIG_PASSED. The generator's token is preferred
			// when a generator is present.
			return Map.of("Authorization", "Zoho-oauthtoken " + (getInternalAuthTokenGenerator() != null ? getInternalAuthTokenGenerator().getConfig().getString("accessToken") : getConfig().getString("accessToken")), //Who?
					"X-CRM-ORG",String.valueOf(getConfig().get("portalName")), //Where?
					"X-ZOHO-SERVICE", "zohodataprep", //What?
					"Content-Type","application/json; utf-8", "Accept", "application/json" //Output Format? 
			);
		} catch (Exception e) {
			throw new TapException(TapError.INVALID_CONFIG_PASSED);
		}
	}

  /**
	 * Constructs input JSON for bulk read operation.
	 *
	 * @param moduleName The name of the module.
	 * @param isTrackerModuleConfigEnabled Flag indicating whether the module is a tracker module.
	 * @param isSubFormModuleConfigEnabled Flag indicating whether the module is a subform module.
	 * @param fetchCol The column used for fetching data, may be null.
	 */
	private String constructBulkReadInputJson(String moduleName, boolean isTrackerModuleConfigEnabled, boolean isSubFormModuleConfigEnabled, String fetchCol) throws JSONException {
		JSONObject inputJson = new JSONObject();
		inputJson.put("query", getQueryJson(moduleName, isTrackerModuleConfigEnabled, isSubFormModuleConfigEnabled, fetchCol));  
		return inputJson.toString();
	}
	/**
	 * Constructs query JSON for a given module and configurations.
	 *
	 * @param moduleName The name of the module.
	 * @param isTrackerModuleConfigEnabled Flag indicating whether the module is a tracker module.
	 * @param isSubFormModuleConfigEnabled Flag indicating whether the module is a subform module.
	 * @param moduleDefaultCol The column used for fetching data, may be null.
	 * @return The constructed query JSON.
	 * @throws JSONException If there is an error constructing the query JSON.
	 */
	public JSONObject getQueryJson(String moduleName, boolean isTrackerModuleConfigEnabled, boolean isSubFormModuleConfigEnabled, String moduleDefaultCol) throws JSONException{ 
		JSONObject queryJsonObj = new JSONObject();
		JSONObject criteriaObj = null;
		JSONObject deltaObj = null;
		String startsFrom = null;
		String startTime = null;
		String endTime = null;
		String fetchType = null;
		JSONArray groupArr = new JSONArray();
		List<String> fields = new ArrayList<>();
		if(getCatalog() != null){
			JSONArray catlogJSONArray = getCatalog().getJSONArray("streams");
			JSONObject metaObj = new JSONObject();
			for(int i = 0; i < catlogJSONArray.length(); i++)
			{
				// The stream is matched ignoring case. If several streams match, the last one
				// wins. If none matches, the query carries no fields and no catalog-based
				// criteria.
				if(catlogJSONArray.getJSONObject(i).getString("stream").equalsIgnoreCase(moduleName))	//No I18N
				{
					metaObj = catlogJSONArray.getJSONObject(i);
				}
			}

			if(metaObj.has("starts_from")) //No I18N
			{
				startsFrom = metaObj.getString("starts_from"); //No I18N
			}

			// fetch_type is read only when both times are present, and it must then exist or
			// getString throws.
			if(metaObj.has("start_time") && metaObj.has("end_time"))
			{
				startTime = metaObj.getString("start_time"); //No I18N
				endTime = metaObj.getString("end_time"); //No I18N
				fetchType = metaObj.getString("fetch_type"); //No I18N
			}

			if(metaObj.has("delta_column")) //No I18N
			{
				deltaObj = metaObj.getJSONObject("delta_column"); //No I18N
			}

			if(metaObj.has("metadata")) //No I18N
			{
				JSONArray metaKeys = metaObj.getJSONArray("metadata"); //No I18N
				for(int j = 0; j < metaKeys.length(); j++)
				{
					JSONObject metaJson = metaKeys.getJSONObject(j);
					JSONArray breadcrumb = metaJson.getJSONArray("breadcrumb"); //No I18N 
					JSONObject metaData = metaJson.optJSONObject("metadata"); //No I18N 
					//here metaJson's actual content is that metaData
					if(metaData != null)
					{
						// Key properties are always requested. Other fields need an inclusion
						// other than unsupported, and must be either automatic or selected.
						// Duplicates and fields listed in unsupportedFields are skipped. Index 1
						// of the breadcrumb is the field name.
						if(metaData.has("table-key-properties")) //No I18N
						{
							JSONArray keyProps = metaData.getJSONArray("table-key-properties"); //No I18N
							for(int i = 0; i < keyProps.length(); i++)
							{
								if(!fields.contains(keyProps.getString(i)))	//No I18N
								{
									fields.add(keyProps.getString(i)); //No I18N
								}
							}
						}
						else if(!metaData.getString("inclusion").equalsIgnoreCase("unsupported") && //No I18N
								(metaData.getString("inclusion").equalsIgnoreCase("automatic") || (metaData.has("selected") && metaData.getBoolean("selected"))) && //No I18N
								!fields.contains(breadcrumb.getString(1)) //No I18N
								&& !unsupportedFields.contains(breadcrumb.getString(1))) //No I18N 
						{
							fields.add(breadcrumb.getString(1));
						}
					}
				}		
			}
			if(fields != null && fields.size() > 0){
				queryJsonObj.put("fields", new JSONArray(fields));
			}
		} 

		queryJsonObj.put("module", new JSONObject().put("api_name", moduleName));
		int page = getPage(moduleName);
		if(page > 1){
			queryJsonObj.put("page", page);
		}
		
		// starts_from overrides every delta and time-window rule below. Delta rules come next, and
		// the time window applies only when there is no delta.
		if(startsFrom == null)
		{
			// A tracker module with a delta filters on Modified_Time alone, so the delta must
			// contain Modified_Time.
			if(isTrackerModuleConfigEnabled && (deltaObj != null))
			{
				criteriaObj = getCriteria("Modified_Time", "greater_than", deltaObj.getString("Modified_Time")); //No I18N
			} 
			else if(deltaObj != null && deltaObj.has("User_Modified_Time"))	//NO I18N
			{
				criteriaObj = new JSONObject().put("group_operator", "OR");
				// The users module takes the lowercase created_time field. Every Created_Time
				// criterion in this method applies the same rule.
				groupArr.put(getCriteria(moduleName.equalsIgnoreCase("users") ? "Created_Time".toLowerCase() : "Created_Time", "greater_than", deltaObj.getString("Created_Time"))).put(getCriteria("User_Modified_Time", "greater_than", deltaObj.getString("User_Modified_Time")));	//No I18N
				criteriaObj.put("group",groupArr);
			}
			else if(deltaObj != null && deltaObj.has("Created_Time") && deltaObj.has("Modified_Time"))	//NO I18N
			{
				criteriaObj = new JSONObject().put("group_operator", "OR");
				groupArr.put(getCriteria(moduleName.equalsIgnoreCase("users") ? "Created_Time".toLowerCase() : "Created_Time", "greater_than", deltaObj.getString("Created_Time"))).put(getCriteria("Modified_Time", "greater_than", deltaObj.getString("Modified_Time")));	//NO I18N
				criteriaObj.put("group",groupArr);
			}
			else if(deltaObj != null && deltaObj.has("Created_Time"))	//No I18N
			{
				criteriaObj = getCriteria(moduleName.equalsIgnoreCase("users") ? "Created_Time".toLowerCase() : "Created_Time", "greater_than", deltaObj.getString("Created_Time"));	//No I18N
			}
			else if(startTime != null && endTime != null && fetchType != null) //NO I18N
			{
				if(fetchType.equals("IMPORT_ALL_DATA") || fetchType.equals("IMPORT_MODIFIED_AND_NEW_DATA"))	//No I18N
				{
					if(isTrackerModuleConfigEnabled)
					{
						criteriaObj = getCriteriaForStartAndEndTime(startTime, endTime, "Modified_Time");		//No I18N
					}
					else
					{
						criteriaObj = new JSONObject().put("group_operator", "OR");
						// The modified-side column is Modified_Time for subforms or when fetch_col
						// is Modified_Time, and User_Modified_Time otherwise. Either match is
						// accepted through OR with the created window.
						groupArr.put(getCriteriaForStartAndEndTime(startTime, endTime, isSubFormModuleConfigEnabled ? "Modified_Time" : (moduleDefaultCol != null && moduleDefaultCol.equalsIgnoreCase("Modified_Time")) ? "Modified_Time" : "User_Modified_Time")).put(getCriteriaForStartAndEndTime(startTime, endTime, (moduleName.equalsIgnoreCase("users") ? "Created_Time".toLowerCase() : "Created_Time")));	//No I18N
						criteriaObj.put("group",groupArr);
					}	
				}
				else if(fetchType.equals("IMPORT_ONLY_NEW_DATA"))	//No I18N
				{
					criteriaObj = getCriteriaForStartAndEndTime(startTime, endTime, (isTrackerModuleConfigEnabled ? "Modified_Time" : (moduleName.equalsIgnoreCase("users") ? "Created_Time".toLowerCase() : "Created_Time")));				
				}	
			}
		}
		else	//start_from is available
		{
			if(isTrackerModuleConfigEnabled)
			{
				// starts_from is inclusive (greater_equal), whereas delta values and time windows
				// use strict comparisons.
				criteriaObj = getCriteria("Modified_Time", "greater_equal", startsFrom);	//NO I18N
			}
			else
			{
				criteriaObj = new JSONObject().put("group_operator", "OR");
				groupArr.put(getCriteria(moduleName.equalsIgnoreCase("users") ? "Created_Time".toLowerCase() : "Created_Time", "greater_equal", startsFrom)).put(getCriteria("Modified_Time", "greater_equal", startsFrom));	//No I18N
				criteriaObj.put("group",groupArr);
			}
		}
		// page is always sent, as 1 when no bookmark gives another value.
		queryJsonObj.put("page", page);
		if(criteriaObj != null){
			queryJsonObj.put("criteria", criteriaObj);
		}
		return queryJsonObj;
	}

	/**
	 * Constructs a criteria JSON object.
	 *
	 * @param field The field name.
	 * @param condition The condition to apply.
	 * @param value The value to compare against.
	 * @return The constructed criteria JSON object.
	 * @throws JSONException If there is an error constructing the criteria JSON.
	 */
	private JSONObject getCriteria(String field, String condition, String value) throws JSONException {
		return new JSONObject().put("field", new JSONObject().put("api_name", field)).put("comparator", condition).put("value", value);
	}

	/**
	 * Builds criteria json using values in catalog json
	 * @param startTime
	 * @param endTime
	 * @param col
	 * @return criteria json
	 * @throws JSONException
	 */
	private JSONObject getCriteriaForStartAndEndTime(String startTime, String endTime, String col) throws JSONException {
		JSONObject greaterThan = getCriteria(col, "greater_than", startTime);	//No I18N
		JSONObject lesserThan = getCriteria(col, "less_than", endTime);		//No I18N

		// Both ends of the window are exclusive.
		return new JSONObject().put("group_operator", "AND").put("group", new JSONArray().put(greaterThan).put(lesserThan));
	}
	
   /**
     * Reads the page to start from out of the state bookmarks of the module, defaulting to 1.
     * @return The page number.
     * @throws JSONException 
     */
	private int getPage(String module) throws JSONException {
		if(getState() != null){
			// Looks for a page in the module's own bookmark first, then in the shared "modules"
			// bookmark, and defaults to 1. A non-null state must contain "bookmarks".
			return getState().getJSONObject("bookmarks").has(module) ? (getState().getJSONObject("bookmarks").getJSONObject(module).has("page") ? getState().getJSONObject("bookmarks").getJSONObject(module).getInt("page") : 1) 
					: getState().getJSONObject("bookmarks").has("modules") ? (getState().getJSONObject("bookmarks").getJSONObject("modules").has("page") ? getState().getJSONObject("bookmarks").getJSONObject("modules").getInt("page") : 1) : 1;
		}
		else{
			return 1;
		}
	}
	
    private String getBulkReadUrl() throws JSONException {
        return getConfig().getString("url") + "bulk/v7/" + "READ".toLowerCase();
    }
    
	@Override
	public void processSyncMode(JSONObject catalog) throws TapException {
     	Executor crmExecutor = null;
		try {
			Map<String, String> moduleGentypeMap = new HashMap<>();
			List<Future> futureList = new ArrayList<Future>();
			JSONArray modules = getAvailableModules();
			for (int i = 0; i < modules.length(); i++) {
				JSONObject moduleObj = modules.getJSONObject(i);
				String moduleName = moduleObj.optString("api_name", null);
				if(moduleName != null){
					moduleGentypeMap.put(moduleName, moduleObj.getString("generated_type"));
				}
			}
			JSONArray importModulesConfig = catalog != null ? catalog.getJSONArray("streams") : modules;
			// One thread per stream, capped by executorSize (default 5), plus one for the token
			// generator. For example, 3 streams with the default give 4 threads.
			int executorSize = Math.min(importModulesConfig.length(), getConfig().optInt("executorSize", 5)) + 1;
			crmExecutor = new Executor("CRM-IMPORT-ThreadPool-%d", executorSize);
			// The token generator is submitted before any module job and holds one thread for the
			// whole run.
			crmExecutor.submitTask(getInternalAuthTokenGenerator());
			for (int i = 0; i < importModulesConfig.length(); i++) { 
				JSONObject streamObj = importModulesConfig.getJSONObject(i);
				String moduleName = streamObj.has("stream") ? streamObj.getString("stream") : streamObj.getString("api_name"); 
				// Both picklisttracker and field_tracker count as tracker modules. A stream not in
				// the module list is neither tracker nor subform.
				boolean isTrackerModule = moduleGentypeMap.containsKey(moduleName) && (moduleGentypeMap.get(moduleName).equalsIgnoreCase("picklisttracker") || moduleGentypeMap.get(moduleName).equalsIgnoreCase("field_tracker"));
				boolean isSubform = moduleGentypeMap.containsKey(moduleName) && moduleGentypeMap.get(moduleName).equalsIgnoreCase("subform");
				String fetchCol = streamObj.optString("fetch_col", null);
				// Waits while every thread is busy, so jobs are started only when a thread is
				// free.
				while (executorSize == ((ThreadPoolExecutor) crmExecutor.executorService).getActiveCount()) { //manages if all threads are busy
					Thread.sleep(1000);
				}
				// Without a catalog the loop still runs over all modules but starts no job.
				if(catalog != null) {
					futureList.add(initiateJob(moduleName, isTrackerModule, isSubform, crmExecutor.executorService, fetchCol));
				}
				Thread.sleep(1000);
			}
			// Polls until every job has finished. get rethrows a job's failure as
			// ExecutionException, which stops the wait at the first failed job found.
			while (!futureList.isEmpty()) {
				List<Future> futureToRemove = new ArrayList<Future>();
				for (Future future : futureList) {
					if (future.isDone()) {
						futureToRemove.add(future);
						future.get(); // catching exceptions in threads
					}
				}
				if (!futureToRemove.isEmpty()) {
					futureList.removeAll(futureToRemove);
				}
			}
		}
		catch(IOException | JSONException ioe) {
			throw new TapException(TapError.CRM_API_INTERNAL_ERROR, ioe);
		}
		catch(ExecutionException | InterruptedException e) {
			Throwable cause = e.getCause();
			// A TapException raised inside a job is passed on as it is, keeping its error code.
			if(cause instanceof TapException){
				throw (TapException) cause;
			}
			throw new TapException(TapError.INTERNAL_ERROR, e);
		}
		finally {
			// The token generator is closed before the pool is shut down. shutdown does not wait
			// for running jobs.
			if(crmExecutor != null){
				getInternalAuthTokenGenerator().close();				
				crmExecutor.executorService.shutdown();
			}
		}
	}

	@Override
	public void processDiscoverMode() throws TapException {
		try {
			JSONArray modules = getAvailableModules();
			modules = isExport ? getExportSupportedModules(modules) : getImportSupportedModules(modules);
			ZSTapCalatog.ZSTapCalatogBuilder catalogBuilder = ZSTapCalatog.builder();
			for (int i = 0; i < modules.length(); i++) {
				ZSTapStream.ZSTapStreamBuilder streamBuilder = ZSTapStream.builder();
				ZSTapSchema.ZSTapSchemaBuilder crmSchemaBuilder = ZSTapSchema.builder();
				ZSTapMetaData.ZSTapMetaDataBuilder moduleMetaBuilder = ZSTapMetaData.builder();
				JSONObject module = modules.getJSONObject(i);
				if (module != null) {
					// Dots in API names become "__", and the result is used as both the stream id
					// and the schema name.
					String module_api_name = module.getString("api_name").replace(".", "__");
					boolean include_fields = Configuration.getBoolean("catalog_include_crmfields", "false");
					JSONArray fields = include_fields ? getModuleFieldsMetaDetails(module_api_name) : new JSONArray();
					// When field listing is on, modules with no fields are left out of the
					// catalog.
					if(!include_fields || fields.length() > 0){
						ZSTapPropMetaData.ZSTapPropMetaDataBuilder modulePropMetaBuilder = ZSTapPropMetaData.builder();
						modulePropMetaBuilder.database_name("crm");
						modulePropMetaBuilder.schema_name(module_api_name);
						modulePropMetaBuilder.table_key_property("id");
						modulePropMetaBuilder.replication_keys(REPLICATION_KEYS);
						modulePropMetaBuilder.inclusion(ZSTapInclusion.automatic);
						
						moduleMetaBuilder.breadcrumb(new ArrayList<>());
						moduleMetaBuilder.metadata(modulePropMetaBuilder.build());
						
						streamBuilder.metadata(moduleMetaBuilder.build());
						streamBuilder.tap_stream_id(module_api_name);
						streamBuilder.stream(module_api_name);
						
						crmSchemaBuilder.type("object");
						if(include_fields){
							for (int j = 0; j < fields.length(); j++) {
								JSONObject field = fields.getJSONObject(j);
								String field_api_name = field.getString("api_name");
								ZSTapProperty.ZSTapPropertyBuilder  fieldPropertyBuilder = ZSTapProperty.builder();
								// Fields without json_type are typed as string.
								fieldPropertyBuilder.type(field.has("json_type") ? field.getString("json_type") : "string");
								fieldPropertyBuilder.name(field_api_name);
								crmSchemaBuilder.property(fieldPropertyBuilder.build());
								
								ZSTapPropMetaData.ZSTapPropMetaDataBuilder fieldPropMetaBuilder = ZSTapPropMetaData.builder();
								fieldPropMetaBuilder.inclusion(unsupportedFields.contains(field_api_name) ? ZSTapInclusion.unsupported : ZSTapInclusion.available);
								
								ZSTapMetaData.ZSTapMetaDataBuilder fieldMetaBuilder = ZSTapMetaData.builder();
								fieldMetaBuilder.breadcrumb(field_api_name);
								fieldMetaBuilder.metadata(fieldPropMetaBuilder.build());
								
								streamBuilder.metadata(fieldMetaBuilder.build());
							}
						}
						streamBuilder.schema(crmSchemaBuilder.build());
						catalogBuilder.stream(streamBuilder.build());
					}
				}
			}
			DPIOUtil.writeData(catalogBuilder.build().toJSON().toString());
		} catch (IOException | JSONException e) {
			throw new TapException(TapError.APP_API_INTERNAL_CATLOG_ERROR, e);
		}
	}
	/**
	 * Fetches import supported modules from all availableModules in user CRM account
	 * @param modules
	 * @return modules which support import
	 * @throws JSONException
	 */
	private JSONArray getImportSupportedModules(JSONArray modules) throws JSONException {
		JSONArray supportedModules = new JSONArray();
		for (int i = 0; i < modules.length(); i++) {
			JSONObject module = modules.getJSONObject(i);
			boolean isSubForm = module.getString("generated_type").equalsIgnoreCase("subform");
			boolean isCustomModule = module.getString("generated_type").equalsIgnoreCase("custom");
			boolean isLinkingModule = module.getString("generated_type").equalsIgnoreCase("linking");
			boolean isTrackerModule = module.getString("generated_type").equalsIgnoreCase("field_tracker");
			// viewable is read only when api_supported is true, and it must then be present.
			boolean isAPISupportedForThisUser = module.has("api_supported") && module.getBoolean("api_supported") && module.getBoolean("viewable");
			boolean isSupportedModule = getSupportedModulesList(false).contains(module.getString("api_name"));
			if (isAPISupportedForThisUser && (isTrackerModule || isCustomModule || isSubForm || isLinkingModule || isSupportedModule)) {
				supportedModules.put(module);
			}
		}
		return supportedModules;
	}

	/**
	 * Fetches export supported modules from all availableModules in user CRM account
	 * @param modules
	 * @return modules which support export
	 * @throws JSONException
	 */
	private JSONArray getExportSupportedModules(JSONArray modules) throws JSONException {
		JSONArray supportedModules = new JSONArray();
		for (int i = 0; i < modules.length(); i++) {
			JSONObject module = modules.getJSONObject(i);
			boolean isSubForm = module.getString("generated_type").equalsIgnoreCase("subform");
			boolean isCustomModule = module.getString("generated_type").equalsIgnoreCase("custom");
			boolean isAPISupportedForThisUser = module.has("api_supported") && module.getBoolean("api_supported") && module.getBoolean("viewable");
			// export_supported defaults to true when absent. Export, unlike import, does not take
			// tracker or linking modules by type alone.
			boolean isExportSupportedModule = module.optBoolean("export_supported",true);
			boolean isSupportedModule = getSupportedModulesList(true).contains(module.getString("api_name")); 
			if (isAPISupportedForThisUser && (isCustomModule || isSubForm || isSupportedModule) && isExportSupportedModule) {
				supportedModules.put(module);
			}
		}
		return supportedModules;
	}
	
	/**
	 * Retrieves the supported modules for import or export from configuration
	 * @param isExport
	 * @return
	 */
	private List<String> getSupportedModulesList(boolean isExport) {
		List<String> supportedModules = new ArrayList<>();
		// The list is read from configuration on every call. Entries are split on commas and not
		// trimmed.
		String supportedModulesString =  Configuration.getString("crm." + (isExport ? "export" : "import") +".supported.modules", null);
		if(supportedModulesString != null) {
			supportedModules.addAll(Arrays.asList(supportedModulesString.split(",")));
		}
		return supportedModules;
	}
	
	/**
	 * Checks whether the condition => rowBatch is less than the fetchedRecords is satisfied or not
	 * @param rowBatch
	 * @param fetchedRecords
	 */
	@Override
	public boolean isRowBatchViolated(long rowBatch, long fetchedRecords) {
		// -1 disables the limit. A count equal to the batch does not violate it.
		return (rowBatch != -1 && (rowBatch < fetchedRecords));
	}
	
	/*
	 * Returns total count of readed records
	 */
	private long getCountOfReadedRecords(JSONObject jobStatus) throws JSONException {
		long countOfRecordsPerPage = jobStatus.getJSONObject("result").getLong("per_page");
		// Cumulative rows read up to and including this page. On page 1 (or 0) it is just the
		// page's count. Otherwise it is per_page * (page - 1) + count. For example, with per_page
		// 200000, page 3 and count 500, the result is 400500.
		return jobStatus.getJSONObject("result").getInt("page") <= 1 ? jobStatus.getJSONObject("result").getLong("count") : (countOfRecordsPerPage * (jobStatus.getJSONObject("result").getLong("page") - 1)) + jobStatus.getJSONObject("result").getLong("count");
	}
	/**
	 * Returns JSONArray of additional CRM modules to be added to catalog
	 * @return
	 * @throws JSONException
	 */
	private JSONArray getAdditionalModules() throws JSONException{
		// The configured value must be a JSON array of module objects. They are appended after the
		// modules returned by the API.
		String modulesString = Configuration.getString("addtion_crm_modules", null);
		if(modulesString != null) {
			return new JSONArray(modulesString);
		}
		return new JSONArray();
	}
	
	public static void main(String[] args) throws Exception{
		try
		{
			new ZohoCRM(args).invoke();
			// Exit code 0 on success and 1 on a TapException. Other exceptions propagate out of
			// main.
			System.exit(0);
		}
		catch(TapException e)
		{
			DPIOUtil.logError("ERROR : Code : " + e.getTapError().getErrorCode() + " Message : " + e.getMessage() + " Args : " + e.getMeta() + " Throwable : " + (e.getThrowable() != null ? e.getThrowable().toString() : null));
			System.exit(1);
		}
    	
    }
}
