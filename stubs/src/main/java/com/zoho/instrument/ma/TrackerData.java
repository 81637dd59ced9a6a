/*
 * Stand-in for the monitoring agent's TrackerData (com.zoho.instrument.ma), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.ma;

import java.util.LinkedHashMap;
import java.util.Map;

/** What was recorded for one use of a tracked feature. */
public class TrackerData {

	private final String featureName;
	private final String path;
	private final Map<String, String> params = new LinkedHashMap<>();
	private long sasId;

	public TrackerData(String featureName, String path) {
		this.featureName = featureName;
		this.path = path;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getPath() {
		return path;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setSasID(long sasId) {
		this.sasId = sasId;
	}

	public long getSasID() {
		return sasId;
	}
}
