package com.zoho.cache.cg;

import com.adventnet.ds.query.util.SASCachePlugin;

/**
 * The grid's cache plug-in, registered with the framework's query layer by CacheInitializer.
 */
class SASCachePluginImpl extends SASCachePlugin {
}
