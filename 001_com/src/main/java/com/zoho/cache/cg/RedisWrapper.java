/*
 * Keeps a version-number counter in redis for each cache key, stored under key.getKey(); it is
 * read with GET, bumped with INCR and created or advanced with INCRBY. initialize must run before
 * any other call. It builds either one named pool for the configured server or, when a shard
 * category is configured, a category pool whose shard is picked per key from the user ID. The pool
 * and category names are static and shared by all instances, and the static metrics count each
 * operation's successes and failures. Read and add failures are logged and return null, while
 * update failures are counted and rethrown.
 */
package com.zoho.cache.cg;

import com.zoho.conf.Configuration;
import com.zoho.metrics.Metrics;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.SafeEncoder;

public class RedisWrapper extends CGCacheWrapper {

  /**
   * In category mode initialize rewrites this name, for example to "sascgcache_cat1" for category
   * "cat1", and getJedis then uses the rewritten name.
   */
  public static String poolName = "sascgcache";

  private static final Logger LOGGER = Logger.getLogger(RedisWrapper.class.getName());

  enum RedisStats {
    get,
    update,
    add,
    failed_get,
    failed_update,
    failed_add
  }

  /**
   * Stays null until initialize reads it; null selects single-server mode both in initialize and
   * in getJedis.
   */
  private static String categoryName = null;

  static Metrics<RedisStats> metrics = new Metrics<RedisStats>(RedisStats.class);

  @Override
  void initialize() throws Exception {
    categoryName = Configuration.getString("com.zoho.sas.cgcache.shard.categoryName");
    // Each of the three timeouts defaults to 200 when its property is absent.
    int readTimeOut = Configuration.getInteger(RedisWrapper.class.getName() + ".readtimeout", 200);
    int connectTimeOut = Configuration.getInteger(RedisWrapper.class.getName() + ".connTimeout", 200);
    int waitTimeOut = Configuration.getInteger(RedisWrapper.class.getName() + ".waitTimeout", 200);
    if (categoryName == null) {
      String server = com.adventnet.sas.provisioning.Configuration.get("redis-server-ip");
      // A server value of "default" means no redis is configured, so initialization fails with
      // CacheDBNotConfiguredException instead of building a pool.
      if ("default".equals(server)) {
        LOGGER.log(Level.INFO, "Redis server details are not configured. So Redis has been disabled. Server : {0}", server);
        throw new CacheDBNotConfiguredException("Redis server details are not configured");
      }
      else {
        CacheLogger.info(LOGGER, "initialize called for server:" + server);
        CacheLogger.info(LOGGER, "Going to initialize jedis pool.");
        RedisConnectionPoolHandler.initialize(server, poolName, getMaxActiveConnections(), readTimeOut, 0, connectTimeOut, waitTimeOut);
        CacheLogger.info(LOGGER, "Jedis pool has been configured. for Main redis.");
      }
    }
    else {
      CacheLogger.info(LOGGER, "Going to initialize jedis pool for category {0}", categoryName);
      // The category must already be known to RedisConnectionPoolHandler; otherwise initialization
      // stops here.
      if(!(RedisConnectionPoolHandler.isCategoryExists(categoryName))){
        throw new Exception("The given category name "+categoryName+" does not exists.");
      }
      RedisPoolConfig rpc = new RedisPoolConfig(getMaxActiveConnections(), readTimeOut, connectTimeOut, waitTimeOut);
      rpc.setDbName(0);
      poolName = new StringBuilder(poolName).append("_").append(categoryName).toString();
      RedisConnectionPoolHandler.initCategoryPoolname(poolName, categoryName, rpc);
      CacheLogger.info(LOGGER, "JedisPool has been initialized successfully for category {0} and poolName {1}", categoryName, poolName);
    }
    CacheLogger.info(LOGGER, "JedisPool has been initialized successfully....");
  }

  private int getMaxActiveConnections() {
    final String property = RedisWrapper.class.getName() + ".max-active-connection";
    return Configuration.getInteger(property, 8);
  }

  @Override
  public boolean isCacheDBEnabled() {
    return true;
  }

  @Override
  public Long addAndFetchCacheVersion(CacheKey key, long versionNum) throws Exception {
    try (Jedis jedis = getJedis(key)){
      // INCRBY treats a missing key as 0, so with versionNum 0 (as the policy handlers pass) it
      // creates the key at 0 when absent and otherwise returns the stored value unchanged.
      versionNum = jedis.incrBy(SafeEncoder.encode(key.getKey()), versionNum);
      metrics.inc(RedisStats.add);
      return versionNum;
    } catch (Exception excp) {
      LOGGER.log(Level.INFO, "Exception while doing addAndFetchCacheVersion number operation in redis. Exception details - ", excp);
      metrics.inc(RedisStats.failed_add);
    }
    return null;
  }

  @Override
  public Long getCacheVersionNum(CacheKey key) {
    try (Jedis jedis = getJedis(key)){
      final String versionNum;
      // A missing key gives null; a stored value that is not a number makes parseLong throw, which
      // the catch below also turns into null.
      Long cacheVersionNum = (versionNum = jedis.get(key.getKey())) != null ? Long.parseLong(versionNum) : null;
      metrics.inc(RedisStats.get);
      CacheLogger.debug(LOGGER, "Cache Version number got from redis is {0}", cacheVersionNum);
      return cacheVersionNum;
    } catch (Exception excp) {
      metrics.inc(RedisStats.failed_get);
      LOGGER.log(Level.INFO, "Exception while getting version number from redis. This is harmless and can be ignored for coarse-grained cache. Exception details - ", excp);
    }
    // Null covers both a missing version and a redis failure, and the invalidation handler treats
    // either one by dropping the cached entry.
    return null;
  }

  @Override
  public void updateCacheVersionNum(CacheKey key) throws Exception {
    try (Jedis jedis = getJedis(key)){
      // INCR creates an absent key with the value 1.
      Long updatedVersion = jedis.incr(SafeEncoder.encode(key.getKey()));
      metrics.inc(RedisStats.update);
      CacheLogger.debug(LOGGER, "Updating Cache version number in Redis, key : {0}, updatedVersion : {1}", key, updatedVersion);
    } catch (Exception excp) {
      metrics.inc(RedisStats.failed_update);
      throw excp;
    }
  }

  @Override
  String flushAll() throws Exception {
    throw new Exception("Flush db is NOT supported.");
  }

  private Jedis getJedis(CacheKey key) throws Exception {
    if (categoryName != null) {
      final int maxShard = RedisConnectionPoolHandler.getMaxShard(categoryName);
      // Shards are numbered from 1, so with maxShard 4 a user ID of 1234 gives 1234 % 4 = 2 and
      // shard 3.
      final int shard = (int) (key.getUserID() % maxShard) + 1;
      CacheLogger.debug(LOGGER, "Getting connection for shard : {0} in category {1}", shard, categoryName);
      return RedisConnectionPoolHandler.getRedisConnection(poolName, shard);
    }
    return RedisConnectionPoolHandler.getRedisConnection(poolName);
  }

}
