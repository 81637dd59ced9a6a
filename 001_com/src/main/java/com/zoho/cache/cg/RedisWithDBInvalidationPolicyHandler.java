package com.zoho.cache.cg;

import com.zoho.conf.Configuration;

import java.util.logging.Level;
import java.util.logging.Logger;

class RedisWithDBInvalidationPolicyHandler extends RedisInvalidationPolicyHandler {

	private static final Logger LOGGER = Logger.getLogger(InvalidationPolicyHandler.class.getName());

	/*
	 * Besides the redis version, cache entries carry a version number kept in the DB.
	 * On get, the DB version is compared at most once per the larger of the invalidation
	 * frequency and the configured DB invalidation time; a missing or changed version
	 * removes the entry from the global cache. Otherwise the redis check of the parent
	 * handler applies. On put of a new cache, both versions are fetched (created if
	 * absent in the DB) and stored in the cache.
	 */

	@Override
	public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey) throws Exception {
		// The DB version is bumped first and is not guarded. If it throws, neither the redis
		// version nor the global cache entry is touched.
		CacheHandler.dbCacheWrapper.updateCacheVersionWithTxn(globalcachekey, false, false);
		try {
			// A redis failure is only logged, so a successful DB bump still leads to removal.
			super.updateCacheVersion(globalcachekey, true);
		} catch (Exception e) {
			CacheLogger.info(LOGGER, "Exception while invalidating version number in redis - ", e);
		}
		GlobalCache.remove(globalcachekey);
	}

	private static boolean shouldCheckWithDB(LRUCache cache, CacheConf conf) {
		long freq = conf.getInvalidationFrequency() * 1000L;
		// The DB check interval never falls below the configured DB time. For example, a frequency
		// of 10 s with the default 60 gives 60000 ms, and 120 s gives 120000 ms.
		freq = freq > DEFAULT_DB_INVALIDATION_FREQ_IN_MILLIS ? freq : DEFAULT_DB_INVALIDATION_FREQ_IN_MILLIS;
		final long now = System.currentTimeMillis();
		return now > (cache.getPrevDBCheckTime() + freq);
	}

	/**
	 * Read once when the class loads; the value is in seconds and defaults to 60.
	 */
	private static final long DEFAULT_DB_INVALIDATION_FREQ_IN_MILLIS = Configuration.getLong("com.zoho.cache.cg.dbInvalidationTime", 60) * 1000;

	@Override
	public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
		CacheLogger.debug(LOGGER, "handleGet called for {0}", key);
		CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());

		if (shouldCheckWithDB(cache, conf)) {
			CacheLogger.debug(LOGGER, "Checking for invalidation...{0}", key);
			Long updatedCacheVersion = CacheHandler.dbCacheWrapper.getCacheVersionNum(cacheKey);
			// A cache that never got a DB version is dropped at every DB check.
			if (cache.getDbVersion() == null || updatedCacheVersion == null || !cache.getDbVersion().equals(updatedCacheVersion)) {
				CacheLogger.debug(LOGGER, "DB invalidation of {0}", key);
				conf.getMetrics().inc(CacheStats.invalidate);
				// remove this version from global cache... we need fresh version.
				GlobalCache.remove(cacheKey);
				return null;
			}
			CacheLogger.debug(LOGGER, "Setting prevCheckTime {0}", key);
			cache.setPrevDBCheckTime(System.currentTimeMillis());
			// When the DB check runs and passes, the redis check is skipped for this get.
			return cache.get(key);
		} else {
			final int status = super.getInvalidationStatus(cacheKey, cache);
			switch (status) {
				case 0:
					// Unlike the parent, a missing redis version keeps the entry and only
					// postpones the next redis check.
					cache.setPrevCheckTime(System.currentTimeMillis());
					break;
				case 1:
					GlobalCache.remove(cacheKey);
					return null;
			}
		}
		return cache.get(key);
	}

	@Override
	public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
		if (isNewCache) {
		Long versionNoInDB = CacheHandler.dbCacheWrapper.getCacheVersionNum(cacheKey);
		if (versionNoInDB == null) {
			try {
				versionNoInDB = 0L;
				versionNoInDB = CacheHandler.dbCacheWrapper.addAndFetchCacheVersionNum(cacheKey, versionNoInDB);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while doing addAndFetchCacheVersionNumber operation in db - ", e);
				// If the DB add fails, the value is not put and no redis version is set.
				return;
			}
		}
		cache.setDbVersion(versionNoInDB);
		super.setCacheVersion(cacheKey, cache);
		}
		cache.put(key, value);
	}
}
