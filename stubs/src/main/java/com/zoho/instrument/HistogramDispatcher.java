/*
 * Stand-in for the monitoring agent's HistogramDispatcher (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/** Counts figures by key and value (a histogram per key). */
public class HistogramDispatcher {

	private final Map<String, Map<Long, Long>> histograms = new ConcurrentHashMap<>();

	public void add(ParamVO vo) {
		histograms.computeIfAbsent(vo.getKey(), k -> new ConcurrentSkipListMap<>()).merge(vo.getValue(), (long) vo.getCount(), Long::sum);
	}

	public Map<Long, Long> get(String key) {
		return histograms.get(key);
	}
}
