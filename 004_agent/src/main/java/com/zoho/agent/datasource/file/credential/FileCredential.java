package com.zoho.agent.datasource.file.credential;

import com.zoho.agent.credential.DataSourceCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;

import java.util.Map;

/**
 * Credential of a local file source.
 */
public class FileCredential extends DataSourceCredential {

	public FileCredential() {
		super(ZROPDSConstants.CredType.FileCredential);
	}

	public FileCredential(Map<String, String> credMap) {
		super(credMap);
	}

	public void setMaxSampleFetchSize(int lines) {
		credMap.put("MAXSAMPLEFETCHSIZE", String.valueOf(lines));
	}

	/** Lines read for a sample; -1 (whole file) when not set. */
	public int getMaxSampleFetchSize() {
		String size = credMap.get("MAXSAMPLEFETCHSIZE");
		return size == null ? -1 : Integer.parseInt(size.trim());
	}
}
