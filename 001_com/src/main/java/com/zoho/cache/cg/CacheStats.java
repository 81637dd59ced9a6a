package com.zoho.cache.cg;

/**
 * Counters kept per cache segment.
 */
public enum CacheStats {
	hit, miss, put, invalidate
}
