/*
 * Provisions database and Redis clusters, secondary slaves and grid nodes. It records each one in
 * grid persistence tables, deploys it to remote hosts, and also takes cluster members, clusters
 * and application servers down. Each cluster path reserves the cluster IP and the member IPs
 * through checkAndAddClusterIP and provisionAndReserveNode. It then builds one DataObject of grid
 * rows and persists it, and only after that deploys and registers monitoring schedules, so a
 * failed reservation or insert stops before any remote step. The Redis path also resolves a
 * category, replication and shard, taking them from the main grid on a slave grid, and ends by
 * clearing the category cache and propagating the change. Every shutdown and removal method audits
 * its outcome and rethrows on failure. The bean keeps no mutable fields, so calls share state only
 * through the database, grid configuration and remote hosts.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.provisioning.cluster.RedisClusterMonitor;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.AppServerMonitor;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridResource;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.sas.bulkimpexp.cluster.ProcessExport;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.cache.redis.SasClusterOps;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.scheduler.HandShake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless remote provisioning bean: apart from the logger it holds only constants, so no call
 * depends on an earlier call on the same instance.
 */
public class ProvisioningBean implements ProvisioningRemote {

    private static final Logger LOGGER = Logger.getLogger(ProvisioningBean.class.getName());
    /**
     * Default subgrid name, used when zcp.group is not configured; it becomes the CATEGORY of a
     * new AppServerVersion row.
     */
    public static final String DEFAULT_MAIN_GROUP = "GAC";
    public static final String KEY_ZCP_GROUP = "zcp.group";
    public static final String KEY_ZCP_DEPLOYABLE = "zcp.deployable";
    public static final String DEFAULT_COLD_START_GROUP = "GAC";
    public static final String DEFAULT_COLD_START_TAR = "server_gcdb.tar";
    /**
     * Configuration key read as a boolean, default true; it decides whether a new version row gets
     * ISMAIN 1 or 0.
     */
    public static final String KEY_IS_SAS_MAIN_GROUP = "zcp.sas.main.group";
    public static final boolean DEFAULT_COLD_START_GROUP_IS_SAS_MAIN = true;
    /**
     * Holds the same string as the QueryProvider key used to insert the RedisCluster row in
     * provisionRedisCluster.
     */
    public static final String INSERT_REDIS_CLUSTER = "com.adventnet.sas.provisioning.ProvisioningBean.addRedisCluster";

    /**
     * Registers a downloaded build as a new AppServerVersion row and points the server at it. Both
     * rows go into one DataObject and one persistence update, so the server's VERSIONID refers to
     * the row being inserted. The id is returned from the DataObject that update gives back, not
     * from the unsaved row, so the caller gets the value the store assigned.
     */
    @java.lang.Override
    public Long initializeAppServerVersion(Long serverId, String downLoadFileName) throws Exception {
        String firstGroup = com.zoho.conf.Configuration.getString(KEY_ZCP_GROUP, DEFAULT_MAIN_GROUP);
        Row r = getAppServerVersionRow(downLoadFileName, firstGroup );
        // Example: with zcp.sas.main.group unset the default true applies and ISMAIN is 1; with it
        // set to false ISMAIN is 0.
        int isSasMainGroup = com.zoho.conf.Configuration.getBoolean(KEY_IS_SAS_MAIN_GROUP,DEFAULT_COLD_START_GROUP_IS_SAS_MAIN) ? 1:0;
        r.set("ISMAIN", isSasMainGroup);
        Object versionId = r.get("VERSIONID");

        DataObject dObj = getApplicationServer(serverId);
        // getFirstRow expects the server lookup to have found a row for serverId.
        Row row = dObj.getFirstRow("ApplicationServer");
        row.set("VERSIONID", versionId);
        // The version row is added and the server row updated in the same DataObject, so a single
        // update call writes both.
        dObj.addRow(r);
        dObj.updateRow(row);
        LOGGER.info("dObj 1111 " + dObj);
        dObj = SASPersistenceUtil.getPersistence().update(dObj);
        LOGGER.info("dObj 2222 " + dObj);
        return (Long) dObj.getFirstValue("ApplicationServer", "VERSIONID");
    }

    /**
     * Repoints an existing server at a version that already exists; unlike
     * initializeAppServerVersion it creates no version row, and the updated DataObject is not
     * returned.
     */
    @java.lang.Override
    public void updateAppServerVersionDetails(Long serverId, Long versionId) throws Exception {
        DataObject dObj = getApplicationServer(serverId);
        Row row = dObj.getFirstRow("ApplicationServer");
        row.set("VERSIONID", versionId);
        dObj.updateRow(row);
        dObj = SASPersistenceUtil.getPersistence().update(dObj);
    }

    /**
     * Builds a select of every AppServerVersion column, filtered to the one VERSIONID, and returns
     * what DataAccess finds.
     */
    private static DataObject getVersionDetails(Long versionId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AppServerVersion"));
        sq.addSelectColumn(new Column(null, "*"));
        Criteria cc = new Criteria(new Column("AppServerVersion", "VERSIONID"), versionId, QueryConstants.EQUAL);
        sq.setCriteria(cc);
        LOGGER.info("Sql to be executed for getVersionDetails " + sq);
        return DataAccess.get(sq);
    }

    /**
     * Returns an unsaved version row; CATEGORY receives the subgrid name, and the caller sets
     * ISMAIN before it is persisted.
     */
    private Row getAppServerVersionRow(String downLoadFileName, String subgridName) {
        Row r = new Row("AppServerVersion");
        r.set("DOWNLOADFILENAME", downLoadFileName);
        r.set("CATEGORY", subgridName);
        return r;
    }

    /**
     * Fetches ApplicationServer rows matching the template row, that is, the given
     * APPLICATIONSERVERID.
     */
    private DataObject getApplicationServer(Long serverId) throws Exception {
        Row r = new Row("ApplicationServer");
        r.set("APPLICATIONSERVERID", serverId);
        return DataAccess.get("ApplicationServer", r);
    }

    /**
     * Builds a ClusterDetail from the type list and gives it a free virtual IP as its cluster IP.
     * If no IP can be had, the attempt is audited under the audit component name for the type and
     * the exception is rethrown. Otherwise it goes through the overload chain ending at the
     * three-argument provisionCluster with deploy and schedules both on.
     */
    @java.lang.Override
    public DataObject provisionCluster(List type) throws Exception {
        ClusterDetail detail = new ClusterDetail(type);
        try {
            detail.publicIP = NodeStore.getFreeVirtualIP();
        } catch (Exception excp) {
            // At this point only the constructor has filled detail, so the audit records whatever
            // IPs it set.
            String component = Type.getTypeForAudit(detail.getType());
            LOGGER.log(Level.INFO, "", excp);
            APIFactory.getAuditLocal().auditClusterProvisioning(detail.publicIP, detail.masterIP, detail.slaveIP, component, false, "provision " + component + " unsuccessful." + excp);
            throw excp;
        }
        return provisionCluster(detail);
    }
    /**
     * Defaults to deploying; the three-argument overload then also adds the monitoring schedules.
     */
    @java.lang.Override
    public DataObject provisionCluster(ClusterDetail detail) throws Exception {
        return provisionCluster(detail, true);
    }

    /**
     * Adds the first entry of detail.secondarySlaves as the Redis secondary slave of an existing
     * cluster, so the list must be non-empty. The node is reserved for REDIS under the cluster IP
     * before anything else, and the rows are persisted before the remote install. No step here
     * deletes the rows if a later step throws.
     */
    @java.lang.Override
    public DataObject provisionRedisSecondarySlave(FailureDetail detail) throws Exception {
        String secSlaveIp = detail.secondarySlaves.get( 0 );
        if( !NodeStore.reserveNode( secSlaveIp, detail.publicIP, "REDIS" ) ) {
            throw new Exception( "could not reserve redis node : " + secSlaveIp );
        }
        LOGGER.info("Provisioning as redis secondary slave @ " + detail);
        DataObject dObj = DataAccess.constructDataObject();
        List type = detail.type;
        String publicIp = detail.publicIP;
        String peerIp = detail.peerIP;

        if(publicIp == null || peerIp == null){
            throw new Exception("Invalid ClusterDetail:" + detail);
        }

        // Writes the secondary-slave rows for the cluster IP and its peer into the fresh
        // DataObject; add then inserts them.
        Cluster.updateRedisSecSlave(dObj, publicIp, peerIp, detail.secondarySlaves.get( 0 ));
        dObj = SASPersistenceUtil.getPersistence().add(dObj);
        LOGGER.info("DO Here PSS " + dObj);

        DeployerInterface deployer = Deployer.getProxy(type);
        try {
            String serviceMonitor = Type.getTypeForFOS(type);
            // The install command is built from the cluster and master IPs plus the monitor type
            // derived from the cluster types, and runs on the secondary slave under the
            // redis-instance account once the deployer has installed it.
            String fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.masterIP, serviceMonitor);
            deployer.installSecondarySlave(detail);

            String redisAccount = Configuration.get("redis-instance");
            SASSshUtil.execute(detail.secondarySlaves.get(0), redisAccount, fosCmd);
            // Recreates ./fos/vip.txt holding just the cluster IP: the file is removed first, so
            // the append writes into an empty file.
            SASSshUtil.execute(detail.secondarySlaves.get(0), "rm -f ./fos/vip.txt;echo "+detail.publicIP +" >> ./fos/vip.txt");
            // Runs last, after the slave is installed and its cluster IP written, so the chain
            // update sees the new member.
            SasClusterOps.updateClusterChain(detail.publicIP);
            return dObj;
        } catch (Exception excp) {
            throw excp;
        }
    }

    /**
     * Adds a secondary slave to a database cluster. If the caller names none, a node is taken from
     * the free pool; otherwise the named one is reserved. Its rows are persisted, and then it is
     * either deployed in full (deploy true) or checked as already running and given only the
     * monitor install and its cluster IP file. Persistence happens before either branch, so a
     * failed check leaves the rows written.
     */
    @java.lang.Override
    public DataObject provisionSecondarySlave(FailureDetail detail, boolean deploy ) throws Exception {
        if(detail.secondarySlaves == null || detail.secondarySlaves.size() == 0){
            detail.secondarySlaves = new ArrayList();
            // With a null IP a non-Redis type gets a free node from NodeStore; a Redis type makes
            // provisionAndReserveNode throw, since Redis IPs must be explicit.
            detail.secondarySlaves.add(provisionAndReserveNode(null, detail.type, detail.publicIP));
        } else {
            provisionAndReserveNode(detail.secondarySlaves.get(0), detail.type, detail.publicIP);
        }

        LOGGER.info("Provisioning secondary slave  " + detail + "  with deployment status : "+deploy);
        DataObject dObj = DataAccess.constructDataObject();
        List type = detail.type;
        String publicIp = detail.publicIP;
        String peerIp = detail.peerIP;

        if(publicIp == null || peerIp == null){
            throw new Exception("Invalid ClusterDetail:" + detail);
        }


        // Appends the extension rows that tie the secondary slaves to the cluster and its peer,
        // for the given types.
        Cluster.appendGridVirtualNodeExt(dObj, publicIp, peerIp, type,detail.secondarySlaves);
        dObj= SASPersistenceUtil.getPersistence().add(dObj);
        LOGGER.info("DO Here PSS " + dObj);

        if(deploy)
            Deployer.provisionSecondarySlave( detail);
        else
        {
            try
            {
                // In the no-deploy branch the existing slave must pass this check first; a failure
                // is logged and rethrown as SecSlaveNotOK, so callers can tell a failed check
                // apart from other errors.
                Deployer.isSecondarySlaveOK(detail);
            }
            catch(Exception ex){
                LOGGER.log(Level.SEVERE, "Deploy false check failed", ex);
                throw new Deployer.SecSlaveNotOK(ex);
            }
            String serviceMonitor = Type.getTypeForFOS(type);
            String fosCmd = Cluster.getInstallFOSCmd(detail.publicIP, detail.masterIP, serviceMonitor);
            SASSshUtil.execute(detail.secondarySlaves.get(0), fosCmd);

        // Same vip.txt rewrite as the Redis path: the file ends up holding only the cluster IP.
        SASSshUtil.execute(detail.secondarySlaves.get(0), "rm -f ./fos/vip.txt;echo "+detail.publicIP +" >> ./fos/vip.txt");
            // Both removals use -f, so the step succeeds whether or not a flag file exists; echo
            // $? prints only the status of the second removal.
            if(detail.type.contains( "MYSQL" ) || detail.type.contains( "POSTGRES" ))
            {
                //remove the restoration failure flags left on the secondary slave
                SASSshUtil.execute (detail.secondarySlaves.get( 0 ), "rm -f mysql/data/RESTORATION_FAILED_EARLIER; rm -rf postgres/data/RESTORATION_FAILED_EARLIER; echo $?" );
            }
        }

        return dObj;
    }
    /**
     * Always adds the schedules; only the deploy step is left to the caller.
     */
    @java.lang.Override
    public DataObject provisionCluster(ClusterDetail detail,boolean deploy) throws Exception {
        return provisionCluster(detail,deploy,true);
    }

    /**
     * Provisions a Redis cluster. It reserves the IPs, resolves category, replication and shard,
     * merges the component config to get the ports and auth flag, and persists the grid resource,
     * monitoring and service rows. It then deploys, optionally adds the monitoring schedule, may
     * make this cluster the grid's default Redis server, inserts the RedisCluster row and any
     * label row, clears the category cache, propagates, and updates the cluster chain. The
     * RedisCluster row is inserted only after deployment succeeds.
     */
    @java.lang.Override
    public DataObject provisionRedisCluster(ClusterDetail detail,boolean populateSchedule) throws Exception {
        LOGGER.info("provisionCluster called with " + detail);
        DataObject dObj = DataAccess.constructDataObject();
        List types = detail.getType();
        // Registers the cluster IP as a non-node address if it is unknown, then reserves it; a
        // failed reservation throws.
        checkAndAddClusterIP( detail.publicIP );//cluster ip reservation handled here

        // When the type list contains REDIS, a null master or slave IP throws inside
        // provisionAndReserveNode, before the null checks below run.
        detail.masterIP = provisionAndReserveNode( detail.masterIP, detail.getType(), detail.publicIP );
        detail.slaveIP = provisionAndReserveNode( detail.slaveIP, detail.getType(), detail.publicIP );
        String masterIP = detail.masterIP;
        String slaveIP = detail.slaveIP;
        Properties misProps = detail.getMiscDetails();
        if(types == null || masterIP == null || slaveIP == null || detail.publicIP == null || misProps == null){

            throw new Exception("Invalid ClusterDetail:" + detail);
        }

        // Category comes from redisCategory in the misc properties, lower-cased, falling back to
        // the default category. On the main grid, replication stays null when redisReplication is
        // absent.
        String category = getRedisCategory( misProps );
        Integer replication = getRedisReplication(misProps, false);
        Boolean isMainCluster = false;
        String spaceDetailConfig = null;
        Map<String,String> scopeVsConfig = new HashMap<String,String>();


        //-- use shard value from the main grid when the provision has been triggered from slave site (Site Replication)
        String shard = "COALESCE((SELECT MAX(RC.SHARD) + 1 FROM  RedisCluster RC INNER JOIN RedisClusterCategory RCC ON RC.CATEGORYID = RCC.ID WHERE RCC.CATEGORY = '"+category.replace("'", "''")+"'),1)";
        // The default shard is a SQL expression evaluated at insert time, not a number: the
        // highest SHARD in this category plus one, or 1 when the category has no cluster yet.
        // Example: with shards 1 and 2 it yields 3. On a slave grid the main grid's literal shard
        // replaces it, along with the slave IP, category, replication, max memory, configs and
        // main-cluster flag of the corresponding main-grid cluster.
        if(SiteReplicationUtil.isSlaveGrid()){
            Properties resProps = SiteReplicationUtil.getRedisClusterDetailsThroughProxy(detail.publicIP,detail.clusterLabel);
            String redisSlave = resProps.getProperty("redisSlaveIp");
            // A missing main-grid slave IP is a null, an empty string or the text "null" in any
            // case; the attempt is then audited and aborted before any rows are written.
            if(redisSlave == null || redisSlave.equalsIgnoreCase("null") || redisSlave.equals("")) {
                APIFactory.getAuditLocal().audit("Eiether the cluster ip : "+detail.publicIP+" is not an transposed ip of main grid cluster ips or this cluster's corresponding cluster in main site doesn't has a slave/sec. slave configured.", detail.publicIP, "Provisioning");
                throw new Exception("Eiether the cluster ip : "+detail.publicIP+" is not an transposed ip of main grid cluster ips or this cluster's corresponding cluster in main site doesn't has a slave/sec. slave configured.");
            }
            misProps.put( "main_grid_redis_slave_ip",redisSlave );
            category = getRedisCategory(resProps);
            shard = resProps.getProperty("redisShard");
            // Written back into misProps, so deployment sees the main grid's value. When the main
            // grid gives none, its dont-flush-redis flag maps to 1 or 0.
            replication = getRedisReplication(resProps, true);
            misProps.put( "redisReplication", String.valueOf( replication ));
            String maxMemory = resProps.getProperty("RedisMaxMemory");
            if(Objects.nonNull(maxMemory) && !maxMemory.isEmpty()){
                misProps.put( "RedisMaxMemory",maxMemory );
            }
            String clusterConfig = resProps.getProperty("redisClusterLevelConfig");
            if(Objects.nonNull(clusterConfig) && !clusterConfig.equals("") && !clusterConfig.equalsIgnoreCase("null")){
                scopeVsConfig.put("cluster_level_config",clusterConfig);
            }
            String categoryConfig = resProps.getProperty("redisCategoryLevelConfig");
            if(Objects.nonNull(categoryConfig) && !categoryConfig.equals("") && !categoryConfig.equalsIgnoreCase("null")){
                scopeVsConfig.put("category_level_config",categoryConfig);
            }
            // Stays null when the main grid did not report the flag; the default-server check
            // below treats null as a main cluster.
            isMainCluster = Objects.nonNull(resProps.getProperty("isMainCluster")) ? Boolean.valueOf(resProps.getProperty("isMainCluster")) : null;
            spaceDetailConfig = resProps.getProperty("spacedetail-shard-config");
            // Normalises empty and "null" text to null, so the shard config is applied only when
            // the main grid actually sent one.
            if(Objects.isNull(spaceDetailConfig) || "".equals(spaceDetailConfig)  || "null".equalsIgnoreCase(spaceDetailConfig)){
                spaceDetailConfig = null;
            }
            LOGGER.log(Level.INFO,"Main grid slave ip is : ({0}) category : ({1}) shard : ({2}) replication : ({3}) Max Memory : ({4}) cluster config : ({5}) category config : ({6}) proceeding the cluster provisioning.", new Object[]{redisSlave, category, shard,replication,maxMemory,clusterConfig,categoryConfig});
        }
        misProps.put("redisCategory", category);
        String redisAcc     = Configuration.get("redis-instance");			//No i18n
        String username     = Configuration.get("server-username");			//No i18n
        // The cluster IP's account is looked up under server-username, and the master and slave
        // accounts under the redis-instance account.
        Object publicAccID  = GridNode.getAccountID(detail.publicIP, username);
        Object masterAccID  = GridNode.getAccountID(masterIP, redisAcc);
        Object slaveAccID   = GridNode.getAccountID(slaveIP, redisAcc);
        Object serviceID    = null;
        Object masterNodeID = GridNode.getIDOfNode(masterIP);
        Object slaveNodeID  = GridNode.getIDOfNode(slaveIP);
        String maxMem       = misProps.getProperty("RedisMaxMemory");      //No I18n
        // RedisMaxMemory is required here and must also parse as a long for the RedisCluster
        // insert below.
        if( maxMem == null) {
            throw new Exception("Invalid ClusterDetail:" + detail);
        }

        // The merged REDIS config for this cluster IP and category. On a slave grid the main
        // grid's category-level config is merged in first and its cluster-level config after it.
        JSONObject config = GridUtil.fetchMergedComponentConfig("REDIS", detail.publicIP, category, "1");
        //on a slave grid, override with the values we got from the main grid
        if (SiteReplicationUtil.isSlaveGrid()) {
            GridUtil.mergeJsonObject(config, scopeVsConfig.get("category_level_config"));
            GridUtil.mergeJsonObject(config, scopeVsConfig.get("cluster_level_config"));
        }
        misProps.put("redis_config", config);
        // The plain port always comes from the config. tlsPort stays 0 unless enable-tls is true,
        // and auth is 1 only when enable-auth is true; optBoolean treats missing keys as false.
        int port = RedisUtil.getNonTLSPort(config);
        int tlsPort = 0;
        int auth = config.optBoolean("enable-auth") ? 1 : 0;
        if(config.optBoolean("enable-tls")) {
            tlsPort = RedisUtil.getTLSPort(config);
        }


        // redisClusterID holds the id the new grid resource row will get; the monitoring status
        // row is keyed by the same holder before anything is persisted.
        Object redisClusterID = GridResource.addGridResourceRow(dObj);
        dObj.addRow(com.adventnet.sas.provisioning.cluster.ClusterMonitor.newMonitoringStatusRow(redisClusterID));
        // For each type, one service row goes under the cluster IP's account, plus master and
        // slave cluster-service rows. serviceID ends as the last type's service, which is the one
        // the cluster label is attached to.
        for (int i = 0; i < types.size(); i++) {

            String type = (String) types.get(i);
            serviceID = Cluster.appendGridService(dObj, publicAccID, type);
            Cluster.appendGridClusterService(dObj,serviceID, Type.MASTER, masterNodeID);
            Cluster.appendGridClusterService(dObj,serviceID, Type.SLAVE, slaveNodeID);
        }
        // Persisted before deployment, so the deployer runs against rows that already exist.
        dObj = SASPersistenceUtil.getPersistence().add(dObj);
        Deployer.provisionCluster(detail);
        // Read after the add, when the holder carries the assigned id, and converted to Long
        // through its string form.
        Long redidCID = Long.valueOf(((UniqueValueHolder) redisClusterID).getValue().toString());
        if(populateSchedule) {
            Cluster.addVirtualNodeSchedule(redidCID, "RedisClusterMonitoringSchedule", "RedisClusterMonitoringTask");					//No i18n
        }
        if(SiteReplicationUtil.isMasterGrid()){
            // Appends FOR UPDATE to the grid-conf lookup so that row is locked for any open
            // transaction; the value returned is not used.
            DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "redis_category_feature_enabled") + " FOR UPDATE", 1);			//No i18n
        }

        // The master grid sets the default redis server only while redis-server-ip still reads
        // "default", i.e. for its first cluster. A slave grid sets it for the main grid's main
        // cluster, or when that is unknown.
        if( (SiteReplicationUtil.isMasterGrid() && Configuration.get("redis-server-ip").equalsIgnoreCase("default")) || (SiteReplicationUtil.isSlaveGrid() && (Objects.isNull(isMainCluster) || isMainCluster)) ) { //No i18n
            // This cluster's address and plain port become the grid defaults. A space-detail shard
            // config from the main grid is set when the key already exists in the grid conf, and
            // inserted when it does not.
            Configuration.set("redis-server-ip", detail.publicIP); //No i18n
            Configuration.set("redis-server-port", String.valueOf(port));				//No i18n
            if(Objects.nonNull(spaceDetailConfig)){
                if(MigrationUtil.propertyExistsInGridConf("spacedetail-shard-config")){
                    Configuration.set( "spacedetail-shard-config",spaceDetailConfig);
                }else{
                    MigrationUtil.insertPropertyInGridConf( "spacedetail-shard-config",spaceDetailConfig);
                }
            }
        }
        // On a slave grid the main grid's configs are stored locally, and only a label passed in
        // detail is used, so without one no label row is written. On the main grid the new cluster
        // id is the label.
        Object clusterLabel = null;
        if(SiteReplicationUtil.isSlaveGrid()){
            if(Objects.nonNull(scopeVsConfig.get("cluster_level_config"))){
                GridUtil.addOrUpdateClusterLevelComponentConfig(detail.publicIP,scopeVsConfig.get("cluster_level_config"),"1");
            }
            if(Objects.nonNull(scopeVsConfig.get("category_level_config"))){
                GridUtil.addOrUpdateCategoryLevelComponentConfig("REDIS",category,scopeVsConfig.get("category_level_config"),true,"1");
            }
            if(Objects.nonNull(detail.clusterLabel)){
                clusterLabel = detail.clusterLabel;
            }
        }else {
            clusterLabel = redidCID;
        }

        // Looks up the category id by lower-cased name, creating the category with this
        // replication if it is absent.
        Long categoryId = getRedisClusterCategoryId( category, replication );
        // The shard value is spliced in as given, so the default subquery is computed by the
        // database during this insert.
        String insertQuery = QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.addRedisCluster",redidCID, publicAccID, masterAccID, slaveAccID, new Long(maxMem), shard, categoryId, tlsPort, port, auth);
        DBUtil.executeUpdate(insertQuery);
        if(Objects.nonNull(clusterLabel)) {
            DataObject dObject = DataAccess.constructDataObject();
            Cluster.appendClusterLabelToGridServices(dObject, serviceID, clusterLabel);
            SASPersistenceUtil.getPersistence().add(dObject);
            LOGGER.info("Inserting row for Redis in ClusterLabelToGridServices. clusterLabel - " + clusterLabel + ", publicIP - " + detail.publicIP);
        }
        // Clears the cached categories and propagates a category change, so other servers pick up
        // the new cluster; the chain update follows.
        RedisConnectionPoolHandler.redisCategoryCacheClear();
        Propagator.propagate( 0L, Propagator.PropagationType.CATEGORY_CHANGE_PROPAGATION ); //No i18n

        SasClusterOps.updateClusterChain(detail.publicIP);
        LOGGER.info("Provisioned cluster sucessfully." + detail + " " + dObj);
        return dObj;
    }

    /**
     * Reads redisReplication: "2" gives 2, and a non-numeric value throws NumberFormatException.
     * When it is absent, the main grid gets null, and a slave grid takes 1 if the main grid's
     * dont-flush-redis is "true", otherwise 0.
     */
    private Integer getRedisReplication(Properties props, boolean isSlaveGrid) throws Exception {
        String replication = props.getProperty("redisReplication");
        if( Objects.nonNull(replication) && !replication.isEmpty() ) {
            return Integer.valueOf( replication );
        } else if(isSlaveGrid){
            LOGGER.info("Going to fetch the dont flush redis propery from the Master Grid.");
            return Boolean.valueOf(SiteReplicationUtil.getMgGridConfPropVal("dont-flush-redis")).booleanValue() ? 1:0; //No i18n
        }
        return null;
    }

    /**
     * An existing category returns its id without touching its replication; only a missing one
     * goes through addOrUpdateRedisClusterCategory, which queries again and inserts.
     */
    private static Long getRedisClusterCategoryId(String category,Integer replication) throws Exception {
        Long categoryId = DBUtil.getResultSetAsLong( QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.getRedisClusterCategoryId",category.toLowerCase()) );
        if (Objects.nonNull( categoryId )) {
            return categoryId;
        }
        return addOrUpdateRedisClusterCategory(category, replication);
    }

    /**
     * Finds the category by lower-cased name. On an existing row it updates REPLICATION only when
     * a non-null value differs, audits and logs the change, and returns the existing id. Otherwise
     * it inserts a row with replication defaulting to 1 and returns that row's ID read from the
     * DataObject.
     */
    public static Long addOrUpdateRedisClusterCategory(String category,Integer replication) throws Exception {
        Persistence pers = SASPersistenceUtil.getPersistence();
        SelectQuery redisClusterCategory = new SelectQueryImpl(new Table("RedisClusterCategory"));

        redisClusterCategory.addSelectColumn(new Column(null, "*"));
        redisClusterCategory.setCriteria(new Criteria(new Column("RedisClusterCategory", "CATEGORY"), category.toLowerCase(), QueryConstants.EQUAL));

        DataObject dataObject = pers.get(redisClusterCategory);
        // getRow returns null when no category matched, which selects the insert path below.
        Row row = dataObject.getRow("RedisClusterCategory");
        if(row != null){
            Long id = (Long) row.get("ID");
            Integer repl = (Integer) row.get("REPLICATION");
            if(Objects.nonNull(replication)&&!replication.equals(repl)){
                row.set("REPLICATION",replication);
                dataObject.updateRow( row );
                pers.update(dataObject);
                String message = "Updating redis cluster category replication value to ("+replication+") for category ("+category+") ";
                APIFactory.getAuditLocal().audit( message );
                LOGGER.log(Level.INFO,message);
            }
            return id;
        }

        replication = Objects.nonNull(replication) ? replication : 1;
        row = new Row( "RedisClusterCategory" );
        row.set( "CATEGORY",category.toLowerCase() );
        row.set( "REPLICATION", replication );
        dataObject.addRow( row );
        pers.add(dataObject);
        String message = "Adding new redis cluster category entry with replication ("+replication+") for category ("+category+") ";
        APIFactory.getAuditLocal().audit( message );
        LOGGER.log(Level.INFO,message);
        return (Long) dataObject.getValue("RedisClusterCategory","ID",row);
    }

    /**
     * Example: "Sessions" becomes "sessions". A missing or empty property falls back to the pool
     * handler's default category, also lower-cased.
     */
    private String getRedisCategory(Properties props) {
        String category = props.getProperty("redisCategory");
        if(Objects.isNull(category) || category.isEmpty()) {
            category = RedisConnectionPoolHandler.getDefaultCategory();
        }
        return category.toLowerCase();
    }

    /**
     * Returns the IP actually reserved for the cluster. Any list containing REDIS is handled as
     * REDIS; every other list, whatever it names, is reserved as MYSQL. An IP not yet known to the
     * grid is first added as a node marked with that type. Redis needs an explicit IP and a REDIS
     * reservation. Other types take a free node when the IP is null, or reserve the one given.
     */
    private String provisionAndReserveNode(String ip, List ltype, String assignToCluster) throws Exception {
        String type = ltype.contains( "REDIS" ) ? "REDIS" : "MYSQL";
        if( ip != null && !GridNode.doesAddressExist( ip ) ) {
            provisionNode( ip, assignToCluster, true, type );
        }
        if( "REDIS".equals( type ) ) {
            if( ip == null )
                throw new Exception( "For REDIS cluster we should provide IPs explicitly.!" );
            if( !NodeStore.reserveNode( ip, assignToCluster,"REDIS" ) ) {
                throw new Exception( "Could not reserve the redis node : " + ip );
            }
        } else {
            if( ip == null ) {
                ip = NodeStore.getFreeNode( type, assignToCluster );
            } else {
                if( !NodeStore.reserveNode( ip, assignToCluster ) ) {
                    throw new Exception( "could not reserve node : " + ip );
                }
            }
        }
        return ip;
    }

    /**
     * The cluster IP is registered as a non-node address, with no cluster or reserved-by type,
     * before it is reserved.
     */
    private void checkAndAddClusterIP(String clusterIP) throws Exception {
        if ( !GridNode.doesAddressExist(clusterIP) ) {
            provisionNode( clusterIP, null, false );
        }
        if( !NodeStore.reserveNode( clusterIP ) ) {
            throw new Exception( "could not reserve node : " + clusterIP );
        }
    }

    /**
     * Provisions a database cluster. It reserves the cluster IP, master, slave and first secondary
     * slave, then builds the virtual node rows and sets the cluster type and dataspace status from
     * the misc properties. It persists them, deploys when asked, adds the monitoring, export,
     * stats and dataspace schedules when asked, records the type in DataSizePerUser, and
     * recomputes the maximum databases.
     */
    @java.lang.Override
    public DataObject provisionCluster(ClusterDetail detail,boolean deploy,boolean isSchedulesToBeAdded) throws Exception {

        LOGGER.info("provisionCluster called with " + detail);
        DataObject dObj = DataAccess.constructDataObject();
        List type = detail.getType();
        checkAndAddClusterIP( detail.publicIP );//cluster ip reservation handled here

        detail.masterIP = provisionAndReserveNode( detail.masterIP, type, detail.publicIP );
        detail.slaveIP = provisionAndReserveNode( detail.slaveIP, type, detail.publicIP );
        // secondarySlaves must be non-null; only its first entry is reserved here.
        if( detail.secondarySlaves.size() > 0 )
            provisionAndReserveNode( (String) detail.secondarySlaves.get(0), type, detail.publicIP );
        String masterIP = detail.masterIP;
        String slaveIP = detail.slaveIP;
        if(type == null || masterIP == null || slaveIP == null || detail.publicIP == null  ){
            throw new Exception("Invalid ClusterDetail:" + detail);
        }

        Cluster.appendGridVirtualNode(dObj, detail.publicIP, masterIP, slaveIP, type,detail.secondarySlaves,detail.clusterLabel,detail);
        Properties miscProps = detail.getMiscDetails();
        String dbClusterType = null;
        // TYPE is set only when the rows include DBCluster and the misc properties name
        // db_cluster_type; otherwise dbClusterType stays null and addTypeInDataSizePerUser does
        // nothing.
        if (dObj.containsTable("DBCluster") && miscProps != null) {
            dbClusterType = miscProps.getProperty("db_cluster_type");
            if (dbClusterType != null)
                dObj.set("DBCluster", "TYPE", dbClusterType);
        }

        if(dObj.containsTable("ClusterStats") && Objects.nonNull(miscProps)) {
            String dsCreationStatus = miscProps.getProperty("dataspaceCreationStatus");
            if(Objects.nonNull(dsCreationStatus) && !dsCreationStatus.isEmpty()) {
                dObj.set("ClusterStats", "DATASPACESTATUS",dsCreationStatus );
            }
        }

        dObj = SASPersistenceUtil.getPersistence().add(dObj);
        // Read after the add, so the generated virtual node id is present.
        Long gvnID = (Long) dObj.getFirstValue("GridVirtualNode", "VIRTUALNODEID");
        if(deploy) {
            Deployer.provisionCluster(detail);
        }

        Long dbclusterId = (Long) dObj.getFirstValue("DBCluster", "DBCLUSTERID");

        if(isSchedulesToBeAdded){
            Cluster.addVirtualNodeSchedule(gvnID, "ClusterMonitoringSchedule", "ClusterMonitoringTask");
            Cluster.addDBClusterSchedule(dbclusterId, "BulkExportRepetition", "BulkExportTask");

            //adding MysqlSarStatsSchedule
            Long clusterID = (Long) dObj.getFirstValue("GridVirtualNode","CLUSTERID");
            // Each job takes a fresh sequence id and is mapped to the cluster through
            // InsertJobIDMapping. Both jobs first run 60000 ms, one minute, after this point.
            Long jobId = SASPersistenceUtil.getNextSequenceValue();
            Long timeOfExec =System.currentTimeMillis()+60000;
            Cluster.addMysqlSarStatsJob(jobId, "MysqlSarStatsSchedule", "MysqlSarStatsTask",timeOfExec);
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertJobIDMapping",jobId,clusterID,"MysqlSarStatsSchedule"));

            //adding DataspaceMonitoringSchedule
            jobId = SASPersistenceUtil.getNextSequenceValue();
            Cluster.addDataspaceMonitoringJob(jobId, "DataspaceMonitoringSchedule", "DataspaceMonitoringTask", timeOfExec);
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertJobIDMapping",jobId,clusterID,"DataspaceMonitoringSchedule"));

            // Cluster-specific export metadata is installed only once the app-default-tp-created
            // handshake value exists.
            if(Objects.nonNull(HandShake.getValue("app-default-tp-created"))){
                ProcessExport.installClusterSpecificMeta();
            }
        }
        LOGGER.info("Provisioned cluster sucessfully." + detail );
        // A new cluster type is recorded with average size 1; a rename records its new type with
        // 100.
        addTypeInDataSizePerUser(dbClusterType, 1);
        // A failure here does not fail provisioning: it is logged and audited, and a failure of
        // that audit is itself only logged.
        try {
            AccountSizingUtil.calculateMaxDB(detail.publicIP);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Calculating maximum databases failed: ", ex);
            try {
                APIFactory.getAuditLocal().audit("Calculating maximum databases failed: "+ex.getMessage());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception occured while auditing the Exception", e);
            }
        }
        return dObj;
    }

    /**
     * Inserts the type with its average size only when the type is non-null and has no row yet;
     * any error is logged at INFO and swallowed.
     */
    private void addTypeInDataSizePerUser(String dbClusterType, int avgsize) {
        try {
	    if (dbClusterType != null && !DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.CheckType",dbClusterType))){
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.InsertType",dbClusterType,avgsize));
            }
        }
         catch (Exception e) {
        LOGGER.log(Level.INFO, "Exception occured while updating new type and data size per user in DataSizeperUser Table :" + e);
        }
    }



    @java.lang.Override
    public void provisionNode(String address, boolean isNode) throws Exception {
        provisionNode( address, null, isNode );
    }

    @java.lang.Override
    public void provisionNode(String address, String tag, boolean isNode) throws Exception {
        provisionNode( address, tag, isNode, null );
    }

    /**
     * Adds the address to the grid and, when reservedByType is given, marks who reserved it. REDIS
     * and APPLICATION_SERVER use the account-level query, with its address-first argument order;
     * every other type uses the node-level query. The three-argument overload passes its tag into
     * the assignToCluster slot.
     */
    @java.lang.Override
    public void provisionNode(String address, String assignToCluster, boolean isNode, String reservedByType) throws Exception {
        Long clusterID = null;
        GridNode.addAddress(address, isNode, false,assignToCluster);
        if( reservedByType != null ) {
            String query = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateNodeReservedByValue",reservedByType,address);
            if("REDIS".equals( reservedByType ) || "APPLICATION_SERVER".equals( reservedByType ) ) {
                query = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateSASAccountReservedByValue",address, reservedByType );
            }
            DBUtil.executeUpdate(query);
        }
    }
    /**
     * Delegates to ReplacementPreference with an account id; the overload below does the same for
     * a node address.
     */
    @java.lang.Override
    public void changeReprovisioningStatus(Long accID, Boolean shouldReplace) throws Exception {
        ReplacementPreference.changeReprovisioningStatus(accID, shouldReplace);
    }

    @java.lang.Override
    public void changeReprovisioningStatus(String affectedNode, Boolean shouldReplace) throws Exception {
        ReplacementPreference.changeReprovisioningStatus(affectedNode,shouldReplace);
    }


    /**
     * Returns the virtual node id for the cluster IP, as returned by getResultSetAsLong when the
     * query finds no cluster.
     */
    private Long getGridVirtualNodeID(String clusterIP)throws Exception {
        String query =  QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.GridVirtualNode",clusterIP);

        return DBUtil.getResultSetAsLong(query);
    }

    /**
     * Stops the slave before the master, then sets ADMINSTATUS to 0. If either kill throws, the
     * status is left unchanged and the failure is audited and rethrown.
     */
    @java.lang.Override
    public void downAdminStatus(String clusterIP) throws Exception {
        try {
            LOGGER.info("downAdminStatus called for "+ clusterIP);
            Long gvnID = getGridVirtualNodeID(clusterIP);
            ClusterDetail detail = Cluster.getVirtualNodeDetail(gvnID);
            killClusterMember(detail.slaveIP);
            killClusterMember(detail.masterIP);
            GridResource.setStatus(gvnID, "ADMINSTATUS", 0);
            APIFactory.getAuditLocal().audit("Down adminstatus of cluster successful",clusterIP);
        } catch (Exception excp) {
            APIFactory.getAuditLocal().audit("Down adminstatus of cluster failed.",clusterIP);
            throw excp;
        }
    }

    /**
     * Same order as downAdminStatus, but the caller supplies the member IPs and cluster id, so no
     * lookup is made.
     */
    @java.lang.Override
    public void downRedisAdminStatus(String clusterIP, String masterIP, String slaveIP, Long clusterID) throws Exception {
        try {
            LOGGER.info("downRedisAdminStatus called for "+ clusterIP);

            killRedisClusterMember(slaveIP);
            killRedisClusterMember(masterIP);
            GridResource.setStatus(clusterID, "ADMINSTATUS", 0);
            APIFactory.getAuditLocal().audit("Down Redis adminstatus of cluster successful", clusterIP);
        } catch (Exception excp) {
            APIFactory.getAuditLocal().audit("Down Redis adminstatus of cluster failed.", clusterIP);
            throw excp;
        }
    }

    /**
     * Finds the cluster holding the address, records the member's status as Persistence through
     * the cluster monitor, then sends HUP to every fos process on that host.
     */
    @java.lang.Override
    public void killClusterMember(String address) throws Exception {
        try {
            String sql = QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.GetCluster",address);
            Long gvnID = DBUtil.getResultSetAsLong(sql);
            ClusterMonitor mon = new ClusterMonitor(gvnID);
            mon.updateStatus(address, "Persistence");
            SASSshUtil.execute(address, "killall -HUP fos");
            APIFactory.getAuditLocal().audit("killClusterMember successful", address);
        } catch( Exception excp ) {
            APIFactory.getAuditLocal().audit("killClusterMember unsuccessful: "+excp, address);
            throw excp;
        }
    }

    /**
     * Redis counterpart of killClusterMember: the address is resolved to a Redis cluster id and
     * its status is recorded through the Redis monitor before the same signal is sent.
     */
    @java.lang.Override
    public void killRedisClusterMember(String address) throws Exception {
        try {
            String sql = QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.KillRedisClusterMember",address);
            Long rcID = DBUtil.getResultSetAsLong(sql);
            RedisClusterMonitor mon = new RedisClusterMonitor(rcID);
            mon.updateStatus(address, "Persistence");
            SASSshUtil.execute(address, "killall -HUP fos");
            APIFactory.getAuditLocal().audit("killClusterMember successful", address);
        } catch( Exception excp ) {
            APIFactory.getAuditLocal().audit("killClusterMember unsuccessful: "+excp, address);
            throw excp;
        }
    }
    /**
     * If the test command fails, the exception propagates before GridNode stores the account.
     */
    @java.lang.Override
    public void addAccount(String address, String username, String passwd) throws Exception {
        //Tests SSH access
        SASSshUtil.execute(address, username, passwd, "ls -la", 5000);
        GridNode.addAccount(address, username, passwd);
    }

    /**
     * Hard kill: runs failure handling before stopping the server; softKillApplicationServer skips
     * that step.
     */
    @java.lang.Override
    public void killApplicationServer(String address, String userName) throws Exception {
        killApplicationServer(address, userName, true);
    }

    @java.lang.Override
    public void softKillApplicationServer(String address, String userName) throws Exception {
        killApplicationServer(address, userName, false);
    }

    /**
     * When failure handling is required, it handles the server failure and, on a slave grid, sets
     * OPERATIONALSTATUS 0 on the backup row matching both address and user. Both paths then run
     * softkill.sh with lvs-ping-time as its argument, and the outcome is audited under
     * user@address.
     */
    public void killApplicationServer(String address, String userName, boolean handleFailureRequired) throws Exception {
        try {
            LOGGER.info("killApplicationServer called with address:" + address + " userName:" + userName);
            Long serverID = APIFactory.getGridRemote().getServerID(address, userName);
            if ( handleFailureRequired ) {
                AppServerMonitor.handleAppServerFailure(serverID);

                if( SiteReplicationUtil.isSlaveGrid() ) {
                    UpdateQuery q1 = new UpdateQueryImpl("AppServerDetailsBackup");
                    Criteria c1 = new Criteria(new Column("AppServerDetailsBackup", "ADDRESS"), address, QueryConstants.EQUAL);
                    Criteria c = c1.and(new Criteria(new Column("AppServerDetailsBackup", "USERNAME"), userName, QueryConstants.EQUAL));
                    q1.setCriteria(c);
                    q1.setUpdateColumn("OPERATIONALSTATUS", new Long(0));
                    SecurityUtil.getPurePersistence().update(q1);
                }
            }

            int waitTime = Configuration.getInt( "lvs-ping-time" );
            SASSshUtil.execute(address, userName, "sh ~/dad/AdventNet/Sas/bin/softkill.sh "+waitTime);

            APIFactory.getAuditLocal().audit("killApplicationServer successful. username:" + userName, userName + "@" + address);
        } catch (Exception excp) {
            APIFactory.getAuditLocal().audit("killApplicationServer unsuccessful:" + excp, userName + "@" + address);
            throw excp;
        }
    }

    @java.lang.Override
    public String getServiceIP(Long serviceID) throws Exception {
        return Cluster.getServiceIP(serviceID);
    }

    /**
     * Looks up the cluster by address, with single quotes doubled, and takes column 3 as the old
     * name and column 4 as the DBCluster id; get(0) throws when no cluster matches. On a real
     * change it renames DBCluster and FreeAccountInfo and drops the old type from DataSizePerUser
     * once no cluster uses it. It then adds the new type with size 100. Example: renaming the only
     * "small" cluster to "large" removes "small" and adds "large" if absent.
     */
    @java.lang.Override
    public String changeClusterName(String clusterIP, String name) throws Exception {
        String qry = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetClusterDetails")+" AND ADDRESS='"+String.valueOf(clusterIP).replace("'", "''")+"'";
        List list=(List)DBUtil.getResultAsList(qry, 4).get(0);
        String oldname=list.get(2).toString();
        Long dbclusterId =Long.parseLong(list.get(3).toString());
        if (!name.equals(oldname)) {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.db.DBCluster.updateType",dbclusterId,name)); //No I18N
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.db.FreeAccountInfo.updateType",dbclusterId,name)); //No I18N
            if (!DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.provisioning.db.DBCluster.getDBClusterByType",oldname))){
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.DataSizePeruser.DeleteType",oldname));
            }
            addTypeInDataSizePerUser(name, 100);
            APIFactory.getAuditLocal().audit("ClusterName change to :"+name+". [old name :"+oldname+"]",clusterIP,"Cluster Rename");
        }
        return oldname;
    }

    /**
     * Removes a free address by id. For a cluster member, it first locks the cluster's heal status
     * and refuses while a heal holds the lock.
     */
    @java.lang.Override
    public void removeNode(Long ipId) throws Exception {
        String ip = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetGridAddress",ipId), 1);
        Long clusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.getVirtualNodeId",ipId));
        int row_locked = 0;
        if(clusterID != null){
            //lock the cluster for removal unless cms/heal is in-progress (WEIGHT 2)
            row_locked = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.UpdateHealStatus",2,clusterID,3)+" AND WEIGHT!=2");
            LOGGER.info("IP: "+ip+" belongs to cluster having virtualNodeID: "+clusterID+" is requested to remove. CMS row locked :"+row_locked);
            // Zero updated rows means the WEIGHT 2 guard matched, so removal stops before anything
            // is deleted.
            if(row_locked <= 0){
                throw new Exception("CMS/Heal is in-progress, please retry node-removal after completion.");
            }
        }
        try {
            // Zero deleted rows means the address is not a deletable free resource, reported as in
            // use.
            if(DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.DeleteFreeResourceById",ipId)) == 0){
                throw new Exception("Couldn't remove ip : "+ip+" is in use");
            }
        } finally {
            // Runs even when the delete throws, and resets the heal status only if this call took
            // the lock, so a lock held by a running heal is left alone.
            if(clusterID != null && row_locked > 0){
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.ResetHealStatus",1,clusterID));
            }
        }
    }
}
