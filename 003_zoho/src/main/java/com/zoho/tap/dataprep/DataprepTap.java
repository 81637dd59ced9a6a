/*
 * Runs the Dataprep tap in discover or sync mode, using portal, token, server URL and ZUID read
 * from the tap config. Discover mode hands schema output to a DiscoverDataPrepSchema built in the
 * constructor. Sync mode looks up each catalog stream's dataset export audit, downloads its files
 * through the Dataprep client, and passes them to ZDTapStream for a normal export or to
 * ZDRTapStream for a rollback, which writes the records. Each downloaded file is deleted from
 * storage after its stream is emitted, and anything still held when an error escapes is deleted in
 * the finally block.
 */
package com.zoho.tap.dataprep;

import com.zoho.config.DPIOUtil;
import com.zoho.dataprep.client.DataprepClient;
import com.zoho.dpaas.storage.ZStorage;
import com.zoho.dpaas.storage.ZStorageFactory;
import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.AbstractTap;
import com.zoho.tap.InvocationMode;
import com.zoho.tap.dataprep.util.DiscoverDataPrepSchema;
import com.zoho.tap.util.FileType;
import com.zoho.tap.util.TapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataprepTap extends AbstractTap {
	
	private String portalName;
	private String accessToken;
	private DiscoverDataPrepSchema discoverDataPrepSchema;
	private String serverURL;

	private String zuid;

	/**
	 * "portal" is required: a missing key raises JSONException, which becomes
	 * INVALID_CONFIG_PASSED. The other settings are read with optString and do not fail when
	 * absent.
	 */
	public DataprepTap(String[] args) throws TapException, JSONException {
		super(args);
		try {
			portalName = getConfig().getString("portal");
			accessToken = getConfig().optString("accessToken");
			serverURL = getConfig().optString("server_url");
			zuid = getConfig().optString("ZUID");
			// The schema helper is built only in DISCOVER mode, and processDiscoverMode depends on
			// it being present.
			if (InvocationMode.DISCOVER == getInvocationMode()) {
				discoverDataPrepSchema = new DiscoverDataPrepSchema(this,getConfig());
			}
		} catch (JSONException e) {
			throw new TapException(TapError.INVALID_CONFIG_PASSED);
		}

	}

	/**
	 * The path variables live outside the loop so the finally block can delete whatever the
	 * current stream downloaded before a failure.
	 */
	@SuppressWarnings("resource")
	@Override
	public void processSyncMode(JSONObject catalog) throws TapException {
		String dataFilePath = null;
		String columnModeFilePath = null;
		String deletedDataFilePath = null;
		
		String updatedResultFilePath = null;
		String deletedResultFilePath = null;
		String insertedResultFilePath = null;
		try {

			JSONArray streams = catalog.getJSONArray("streams");
			for(int i=0;i<streams.length();i++) {
			// Each stream entry must carry a numeric "datasetexportaudit" id and a "stream" name.
			// A missing key surfaces as FIELD_NOT_FOUND_EXCEPTION.
			Long dsExportAuditId = streams.getJSONObject(i).getLong("datasetexportaudit");
			String streamName = streams.getJSONObject(i).getString("stream");
			// The rollback flag is read from the top-level catalog, so it applies to every stream
			// in the loop.
			boolean isRollback = catalog.optBoolean("rollback");
			JSONObject datasetExportAudit = getDataprepClient().getDatasetExportAuditBean(dsExportAuditId);
			JSONObject inputData = new JSONObject().put("entity", "dsauditstatefile").put("portalname", getPortalName())
					.put("entity_id", getDsAuditStateFileId(datasetExportAudit));

			if (isRollback) {
				// A rollback addresses the export audit record itself rather than its state file.
				// Each getPath call overwrites "fileType" on this same object before downloading.
				inputData = new JSONObject().put("entity", "datasetexportaudit").put("portalname", getPortalName()).put("entity_id",datasetExportAudit.getLong("id"));
					updatedResultFilePath = getPath(inputData, "updatedCRPath");
					deletedResultFilePath = getPath(inputData, "delERmPath");
					insertedResultFilePath = getPath(inputData, "insertedCRPath");
					// A rollback needs either a deleted-records file or an updated-records file
					// with a CSV extension. Otherwise FILE_FORMAT_NOTSUPPORTED is thrown.
					if(deletedResultFilePath ==null && (updatedResultFilePath ==null || !FileType.CSV
							.equals(FileType.getFileTypeForExtension(TapUtil.getFileExtension(updatedResultFilePath))))) {
						throw new TapException(TapError.FILE_FORMAT_NOTSUPPORTED);
					}
					ZDRTapStream zdrTapStream = new ZDRTapStream(updatedResultFilePath, deletedResultFilePath, insertedResultFilePath,streamName);
					// Delete-only mode is chosen when only the deleted-records file exists. If
					// both the deleted and updated files exist, the full emit runs.
					zdrTapStream.emitStream(deletedResultFilePath != null && updatedResultFilePath ==null);
					removeFiles(updatedResultFilePath, deletedResultFilePath, insertedResultFilePath);
					// Clearing the paths keeps the finally block from deleting files that were
					// already removed.
					updatedResultFilePath = deletedResultFilePath = insertedResultFilePath = null;
				} else {

				// The same inputData is reused, and each put replaces "fileType", so the three
				// downloads ask for data, columnModel and drPath in turn.
				dataFilePath = getDataprepClient().downloadFile(inputData.put("fileType", "data"));
				columnModeFilePath = getDataprepClient().downloadFile(inputData.put("fileType", "columnModel"));
				deletedDataFilePath = null;
				try {
					deletedDataFilePath = getDataprepClient().downloadFile(inputData.put("fileType", "drPath"));

				} catch (Exception ignored) {
					// the deleted records file is optional
				}
				// The CSV check runs after the downloads, so a rejected file is still non-null and
				// gets cleaned up in finally.
				if (!FileType.CSV.equals(FileType.getFileTypeForExtension(TapUtil.getFileExtension(dataFilePath)))) {
					throw new TapException(TapError.FILE_FORMAT_NOTSUPPORTED);
				}
				ZDTapStream zdTapStream = new ZDTapStream(dataFilePath, columnModeFilePath, deletedDataFilePath,streamName);
				zdTapStream.emitStream();
				removeFiles(dataFilePath, columnModeFilePath, deletedDataFilePath);
				dataFilePath = columnModeFilePath = deletedDataFilePath = null;
			}
			}

		} catch (JSONException e) {
			throw new TapException(TapError.FIELD_NOT_FOUND_EXCEPTION, e);
		} finally {
			// Data and column model files go through removeFilesAfterCompletion inside one try.
			// The remaining paths go through removeFiles, which skips nulls and logs failures.
			try {
				if (dataFilePath != null) {
					removeFilesAfterCompletion(dataFilePath);
				}
				if (columnModeFilePath != null) {
					removeFilesAfterCompletion(columnModeFilePath);
				}
			}catch (Exception e){
				DPIOUtil.logError(e);
			}
			removeFiles(deletedDataFilePath, updatedResultFilePath, deletedResultFilePath, insertedResultFilePath);
		}
	}

	/**
	 * Returns null for any download failure, which makes each rollback file optional to the
	 * caller.
	 */
	private String getPath(JSONObject inputData, String path) {
		try {
			return getDataprepClient().downloadFile(inputData.put("fileType", path));
		}catch (Exception e){
			return null;
		}
	}

	@Override
	public void processDiscoverMode() throws TapException {
		discoverDataPrepSchema.emitSchema();
	}

	@Override
	public boolean isRowBatchViolated(long rowBatch, long fetchedRecords) {
		// Row batch limits are never reported as violated for this tap.
		return false;
	}

	/**
	 * Exits with status 0 after a successful run. A TapException is logged with its code, message,
	 * meta and cause, and the process exits with status 1.
	 */
	public static void main(String[] args) {
		try {
			DataprepTap dataprepTap = new DataprepTap(args);
			dataprepTap.invoke();
			System.exit(0);
		} catch (TapException e) {
			DPIOUtil.logError("ERROR : " + "Code : "+e.getTapError().getErrorCode()+" Message : "+e.getMessage()+" Args : "+e.getMeta()+" Throwable : "+(e.getThrowable()!=null?e.getThrowable().toString():null));
			System.exit(1);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The state file id is stored as a string inside the audit's "dsauditstatefile" object and
	 * parsed to a long. A missing field becomes FIELD_NOT_FOUND_EXCEPTION.
	 */
	private long getDsAuditStateFileId(JSONObject datasetExportAudit) throws TapException {
		try {
			return Long.parseLong(datasetExportAudit.getJSONObject("dsauditstatefile").getString("id"));
		} catch (JSONException e) {
			throw new TapException(TapError.FIELD_NOT_FOUND_EXCEPTION, e);
		}
	}

	private void removeFilesAfterCompletion(String path)  {
		ZStorage zStorage = ZStorageFactory.getStorageObject(path,null);
		zStorage.delete();
	}

	/**
	 * Null paths are skipped, and a failed delete is logged so the remaining paths are still
	 * attempted.
	 */
	private void removeFiles(String... paths) {
		for (String path : paths) {
			if (path != null) {
				try {
					removeFilesAfterCompletion(path);
				} catch (Exception e) {
					DPIOUtil.logError(e);
				}
			}
		}
	}

	/**
	 * Requests a client from DataprepClient on every call, using the stored portal, token, server
	 * URL and ZUID.
	 */
	private DataprepClient getDataprepClient() {
		return DataprepClient.getDataprepClient(getPortalName(), getAccessToken(), getServerURL(),zuid);
	}

	public String getPortalName() {
		return portalName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getServerURL() {
		return serverURL;
	}
	public String getZuid() {
		return zuid;
	}
}
