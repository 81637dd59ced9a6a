package com.zoho.cache.cg;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.util.DBUtil;
import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.JedisPoolInfo;
import com.zoho.conf.Configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.providers.PooledConnectionProvider;

/**
 * The Redis connection pools by pool name (a name with a shard suffix for sharded pools), the
 * Redis IP each one points at, and the category of each Redis cluster IP.
 */
public class CacheUtil {

	private static final Logger LOGGER = Logger.getLogger(CacheUtil.class.getName());

	public static final Map<String, String> poolNameVSIp = new ConcurrentHashMap<>();
	public static final Map<String, String> redisIpVsCategory = new ConcurrentHashMap<>();

	private static final Map<String, JedisPoolInfo> poolNameVsInfo = new ConcurrentHashMap<>();
	private static final Map<String, UnifiedJedis> poolNameVsUnified = new ConcurrentHashMap<>();

	/** Opens the pool the builder describes under poolName, closing the one it replaces. */
	static void createPoolMappings(String poolName, JedisPoolBuilder.Builder builder) {
		JedisPoolInfo old = poolNameVsInfo.put(poolName, JedisPoolInfo.of(builder));
		closeUnified(poolName);
		poolNameVSIp.put(poolName, builder.getHost());
		if (old != null) {
			old.getPool().close();
		}
	}

	static void removePoolMappings(String poolName) {
		JedisPoolInfo old = poolNameVsInfo.remove(poolName);
		closeUnified(poolName);
		poolNameVSIp.remove(poolName);
		if (old != null) {
			old.getPool().close();
		}
	}

	private static void closeUnified(String poolName) {
		UnifiedJedis unified = poolNameVsUnified.remove(poolName);
		if (unified != null) {
			unified.close();
		}
	}

	static Jedis getResource(String poolName) throws Exception {
		return info(poolName).getPool().getResource();
	}

	/** A pooled client on the same Redis as poolName, shared by its callers; closing the pool closes it. */
	static UnifiedJedis getUnifiedJedis(String poolName) throws Exception {
		JedisPoolInfo info = info(poolName);
		return poolNameVsUnified.computeIfAbsent(poolName, name -> {
			DefaultJedisClientConfig.Builder config = DefaultJedisClientConfig.builder().database(info.getDatabase());
			String password = Configuration.getString("redis.password");
			if (password != null) {
				config.user(Configuration.getString("redis.username")).password(password);
			}
			return new UnifiedJedis(new PooledConnectionProvider(new HostAndPort(info.getHost(), info.getPort()), config.build()));
		});
	}

	private static JedisPoolInfo info(String poolName) throws Exception {
		JedisPoolInfo info = poolNameVsInfo.get(poolName);
		if (info == null) {
			throw new Exception("No redis connection pool named " + poolName);
		}
		return info;
	}

	static JedisPoolInfo getPoolInfo(String poolName) {
		return poolNameVsInfo.get(poolName);
	}

	/** The pool poolName and its shards (poolName followed by a shard suffix). */
	static Map<String, JedisPoolInfo> getPoolInfos(String poolName) {
		Map<String, JedisPoolInfo> infos = new HashMap<>();
		for (Map.Entry<String, JedisPoolInfo> entry : poolNameVsInfo.entrySet()) {
			if (entry.getKey().startsWith(poolName)) {
				infos.put(entry.getKey(), entry.getValue());
			}
		}
		return infos;
	}

	/** Reads the category of every Redis cluster IP from the main database. */
	static void loadRedisCIPAndCategory() throws Exception {
		Object old = SASThreadLocal.setToMainDatabase();
		try {
			Map<String, String> ipVsCategory = DBUtil.getResultSetAsMap(QueryProvider.get("com.zoho.cache.cg.CacheUtil.GetRedisCIPAndCategory"));
			redisIpVsCategory.putAll(ipVsCategory);
			LOGGER.fine("Redis cluster categories: " + ipVsCategory);
		} finally {
			SASThreadLocal.setThreadLocal(old);
		}
	}
}
