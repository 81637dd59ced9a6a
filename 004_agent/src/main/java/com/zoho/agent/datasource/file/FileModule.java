/*
 * Wraps the JSON description of one file module and reads its id, target table, path, fetch limit
 * and import settings from fixed keys. getFileImportParams gathers the options prefixed with
 * ZOHO_, together with three translated keys, into a flat string map.
 */
package com.zoho.agent.datasource.file;

import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileModule {
	public enum ModuleType {
		CSV
	}
	
	private static final String ZOHO = "ZOHO_";
	
	public JSONObject jsonObject;

	public FileModule(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	/**
	 * Writes MODTYPE into the caller's params and keeps that same object rather than a copy.
	 */
	public FileModule(ModuleType moduleType, JSONObject params) throws Exception {
		params.put("MODTYPE", moduleType);
		this.jsonObject = params;
	}
	
	public Long getModuleId() throws Exception {
		return this.jsonObject.getLong("OBJID");
	}
	
	public String getTableNameInReports() {
		try {
			return this.jsonObject.getString("REPORTSTABLENAME");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	
	public String getFilePath() {
		try {
			return this.jsonObject.getString("FILEPATH");
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}
	
	/**
	 * A missing key is logged and gives 0, but a value that is not an integer throws
	 * NumberFormatException, which is not caught.
	 */
	public int getMaxFetchSize() {
		try {
			return Integer.parseInt(this.jsonObject.getString("MAXFETCHLIMIT"));
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return 0;
	}
	
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	
	public Map<String, String> getFileImportParams() throws Exception {
		Map<String, String> importParams = new HashMap<String, String>();
		for (Iterator<String> it = this.jsonObject.keys(); it.hasNext();) {
			String key = it.next();
			String value = this.jsonObject.getString(key);
			if(value == null) {
				continue;
			}
			// Keys are copied unchanged when they begin with ZOHO_, for example ZOHO_IMPORT_TYPE.
			if (key.startsWith(ZOHO)) {
				importParams.put(key, value);
			}
		}
		
		// These translated keys are put after the prefix copy, so they overwrite a same-named
		// ZOHO_ entry: MATCHINGCOLS "b" wins over ZOHO_MATCHING_COLUMNS "a". An empty MATCHINGCOLS
		// is skipped, but the other two are copied even when empty.
		if (this.jsonObject.has("MATCHINGCOLS") && this.jsonObject.get("MATCHINGCOLS") != null && !"".equals(this.jsonObject.get("MATCHINGCOLS"))) {
			importParams.put("ZOHO_MATCHING_COLUMNS", this.jsonObject.getString("MATCHINGCOLS"));
		}
		if (this.jsonObject.has("CANADDNEWCOLUMN") && this.jsonObject.get("CANADDNEWCOLUMN") != null) {
			importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", this.jsonObject.getString("CANADDNEWCOLUMN"));
		}
		if (this.jsonObject.has("FIRSTROWISFIELDS") && this.jsonObject.get("FIRSTROWISFIELDS") != null) {
			importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", this.jsonObject.getString("FIRSTROWISFIELDS"));
		}
		
		return importParams;
	}
	
	public String getImportType() throws Exception {
		return this.jsonObject.getString("ZOHO_IMPORT_TYPE");
	}
}
