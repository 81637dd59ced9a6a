/*
 * Fixes the segment and the current thread's user into one key when the instance is created. Get,
 * put and invalidate then go through CacheHandler under that key, and each call is counted in the
 * segment's metrics.
 */
package com.zoho.cache.cg;

import com.adventnet.sas.ds.SASThreadLocal;

/**
 * Coarse-grained cache of one segment for the current thread's user: any write to the segment
 * invalidates all of it.
 */
public class CGCache {

	private final CacheKey globalCacheKey;
	private final CacheConf conf;

	private CGCache(CacheKey globalCacheKey, CacheConf conf) {
		this.globalCacheKey = globalCacheKey;
		this.conf = conf;
	}

	public static CGCache getInstance(String segmentName) throws Exception {
		CacheConf conf = CacheConf.getConf(segmentName);
		if (!conf.getGranularity().equals(CacheConf.Granularity.coarsegrained)) {
			throw new IllegalArgumentException("Given segment " + segmentName + " is not registered for coarse grain cache");
		}
		// The user id is read only here. An instance kept after the thread switches users still
		// reads and writes the first user's cache.
		return new CGCache(new CacheKey(SASThreadLocal.getUserId(), segmentName), conf);
	}

	public Object get(Object key) {
		Object value = CacheHandler.getFromCache(globalCacheKey, key);
		// A stored null value cannot be told apart from an absent key, so it counts as a miss.
		conf.getMetrics().inc(value == null ? CacheStats.miss : CacheStats.hit);
		return value;
	}

	public void put(Object key, Object value) {
		conf.getMetrics().inc(CacheStats.put);
		CacheHandler.putInCache(globalCacheKey, key, value);
	}

	public void invalidate() throws Exception {
		CacheHandler.invalidateCache(globalCacheKey, null);
		conf.getMetrics().inc(CacheStats.invalidate);
	}
}
