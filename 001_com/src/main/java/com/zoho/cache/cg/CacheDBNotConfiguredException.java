package com.zoho.cache.cg;

/**
 * No store (Redis) is configured for cache versions.
 */
public class CacheDBNotConfiguredException extends Exception {

	public CacheDBNotConfiguredException(String message) {
		super(message);
	}
}
