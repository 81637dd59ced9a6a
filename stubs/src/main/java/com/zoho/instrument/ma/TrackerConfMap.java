/*
 * Stand-in for the monitoring agent's TrackerConfMap (com.zoho.instrument.ma), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.ma;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tracked features by path. */
public class TrackerConfMap {

	private final Map<String, TrackerConf> byPath = new ConcurrentHashMap<>();

	public void addTrackerConf(TrackerConf conf) {
		byPath.put(conf.getPath(), conf);
	}

	public TrackerConf getTrackerConf(String path) {
		return byPath.get(path);
	}
}
