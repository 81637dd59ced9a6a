/*
 * Stand-in for the cache library's JedisPoolInfo (com.zoho.cache.cp), which can't be had.
 */
package com.zoho.cache.cp;

import redis.clients.jedis.JedisPool;

/** An open Redis pool with where it points. */
public class JedisPoolInfo {

	private final String host;
	private final int port;
	private final int database;
	private final JedisPool pool;

	public JedisPoolInfo(String host, int port, int database, JedisPool pool) {
		this.host = host;
		this.port = port;
		this.database = database;
		this.pool = pool;
	}

	public static JedisPoolInfo of(JedisPoolBuilder.Builder b) {
		return new JedisPoolInfo(b.getHost(), b.getPort(), b.getDatabase(), b.build());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getDatabase() {
		return database;
	}

	public JedisPool getPool() {
		return pool;
	}

	public int getNumActive() {
		return pool.getNumActive();
	}

	public int getNumIdle() {
		return pool.getNumIdle();
	}

	@Override
	public String toString() {
		return host + ":" + port + "/" + database + " active " + pool.getNumActive() + " idle " + pool.getNumIdle();
	}
}
