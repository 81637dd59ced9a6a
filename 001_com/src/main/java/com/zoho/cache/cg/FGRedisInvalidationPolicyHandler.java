/*
 * Keeps a local cache in step with Redis by comparing each entry's stored version number with the
 * one Redis holds. handlePut seeds a Redis version for new entries and stamps it on the local
 * wrapper. handleGet re-checks that version only after the segment's invalidation interval and
 * drops the entry on any mismatch. handleInvalidate calls the Redis version update and removes the
 * local copy.
 */
package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

class FGRedisInvalidationPolicyHandler extends InvalidationPolicyHandler {

    private static final Logger LOGGER = Logger.getLogger(InvalidationPolicyHandler.class.getName());

    /**
     * The interval is configured in seconds and converted to ms. With a 30 s frequency and a last
     * check at 1,000,000 ms, a check is due only once now passes 1,030,000.
     */
    private static boolean shouldCheckWithRedis(LRUMap.ValueWrap wrapper, CacheConf conf) {
        long freq = conf.getInvalidationFrequency() * 1000L;//convert to ms
        long now = System.currentTimeMillis();
        return now > wrapper.getPreviousCheckTime() + freq;
    }

    @Override
    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        CacheLogger.debug(LOGGER, "handleGet called for {0}", key);
        CacheConf conf = CacheConf.getConf(cacheKey.getSegmentName());
        CacheKey internalkey = (CacheKey) key;
        LRUMap.ValueWrap wrapper = cache.getWrap(internalkey);
        if (wrapper == null) {
            return null;
        }
        if (shouldCheckWithRedis(wrapper, conf)) {
            long now = System.currentTimeMillis();
            CacheLogger.debug(LOGGER, "Checking for invalidation...{0}", key);
            Long cacheVersion = CacheHandler.redisWrapper.getCacheVersionNum(internalkey);
            // A missing version in Redis counts as a mismatch, so the entry is removed and the
            // caller sees a miss.
            if (cacheVersion == null || wrapper.getCacheVersion() != cacheVersion.longValue()) {
                CacheLogger.debug(LOGGER, "redis invalidation of {0}", key);
                conf.getMetrics().inc(CacheStats.invalidate);
                cache.remove(internalkey);
                return null;
            } else {
                CacheLogger.debug(LOGGER, "Setting prevCheckTime {0}", key);
                // Only a matching version moves the check time forward, so the next Redis lookup
                // waits a full interval.
                wrapper.setPreviousCheckTime(now);
            }
        }
        return wrapper.value;
    }

    @Override
    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        CacheKey internalKey = (CacheKey) key;
        boolean isNewKey = cache.getWrap(internalKey) == null;
        Long cacheVersionInRedis = CacheHandler.redisWrapper.getCacheVersionNum(internalKey);
        // A version is created in Redis only when it has none and this is a new cache or a new
        // key. An existing key with no Redis version is stored with 0 and is removed by the next
        // due check in handleGet.
        if ((isNewCache || isNewKey) && cacheVersionInRedis == null) {
            try {
                cacheVersionInRedis = CacheHandler.redisWrapper.addAndFetchCacheVersion(internalKey, 0l);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception while doing addAndFetchCacheVersioNumber operation in redis - ", e);
                // If Redis fails here, the value is not cached at all.
                return;
            }
        }
        LRUMap.ValueWrap wrap = (LRUMap.ValueWrap) cache.put(key, value);
        wrap.setCacheVersion(cacheVersionInRedis == null ? 0 : cacheVersionInRedis);
    }

    @Override
    public void handleInvalidate(CacheKey globalCacheKey, CacheKey internalkey) throws Exception {
        // Redis is updated before the local copy is removed.
        CacheHandler.redisWrapper.updateCacheVersionWithTxn(internalkey, false, false);
        LRUCache lrucache = GlobalCache.get(globalCacheKey);
        if (lrucache != null) {
            lrucache.remove(internalkey);
        }
    }
}
