/*
 * Holds a file data source as one JSON object under the keys CONNECTIONID, ZR_CREDENTIAL,
 * FILEDATASOURCE and FILEMODULES, and rebuilds typed objects from it on each read. A source is
 * either wrapped from existing JSON or assembled from a connection id and two credentials, with
 * modules added afterwards through setFileModules.
 */
package com.zoho.agent.datasource.file;

import com.zoho.agent.credential.ZRCredential;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDataSource {
	private JSONObject fileSourceObject = new JSONObject();

	/**
	 * Wraps the given object itself, replacing the empty default, so later puts change the
	 * caller's object.
	 */
	public FileDataSource(JSONObject dbSourceObject) {
		this.fileSourceObject = dbSourceObject;
	}

	public FileDataSource(Long connectionId, FileCredential fileCredential, ZRCredential zrCredential) throws Exception {
		this.fileSourceObject.put("CONNECTIONID", connectionId);
		this.fileSourceObject.put("ZR_CREDENTIAL", new JSONObject(zrCredential.getMap()));
		this.fileSourceObject.put("FILEDATASOURCE", new JSONObject(fileCredential.getMap()));
	}

	/**
	 * Replaces any earlier FILEMODULES array with one entry per module, in list order.
	 */
	public void setFileModules(List<FileModule> fileModules) throws Exception {
		JSONArray fileModuleArray = new JSONArray();
		for (FileModule fileModule : fileModules) {
			fileModuleArray.put(fileModule.getJsonObject());
		}
		fileSourceObject.put("FILEMODULES", fileModuleArray);
	}

	/**
	 * Fails with a JSONException when the JSON has no FILEMODULES, for example if setFileModules
	 * was never called on a newly assembled source.
	 */
	public List<FileModule> getFileModules() throws Exception {
		List<FileModule> fileModules = new ArrayList<FileModule>();
		JSONArray filemoduleArray = fileSourceObject.getJSONArray("FILEMODULES");

		for (int i = 0; i < filemoduleArray.length(); i++) {
			FileModule fileModule = new FileModule(filemoduleArray.getJSONObject(i));
			fileModules.add(fileModule);
		}
		return fileModules;
	}

	public Long getConnectionId() throws Exception {
		return this.fileSourceObject.getLong("CONNECTIONID");
	}

	public ZRCredential getZRCredential() throws Exception {
		JSONObject jsonObject = this.fileSourceObject.getJSONObject("ZR_CREDENTIAL");
		return new ZRCredential(getMap(jsonObject));
	}

	/**
	 * Unlike getZRCredential, a failure here is logged and null is returned instead of thrown.
	 */
	public FileCredential getFileCredential() {
		try {
			JSONObject jsonObject = this.fileSourceObject.getJSONObject("FILEDATASOURCE");
			return new FileCredential(getMap(jsonObject));
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return null;
	}

	public JSONObject getJSONObject() {
		return this.fileSourceObject;
	}

	/**
	 * Copies entries as strings; if one read fails, the error is logged and the entries copied so
	 * far are returned.
	 */
	private final Map<String, String> getMap(JSONObject mapObject) {
		Map<String, String> toReturn = new HashMap<String, String>();
		try {
			Iterator<String> mapIterator = mapObject.keys();
			while (mapIterator.hasNext()) {
				String mapKey = mapIterator.next();
				String mapValue = mapObject.getString(mapKey);
				toReturn.put(mapKey, mapValue);
			}
		} catch (JSONException e) {
			ZDBLoggerUtil.logErrorMessage(e);
		}
		return toReturn;
	}

}
