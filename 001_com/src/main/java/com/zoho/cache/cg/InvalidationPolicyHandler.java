/*
 * The default policy: get and put go straight to the LRUCache, and invalidation drops the whole
 * cache from GlobalCache, ignoring the internal key.
 */
package com.zoho.cache.cg;

public class InvalidationPolicyHandler implements CacheInvalidationPolicyHandler {

    @Override
    public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey) throws Exception {
        GlobalCache.remove(globalcachekey);
    }

    @Override
    public Object handleGet(CacheKey cacheKey, LRUCache cache, Object key) {
        return cache.get(key);
    }

    @Override
    public void handlePut(CacheKey cacheKey, LRUCache cache, Object key, Object value, boolean isNewCache) {
        cache.put(key, value);
    }
}
