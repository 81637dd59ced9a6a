/*
 * Serves space, schema and data-source lookups from a Redis pool, and falls back to DBSpaceDetail
 * whenever the isRedisConfiguredForTLCache flag is off or any Redis step fails, so callers may get
 * either a cached value or a DataObject. Each getter builds its key from a LongType prefix plus
 * the id, or uses the raw login name, and reads the entry. On a miss it loads the rows from the
 * database and writes them back; the space, login-name and schema getters do this inside a
 * WATCH/MULTI/EXEC block. The put methods overwrite entries and deleteKey removes them.
 * Connections come from one fixed pool, or from a sharded pool picked by id or login name once
 * initSharding has switched isShardingEnabled on.
 */
package com.adventnet.sas.ds;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.cache.cg.RedisPoolConfig;
import com.zoho.cache.sharding.CacheShardingUtil;
import com.zoho.conf.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * A caching class to store space detail from database. <br>
 * <br>
 * This static class hold a TL cache connection to store and get the space to master id mapping
 *
 */

public class RedisSpaceDetail {

    private static final Logger LOGGER = Logger.getLogger(RedisSpaceDetail.class.getName());

    /**
     * Redis hash field names for the cached maps; entries already stored use these exact strings,
     * so renaming one makes existing hashes unreadable under the new name. getForSchemaID also
     * reuses CUSTOMER_ID_FIELD to carry the schema id in the map it returns.
     */
    static final String CUSTOMER_ID_FIELD = "1";
    static final String ACCOUNT_STATUS_FIELD = "2";
    static final String DBMASTER_ID_FIELD = "3";
    static final String SCHEMA_NAME_FIELD = "4";
    static final String SCHEMA_STATUS_FIELD = "5";
    /**
     * Every Redis path checks this first; while it is false, each getter goes straight to
     * DBSpaceDetail and the put and delete methods do nothing.
     */
    public static boolean isRedisConfiguredForTLCache = false;

    public static final String SPACE_DETAIL_POOL = "redisspacedetail";

    /**
     * Read once at class initialisation and copied into REDIS_POOL_CONFIG, so assigning these
     * fields later does not change the pool settings.
     */
    public static int maxConnForTL = Configuration.getInteger("zcp.sas.cache.spacedetail.maxConnForTL", 8);
    public static int readTimeOutForTL = Configuration.getInteger("zcp.sas.cache.spacedetail.readTimeOutForTL", 100);
    public static int connTimeOutForTL = Configuration.getInteger("zcp.sas.cache.spacedetail.connTimeOutForTL", 100);
    public static int maxWaitMillisForTL = Configuration.getInteger("zcp.sas.cache.spacedetail.maxWaitMillisForTL", 500);
    public static int maxIdleConnForTL = Configuration.getInteger("zcp.sas.cache.spacedetail.maxIdleConnForTL", 8);

    /**
     * Redis database index passed to REDIS_POOL_CONFIG when the class initialises; assigning it
     * afterwards has no effect on that config.
     */
    public static int redisDBForSpaceDetail = 15;
    /**
     * Consulted only by getForMasterID, which uses Redis during a cold start only after init has
     * set this.
     */
    private static boolean isConfigInitialized = false;
    public static final RedisPoolConfig REDIS_POOL_CONFIG = new RedisPoolConfig(redisDBForSpaceDetail, maxConnForTL, readTimeOutForTL, connTimeOutForTL, maxWaitMillisForTL, maxIdleConnForTL);
    public static final String SPACEDETAIL_SHARD_CONFIG = "spacedetail-shard-config";
    /**
     * Assigned after shardCategory and shardPoolName, so a thread that reads true through this
     * volatile field also sees the pool name written before it.
     */
    private static volatile boolean isShardingEnabled = false;
    public static String shardPoolName;
    public static String shardCategory;

    /**
     * Marks the configuration as initialized.
     *
     */
    public static void init() {
        // Lets getForMasterID use Redis even while SASPreProcessor.isColdStart is still true.
        isConfigInitialized = true;
	}

    /**
     * Expects the stored value to have at least three colon-separated parts and uses parts 1 and
     * 2, lower-cased; for example "x:Users:T1" gives category "users", template "t1" and pool
     * "redisspacedetail_users". A missing value, an unknown category or an empty template config
     * returns the current flag unchanged, so sharding that was already on stays on.
     */
    public static boolean initSharding() throws Exception {
        Map<String, String> mp = RedisConnectionPoolHandler
                .getResultSetAsMap(QueryProvider.get("com.zoho.cache.cg.RedisConnectionPoolHandler.GetGridConfDBPropNameAndValue", RedisConnectionPoolHandler.STARTUP_SCHEMA, "'" + SPACEDETAIL_SHARD_CONFIG + "'"));

        String params = mp.get(SPACEDETAIL_SHARD_CONFIG);
        if (params == null || params.isEmpty()) {
            return isShardingEnabled;
        }
        String[] templateParams = params.split(":");
        String category = templateParams[1].toLowerCase();
        String templateName = templateParams[2].toLowerCase();

        if (!RedisConnectionPoolHandler.isCategoryExists(category)) {
            LOGGER.log(Level.INFO, "Configured category:{0} does not exist. Hence sharding is not enabled.",
                    new Object[]{category});
            return isShardingEnabled;
        }
        String newPoolName = SPACE_DETAIL_POOL + "_" + category;
        // If the pool already exists, only the shard template is reloaded; otherwise the template
        // name is set on the shared REDIS_POOL_CONFIG and a new category pool is created from it.
        if (RedisConnectionPoolHandler.isPoolInitializedForCategory(newPoolName)) {
            String templateConfig = RedisConnectionPoolHandler.fetchShardTemplateConfig(category + ":" + templateName);
            if (templateConfig == null || templateConfig.isEmpty()) {
                LOGGER.log(Level.INFO, "No shard config found for category:{0} and template:{1}. Hence sharding is not enabled.",
                        new Object[]{category, templateName});
                return isShardingEnabled;
            }
            CacheShardingUtil.reloadShardingConfig(category + ":" + templateName, templateConfig);
        } else {
            REDIS_POOL_CONFIG.setShardingTemplate(templateName);
            RedisConnectionPoolHandler.initCategoryPoolname(newPoolName, category, REDIS_POOL_CONFIG);
        }
        shardCategory = category;
        shardPoolName = newPoolName;
        isShardingEnabled = true;
        // The log shows the template in its original case, while the pool uses the lower-cased
        // name.
        LOGGER.log(Level.INFO, "Space detail sharding enabled with category: {0}, shardTemplate: {1}", new Object[]{category, templateParams[2]});
        return isShardingEnabled;
    }

    /**
	 * Key prefixes for the id based redis keys.
	 */
    public enum LongType {
        /**
         * Keys are the prefix followed by the id, for example SID with 42 gives "SID_42".
         */
        SID {
           public String getPrefix() { return("SID_"); }
        },
        CID {
           public String getPrefix() { return("CID_"); }
        },
        MID {
           public String getPrefix() { return("MID_"); }
        };
        public abstract String getPrefix();
    }

    /**
     * LOGIN_NAME keys carry no prefix; the login name itself is the Redis key.
     */
    public enum StringType {
        LOGIN_NAME;
    }

    /**
     * The choice of connection depends only on the sharding flag; when sharding is on, the login
     * name picks the shard.
     */
    private static Jedis getJedisResource(StringType type, String loginName) throws Exception {
        if (isShardingEnabled) {
            return RedisConnectionPoolHandler.getShardedRedisConnection(shardPoolName, loginName);
        }
        return RedisConnectionPoolHandler.getRedisConnection(SPACE_DETAIL_POOL);
    }

    /**
     * When sharding is on, the numeric id picks the shard, not the prefixed key string.
     */
    private static Jedis getJedisResource(LongType type, Long id) throws Exception {
        if (isShardingEnabled) {
            return RedisConnectionPoolHandler.getShardedRedisConnection(shardPoolName, id);
        }
        return RedisConnectionPoolHandler.getRedisConnection(SPACE_DETAIL_POOL);
    }

    /**
     * Uses only the first UserDomains row; a null CUSTOMERID or ACCOUNTSTATUS throws from
     * toString, and callers then fall back to the database.
     */
    private static  Map<String,String> constructSpaceDetailMap(DataObject dObj) throws Exception {
        Row userDomainRow = dObj.getFirstRow("UserDomains");
        Map<String,String> spaceDetailMap = new HashMap<String,String>();
        spaceDetailMap.put(CUSTOMER_ID_FIELD,userDomainRow.get("CUSTOMERID").toString());
        spaceDetailMap.put(ACCOUNT_STATUS_FIELD,userDomainRow.get("ACCOUNTSTATUS").toString());
        return spaceDetailMap;
    }

    /**
     * Maps the first CustomerDatabase row into fields "3", "4" and "5"; the schema id itself is
     * not stored.
     */
    private static Map<String,String> getSchemaDetailFromDB(Long schemaId) throws Exception {
        DataObject dObject = DBSpaceDetail.getForSchemaID(schemaId);
        Row cdRow = dObject.getFirstRow("CustomerDatabase");
        Map<String, String> schMap = new HashMap<String,String>();
        schMap.put(DBMASTER_ID_FIELD,cdRow.get("DBMASTERID").toString());
        schMap.put(SCHEMA_NAME_FIELD,(String) cdRow.get("SCHEMANAME"));
        schMap.put(SCHEMA_STATUS_FIELD,cdRow.get("STATUS").toString());
        return schMap;
    }

    /**
     * Gathers host, port, database name, credentials, driver details, cluster properties and chain
     * ips for one db master into a flat string map for caching. The password stored is the output
     * of encrypt applied to the checkAndDecrypt result, not the raw column value.
     */
    private static Map<String, String> getDataSourceDetailsFromDB(Long dbMId) throws Exception {
        DataObject dObject = DBSpaceDetail.getForMasterID(dbMId);
        String ClusIp = (String) dObject.getFirstValue("GridAddress", "ADDRESS");
        Long masterId = (Long) dObject.getFirstValue("GridVirtualNode", "MASTERID");
        Long slaveId = (Long) dObject.getFirstValue("GridVirtualNode", "SLAVEID");
        Long gvnId = (Long) dObject.getFirstValue("GridVirtualNode", "VIRTUALNODEID");
        Row dbClRow = dObject.getFirstRow("DBCluster");
        String port = dbClRow.get("PORT").toString();
        String dbName = (String) dbClRow.get("DBNAME");
        String user_name = (String) dbClRow.get("USERNAME");
        String password = (String) dbClRow.get("PASSWD");
        password = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(password);
        String transaction_isolation = (String) dbClRow.get("TRANSACTIONISOLATION");
        String socketTimeout = dbClRow.get("SOCKETTIMEOUT").toString();
        String dbClusterId = dbClRow.get("DBCLUSTERID").toString();
        Row driverRow = dObject.getFirstRow("DatabaseDrivers");
        String connection_url_template = (String) driverRow.get("URL");
        String driver_class = (String) driverRow.get("DRIVER");
        String exception_sorter_class_name = (String) driverRow.get("EXCEPTIONSORTERCLASS");
        Map<String, String> dsDtlsMap = new HashMap<>();
        // maxsize is set only when the cluster configuration provides MAXCONNECTIONS
        String max_connections = null;
        // Only three property names are recognised and all others are skipped; if MAXCONNECTIONS
        // appears more than once, the last row wins.
        Iterator<?> rows = dObject.getRows("DBClusterConfiguration");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String propName = (String) row.get("PROPNAME");
            String propVal = (String) row.get("PROPVAL");
            if (propName.equals("MAXCONNECTIONS")) {
                max_connections = propVal;
            } else if (propName.equals("ADDITIONALCONNECTIONURLPROP")) {
                LOGGER.log(Level.INFO, "DB connection URL additional properties from RedisspaceDetails {0}", propVal);
                dsDtlsMap.put("cluster_specific_prop", propVal);
            } else if ("SECONDARYDATASOURCE".equals(propName)) {
                LOGGER.log(Level.INFO, "Secondary data source for exception flow present. From RedisSpaceDetails {0}", propVal);
                dsDtlsMap.put("SECONDARYDATASOURCE", propVal);
            }
        }
        dsDtlsMap.put("url", connection_url_template);
        dsDtlsMap.put("drivername", driver_class);
        dsDtlsMap.put("dbname", dbName);
        dsDtlsMap.put("host", ClusIp);
        dsDtlsMap.put("port", port);
        // Optional entries are left out of the map instead of being stored as null.
        if(user_name != null) {
            dsDtlsMap.put("username", user_name);
        }
        if(password != null) {
            dsDtlsMap.put("password", com.adventnet.sas.provisioning.Configuration.encrypt(password));
        }
        if(transaction_isolation != null) {
            dsDtlsMap.put("transaction_isolation",transaction_isolation);
        }
        if(max_connections != null){
            dsDtlsMap.put("maxsize",max_connections);
        }
        if(exception_sorter_class_name != null) {
            dsDtlsMap.put("exceptionsorterclassname",exception_sorter_class_name);
        }
        dsDtlsMap.put("sockettimeout",socketTimeout);
        dsDtlsMap.put("dbclusterid",dbClusterId);
        // The read-only credentials come from provisioning configuration, not from the cluster
        // rows, so every master gets the same pair.
        dsDtlsMap.put("mysqlreadonlyusername", com.adventnet.sas.provisioning.Configuration.get("mysql-readonly-username"));
        dsDtlsMap.put("mysqlreadonlypassword", com.adventnet.sas.provisioning.Configuration.get("mysql-readonly-password"));

        // Chain ips come from the virtual node id and its master and slave ids in GridVirtualNode.
        dsDtlsMap.put("chainips", DataSourceHandler.getChainIpsAsString(gvnId, masterId, slaveId));
        return dsDtlsMap;
    }

    /**
     * Overwrites the CID_ hash with fresh database values, with no WATCH; exceptions propagate to
     * the caller. The connection is taken before the database query and held until the write
     * completes.
     */
    public static void putSchemaDetail(Long schemaID) throws Exception {
        if (isRedisConfiguredForTLCache) {
            try (Jedis jds = getJedisResource(LongType.CID, schemaID)) {
                Map<String, String> schDtlMap = getSchemaDetailFromDB(schemaID);
                String redisKey = LongType.CID.getPrefix() + schemaID;
                jds.hmset(redisKey,schDtlMap);
            }
        }
    }

    /**
     * hmset only sets fields and never deletes them, so a field the database no longer yields
     * stays in the cached hash. For example, "maxsize" remains after MAXCONNECTIONS is removed.
     */
    public static void putDataSourceDetail(Long dbMasterId) throws Exception {
        if (isRedisConfiguredForTLCache) {
            try (Jedis jds = getJedisResource(LongType.MID, dbMasterId)) {
                Map<String, String> DSDtlMap = getDataSourceDetailsFromDB(dbMasterId);
                String redisKey = LongType.MID.getPrefix() + dbMasterId;
                jds.hmset(redisKey,DSDtlMap);
            }
        }
    }

    /**
     * Refreshes the SID_ hash with the customer id and account status and does not touch the
     * login-name key.
     */
    public static void putSpaceDetail(Long spaceID) throws Exception {
        if (isRedisConfiguredForTLCache) {
            try (Jedis jds = getJedisResource(LongType.SID, spaceID)) {
                DataObject dObj = DBSpaceDetail.getForSpaceID(spaceID);
                Map<String, String> spcDtlMap = constructSpaceDetailMap(dObj);
                String redisKey = LongType.SID.getPrefix() + spaceID;
                jds.hmset(redisKey,spcDtlMap);
            }
        }
    }

	/**
	 * Invoked to delete the key.
	 *
	 * @param type the key type
	 * @param key the stored key to be removed
	 */

    public static void deleteKey(StringType type, String key) throws Exception {
        // Deletes the login name as a raw key; failures are logged and not rethrown.
        if (isRedisConfiguredForTLCache) {
            try (Jedis jds = getJedisResource(type, key)) {
                jds.del(key);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to delete "+ key +" from redis.", e);
            }
        }
    }

    /**
	 * Invoked to delete the key.
	 *
	 * @param type the key type whose prefix is prepended to the id
	 * @param id the id of the stored key to be removed
	 */

    public static void deleteKey(LongType type, Long id) throws Exception {
        // Builds the same prefixed key the getters use, for example CID with 7 gives "CID_7";
        // failures are only logged.
        if (isRedisConfiguredForTLCache) {
            String key = type.getPrefix() + id;
            try (Jedis jds = getJedisResource(type, id)) {
                jds.del(key);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to delete "+ key +" from redis.", e);
            }
        }
    }

    public static Object getForMasterID(Long dbMasterId) throws Exception {
        // Unlike the other getters, a miss here is written back with a plain hmset and no WATCH.
        // Any failure falls through to the DataObject return below, so callers must handle both a
        // Map and a DataObject.
        if (isRedisConfiguredForTLCache && (!SASPreProcessor.isColdStart || isConfigInitialized)) {	//Skip redis during cold start until the configs are loaded
            try (Jedis jds = getJedisResource(LongType.MID, dbMasterId)) {
                String redisKey = LongType.MID.getPrefix() + dbMasterId;
                Map<String,String> dsDtlsMap = jds.hgetAll(redisKey);
                // hgetAll returns an empty map for a missing key, so emptiness is the miss test.
                if (!dsDtlsMap.isEmpty()) {
                    return dsDtlsMap;
                }
                dsDtlsMap = getDataSourceDetailsFromDB(dbMasterId);
                jds.hmset(redisKey,dsDtlsMap);
                return dsDtlsMap;
            } catch (Exception excp) {
                LOGGER.log(Level.SEVERE, "Exception while getting/putting to redis from data source detail thread for dbmaster id : " + dbMasterId, excp);
            }
        }
        return DBSpaceDetail.getForMasterID(dbMasterId);
    }

    /**
     * Invoked to get space detail from database.
     *
     * @param spaceID id of the user
     * @return if SAS is set to be using the TLCache it returns a Map<String,String> of the customer id and account status fields, or else a {@link DataObject}
     */
    public static Object getForSpaceID(Long spaceID) throws Exception {
        // When the cached hash is empty, the key is watched before MULTI and the database is read
        // in between, so the hmset queued in the transaction is applied only if nothing else
        // changed the key.
        if (isRedisConfiguredForTLCache) {
            try (Jedis jds = getJedisResource(LongType.SID, spaceID)) {
                String redisKey = LongType.SID.getPrefix() + spaceID;
                Map<String,String> spcDtlMap = jds.hgetAll(redisKey);
                if (!spcDtlMap.isEmpty()) {
                    return spcDtlMap;
                } else {
                    // After MULTI, commands are queued on the transaction, so the database read
                    // inside must not go through this connection.
                    jds.watch(redisKey); //WATCH the key to avoid setting the key, if it is modified concurrently by another thread 
                    Transaction jedisTransaction = jds.multi();
                    try {
                        Response<String> keySetStatus = null;
                        try {
                            DataObject dObj = DBSpaceDetail.getForSpaceID(spaceID);
                            spcDtlMap = constructSpaceDetailMap(dObj);
                            keySetStatus = jedisTransaction.hmset(redisKey,spcDtlMap);
                        } catch (Exception e) {
                            // Discarding ends the open MULTI before the connection is closed; a
                            // failure to discard is only logged, so the original exception is
                            // still the one rethrown.
                            try {
                                jedisTransaction.discard();
                            } catch (Exception innerExcp) {
                                LOGGER.log(Level.INFO, "Exception during discard at getForSpaceID : ", innerExcp);
                            }
                            throw e;
                        }
                        jedisTransaction.exec(); //Will throw JedisDataException if the watched key is modified concurrently

                        // The Response value is available only after exec has run.
                        LOGGER.log(Level.FINE, "Status of redis key set for "+spaceID+" : "+keySetStatus.get());
                        return spcDtlMap;
                    } catch (JedisDataException jExcp) {
                        LOGGER.log(Level.INFO, "Concurrent modification of redis key, Hence not setting from RedisSpaceDetail for user id : " + spaceID + " Exception : "+jExcp.getMessage());
                        // Rethrown into the outer catch, so on a conflict this call returns the
                        // DataObject from the database, not the map it built.
                        throw jExcp;
                    }
                }
            } catch (Exception excp) {
                LOGGER.log(Level.INFO, "Exception while getting/putting to redis from space detail thread for user id : " + spaceID + " Exception : "+excp.getMessage());
                LOGGER.log(Level.FINE, "Trace for user id : " + spaceID, excp);
            }
        }
        return DBSpaceDetail.getForSpaceID(spaceID);
    }

    /**
     * Invoked to get space detail from database.
     *
     * @param lName login name of the user
     * @return the space id as a String when it is found in redis, otherwise a {@link DataObject}
     */
    public static Object getForSpaceName(String lName) throws Exception {
        // On a hit this returns the space id as a String; on a miss it caches the id but returns
        // the DataObject. So the first call for a login name returns a DataObject and later calls
        // return a String.
        if (isRedisConfiguredForTLCache) {
            try (Jedis jds = getJedisResource(StringType.LOGIN_NAME, lName)) {
                String userId = jds.get(lName);
                if (userId != null) {
                    return userId;
                } else {
                    jds.watch(lName); //WATCH the key to avoid setting the key, if it is modified concurrently by another thread
                    Transaction jedisTransaction = jds.multi();
                    try {
                        DataObject dObject = null;
                        Response<String> keySetStatus = null;
                        try {
                            dObject = DBSpaceDetail.getForSpaceName(lName);
                            Row udRow = dObject.getFirstRow("UserDomains");
                            // The ID column of the first UserDomains row becomes the cached string
                            // value.
                            userId = udRow.get("ID").toString();
                            keySetStatus = jedisTransaction.set(lName, userId);
                        } catch (Exception e) {
                            try {
                                jedisTransaction.discard();
                            } catch (Exception innerExcp) {
                                LOGGER.log(Level.INFO, "Exception during discard at getForSpaceName : ", innerExcp);
                            }
                            throw e;
                        }
                        jedisTransaction.exec(); //Will throw JedisDataException if the watched key is modified concurrently
                        LOGGER.log(Level.FINE, "Status of redis key set for user : "+lName+" : "+keySetStatus.get());
                        return dObject;
                    } catch (JedisDataException jExcp) {
                        LOGGER.log(Level.INFO, "Concurrent modification of redis key, Hence not setting from RedisSpaceDetail for login name : " + lName + " Exception : "+jExcp.getMessage());
                        throw jExcp;
                    }
                }
            } catch (Exception excp) {
                LOGGER.log(Level.INFO, "Exception while getting/putting to redis from space detail thread for login name : " + lName + " Exception : "+excp.getMessage());
                LOGGER.log(Level.FINE, "Trace for login name : " + lName, excp);
            }
        }
        return DBSpaceDetail.getForSpaceName(lName);
    }

    /**
     * Invoked to get schema detail from database.
     *
     * @param schemaID id of the customerdatabase
     * @return if SAS is set to be using the TLCache it returns a Map<String,String> of the dbmaster id, schema name and schema status fields together with the schema id, or else a {@link DataObject}
     */
    public static Object getForSchemaID(Long schemaID) throws Exception {
        // The schema id is added under field "1" only in the returned map. On a hit it goes into
        // the map read from Redis, and on a miss it is added after exec, so it is never stored.
        // For example, id 7 returns fields "3", "4", "5" plus "1" set to "7".
        if (isRedisConfiguredForTLCache) {
            try (Jedis jds = getJedisResource(LongType.CID, schemaID)) {
                String redisKey = LongType.CID.getPrefix() + schemaID;
                Map<String,String> schDtlMap = jds.hgetAll(redisKey);
                if (!schDtlMap.isEmpty()) {
                    // Mutates the map returned by hgetAll, which only changes this local copy, not
                    // the stored hash.
                    schDtlMap.put(CUSTOMER_ID_FIELD, schemaID.toString());
                    return schDtlMap;
                } else {
                    jds.watch(redisKey); //WATCH the key to avoid setting the key, if it is modified concurrently by another thread
                    Transaction jedisTransaction = jds.multi();
                    try {
                        Response<String> keySetStatus = null;
                        try {
                            schDtlMap = getSchemaDetailFromDB(schemaID);
                            keySetStatus = jedisTransaction.hmset(redisKey,schDtlMap);
                        } catch (Exception e) {
                            try {
                                jedisTransaction.discard();
                            } catch (Exception innerExcp) {
                                LOGGER.log(Level.INFO, "Exception during discard at getForSchemaID : ", innerExcp);
                            }
                            throw e;
                        }
                        jedisTransaction.exec(); //Will throw JedisDataException if the watched key is modified concurrently

                        LOGGER.log(Level.FINE, "Status of redis key set for "+schemaID+" : "+keySetStatus.get());
                        schDtlMap.put(CUSTOMER_ID_FIELD, schemaID.toString());
                        return schDtlMap;
                    } catch (JedisDataException jExcp) {
                        LOGGER.log(Level.INFO, "Concurrent modification of redis key, Hence not setting from RedisSpaceDetail for schema id : " + schemaID + " Exception : "+jExcp.getMessage());
                        throw jExcp;
                    }
                }
            } catch (Exception excp) {
                LOGGER.log(Level.INFO, "Exception while getting/putting to redis from schema detail thread for schema id : " + schemaID + " Exception : "+excp.getMessage());
                LOGGER.log(Level.FINE, "Trace for schema id : " + schemaID, excp);
            }
        }
        return DBSpaceDetail.getForSchemaID(schemaID);
    }

    /**
     * Runs initSharding again when this task is propagated; the two work lists are not read.
     */
    public static class RedisSpaceDetailPoolReInitTask implements Propagator.Task {

      @Override
      public void executeTask(List<Long> work, List<String> work1) throws Exception {
        try{
            initSharding();
        }catch(Exception e){
            // Failures are logged at INFO and swallowed, so the previous sharding state stays in
            // effect.
            LOGGER.log(Level.INFO, "Exception occurred while reinitializing the redis space detail pool, Ex : ", e);
        }
      }
    }
}
