/*
 * Base for uploaders that send results to Dataprep. The constructor reads portal, ZUID, server URL
 * and audit id from the target config once. Subclasses then call uploadFile, which stores a stream
 * and uploads it to get an upload id, and pass that id to addAuditResult, which links it to the
 * audit id under a numeric type.
 */
package com.zoho.target.util.resultuploader;

import com.zoho.dataprep.client.DataprepClient;
import com.zoho.exception.TargetError;
import com.zoho.exception.TargetException;
import com.zoho.taptarget.storage.ZDTTStorage;
import com.zoho.taptarget.storage.ZDTTStorageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DPUploader extends AbstractResultUploader {
	private String portal, zuid, server_url;
	private long dsExportAuditId;

	/**
	 * Each read goes through getTargetConfig, so the values come from whatever config it returns.
	 * A missing key stops the reads at that point, leaving that field and every later one null or
	 * 0.
	 */
	public DPUploader(JSONObject config) {
		super(config);
		try {
			this.portal = getTargetConfig().getString("portal");
			this.zuid = getTargetConfig().getString("ZUID");
			this.server_url = getTargetConfig().getString("server_url");
			this.dsExportAuditId = getTargetConfig().getLong("datasetexportaudit");
		} catch (JSONException e) {

		}

	}

	public String uploadFile(String filePath, String accessToken, InputStream inputStream)
			throws TargetException, IOException {
		// The whole stream is written to storage under the base path plus filePath before the
		// upload. An IOException while copying escapes unwrapped; any upload failure becomes
		// CATALOG_FILE_UPLOAD_ERROR.
		ZDTTStorage zdttStorage = ZDTTStorageUtil.getZDTTStorage();
		zdttStorage.setPath(zdttStorage.getStorageBasePath() + filePath);
		try (OutputStream storageOutputStream = zdttStorage.getOutputStream()) {
			IOUtils.copy(inputStream, storageOutputStream);
		}
		try {
			String uploadId = DataprepClient.getDataprepClient(getPortal(), accessToken, getServer_url(), getZuid())
					.uploadFile(zdttStorage, false, null, null);
			return uploadId;
		} catch (Exception e) {
			throw new TargetException(TargetError.CATALOG_FILE_UPLOAD_ERROR, e);
		}
	}
	public void addAuditResult(String accessToken, String uploadId, int type) throws TargetException {
		DataprepClient.getDataprepClient(getPortal(), accessToken, getServer_url(), getZuid()).addDSExportAuditResult(
				uploadId, getDsExportAuditId(), type);
	}

	public String getPortal() {
		return portal;
	}

	public String getZuid() {
		return zuid;
	}

	public String getServer_url() {
		return server_url;
	}

	public long getDsExportAuditId() {
		return dsExportAuditId;
	}

	/** A CSV cell in double quotes, with each inner double quote doubled. */
	protected static String quote(String value) {
		return '\"' + value.replace("\"", "\"\"") + '\"';
	}

}
