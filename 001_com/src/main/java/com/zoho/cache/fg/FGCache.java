/*
 * Gives callers a typed view onto one fine-grained cache segment, storing, reading and
 * invalidating values through CacheHandler under a segment key plus a per-entry key. getInstance
 * builds the segment key once. Each put, get and invalidate builds a fresh entry key from the
 * calling thread's user id and updates the segment's shared metrics.
 */
package com.zoho.cache.fg;

import com.adventnet.sas.ds.SASThreadLocal;
import com.zoho.cache.cg.CacheConf;
import com.zoho.cache.cg.CacheHandler;
import com.zoho.cache.cg.CacheKey;
import com.zoho.cache.cg.CacheStats;
import com.zoho.metrics.Metrics;

public class FGCache<V>
{
	private CacheKey                   globalcacheKey;
	
	private Metrics<CacheStats>        metrics;
	
	private FGCache(CacheKey globalcacheKey)
	{
		this.globalcacheKey=globalcacheKey;
	}
	
	public static <V> FGCache<V> getInstance(String segmentName) throws Exception
	{
		return getInstance(segmentName, true);
	}

	/**
	 * Throws IllegalArgumentException both for an unregistered segment and for a segment
	 * registered with any granularity other than finegrained, so every returned cache has the
	 * segment's metrics set.
	 */
	static <V> FGCache<V> getInstance(String segmentName, boolean userScoping) throws Exception
	{
		if(CacheConf.isSegmentRegistered(segmentName) && CacheConf.getConf(segmentName).getGranularity().equals(CacheConf.Granularity.finegrained))
		{
			CacheKey cacheKey = generateCacheKey(segmentName, userScoping);
			FGCache<V> cache = new FGCache<V>(cacheKey);
			cache.metrics = CacheConf.getConf(segmentName).getMetrics();
			return cache;
		}
		throw new IllegalArgumentException("Given segment " + segmentName +" is not registered for fine grain cache, check if it has been configured in cache-conf.xml");
	}
	
	private static CacheKey generateCacheKey(String segmentName, boolean userScoping) throws Exception
    {
		// With scoping, the segment key carries the user id read from the current thread at
		// creation time; without it every caller shares user id 0.
		if(userScoping)
		{
			return new CacheKey(SASThreadLocal.getUserId(), segmentName);
		}
		
		return new CacheKey(0L, segmentName);
    }

	public void put(String key, V value) throws Exception
	{
		validateInput(key, value);
		// Counted before storing, so a put that then fails in CacheHandler is still recorded.
		metrics.inc(CacheStats.put);
		CacheKey cacheKey = generateInternalCacheKey(key);
		CacheHandler.putInCache(globalcacheKey, cacheKey, value);
	}

	private CacheKey generateInternalCacheKey(String key) throws Exception
    {
	    // The entry key takes the user id of the thread making this call, not the one captured in
	    // globalcacheKey, so the same key string from two users maps to two entries.
	    return FGCacheKey.getInstance(SASThreadLocal.getUserId(), key, globalcacheKey.getSegmentName());
    }
	
	public V get(String key) throws Exception
	{
		validateInput(key);
		CacheKey cacheKey = generateInternalCacheKey(key);
		// Unchecked cast: a value stored under this key with another type surfaces as a
		// ClassCastException only where the caller uses it.
		V value = (V) CacheHandler.getFromCache(globalcacheKey, cacheKey);
		// Because put rejects null values, null here means nothing is stored under the key, and it
		// counts as a miss.
		if(value == null)
		{
			metrics.inc(CacheStats.miss);
			return null;
		}
		metrics.inc(CacheStats.hit);
		return value;
	}
	
	public void invalidate(String key) throws Exception
	{
		validateInput(key);
		CacheKey cacheKey = generateInternalCacheKey(key);
		CacheHandler.invalidateCache(globalcacheKey, cacheKey);
		// Counted only after CacheHandler returns, unlike put, so an invalidation that throws is
		// not recorded.
		metrics.inc(CacheStats.invalidate);
	}
	
	/**
	 * Throws a plain Exception at the first null argument; put checks both key and value, while
	 * get and invalidate check only the key.
	 */
	private static void validateInput(Object... inputs) throws Exception
	{
		for(Object input : inputs)
		{
			if(input == null)
			{
				throw new Exception("Given key/value is null");
			}
		}
	}
}
