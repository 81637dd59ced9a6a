/*
 * Four caches serve lookups in both directions: schedule id to key, key to repetition, task id to
 * class name, and class name to task id. Each Cache wraps a ConcurrentHashMap and counts its hits,
 * misses, puts and removes in its own Metrics.
 */
package com.zoho.scheduler;

import com.zoho.metrics.Metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-queue caches of schedule and task lookups, each counting its hits, misses and changes.
 */
public class QueueDataCache
{
	public enum CacheStats
	{
		hit,
		miss,
		put,
		remove,
	}

	/** schedule id to "name;userID;schemaID" */
	final Cache<Long, String> schedule_id_name_cache = new Cache<Long, String>();
	/** "name;userID;schemaID" to repetition */
	final Cache<String, Repetition> schedule_name_object_cache = new Cache<String, Repetition>();
	final Cache<Long, String> task_id_name_cache = new Cache<Long, String>();
	final Cache<String, Long> task_name_id_cache = new Cache<String, Long>();

	static class Cache<K, V>
	{
		final Map<K, V> map = new ConcurrentHashMap<K, V>();
		private final Metrics<CacheStats> metrics = new Metrics<CacheStats>(CacheStats.class);

		V get(K key)
		{
			V value = map.get(key);
			// ConcurrentHashMap holds no null values, so get on an absent key always counts as a
			// miss.
			metrics.inc(value == null ? CacheStats.miss : CacheStats.hit);
			return value;
		}

		void put(K key, V value)
		{
			// ConcurrentHashMap throws NullPointerException for a null key or value.
			map.put(key, value);
			metrics.inc(CacheStats.put);
		}

		void remove(K key)
		{
			map.remove(key);
			// The remove is counted even when the key was absent.
			metrics.inc(CacheStats.remove);
		}

		Metrics<CacheStats> getAllMetrics()
		{
			return metrics;
		}
	}
}
