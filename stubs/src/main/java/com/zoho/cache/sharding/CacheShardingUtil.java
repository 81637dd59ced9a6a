/*
 * Stand-in for the cache library's CacheShardingUtil (com.zoho.cache.sharding), which can't be had.
 */
package com.zoho.cache.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

/**
 * Shard choice per pool: the registered strategy, else a stable hash of the key modulo the current
 * maximum shard (shards are numbered from 1). Templates keep their configuration text.
 */
public class CacheShardingUtil {

	private static final Map<String, IntSupplier> MAX_SHARD = new ConcurrentHashMap<>();
	private static final Map<String, ShardingStrategy> STRATEGIES = new ConcurrentHashMap<>();
	private static final Map<String, String> TEMPLATE_OF_POOL = new ConcurrentHashMap<>();
	private static final Map<String, String> TEMPLATE_CONFIG = new ConcurrentHashMap<>();

	public static void registerSharding(String poolName, IntSupplier maxShard, ShardingStrategy strategy, String template, String templateConfig) {
		MAX_SHARD.put(poolName, maxShard);
		if (strategy != null) {
			STRATEGIES.put(poolName, strategy);
		}
		if (template != null) {
			TEMPLATE_OF_POOL.put(poolName, template);
			if (templateConfig != null) {
				TEMPLATE_CONFIG.put(template, templateConfig);
			}
		}
	}

	public static void reloadShardingConfig(String template, String templateConfig) {
		if (templateConfig != null) {
			TEMPLATE_CONFIG.put(template, templateConfig);
		}
	}

	public static String getShardingConfig(String template) {
		return TEMPLATE_CONFIG.get(template);
	}

	public static int getShardForKey(String poolName, String key) {
		IntSupplier max = MAX_SHARD.get(poolName);
		int maxShard = max == null ? 1 : Math.max(1, max.getAsInt());
		ShardingStrategy s = STRATEGIES.get(poolName);
		if (s != null) {
			return s.getShard(key, maxShard);
		}
		return (int) (Integer.toUnsignedLong(redis.clients.jedis.util.MurmurHash.hash(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), 0)) % maxShard) + 1;
	}

	public static int getShardForKey(String poolName, long key) {
		return getShardForKey(poolName, Long.toString(key));
	}
}
