/*
 * Stand-in for the monitoring agent's TrackerConf (com.zoho.instrument.ma), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.ma;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tracked feature: its name, URL path and the request values to record (from headers or parameters). */
public class TrackerConf {

	public enum Source {
		header, parameter
	}

	private final String name;
	private final String path;
	private final Map<String, Source> trackerParams = new LinkedHashMap<>();
	private boolean paramsEnabled = true;

	public TrackerConf(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void addTrackerParam(String key, Source source) {
		if (paramsEnabled) {
			trackerParams.put(key, source);
		}
	}

	public void disableTrackerParams() {
		paramsEnabled = false;
		trackerParams.clear();
	}

	public Map<String, Source> getTrackerParams() {
		return trackerParams;
	}
}
