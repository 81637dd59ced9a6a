package com.zoho.cache.cg;

import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.JedisPoolInfo;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.UnifiedJedis;

/**
 * The open Redis pools by pool name (a sharded pool's name carries its "_shard" suffix), the
 * Redis IP each points to, and the category of each Redis IP.
 */
public class CacheUtil {

	private static final Logger LOGGER = Logger.getLogger(CacheUtil.class.getName());

	static final Map<String, String> poolNameVSIp = new ConcurrentHashMap<>();
	static final Map<String, String> redisIpVsCategory = new ConcurrentHashMap<>();
	private static final Map<String, JedisPoolInfo> poolNameVSPool = new ConcurrentHashMap<>();
	private static final Map<String, JedisPoolBuilder.Builder> poolNameVSBuilder = new ConcurrentHashMap<>();
	private static final Map<String, UnifiedJedis> poolNameVSUnified = new ConcurrentHashMap<>();

	/** Opens the pool; a pool already open under the name is replaced and closed. */
	static void createPoolMappings(String poolName, JedisPoolBuilder.Builder builder) {
		JedisPoolInfo old = poolNameVSPool.put(poolName, JedisPoolInfo.of(builder));
		poolNameVSBuilder.put(poolName, builder);
		poolNameVSIp.put(poolName, builder.getHost());
		closeUnified(poolName);
		if (old != null) {
			old.getPool().close();
		}
	}

	static void removePoolMappings(String poolName) {
		poolNameVSIp.remove(poolName);
		poolNameVSBuilder.remove(poolName);
		closeUnified(poolName);
		JedisPoolInfo old = poolNameVSPool.remove(poolName);
		if (old != null) {
			old.getPool().close();
		}
	}

	private static void closeUnified(String poolName) {
		UnifiedJedis unified = poolNameVSUnified.remove(poolName);
		if (unified != null) {
			unified.close();
		}
	}

	static Jedis getResource(String poolName) throws Exception {
		JedisPoolInfo info = poolNameVSPool.get(poolName);
		if (info == null) {
			throw new Exception("No redis connection pool with pool name :" + poolName);
		}
		return info.getPool().getResource();
	}

	static UnifiedJedis getUnifiedJedis(String poolName) throws Exception {
		JedisPoolBuilder.Builder builder = poolNameVSBuilder.get(poolName);
		if (builder == null) {
			throw new Exception("No redis connection pool with pool name :" + poolName);
		}
		return poolNameVSUnified.computeIfAbsent(poolName, k -> builder.buildUnified());
	}

	static JedisPoolInfo getPoolInfo(String poolName) {
		return poolNameVSPool.get(poolName);
	}

	static Map<String, JedisPoolInfo> getPoolInfos(String poolName) {
		JedisPoolInfo info = poolNameVSPool.get(poolName);
		return info == null ? Collections.emptyMap() : Collections.singletonMap(poolName, info);
	}

	/** Fills the category of each Redis IP from the category shards held in the grid DB. */
	static void loadRedisCIPAndCategory() throws Exception {
		RedisConnectionPoolHandler.loadCategoryShardIP();
		for (Map.Entry<String, String> e : RedisConnectionPoolHandler.categoryShardVSIp.entrySet()) {
			String categoryShard = e.getKey();
			redisIpVsCategory.put(e.getValue(), categoryShard.substring(0, categoryShard.lastIndexOf('_')));
		}
		LOGGER.log(Level.FINE, "Redis IP vs category: {0}", redisIpVsCategory);
	}
}
