/*
 * Stand-in for the connection pool's IdleConnectionRemover (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/** Keeps the pools of data sources so their idle connections can be closed together. */
public class IdleConnectionRemover {

	private static final Map<DataSource, ConnectionPool> POOLS = new ConcurrentHashMap<>();

	public static void register(DataSource ds, ConnectionPool pool) {
		POOLS.put(ds, pool);
	}

	public static void removeResources(DataSource ds) {
		ConnectionPool pool = POOLS.remove(ds);
		if (pool != null) {
			pool.flush();
		}
	}

	public static void removeIdleConnections() {
		for (ConnectionPool pool : POOLS.values()) {
			pool.flush();
		}
	}
}
