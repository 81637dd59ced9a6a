/*
 * Provisions Redis clusters from configuration keys under sas.redisserver, but only when the base
 * cluster, master and slave addresses are all set. In production it registers the cluster IP and
 * both nodes, then hands the whole cluster to the remote provisioning service through
 * addRedisCluster. Otherwise it registers the missing addresses itself and writes GridResource,
 * monitoring and RedisCluster rows directly. It repeats this for up to ten suffixed entries (.1 to
 * .10) and stores shard template settings in the grid configuration. The first directly written
 * entry also becomes the default redis-server-ip while that setting still reads default.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridResource;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.sas.ssh.SASSshUtil;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

public class RedisProvisioning {
	/**
	 * 1000 * 10 gives 10,000 milliseconds, that is ten seconds.
	 */
	public static final int PING_TIMEOUT = 1000 * 10;
    private static java.util.logging.Logger logger;
    static
    {
		logger=java.util.logging.Logger.getLogger(RedisProvisioning.class.getName());
    }
    
    /**
     * Only logs and returns when any of the three base addresses is null or blank; memory defaults
     * to 1024 MB when unset. All work runs inside one try block, so a failure in any step,
     * including a later suffixed entry, is rethrown as one wrapping exception.
     */
    public static void provisionRedis() throws Exception
    {
    	try
    	{
    		String redisClusterIP   = com.zoho.conf.Configuration.getString("sas.redisserver.cluster");
    		String redisMasterIP   = com.zoho.conf.Configuration.getString("sas.redisserver.master");
    		String redisSlaveIP    = com.zoho.conf.Configuration.getString("sas.redisserver.slave");
    		String redisMemConfigInMb = com.zoho.conf.Configuration.getString("sas.redisserver.memory");
    		String redisCategory = com.zoho.conf.Configuration.getString("sas.redisserver.category");
			
    		logger.info(" Redis cluster ip: "+redisClusterIP+" masterIp: "+redisMasterIP+" slaveIp: "+redisSlaveIP);
    		if(redisClusterIP != null && redisMasterIP != null && redisSlaveIP != null && !redisClusterIP.trim().equals("") && !redisMasterIP.trim().equals("") && !redisSlaveIP.trim().equals("")) 
    		{
    			redisMemConfigInMb = (redisMemConfigInMb == null || redisMemConfigInMb.trim().equals(""))? "1024" : redisMemConfigInMb.trim();
      			// Production adds all three addresses unconditionally, so a rerun fails in
      			// addGridNode once the master or slave is already provisioned; the branch below
      			// only adds addresses that are missing.
      			if(com.zoho.conf.Configuration.getBoolean("production")) 
				{
					//add cluster ip
					addClusterIp(redisClusterIP);
					//add master redis node
					addGridNode(redisMasterIP, redisClusterIP);
					//add slave redis node
					addGridNode(redisSlaveIP, redisClusterIP);

					addRedisCluster(redisClusterIP, redisMasterIP, redisSlaveIP, redisMemConfigInMb, redisCategory);
    			}
    			else
    			{
    				String clusterip=null,masterip=null,slaveip=null;

    				// Each base address is added only if absent, which lets non-production runs
    				// repeat without failing on the base entry.
    				if(!GridNode.doesAddressExist(redisClusterIP))
    				{
    					clusterip = redisClusterIP;
    					//add cluster ip
    					addClusterIp(clusterip);
    				}

    				if(!GridNode.doesAddressExist(redisMasterIP))
    				{
    					masterip = redisMasterIP;
    					//add redis master node
    					addGridNode(masterip, redisClusterIP);
    				}

    				if(!GridNode.doesAddressExist(redisSlaveIP))
    				{
    					slaveip = redisSlaveIP;

    					//add redis slave node
    					addGridNode(slaveip, redisClusterIP);
    				}

    				// The same server username is passed for the cluster account and for the
    				// master/slave accounts, so all three accounts are looked up under one login.
    				String username = Configuration.get("server-username");
    				// Blank values fall back: category to the pool handler's default, TLS port to
    				// 0, port to 6379 and auth to the string 0. These resolved values also act as
    				// fallbacks for the suffixed entries.
    				if(Objects.isNull(redisCategory) || redisCategory.isEmpty()) {
    					redisCategory = RedisConnectionPoolHandler.getDefaultCategory();
    				}
    				String tlsPort = com.zoho.conf.Configuration.getString("sas.redisserver.tlsport");
					if(Objects.isNull(tlsPort) || tlsPort.isEmpty()) {
						tlsPort = String.valueOf(0);
					}
    				String port = com.zoho.conf.Configuration.getString("sas.redisserver.port");
    				if(Objects.isNull(port) || port.isEmpty()) {
    					port = String.valueOf(6379);
    				}
    				String auth = com.zoho.conf.Configuration.getString("sas.redisserver.auth");
    				if(Objects.isNull(auth) || auth.isEmpty()) {
    					auth = "0";
    				}

    				// Creates or updates the category row and returns its ID, which the base entry
    				// and any suffixed entry of the same category share.
    				Long categoryId = ProvisioningBean.addOrUpdateRedisClusterCategory(redisCategory, 0);
    				provisionRedisClusterEntry(redisClusterIP, redisMasterIP, redisSlaveIP, username, username, redisCategory, redisMemConfigInMb, categoryId, tlsPort, port, auth);

    				// Check for additional cluster entries (cluster.1 to cluster.10)
    				for (int i = 1; i <= 10; i++)
					{
						// Suffix .i selects the numbered key set; for example, i = 2 reads
						// sas.redisserver.cluster.2, master.2, slave.2 and port.2. A blank or
						// missing cluster.i skips that slot, so gaps such as .1 and .3 without .2
						// are allowed.
						String suffix = "." + i;
						String cipN = com.zoho.conf.Configuration.getString("sas.redisserver.cluster" + suffix);

						if (cipN != null && !cipN.trim().isEmpty())
						{
							String entryCip = cipN.trim();
							// Unlike the base entry, a suffixed cluster IP that already exists
							// aborts the whole run instead of being reused.
							if (GridNode.doesAddressExist(entryCip)) {
								throw new Exception("Duplicate cluster IP '" + entryCip + "' found at sas.redisserver.cluster." + i + ". Each entry must have a unique CIP (use 127.0.0.x for same-machine instances).");
							}

							 // Master, slave and port have no fallback and must be set for each
							 // suffixed entry; TLS port, auth, memory and category fall back to
							 // the base entry's resolved values.
							 String entryMaster = getRequiredConfig("sas.redisserver.master" + suffix);
							 String entrySlave = getRequiredConfig("sas.redisserver.slave" + suffix);
							 String entryPort = getRequiredConfig("sas.redisserver.port" + suffix);

							String entryTlsPort = getConfigOrDefault("sas.redisserver.tlsport" + suffix, tlsPort);
							String entryAuth = getConfigOrDefault("sas.redisserver.auth" + suffix, auth);
							String entryMem = getConfigOrDefault("sas.redisserver.memory" + suffix, redisMemConfigInMb);
							String entryCategory = getConfigOrDefault("sas.redisserver.category" + suffix, redisCategory);

							// No existence check is needed here because the check above already
							// rejected an existing cluster IP.
							addClusterIp(entryCip);

								if (!GridNode.doesAddressExist(entryMaster)) {
									addGridNode(entryMaster, entryCip);
								}
								if (!GridNode.doesAddressExist(entrySlave)) {
									addGridNode(entrySlave, entryCip);
								}
							// Reuses the base category ID when the names match, and otherwise
							// creates or updates a separate category.
							Long entryCategoryId = entryCategory.equals(redisCategory) ? categoryId : ProvisioningBean.addOrUpdateRedisClusterCategory(entryCategory, 0);
							provisionRedisClusterEntry(entryCip, entryMaster, entrySlave, username, username, entryCategory, entryMem, entryCategoryId, entryTlsPort, entryPort, entryAuth);
						}
					}

					// Add shard template configurations to GridConfiguration
					addShardTemplateConfig(com.zoho.conf.Configuration.getString("sas.cache.sharding.template.config"));
					// Template keys are read for the base key and each suffix .1 to .10; blank
					// ones are ignored inside addShardTemplateConfig.
					for (int i = 1; i <= 10; i++)
					{
						addShardTemplateConfig(com.zoho.conf.Configuration.getString("sas.cache.sharding.template.config." + i));
					}
    			}
    		}
    		else
    		{
    			logger.info("Redis information is not provided. so skipping redis provisioning..");
    			return;
    		}
    		logger.info("Redis cluster is provisioned successfully");
    	}
    	catch(Exception exc)
    	{
    		// Wraps every failure, including the duplicate-address and missing-config errors
    		// above, with the original as cause.
    		throw new Exception("Exception while provisioning redis cluster",exc);
    	}
    }
    
    /**
     * Fails if the node address is already provisioned, so callers that tolerate existing nodes
     * must check GridNode.doesAddressExist first, as the non-production branch does.
     */
    private static void addGridNode(String redisNodeIP,String redisClusterIP) throws Exception
	{
		logger.info("Add Grid Node " + redisNodeIP);
        boolean exists = (GridNode.doesAddressExist(redisNodeIP) ? true:false);
        
		if(exists)
		{
			throw new Exception(redisNodeIP+ " already provisioned");
		}
		
		String metaData = "REDIS";
        // The cluster IP goes in the nodeType position, with assignNode true and REDIS metadata.
        APIFactory.getProvisioningRemote().provisionNode(redisNodeIP, redisClusterIP, true, metaData);
		
	}
    /**
     * First runs a check on the download server. test compares x plus the grep output against a
     * bare x, and echo $? prints 0 only when runner.sh contains getRunningProcesses. Only then is
     * the configured running-processes command run on the target login. Any non-blank output
     * counts as running processes and raises an exception, worded for a node or an instance
     * according to isNode.
     */
    private static void checkIfAnyProcessRunning(String ipAdd, String accName, String accPass, boolean isNode) throws Exception {
		String masterIp = Configuration.getDownloadServerIP();
		String checkCompatibilityOfRunnerDotSh="test \"x`grep getRunningProcesses /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
		String command = SASSshUtil.execute(masterIp, checkCompatibilityOfRunnerDotSh);
		if (command.trim().equals("0")){
			String result = SASSshUtil.execute(ipAdd, accName, accPass, Configuration.get("get-running-processes-cmd"));
			String messageSuffix = " process(es) running";
			if (!result.trim().isEmpty()) {
				if (isNode) throw new Exception("Cannot add node: "+ ipAdd + ". "+ result + messageSuffix + " in "+ accName + " login");
				else throw new Exception("Cannot add instance: "+ accName+"@"+ipAdd + ". "+ result + messageSuffix);
			}
		}
	}
    
    /**
     * Registers the cluster IP as a node with no type and without assigning it, and wraps any
     * failure with the address in the message.
     */
    public static void addClusterIp(String cluster_ip) throws Exception
	{
		try
		{
			APIFactory.getProvisioningRemote().provisionNode(cluster_ip,null,false);
		}
		catch(Exception exc)
		{
			throw new Exception("unable to add cluster ip"+cluster_ip,exc);
		}
	}

	/**
	 * Looks up account IDs for the three addresses and creates a GridResource row plus its
	 * monitoring status row in one persisted DataObject. It then inserts the RedisCluster row
	 * keyed by the generated resource ID.
	 */
	private static void provisionRedisClusterEntry(String cip, String masterIp, String slaveIp, String clusterUsername, String masterSlaveUsername, String redisCategory, String redisMemConfigInMb, Long categoryId, String tlsport, String port, String auth) throws Exception
	{
		Object publicAccID = GridNode.getAccountID(cip, clusterUsername);
		Object masterAccID = GridNode.getAccountID(masterIp, masterSlaveUsername);
		Object slaveAccID = GridNode.getAccountID(slaveIp, masterSlaveUsername);
		
		// SQL fragment embedded in the insert: the next shard number within the category is the
		// highest existing shard plus one, or 1 when the category has none. For example, existing
		// shards 1 and 2 give 3.
		String shard = "COALESCE((SELECT MAX(RC.SHARD) + 1 FROM  RedisCluster RC INNER JOIN RedisClusterCategory RCC ON RC.CATEGORYID = RCC.ID WHERE RCC.CATEGORY = '"+redisCategory+"'),1)";
		
		DataObject dObj = DataAccess.constructDataObject();
        Object redisClusterID = GridResource.addGridResourceRow(dObj);
        dObj.addRow(com.adventnet.sas.provisioning.cluster.ClusterMonitor.newMonitoringStatusRow(redisClusterID));
		SASPersistenceUtil.getPersistence().add(dObj);
		// The generated ID is read only after the persistence add, and converted through its
		// string form to a Long.
		Long redidCID = Long.valueOf(((UniqueValueHolder)redisClusterID).getValue().toString());

		// Memory is parsed with new Long, so a non-numeric memory setting raises
		// NumberFormatException here, after the GridResource row has already been added.
		String insertQuery = QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.addRedisCluster", redidCID, publicAccID, masterAccID, slaveAccID, new Long(redisMemConfigInMb), shard, categoryId, tlsport, port, auth);

		DBUtil.executeUpdate(insertQuery);

		// redis-server-ip is replaced only while it still reads default, so the first entry
		// provisioned becomes the default server and later entries leave it unchanged.
		if (Configuration.get("redis-server-ip").equalsIgnoreCase("default"))
		{
			Configuration.set("redis-server-ip", cip);
			Configuration.set("redis-server-port", port);
		}

		logger.info("Redis cluster entry added for cip: " + cip + ", port: " + port + ", category: " + redisCategory);
	}

	/**
	 * Returns the trimmed value, or the given default when the key is missing or blank; the
	 * default itself is returned as passed.
	 */
	private static String getConfigOrDefault(String key, String defaultValue)
	{
		String value = com.zoho.conf.Configuration.getString(key);
		return (value != null && !value.trim().isEmpty()) ? value.trim() : defaultValue;
	}

	/**
	 * Same as getConfigOrDefault, except that a missing or blank key is an error.
	 */
	private static String getRequiredConfig(String key) throws Exception
	{
		String value = com.zoho.conf.Configuration.getString(key);
		if (value == null || value.trim().isEmpty()) {
			throw new Exception("Required config '" + key + "' is missing.");
		}
		return value.trim();
	}

	/**
	 * Add shard template configuration to GridConfiguration.
	 * Config format: "<category>:<templateName>@<shardType>:<config>"
	 *
	 * GridConfiguration entry created:
	 *   name = "cst:<part before @, lower-cased>", value = "<part after @>"
	 */
	private static void addShardTemplateConfig(String templateConfig) throws Exception
	{
		// Missing template keys are skipped silently, which lets provisionRedis look up every
		// numbered key without checking first.
		if (templateConfig == null || templateConfig.trim().isEmpty())
		{
			return;
		}
		// Format: <category>:<templateName>@<shardType>:<config>
		String[] params = templateConfig.split("@");
		// Exactly one @ is required, so a value with none, or with a second @ anywhere, is
		// rejected.
		if(params.length != 2)
		{
			throw new Exception("Invalid shard template config format '" + templateConfig + "'. Expected <category>:<templateName>@<shardType>:<config>");
		}

		// Only the name part is trimmed and lower-cased; the value is kept exactly as written. For
		// example, " Orders:Main@hash:x" yields name cst:orders:main and value hash:x.
		String templateName = params[0].trim().toLowerCase();
		String configValue = params[1];

		String propName = "cst:" + templateName;
		Configuration.addGridConfiguration(propName, configValue);
		logger.info("Shard template config added to GridConfiguration: " + propName + " = " + configValue);
	}

	/**
	 * Bundles the addresses, the REDIS type, an empty list and misc properties into a
	 * ClusterDetail. The properties are RedisMaxMemory and, when non-blank, redisCategory. It then
	 * hands the detail to the remote provisionRedisCluster with fornode false.
	 */
	public static void addRedisCluster(String clusterIp, String masterIp, String standIp, String maxMem, String redisCategory) throws Exception
	{
    	ClusterDetail cd = new ClusterDetail(clusterIp, masterIp, standIp, "REDIS", new ArrayList());
    	Properties mis_prop = new Properties();
    	mis_prop.put("RedisMaxMemory", maxMem);
		if(Objects.nonNull(redisCategory) && !redisCategory.isEmpty()) {
			mis_prop.put("redisCategory", redisCategory);
		}
    	cd.setMiscDetails(mis_prop);

        APIFactory.getProvisioningRemote().provisionRedisCluster(cd, false);
	}
    
}
