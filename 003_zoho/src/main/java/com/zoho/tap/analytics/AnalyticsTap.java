/*
 * Command-line tap for Zoho Analytics. The constructor validates the config and caches the token
 * and server URL, and main exits with 0 after invoke returns or 1 on a TapException. Sync mode
 * resolves the selected streams, starts one AnalyticsImporter per stream on a pool of daemon
 * threads, and polls their state fields once a second until all have finished. It then fails the
 * run if any of them failed. Discover mode hands off to DiscoverAnalyticsSchema.
 */
package com.zoho.tap.analytics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.config.DPIOUtil;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.AbstractTap;
import com.zoho.tap.InvocationMode;
import com.zoho.tap.analytics.util.DiscoverAnalyticsSchema;
import com.zoho.tap.util.TapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics integration Tap.
 * 
 * 
 */
public class AnalyticsTap extends AbstractTap {
	/**
	 * Both values are read from the config in initialize.
	 */
	private String accessToken;
	private String serverURL;
	
	/**
	 * Handed to every importer, which each add their bookmark and write the whole object out.
	 */
	JSONObject stateJson = new JSONObject();
	
	public JSONObject getStateJson() {
		return stateJson;
	}

	/**
	 * Validation runs first, so initialize only reads keys that are already known to exist.
	 */
	public AnalyticsTap(String[] input) throws TapException, JSONException {
		super(input);
		validateAnalyticsConfig();
		initialize();
	}

	/**
	 * Requires server_url, account_id and accessToken. In DISCOVER mode with a discovery_level
	 * set, the value must exactly match the resolved level's string form, and the WORKSPACE level
	 * also needs a non-empty workspace.
	 */
	private void validateAnalyticsConfig() throws TapException, JSONException{
		if (!getConfig().has("server_url")) {
			throw new TapException(TapError.INVALID_CONFIG_PASSED);
		} else if (!getConfig().has("account_id")) {
			throw new TapException(TapError.INVALID_CONFIG_PASSED);
		} else if (!getConfig().has("accessToken")) {
			throw new TapException(TapError.INVALID_CONFIG_PASSED);
		}
		else if(InvocationMode.DISCOVER.equals(getInvocationMode()) && getConfig().has("discovery_level")){
			
			DiscoverAnalyticsSchema.DiscoveryLevel discoveryLevel = DiscoverAnalyticsSchema.DiscoveryLevel.getDiscoverLevel(getConfig().getString("discovery_level"));
			
			if(!discoveryLevel.toString().equals(getConfig().getString("discovery_level"))){
				throw new TapException(TapError.INVALID_CONFIG_PASSED);
			}
			
			if(discoveryLevel.equals(DiscoverAnalyticsSchema.DiscoveryLevel.WORKSPACE)) {
				
				String workspace = getConfig().optString("workspace");
				
				if(workspace.isEmpty()) {
					throw new TapException(TapError.INVALID_CONFIG_PASSED);
				}
			}
		}
		
		// Always overwrites any configured value; the importers put it in the export URL as
		// ZOHO_API_VERSION.
		getConfig().put("api_version", "1.0");
	}
	
	/**
	 *  To initialize the required properties
	 */
	public void initialize() throws TapException{
		try {
			this.accessToken = getConfig().getString("accessToken");
			this.serverURL	=	getConfig().getString("server_url");
		}
		catch (JSONException e) {
			throw new TapException(TapError.INVALID_ANALYTICS_TAP_CONFIG, e);
		}
	}

	@Override
	public void processSyncMode(JSONObject catalog) throws TapException {
		JSONObject selectedStreams = null;
		
		try {
			// Only the first stream decides the path; an empty streams array throws JSONException,
			// which is reported as ANALYTICS_CATALOG_ERROR.
			if(catalog.getJSONArray("streams").getJSONObject(0).has("table_name")) {
				selectedStreams	=	preProcessCatalog(catalog);
			}
			else {
				selectedStreams			= TapUtil.getSelectedStreams(catalog); // No i18n
			}
		}
		catch (JSONException e) {
			throw new TapException(TapError.ANALYTICS_CATALOG_ERROR, e);
		}

		// Daemon threads do not keep the JVM alive after main exits.
		ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("Analytics-Importer-%d").setDaemon(true).build();

		// The pool size comes from this key as spelled, and is 1 when unset, so streams are
		// exported one at a time by default.
		ExecutorService analyticsExecutorService = Executors.newFixedThreadPool(getConfig().optInt("analytics_import_threrad_count", 1), namedThreadFactory);

		// Keys are stream names, or table names when the catalog went through preProcessCatalog.
		Iterator keys = selectedStreams.keys();

		List<AnalyticsImporter> importStates = new ArrayList<>();

		while (keys.hasNext()) {

			String streamName = String.valueOf(keys.next());
			
			AnalyticsImporter analyticsImporter	=	null;
			
			try {

				analyticsImporter = new AnalyticsImporter(this, getConfig(), selectedStreams.getJSONObject(streamName));
			}
			catch (JSONException e) {
				throw new TapException(TapError.INTERNAL_ERROR, e);
			}

			importStates.add(analyticsImporter);

			DPIOUtil.executeRunnable(analyticsExecutorService, analyticsImporter);
		}

		int completedImportStates					=	0;
		boolean isFailure							=	false;
		
		// Poll until every importer has finished with success or failure
		do {

			// Recounted from zero on each pass.
			completedImportStates	=	0;

			for(AnalyticsImporter importer : importStates) {

				if(AnalyticsImporter.ImportState.SUCCESS.equals(importer.state) || AnalyticsImporter.ImportState.FAILURE.equals(importer.state)) {
					completedImportStates++;
					// Once set, the flag stays true.
					if(AnalyticsImporter.ImportState.FAILURE.equals(importer.state) && !isFailure){
						isFailure = true;
					}
				}
			}

			// Sleeps only while some importer is unfinished, so the loop ends right after the
			// final count.
			if(completedImportStates != importStates.size()) {

				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {     
					// An interruption is swallowed and polling continues.
					System.currentTimeMillis();
				}
			}

		} while(completedImportStates != importStates.size());
		
		// Every importer has finished by this point, so this only stops the idle pool threads.
		analyticsExecutorService.shutdownNow();
		
		if(isFailure) {
			// One generic error is thrown however many streams failed; the importers have already
			// logged the details.
			throw new TapException(TapError.ANALYTICS_IMPORT_REQUEST_ERROR);
		}
	}

	@Override
	public void processDiscoverMode() throws TapException {
		DiscoverAnalyticsSchema discoverSchema = new DiscoverAnalyticsSchema(this, getConfig());
		discoverSchema.emitSchema();
	}

	@Override
	public boolean isRowBatchViolated(long rowBatch, long fetchedRecords) {
		return false;
	}

	public String getAccessToken() {
		return accessToken;
	}
	
	public String getServerURL() {
		return serverURL;
	}

	public static void main(String[] args) throws Exception  {
		try {
			new AnalyticsTap(args).invoke();
			System.exit(0);
		}
		catch (TapException e) {
			DPIOUtil.logError("ERROR : Code : "+e.getTapError().getErrorCode()+" Message : "+e.getMessage()+" Args : "+e.getMeta()+" Throwable : "+(e.getThrowable()!=null?e.getThrowable().toString():null)); //No I18N
			System.exit(1);
		}
	}
	
	/**
	 * This method performs validation of streams available in catalog table_names
	 * 
	 * @param catalog
	 * @return {@link JSONObject}
	 * @throws TapException
	 */
	private  JSONObject preProcessCatalog(JSONObject catalog) throws TapException {
		
		// Writes the first stream's workspace and account into the config from getConfig,
		// discovers that workspace's schema, and maps each requested table_name to its discovered
		// stream. For example, a request for "Sales" with no discovered stream of that name fails
		// with ANALYTICS_INVALID_RESOURCE_ERROR, carrying the workspace and "Sales" in its meta.
		try {
			JSONObject toReturn	=	new JSONObject();
		
			JSONArray streams	=	catalog.getJSONArray("streams");

			JSONObject modifiedConfig	=	getConfig();
			modifiedConfig.put("discovery_level", DiscoverAnalyticsSchema.DiscoveryLevel.WORKSPACE.name());
			modifiedConfig.put("workspace", streams.getJSONObject(0).getString("workspace"));
			modifiedConfig.put("account_id", streams.getJSONObject(0).getString("account_id"));
			
			JSONObject schema			=	new DiscoverAnalyticsSchema(this, modifiedConfig).getSchema();
			Map<String,JSONObject> availableStreams	=	new HashMap<>();
			
			for(int i=0; i<schema.getJSONArray("streams").length(); i++) {
				
				JSONObject stream	=	schema.getJSONArray("streams").getJSONObject(i);
				
				String streamName	=	stream.getString("stream");
				
				availableStreams.put(streamName, stream);
			}
			
			// The result is keyed by table_name, so duplicate names collapse into one entry.
			for(int i=0;i<streams.length(); i++) {
				
				String streamName	=	streams.getJSONObject(i).getString("table_name");
				
				if(!availableStreams.containsKey(streamName)) {
					
					JSONObject meta	=	new JSONObject();
					meta.put("workspace", streams.getJSONObject(i).getString("workspace"));
					meta.put("table_name", streamName);
					
					throw new TapException(TapError.ANALYTICS_INVALID_RESOURCE_ERROR, meta);
				}
				
				toReturn.put(streamName, availableStreams.get(streamName));
			}
			
			return toReturn;
		}
		catch (TapException e) {
			throw e;
		}
		catch (JSONException e) {
			throw new TapException(TapError.ANALYTICS_PRE_PROCESS_CATALOG_ERROR, e);
		}
	}
}
