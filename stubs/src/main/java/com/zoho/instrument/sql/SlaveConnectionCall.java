/*
 * Stand-in for the monitoring agent's SlaveConnectionCall (com.zoho.instrument.sql), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.sql;

/** A connection opened to a replica. */
public class SlaveConnectionCall extends ConnectionCall {

	protected SlaveConnectionCall(String host) {
		super(host, "SLAVE_CONNECTION");
	}

	public static SlaveConnectionCall newInstance(String host) {
		return new SlaveConnectionCall(host);
	}
}
