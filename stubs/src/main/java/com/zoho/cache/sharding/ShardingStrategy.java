/*
 * Stand-in for the cache library's ShardingStrategy (com.zoho.cache.sharding), which can't be had.
 */
package com.zoho.cache.sharding;

/** Maps a key to a shard number from 1 to maxShard. */
public interface ShardingStrategy {

	int getShard(String key, int maxShard);
}
