package com.zoho.cache.cg;

import com.adventnet.ds.query.util.SASCachePlugin;

/**
 * The query cache plug-in the persistence layer is handed at cache start; its entries live in
 * the segments of GlobalCache.
 */
public class SASCachePluginImpl extends SASCachePlugin {
}
