package com.zoho.cache.cg;

import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

/**
 * Traces which thread took each Redis connection, and where, while tracing is on; the trace of a
 * pool lists the connections taken from it that are not yet back. Connection errors are counted
 * per pool in errorMap.
 */
public class RedisConnectionTracer {

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionTracer.class.getName());

	static final Map<String, ErrorDetail> errorMap = new ConcurrentHashMap<>();
	private static volatile boolean tracingEnabled = Configuration.getBoolean("com.zoho.sas.redis.connection.tracing", true);
	private static final boolean CONN_TRACING = Configuration.getBoolean("com.zoho.sas.redis.connection.trace.stack", true);
	private static final Map<Jedis, String[]> taken = new WeakHashMap<>();
	private static final AtomicLong abortCount = new AtomicLong();

	static class ErrorDetail {
		final AtomicLong prevErrorTime = new AtomicLong();
		final AtomicLong prevEventTime = new AtomicLong();
		final AtomicLong errCount = new AtomicLong();
		final AtomicBoolean connectionError = new AtomicBoolean();
	}

	static boolean isRedisTracingEnabled() {
		return tracingEnabled;
	}

	static boolean isRedisConnTracingEnabled() {
		return tracingEnabled && CONN_TRACING;
	}

	static void enableTracing() {
		tracingEnabled = true;
	}

	static void disableTracing() {
		tracingEnabled = false;
		synchronized (taken) {
			taken.clear();
		}
	}

	static void startRedisTracing(String poolName, Jedis jedis) {
		StringBuilder stack = new StringBuilder();
		if (CONN_TRACING) {
			for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
				stack.append("\tat ").append(e).append('\n');
			}
		}
		synchronized (taken) {
			taken.put(jedis, new String[] { poolName, Thread.currentThread().getName(), String.valueOf(System.currentTimeMillis()), stack.toString() });
		}
	}

	/** The connections of the pool (all pools when poolName is null) still out of the pool. */
	static StringBuilder getTrace(String poolName, boolean summaryOnly) {
		StringBuilder sb = new StringBuilder();
		synchronized (taken) {
			for (Map.Entry<Jedis, String[]> e : taken.entrySet()) {
				String[] t = e.getValue();
				// A connection handed back to its pool (or closed) is no longer traced.
				if ((poolName != null && !poolName.equals(t[0])) || isReturned(e.getKey())) {
					continue;
				}
				sb.append("Pool: ").append(t[0]).append(", Thread: ").append(t[1]).append(", Taken at: ").append(new java.util.Date(Long.parseLong(t[2]))).append('\n');
				if (!summaryOnly) {
					sb.append(t[3]);
				}
			}
		}
		return sb;
	}

	private static boolean isReturned(Jedis jedis) {
		try {
			java.lang.reflect.Field f = Jedis.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return f.get(jedis) == null || !jedis.isConnected();
		} catch (ReflectiveOperationException | RuntimeException e) {
			return !jedis.isConnected();
		}
	}

	static String getTrace() {
		return getTrace(null, false).toString();
	}

	static String getCategory(String redisIp) {
		return CacheUtil.redisIpVsCategory.get(redisIp);
	}

	static void raiseMIEvent(String poolName, String cip, boolean log) {
		Level level = log ? Level.WARNING : Level.FINE;
		LOGGER.log(level, "Redis connection issue on pool {0}, cip {1}, category {2}", new Object[] { poolName, cip, cip == null ? null : getCategory(cip) });
	}

	static void handleRedisConnectionAbort(String poolName) {
		abortCount.incrementAndGet();
		LOGGER.log(Level.SEVERE, "Redis connections of pool {0} exhausted:\n{1}", new Object[] { poolName, getTrace(poolName, true) });
	}

	static String getRedisConnStats() {
		StringBuilder sb = new StringBuilder();
		for (String poolName : CacheUtil.poolNameVSIp.keySet()) {
			ErrorDetail d = errorMap.get(poolName);
			sb.append(poolName).append(" (").append(CacheUtil.poolNameVSIp.get(poolName)).append("): ").append(CacheUtil.getPoolInfo(poolName))
					.append(", errors ").append(d == null ? 0 : d.errCount.get()).append('\n');
		}
		return sb.append("exhausted: ").append(abortCount.get()).toString();
	}
}
