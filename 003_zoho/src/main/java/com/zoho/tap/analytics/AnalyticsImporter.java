/*
 * Runs the export of one stream on a worker thread. It marks itself in progress and emits a state
 * message naming the stream as currently syncing. It then builds a CSV export URL from the config
 * and catalog entry, downloads the file with the tap's access token and emits its rows, then emits
 * state again with currently_syncing cleared. The tap's polling loop reads the state field and
 * waits until it becomes SUCCESS or FAILURE. The state JSON comes from the tap and is the same
 * object for every importer, so each emission writes all bookmarks gathered so far.
 */
package com.zoho.tap.analytics;

import com.google.common.net.UrlEscapers;
import com.zoho.config.DPIOUtil;
import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.util.StdOutUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports a table from the zoho analytics as csv to the disk and emits its records
 * 
 *
 */
public class AnalyticsImporter implements Runnable {

	/**
	 * CONFIGURED is set at construction and IN_PROGRESS when run starts; only SUCCESS and FAILURE
	 * end the tap's wait loop.
	 */
	public enum ImportState {
	    SUCCESS, FAILURE, IN_PROGRESS, CONFIGURED
	}
	JSONObject config;
	JSONObject streamCatalog;
	String streamName;
	AnalyticsTap analyticsTap;
	/**
	 * Read by AnalyticsTap's polling loop; run always ends by setting it to SUCCESS or FAILURE in
	 * its finally block.
	 */
	ImportState state;

	/**
	 * A catalog entry without a "stream" key fails with INVALID_ANALYTICS_STREAM_NAME, so no
	 * importer is created for it.
	 */
	AnalyticsImporter(AnalyticsTap analyticsTap, JSONObject config, JSONObject streamCatalog) throws TapException {
		this.config			=	config;
		this.streamCatalog	=	streamCatalog;
		this.state			=	ImportState.CONFIGURED;
		this.analyticsTap	=	analyticsTap;

		try {
			this.streamName		=	streamCatalog.getString("stream");
		}
		catch (JSONException e) {
			throw new TapException(TapError.INVALID_ANALYTICS_STREAM_NAME, e);
		}
	}

	@Override
	public void run() {
		// Starts as FAILURE so that any exception leaves the finally block recording failure; only
		// reaching the end of the try block sets SUCCESS.
		ImportState importState = ImportState.FAILURE;
		String fileDownloadPath	=	null;
		try {

			this.state = ImportState.IN_PROGRESS;
			
			// Adds a FULL_TABLE bookmark for this stream if it has none and names it as
			// currently_syncing.
			updateAndEmitStateJson(analyticsTap, streamName);

			String importUrl = getImportUrl();

			// Read timeout in milliseconds, 7000 when unset.
			int timeout = config.optInt("zs.connection.read.timeout", 7000);

			// Stays -1 when unset and is passed on to emission unchanged.
			long rowbatch = config.optLong("rowbatch", -1L);

			fileDownloadPath =	AnalyticsServerUtil.downloadFileFromServer(importUrl, "GET", analyticsTap.getAccessToken(), timeout);
			
			ZStorage zStorage	=	ZStorageFactory.getStorageObject(fileDownloadPath, null);
				
			try {
				// org.json's put returns the same object, so the catalog entry itself gains
				// "extension": ".csv" before it is handed to emission.
				StdOutUtil.emitRecords(streamName, zStorage, null, null, streamCatalog.put("extension", ".csv"), null, rowbatch);
			}
			catch (Exception e) {
				this.state			=	ImportState.FAILURE;
				throw new TapException(TapError.STDOUT_EMISSION_ERROR, e);
			}

			// A null name writes JSONObject.NULL to currently_syncing and leaves the bookmarks
			// untouched.
			updateAndEmitStateJson(analyticsTap, null);

			importState = ImportState.SUCCESS;
		}
		catch (TapException e) {
			// Errors are only logged here; the tap learns of the failure solely through the state
			// field.
			DPIOUtil.logError("ERROR : Code : " + e.getTapError().getErrorCode() + " Message : " + e.getMessage() + " Args : " + e.getMeta());
		}
		catch (Throwable e) {
			DPIOUtil.logError("ERROR : ClassName : " + e.getClass().getSimpleName() + " Message : " + e.getMessage());
		}
		finally {
			this.state = importState;

			try {
				// Null when the download itself failed, so there is no file to delete.
				if( fileDownloadPath != null) {
					removeFilesAfterCompletion(fileDownloadPath);
				}
			}
			catch (Exception e) {
				DPIOUtil.logError(e);
			}
		}
	}

	/**
	 * Builds
	 * "<server>/api/<account>/<workspace>/<table>?ZOHO_ACTION=EXPORT&ZOHO_OUTPUT_FORMAT=CSV&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&".
	 * Account and workspace are path-segment escaped; the table name is percent-encoded with spaces as %20.
	 */
	private String getImportUrl() throws TapException {

		// A missing account_id, api_version or workspace becomes ANALYTICS_IMPORT_REQUEST_ERROR;
		// an account id such as "a b" is escaped to "a%20b".
		try {

			String accountId	=	config.getString("account_id");

			String accId		=	UrlEscapers.urlPathSegmentEscaper().escape(accountId);

			String apiVersion	=	config.getString("api_version");

			String workSpaceName = UrlEscapers.urlPathSegmentEscaper().escape(config.getString("workspace"));

			String fileName		= getImportFileName();

			StringBuilder uploadURL		= new StringBuilder(analyticsTap.getServerURL());

			uploadURL.append("/").append("api/").append(accId);			//No i18n
			uploadURL.append("/").append(workSpaceName);	//No i18n
			uploadURL.append("/").append(fileName).append("?");					//No i18n
			uploadURL.append("ZOHO_ACTION").append("=").append("EXPORT").append("&");				//No i18n
			uploadURL.append("ZOHO_OUTPUT_FORMAT").append("=").append("CSV").append("&");				//No i18n
			uploadURL.append("ZOHO_ERROR_FORMAT").append("=").append("JSON").append("&");		//No i18n
			// The query string ends with a trailing "&" after the last parameter.
			uploadURL.append("ZOHO_API_VERSION").append("=").append(apiVersion).append("&");			//No i18n

			return uploadURL.toString();
		}
		catch (JSONException e) {
			throw new TapException(TapError.ANALYTICS_IMPORT_REQUEST_ERROR, e);
		}
	}
	
	/**
	 * This method returns the table name as the import filename
	 * 
	 * @return {@link String}
	 * @throws TapException
	 */
	public String getImportFileName() throws TapException {

		try {
			// URLEncoder uses form encoding, so the "+" it produces for a space is replaced with "%20"
			// ("My Table" becomes "My%20Table"). A literal "+" is already encoded as "%2B".
			return URLEncoder.encode(streamCatalog.getString("table_name"), "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e) {
			throw new TapException(TapError.ENCODING_TYPE_NOT_SUPPORTED, e);
		}
		catch (JSONException e) {
			// The JSON cause is not attached to this error.
			throw new TapException(TapError.ANALYTICS_CATALOG_ERROR);
		}
	}

	/**
	 * Resolves the path to storage again and deletes only what still exists.
	 */
	private void removeFilesAfterCompletion(String fileDownloadPath) {
		ZStorage zStorage = ZStorageFactory.getStorageObject(fileDownloadPath, null);

		if (zStorage.isExists()) {
			zStorage.delete();
		}

	}
	
	private void updateAndEmitStateJson(AnalyticsTap analyticsTap, String streamName) {
		
		try {
			JSONObject state = analyticsTap.getStateJson();
			
			// An empty object means this is the first emission from any importer, so it is given
			// empty bookmarks and type "STATE".
			if(state.length()== 0) {
				
				state.put("bookmarks", new JSONObject());
				state.put("type", "STATE".toUpperCase());
			}
			// An existing bookmark for the stream is kept, so the second call for a stream does
			// not reset it.
			if(streamName!=null && !state.getJSONObject("bookmarks").has(streamName)) {
				
				JSONObject streamState = new JSONObject();
				streamState.put("replication-method", "FULL_TABLE");
				
				state.getJSONObject("bookmarks").put(streamName, streamState); // No i18n
			}
			
			state.put("currently_syncing", streamName != null ? streamName : JSONObject.NULL);
			DPIOUtil.writeData(state);
			
		} catch (JSONException e) {
			// JSON failures are only logged, and the import goes on.
			TapException ex = new TapException(TapError.STATE_JSON_CONSTRICTION_ERROR, e);
			DPIOUtil.logError("ERROR : Code : "+ex.getTapError().getErrorCode()+" Message : "+e.getMessage()+" Args : "+ex.getMeta()); //No I18N
			
		}
		
	}

}
