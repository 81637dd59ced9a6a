/*
 * Configures a cluster IP as a Redis replica of a slave address fetched for it through a proxy
 * when cross-DC replication is enabled, and can then start a grid monitor there. The enabled flag
 * for each cluster IP is looked up once through SiteReplicationUtil and cached in a concurrent map
 * until clearCipVsReplStatus empties it. checkAndConfigureRedisCrossDcRepl drives the flow: it
 * checks the flag, fetches the slave address and calls configureRedisCrossDcRepl to issue
 * REPLICAOF and persist the config. If asked, it then calls checkAndStartRedisGridMon, which runs
 * a remote command over SSH and audits whether the monitor is running.
 */
package com.adventnet.sas.util;

import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.sas.cache.redis.JedisConnectionFactory;
import com.zoho.sas.cache.redis.RedisConfig;
import com.zoho.sas.cache.redis.RedisCredential;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class RedisReplController
{
    private static Logger logger = Logger.getLogger(RedisReplController.class.getName());
    public static final String TO_CACHE_ALERTS = "alerts@corp.example";

    /**
     * Holds the replication flag for each cluster IP; entries are only removed all at once by
     * clearCipVsReplStatus, so a changed setting is seen only after a clear. ConcurrentHashMap
     * rejects null values, so a null flag would make put throw.
     */
    private static Map<String, Boolean> clusterIpVsCrossDcRepl = new ConcurrentHashMap<>();
    private static String mainGridCategoryVersion = null;
    public static final String VERSION_2 = "v2";
    /**
     * Shell command run over SSH after CONFIG REWRITE; it deletes lines in redis.conf that start
     * with masterauth or primaryauth followed by whitespace.
     */
    public static final String REMOVE_REPL_INFO = "sed -i '/^masterauth[[:space:]]\\|^primaryauth[[:space:]]/d' /home/sas/redis/redis.conf";
    
    /**
     * 
     * @param clusterIP transposed ip of main grid cluster ip
     * @return true if cross dc replication is enabled
     * @throws Exception
     */
    public static boolean getCrossDcReplStatus(String clusterIP) throws Exception {
        Boolean cached = clusterIpVsCrossDcRepl.get(clusterIP);
        // A cached flag is returned directly; on a miss, isCrossDCReplEnabled performs the lookup
        // and fills the cache.
        return (cached != null) ? cached : isCrossDCReplEnabled(clusterIP);
    }
    
    /**
     * 
     * @param clusterIP transposed ip of main grid cluster ip
     * @return true if cross dc replication is enabled
     * @throws Exception
     */
    public static boolean isCrossDCReplEnabled(String clusterIP) throws Exception {
        Boolean repl = clusterIpVsCrossDcRepl.get(clusterIP);
        // On a miss the flag is fetched with a null second argument, stored and logged, so later
        // calls for the same IP skip the lookup.
        if(Objects.isNull(repl)) {
            repl = SiteReplicationUtil.isRedisCrossDCReplEnabled(clusterIP, null);
            clusterIpVsCrossDcRepl.put(clusterIP, repl);
            logger.log(Level.INFO, "Is cross DC Replication enabled for redis cluster ip : {0}, : repl : {1}, main grid category version : {2}", new Object[] { clusterIP, repl, mainGridCategoryVersion });
        }
        return repl;
    }
    
    /**
     * 
     * @param clusterIP transposed ip of main grid cluster ip
     * @param startGridMon whether to start the grid monitor after configuring replication
     * @throws Exception
     */
    public static void checkAndConfigureRedisCrossDcRepl(String clusterIP, boolean startGridMon) throws Exception {
        if(isCrossDCReplEnabled(clusterIP)) {
            // Epoch seconds taken before configuring; passed on to the grid monitor command.
            long mgSlaveIpTime = System.currentTimeMillis() / 1000;
            Object clusterLabel = Cluster.getClusterLabelForIP(clusterIP);
            Properties redisSlaveProp = SiteReplicationUtil.getRedisClusterDetailsThroughProxy(clusterIP, clusterLabel.toString());
            String redisSlave = redisSlaveProp.getProperty("redisSlaveIp");
            // A null address, the literal "null" in any case, or an empty string is audited and
            // then thrown, so no replication is configured.
            if(redisSlave == null || redisSlave.equalsIgnoreCase("null") || redisSlave.equals("")) {
                APIFactory.getAuditLocal().audit("Eiether the cluster ip : "+clusterIP+" is not an transposed ip of main grid cluster ips or this cluster's corresponding cluster in main site doesn't has a slave/sec. slave configured.", clusterIP, "Monitoring");
                throw new Exception("Eiether the cluster ip : "+clusterIP+" is not an transposed ip of main grid cluster ips or this cluster's corresponding cluster in main site doesn't has a slave/sec. slave configured.");
            }
            configureRedisCrossDcRepl(clusterIP, redisSlave);
            if(startGridMon) {
                checkAndStartRedisGridMon(clusterIP, mgSlaveIpTime);
            }
        }
        else {
            logger.info("Since peer dc repl. is not enabled, skipping the peer dc repl. configuration for cluster : "+clusterIP);
        }
    }
    
    /**
     * 
     * @param clusterIP transposed ip of main grid cluster ip
     * @param masterIp redis master ip
     * @throws Exception
     */
    public static void configureRedisCrossDcRepl(String clusterIP, String masterIp) throws Exception {
        // Try-with-resources closes the connection on every path, including the exceptions thrown
        // inside.
        try (Jedis jedis = JedisConnectionFactory.getJedisConnection(clusterIP,5000)) {
            // The port given to REPLICAOF is this cluster's own Redis port, so the master is
            // contacted on that same port number.
            int slaveOfPort = RedisConnectionPoolHandler.getRedisPort(clusterIP);
            RedisConfig redisConfig = RedisConnectionPoolHandler.getRedisConfig(clusterIP);
            if(redisConfig.isAuthEnabled()) {
                jedis.auth(RedisUtil.getRedisCredential().getRootUsername(), RedisUtil.getRedisCredential().getRootPassword());
            }
            String output = jedis.replicaof(masterIp, slaveOfPort);
            // A reply that, once trimmed and upper-cased, does not start with OK counts as failure
            // and is thrown before the config is rewritten.
            if (Objects.isNull(output) || !output.trim().toUpperCase().startsWith("OK")) {
                throw new Exception("Problem while executing slaveof command in ip: " + clusterIP + " output: "+output);
            }
            // CONFIG REWRITE writes the replica setting into redis.conf so it survives a restart;
            // the sed command then strips any masterauth or primaryauth lines from that file.
            jedis.configRewrite();
            SASSshUtil.execute(clusterIP, REMOVE_REPL_INFO);
            logger.log(Level.INFO, "Successfully configured cross dc replication for {0} from {1} : {2}", new Object[] { clusterIP, masterIp, slaveOfPort });
        }
    }
    
    /**
     * 
     * @param clusterIP transposed ip of main grid cluster ip
     * @param mgSlaveIpTime In EPOCH time(s) 
     * @throws Exception
     */
    public static void checkAndStartRedisGridMon(String clusterIP, long mgSlaveIpTime) throws Exception {
        // "-" is sent in place of the password unless the grid config has redis-app-username, in
        // which case the root password is sent.
        String redisPassword = "-";
        RedisCredential redisCredential = RedisUtil.getRedisCredential();
        if (MigrationUtil.propertyExistsInGridConf("redis-app-username")) {
            redisPassword = redisCredential.getRootPassword();
        }
        // The password is wrapped in single quotes inside the command, and Configuration.convert
        // transforms the whole string before it runs over SSH.
        String command = "PROV-CMD checkAndStartRedisGridMon '" + redisPassword + "' " + mgSlaveIpTime;
        command = Configuration.convert(command);
        SASSshUtil.execute(clusterIP, command);
        // Success is judged afterwards by ClusterMonitor; both outcomes are audited, and a monitor
        // that is not running also raises an exception.
        if (ClusterMonitor.isGridMonRunning(clusterIP)) {
            APIFactory.getAuditLocal().audit("Grid Mon Started in " + clusterIP, clusterIP, "Monitoring");
        }
        else {
            APIFactory.getAuditLocal().audit("Grid Mon failed to start in " + clusterIP, clusterIP, "Monitoring");
            throw new Exception("Unable to start grid mon for " + clusterIP + ". Check gridmon logs.");
        }
    }
    
    /**
     * Clears the cached cluster ip vs cross dc replication status.
     */
    public static void clearCipVsReplStatus() {
        // After this, the next call for each IP queries SiteReplicationUtil again.
        clusterIpVsCrossDcRepl.clear();
        logger.info("Redis CIP vs Cross dc replication status cleared");
    }
}
