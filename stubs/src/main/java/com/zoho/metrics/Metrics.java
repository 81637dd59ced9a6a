/*
 * Stand-in for the monitoring agent's Metrics (com.zoho.metrics), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.metrics;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Counters named by the constants of an enum. */
public class Metrics<E extends Enum<E>> {

	private final Map<E, AtomicLong> counters;

	public Metrics(Class<E> type) {
		counters = new EnumMap<>(type);
		for (E e : type.getEnumConstants()) {
			counters.put(e, new AtomicLong());
		}
	}

	public long inc(E key) {
		return counters.get(key).incrementAndGet();
	}

	public long inc(E key, long by) {
		return counters.get(key).addAndGet(by);
	}

	public void set(E key, long value) {
		counters.get(key).set(value);
	}

	public int get(E key) {
		return (int) counters.get(key).get();
	}

	public Map<E, Long> getNumbers() {
		Map<E, Long> m = new java.util.LinkedHashMap<>();
		counters.forEach((k, v) -> m.put(k, v.get()));
		return m;
	}
}
