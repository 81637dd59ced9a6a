package com.zoho.cache.cg;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache logging: debug lines at FINE, statistics at INFO; parameters as in Logger.log.
 */
public class CacheLogger {

	public static void debug(Logger logger, String msg, Object... params) {
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, msg, params);
		}
	}

	public static void info(Logger logger, String msg, Object... params) {
		logger.log(Level.INFO, msg, params);
	}
}
