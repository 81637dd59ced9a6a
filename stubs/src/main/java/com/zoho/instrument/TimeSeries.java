/*
 * Stand-in for the monitoring agent's TimeSeries (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Sums and averages of figures by key, kept since the start. */
public class TimeSeries {

	private static final Map<String, AtomicLong[]> SERIES = new ConcurrentHashMap<>();

	private static AtomicLong[] of(ParamVO vo) {
		return SERIES.computeIfAbsent(vo.getKey(), k -> new AtomicLong[] { new AtomicLong(), new AtomicLong() });
	}

	public static void sum(ParamVO vo) {
		AtomicLong[] s = of(vo);
		s[0].addAndGet(vo.getValue());
		s[1].addAndGet(vo.getCount());
	}

	public static void avg(ParamVO vo) {
		sum(vo);
	}

	/** The total and the count of a key, or null. */
	public static long[] get(String key) {
		AtomicLong[] s = SERIES.get(key);
		return s == null ? null : new long[] { s[0].get(), s[1].get() };
	}
}
