package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

class RedisInvalidationPolicyHandler extends InvalidationPolicyHandler {

	private static final Logger LOGGER = Logger.getLogger(InvalidationPolicyHandler.class.getName());

	/*
	 * Local cache entries carry a version number that is kept in redis. On get, the
	 * version is compared with the one in redis at most once per invalidation frequency;
	 * a missing or changed version removes the entry from the global cache. On put of a
	 * new cache, the version is fetched from redis (created with 0 if absent) and stored
	 * in the cache.
	 */

	// 0: version missing in redis, 1: version changed, 2: still valid
	public int getInvalidationStatus(CacheKey cacheKey, LRUCache cache) {
		// The default 2 means a cache that is not yet due for a check counts as valid without a
		// redis call.
		int status = 2;
		CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
		if (shouldCheckWithRedis(cache, conf)) {
			CacheLogger.debug(LOGGER, "Checking for invalidation... ");
			Long updatedCacheVersion = CacheHandler.redisWrapper.getCacheVersionNum(cacheKey);
			if (updatedCacheVersion == null) {
				status = 0;
			} else {
				if (!updatedCacheVersion.equals(cache.getCacheVersion())) {
					status = 1;
				} else {
					CacheLogger.debug(LOGGER, "Setting prevCheckTime ... ");
					// Only a matching version moves the check time forward, so after a 0 or 1
					// result the next get asks redis again.
					cache.setPrevCheckTime(System.currentTimeMillis());
				}
			}
		}
		return status;
	}

	public void updateCacheVersion(CacheKey globalcachekey, boolean swallowException) throws Exception {
		CacheHandler.redisWrapper.updateCacheVersionWithTxn(globalcachekey, swallowException, true);
	}

	public void setCacheVersion(CacheKey cacheKey, LRUCache cache) {
		Long versionNoInRedis = CacheHandler.redisWrapper.getCacheVersionNum(cacheKey);
		if (versionNoInRedis == null) {
			try {
				versionNoInRedis = CacheHandler.redisWrapper.addAndFetchCacheVersion(cacheKey, 0L);
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while doing addAndFetchCacheVersioNumber operation in redis. "
						+ "This is harmless in case of coarse-grained cache. Exception details - ", e);
				return;
			}
		}
		// If addAndFetchCacheVersion returns null, the cache is stored with version 0.
		cache.setCacheVersion(versionNoInRedis == null ? 0L : versionNoInRedis);
	}

	@Override
	public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey) throws Exception {
		// The version is bumped before removal, so any cache still holding the old version fails
		// its next check.
		updateCacheVersion(globalcachekey, false);
		GlobalCache.remove(globalcachekey);
	}

	private static boolean shouldCheckWithRedis(LRUCache cache, CacheConf conf) {
		// The invalidation frequency is in seconds, so 30 becomes 30000 ms. With 0, every get
		// after the stored millisecond checks redis.
		final long freq = conf.getInvalidationFrequency() * 1000l;
		final long now = System.currentTimeMillis();
		return now > (cache.getPreviousCheckTime() + freq);
	}

	@Override
	public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
		CacheLogger.debug(LOGGER, "handleGet called for {0}", key);
		CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
		final int status = getInvalidationStatus(cacheKey, cache);
		// Both a missing and a changed version drop the whole cache from GlobalCache, and this get
		// returns null.
		if (status != 2) {
			CacheLogger.debug(LOGGER, "redis invalidation of {0}", key);
			conf.getMetrics().inc(CacheStats.invalidate);
			GlobalCache.remove(cacheKey);
			return null;
		}
		return cache.get(key);
	}

	@Override
	public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
		if (isNewCache) {
			setCacheVersion(cacheKey, cache);
		}
		cache.put(key, value);
	}

}
