/*
 * Holds the settings of one named cache segment and a static registry of them. Each instance is
 * built with a size, an invalidation frequency, a policy and a granularity. registerConf adds it
 * under its segment name and refuses duplicates, while getConf and isSegmentRegistered look
 * entries up. Each built-in policy name maps to one shared handler object in a static table. A
 * custom policy gets its own table entry keyed by segment name, so different segments can use
 * different custom handlers. Static helpers read cleanup timings and a memory threshold from
 * Configuration.
 */
package com.zoho.cache.cg;

import com.zoho.conf.Configuration;
import com.zoho.metrics.Metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheConf {
	private int cache_size;
	private String segmentName;
	private int invalidation_frequency;
	private String invalidation_policy;
	private Metrics<CacheStats> metrics;
	private Granularity granularity;
	private boolean isCustomPolicy = false;
	/**
	 * The static block fills this with one handler for each policy except custom; the constructor
	 * adds custom handlers.
	 */
	private static Map<String, CacheInvalidationPolicyHandler> policyHandlerMap;
	
	public enum InvalidationPolicy {none, redis, timed_expiry, db, redis_db, fg_static, fg_redis, fg_timed_expiry, custom};
	public enum Granularity {coarsegrained, finegrained };
	
	/**
	 * Registry keyed by segment name; only registerConf adds entries, and nothing in this class
	 * removes them.
	 */
	static Map<String, CacheConf> map = new ConcurrentHashMap<String, CacheConf>();
	
	static {
		policyHandlerMap = new HashMap<String, CacheInvalidationPolicyHandler>();
		policyHandlerMap.put(InvalidationPolicy.none.name(), new InvalidationPolicyHandler());
		policyHandlerMap.put(InvalidationPolicy.redis.name(), new RedisInvalidationPolicyHandler());
		policyHandlerMap.put(InvalidationPolicy.timed_expiry.name(), new ExpiryInvalidationPolicyHandler());
		policyHandlerMap.put(InvalidationPolicy.fg_redis.name(), new FGRedisInvalidationPolicyHandler());
		policyHandlerMap.put(InvalidationPolicy.fg_timed_expiry.name(), new FGExpiryInvalidationPolicyHandler());
		policyHandlerMap.put(InvalidationPolicy.db.name(), new DBInvalidationPolicyHandler());
		policyHandlerMap.put(InvalidationPolicy.redis_db.name(), new RedisWithDBInvalidationPolicyHandler());
		policyHandlerMap.put(InvalidationPolicy.fg_static.name(), new FGInvalidationPolicyHandler());
	}
	
	CacheConf(String segmentName, int cache_size, int invalidationFrequency, InvalidationPolicy invalidationPolicy, Granularity granularity, CacheInvalidationPolicyHandler customHandler) {
		// Names of up to 50 characters pass and 51 or more throw; a null name fails here with
		// NullPointerException.
		if(segmentName.length() > 50) {
			throw new IllegalArgumentException("Segment name is too large. It should be less than 50 characters : " + segmentName);
		}
		
		this.isCustomPolicy = invalidationPolicy.equals(InvalidationPolicy.custom);
		
		// Custom InvalidationPolicy should have unique key in 'policyHandlerMap'.
		// So its name is appended with segment name.
		this.invalidation_policy = isCustomPolicy ? InvalidationPolicy.custom + "_" + segmentName : invalidationPolicy.name();
		
		// With a null handler nothing is put, so getInvalidationPolicyHandler returns null unless
		// a handler under this key is already in the table.
		if(isCustomPolicy && customHandler != null) {
			CacheConf.policyHandlerMap.put(this.invalidation_policy, customHandler);
		}
		
		this.segmentName = segmentName;
		this.cache_size = cache_size;
		this.invalidation_frequency = invalidationFrequency;
		// Each configuration owns its own metrics instance.
		this.metrics = new Metrics<CacheStats>(CacheStats.class);
		this.granularity = granularity;
	}
	
	public int getSize() {
		return this.cache_size;
	}
	
	public int getInvalidationFrequency() {
		return this.invalidation_frequency;
	}
	
	public CacheInvalidationPolicyHandler getInvalidationPolicyHandler() {
		// Segments that share a built-in policy get the same handler object.
		return policyHandlerMap.get(invalidation_policy);
	}
	
	public String getInvalidationPolicy() {
		return this.invalidation_policy;
	}
	
	public Metrics<CacheStats> getMetrics() {
		return this.metrics;
	}
	
	public Granularity getGranularity() {
		return this.granularity;
	}
	
	static int getMemoryThreshold() {
		String prop = CacheConf.class.getName() + ".memory-threshold";
		// Defaults to 20 when unset.
		return Configuration.getInteger(prop, 20);
	}
	
	static long getCleanUpThreadInterval() {
		String prop = CacheConf.class.getName() + ".cleanup-interval";
		// Configured in minutes; the default of 5 gives 300,000 ms.
		return (Configuration.getInteger(prop, 5) * 60 * 1000L);
	}
	
	static long getIdleCacheEvictionTime() {
		String prop = CacheConf.class.getName() + ".idle-cache-eviction-time";
		// Configured in minutes; the default of 30 gives 1,800,000 ms.
		return (Configuration.getInteger(prop, 30) * 60 * 1000L);
	}

	public static boolean isSegmentRegistered(String segmentName) {
		return map.containsKey(segmentName);
	}
	
	static void registerConf(CacheConf conf) {
		// A second configuration with the same segment name is rejected, and the first one stays
		// registered.
		if(isSegmentRegistered(conf.segmentName)) {
			throw new IllegalArgumentException(conf.segmentName + " already configured.");
		}
		map.put(conf.segmentName, conf);
	}
	
	public static CacheConf getConf(String segmentName) {
		// Unknown names throw instead of returning null.
		if(!isSegmentRegistered(segmentName)) {
			throw new IllegalArgumentException(segmentName + " not configured.");
		}
		
		return map.get(segmentName);
	}

	@Override
	public String toString() {
	    // Shows plain custom rather than the segment-suffixed table key.
	    String invPolicy = isCustomPolicy ? "custom" : invalidation_policy;
		return "CacheConf [cache_size=" + cache_size + ", segmentName=" + segmentName
				+ ", invalidation_frequency=" + invalidation_frequency + ", invalidation_policy=" + invPolicy + "]";
	}

}
