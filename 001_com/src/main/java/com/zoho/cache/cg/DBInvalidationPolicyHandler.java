package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Invalidates by comparing the cache's stored DB version with the current DB version.
 */
class DBInvalidationPolicyHandler extends InvalidationPolicyHandler{
	private static final Logger LOGGER = Logger.getLogger(DBInvalidationPolicyHandler.class.getName());
	
	@Override
	public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey)
			throws Exception {
		// The DB version is bumped before the local copy is dropped. Any other cache still holding
		// the old version then sees a mismatch at its next check.
		CacheHandler.dbCacheWrapper.updateCacheVersionWithTxn(globalcachekey);
		GlobalCache.remove(globalcachekey);
	}
	private static boolean shouldCheckWithDB(CacheKey cacheKey,LRUCache cache) {
		CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
		// The frequency is in seconds. For example, 60 becomes 60000 ms.
		long freq = conf.getInvalidationFrequency()*1000L;
		long now = System.currentTimeMillis();
		return now > (cache.getPrevDBCheckTime()+freq);
	}
	@Override
	public Object handleGet(CacheKey cacheKey,LRUCache cache, Object key) {
		CacheLogger.debug(LOGGER,"handleGet called for {0}",key);
		CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
		// the db version number is checked only once the configured invalidation frequency has elapsed
		if(shouldCheckWithDB(cacheKey,cache)) {
			CacheLogger.debug(LOGGER,"Checking for invalidation...{0}",key);
			// getting updated version number from DB
			Long updatedCacheVersion = CacheHandler.dbCacheWrapper.getCacheVersionNum(cacheKey);
			// A null version on either side counts as invalid, so a failed DB lookup also drops
			// the cache.
			if(cache.getDbVersion() != null && updatedCacheVersion!=null && cache.getDbVersion().equals(updatedCacheVersion)) {// validation of cache
				// valid cache,
				CacheLogger.debug(LOGGER,"Setting prevCheckTime {0}",key);
				cache.setPrevDBCheckTime(System.currentTimeMillis());
				return cache.get(key);
			}
			else {
				// invalid cache,removing cache content and returning null
				CacheLogger.debug(LOGGER,"DB invalidation of {0}",key);
				conf.getMetrics().inc(CacheStats.invalidate);
				GlobalCache.remove(cacheKey);
				return null;
			}
		}
		else {
			return cache.get(key);
		}
	}
	@Override
	public void handlePut(CacheKey cacheKey,LRUCache cache, Object key, Object value,boolean isNewCache) {
		if(isNewCache) {
			// new cache
			Long versionNoInDB = CacheHandler.dbCacheWrapper.getCacheVersionNum(cacheKey);
			if(versionNoInDB == null) {// key is not present in DB
				try {
					// A user and segment without a row start at version 0.
					versionNoInDB=(long) 0;
					versionNoInDB = CacheHandler.dbCacheWrapper.addAndFetchCacheVersionNum(cacheKey,versionNoInDB);					
				}catch(Exception e){// if exception is thrown while putting in db,don't cache the data since caching this data might lead to inconsistent data
					LOGGER.log(Level.SEVERE,"Exception while doing addAndFetchCacheVersionNumber operation in db - ",e);
					// The value is not cached and dbVersion stays unset.
					return;
				}
			}
			cache.setDbVersion(versionNoInDB); 
		}
		// Puts into an existing cache do not re-check the version.
		cache.put(key, value);
	}
}
