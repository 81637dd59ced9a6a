/*
 * Stand-in for the monitoring agent's ConnectionCall (com.zoho.instrument.sql), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.sql;

import java.util.logging.Level;
import java.util.logging.Logger;

/** One connection opened to a host, with how long it took. */
public class ConnectionCall {

	private static final Logger LOGGER = Logger.getLogger(ConnectionCall.class.getName());

	protected final String host;
	protected final String name;
	private long start;

	protected ConnectionCall(String host, String name) {
		this.host = host;
		this.name = name;
	}

	public static ConnectionCall newInstance(String host) {
		return new ConnectionCall(host, "SQL_CONNECTION");
	}

	public static ConnectionCall newInstance(String host, String name) {
		return new ConnectionCall(host, name);
	}

	public void start() {
		start = System.nanoTime();
	}

	public void complete() {
		complete(null);
	}

	public void complete(Exception error) {
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.log(Level.FINER, "{0} to {1} in {2} us{3}", new Object[] { name, host, (System.nanoTime() - start) / 1000, error == null ? "" : " failed: " + error.getMessage() });
		}
	}
}
