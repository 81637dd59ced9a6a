/*
 * Fine-grained invalidation: invalidating removes just the one internal key from the segment's
 * LRUCache in GlobalCache, while get and put use the cache directly with no version checks.
 */
package com.zoho.cache.cg;

class FGInvalidationPolicyHandler extends InvalidationPolicyHandler{
	@Override
	public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey)
			throws Exception {
		LRUCache cache = GlobalCache.get(globalcachekey);
		if(cache!=null) {
			cache.remove(internalKey);
		}
	}
	@Override
	public Object handleGet(CacheKey cacheKey,LRUCache cache, Object key) {
		return cache.get(key);
	}
	@Override
	public void handlePut(CacheKey cacheKey,LRUCache cache, Object key, Object value,boolean isNewCache) {
		cache.put(key, value);
	}
}
