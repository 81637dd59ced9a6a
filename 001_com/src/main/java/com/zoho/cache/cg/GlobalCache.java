/*
 * Holds one LRUCache per global CacheKey in a shared static LRUMap and reclaims memory from it.
 * cleanAndPrintMetrics is the periodic entry point. It measures either old-generation or
 * whole-heap usage, runs cleanUp when a threshold is crossed, and then logs global, Redis, DB and
 * per-segment statistics. cleanUp removes a whole cache that has been idle too long and otherwise
 * trims that cache's idle entries. If memory is still short afterwards, the global map's own idle
 * entries are removed. The static metrics counters and the enableCleanup flag are shared by all of
 * these calls.
 */
package com.zoho.cache.cg;

import com.adventnet.sas.metadata.SASMetaDataInfo;
import com.zoho.conf.Configuration;
import com.zoho.metrics.Metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalCache {

    private static final Logger LOGGER = Logger.getLogger(GlobalCache.class.getName());
    private static final long START_TIME = System.currentTimeMillis();
    /**
     * With the default of 10 this gives 100 / 10 = 10, and with 20 it gives 5. A configured 0
     * throws ArithmeticException while the class initializes.
     */
    private static final int EVICTION_PCT = Integer.valueOf(100 / Configuration.getInteger("cache.globalEvictionPct", 10));

    enum GCStats {

        insufficient_memory,
        full_evicts,
        partial_evicts
    }

    /*
    *in memory stats
     */
    private static Metrics<GCStats> metrics = new Metrics<GCStats>(GCStats.class);
    private static LRUMap<CacheKey, LRUCache> globalCache = new LRUMap(Integer.MAX_VALUE, EVICTION_PCT, 30, TimeUnit.MINUTES);
    /**
     * Used only on the tenure path. It stops repeated cleanups while dynamic cleanup is on and
     * memory stays high, and it is switched back on at the end of cleanCacheUsingTenure.
     */
    private static boolean enableCleanup = true;

    static void put(CacheKey key, LRUCache value) {
        globalCache.put(key, value);
    }

    static LRUCache get(CacheKey key) {
        return globalCache.get(key);
    }

    static void remove(CacheKey key) {
        globalCache.remove(key);
    }

    /**
     * Builds one multi-line report grouped by segment and logs it at FINE. An empty map logs
     * nothing, segments with no entries are skipped, and the "CacheKey " prefix is stripped from
     * each key's text.
     */
    private static void printCleanUpStats(Map<String, Map<CacheKey, String>> evictionDetail, String evictionType) {
        if (evictionDetail.isEmpty()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(evictionType + " cache eviction done for the following - ");
        sb.append(System.getProperty("line.separator"));
        for (Map.Entry<String, Map<CacheKey, String>> entry : evictionDetail.entrySet()) {
            Map<CacheKey, String> userSegments = entry.getValue();
            if (userSegments.isEmpty()) {
                continue;
            }
            sb.append("Segment : " + entry.getKey() + " ; Eviction details - ");
            sb.append(System.getProperty("line.separator"));
            for (Map.Entry<CacheKey, String> us : userSegments.entrySet()) {
                sb.append(us.getKey().toString().replaceAll("CacheKey ", "") + " : " + us.getValue());
                sb.append(System.getProperty("line.separator"));
            }
        }
        LOGGER.log(Level.FINE, sb.toString());
    }

    /*
    *A cache not accessed within the idle eviction time is removed as a whole;
    *otherwise its idle entries are removed.
     */
    static void cleanUp() {
        long idleCacheEvictionTime = CacheConf.getIdleCacheEvictionTime();

        Map<String, Map<CacheKey, String>> fullEvicts = new HashMap<String, Map<CacheKey, String>>();
        Map<String, Map<CacheKey, String>> partialEvicts = new HashMap<String, Map<CacheKey, String>>();
        Collection<LRUMap.ValueWrap<CacheKey, LRUCache>> values = globalCache.getMap().values();
        // The values are copied to an array first so that removing caches inside the loop does not
        // iterate the live collection.
        LRUMap.ValueWrap<CacheKey, LRUCache>[] cacheValues = values.toArray(new LRUMap.ValueWrap[0]);

        LOGGER.severe(idleCacheEvictionTime + " is the idle cache eviction time configured in system property...");
        // For example, an idle time of 3,600,000 ms at now = 10,000,000 gives 6,400,000, so a
        // cache last accessed at 6,000,000 is evicted whole. An LRUCache whose access time was
        // never set keeps -1 and is also evicted whole.
        long invalidateTime = System.currentTimeMillis() - idleCacheEvictionTime;
        for (int i = 0; i < cacheValues.length; i++) {
            LRUCache cache = cacheValues[i].value;
            CacheKey cacheKey = cache.getGlobalCacheKey();
            String segmentName = cacheKey.getSegmentName();
            LOGGER.finer("checking " + cache.getGlobalCacheKey());
            if (invalidateTime > cacheValues[i].value.getAccessTime()) {
                LOGGER.finer("full evict of " + cache.getGlobalCacheKey() + " size=" + cache.size());
                globalCache.remove(cacheValues[i].value.getGlobalCacheKey());
                // The per-segment detail map is fetched, created if absent, and then put back, so
                // several caches of one segment share a single map.
                Map<CacheKey, String> detail = fullEvicts.get(segmentName);
                if (detail == null) {
                    detail = new HashMap<CacheKey, String>();
                }
                detail.put(cacheKey, " size = " + cache.size());
                fullEvicts.put(segmentName, detail);
                metrics.inc(GCStats.full_evicts);
            } else {
                // This is read again for each cache, so a change to the configuration applies
                // within the same pass.
                boolean forceClean = Configuration.getBoolean("cache.forceEviction", "false");
                int evicted = cache.removeIdleEntries(idleCacheEvictionTime, TimeUnit.MILLISECONDS, forceClean);
                LOGGER.finer("partial evict for " + cache.getGlobalCacheKey() + " no-evicted:" + evicted + " size-after-evict:" + cache.size());
                if (evicted > 0) {
                    Map<CacheKey, String> detail = partialEvicts.get(segmentName);
                    if (detail == null) {
                        detail = new HashMap<CacheKey, String>();
                    }
                    detail.put(cacheKey, " no-evicted:" + evicted + " ; size-after-evict:" + cache.size());
                    partialEvicts.put(segmentName, detail);
                }
                // Counted for every cache that is kept, even when no entries were removed.
                metrics.inc(GCStats.partial_evicts);
            }
        }
        // Cleaning memoryDataitem cache
        SASMetaDataInfo.cleanUpMDICache(idleCacheEvictionTime, TimeUnit.MILLISECONDS);

        printCleanUpStats(fullEvicts, "Full");
        printCleanUpStats(partialEvicts, "Partial");
    }

    static int size() {
        return globalCache.size();
    }

    private static long getFreeMemoryPercentage(boolean print) {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Free memory here is the heap not yet allocated plus the free part of the allocated heap.
        // With a max of 1000 MB, a total of 600 and 100 free, this is 500 MB, which is 50%.
        long actualFreeMemory = (maxMemory - totalMemory) + freeMemory;
        long freeMemPercentage = Math.round((((double)actualFreeMemory / (double)maxMemory) * 100));
        long runningTimeInMins = (System.currentTimeMillis() - START_TIME) / (60000);
        if (print) {
            CacheLogger.info(LOGGER, "CacheStats -- MemoryStats: MaxMemory : {0}, TotalMemory : {1}, FreeMemory : {2}, ActualFreeMemory : {3}, FreeMemoryInPercentage : {4}, ServerRunningTimeInMinutes: {5}", maxMemory, totalMemory, freeMemory, actualFreeMemory, freeMemPercentage, runningTimeInMins);
        }
        return freeMemPercentage;
    }

    public static long getTenureUsedMemoryPercentage() {
        List<MemoryPoolMXBean> memoryBeans = ManagementFactory.getMemoryPoolMXBeans();
        // The first memory pool whose name contains "Old" decides the result: used 300 of 400
        // committed returns 75, with the fraction truncated by the long cast.
        for (MemoryPoolMXBean mxBean : memoryBeans) {
            double percent = 0.0;
            String memoryName;
            //used memory
            long used;
            MemoryUsage memObj;
            long committed;
            double uBym;
            memoryName = mxBean.getName();
            memObj = mxBean.getUsage();
            used = memObj.getUsed();
            committed = memObj.getCommitted();
            uBym = (double) used / committed;
            percent = uBym * 100;
            if (memoryName.contains("Old")) {
                LOGGER.log(Level.SEVERE, "CacheStats -- Tenure Space usedMemory percentage " + percent);
                return (long) percent;
            }
        }
        // Used when no old-generation pool exists. Usage is measured against the maximum heap,
        // with free memory taken from the allocated heap.
        long totalMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
        long usedMemPercentage = Math.round((((double) usedMemory / (double) totalMemory) * 100));
        LOGGER.log(Level.SEVERE, "CacheStats --  heap usedMemory percentage " + usedMemPercentage);
        return usedMemPercentage;
    }

    private static void cleanCacheUsingTenure() {
        long usedMemory = getTenureUsedMemoryPercentage();
        // Above the configured tenure limit the cache is cleaned once. If usage stays above the
        // limit, the global map's idle entries are removed as well.
        if (usedMemory > Configuration.getLong("cache.tenureusedspace")) {
            metrics.inc(GCStats.insufficient_memory);
            if (enableCleanup) {
                cleanUp();
                long startTime = System.currentTimeMillis();
                int currentMemory = size();
                instrumentCacheCleanup("", startTime, 1);
                instrumentCacheCleanup("Amount of Memory Cleaned", startTime, size() - currentMemory);
                instrumentCacheCleanup("Time Taken", startTime, System.currentTimeMillis() - startTime);

            }
            if (enableCleanup && (getTenureUsedMemoryPercentage() > Configuration.getLong("cache.tenureusedspace"))) {
                long idleCacheEvictionTime = CacheConf.getIdleCacheEvictionTime();
                globalCache.removeIdleEntries(idleCacheEvictionTime, TimeUnit.MILLISECONDS);
                if (Configuration.getBoolean("cache.dynamiccleanup")) {
                    // Once disabled, later calls only count insufficient_memory until the flag is
                    // re-enabled below.
                    enableCleanup = false; //ignore if still the used memory percentage is not less than configured value
                }
            }
        }
        // Cleanup is re-enabled when a fresh reading is higher than the reading taken at the start
        // of this call.
        if (Configuration.getBoolean("cache.dynamiccleanup") && (usedMemory < getTenureUsedMemoryPercentage())) {
            enableCleanup = true;
        }

    }

    private static void cleanCacheUsingHeap() {
        long freeMemPercentage = getFreeMemoryPercentage(true);
        // The second reading passes false so the memory stats are logged only once per call.
        if (freeMemPercentage < CacheConf.getMemoryThreshold()) {
            metrics.inc(GCStats.insufficient_memory);
            cleanUp();
            if (getFreeMemoryPercentage(false) < CacheConf.getMemoryThreshold()) {
                long idleCacheEvictionTime = CacheConf.getIdleCacheEvictionTime();
                globalCache.removeIdleEntries(idleCacheEvictionTime, TimeUnit.MILLISECONDS);
            }
        }
    }

    private static void instrumentCacheCleanup(String segmentName, long time, long hitRate) {
        segmentName = "Cache Cleanup: " + segmentName;
    }

    public static void cleanAndPrintMetrics() {
        if (Configuration.getBoolean("cache.tenurespace")) {
            cleanCacheUsingTenure();
        } else {
            cleanCacheUsingHeap();
        }
        CacheLogger.info(LOGGER, "CacheStats -- GlobalMapStats: size:" + size() + " metrics:" + metrics.getNumbers());
        CacheLogger.info(LOGGER, "CacheStats -- RedisStats : metrics:" + RedisWrapper.metrics.getNumbers());
        CacheLogger.info(LOGGER, "CacheStats -- RedisWithDB Stats :" + DBCacheWrapper.db_metrics.getNumbers());
        Set<String> names = CacheConf.map.keySet();
        for (String segmentName : names) {
            CacheConf conf = CacheConf.getConf(segmentName);
            Metrics<CacheStats> metrics = conf.getMetrics();
            // The denominator is one percent of all lookups. For 30 hits and 10 misses it is 0.4,
            // and 30 / 0.4 gives a 75% hit rate. A segment with no lookups reports 0.0 instead of
            // dividing by zero.
            double denom = ((long) metrics.get(CacheStats.hit) + metrics.get(CacheStats.miss)) / 100.0;
            double hitRate = denom == 0 ? 0.0 : metrics.get(CacheStats.hit) / denom;
            CacheLogger.info(LOGGER, "CacheStats -- SegmentStats : segmentName:" + segmentName + " metrics:" + metrics.getNumbers() + " hitRate=" + hitRate + "%");
            instrumentCacheHits(segmentName, System.currentTimeMillis(), (int) hitRate);
        }
    }

    private static void instrumentCacheHits(String segmentName, long time, int hitRate) {
        segmentName = "cachehit." + segmentName;
    }

    public static void clear() {
        // Empties the underlying map directly rather than removing keys one by one.
        globalCache.getMap().clear();
    }

    static Metrics<GCStats> getGCStats() {
        return metrics;
    }

}
