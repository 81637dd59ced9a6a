package com.zoho.cache.cg;

/**
 * Reads, writes and invalidates cache entries through the invalidation policy of the entry's
 * segment. A segment's entries of one user live in one LRUCache of GlobalCache, keyed by the
 * global cache key.
 */
public class CacheHandler {

	public static CGCacheWrapper redisWrapper = new CGCacheWrapper();
	static DBCacheWrapper dbCacheWrapper;

	public static Object getFromCache(CacheKey globalCacheKey, Object key) {
		LRUCache cache = GlobalCache.get(globalCacheKey);
		if (cache == null) {
			return null;
		}
		cache.setAccessTime(System.currentTimeMillis());
		return CacheConf.getConf(globalCacheKey.getSegmentName()).getInvalidationPolicyHandler().handleGet(globalCacheKey, cache, key);
	}

	public static void putInCache(CacheKey globalCacheKey, Object key, Object value) {
		CacheConf conf = CacheConf.getConf(globalCacheKey.getSegmentName());
		boolean isNewCache = false;
		LRUCache cache;
		synchronized (CacheHandler.class) {
			cache = GlobalCache.get(globalCacheKey);
			if (cache == null) {
				cache = new LRUCache(conf.getSize(), globalCacheKey);
				GlobalCache.put(globalCacheKey, cache);
				isNewCache = true;
			}
		}
		cache.setAccessTime(System.currentTimeMillis());
		conf.getInvalidationPolicyHandler().handlePut(globalCacheKey, cache, key, value, isNewCache);
	}

	public static void invalidateCache(CacheKey globalCacheKey, CacheKey key) throws Exception {
		CacheConf.getConf(globalCacheKey.getSegmentName()).getInvalidationPolicyHandler().handleInvalidate(globalCacheKey, key);
	}
}
