/*
 * Stand-in for the monitoring agent's ConnectionInfo (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

/** The kind of database call and the host it went to. */
public class ConnectionInfo {

	private final int dbCallType;
	private final String host;

	public ConnectionInfo(int dbCallType, String host) {
		this.dbCallType = dbCallType;
		this.host = host;
	}

	public int getDbCallType() {
		return dbCallType;
	}

	public String getHost() {
		return host;
	}
}
