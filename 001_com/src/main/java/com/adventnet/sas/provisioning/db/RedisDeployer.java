/*
 * Installs and repairs Redis nodes of a replicated cluster by running shell commands over SSH.
 * Each install first writes a per-node dynamic config file, then runs a command line on the node
 * as the configured Redis account. That command line is exported credential and CA variables
 * followed by a runcmd call to the start script. Failure handling decides whether a failed node is
 * reused or replaced by a free node and updates the cluster tables. It then either installs Redis
 * on a replacement against the surviving peer, or, when secondary slaves form a chain, repoints
 * nodes as replicas of a chosen chain IP.
 */
package com.adventnet.sas.provisioning.db;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.NodeStore;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.cluster.AbstractClusterDeployer;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.provisioning.cluster.RedisClusterMonitor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.sas.cache.redis.JedisConnectionFactory;
import com.zoho.sas.cache.redis.RedisConfig;
import com.zoho.sas.cache.redis.RedisCredential;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class RedisDeployer extends AbstractClusterDeployer {
    private static final Logger LOGGER = Logger.getLogger(RedisDeployer.class.getName());
    /**
     * Passed to runcmd as the start-script argument of every command built by constructCmd.
     */
    private static String startRedisPath= "/home/sas/backup/provisioning/redis/startRedis.sh";
    /**
     * Query key that fetchRedisConfiguration runs with the cluster IP; the first result column is
     * used as the config category.
     */
    private static final String FETCH_REDIS_CATEGORY = "com.adventnet.sas.provisioning.db.RedisDeployer.getRedisCategory";

    /**
     * Credentials and the download server are read from Configuration on every call. peerIp
     * becomes the IP argument of runcmd, while ip is only where the command runs.
     */
    private void installRedisServer(String ip, String peerIp, Properties miscProperty) throws Exception {
	String userpasswd = Configuration.nodePassword();
	String username = Configuration.decryptAndGet("server-username");
	String downloadServer = Configuration.getDownloadServerIP();
	String cmd = constructCmd(username, userpasswd, downloadServer, peerIp, miscProperty);
	String redisAccount = Configuration.get("redis-instance");
	SASSshUtil.execute(ip, redisAccount, cmd);
    }

    private String constructCmd(String username, String userpasswd, String downloadServer, String ip, Properties miscProperty) throws Exception{
	StringBuilder exports = new StringBuilder();
	// redis_config must be present; a null here throws NullPointerException. optBoolean treats an
	// absent flag as false, so no variables are exported.
	JSONObject config = (JSONObject) miscProperty.get("redis_config");
	if(config.optBoolean("enable-auth")) {
	    Configuration.loadRedisCredentialMask();
	    RedisCredential redisCredential = RedisUtil.getRedisCredential();
	    // The FOS pair is exported only when both user and password exist, so the script never
	    // receives half a pair.
	    if (Objects.nonNull(redisCredential.getFosUsername()) && Objects.nonNull(redisCredential.getFosPassword())) {
		exports.append("export ").append("REDIS_FOS_USER").append("=").append("'").append(redisCredential.getFosUsername()).append("';").append(" ");
		exports.append("export ").append("REDIS_FOS_AUTH").append("=").append("'").append(redisCredential.getFosPassword()).append("';").append(" ");
	    }
	    if (Objects.nonNull(redisCredential.getSecFosPassword())) {
		// Secondary passwords are sent as a '#' followed by their SHA-256 digest.
		exports.append("export ").append("REDIS_SECONDARY_FOS_AUTH").append("=").append("'#").append(RedisUtil.toSHA256(redisCredential.getSecFosPassword())).append("';").append(" ");
	    }
	    // These three values are exported whenever auth is on, with no null check. App and
	    // read-only passwords are sent only as digests, while the root password is sent both plain
	    // and as REDIS_EAUTH.
	    exports.append("export ").append("REDIS_APP_USER").append("=").append("'").append(redisCredential.getAppUsername()).append("';").append(" ");
	    exports.append("export ").append("REDIS_READONLY_USER").append("=").append("'").append(redisCredential.getRoUsername()).append("';").append(" ");
	    exports.append("export ").append("REDIS_AUTH").append("=").append("'").append(redisCredential.getRootPassword()).append("';").append(" ");
	    exports.append("export ").append("REDIS_EAUTH").append("=").append("'").append(RedisUtil.toSHA256(redisCredential.getRootPassword())).append("';").append(" ");
	    exports.append("export ").append("REDIS_APP_AUTH").append("=").append("'").append(RedisUtil.toSHA256(redisCredential.getAppPassword())).append("';").append(" ");
	    exports.append("export ").append("REDIS_READONLY_AUTH").append("=").append("'").append(RedisUtil.toSHA256(redisCredential.getRoPassword())).append("';").append(" ");
	    // The replication password is exported plain; only its secondary counterpart further down
	    // is hashed.
	    if (Objects.nonNull(redisCredential.getReplUsername()) && Objects.nonNull(redisCredential.getReplPassword())) {
		exports.append("export ").append("REDIS_REPL_USER").append("=").append("'").append(redisCredential.getReplUsername()).append("';").append(" ");
		exports.append("export ").append("REDIS_REPL_AUTH").append("=").append("'").append(redisCredential.getReplPassword()).append("';").append(" ");
	    }
	    // All three secondary passwords must exist; if any one is null, none of them is exported.
	    if(Objects.nonNull(redisCredential.getSecRootPassword()) &&
		    Objects.nonNull(redisCredential.getSecAppPassword()) &&
		    Objects.nonNull(redisCredential.getSecRoPassword())){
		exports.append("export ").append("REDIS_SECONDARY_AUTH").append("=").append("'#").append(RedisUtil.toSHA256(redisCredential.getSecRootPassword())).append("';").append(" ");
		exports.append("export ").append("REDIS_SECONDARY_APP_AUTH").append("=").append("'#").append(RedisUtil.toSHA256(redisCredential.getSecAppPassword())).append("';").append(" ");
		exports.append("export ").append("REDIS_SECONDARY_READONLY_AUTH").append("=").append("'#").append(RedisUtil.toSHA256(redisCredential.getSecRoPassword())).append("';").append(" ");
	    }
	    if (Objects.nonNull(redisCredential.getSecReplPassword())) {
		exports.append("export ").append("REDIS_SECONDARY_REPL_AUTH").append("=").append("'#").append(RedisUtil.toSHA256(redisCredential.getSecReplPassword())).append("';").append(" ");	
	    }	}
	// TLS is checked independently of auth, so a command may carry both sets of variables or
	// neither.
	if (config.optBoolean("enable-tls")) {
	    Configuration.loadCAKeyMask();
	    Map<String, String> caKeyAndPass = GridUtil.getCAKey();
	    // Each CA value is exported on its own when present.
	    if(Objects.nonNull(caKeyAndPass.get("CA_KEY"))){
		exports.append("export ").append("CA_KEY").append("=").append("'").append(caKeyAndPass.get("CA_KEY")).append("';").append(" ");
	    }
	    if(Objects.nonNull(caKeyAndPass.get("CA_PASSPHRASE"))){
		exports.append("export ").append("CA_PASSPHRASE").append("=").append("'").append(caKeyAndPass.get("CA_PASSPHRASE")).append("';").append(" ");  
	    }
	}
	// Positional arguments: user, password, download server, script, peer IP, max memory, version.
	// A missing RedisMaxMemory is concatenated as "null". The failure paths never set
	// redisVersion, so that argument is empty there.
	return exports+"runcmd" +" "+ username +" "+userpasswd+" "+downloadServer+" "+startRedisPath+" "+ip+" "+miscProperty.get("RedisMaxMemory")+" "+miscProperty.getProperty("redisVersion","");
    }

    /**
     * The dynamic conf is patched before installing, so a failed patch throws and the install
     * command never runs.
     */
    @Override
    public void installMaster(ClusterDetail detail) throws Exception {
	Properties miscProperty = detail.getMiscDetails();
	LOGGER.log(Level.INFO, "installMaster called with ClusterDetail : {0} misc properties : {1}", new Object[]{detail, Configuration.fadeCredentials(String.valueOf(miscProperty))});
	patchDynamicConf(detail.masterIP, (JSONObject) miscProperty.get("redis_config"));
	// On a slave grid with redisReplication equal to 1, the master follows the main grid's Redis
	// slave. A non-numeric value makes parseInt throw.
	if(SiteReplicationUtil.isSlaveGrid()) {
	    String replication = miscProperty.getProperty("redisReplication");
	    if (replication != null && Integer.parseInt(replication) == 1) {
		installRedisServer(detail.masterIP, miscProperty.getProperty("main_grid_redis_slave_ip"), miscProperty);
		return;
	    }
	}
	// Otherwise the master passes its own IP as the peer argument.
	installRedisServer(detail.masterIP,detail.masterIP, miscProperty);
    }

    /**
     * The slave is installed with the master's IP as its peer.
     */
    @Override
    public void installSlave(ClusterDetail detail) throws Exception {
	Properties miscProperty = detail.getMiscDetails();
	LOGGER.log(Level.INFO, "installSlave called with ClusterDetail : {0} misc properties : {1}", new Object[]{detail, Configuration.fadeCredentials(String.valueOf(miscProperty))});
	patchDynamicConf(detail.slaveIP, (JSONObject) miscProperty.get("redis_config"));
	installRedisServer(detail.slaveIP,detail.masterIP, miscProperty);
    }

    /**
     * Only the first entry of secondarySlaves is installed; an empty list throws. Settings are
     * fetched by the cluster's public IP rather than taken from misc details.
     */
    @Override
    public void installSecondarySlave(FailureDetail detail) throws Exception {
	LOGGER.info("installSlave called with "+detail);
	String secSlaveIp = detail.secondarySlaves.get(0);
	JSONObject config = fetchRedisConfiguration(detail.publicIP);
	Properties miscProps = new Properties();
	miscProps.put("RedisMaxMemory", String.valueOf(detail.redisMaxMemory));
	miscProps.put("redis_config", config);
	patchDynamicConf(secSlaveIp, config);
	installRedisServer(secSlaveIp,detail.peerIP, miscProps);
    }

    /**
     * The failed node is reused only if it is alive and the type's isResurectable call returns.
     * Any exception, including the not-alive one, is logged and swallowed, leaving isResurectable
     * unchanged. Otherwise a free node for the public IP is looked up; if there is none,
     * replacementIP stays as it was.
     */
    private static void fillRedisReplacementdetails(final FailureDetail detail) throws Exception {
	try {
	    boolean isNodeAlive = detail.isFailedNodeAlive;
	    if (!isNodeAlive) {
		LOGGER.info(detail.failedIP + "is not alive.");
		throw new Exception(detail.failedIP + "is not alive.");
	    }
	    DeployerInterface deployer = Deployer.getProxy(detail.type);
	    deployer.isResurectable(detail);
	    detail.isResurectable = true;
	    // A reusable node becomes its own replacement.
	    detail.replacementIP = detail.failedIP;
	}
	catch (final Exception excp) {
	    LOGGER.log(Level.INFO, "isResurectable check failed" + detail, excp);
	}
	if (!detail.isResurectable) {
	    String freeRedisNode = NodeStore.getRedisFreeNode(detail.publicIP);
	    if (freeRedisNode != null) {
		detail.replacementIP = freeRedisNode;
	    }
	}
	// Tables are updated whether or not a replacement was found.
	Cluster.updateTablesAfterRedisFailure(detail);
    }

    @Override
    public void handlePreFailure(FailureDetail detail) throws Exception {
	String redisAccount = Configuration.get("redis-instance");
	detail.isFailedNodeAlive = NodeStore.isAlive(detail.failedIP);
	final String typeStr = Type.getTypeForFOS(detail.type);
	if (detail.secondarySlaves.isEmpty()) {
	    // nodeType 2 marks a slave; handleFailure makes the same test to choose the peer.
	    detail.isSlave = (detail.nodeType.intValue() == 2) ? true : false;
	    try {
		fillRedisReplacementdetails(detail);
		if (detail.replacementIP != null) {
		    // The cluster's handling flag is set true before reinstalling and false when no
		    // replacement exists.
		    RedisClusterMonitor.handlingFailure.put(detail.clusterID, true);
		    handleFailure(detail);
		    // The FOS command runs on the replacement only after handleFailure has installed Redis
		    // there.
		    final String fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.peerIP, typeStr);
		    SASSshUtil.execute(detail.replacementIP, redisAccount, fosCmd);
		} else {
		    LOGGER.log(Level.INFO, "Marking handling failure as false due to unavailability of replacement node : {0}", detail.failedIP);
		    RedisClusterMonitor.handlingFailure.put(detail.clusterID, false);
		}
	    } catch (Exception e) {
		LOGGER.log(Level.SEVERE, "handlePreFailure unsuccessful for " + detail, e);
		throw e;
	    }
	} else {
	    // Nearest and last chain IPs are computed first because handleFailure reads both fields.
	    detail.nearestSlaveIP = Cluster.getNearestSlaveIP(detail.failedIP, detail.masterIP, detail.slaveIP, detail.secondarySlaves);
	    detail.lastSlaveIP = Cluster.getLastChainIP(detail.secondarySlaves);
	    try {
		String fosCmd = "";
		Cluster.updateRedisFailures(detail);
		// Master and slave FOS pair with peerIP; a secondary slave pairs with the master.
		if (detail.nodeType.equals(Type.MASTER) || detail.nodeType.equals(Type.SLAVE)) {
		    fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.peerIP, typeStr);
		} else {
		    fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.masterIP, typeStr);
		}
		// A failed master or last chain node is handled in a single pass with isResurectable true.
		// A failed master is restarted, if alive, as a replica of the last chain node, so it
		// rejoins at the tail.
		if (detail.nodeType.equals(Type.MASTER) || detail.failedIP.equals(detail.lastSlaveIP)) {
		    detail.isResurectable = true;
		    handleFailure(detail);
		    String peerIp = detail.peerIP;
		    if (detail.nodeType.equals(Type.MASTER)) {
			// The master's peer file names the chain tail it now replicates from.
			peerIp = detail.lastSlaveIP;
		    }
		    if (detail.isFailedNodeAlive) {
			SASSshUtil.execute(detail.failedIP, redisAccount, fosCmd);
			// Both files are removed before echo appends, so each ends up holding exactly one
			// line.
			final String cmd = "rm -f ./fos/vip.txt ~/redis/peerip.txt;echo " + detail.publicIP + " >> ./fos/vip.txt; echo " + peerIp + " >> ~/redis/peerip.txt";
			SASSshUtil.execute(detail.failedIP, redisAccount, cmd);
		    }
		    if (detail.nodeType.equals(Type.MASTER)) {
			// After a master failure, the nearest slave loses its vip file.
			SASSshUtil.execute(detail.nearestSlaveIP, redisAccount, "rm -f ./fos/vip.txt");
		    }
		} else {
		    // Two passes are needed. With isResurectable false, the nearest slave is repointed to
		    // peerIP and takes the failed node's place. With true, the failed node, if alive, is
		    // restarted after the chain tail.
		    detail.isResurectable = false;
		    handleFailure(detail);
		    try {
			detail.isResurectable = true;
			handleFailure(detail);
			if (detail.isFailedNodeAlive) {
			    SASSshUtil.execute(detail.failedIP, redisAccount, fosCmd);
			    final String cmd = "rm -f ./fos/vip.txt ~/redis/peerip.txt;echo " + detail.publicIP + " >> ./fos/vip.txt; echo " + detail.lastSlaveIP + " >> ~/redis/peerip.txt";
			    SASSshUtil.execute(detail.failedIP, redisAccount, cmd);
			}
		    } catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Secondary updation failed, hence reverting the partial data ", e);
			Cluster.revertData(detail);
		    }
		}
	    }catch (Exception e) {
		LOGGER.log(Level.SEVERE, "handleFailure unsuccessful for " + detail, e);
		throw e;
	    }
	}
    }

    /**
     * With no chain, Redis is installed on replacementIP using the surviving peer. With a chain,
     * one of three repoint cases applies.
     */
    @Override
    public void handleFailure(FailureDetail detail) throws Exception {
	LOGGER.info("handleFailure called with "+detail);
	String redisAccount = Configuration.get("redis-instance");
	String userpasswd = Configuration.nodePassword();
	String username = Configuration.decryptAndGet("server-username");
	if (detail.secondarySlaves.size() == 0) {
	    String downloadServer = Configuration.getDownloadServerIP();
	    // For example, nodeType 2 makes the slave's replacement follow masterIP; any other value
	    // follows slaveIP.
	    boolean slave = (detail.nodeType.intValue() == 2) ? true : false;
	    JSONObject config = fetchRedisConfiguration(detail.publicIP);
	    Properties miscProps = new Properties();
	    miscProps.put("RedisMaxMemory", String.valueOf(detail.redisMaxMemory));
	    miscProps.put("redis_config", config);
	    String cmd=null;
	    if(slave) {
		cmd = constructCmd(username, userpasswd, downloadServer, detail.masterIP, miscProps);	
	    }
	    else {
		cmd = constructCmd(username, userpasswd, downloadServer, detail.slaveIP, miscProps);
	    }
	    patchDynamicConf(detail.replacementIP, config);
	    SASSshUtil.execute(detail.replacementIP, redisAccount,cmd);
	} else {
	    // A failed tail node is restarted against peerIP only if it is still alive; nothing is
	    // done otherwise.
	    if (detail.failedIP.equals(detail.lastSlaveIP)) {
		if(detail.isFailedNodeAlive){
		    restartFailedServerAsSlave(detail.failedIP, detail.peerIP, false, detail.publicIP, detail.redisMaxMemory);
		}
	    }
	    else if (!detail.isResurectable) {
		// The nearest slave moves up to follow peerIP. The vip file is removed unless the failed
		// node was a secondary slave.
		restartFailedServerAsSlave(detail.nearestSlaveIP, detail.peerIP, detail.nodeType.equals(Type.MASTER), detail.publicIP, detail.redisMaxMemory);
		String cmd = "rm -f ~/redis/peerip.txt; echo " +detail.peerIP + " >> ~/redis/peerip.txt;";
		if(!detail.nodeType.equals(Type.SECONDARY_SLAVE)) {
		    cmd += "rm -f ./fos/vip.txt";
		}
		SASSshUtil.execute(detail.nearestSlaveIP,cmd);
	    }
	    else if(detail.isFailedNodeAlive){
		restartFailedServerAsSlave(detail.failedIP, detail.lastSlaveIP, detail.nodeType.equals(Type.MASTER), detail.publicIP, detail.redisMaxMemory);
	    }
	}
    }

    /**
     * Only logs and returns normally, so it never raises an objection.
     */
    @Override
    public void isResurectable(FailureDetail detail) throws Exception {
	LOGGER.info("canResurect called with "+detail);
    }

    /**
     * An empty config writes nothing and leaves any earlier file in place. echo -e expands
     * backslash escapes in the content, and the file is written as the "sas" user. Any failure,
     * including a null config, is logged, audited and rethrown.
     */
    public void patchDynamicConf(String ip, JSONObject config) throws Exception {
	try{
	    if(config.length() != 0){
		String configContent = GridUtil.convertComponentConfigToStr(config);
		String cmd = "echo -e '"+ configContent +"' > ~/dynamic_redis.conf";
		SASSshUtil.execute(ip, "sas", cmd);
		LOGGER.log(Level.INFO, "Updated redis dynamic configuration({1}) for the node:{0}",new Object[]{ip, config});
	    }
	}
	catch (Exception e) {
	    LOGGER.log(Level.SEVERE, "Exception thrown while updating redis dynamic conf at node:"+ ip +" Exception:", e);
	    APIFactory.getAuditLocal().audit("Problem occurred while patching redis dynamic conf, exception:" + e.getMessage(), ip, "Redis Dynamic Conf Patch Failure");
	    throw e;
	}
    }

    /**
     * grep exits 1 when no redis-server process matches, and echo $? prints that code. Output of
     * exactly "1" after trimming means Redis is down and is reinstalled with chainIp as peer.
     * Otherwise the running server is repointed live.
     */
    private void restartFailedServerAsSlave(String failedIp, String chainIp, boolean isMasterFailed, String publicIP, long maxMemry) throws Exception
    {
	String checkRedisRunningCmd = "ps x | grep -v grep | grep redis-server; echo $?";
	String redisAccount = Configuration.get("redis-instance");
	String output = SASSshUtil.execute(failedIp, redisAccount, checkRedisRunningCmd);
	if (output.trim().equals("1")) {
	    String userpasswd = Configuration.nodePassword(); 
	    String username = Configuration.decryptAndGet("server-username");
	    LOGGER.info("Reinstate - Chain ip "+chainIp);
	    String downloadServer = Configuration.getDownloadServerIP();
	    JSONObject config = fetchRedisConfiguration(publicIP);
	    Properties miscProps = new Properties();
	    miscProps.put("RedisMaxMemory", String.valueOf(maxMemry));
	    miscProps.put("redis_config", config);		
	    String cmd = constructCmd(username, userpasswd, downloadServer, chainIp, miscProps);
	    LOGGER.info("Command for restartFailedServerAsSlave "+ Configuration.fadeCredentials(cmd));
	    patchDynamicConf(failedIp, config);
	    SASSshUtil.execute(failedIp, redisAccount, cmd);
	}
	else {
	    // The connection is closed by try-with-resources. It authenticates as root only when the
	    // cluster config has auth enabled.
	    try(Jedis jedis = JedisConnectionFactory.getJedisConnectionForNodeIp(failedIp, publicIP, 5000)){
		RedisConfig redisConfig = RedisConnectionPoolHandler.getRedisConfig(publicIP);
		if (redisConfig.isAuthEnabled()) {
		    jedis.auth(RedisUtil.getRedisCredential().getRootUsername(), RedisUtil.getRedisCredential().getRootPassword());
		}
		// A REPLICAOF reply not starting with OK raises an exception, so the config is not
		// rewritten.
		output = jedis.replicaof(chainIp,RedisConnectionPoolHandler.getRedisPort(publicIP));
		if (Objects.isNull(output) || !output.trim().toUpperCase().startsWith("OK")) {
		    throw new Exception("Problem while executing slaveof command in ip: "+failedIp + " output: "+output);
		}
		// CONFIG REWRITE persists the new replication target. The sed then strips masterauth and
		// primaryauth lines from redis.conf.
		jedis.configRewrite();
		SASSshUtil.execute(failedIp, "sed -i '/^masterauth[[:space:]]\\|^primaryauth[[:space:]]/d' /home/sas/redis/redis.conf");
	    }
	}
    }

    /**
     * Looks up the category with the cluster IP, then returns the merged REDIS component config
     * for that IP and category.
     */
    public static JSONObject fetchRedisConfiguration(String clusterIp) throws Exception {
	String category = DBUtil.getResult(QueryProvider.get(FETCH_REDIS_CATEGORY, clusterIp), 1);
	return  GridUtil.fetchMergedComponentConfig("REDIS", clusterIp, category,"1");
    }

}
