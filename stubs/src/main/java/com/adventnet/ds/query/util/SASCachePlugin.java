/*
 * Stand-in for the app framework's SASCachePlugin (com.adventnet.ds.query.util), which can't be had.
 */
package com.adventnet.ds.query.util;

/** The query cache of the persistence layer, supplied by the application. */
public abstract class SASCachePlugin {

	private static volatile SASCachePlugin impl;

	public static void setSASCachePluginImpl(SASCachePlugin plugin) {
		impl = plugin;
	}

	public static SASCachePlugin getSASCachePluginImpl() {
		return impl;
	}
}
