package com.zoho.cache.cg;

import java.util.concurrent.TimeUnit;

/**
 * One per global cache key. It carries the access, check and version data that cleanup and
 * invalidation rely on.
 */
class LRUCache<K, V> extends LRUMap<K, V> {

    private long prevCheckTime; // time of the last cache invalidation check
    /**
     * -1 means never read; global cleanup evicts such a cache whole.
     */
    private long accessTime = -1; //for delivering value
    private CacheKey globalCacheKey;
    private long createdTime = System.currentTimeMillis();
    private long cacheVersion;  //  cacheVersion for a key from last redis check (which is used for cache invalidation - can be done in redis)
    private Long dbVersion; // dbVersion of a data from last DBRedis check (used for cache invalidation or for inserting into cache )
    private long prevDBCheckTime; //last DBRedis check time

    public LRUCache(int maxSize, CacheKey cacheKey) {
        // Every cache gets the same 10 and 30-minute settings; only the size differs.
        super(maxSize, 10, 30, TimeUnit.MINUTES);
        this.globalCacheKey = cacheKey;
        // Both check clocks start at creation, so the first invalidation check waits a full
        // interval.
        this.prevCheckTime = createdTime;
        this.prevDBCheckTime = createdTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long time) {
        this.accessTime = time;
    }

    public CacheKey getGlobalCacheKey() {
        return globalCacheKey;
    }

    long getPreviousCheckTime() {
        return prevCheckTime;
    }

    public void setPrevCheckTime(long time) {
        this.prevCheckTime = time;
    }

    public Long getCacheVersion() {
        return cacheVersion;
    }

    public void setCacheVersion(Long cacheVersion) {
        this.cacheVersion = cacheVersion;
    }

    public Long getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(Long dbVersion) {
        this.dbVersion = dbVersion;
    }

    public long getPrevDBCheckTime() {
        return prevDBCheckTime;
    }

    public void setPrevDBCheckTime(long prevDBCheckTime) {
        this.prevDBCheckTime = prevDBCheckTime;
    }
}
