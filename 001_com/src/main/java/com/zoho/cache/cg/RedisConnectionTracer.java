package com.zoho.cache.cg;

import com.zoho.cache.cp.JedisPoolInfo;
import com.zoho.conf.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * Traces who took each Redis connection: for every pooled connection, the thread and stack of
 * its last borrower. Used to report and clean up when a pool runs dry. Tracing is on unless
 * "com.zoho.sas.redis.tracing" is false; dumping traces can also be switched at run time.
 */
public class RedisConnectionTracer {

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionTracer.class.getName());
	private static final String NEWLINE = System.lineSeparator();

	private static final boolean TRACING = Configuration.getBoolean("com.zoho.sas.redis.tracing", true);
	private static volatile boolean connTracingEnabled = true;

	static final Map<String, ErrorDetail> errorMap = new ConcurrentHashMap<>();
	private static final Map<String, Map<Jedis, Borrow>> borrows = new ConcurrentHashMap<>();

	static class ErrorDetail {
		final AtomicLong prevErrorTime = new AtomicLong(System.currentTimeMillis());
		final AtomicLong errCount = new AtomicLong();
		final AtomicBoolean connectionError = new AtomicBoolean();
		final AtomicLong prevEventTime = new AtomicLong();
	}

	private static class Borrow {
		final Thread thread = Thread.currentThread();
		final long time = System.currentTimeMillis();
		final StackTraceElement[] stack = new Throwable().getStackTrace();
	}

	static boolean isRedisTracingEnabled() {
		return TRACING;
	}

	static boolean isRedisConnTracingEnabled() {
		return connTracingEnabled;
	}

	static void enableTracing() {
		connTracingEnabled = true;
	}

	static void disableTracing() {
		connTracingEnabled = false;
	}

	static void startRedisTracing(String poolName, Jedis jedis) {
		Map<Jedis, Borrow> pool = borrows.computeIfAbsent(poolName, name -> new WeakHashMap<>());
		synchronized (pool) {
			pool.put(jedis, new Borrow());
		}
	}

	/** The last borrower of each connection of the pool, oldest first; withIdle false leaves out borrowers that finished. */
	static StringBuilder getTrace(String poolName, boolean withIdle) {
		StringBuilder sb = new StringBuilder("Pool ").append(poolName).append(NEWLINE);
		Map<Jedis, Borrow> pool = borrows.get(poolName);
		if (pool == null) {
			return sb;
		}
		List<Borrow> list;
		synchronized (pool) {
			list = new ArrayList<>(pool.values());
		}
		list.sort((a, b) -> Long.compare(a.time, b.time));
		long now = System.currentTimeMillis();
		for (Borrow borrow : list) {
			if (!withIdle && !borrow.thread.isAlive()) {
				continue;
			}
			sb.append("  taken ").append(now - borrow.time).append(" ms ago by ").append(borrow.thread.getName())
					.append(borrow.thread.isAlive() ? "" : " (ended)").append(NEWLINE);
			for (int i = 3; i < borrow.stack.length && i < 23; i++) {
				sb.append("\tat ").append(borrow.stack[i]).append(NEWLINE);
			}
		}
		return sb;
	}

	static String getTrace() {
		StringBuilder sb = new StringBuilder();
		for (String poolName : borrows.keySet()) {
			sb.append(getTrace(poolName, true));
		}
		return sb.toString();
	}

	/** Closes the connections of the pool whose borrowing thread has ended: they can never be returned. */
	static void handleRedisConnectionAbort(String poolName) {
		Map<Jedis, Borrow> pool = borrows.get(poolName);
		if (pool == null) {
			return;
		}
		synchronized (pool) {
			pool.entrySet().removeIf(entry -> {
				if (entry.getValue().thread.isAlive()) {
					return false;
				}
				try {
					entry.getKey().close();
				} catch (Exception e) {
					LOGGER.log(Level.FINE, "closing an abandoned redis connection of " + poolName, e);
				}
				return true;
			});
		}
	}

	static void raiseMIEvent(String poolName, String cip, boolean isEventLogRequired) {
		LOGGER.log(isEventLogRequired ? Level.WARNING : Level.FINE, "Redis connection issue on pool {0} ({1})", new Object[] {poolName, cip});
	}

	static String getCategory(String redisIp) {
		return CacheUtil.redisIpVsCategory.get(redisIp);
	}

	/** Active and idle connections of every pool. */
	static String getRedisConnStats() {
		StringBuilder sb = new StringBuilder();
		for (String poolName : CacheUtil.poolNameVSIp.keySet()) {
			JedisPoolInfo info = CacheUtil.getPoolInfo(poolName);
			if (info != null) {
				sb.append(poolName).append(": ").append(info).append(NEWLINE);
			}
		}
		return sb.toString();
	}
}
