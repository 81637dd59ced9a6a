/*
 * Checks an entry's age only when it is read. A stale entry is removed, counted as an invalidation
 * and reported as absent.
 */
package com.zoho.cache.cg;

/**
 * Fine-grained timed expiry: each entry lives invalidation-frequency seconds from its put.
 */
class FGExpiryInvalidationPolicyHandler extends FGInvalidationPolicyHandler {

	@Override
	public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
		LRUMap.ValueWrap wrap = cache.getWrap(key);
		if (wrap == null) {
			return null;
		}
		CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
		// Age runs from the put, not the last read, so reads never extend an entry's life. For
		// example, with a frequency of 60, an entry put at time T is served until T+60000 ms and
		// removed on the first read after that.
		if (System.currentTimeMillis() > wrap.getCreatedTime() + conf.getInvalidationFrequency() * 1000L) {
			conf.getMetrics().inc(CacheStats.invalidate);
			cache.remove(key);
			return null;
		}
		return wrap.value;
	}

}
