package com.zoho.cache.cg;

/**
 * Timed expiry: a segment's cache lives invalidation-frequency seconds from its creation and is
 * then dropped whole.
 */
class ExpiryInvalidationPolicyHandler extends InvalidationPolicyHandler {

	@Override
	public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
		CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
		if (System.currentTimeMillis() > cache.getCreatedTime() + conf.getInvalidationFrequency() * 1000L) {
			conf.getMetrics().inc(CacheStats.invalidate);
			GlobalCache.remove(cacheKey);
			return null;
		}
		return cache.get(key);
	}
}
