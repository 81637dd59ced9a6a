/*
 * Stand-in for the cache library's ReplicaPoolConfig (com.zoho.cache.cp), which can't be had.
 */
package com.zoho.cache.cp;

/** The replica side of a master-replica pool: host and port of the replica. */
public class ReplicaPoolConfig {

	private String host;
	private int port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
