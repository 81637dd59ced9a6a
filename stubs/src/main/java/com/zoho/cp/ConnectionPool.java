/*
 * Stand-in for the connection pool's ConnectionPool (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Hands out at most maxSize open connections from a ConnectionFactory, waiting up to the blocking
 * timeout for a free one; idle connections are kept for reuse up to the idle timeout.
 */
public class ConnectionPool {

	public enum ConnectionPoolStats {
		max_connections, used_connections, free_connections, connections_created, connections_closed, connections_taken, blocking_timeouts
	}

	private static final java.util.concurrent.atomic.AtomicInteger IDS = new java.util.concurrent.atomic.AtomicInteger();
	private static final ThreadLocal<Integer> BLOCKING_TIMEOUT = new ThreadLocal<>();

	private final ConnectionPoolConfig config;
	private volatile int maxConnections;
	private final Semaphore permits;
	private final java.util.Deque<Connection> idle = new java.util.concurrent.ConcurrentLinkedDeque<>();
	private final Set<Connection> inUse = ConcurrentHashMap.newKeySet();
	private final Metrics<ConnectionPoolStats> stats = new Metrics<>(ConnectionPoolStats.class);
	private volatile boolean active = true;
	private volatile boolean flushStaleConnections;
	private volatile String additionalUrlProps;
	private volatile String secondaryDS;

	public ConnectionPool(ConnectionPoolConfig config) {
		this.config = config;
		this.maxConnections = config.maxSize;
		this.permits = new Semaphore(config.maxSize, true);
	}

	public static void setBlockingTimeoutTl(int seconds) {
		BLOCKING_TIMEOUT.set(seconds);
	}

	public static void removeBlockingTimeoutTl() {
		BLOCKING_TIMEOUT.remove();
	}

	public ConnectionFactory getConnectionFactory() {
		return config.connectionFactory;
	}

	/** A connection whose close() gives it back to the pool. */
	public Connection getConnection() throws SQLException {
		if (!active) {
			throw new SQLException("Connection pool is inactive");
		}
		Integer t = BLOCKING_TIMEOUT.get();
		try {
			if (!permits.tryAcquire(t != null ? t : config.blockingTimeout, TimeUnit.SECONDS)) {
				stats.inc(ConnectionPoolStats.blocking_timeouts);
				throw new SQLException("No free connection within the blocking timeout (max " + maxConnections + ")");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SQLException(e);
		}
		try {
			Connection physical = idle.pollFirst();
			while (physical != null && (flushStaleConnections || !physical.isValid(2))) {
				closeQuietly(physical);
				physical = idle.pollFirst();
			}
			if (physical == null) {
				physical = config.connectionFactory.createConnection();
				stats.inc(ConnectionPoolStats.connections_created);
			}
			inUse.add(physical);
			stats.inc(ConnectionPoolStats.connections_taken);
			return wrap(physical);
		} catch (SQLException | RuntimeException e) {
			permits.release();
			throw e;
		}
	}

	private Connection wrap(Connection physical) {
		int id = IDS.incrementAndGet();
		InvocationHandler h = new InvocationHandler() {
			private boolean closed;
			private String requestParams;

			@Override
			public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
				switch (m.getName()) {
				case "close":
					if (!closed) {
						closed = true;
						giveBack(physical);
					}
					return null;
				case "getConnectionId":
					return id;
				case "setRequestParamsForDump":
					requestParams = (String) args[0];
					return null;
				case "isClosed":
					return closed || physical.isClosed();
				case "unwrap":
					return ((Class<?>) args[0]).isInstance(physical) ? physical : physical.unwrap((Class<?>) args[0]);
				default:
					if (closed) {
						throw new SQLException("Connection is closed");
					}
					try {
						return m.invoke(physical, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw e.getCause();
					}
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(LogicalConnection.class.getClassLoader(), new Class<?>[] { LogicalConnection.class }, h);
	}

	private void giveBack(Connection physical) {
		inUse.remove(physical);
		try {
			if (active && !physical.isClosed() && physical.getAutoCommit() && idle.size() < maxConnections) {
				idle.addFirst(physical);
			} else {
				closeQuietly(physical);
			}
		} catch (SQLException e) {
			closeQuietly(physical);
		} finally {
			permits.release();
		}
	}

	private void closeQuietly(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// already gone
		}
		stats.inc(ConnectionPoolStats.connections_closed);
	}

	public void flush() {
		Connection c;
		while ((c = idle.pollFirst()) != null) {
			closeQuietly(c);
		}
	}

	public void abortAllConnections() {
		abortAllConnections(false);
	}

	public void abortAllConnections(boolean force) {
		flush();
		if (force) {
			for (Connection c : inUse) {
				closeQuietly(c);
			}
		}
	}

	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			flush();
		}
	}

	public void setFlushStaleConnections(boolean flush) {
		this.flushStaleConnections = flush;
	}

	public synchronized void setMaxConnections(int max) {
		int diff = max - maxConnections;
		maxConnections = max;
		if (diff > 0) {
			permits.release(diff);
		} else if (diff < 0) {
			permits.acquireUninterruptibly(-diff);
		}
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxCachedConnections(int percent) {
		// every idle connection is kept up to the maximum size
	}

	public int getAvailableConnectionCount() {
		return permits.availablePermits();
	}

	public int getInUseConnectionCount() {
		return inUse.size();
	}

	public void appendAdditionalPropsInConnUrl(String props) {
		this.additionalUrlProps = props;
	}

	public void setSecondaryDS(String secondaryDS) {
		this.secondaryDS = secondaryDS;
	}

	/** A snapshot of the pool's figures. */
	public Metrics<ConnectionPoolStats> getStats() {
		stats.set(ConnectionPoolStats.max_connections, maxConnections);
		stats.set(ConnectionPoolStats.used_connections, inUse.size());
		stats.set(ConnectionPoolStats.free_connections, permits.availablePermits());
		Metrics<ConnectionPoolStats> copy = new Metrics<>(ConnectionPoolStats.class);
		stats.getNumbers().forEach(copy::set);
		return copy;
	}

	public TreeSet<TraceInfo> getSortedTraces() {
		return new TreeSet<>(Collections.emptySet());
	}
}
