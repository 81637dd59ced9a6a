/*
 * Each run logs every registered segment's counters and the global cache's size and statistics
 * through CacheLogger.debug. These lines are at FINE, so they only appear when that level is
 * enabled.
 */
package com.zoho.cache.cg;

import com.zoho.metrics.Metrics;

import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Every minute: writes each segment's counters and the global cache size to the cache log.
 */
class MetricSender extends TimerTask {

	private static final Logger LOGGER = Logger.getLogger(MetricSender.class.getName());

	@Override
	public void run() {
		try {
			for (String segmentName : CacheConf.map.keySet()) {
				Metrics<CacheStats> metrics = CacheConf.getConf(segmentName).getMetrics();
				CacheLogger.debug(LOGGER, "cache.{0} {1}", segmentName, metrics.getNumbers());
			}
			CacheLogger.debug(LOGGER, "cache.global size={0} {1}", GlobalCache.size(), GlobalCache.getGCStats().getNumbers());
		} catch (Throwable th) {
			LOGGER.log(java.util.logging.Level.INFO, "Exception while sending cache metrics", th);
		}
	}
}
