package com.zoho.cache.cg;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.DBUtil;
import com.zoho.cache.cp.JedisPoolBuilder;
import com.zoho.cache.cp.JedisPoolInfo;
import com.zoho.cache.sharding.CacheShardingUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.cache.redis.JedisConnectionFactory;
import com.zoho.sas.cache.redis.RedisConfig;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.zcp.cache.cp.proxy.ZcpCachePropagationType;
import com.zoho.zcp.cache.cp.proxy.ZcpCachePublisher;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.UnifiedJedis;

public class RedisConnectionPoolHandler { 

	/**
	 * Keys may carry a "_shard" suffix, as built by getPoolName.
	 */
	private static Map<String,RedisPoolConfig> poolnameVSPoolConfig = new ConcurrentHashMap<>();

	private static Map<String,String> poolNameVSCategoryName = new ConcurrentHashMap<>();

	/**
	 * Keys are "category_shard" and values are cluster IPs. The map is filled lazily and cleared
	 * on category reloads.
	 */
	protected static Map<String,String> categoryShardVSIp = new ConcurrentHashMap<>();

	private static Map<String,Integer> categoryVSMaxShard = new ConcurrentHashMap<>();

	private static Map<String,RedisConfig> clusterIpVsRedisConfig = new ConcurrentHashMap<>();

	private static Object lock = new Object(); 
	/**
	 * This is read and written only while holding lock.
	 */
	private static long lastExecutionTime = 0;

	private static final Logger LOGGER =  Logger.getLogger(RedisConnectionPoolHandler.class.getName());

	private static String defaulIP = "default";
	private static String defaultPoolName = "Default"; 

	private static final String DEFAULT_CATEGORY = "default"; 
	private static final int DEFAULT_DB_NAME = 1;

	private static int defaultMaxActiveConn = Configuration.getInteger("zcp.sas.cache.defaultMaxActiveConn",8);
	private static int defaultMaxIdleConn = Configuration.getInteger("zcp.sas.cache.defaultMaxIdleConn", 8);
	private static int defaultReadTimeOut = Configuration.getInteger("zcp.sas.cache.defaultReadTimeOut", 2000);
	private static int defaultConnectionTimeoutMillis = Configuration.getInteger("zcp.sas.cache.defaultConnectionTimeoutMillis", 500);
	private static int defaultMaxWaitMillis = Configuration.getInteger("zcp.sas.cache.defaultMaxWaitMillis", 2000);
	public static int defaultBlockingSocketTimeoutMillis = Configuration.getInteger("zcp.sas.cache.blockingSocketTimeoutMillis", 0);

	private static String mainDBIP = null;

	private static AtomicInteger initPoolExceptionCount = new AtomicInteger();
	private static final String REMOVED = "REMOVED";
	private static final String MODIFIED = "MODIFIED";
	private static final String ADDED = "ADDED";

	private static final String CACHE_SHARD_TEMPLATE_PREFIX = "cst";

	/**
	 * These defaults are read once at class load. Later configuration changes do not affect them.
	 */
	private static final RedisPoolConfig DEFAULT_POOL_CONFIG = new RedisPoolConfig(Integer.valueOf(DEFAULT_DB_NAME), Integer.valueOf(defaultMaxActiveConn), Integer.valueOf(defaultReadTimeOut), Integer.valueOf(defaultConnectionTimeoutMillis), Integer.valueOf(defaultMaxWaitMillis), Integer.valueOf(defaultMaxIdleConn), 
			Integer.valueOf(defaultBlockingSocketTimeoutMillis));
	private static final RedisConfig DEFAULT_REDIS_CONFIG = new RedisConfig(false, 0, 6379, false);
	private static final String GET_GRID_CONF_PROP_NAME_N_VAL = "com.zoho.cache.cg.RedisConnectionPoolHandler.GetGridConfDBPropNameAndValue";
	private static final String GET_REDIS_CATEGORY_SHARD_CIP = "com.zoho.cache.cg.RedisConnectionPoolHandler.getRedisCategoryShardCIPInfo";

	private static final String GET_REDIS_CLUSTER_CONFIG = "com.zoho.cache.cg.RedisConnectionPoolHandler.getRedisClusterConfig";

	private static final String GET_ALL_SHARD_TEMPLATE_CONFIGS = "com.zoho.cache.cg.RedisConnectionPoolHandler.getAllShardTemplateConfigs";


	public static final String STARTUP_SCHEMA = SASInitializer.getProp("schemaname");

	private static String jedisPoolMappingKey = null;

	private static void init(String cip, String poolName , Integer shard, RedisPoolConfig poolConfig) throws Exception{

		// Sharded pools are stored as "name_shard", e.g. "cache" with shard 3 becomes "cache_3".
		// The existence check then runs on that suffixed name.
		poolName = getPoolName(poolName, shard);
		poolExist(poolName); //No I18N

		//Poolname initialization without shard is done to reserve the poolname only if the poolname is new. There might be a scenario where the cip is updated for a poolname.
		if(Objects.isNull(shard)) {
			checkPoolNameConflict(poolName, cip); //No I18N
		}
		initJedisPool(cip, poolName , shard, poolConfig);
	}

	private static void initJedisPool(String cip, String poolName , Integer shard, RedisPoolConfig poolConfig) throws Exception {
		boolean reinitialization = false; // identifying poolname re-initialization
		// This is read before the pool mappings are created below, so it reflects whether the name
		// existed before this call.
		reinitialization = CacheUtil.poolNameVSIp.containsKey(poolName);
		// Each null field falls back to its configured default, and a null config falls back to
		// DEFAULT_POOL_CONFIG as a whole.
		poolConfig = getDefaultIfNull(poolConfig, DEFAULT_POOL_CONFIG);
		int maxActiveConnections = getDefaultIfNull(poolConfig.getMaxActiveConn(), defaultMaxActiveConn);
		int readTimeOut = getDefaultIfNull(poolConfig.getReadTimeout(), defaultReadTimeOut);
		int connectionTimeoutMillis = getDefaultIfNull(poolConfig.getConnectionTimeoutMillis(), defaultConnectionTimeoutMillis);
		int maxWaitMillis = getDefaultIfNull(poolConfig.getMaxWaitMillis(), defaultMaxWaitMillis);
		int blockingSocketTimeoutMillis = getDefaultIfNull(poolConfig.getBlockingSocketTimeoutMillis(), defaultBlockingSocketTimeoutMillis);
		
		RedisConfig redisConfig = getRedisConfig(cip);
		// This non-TLS port is replaced below when TLS is enabled.
		int portNo = redisConfig.getNonTlsPort();

		Integer dbName = poolConfig.getDbName();
		if(dbName == null) {
			dbName = getDBName(poolName);
		}
		else {
			int dbno = dbName;
			int dbStart = RedisUtil.getDBStart();

			// A db number from 0 to 15 is taken as relative and shifted by dbStart; larger numbers
			// are taken as absolute. With dbStart 16, a dbName of 3 becomes 19, while 20 stays 20.
			if( dbno >=0 && dbno <= 15) {
				dbno += dbStart;
			}

			// After shifting, the db must lie in [dbStart, dbStart+15]. The two ends of that range
			// are open only to pools whose names start with "redisspacedetail" or
			// RedisWrapper.poolName. With dbStart 16, dbName 0 becomes 16 and is rejected for any
			// other pool.
			if(dbno < dbStart || dbno > 15+dbStart) {
				throw new Exception("Unable to initialize the redis connection pool. The passed db:"+dbno+" is not in the allowed Redis db range -> ["+(dbStart+1)+","+(dbStart+14)+"].");
			}
			else if( (dbno == dbStart || dbno == 15+dbStart) && !(poolName.startsWith("redisspacedetail") || poolName.startsWith(RedisWrapper.poolName)) ) {
				throw new Exception("Unable to initialize the redis connection pool for Redis db "+dbStart+" or Redis db "+(dbStart+15) +". These two dbs are reserved for SAS.");
			}
			dbName = dbno;
		}

		boolean ssl = false;
		SSLSocketFactory sslSocketFactory = null;
		SSLParameters sslParameters = null;

		// With TLS the TLS port replaces the non-TLS port, and the SSL factory and parameters are
		// attached.
		if(redisConfig.isTlsEnabled()) {
			ssl = true;
			portNo = redisConfig.getTlsPort();
			sslSocketFactory = RedisUtil.getSSLSocketFactory();
			sslParameters = RedisUtil.getSSLParameters();
		}

		JedisPoolBuilder.Builder builder = JedisPoolBuilder.builder().maxTotal(maxActiveConnections).maxWaitMillis(maxWaitMillis)
				.host(cip).port(portNo).connectionTimeout(connectionTimeoutMillis).blockingSocketTimeoutMillis(blockingSocketTimeoutMillis).soTimeout(readTimeOut)
				.auth(redisConfig.isAuthEnabled()).database(dbName)
				.ssl(ssl).sslSocketFactory(sslSocketFactory).sslParameters(sslParameters)
				.circuitBreaker(poolConfig.isCircuitBreakerEnabled()).circuitBreakerConfig(poolConfig.getCircuitBreakerConfig())
				.replicaPoolConfig(poolConfig.getReplicaPoolConfig())// Passing even null replicaPoolConfig to make use of either master-replica or cluster config.
				.readOnlyPreference(poolConfig.getReadOnlyPreference())
				;
		// maxIdle is set only when it is given. Otherwise the builder keeps its own value.
		if(Objects.nonNull(poolConfig.getMaxIdleConn())) {
			builder.maxIdle(poolConfig.getMaxIdleConn());
		}

		CacheUtil.createPoolMappings(poolName, builder);

		// The config is stored under the possibly suffixed name, so a reinitialization can find it
		// by the pool's key.
		poolnameVSPoolConfig.put(poolName, poolConfig);
		if(reinitialization) {
			LOGGER.log(Level.INFO, "JedisPool: {0} has been re-initialized successfully.... ", new Object[] {poolName});
		} else {
			LOGGER.log(Level.INFO, "JedisPool has been initialized successfully.... Cluster IP: {0}, Port: {1}, PoolName: {2}, DB No: {3}, Shard: {4}, TLS/SSL: {5}, Authentication: {6}, CircuitBreakerEnabled: {7}, ReadOnlyPreference: {8}",new Object[] {cip,portNo,poolName,dbName,getDefaultIfNull(shard, "-"),ssl, redisConfig.isAuthEnabled(), poolConfig.isCircuitBreakerEnabled(), getDefaultIfNull(poolConfig.getReadOnlyPreference(), "-")});
		}
	}

	/**
	 * To check whether main redis details configured or not
	 * @returns boolean - true if main redis details configured. false otherwise.
	 * */
	public static boolean isMainClusterExists() throws Exception {
		setMainRedisIP();
		// defaulIP holds the "default" marker until a main Redis IP has been read.
		return !DEFAULT_CATEGORY.equals(defaulIP);
	}

	/**
	 * To check whether the given cluster details configured or not.
	 * @param cip - Redis cluster ip
	 * @returns boolean - true if cluster exists. false otherwise.
	 * */
	public static boolean isClusterExists(String cip) throws Exception {
		loadClusterIpVsRedisConfig();
		return clusterIpVsRedisConfig.containsKey(cip);
	}

	/**
	 * To get the RedisConfig for the given cluster ip.
	 * @param cip - Redis cluster ip
	 * @return RedisConfig
	 * @throws Exception
	 */
	public static RedisConfig getRedisConfig(String cip) throws Exception {
		loadClusterIpVsRedisConfig();
		RedisConfig config = clusterIpVsRedisConfig.get(cip);
		if (Objects.isNull(config)) {
			// The map is filled while holding its lock, so a miss is read again once any load in
			// progress has finished.
			synchronized (clusterIpVsRedisConfig) {
				config = clusterIpVsRedisConfig.get(cip);
			}
		}
		// An unknown cip gets DEFAULT_REDIS_CONFIG rather than null.
		return getDefaultIfNull(config, DEFAULT_REDIS_CONFIG);
	}

	/**
	 * To get the Redis port for the given cluster ip.
	 * @param cip - Redis cluster ip
	 * @return Redis port
	 * @throws Exception
	 */
	public static int getRedisPort(String cip) throws Exception {
		RedisConfig redisConfig = getRedisConfig(cip);
		if(redisConfig.isTlsEnabled()) {
			return redisConfig.getTlsPort();
		}
		return redisConfig.getNonTlsPort();
	}

	private static void poolExist(String key) throws Exception {
		// Both explicit and lazy initialization go through this check, so one pool name can be
		// registered only once.
		if (CacheUtil.poolNameVSIp.containsKey(key)) {
			throw new Exception("Already intialized a redis connection pool with pool name :" + key + ". Please initialize with a new pool name.");
		}		
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * */
	public static void initialize(String cip, String poolName , int maxActiveConn, int readTimeOut) throws Exception {

		RedisPoolConfig poolConfig = new RedisPoolConfig();
		poolConfig.setMaxActiveConn(maxActiveConn);
		poolConfig.setReadTimeout(readTimeOut);
		init(cip, poolName, null, poolConfig);
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * */
	public static void initialize(String poolName, int maxActiveConn, int readTimeOut) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut);
	}


	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * */
	public static void initialize(String cip, String poolName) throws Exception{
		initialize(cip, poolName, defaultMaxActiveConn, defaultReadTimeOut);
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * */
	public static void initialize(String poolName) throws Exception {
		initialize(getDefaultRedisIP(), poolName);
	}

	/**
	 * To initialize a Redis connection pool with 'Default' as pool name.The Redis server IP/host should be passed via Conf Wizard.
	 * */
	public static void initialize() throws Exception{
		initialize(defaultPoolName);
	}

	/**
	 * To initialize a Redis connection pool with 'Default' as pool name. The Redis server IP/host should be passed via Conf Wizard.
	 * @param dbname - The Redis database name
	 * */
	public static void initialize(int dbname) throws Exception {
		initialize(defaultPoolName, dbname);
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param
	 * dbname - The Redis database name
	 * */
	public static void initialize(String poolName, int dbname) throws Exception {
		initialize(getDefaultRedisIP(), poolName, dbname);
	}


	/**
	 * To initialize a Redis connection pool.
	 * @param cip - Redis Cluster IP
	 * @param poolName - The name of the pool
	 * @param dbname - The Redis database name
	 * */
	public static void initialize(String cip, String poolName , int dbname) throws Exception {
		initialize(cip, poolName, defaultMaxActiveConn, defaultReadTimeOut, dbname);
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * @param
	 * dbname - The Redis database name
	 * */
	public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname) throws Exception {
		initialize(getDefaultRedisIP(), poolName , maxActiveConn, readTimeOut, dbname);
	}


	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * @param dbname - The Redis database name
	 * */
	public static void initialize(String cip, String poolName , int maxActiveConn, int readTimeOut, int dbname) throws Exception {
		RedisPoolConfig poolConfig = new RedisPoolConfig();
		poolConfig.setDbName(dbname);
		poolConfig.setMaxActiveConn(maxActiveConn);
		poolConfig.setReadTimeout(readTimeOut);
		init(cip, poolName, null, poolConfig);
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * @param dbname - The Redis database name
	 * @param connectionTimeoutMillis - The connection timeout in millis
	 * */
	public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis);
	}
	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * @param dbname - The Redis database name
	 * @param connectionTimeoutMillis - The connection timeout in millis
	 * */
	public static void initialize(String cip, String poolName , int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis) throws Exception {
		initialize(cip, poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis, defaultMaxWaitMillis);
	}
	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * @param dbname - The Redis database name
	 * @param connectionTimeoutMillis - The connection timeout in millis
	 * @param maxWaitMillis - The maximum time to wait for a connection to become available.
	 * */
	public static void initialize(String poolName, int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis, int maxWaitMillis) throws Exception {
		initialize(getDefaultRedisIP(), poolName, maxActiveConn, readTimeOut, dbname, connectionTimeoutMillis, maxWaitMillis);
	}
	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param maxActiveConn - The max active connections
	 * @param readTimeOut - The read timeout in millis
	 * @param dbname - The Redis database name
	 * @param connectionTimeoutMillis - The connection timeout in millis
	 * @param maxWaitMillis - The maximum time to wait for a connection to become available.
	 * */
	public static void initialize(String cip, String poolName , int maxActiveConn, int readTimeOut, int dbname, int connectionTimeoutMillis, int maxWaitMillis) throws Exception {
		RedisPoolConfig poolConfig = new RedisPoolConfig();
		poolConfig.setDbName(dbname);
		poolConfig.setMaxActiveConn(maxActiveConn);
		poolConfig.setReadTimeout(readTimeOut);
		poolConfig.setConnectionTimeoutMillis(connectionTimeoutMillis);
		poolConfig.setMaxWaitMillis(maxWaitMillis);
		
		init(cip, poolName, null, poolConfig);
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param poolConfig - The pool config
	 * */
	public static void initialize(String cip, String poolName , RedisPoolConfig poolConfig) throws Exception {
		init(cip, poolName, null, poolConfig);
	}

	/**
	 * To initialize a Redis connection pool.The Redis server IP/host should be passed via Conf Wizard.
	 * @param poolName - The name of the pool
	 * @param poolConfig - The pool config
	 * */
	public static void initialize(String poolName , RedisPoolConfig poolConfig) throws Exception {
		initialize(getDefaultRedisIP(), poolName, poolConfig);
	}

	public static void initCategoryPoolname(String poolName, String category, RedisPoolConfig poolConfig) throws Exception {
		if(Objects.isNull(category) || Objects.isNull(poolName)) {
			throw new NullPointerException("CategoryName / PoolName can't be NULL");
		}
		String categoryName = category.toLowerCase();
		// The category is checked first so that an unknown category throws before any map entry is
		// added.
		getMaxShard(categoryName); //validate categoryName

		poolNameExist(poolName);
		checkPoolNameConflict(poolName, categoryName);
		poolConfig = getDefaultIfNull(poolConfig, DEFAULT_POOL_CONFIG);
		
		String shardingTemplate = null;
		String shardTemplateConfig = null;
		if(!Objects.isNull(poolConfig.getShardingTemplate()) && !poolConfig.getShardingTemplate().isEmpty()) {
			// The template key is "category:template" in lowercase, e.g. category "orders" and
			// template "Hash" give "orders:hash". The stored property is then looked up as
			// "cst:orders:hash".
			shardingTemplate = (categoryName + ":" + poolConfig.getShardingTemplate().toLowerCase());
			shardTemplateConfig = fetchShardTemplateConfig(shardingTemplate);
			if(shardTemplateConfig == null) {
				throw new Exception("Shard template config is not found for the sharding template : " + shardingTemplate + " under category : " + categoryName);
			}
		}

		// Entries are added only after every check above has passed.
		poolNameVSCategoryName.put(poolName, categoryName);
		poolnameVSPoolConfig.put(poolName, poolConfig);
		
		// The supplier reads the max shard on every call, so a reload of categoryVSMaxShard takes
		// effect without registering again. The checked exception is wrapped because IntSupplier
		// cannot throw one.
		IntSupplier maxShardSupplier = () -> {
			try {
				return getMaxShard(categoryName);
			} catch (Exception e) {
				throw new RuntimeException("Failed to get max shard for category: " + categoryName, e);
			}
		};
		CacheShardingUtil.registerSharding(poolName, maxShardSupplier, poolConfig.getShardingStrategy(), shardingTemplate, shardTemplateConfig);
		LOGGER.log(Level.INFO,"Category ({0}) initialized for poolName ({1}).", new Object[] {categoryName, poolName});
	}

	private static void poolNameExist(String poolName) throws Exception {
		if (poolNameVSCategoryName.containsKey(poolName)) {
			throw new Exception("Already intialized a redis category with pool name :" + poolName + ". Please initialize with a new pool name.");
		}
	}

	/**
	 * This will be used only when this poolname vs cip/category is set for first time. To avoid Deleting the key completely, we could use removeJedisPoolMapping() method.
	 */
	private static void checkPoolNameConflict(String poolName, String categoryOrCip) throws Exception {
		// This flag turns off the cross-node reservation completely.
		if(Configuration.getBoolean("zcp.sas.cache.ignore.jedispool.conflict",false)) { //To prevent issues, mainly to avoid if the redis server dn is configured incorrectly.
			return;
		}
		int count = initPoolExceptionCount.get();
		boolean poolNameConflict = false;
		String reserved = null;
		// Connection or command failures are only logged and counted, and initialization then goes
		// on without a check. After 5 such failures the check is skipped until the count is reset.
		if(count < 5) { // If this process failed for 5 times, we will skip the conflict check(until a new initPool event) as the network capacity may be down. 
			try(Jedis jedis = JedisConnectionFactory.getJedisConnection(getDefaultRedisIP(),4000)){
				// The reservation hash lives on the main Redis, so every node sees the same pool
				// name to cip/category binding. hsetnx lets only the first writer win, and
				// re-reading after it shows which value won a race with another node.
				reserved = jedis.hget(getJedisPoolMappingKey(), poolName); // would return NULL if not exists when reserved server is down.
				if(Objects.isNull(reserved)) {
					jedis.hsetnx(getJedisPoolMappingKey(), poolName, categoryOrCip);
					reserved = jedis.hget(getJedisPoolMappingKey(), poolName);
				}
				// The counter resets only when this node's value matches the reserved one. An
				// override below does not reset it.
				if(categoryOrCip.equals(reserved)) {
					initPoolExceptionCount.set(0); // reset the count to avoid issues when network traffice issue is fixed.
				}
				else {
					if(Configuration.getBoolean("zcp.sas.cache.allow.jedispool.override",false)) {
						// With the override flag, the new binding replaces the reserved one and
						// initialization goes on.
						jedis.hset(getJedisPoolMappingKey(), poolName, categoryOrCip);
					}
					else {
						poolNameConflict = true;
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception occured while poolName ("+poolName+") and cip/category ("+categoryOrCip+") initialization. Error count : ("+initPoolExceptionCount.incrementAndGet()+") ",e );
			}
		}
		else {
			LOGGER.log(Level.INFO, "Poolname vs CIP/Category initialization skipped. Earlier exception occured while init count is : {0} poolName : {1} ",new Object[]{count, poolName});
		}

		// Only a real mismatch without the override flag stops initialization. Errors reaching
		// Redis never do.
		if(poolNameConflict) {
			throw new Exception("Poolname ("+poolName+") already reserved for cip/category ("+reserved+"). Can't reserve for cip/category ("+categoryOrCip+") try with different poolname");
		}
	}

	private static <T> T getDefaultIfNull(T actualVal, T defaultVal) {
		if(Objects.nonNull(actualVal)) {
			return actualVal;
		}
		return defaultVal;
	}

	/** To get the Jedis Connection instance from the connection pool registered with the poolname as 'Default' (Note that the user should return the connection instance after usage)
	 * @return Jedis
	 * @throws Exception
	 */
	public static Jedis getRedisConnection() throws Exception {
		return getRedisConnection(defaultPoolName);
	}

	private static Jedis getRedisConnection_(String pName, Integer shard) throws Exception {

		//Below code added to avoid initialization issue as it initializes only when the first time getRedisConnection called for pool
		//Only when the jedispool shutdown called, we are removing the pool map entry. So first, get will initialize even the shutdown not inovked.
		initPoolIfNeeded(pName, shard);

		return CacheUtil.getResource(getPoolName(pName, shard));
	}

	private static String getPoolName(String pName, Integer shard) throws Exception {
		StringBuilder sb = new StringBuilder(pName);
		if(Objects.nonNull(shard)) {
			sb.append("_").append(String.valueOf(shard));
		}
		return sb.toString();
	}

	private static RedisPoolConfig getRedisPoolConfig(String poolName) {
		RedisPoolConfig poolConfig = poolnameVSPoolConfig.get(poolName);
		if (Objects.isNull(poolConfig)) {
			return DEFAULT_POOL_CONFIG;
		}
		return poolConfig;
	}

	private static String getDefaultRedisIP() throws Exception{
		setMainRedisIP();
		if(DEFAULT_CATEGORY.equals(defaulIP)) {
			LOGGER.log(Level.SEVERE, "Redis server details are not configured.");
			throw new Exception("Redis server details are not configured.");
		}
		return defaulIP;
	}

	private static void setMainRedisIP() throws Exception {
		// "default" marks an unresolved IP. Once a value is read, it is kept until the
		// reinitialization task resets the marker.
		if(DEFAULT_CATEGORY.equals(defaulIP)) {
			defaulIP = RedisUtil.getGridConfDetails("redis-server-ip"); //Its not necessary to check the redis exception here, as we didn't know whether the redis key config was provided or not.
		}
	}

	private static String getIPForPoolnameShard(String poolName , Integer shard) throws Exception {
		String category = poolNameVSCategoryName.get(poolName);

		if (Objects.isNull(category)) {
			LOGGER.log(Level.INFO,"No category exist for the poolname : {0}. So, Initializing with category : {1}. ",new Object[] { poolName, DEFAULT_CATEGORY });
			category = DEFAULT_CATEGORY;

		}

		loadCategoryShardIP();
		// The key is "category_shard", e.g. "default_2".
		String cip = categoryShardVSIp.get(new StringBuilder(category).append("_").append(shard).toString());
		if (Objects.isNull(cip)) {
			// A miss is read again once any load in progress, which holds the map's lock, has finished.
			synchronized (categoryShardVSIp) {
				cip = categoryShardVSIp.get(new StringBuilder(category).append("_").append(shard).toString());
			}
		}

		if (Objects.isNull(cip)) {
			throw new Exception("JedisPool initialization failed for poolName(" + poolName + "). Redis cluster IP not exist for category(" + category + ") and shard("+shard+") combination");
		}

		// A pool with no category is tied to the default category after its cip has been resolved,
		// so later reloads can find it by category.
		if(Objects.isNull(poolNameVSCategoryName.get(poolName))) { // When default category is not yet exists for the poolname, we are maintaining the initialized poolname category for any cross check.
			LOGGER.log(Level.INFO,"Category {0} successfully initialized for the poolname : {1}.",new Object[] {DEFAULT_CATEGORY,poolName});
			poolNameVSCategoryName.put(poolName, DEFAULT_CATEGORY);
		}
		return cip;
	}

	protected static void loadCategoryShardIP() throws Exception {
		// The load is double-checked on emptiness. If the query returns no usable rows, the map
		// stays empty and every call queries again.
		if (categoryShardVSIp.isEmpty()) {
			synchronized (categoryShardVSIp) {
				if (categoryShardVSIp.isEmpty()) {
					Map<String,String> categoryShardCIP = getResultSetAsMap(QueryProvider.get(GET_REDIS_CATEGORY_SHARD_CIP, STARTUP_SCHEMA));
					for(Map.Entry<String, String> map : categoryShardCIP.entrySet()) {
						if(Objects.nonNull(map.getKey()) && Objects.nonNull(map.getValue())) {
							categoryShardVSIp.put(map.getKey(), map.getValue());
						}
					}
				}
			}
		}
	}

	public static Integer getMaxShard(String category) throws Exception {
		loadCategoryMaxShard();
		// Lookups use the lowercased name. Only keys stored in lowercase can match.
		category = category.toLowerCase();
		Integer maxShard = categoryVSMaxShard.get(category);
		if(Objects.isNull(maxShard)) {
			synchronized (categoryVSMaxShard) {
				maxShard = categoryVSMaxShard.get(category);
			}
		}
		if(Objects.isNull(maxShard)) {
			throw new Exception("Category :"+" ("+category+") Not Exist");
		}
		return maxShard;
	}

	public static boolean isCategoryExists(String category) throws Exception {
		loadCategoryMaxShard();
		return categoryVSMaxShard.containsKey(category.toLowerCase());
	}

	protected static void loadCategoryMaxShard() throws Exception {
		if (categoryVSMaxShard.isEmpty()) {
			synchronized (categoryVSMaxShard) {
				if (categoryVSMaxShard.isEmpty()) {
					Map<String,String> categoryVSMaxShardNo = getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.getRedisCategoryMaxShard", STARTUP_SCHEMA));
					for(Map.Entry<String, String> map : categoryVSMaxShardNo.entrySet()) {
						// Rows whose max shard is 0 or less are ignored, which makes that category
						// count as missing. A non-numeric value throws.
						if(Objects.nonNull(map.getKey()) && Objects.nonNull(map.getValue())&& Integer.parseInt(map.getValue()) > 0) {
							categoryVSMaxShard.put(map.getKey(), Integer.parseInt(map.getValue()));
						}
					}
				}
			}
		}
	}

	/**
	 * To return the Jedis Connection instance to the connection pool instance registered with the poolname
	 * @param jedis Jedis to return
	 * @param pName - The name of the pool
	 * @deprecated please use {@link RedisConnectionPoolHandler#returnRedis(Jedis) returnRedis(Jedis)} instead
	 */
	@Deprecated
	public static void returnRedis(Jedis jedis,String pName)
	{
		returnRedis(jedis);
	}

	/**
	 * To return the Jedis Connection to the connection pool instance. 
	 * @param jedis Jedis to return
	 */
	@Deprecated
	public static void returnRedis(Jedis jedis){
		// For a pooled connection, close returns it to its pool. Null is ignored.
		if(jedis != null){
			jedis.close();
		}
	}

	/**
	 * Returns jedispool information
	 * @param poolName
	 * @return JedisPoolInfo
	 */
	public static JedisPoolInfo getPoolInfo(String poolName) {
		return CacheUtil.getPoolInfo(poolName);
	}

	/**
	 * Returns jedispool information
	 * @param pName The poolname
	 * @param shard The shard
	 * @return JedisPoolInfo
	 */
	public static JedisPoolInfo getPoolInfo(String pName, Integer shard) throws Exception {
		String poolName = getPoolName(pName, shard);
		return CacheUtil.getPoolInfo(poolName);
	}

	/**
	 * Returns jedispool information for poolname.
	 * @param poolName The poolname
	 * @return Map<String,JedisPoolInfo>
	 */
	public static Map<String,JedisPoolInfo> getPoolInfos(String poolName) {
		return CacheUtil.getPoolInfos(poolName);
	}

	/**
	 * Returns jedispool information
	 * @param pName The poolname
	 * @param shard The shard
	 * @return Map<String,JedisPoolInfo>
	 */
	public static Map<String,JedisPoolInfo> getPoolInfos(String pName, Integer shard) throws Exception {
		String poolName = getPoolName(pName, shard);
		return CacheUtil.getPoolInfos(poolName);
	}

	public static boolean isPoolInitializedForCluster(String pName) {
		return CacheUtil.poolNameVSIp.containsKey(pName);
	}

	public static boolean isPoolInitializedForCategory(String pName) {
		return poolNameVSCategoryName.containsKey(pName);
	}

	public static Jedis getRedisConnection(String pName) throws Exception {
		return getRedisConnection(pName, null);
	}

	public static Jedis getRedisConnection(String pName, Integer shard) throws Exception {
		Jedis jedis = null;
		String poolName = getPoolName(pName, shard);
		try {
			jedis = getRedisConnection_(pName, shard);

			if(RedisConnectionTracer.isRedisTracingEnabled()) {
				RedisConnectionTracer.startRedisTracing(poolName,jedis);
			}

			return jedis;
		}
		catch (Exception ex) {
			// Only pool-resource failures are traced. A cause of "Timeout waiting for idle object"
			// means the pool was exhausted, not unreachable. The original exception is always
			// rethrown.
			if(RedisConnectionTracer.isRedisTracingEnabled() && String.valueOf(ex).indexOf("Could not get a resource from the pool")!=-1)
			{
				boolean connExhaust = String.valueOf(ex.getCause()).indexOf("Timeout waiting for idle object")!=-1;
				handleRedisConnectionIssue(poolName,connExhaust);
			}
			throw ex;
		}
	}

	public static Jedis getShardedRedisConnection(String pName, String key) throws Exception {
		Objects.requireNonNull(pName, "PoolName is required to get the shard redis connection.");
		Objects.requireNonNull(key, "key is required to get the shard redis connection.");
		// The shard comes from the strategy registered for the pool name, so the pool must already
		// be set up through initCategoryPoolname.
		return getRedisConnection(pName, CacheShardingUtil.getShardForKey(pName, key));

	}

	public static Jedis getShardedRedisConnection(String pName, long key) throws Exception {
		Objects.requireNonNull(pName, "PoolName is required to get the shard redis connection.");
		return getRedisConnection(pName, CacheShardingUtil.getShardForKey(pName, key));
	}


	/**
	 * * To get the UnifiedJedis Connection instance from the connection pool registered with the poolname as 'Default' (Note that the user should return the connection instance after usage)
	 * @return UnifiedJedis
	 * @throws Exception
	 */
	public static UnifiedJedis getUnifiedJedis() throws Exception {
		return getUnifiedJedis(defaultPoolName);
	}

	/**
	 * To get the UnifiedJedis Connection instance from the connection pool registered with the poolname (Note that the user should return the connection instance after usage)
	 * @param poolName The name of the pool
	 * @return UnifiedJedis
	 * @throws Exception
	 */
	public static UnifiedJedis getUnifiedJedis(String poolName) throws Exception {
		return getUnifiedJedis(poolName, null);
	}

	public static UnifiedJedis getUnifiedJedis(String pName, Integer shard) throws Exception {
		initPoolIfNeeded(pName, shard);

		return CacheUtil.getUnifiedJedis(getPoolName(pName, shard));
	}

	private static void initPoolIfNeeded(String pName, Integer shard) throws Exception {
		String poolName = getPoolName(pName, shard);
		// This is double-checked locking on poolNameVSIp, so two threads asking for the same
		// missing pool create it only once.
		if(CacheUtil.poolNameVSIp.get(poolName)== null) {
			synchronized (CacheUtil.poolNameVSIp) {
				if(CacheUtil.poolNameVSIp.get(poolName)== null) {
					LOGGER.log(Level.INFO,"JedisPool for PoolName ({0}) not yet initialized. shard ({1})",new Object[] {poolName, shard });
					// Pools without a shard always go to the main Redis IP. Sharded pools look up
					// their cip by category and shard.
					String cip = Objects.isNull(shard) ? getDefaultRedisIP() : getIPForPoolnameShard(pName,shard);
					// The config is read by the name without a shard suffix, so every shard of a
					// pool shares the config given at initialization.
					RedisPoolConfig poolConfig = getRedisPoolConfig(pName);
					// The name without a suffix is passed on purpose, because init adds the shard
					// suffix itself.
					init(cip, pName, shard, poolConfig);
					LOGGER.log(Level.INFO,"JedisPool for PoolName ({0}) got initialized and returning connection. shard ({1})",new Object[] {poolName, shard});
				}
			}
		}
	}

	private static void handleRedisConnectionIssue(String poolName, boolean connExhaust) {
		try {
			RedisConnectionTracerUtil.handleRedisConnectionIssue(poolName,connExhaust);
			if(connExhaust) {
				RedisConnectionTracer.handleRedisConnectionAbort(poolName);
			}
		}
		catch(Exception e) {
			//ignore
		}
	}

	private static int getDBName(String poolName) throws Exception {

		int dbStart = RedisUtil.getDBStart();
		int dbName = DEFAULT_DB_NAME + dbStart;

		// RedisWrapper pools default to db dbStart and all other pools to dbStart+1. With dbStart
		// 16 that is 16 or 17.
		if(poolName.startsWith(RedisWrapper.poolName)) {
			dbName = 0 + dbStart;
		}
		return dbName;
	}
	
	public static String getDefaultCategory() {
		return DEFAULT_CATEGORY;
	}
	
	public static String fetchShardTemplateConfig(String templateName) throws Exception {
		templateName = CACHE_SHARD_TEMPLATE_PREFIX + ":" + templateName;
		// Single quotes are doubled so the name stays inside the SQL literal
		String query = QueryProvider.get(GET_ALL_SHARD_TEMPLATE_CONFIGS, STARTUP_SCHEMA, "'" + templateName.replace("'", "''") + "'");
		return getResultSetAsMap(query).get(templateName);
	}
	
	public static Map<String, String> fetchAllShardTemplateConfigs() throws Exception {
		// This matches every property starting with "cst:".
		String query = QueryProvider.get(GET_ALL_SHARD_TEMPLATE_CONFIGS, STARTUP_SCHEMA, "'" + CACHE_SHARD_TEMPLATE_PREFIX + ":%'");
		Map<String, String> templateVsConfig = new HashMap<>();
		for(Map.Entry<String, String> entry : getResultSetAsMap(query).entrySet()) {
			String propName = entry.getKey();
			String[] parts = propName.split(":");
			// Only "cst:category:template" names are kept, keyed in lowercase without the prefix.
			// "cst:Orders:Hash" becomes "orders:hash".
			if(parts.length == 3) {
				templateVsConfig.put((parts[1] + ":" + parts[2]).toLowerCase(), entry.getValue());
			}
		}
		return templateVsConfig;
	}

	private static void reloadRedisCategoryShardInfo() throws Exception{
		LOGGER.info("Reloading category Shard informations : Started");
		Map<String, String> categoryShardCIP = getResultSetAsMap(QueryProvider.get(GET_REDIS_CATEGORY_SHARD_CIP, STARTUP_SCHEMA));
		Map<String, Map<String, String>> changesMap = new HashMap<>();
		Map<String, String> localCategoryShardVsIp = new HashMap<>(categoryShardVSIp);
		Set<String> retainingCategory = new HashSet<>();
		String type = null;
		// This diffs the database rows against a copy of the local map. Matching keys are removed
		// from the copy, so whatever is left after the loop has been removed from the database.
		for(Map.Entry<String, String> map : categoryShardCIP.entrySet()) {
			if(Objects.nonNull(map.getKey()) && Objects.nonNull(map.getValue())) {
				String cip = localCategoryShardVsIp.get(map.getKey());
				// A key must contain '_'. The category is the part before the last '_', so
				// "orders_eu_2" gives "orders_eu". A key without '_' makes substring throw.
				retainingCategory.add(map.getKey().substring(0,map.getKey().lastIndexOf('_')));
				if(Objects.isNull(cip)) {
					type = ADDED;
				}
				else {
					localCategoryShardVsIp.remove(map.getKey());
					if(map.getValue().equals(cip)) {
						//No change happend for this category
						continue;
					}
					type = MODIFIED;
					LOGGER.log(Level.INFO, "CIP modified for category -> {0} new cip -> {1} old cip -> {2} ", new Object[] {map.getKey(), map.getValue(), cip});
				}
				Map<String, String> changes = changesMap.get(type);
				if(Objects.isNull(changes)) {
					changes = new HashMap<>();
				}
				LOGGER.log(Level.INFO,"type -> {0} category -> {1} cip -> {2}",new Object[] {type,map.getKey(),map.getValue()});
				changes.put(map.getKey(), map.getValue());
				changesMap.put(type, changes);
			}
		}
		if(!localCategoryShardVsIp.isEmpty()) {
			LOGGER.log(Level.INFO, "type -> REMOVED map -> {0}",new Object[] {localCategoryShardVsIp});
			changesMap.put(REMOVED, localCategoryShardVsIp);
		}
		updateCategoryChanges(changesMap, retainingCategory);
		LOGGER.info("Reloading category Shard informations : Completed");
	}



	public static Map<String, String> getResultSetAsMap(String query) throws Exception{

		// A read-only app server reads through a dedicated connection. The thread-local database
		// switch is not used there.
		if(com.adventnet.sas.provisioning.Configuration.isAppReadOnly){
			return getResultMapUsingDedicatedConn(query, Cluster.getDedicatedConnectionForROAppServer());
		}

		Object obj=null;
		try {
			obj = SASThreadLocal.getThreadLocal();
			// The query must run against the main database. The caller's thread-local is put back
			// in finally, even when it was null.
			SASThreadLocal.setToMainDatabase();
			return DBUtil.getResultSetAsMap(query);
		} finally {
			SASThreadLocal.setThreadLocal(obj);
		}
	}

	private static List<Map<String, String>> getResultAsListOfMap(String sql) throws Exception{
		if(com.adventnet.sas.provisioning.Configuration.isAppReadOnly){
			// This connection is not closed by this method, unlike the pooled connection below.
			return getResultAsListOfMap(sql, Cluster.getDedicatedConnectionForROAppServer());
		}
		Object oldTL=null;
		try{
			oldTL = SASThreadLocal.getThreadLocal();
			SASThreadLocal.setToMainDatabase();
			try (Connection con = RelationalAPI.getInstance().getConnection()) {
				return getResultAsListOfMap(sql, con);
			}
		}
		finally{
			// The previous thread-local is put back, even when it was null.
			SASThreadLocal.setThreadLocal(oldTL);
		}
	}

	private static List<Map<String, String>> getResultAsListOfMap(String sql , Connection con)throws Exception{
		List<Map<String, String>> list = new ArrayList<>();
		try(Statement stmt = con.createStatement()) {
			try(ResultSet rs = stmt.executeQuery(sql))
			{
				if(rs != null) {
					ResultSetMetaData md = rs.getMetaData();

					while(rs.next()) {
						Map<String,String> map = new HashMap<>();
						for(int i = 1; i <= md.getColumnCount(); i++){
							// Labels are uppercased so that callers can look them up with fixed
							// names whatever case the database uses.
							map.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
						}
						list.add(map);
					}
				}
			}
		}
		return list;
	}

	public static Map<String, String> getResultMapUsingDedicatedConn(String query, Connection connection) throws Exception {
		Map<String, String> map = new HashMap<>();
		try
		(
				Statement statement = connection.createStatement()
				)
		{
			try
			(
					ResultSet resultSet = statement.executeQuery(query)
					)
			{
				while (resultSet.next())
				{
					// The first column is the key and the second the value. When a key repeats,
					// the later row wins.
					map.put(resultSet.getString(1), resultSet.getString(2));
				}
			}
		}
		return map;
	}

	private static void updateCategoryChanges(Map<String, Map<String, String>> changesMap, Set<String> retainingCategory)
			throws Exception {
		if(!changesMap.isEmpty()) {
			for(Map.Entry<String, Map<String,String>> entry : changesMap.entrySet()) {
				LOGGER.info(entry.getKey() + " ---> " + entry.getValue());
				// MODIFIED entries also close the pools of that category and shard, so the next
				// get rebuilds them against the new cip. ADDED entries need no action because
				// their pools are created lazily.
				if(REMOVED.equals(entry.getKey()) || MODIFIED.equals(entry.getKey())) {
					removePoolNameEntries(entry.getValue(), retainingCategory);
				}
			}
			// The caches are cleared and reloaded only after the affected pools are removed. The
			// reservation hash is deleted too, so pools created again re-reserve their names.
			redisCategoryCacheClear();
			removeJedisPoolMapping();
			loadCategoryShardIP();
			loadCategoryMaxShard();
			CacheUtil.loadRedisCIPAndCategory();
			loadClusterIpVsRedisConfig();
		}
	}

	/**
	 * 
	 * Clear the local categoryShardVSIp and categoryVSMaxShard map.
	 * 
	 */
	public static void redisCategoryCacheClear() {
	    categoryShardVSIp.clear();
		categoryVSMaxShard.clear();
		CacheUtil.redisIpVsCategory.clear();
		clusterIpVsRedisConfig.clear();
		ZcpCachePublisher.notifyListeners(ZcpCachePropagationType.CATEGORY_CHANGE);
	}

	private static void removePoolNameEntries(Map<String, String> categoryShardVSIp, Set<String> retainingCategory) throws Exception {
		Set<String> removingCategory = new HashSet<>();
		String category = null;
		Integer shard = null;
		for(Map.Entry<String, String> map : categoryShardVSIp.entrySet()) {
			category = map.getKey().substring(0, map.getKey().lastIndexOf('_'));
			// The text after the last '_' must be an integer, else parseInt throws. "orders_2"
			// gives category "orders" and shard 2.
			shard = Integer.parseInt(map.getKey().substring(map.getKey().lastIndexOf('_')+1));
			// A category is dropped, with its pool configs and names, only when no database row
			// still uses it. If just one shard changes, the category keeps its pool registration.
			if(!retainingCategory.contains(category)) {
				removingCategory.add(category);
			}
			for(String pName : getKeysByValue(poolNameVSCategoryName, category)) {
				String poolName = getPoolName(pName, shard);
				CacheUtil.removePoolMappings(poolName);
			}
		}
		removeCategory(removingCategory);
	}

	private static void removeCategory(Set<String> removingCategory) throws Exception {
		// Remove the category entity and poolconfig entity from poolnameVSPoolConfig and poolNameVSCategoryName
		if(!removingCategory.isEmpty()) {
			LOGGER.log(Level.INFO, "Removing poolconfig and pool for Categories ({0})", new Object[] {removingCategory});
			List<String> poolNames = new ArrayList<String>();
			for(String category : removingCategory) {
				for(String pName : getKeysByValue(poolNameVSCategoryName, category)) {
					poolnameVSPoolConfig.remove(pName);
					poolNameVSCategoryName.remove(pName);
					poolNames.add(pName);
				}
			}
			LOGGER.log(Level.INFO, "Removed poolName entries : {0}", new Object[] {poolNames});
		}
	}

	/**
	 * Retrieve a list of keys from a map that correspond to a given value.
	 * This method iterates over the entries of the provided map and
	 * collects the keys whose associated values match the specified value.
	 * @param map The map containing key-value pairs from which to retrieve keys.
	 * @param value The value to search for within the map's entries.
	 * @return A list of keys that have the specified value. 
	 *         If no keys match the given value, an empty list is returned.
	 */
	private static List<String> getKeysByValue(Map<String, String> map, String value) {
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue().equals(value)) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	public static class RedisCategoryReloadTask implements Propagator.Task {

		@Override
		public void executeTask(List<Long> work, List<String> work1) throws Exception {
			try {
				RedisConnectionPoolHandler.reloadRedisCategoryShardInfo();
			} catch (Exception e) {
				// When a reload fails, the caches are emptied so that the next access loads them
				// again from the database.
				LOGGER.log(Level.SEVERE, "Exception occured while reloading category information. So, Clearing cache. Ex : ",e);
				redisCategoryCacheClear();
				removeJedisPoolMapping();
			}
		}
	}

	private static void removeJedisPoolMapping() {
		// Deleting the whole hash drops every reservation. Failures are only logged.
		try(Jedis jedis = JedisConnectionFactory.getJedisConnection(getDefaultRedisIP(), 5000)){
			Long count = jedis.del(getJedisPoolMappingKey());
			LOGGER.log(Level.INFO, "The jedispool mapping key has been removed. Count : {0}",new Object[] {count});
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to remove the jedispool mapping key. Ex : ", e);
		}
	}

	private static String getMainDBIP() throws Exception {
		if(mainDBIP == null) {
			// The value is cached with a leading '_' so it can be appended straight to the mapping
			// key.
			mainDBIP = "_"+GridComponents.getMainDBIP();
		}
		return mainDBIP;
	}

	private static String getJedisPoolMappingKey() throws Exception {
		if(jedisPoolMappingKey == null) {
			// The key is "jedispoolmapping_" followed by the main DB IP. It keeps reservations of
			// different main databases apart.
			jedisPoolMappingKey = "jedispoolmapping"+getMainDBIP();
		}
		return jedisPoolMappingKey;
	}

	private static void loadClusterIpVsRedisConfig() throws Exception {
		if (clusterIpVsRedisConfig.isEmpty()) {
			synchronized (clusterIpVsRedisConfig) {
				if (clusterIpVsRedisConfig.isEmpty()) {
					Map<String, String> gridConf = getResultSetAsMap(QueryProvider.get(GET_GRID_CONF_PROP_NAME_N_VAL, STARTUP_SCHEMA, "'migrations-completed'"));
					String migrationCompleted = gridConf.get("migrations-completed");
					StringJoiner addlColumns = new StringJoiner(",");
					// The selected columns depend on the migration level. Older schemas get
					// constants instead of columns: port 6379, TLS port 0 and auth 0. A
					// non-numeric "migrations-completed" value makes parseInt throw.
					if(SASPreProcessor.isColdStart || (Objects.nonNull(migrationCompleted) && Integer.parseInt(migrationCompleted) >=40 )) {
						addlColumns.add("RedisCluster.PORT");
						addlColumns.add("RedisCluster.TLSPORT");
						addlColumns.add("RedisCluster.AUTH");
					}
					else {
						if(Objects.nonNull(migrationCompleted) && Integer.parseInt(migrationCompleted) >= 37 ) {
							addlColumns.add("6379 AS PORT");
							addlColumns.add("RedisCluster.TLSPORT");
							addlColumns.add("0 AS AUTH");
						}
						else {
							addlColumns.add("6379 AS PORT");
							addlColumns.add("0 AS TLSPORT");
							addlColumns.add("0 AS AUTH");
						}
					}
					List<Map<String, String>> clusterConfigs = getResultAsListOfMap(QueryProvider.get(GET_REDIS_CLUSTER_CONFIG, STARTUP_SCHEMA,
							addlColumns.toString()));

					for (Map<String, String> clusterConfig : clusterConfigs) {
						RedisConfig config = new RedisConfig();
						// The keys are uppercase because getResultAsListOfMap uppercases the
						// column labels. A missing or non-numeric value throws.
						int tlsPort = Integer.parseInt(clusterConfig.get("TLSPORT"));
						int nonTlsPort = Integer.parseInt(clusterConfig.get("PORT"));
						int auth = Integer.parseInt(clusterConfig.get("AUTH"));
						// A TLS port of 0 or less leaves TLS off. Auth is on only when the column
						// is exactly 1.
						if (tlsPort > 0) {
							config.setTlsEnabled(true);
							config.setTlsPort(tlsPort);
						}
						config.setNonTlsPort(nonTlsPort);
						config.setAuthEnabled(auth == 1);
						clusterIpVsRedisConfig.put(clusterConfig.get("CIP"), config);
					}
				}
			}
		}
	}
	
	public static class RedisConfigReloadTask implements Propagator.Task {

		@Override
		public void executeTask(List<Long> work, List<String> work1) throws Exception {
			try {
				// A reader between the clear and the reload finds the map empty and loads it
				// itself through the double-checked load.
				clusterIpVsRedisConfig.clear();
				loadClusterIpVsRedisConfig();
				LOGGER.info("Redis config informations reloaded.");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while reloading Redis config information.", e);
			}
		}
	}

	public static class RedisPoolReinitializationTask implements Propagator.Task {

		@Override
		public void executeTask(List<Long> work, List<String> work1) throws Exception {
			synchronized (RedisConnectionPoolHandler.lock){
				// Requests closer together than 2 minutes (120000 ms) are dropped. The check and
				// the timestamp update share one lock, so they cannot interleave.
				if(System.currentTimeMillis() - lastExecutionTime < TimeUnit.MINUTES.toMillis(2)) {
					LOGGER.info("JedisPool re-initialization task is skipped. current time: " + System.currentTimeMillis() + ", last execution time:" + lastExecutionTime + ", current - last: " + (System.currentTimeMillis() - lastExecutionTime) + " (<120000ms)");
					return;
				}

				try {
					// Putting back the "default" marker forces setMainRedisIP to read the main IP
					// again.
					defaulIP = "default";
					setMainRedisIP();
					// If no main Redis is configured, the method returns early. The finally block
					// still records the time, but no notification is sent.
					if(DEFAULT_CATEGORY.equals(defaulIP)) {
						return;
					}
					clusterIpVsRedisConfig.clear();
					loadClusterIpVsRedisConfig();
					LOGGER.info("Redis config informations reloaded.");
					for(Map.Entry<String, String> entry : CacheUtil.poolNameVSIp.entrySet()) {
						String poolName = entry.getKey();
						String ip = entry.getValue();
						// These two pools always move to the current main IP. Every other pool is
						// rebuilt on the IP it already had.
						if(poolName.equals("redisspacedetail") || poolName.equals(RedisWrapper.poolName)) {
							ip = defaulIP;
						}
						RedisPoolConfig poolConfig = poolnameVSPoolConfig.get(poolName);
						// initJedisPool is called directly because init would reject names that
						// already exist.
						initJedisPool(ip, poolName, null, poolConfig);
					}
					removeJedisPoolMapping();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occured while re-initializing Jedispool reinitialization.", e);
				}
				finally {
					lastExecutionTime = System.currentTimeMillis();
				}
				// Listeners are notified after both success and failure, but not after the early
				// return.
				ZcpCachePublisher.notifyListeners(ZcpCachePropagationType.REDIS_POOL_REINIT);
			}
		}
	}
	
	public static class ShardTemplatePropagation implements Propagator.Task {

		@Override
		public void executeTask(List<Long> id, List<String> shardTemplates) throws Exception {
			try {
				for (String templateName : shardTemplates) {
					if(!Objects.isNull(templateName) && !templateName.isEmpty()) {
						// Each name is "category:template"; fetchShardTemplateConfig adds the
						// "cst:" prefix. Templates with no stored config are skipped.
						String templateConfig = fetchShardTemplateConfig(templateName);
						if (Objects.nonNull(templateConfig) && !templateConfig.isEmpty()) {
							CacheShardingUtil.reloadShardingConfig(templateName, templateConfig);
							LOGGER.log(Level.INFO, "Reloaded the sharding configuration for the template: {0}", templateName);
						}
					}
				}
				LOGGER.log(Level.INFO, "Shard template propagation completed successfully for templates: {0}", shardTemplates);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while reloading sharding configuration for templates: " + shardTemplates, e);
			}
			// Listeners are notified even when reloading a template threw.
			ZcpCachePublisher.notifyListeners(ZcpCachePropagationType.SHARD_TEMPLATE_RELOAD);
		}
	}
}
