package com.zoho.cache.cg;

/**
 * This interface contains methods relevant for handling the caching process. Implementation of the interface would ensure
 * Cache is getting invalidated on their own terms. The implementations should take in mind to handle and follow different types of implementation.
 * none,redis,timed-expiry,redis-db,db,fg-static,fg-redis and fg-timed-expiry.
 */
public interface CacheInvalidationPolicyHandler {
	/**
	 * This method is called when a key of the cache should be invalidated.
	 * @param globalcachekey
	 * 				key for the segment
	 * @param internalKey
	 * 				key of the DataObject
	 * @throws Exception
	 */
	public void handleInvalidate(CacheKey globalcachekey, CacheKey internalKey) throws Exception;
	/**
	 * This method is called before the value of LruCache is returned.
	 * @param cacheKey
	 * 				key for the segment
	 * @param cache
	 * 				cache from which the value has to be returned
	 * @param key
	 * 				key of the value 
	 * @return the cached value
	 */
	public Object handleGet(CacheKey cacheKey,LRUCache cache, Object key);
	/**
	 * This method is called before adding a value to cache
	 * @param cacheKey
	 * 				key for the segment
	 * @param cache
	 * 				cache to which the value has to be added
	 * @param key
	 * 				key of the value
	 * @param value
	 * 				value to be added
	 * @param isNewCache
	 * 				whether data gets added to a new cache
	 */
	public void handlePut(CacheKey cacheKey,LRUCache cache, Object key, Object value,boolean isNewCache);
}
