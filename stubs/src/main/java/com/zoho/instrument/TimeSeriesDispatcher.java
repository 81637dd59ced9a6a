/*
 * Stand-in for the monitoring agent's TimeSeriesDispatcher (com.zoho.instrument), which can't be had:
 * it logs the figures gathered instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Starts the periodic dispatch of the figures gathered (here: a FINE log line every minute). */
public class TimeSeriesDispatcher {

	private static final Logger LOGGER = Logger.getLogger(TimeSeriesDispatcher.class.getName());
	private static ScheduledExecutorService timer;

	public static synchronized void initialize() {
		if (timer == null) {
			timer = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "TimeSeriesDispatcher");
				t.setDaemon(true);
				return t;
			});
			timer.scheduleAtFixedRate(() -> LOGGER.log(Level.FINE, "time series dispatched"), 1, 1, TimeUnit.MINUTES);
		}
	}
}
