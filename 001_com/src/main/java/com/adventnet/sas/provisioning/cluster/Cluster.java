/*
 * Manages the provisioning records of database, Redis and application-server clusters, and keeps
 * two in-memory caches that map cluster labels to cluster IPs and back. The append methods only
 * add GridResources, GridVirtualNode, GridVirtualNodeExt, GridServices and GridClusterServices
 * rows to a caller's DataObject, and the caller persists them. The failure handlers then rewrite
 * those same tables through persistence beans looked up by name ("Persistence" or
 * "Persistence-NT") to promote, demote, re-chain or retire nodes. The rest builds the failover
 * install command, submits repetitive jobs to scheduler queues, and, on a read-only app server,
 * holds one dedicated connection to the main database that the label refresh uses and closes.
 */
package com.adventnet.sas.provisioning.cluster;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.DataspaceMonitoringTask;
import com.adventnet.sas.accounts.MysqlSarStatsTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDSUtil;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.db.DBCluster;
import com.adventnet.sas.provisioning.monitoring.GridUserActionsMonitorTask;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridResource;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.cp.ConnectionFactory;
import com.zoho.sas.bulkimpexp.BulkExportTask;
import com.zoho.sas.cache.redis.RedisCredential;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.PeriodicRepetition;
import com.zoho.scheduler.RepetitionManager;
import com.zoho.scheduler.RepetitiveJob;
import com.zoho.scheduler.SGSchedulePopulator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Class for provisioning management. Manages the GridVirtualNode associated with clusters.
 */
public class Cluster
{

    private static final Logger LOGGER = Logger.getLogger(Cluster.class.getName());
    /**
     * Label-to-IP cache, filled one entry at a time by getClusterIPForLabel and in bulk by
     * refreshClusterLabelAndIPInfoFromGridconfigdb. No code in this class removes or overwrites an
     * entry, so a label keeps the first IP cached for it.
     */
    private static Map clusterLabelVsIP = new ConcurrentHashMap();
    /**
     * IP-to-label cache, filled only by getClusterLabelForIP, and only with non-null results.
     */
    private static Map clusterIPVsLabel = new ConcurrentHashMap();
    /**
     * Volatile so that a thread which skips the synchronized block in
     * getDedicatedConnectionForROAppServer still sees the connection another thread last assigned.
     */
    private static volatile Connection dedicatedConForROAppServer;
    /**
     * Built once, under the Cluster class lock, the first time a dedicated read-only connection is
     * needed, and reused for every later connection.
     */
    private static ConnectionFactory connectionCreator = null;
    /**
     * Schedule names that addSASJobInSG skips when SASPreProcessor.isPredeployedDatasource is set.
     * Other schedule names are always submitted.
     */
    private static final List<String> CLUSTER_SPECIFIC_SCHEDULES = new ArrayList<>(Arrays
        .asList(new String[]{"ClusterMonitoringSchedule"}));

    /**
     * A null label returns null at once. A cache miss is handled in one of two ways. On a
     * read-only app server of the replica grid, the whole label table is reloaded from the main
     * database. Anywhere else, only this label is queried, and a found IP is cached. A label that
     * is not found is not cached, so every later miss queries again.
     */
    public static String getClusterIPForLabel(String clusLabel) throws Exception {
        if (clusLabel == null) {
            return null;
        }
        // On this path, a miss triggers a full refresh through the dedicated read-only connection
        // instead of the single-row query below.
        if (SiteReplicationUtil.isSlaveGrid() && Configuration.isAppReadOnly) {
            Object cip = clusterLabelVsIP.get(clusLabel);
            if (cip == null) {
                LOGGER.log(Level.INFO, "Label mapping not available in memory for DR RO app. server, will refresh from db");
                // The refresh only adds labels that are missing, so the second get returns null if
                // the main database does not have the label either.
                refreshClusterLabelAndIPInfoFromGridconfigdb();
                cip = clusterLabelVsIP.get(clusLabel);
            }
            return cip != null ? cip.toString() : null;
        }
        String clusterIP = null;
        Object cip = clusterLabelVsIP.get(clusLabel);
        if (cip == null) {
            LOGGER.log(Level.INFO, "Not able to find cluster ip for the cluster label {0}. Will check in DB", clusLabel);
            // The shared label/IP query is narrowed with an extra AND condition on CLUSTER_LABEL,
            // where the label is quoted with each ' doubled. Column 2 of that query is the IP, the
            // same column getClusterLabelVsIPFromDB uses as the map value.
            clusterIP = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.cluster.getClusterLabelVsIP") + " and " + "CLUSTER_LABEL='" + clusLabel.replace("'", "''") + "'", 2);
            if (clusterIP != null) {
                clusterLabelVsIP.put(clusLabel, clusterIP);
            }
        } else {
            clusterIP = cip.toString();
        }
        return clusterIP;
    }

    /**
     * Reverse of getClusterIPForLabel. It uses the same query filtered on ADDRESS and reads column
     * 1, the label. It has no read-only replica branch, and it returns the raw Object that DBUtil
     * gives back.
     */
    public static Object getClusterLabelForIP(String clusterIP) throws Exception {
        if (clusterIP == null) {
            return null;
        }
        Object clusLabel = clusterIPVsLabel.get(clusterIP);
        if (clusLabel == null) {
            LOGGER.log(Level.INFO, "Not able to find cluster label for the cluster ip {0}.  Will check in DB", clusterIP);
            clusLabel = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.cluster.getClusterLabelVsIP") + " and " + "ADDRESS='" + clusterIP.replace("'", "''") + "'", 1);
            if (clusLabel != null) {
                clusterIPVsLabel.put(clusterIP, clusLabel);
            }
        }
        return clusLabel;
    }

    /**
     * No caching here, so each call runs a query. A null IP returns null without touching the
     * database.
     */
    public static String getClusterGroupNameForIP(String clusterIP) throws Exception {
        if (clusterIP != null) {
            return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.cluster.getClusterGroupNameForIP", clusterIP), 1);
        }
        return null;
    }

    /**
     * Get the cluster label vs ip mapping from database.
     */
    public static Map getClusterLabelVsIPFromDB() throws Exception {
        // Column 1 becomes the map key and column 2 the value, so the keys are labels and the
        // values are IPs.
        return DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.provisioning.cluster.getClusterLabelVsIP"), 1, 2);
    }

    /**
     * Get the cluster ip vs label mapping from database.
     */
    public static Map getClusterIPVsLabelFromDB() throws Exception {
        // Same query as above with key and value columns swapped, giving IP keys and label values.
        return DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.provisioning.cluster.getClusterLabelVsIP"), 2, 1);
    }

    /**
     * Get the cluster label for GVNID from database
     */
    public static String getClusterLabelForGVNId(Long gvnId) throws Exception {
        // The label is logged even when the query finds nothing and returns null.
        String clusterLabel = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.cluster.getClusterLabelForGVNID", gvnId), 1);
        LOGGER.log(Level.INFO, "cluster label for the virtual node id ({0}) is {1}", new Object[]{gvnId, clusterLabel});
        return clusterLabel;
    }

    /**
     * Convenience overload that passes a null ClusterDetail, which then reaches appendGridService
     * and DBCluster.addDBClusterRow.
     */
    public static Object appendGridVirtualNode(DataObject dObj, String publicIP, String masterIP, String slaveIP, List appTypes, List slaves, String clusterLabelParam) throws Exception {
        return Cluster.appendGridVirtualNode(dObj, publicIP, masterIP, slaveIP, appTypes, slaves, clusterLabelParam, null);
    }

    /**
     * Builds every row for a new cluster in dObj and persists nothing; the caller must store dObj.
     * Master and slave go into GridVirtualNode, each entry of slaves becomes a chained secondary
     * in GridVirtualNodeExt, and each app type gets a service with one cluster-service row per
     * node. Returns the new virtual node id.
     */
    public static Object appendGridVirtualNode(DataObject dObj, String publicIP, String masterIP, String slaveIP, List appTypes, List slaves, String clusterLabelParam, ClusterDetail detail) throws Exception {
        String username = Configuration.get("server-username");
        // CLUSTERID holds an account id, looked up for the public IP under the configured server
        // username, not a node id.
        Object publicAccID = GridNode.getAccountID(publicIP, username);

        Object masterNodeID = GridNode.getIDOfNode(masterIP);
        Object slaveNodeID = GridNode.getIDOfNode(slaveIP);

        // Every resource created here first gets a GridResources row, and the id it returns
        // becomes the key of the specific row. updateGridResources depends on this when it joins
        // CLUSTERSERVICEID to RESOURCEID.
        Object virtualNodeID = GridResource.addGridResourceRow(dObj);
        Row row = new Row("GridVirtualNode");
        row.set("VIRTUALNODEID", virtualNodeID);
        row.set("CLUSTERID", publicAccID);
        row.set("MASTERID", masterNodeID);
        row.set("SLAVEID", slaveNodeID);
        dObj.addRow(row);
        // The monitoring status row is keyed by the same virtual node id, so the two rows are
        // created together.
        dObj.addRow(ClusterMonitor.newMonitoringStatusRow(virtualNodeID));

        Object serviceID = null;
        Object dbServiceID = null;
        // Each app type adds one service plus N+2 cluster-service rows: master, slave and N
        // secondaries. Example: types [MYSQL, APPLICATION_SERVER] with two secondaries give 2
        // services and 2 × 4 = 8 GridClusterServices rows.
        for (int i = 0; i < appTypes.size(); i++) {
            String type = (String) appTypes.get(i);
            serviceID = appendGridService(dObj, publicAccID, type, detail);
            // If several database types are listed, the last one wins. If there are none,
            // dbServiceID stays null and the label link further down gets a null service.
            if (type.equals("MYSQL") || type.equals("POSTGRES")) {
                dbServiceID = serviceID;
            }
            
            appendGridClusterService(dObj, serviceID, Type.MASTER, masterNodeID);
            appendGridClusterService(dObj, serviceID, Type.SLAVE, slaveNodeID);
            for (int k = 0; k < slaves.size(); k++) {
                Object clusterServiceID = GridResource.addGridResourceRow(dObj);
                Row r = new Row("GridClusterServices");
                r.set("CLUSTERSERVICEID", clusterServiceID);
                r.set("SERVICEID", serviceID);
                // Secondary nodes are written with the literal 0 as TYPE, while the master and
                // slave rows use Type constants.
                r.set("TYPE", new Integer(0));
                r.set("NODEID", GridNode.getIDOfNode((String) slaves.get(k)));
                dObj.addRow(r);
            }
            LOGGER.log(Level.INFO,"Application Meta Data type {0} and Service type {1}",new Object[]{type,serviceID});
        }

        // Builds the secondary chain. The first secondary's parent is the slave, and every later
        // one's parent is the secondary before it. Example: slaves [A, B, C] give A→slave, B→A,
        // C→B.
        for (int k = 0; k < slaves.size(); k++) {
            Row rExt = new Row("GridVirtualNodeExt");
            rExt.set("VIRTUALNODEID", virtualNodeID);
            rExt.set("NODEID", GridNode.getIDOfNode((String) slaves.get(k)));
            if (k == 0) {
                rExt.set("PARENTID", slaveNodeID);
            } else {
                rExt.set("PARENTID", GridNode.getIDOfNode((String) slaves.get(k - 1)));
            }
            // NODEINDEX is the wall-clock time when the row was built.
            rExt.set("NODEINDEX", System.currentTimeMillis());
            dObj.addRow(rExt);
        }
        Object clusterLabel = null;
        // Label handling runs only if dObj already holds a DBCluster row.
        if (dObj.containsTable("DBCluster")) {
            // A replica grid takes the label from the caller and leaves it null if none is given.
            // Any other grid reuses the new DBCLUSTERID as the label.
            if (SiteReplicationUtil.isSlaveGrid()) {
                if (clusterLabelParam != null) {
                    clusterLabel = clusterLabelParam.toString();
                }
            } else {
                clusterLabel = dObj.getFirstValue("DBCluster", "DBCLUSTERID");
            }
            LOGGER.log(Level.INFO, "Cluster LABEL will be assigned as {0}", clusterLabel);

            /* Adding row into LatestVersion table */
            Object dBClusterId = dObj.getFirstValue("DBCluster", "DBCLUSTERID");
            Row r = new Row("LatestVersion");
            r.set("DBCLUSTERID", dBClusterId);
            dObj.addRow(r);
        }
        LOGGER.log(Level.INFO, "Cluster Service ID will be assigned as {0}", dbServiceID);
        // Without a label, no ClusterLabelToGridServices row is written, so the label caches can
        // never resolve this cluster.
        if (clusterLabel != null) {
            appendClusterLabelToGridServices(dObj, dbServiceID, clusterLabel);
        }
        return virtualNodeID;
    }

    /**
     * The RedisCluster id is looked up by public IP. For a non-empty secSlave, SECSLAVEID is
     * updated in the database straight away, while the matching cluster-service row is only added
     * to dObj and waits for the caller to persist it. An empty secSlave changes nothing; a null
     * one throws, because isEmpty is called on it.
     */
    public static void updateRedisSecSlave(DataObject dObj, String publicIp, String slaveIp, String secSlave) throws Exception {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetRCIDforSecSlave",publicIp);
        Long rcid = DBUtil.getResultSetAsLong(sql);
        String redisAcc=Configuration.get("redis-instance");
        if(!secSlave.isEmpty())
        {
            UpdateQuery query=new UpdateQueryImpl("RedisCluster");
            Criteria cr =new Criteria(new Column("RedisCluster", "REDISCLUSTERID"), rcid, QueryConstants.EQUAL);
            query.setCriteria(cr);
            // SECSLAVEID stores an account id under the redis-instance username, the same key
            // GridNode.getAccountID gives elsewhere for Redis nodes.
            query.setUpdateColumn("SECSLAVEID", GridNode.getAccountID(secSlave,redisAcc));
            SASPersistenceUtil.getPersistence().update(query);
            String sql1=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetServiceIDForRedisSecSlave", publicIp);
            Long serviceID= DBUtil.getResultSetAsLong(sql1);
            Object clusterServiceID = GridResource.addGridResourceRow(dObj);
            Row r = new Row("GridClusterServices");
            r.set("CLUSTERSERVICEID", clusterServiceID);
            r.set("SERVICEID", serviceID);
            r.set("TYPE", new Integer(0));
            r.set("NODEID", GridNode.getIDOfNode(secSlave));
            dObj.addRow(r);
        }
    }

    /**
     * Adds new secondaries to an existing virtual node found by public IP. Unlike
     * appendGridVirtualNode, every new node gets slaveIp as its parent instead of being chained
     * after the previous one. Each app type's existing service id is looked up by public IP and
     * type, and one TYPE 0 cluster-service row is added per new node.
     */
    public static void appendGridVirtualNodeExt(DataObject dObj, String publicIp, String slaveIp, List appTypes, List slaves) throws Exception {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetVIDforAppendGridVirtualNodeExt", publicIp);
        Long vid= DBUtil.getResultSetAsLong(sql);

        for (int k = 0; k < slaves.size(); k++) {
            Row rExt = new Row("GridVirtualNodeExt");
            rExt.set("VIRTUALNODEID", vid);
            rExt.set("NODEID", GridNode.getIDOfNode((String) slaves.get(k)));
            rExt.set("PARENTID", GridNode.getIDOfNode(slaveIp));
            rExt.set("NODEINDEX", System.currentTimeMillis());
            dObj.addRow(rExt);
        }

        for (int i = 0; i < appTypes.size(); i++) {
            String type = (String) appTypes.get(i);
            String sql_ser=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetServiceIDForAppendGridVirtualNodeExt", publicIp, type);
            Long serviceID= DBUtil.getResultSetAsLong(sql_ser);
            for (int k = 0; k < slaves.size(); k++) {
                Object clusterServiceID = GridResource.addGridResourceRow(dObj);
                Row r = new Row("GridClusterServices");
                r.set("CLUSTERSERVICEID", clusterServiceID);
                r.set("SERVICEID", serviceID);
                r.set("TYPE", new Integer(0));
                r.set("NODEID", GridNode.getIDOfNode((String) slaves.get(k)));
                dObj.addRow(r);
            }
        }
    }

    /**
     * Defaults loadStatus to 1 and passes the detail through.
     */
    public static Object appendGridService(DataObject dObj, Object accountID, String type, ClusterDetail detail) throws Exception
    {
        return Cluster.appendGridService(dObj, accountID, type, Integer.valueOf(1), detail);
    }

    /**
     * Defaults loadStatus to 1 and detail to null.
     */
    public static Object appendGridService(DataObject dObj, Object accountID,
            String type)throws Exception
    {
        return Cluster.appendGridService(dObj,accountID,type, Integer.valueOf(1), null);
    }

    /**
     * Keeps the caller's loadStatus and passes a null detail.
     */
    public static Object appendGridService(DataObject dObj, Object accountID,
            String type, Integer loadStatus)throws Exception
    {
        return Cluster.appendGridService(dObj, accountID, type, loadStatus, null);
    }

    /**
     * Adds the GridServices row, then extra rows that depend on the type. The checks are
     * case-sensitive string equals. MYSQL and POSTGRES hand off to DBCluster.addDBClusterRow, and
     * APPLICATION_SERVER adds ApplicationServer and AppServerHeartbeat rows with the same id. Any
     * other type gets only the GridServices row. Returns the new service id.
     */
    public static Object appendGridService(DataObject dObj, Object accountID,
            String type, Integer loadStatus, ClusterDetail detail)throws Exception
    {

        LOGGER.info("appendGridService called for "+accountID+" and type "+type+" and schedules..."+loadStatus+"dobj : "+dObj);
        Object serviceID = GridResource.addGridResourceRow(dObj);
        Row row = new Row("GridServices");
        row.set("SERVICEID", serviceID);
        row.set("ACCOUNTID", accountID);
        row.set("METADATAID", Type.getMetaDataID(type));
        row.set("LOADSTATUS", loadStatus);
        dObj.addRow(row);

        if(type.equals("MYSQL") || type.equals("POSTGRES")){
            DBCluster.addDBClusterRow(serviceID, type, dObj, detail);
        }else if(type.equals("APPLICATION_SERVER")){
            row = new Row("ApplicationServer");
            row.set("APPLICATIONSERVERID", serviceID);
            dObj.addRow(row);

            row=new Row("AppServerHeartbeat");
            row.set("APP_SERVER_ID",serviceID);
            dObj.addRow(row);
        }

        return serviceID;
    }

    /**
     * Returns the tail of the chain, or "" when the list is empty. The list itself must not be
     * null.
     */
    public static String getLastChainIP(List secSlaves) throws Exception
    {
        if(secSlaves.size() > 0){
            return (String)secSlaves.get(secSlaves.size()-1);
        }
        return "";
    }

    /**
     * When the master or slave fails, the replacement is the first secondary. When a secondary
     * fails, it is the secondary right after it. Example: for [A, B, C], B gives C, C gives null,
     * and a master failure gives A. An empty list, or an IP not found in the list, returns null.
     * masterIP must be non-null.
     */
    public static String getNearestSlaveIP(String failedIp, String masterIP, String slaveIP, List secSlaves) throws Exception
    {
        if(masterIP.equals(failedIp) || slaveIP.equals(failedIp)){
            if(secSlaves.size() > 0){
                return (String)secSlaves.get(0);
            }
        } else{
            for(int i=0 ; i < secSlaves.size ();i++){
                if((secSlaves.get(i)).equals(failedIp)){
                    if(secSlaves.size() > i+1){
                        return (String)secSlaves.get(i+1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds one cluster-service row with its own GridResources id. type is a Type constant that
     * marks the node's role.
     */
    public static void appendGridClusterService(DataObject dObj,
            Object serviceID, Integer type, Object id) throws Exception
    {
        Object clusterServiceID = GridResource.addGridResourceRow(dObj);
        Row row = new Row("GridClusterServices");
        row.set("CLUSTERSERVICEID", clusterServiceID);
        row.set("SERVICEID", serviceID);
        row.set("TYPE", type);
        row.set("NODEID", id);
        dObj.addRow(row);
    }

    /**
     * Loads the RedisCluster row whose CLUSTERID matches, through the default persistence, and
     * overwrites all three role columns. A null secSlaveID clears SECSLAVEID. Callers in this
     * class pass account ids from GridNode.getAccountID for every argument.
     */
    private static void updateRedisCluster(Long gvnID, Long masterID, Long slaveID, Long secSlaveID, String lookupName) throws Exception
    {
        Row row = new Row("RedisCluster");
        row.set("CLUSTERID",gvnID);
        DataObject dObj=SASPersistenceUtil.getPersistence().get("RedisCluster", row);
        row = dObj.getFirstRow("RedisCluster");
        row.set("MASTERID",masterID);
        row.set("SLAVEID",slaveID);
        row.set("SECSLAVEID",secSlaveID);
        dObj.updateRow(row);
        // The read goes through SASPersistenceUtil, while the write goes through whichever
        // persistence bean lookupName names.
        Persistence remote = (Persistence)BeanUtil.lookup(lookupName);
        remote.update(dObj);
        LOGGER.info("RedisCluster update "+dObj);
    }

    /**
     * Same read-then-write pattern as updateRedisCluster, applied to the master and slave node ids
     * of one GridVirtualNode.
     */
    private static void updateGridVirtualNode(Long gvnID, Long masterID,Long slaveID, String lookupName)throws Exception
    {
        Row row = new Row("GridVirtualNode");
        row.set("VIRTUALNODEID",gvnID);
        DataObject dObj=SASPersistenceUtil.getPersistence().get("GridVirtualNode", row);
        row = dObj.getFirstRow("GridVirtualNode");
        row.set("MASTERID",masterID);
        row.set("SLAVEID",slaveID);
        dObj.updateRow(row);
        Persistence remote = (Persistence)BeanUtil.lookup(lookupName);
        remote.update(dObj);
        LOGGER.info("GVN update "+dObj);
    }

    /**
     * Sets OPERATIONALSTATUS on the resources of every Redis cluster service of the given role in
     * the cluster. The ip argument is not read.
     */
    private static void updateRedisStatus(String ip, Long clusterID, int status,int type, String lookupName)throws Exception
    {
        Integer gcsType=type;
        Long[] grList=Cluster.getRedisClusterServiceIDs(clusterID,gcsType);
        GridResource.setStatus(grList, "OPERATIONALSTATUS",status, lookupName);
    }

    /**
     * Converts the query's first column to a Long array. No matching rows gives an empty array.
     */
    public static Long[] getRedisClusterServiceIDs(Long gvnID, Integer gcsType) throws Exception
    {

            String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetRedisClusterServiceIDs",gcsType, gvnID);
            List grList = DBUtil.getResultsAsLong(sql, 1);
            Long arr[] = (Long [])grList.toArray(new Long[grList.size()]);
            return arr;
    }

    /**
     * Same as updateRedisStatus but uses the generic cluster-service query.
     */
    private static void updateStatus(String ip, Long clusterID, int status,int type, String lookupName)throws Exception
    {
        Integer gcsType=type;

        Long[] grList=Cluster.getClusterServiceIDs(clusterID,gcsType);

        GridResource.setStatus(grList, "OPERATIONALSTATUS",status, lookupName);
    }

    /**
     * Rewrites Redis roles after a failure. Which rows move depends on detail.nodeType, and all
     * lookups are done up front. A failed node that is still alive keeps its services and has its
     * resources set to status 1. A dead one gets status 0 and its own id in FAILEDNODEID.
     */
    public static void updateRedisFailures(FailureDetail detail) throws Exception{
        LOGGER.info("Updating Redis DB for failure called ...");
        String redisAccount=Configuration.get("redis-instance");
        Long failedNodeId = GridNode.getIDOfNode(detail.failedIP);
        Long failedAccId=GridNode.getAccountID(detail.failedIP, redisAccount);
        Long clusterAccID=GridNode.getAccountID(detail.publicIP, redisAccount);
        Long masterAccID=GridNode.getAccountID(detail.masterIP, redisAccount);
        Long slaveAccID=GridNode.getAccountID(detail.slaveIP, redisAccount);
        Long slaveID = GridNode.getIDOfNode(detail.slaveIP);
        Long secSlaveID=null;
        Long secSlaveAccID=null;
        // With no secondaries, secSlaveID and secSlaveAccID stay null and are passed on as null
        // below.
        if(detail.secondarySlaves.size() > 0)
        {

            secSlaveAccID = GridNode.getAccountID(detail.secondarySlaves.get(0), redisAccount);
            secSlaveID = GridNode.getIDOfNode(detail.secondarySlaves.get(0));
        }
        // A dead secondary gets status 0, TYPE 0 with FAILEDNODEID set to itself, and is cleared
        // from any RedisCluster row whose SECSLAVEID is its account id. All three writes go
        // through "Persistence-NT".
        if (detail.nodeType.equals(Type.SECONDARY_SLAVE))
        {
            if(detail.isFailedNodeAlive){
                Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
            }
            else
            {
                Cluster.updateGridResources(failedNodeId,new Integer(0),"Persistence-NT");
                Cluster.updateGridClusterServices(failedNodeId,new Integer(0),failedNodeId,"Persistence-NT");
                Cluster.updateSecSlaveID(failedAccId,"SECSLAVEID","Persistence-NT");
            }
        }
        else if(detail.nodeType.equals(Type.SLAVE))
        {
            Cluster.updateGridClusterServices(secSlaveID,Type.SLAVE,null,"Persistence");
            Cluster.updateGridClusterServices(slaveID,Type.SECONDARY_SLAVE,null,"Persistence");
            if(detail.isFailedNodeAlive)
            {
                Cluster.updateRedisCluster(clusterAccID,masterAccID,secSlaveAccID,slaveAccID,"Persistence");
                Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
            }
            else
            {
                Cluster.updateRedisCluster(clusterAccID,masterAccID,secSlaveAccID,null,"Persistence");
                Cluster.updateGridResources(failedNodeId,new Integer(0),"Persistence");
                Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,failedNodeId,"Persistence");
            }
        }
        else
        {
            Cluster.updateGridClusterServices(slaveID,Type.MASTER,null,"Persistence");
            Cluster.updateGridClusterServices(secSlaveID,Type.SLAVE,null,"Persistence");
            Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,null,"Persistence");

            if(detail.isFailedNodeAlive)
            {
                Cluster.updateRedisCluster(clusterAccID,slaveAccID,secSlaveAccID,masterAccID,"Persistence");
                Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
            }
            else
            {
                Cluster.updateRedisCluster(clusterAccID,slaveAccID,secSlaveAccID,null,"Persistence");
                Cluster.updateGridResources(failedNodeId,new Integer(0),"Persistence");
                Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,failedNodeId,"Persistence");
            }
        }
    }

    /**
     * Failure handling for the generic chain kept in GridVirtualNode (master, slave) and
     * GridVirtualNodeExt (secondaries with parent links). A secondary failure relinks the chain
     * around the node. A master or slave failure promotes detail.peerIP and detail.nearestSlaveIP.
     * In both cases an alive failed node is appended again at the tail as a secondary.
     */
    public static void updateFailures(FailureDetail detail)throws Exception
    {
        LOGGER.info("Updating DB for failure called ...");

        Long failedNodeId = GridNode.getIDOfNode(detail.failedIP);

        if(detail.nodeType.equals(Type.SECONDARY_SLAVE))
        {
            // The tail node has no children, so no parent links need fixing. Alive, it only gets
            // status 1. Dead, it gets status 0, FAILEDNODEID set and its chain row removed.
            if(detail.failedIP.equals(detail.lastSlaveIP)){
                if(detail.isFailedNodeAlive)
                {
                    Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
                }
                else
                {
                    Cluster.updateGridResources(failedNodeId,new Integer(0),"Persistence-NT");
                    Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,failedNodeId,"Persistence-NT");
                    Cluster.deleteFromGVNExtension(failedNodeId,"Persistence-NT");
                }
            }
            else
            {
                // A node in the middle is unlinked by giving its child the failed node's parent.
                // Example: chain S→A→B→C with B failing gives S→A→C. If B is alive, it is then
                // added back with parent lastSlaveIP (S→A→C→B when that is C), and FAILEDNODEID is
                // cleared again.
                Cluster.updateAnddeleteFromGVNExtension(failedNodeId,"Persistence");
                Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,failedNodeId,"Persistence");
                if(detail.isFailedNodeAlive){
                    Cluster.addToGVNExtension(failedNodeId,detail);
                    Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,null,"Persistence");
                    Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
                }
            }
        }
        else
        {
            // The promoted slave leaves GridVirtualNodeExt because it is now stored in
            // GridVirtualNode. A child that pointed to it keeps that PARENTID, which now names the
            // cluster's slave.
            Long masterID = GridNode.getIDOfNode(detail.peerIP);
            Long slaveID = GridNode.getIDOfNode(detail.nearestSlaveIP);
            Cluster.updateGridVirtualNode(detail.clusterID, masterID,slaveID,"Persistence");
            Cluster.deleteFromGVNExtension(slaveID,"Persistence");
            Cluster.updateGridClusterServices(masterID,Type.MASTER,null,"Persistence");
            Cluster.updateGridClusterServices(slaveID,Type.SLAVE,null,"Persistence");
            // The failed node keeps its old role (detail.nodeType), and FAILEDNODEID is set to
            // itself until it is re-added below.
            Cluster.updateGridClusterServices(failedNodeId,detail.nodeType,failedNodeId,"Persistence");

            if(detail.isFailedNodeAlive){
                Cluster.addToGVNExtension(failedNodeId,detail);
                Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,null,"Persistence");
                Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
            }
        }
    }

    /**
     * Same flow as updateFailures, with two differences. The tail node counts as recovered only
     * when it is both alive and resurrectable. More of the writes go through "Persistence-NT",
     * while re-adding an alive node still uses "Persistence".
     */
    public static void updatePostgresFailures(FailureDetail detail) throws Exception {
        LOGGER.info("Updating for failure called ...");
        Long failedNodeId = GridNode.getIDOfNode(detail.failedIP);
        if(detail.nodeType.equals(Type.SECONDARY_SLAVE)){
            if(detail.failedIP.equals(detail.lastSlaveIP)){
                if(detail.isFailedNodeAlive && detail.isResurectable )
                {
                    Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
                }
                else
                {
                    Cluster.updateGridResources(failedNodeId,new Integer(0),"Persistence-NT");
                    Cluster.updateGridClusterServices(failedNodeId, Type.SECONDARY_SLAVE, failedNodeId,"Persistence-NT");
                    Cluster.deleteFromGVNExtension(failedNodeId,"Persistence-NT");
                }
            }
            else
            {
                Cluster.updateAnddeleteFromGVNExtension(failedNodeId,"Persistence-NT");
                Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,failedNodeId,"Persistence-NT");
                if(detail.isFailedNodeAlive){
                    Cluster.addToGVNExtension(failedNodeId,detail);
                    Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,null,"Persistence");
                    Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
                }
            }
        }
        else
        {
            Long masterID = GridNode.getIDOfNode(detail.peerIP);
            Long slaveID = GridNode.getIDOfNode(detail.nearestSlaveIP);
            Cluster.updateGridVirtualNode(detail.clusterID, masterID,slaveID,"Persistence-NT");
            Cluster.deleteFromGVNExtension(slaveID,"Persistence-NT");
            Cluster.updateGridClusterServices(masterID, Type.MASTER,null,"Persistence-NT");
            Cluster.updateGridClusterServices(slaveID,Type.SLAVE,null,"Persistence-NT");
            Cluster.updateGridClusterServices(failedNodeId,detail.nodeType,failedNodeId,"Persistence-NT");
            if(detail.isFailedNodeAlive){
                Cluster.addToGVNExtension(failedNodeId,detail);
                Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,null,"Persistence");
                Cluster.updateGridResources(failedNodeId,new Integer(1),"Persistence");
            }
        }
    }

    /**
     * Undoes a re-add of the failed node: removes it from the chain, marks it as a failed
     * secondary and sets its resources to status 0. Errors are logged and not thrown, so a step
     * that fails skips the steps after it and leaves a partial revert.
     */
    public static void revertData(FailureDetail detail)
    {
        try{
            Long failedNodeId = GridNode.getIDOfNode(detail.failedIP);
            Cluster.deleteFromGVNExtension(failedNodeId,"Persistence");
            Cluster.updateGridClusterServices(failedNodeId,Type.SECONDARY_SLAVE,failedNodeId,"Persistence");
            Cluster.updateGridResources(failedNodeId,new Integer(0),"Persistence");
        }catch(Exception e)
        {
            LOGGER.log(Level.WARNING, "Exception while reverting data on handle failure", e);
        }
    }

    /**
     * Reads through the default persistence and writes through the lookupName bean. Only resources
     * of this node's cluster services are changed, not the node's own record.
     */
    private static void updateGridResources(Long nodeId, Integer stat, String lookupName) throws Exception
    {
        LOGGER.info("updateGridResources "+ nodeId );
        SelectQuery query = new SelectQueryImpl(new Table("GridClusterServices"));
        query.addSelectColumn(new Column(null, "*"));
        String baseCol[] = { "CLUSTERSERVICEID" };
        String refCol[] = { "RESOURCEID" };
        // The join works because every cluster service's id was issued as a GridResources id, as
        // in appendGridClusterService.
        query.addJoin(new Join("GridClusterServices", "GridResources", baseCol, refCol, 2));
        query.setCriteria(new Criteria(new Column("GridClusterServices", "NODEID"), nodeId, QueryConstants.EQUAL));
        DataObject dObj = SASPersistenceUtil.getPersistence().get(query);
        dObj.set("GridResources", "OPERATIONALSTATUS", stat);
        Persistence remote = (Persistence) BeanUtil.lookup(lookupName);
        remote.update(dObj);
        LOGGER.info("Updated GridResources " + dObj );
    }

    /**
     * Changes every cluster service on the node, for all services. A null fnodeId clears
     * FAILEDNODEID, which is how a recovered node is brought back.
     */
    private static void updateGridClusterServices(Long nodeId, Integer type, Long fnodeId, String lookupName) throws Exception
    {
        LOGGER.info("updateGridClusterServices "+ nodeId +" type "+ type);
        UpdateQuery query= new UpdateQueryImpl("GridClusterServices");
        Criteria cr = new Criteria(new Column("GridClusterServices", "NODEID"), nodeId, QueryConstants.EQUAL);
        query.setCriteria(cr);
        query.setUpdateColumn("TYPE", type);
        query.setUpdateColumn("FAILEDNODEID",fnodeId);
        Persistence remote = (Persistence) BeanUtil.lookup(lookupName);
        remote.update(query);
        LOGGER.info("Update GCS "+ query.toString());
    }

    /**
     * Moves every child of failedId onto parentId. It must run after the failed node's own row is
     * gone, so it only touches the children.
     */
    private static void updateParentINGVNExtension(Long failedId,Long parentId, String lookupName) throws Exception
    {
        LOGGER.info("updateParentINGVNExtension "+ failedId +" Parent "+ parentId);
        UpdateQuery query= new UpdateQueryImpl("GridVirtualNodeExt");
        Criteria cr = new Criteria(new Column("GridVirtualNodeExt", "PARENTID"), failedId, QueryConstants.EQUAL);
        query.setCriteria(cr);
        query.setUpdateColumn("PARENTID", parentId);
        Persistence remote = (Persistence) BeanUtil.lookup(lookupName);
        remote.update(query);
    }

    /**
     * Always writes through "Persistence", whatever bean the caller used. The node is appended
     * under detail.lastSlaveIP and rejoins at the tail of the chain.
     */
    private static void addToGVNExtension(Long failedNodeId, FailureDetail detail) throws Exception
    {
        LOGGER.info("Add to GVNExtension");
        DataObject dObj=DataAccess.constructDataObject();
        Row r1=new Row("GridVirtualNodeExt");
        r1.set("VIRTUALNODEID",detail.clusterID);
        r1.set("NODEID",failedNodeId);
        r1.set("PARENTID",GridNode.getIDOfNode(detail.lastSlaveIP));
        r1.set("NODEINDEX",System.currentTimeMillis());
        dObj.addRow(r1);
        Persistence remote =(Persistence) BeanUtil.lookup("Persistence");
        remote.add(dObj);
    }

    /**
     * Reads the parent from the first chain row of the node.
     */
    private static Long getParentNodeId(Long failedNodeId) throws Exception
    {
        LOGGER.info("Getting parent Id for "+ failedNodeId);
        Criteria cr = new Criteria(new Column("GridVirtualNodeExt", "NODEID"), failedNodeId, QueryConstants.EQUAL);
        DataObject dao = SASPersistenceUtil.getPersistence().get("GridVirtualNodeExt", cr);
        return (Long)dao.getFirstValue("GridVirtualNodeExt","PARENTID");
    }

    /**
     * The parent is read before the delete because the delete removes the row that holds it. The
     * children are reparented afterwards.
     */
    private static void updateAnddeleteFromGVNExtension(Long slaveId, String lookupName) throws Exception
    {
        LOGGER.info("Update & Delete from GVNExtension " + slaveId);
        Long pid = getParentNodeId(slaveId);
        deleteFromGVNExtension(slaveId, lookupName);
        updateParentINGVNExtension(slaveId,pid, lookupName);
    }

    /**
     * Deletes every chain row whose NODEID matches, through the chosen bean.
     */
    private static void deleteFromGVNExtension(Long slaveId, String lookupName) throws Exception
    {
        LOGGER.info("Deleting from GVNExtension " + slaveId);
        Criteria cr = new Criteria(new Column("GridVirtualNodeExt", "NODEID"), slaveId, QueryConstants.EQUAL);
        Persistence remote = (Persistence) BeanUtil.lookup(lookupName);
        remote.delete(cr);
    }

    //SECONDARY_SLAVE case
    private static void updateSecSlaveID(Long id, String colName, String lookupName) throws Exception
    {
        LOGGER.info("Updating RedisCluster Column Name : "+colName+", id Value : "+id+" as null.");
        Criteria cr = new Criteria(new Column("RedisCluster", colName), id, QueryConstants.EQUAL);
        UpdateQuery uq = new UpdateQueryImpl("RedisCluster");
        uq.setCriteria(cr);
        uq.setUpdateColumn(colName, null);
        Persistence remote = (Persistence) BeanUtil.lookup(lookupName);
        remote.update(uq);
    }

    /**
     * After a Redis replacement, the peer becomes master and the replacement slave. If the cluster
     * is resurrectable, roles are rewritten in place and statuses reset. If not, the failed node's
     * services are marked, new SLAVE rows are created for the replacement, and then the roles are
     * set.
     */
    public static void updateTablesAfterRedisFailure(FailureDetail detail)throws Exception
    {
        String redisAccount=Configuration.get("redis-instance");
        Long clusterAccID=GridNode.getAccountID(detail.publicIP, redisAccount);
        Long masterAccID=GridNode.getAccountID(detail.peerIP, redisAccount);
        Long slaveAccID=GridNode.getAccountID(detail.replacementIP, redisAccount);
        Long masterID = GridNode.getIDOfNode(detail.peerIP);
        Long slaveID = GridNode.getIDOfNode(detail.replacementIP);
        if(detail.isResurectable)
        {
            Cluster.updateRedisCluster(clusterAccID,masterAccID,slaveAccID,null,"Persistence-NT");
            Cluster.updateGridClusterServices(masterID,Type.MASTER,null,"Persistence-NT");
            Cluster.updateGridClusterServices(slaveID,Type.SLAVE,null,"Persistence-NT");
            // Master services are set to 1. Slave services are set to 0 through "Persistence-NT"
            // and then to 1 through "Persistence", so the last write leaves them at 1.
            Cluster.updateRedisStatus(detail.replacementIP,detail.clusterID,1,Type.MASTER,"Persistence-NT");
            Cluster.updateRedisStatus(detail.replacementIP,detail.clusterID,0,Type.SLAVE,"Persistence-NT");
            Cluster.updateRedisStatus(detail.replacementIP,detail.clusterID,1,Type.SLAVE,"Persistence");
        }
        else
        {
            Cluster.updateRedisCluster(clusterAccID,masterAccID,slaveAccID,null,"Persistence");
            Cluster.setFailedNodeForClusterServices(detail);
            // The new rows are inserted before the role updates, so the SLAVE update on slaveID
            // covers them as well.
            Cluster.insertNewGridClusterServicesForRedis(detail);
            Cluster.updateGridClusterServices(masterID,Type.MASTER,null,"Persistence");
            Cluster.updateGridClusterServices(slaveID,Type.SLAVE,null,"Persistence");
        }
    }

    /**
     * Same pattern as updateTablesAfterRedisFailure, but it rewrites GridVirtualNode instead of
     * RedisCluster and uses the generic service queries.
     */
    public static void updateTablesAfterFailure(FailureDetail detail)throws Exception
    {
        Long masterID = GridNode.getIDOfNode(detail.peerIP);
        Long slaveID = GridNode.getIDOfNode(detail.replacementIP);

        if(detail.isResurectable)
        {

            Cluster.updateGridVirtualNode(detail.clusterID, masterID,slaveID,"Persistence-NT");
            Cluster.updateGridClusterServices(masterID,Type.MASTER,null,"Persistence-NT");
            Cluster.updateGridClusterServices(slaveID,Type.SLAVE,null,"Persistence-NT");
            Cluster.updateStatus(detail.replacementIP,detail.clusterID,1,Type.MASTER,"Persistence-NT");
            Cluster.updateStatus(detail.replacementIP,detail.clusterID,0,Type.SLAVE,"Persistence-NT");
            Cluster.updateStatus(detail.replacementIP,detail.clusterID,1,Type.SLAVE,"Persistence");

        }
        else
        {
            Cluster.updateGridVirtualNode(detail.clusterID, masterID,slaveID,"Persistence");
            Cluster.setFailedNodeForClusterServices(detail);
            Cluster.insertNewGridClusterServices(detail);
            Cluster.updateGridClusterServices(masterID,Type.MASTER,null,"Persistence");
            Cluster.updateGridClusterServices(slaveID,Type.SLAVE,null,"Persistence");
        }
    }

    /**
     * Cluster-service ids for one virtual node and IP, as a Long array that is empty when nothing
     * matches.
     */
    public static Long[] getSecondaryClusterServiceIDs(Long gvnID, String ip) throws Exception
    {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetSecondaryClusterServiceIDs",gvnID, ip);
        List grList = DBUtil.getResultsAsLong(sql,1);
        Long arr[] = (Long [])grList.toArray(new Long[grList.size()]);
        return arr;
    }

    /**
     * Same array conversion. The query takes the type first and then the virtual node id.
     */
    public static Long[] getClusterServiceIDs(Long gvnID, Integer gcsType) throws Exception
    {

            String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetClusterServiceIDs",gcsType, gvnID);
            List grList = DBUtil.getResultsAsLong(sql, 1);
            Long arr[] = (Long [])grList.toArray(new Long[grList.size()]);
            return arr;
    }

    /**
     * Query arguments are given in the order type, node id, virtual node id.
     */
    public static Long[] getClusterServiceIDs(Long gvnID, Integer gcsType, Long nodeId) throws Exception
    {
            String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetClusterServiceIDsWithNodeID",gcsType,nodeId, gvnID);
            List grList = DBUtil.getResultsAsLong(sql, 1);
            Long arr[] = (Long [])grList.toArray(new Long[grList.size()]);
            return arr;

    }

    /**
     * Writes through the default persistence and leaves TYPE unchanged. Every service on the
     * failed node points its FAILEDNODEID at that node.
     */
    private static void setFailedNodeForClusterServices(FailureDetail detail) throws Exception
    {
        Long failedNodeID = GridNode.getIDOfNode(detail.failedIP);
        UpdateQuery query = new UpdateQueryImpl("GridClusterServices");
        Criteria crit = new Criteria(new Column("GridClusterServices", "NODEID"), failedNodeID, QueryConstants.EQUAL);
        query.setCriteria(crit);
        query.setUpdateColumn("FAILEDNODEID", failedNodeID);
        SASPersistenceUtil.getPersistence().update(query);
        LOGGER.info("setFailedNodeForClusterServices" +query.toString());
    }

    /**
     * Adds one SLAVE cluster-service row on the replacement node for each service id the query
     * returns, all in one add. When there are no ids, an empty DataObject is added.
     */
    private static void insertNewGridClusterServicesForRedis(FailureDetail detail)throws Exception
    {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.InsertNewGridClusterServicesForRedis",detail.clusterID);
        List serviceList=DBUtil.getResultsAsLong(sql, 1);
        DataObject dObj=DataAccess.constructDataObject();
        for(int i=0; i<serviceList.size(); i++)
        {
            Long serviceID = (Long)serviceList.get(i);
            Cluster.appendGridClusterService(dObj,serviceID,Type.SLAVE,GridNode.getIDOfNode(detail.replacementIP));
        }
        DataObject dao=SASPersistenceUtil.getPersistence().add(dObj);
        LOGGER.info("insertNewGridClusterServices" +dao);
    }
    /**
     * Same as the Redis variant, using the generic service-list query.
     */
    private static void insertNewGridClusterServices(FailureDetail detail) throws Exception
    {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.InsertNewGridClusterServices",detail.clusterID);
        List serviceList=DBUtil.getResultsAsLong(sql, 1);
        DataObject dObj=DataAccess.constructDataObject();
        for(int i=0; i<serviceList.size(); i++)
        {
            Long serviceID = (Long)serviceList.get(i);
            Cluster.appendGridClusterService(dObj,serviceID,Type.SLAVE,GridNode.getIDOfNode(detail.replacementIP));
        }
        DataObject dao=SASPersistenceUtil.getPersistence().add(dObj);
        LOGGER.info("insertNewGridClusterServices" +dao);
    }

    /**
     * Passes a null label, which only matters for the Redis cross-DC check.
     */
    public static String getInstallFOSCmd(String publicIP, String masterIP, String serviceMonitor)throws Exception
    {
	return getInstallFOSCmd(publicIP, masterIP, serviceMonitor, null);
    }
    /**
     * Fills placeholders arg1 to arg4 in the configured install-fos template. arg1 is a quoted
     * password, arg2 the public IP, arg3 the master IP, and arg4 either the monitor list or the
     * failover type. Non-Redis commands are also prefixed with a credentials export.
     */
    public static String getInstallFOSCmd(String publicIP, String masterIP, String serviceMonitor, String clusterLabel)throws Exception
    {
        String cmd = Configuration.get("install-fos");
        String mysqlPwd = Configuration.decryptAndGet("mysql-root-password");
	// The failover type defaults to an empty string, which takes the non-quorum branch.
	String fosType = com.zoho.conf.Configuration.getString("com.adventnet.sas.cluster.fostype","");
        // Redis uses the literal "-" unless the grid conf has a Redis app username, in which case
        // the root password is used. quoteReplacement keeps any $ or \ in the password literal in
        // replaceAll.
        if(serviceMonitor.contains("REDIS"))
        {
            String redisPassword = "-";
            if(MigrationUtil.propertyExistsInGridConf("redis-app-username"))
            {
                RedisCredential redisCredential = RedisUtil.getRedisCredential();
                redisPassword = redisCredential.getRootPassword();
            }
            cmd=cmd.replaceAll("arg1",Matcher.quoteReplacement("'"+redisPassword+"'"));
        }
        else
        {
                // Non-Redis monitors use the database root password, wrapped in single quotes by
                // GridUtil.
                cmd=cmd.replaceAll("arg1",Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(mysqlPwd)));
        }
        cmd=cmd.replaceAll("arg2",publicIP);
        cmd=cmd.replaceAll("arg3",masterIP);
            // On a replica grid that is not a standalone DR cluster, " SLAVE " is appended to the
            // monitor list. Redis gets it only when cross-DC replication is enabled for this
            // cluster. Example: "MYSQL" becomes "MYSQL SLAVE ".
            if(SiteReplicationUtil.isSlaveGrid() && !SiteReplicationUtil.isThisDRStandAloneCluster(publicIP))
            {
                boolean drMode=true;
                if(serviceMonitor.contains("REDIS"))
                {
                   drMode = SiteReplicationUtil.isRedisCrossDCReplEnabled(publicIP,clusterLabel); 
                }
                
                if(drMode)
                {
                   serviceMonitor = serviceMonitor+" SLAVE ";
                }
            }
                // In quorum mode, arg4 becomes "quorum" and the monitor list is appended at the
                // end. Otherwise the monitor list goes into arg4 itself.
                if(fosType.equals("quorum")){
        		cmd=cmd.replaceAll("arg4",fosType);
        		cmd+=" "+serviceMonitor;
        	}
        	else{	
        		cmd=cmd.replaceAll("arg4",serviceMonitor);
        	}
        // This test runs on the possibly extended list, but " SLAVE " contains no "REDIS", so the
        // result is the same as before.
        if (!serviceMonitor.contains("REDIS"))
        {
            String exportCommand = Configuration.getUserCredentialAsExport(Configuration.DBUser.REPLICATION, Configuration.DBUser.ADMIN);
            cmd = exportCommand+cmd;
        }
        return cmd;
    }

    /**
     * Redis monitoring uses its own task class and every other name uses ClusterMonitoringTask.
     * The transaction timeout is 162000, with no retry and no time of execution. taskName is not
     * read.
     */
    public static void addVirtualNodeSchedule(Long gvnID, String scheduleName, String taskName)throws Exception{
        String className = ClusterMonitoringTask.class.getName();
        if(scheduleName.equals("RedisClusterMonitoringSchedule"))
        {
            className = RedisClusterMonitoringTask.class.getName();
        }
        addSASJobInSG(scheduleName, className, gvnID, 162000, false);
    }

    /**
     * Registers the repetition on the SAS default queue with a periodicity of 60, not shared
     * (isCommon false).
     */
    public static void addBulkExportRepetition()throws Exception{
        PeriodicRepetition prRep = new PeriodicRepetition("BulkExportRepetition");
        prRep.setPeriodicity(60);
        prRep.setIsCommon(false);
        RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).addPeriodic(prRep);
        LOGGER.log(Level.INFO, "New BulkExportRepetition added successfully.");
    }

    /**
     * Submits BulkExportTask with timeout -1 and no retry. taskName is not read.
     */
    public static void addDBClusterSchedule(Long dbClusterId, String scheduleName, String taskName)throws Exception{
        String cName = BulkExportTask.class.getName();
        addSASJobInSG(scheduleName, cName, dbClusterId, -1, false);
    }

    /**
     * A retried job with a fixed time of execution. taskName is not read.
     */
    public static void addDataspaceMonitoringJob(Long jobId, String scheduleName, String taskName, long timeOfExecution) throws Exception
    {
        String className = DataspaceMonitoringTask.class.getName();
        addSASJobInSG(scheduleName, className, jobId, -1, true, timeOfExecution);
    }

    /**
     * Same settings as the dataspace job, using the MySQL stats task class.
     */
    public static void addMysqlSarStatsJob(Long jobId, String scheduleName, String taskName, long timeOfExecution) throws Exception
    {
        String className = MysqlSarStatsTask.class.getName();
        addSASJobInSG(scheduleName, className, jobId, -1, true, timeOfExecution);
    }

    /**
     * Transaction timeout is 10*60 = 600, with no retry.
     */
    public static void addGridUserActionsFlushSchedule(Long jobID, String scheduleName) throws Exception
    {
        String className = GridUserActionsMonitorTask.class.getName();
        addSASJobInSG(scheduleName, className, jobID, 10*60, false);
    }

    /**
     * Here taskName is used as the job class name.
     */
    public static void addClusterMigrationTask(Long jobId, String scheduleName, String taskName, long timeOfExecution)throws Exception
    {
        addSASJobInSG(scheduleName, taskName, jobId, -1, true, timeOfExecution);
    }

    /**
     * Goes to the app default queue, not the SAS queue, with no retry.
     */
    public static void addClusterScopeJob(Long jId,String scheduleName,String className)throws Exception
    {
        addSASJobInAppMain(scheduleName, className, jId, -1, false);
    }

    /**
     * Same as addClusterScopeJob but with the retry repetition set.
     */
    public static void addExportArchiveJob(Long jId,String scheduleName,String className)throws Exception
    {
        addSASJobInAppMain(scheduleName, className, jId, -1, true);
    }

    /**
     * Passes a null time so that no time of execution is set on the job.
     */
    private static void addSASJobInSG(String scheduleName, String className, long jobID, int transactionTimeout, boolean isRetryRequired) throws Exception
    {
        Long timeOfExec = null;
        addSASJobInSG(scheduleName, className, jobID, transactionTimeout, isRetryRequired, timeOfExec);
    }
    
    /**
     * Unlike addSASJobInSG, it never skips a schedule, cannot set a time of execution, and submits
     * to the app default queue.
     */
    public static void addSASJobInAppMain(String scheduleName, String className, long jobID, int transactionTimeout, boolean isRetryRequired) throws Exception
    {
        LOGGER.info("addSASJobInAppMain called with scheduleName:" + scheduleName + " className:" + className + " jobID:" + jobID);
        RepetitiveJob job = new RepetitiveJob(jobID, className);
        job.setRepetition(scheduleName);
        job.setTransactionTimeout(transactionTimeout);
        if(isRetryRequired)
        {
            job.setRetryRepetition("RetrySchedule");
        }
        String queueName = SGSchedulePopulator.getAppDefaultQueue();
        JobScheduler.getInstance(queueName).submitRepetitiveJob(job);
    }

    /**
     * Builds a RepetitiveJob with the given id, class and repetition name and submits it to the
     * SAS default queue. Retry uses the "RetrySchedule" repetition.
     */
    private static void addSASJobInSG(String scheduleName, String className,long jobID, int transactionTimeout, boolean isRetryRequired, Long timeOfExecution) throws Exception
    {

    // Only names listed in CLUSTER_SPECIFIC_SCHEDULES are skipped, and only for a predeployed
    // datasource. All other names are always submitted.
    if(SASPreProcessor.isPredeployedDatasource && CLUSTER_SPECIFIC_SCHEDULES.contains(scheduleName)) {
        LOGGER.log(Level.INFO, "Cluster specific schedules is not required for Predeployed Datasource.Hence skipping addSASJobInSG for scheduleName: {0}", scheduleName);
        return;
    }

        LOGGER.info("addSASJobInSG called with scheduleName:" + scheduleName + " className:" + className + " jobID:" + jobID);
        RepetitiveJob job = new RepetitiveJob(jobID, className);
        job.setRepetition(scheduleName);
        job.setTransactionTimeout(transactionTimeout);
        if(isRetryRequired)
        {
            job.setRetryRepetition("RetrySchedule");
        }
        if(timeOfExecution!=null) {
            job.setTimeOfExecution(timeOfExecution);
        }
        String queueName = SGSchedulePopulator.getSASDefaultQueue();
        JobScheduler.getInstance(queueName).submitRepetitiveJob(job);
    }

    /**
     * Builds the detail from two queries: the list of service types, then the first row's public,
     * master and slave IPs. The result set is closed even if reading fails. The second query must
     * return at least one row, because next() is not checked.
     */
    public static ClusterDetail getVirtualNodeDetail(Long gvnID) throws Exception
    {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.TypeForVirtualNodeDetail", gvnID);
        List type = DBUtil.getResults(sql, 1);
        ClusterDetail detail = new ClusterDetail(type);

        sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetVirtualNodeDetail", gvnID);
        DBUtil.RS rs=DBUtil.executeQuery(sql);
        try{
            rs.result.next();
            detail.publicIP = rs.result.getString(1);
            detail.masterIP = rs.result.getString(2);
            detail.slaveIP = rs.result.getString(3);
        }finally{
            rs.close();
        }

        return detail;
    }

    /**
     * Reads the first row's metadata name and three IPs into a new detail, closing the result set
     * in every case.
     */
    public static ClusterDetail getServiceDetail(Long serviceID)throws Exception
    {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetServiceDetail",serviceID);
        ClusterDetail detail=null;
        DBUtil.RS rs=DBUtil.executeQuery(sql);
        try{
            rs.result.next();
            String metaDataName=rs.result.getString(1);
            String publicIP=rs.result.getString(2);
            String masterIP=rs.result.getString(3);
            String slaveIP=rs.result.getString(4);
            detail=new ClusterDetail(publicIP,masterIP,slaveIP,metaDataName);
        }finally{
            rs.close();
        }

        return detail;
    }

    /**
     * Returns the single value from the count query for this IP.
     */
    public static Long getClusterServiceCount(String ip) throws Exception
    {

            String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetClusterServiceCount",ip);
            return DBUtil.getResultSetAsLong(sql);
    }

    /**
     * Looks up the service id by type and public IP. updateClusterLoadStatus treats a null result
     * as "nothing to update".
     */
    public static Long getServiceID(String type, String publicIP) throws Exception
    {
        String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetServiceID",type, publicIP);
        return DBUtil.getResultSetAsLong(sql);
    }

    /**
     * Loads the service row together with its GridAccount and GridAddress rows and returns the
     * first address found.
     */
    public static String getServiceIP(Long serviceID) throws Exception
    {
        Row row = new Row("GridServices");
        row.set("SERVICEID", serviceID);
        ArrayList list = new ArrayList(2);
        list.add("GridAccount");
        list.add("GridAddress");
        DataObject dObj = SASPersistenceUtil.getPersistence().get(list, row);
        return (String)dObj.getFirstValue("GridAddress", "ADDRESS");
    }

    /**
     * Only BACKUP is accepted. Each row is scored by min(master disk, slave disk), the best score
     * wins, and >= means a tie goes to the later row. Example: (10, 50, 30) scores 30 and (11, 40,
     * 40) scores 40, so 11 is returned. With no rows, the case is audited and an exception is
     * thrown.
     */
    public static Long getFreeServiceID(String type) throws Exception
    {
        if(!(type.equals("BACKUP"))) {
            throw new Exception ("Invalid type." + type);
        }

        Long serviceID=null;
        int availableSize=-1;
            String sql=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetFreeServiceID",type);
            DBUtil.RS rs=DBUtil.executeQuery(sql);

            try {
                while (rs.result.next()) {
                    int masterDisk = rs.result.getInt(2);
                    int slaveDisk = rs.result.getInt(3);
                    int avail = Math.min(masterDisk,slaveDisk);
                    if (avail >= availableSize) {
                        availableSize = avail;
                        serviceID = new Long(rs.result.getInt(1));
                    }
                }
            } finally {
                rs.close();
            }

        LOGGER.fine("getFreeCluster for type " + type + " returning " + serviceID + " availableSize:" + availableSize);

        if(serviceID == null) {
            APIFactory.getAuditLocal().audit("No free service available for " + type);
            throw new Exception ("No free service available for " + type);
        }
        return serviceID;
    }

    /**
     * Loads the GridServices row for the type and IP, sets LOADSTATUS and writes it back. Nothing
     * happens when no service is found.
     */
    public static void updateClusterLoadStatus(String clusterIP, int loadStatus, String type) throws Exception
    {
        Row row = new Row("GridServices");
        Long serviceID = getServiceID(type, clusterIP);
        if(serviceID != null) {
            row.set("SERVICEID", serviceID);

            DataObject dObj = SASPersistenceUtil.getPersistence().get("GridServices", row);
            row = dObj.getFirstRow("GridServices");
            row.set("LOADSTATUS", new Integer(loadStatus));

            dObj.updateRow(row);
            SASPersistenceUtil.getPersistence().update(dObj);
        }

    }

    /**
     * Returns column 1 of the first row. The query must return a row.
     */
    public static String getSlaveIP(Long serviceID)throws Exception
    {
        String query=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetSlaveIP", serviceID);
        DBUtil.RS rs=DBUtil.executeQuery(query);
        try{
            rs.result.next();
            return rs.result.getString(1);
        }finally{
            rs.close();
        }

    }

    /**
     * Returns column 1 of the first row as a long.
     */
    public static Long getGVNID(String publicIP) throws Exception
    {
        String query=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetGVNID", publicIP);
        DBUtil.RS rs=DBUtil.executeQuery(query);
        try{
            rs.result.next();
            return rs.result.getLong(1);
        }finally{
            rs.close();
        }
    }

    /**
     * Returns column 1 of the query for this cluster IP, the cluster's database type.
     */
    public static String getDBType(String publicIP) throws Exception
    {
        String query=QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetDBTypeForClusterIP", publicIP);
        return DBUtil.getResult(query, 1);
    }

    /**
     * Returns [master, slave, secondaries...] for the cluster. dbType is an output list that gets
     * the cluster's database type appended. Example: a MYSQL cluster with two secondaries returns
     * four IPs and adds "MYSQL" to dbType. A missing type throws before the secondaries are read.
     */
    public static List<String> getDBChainIPs(String publicIP,List dbType)throws Exception
    {
        List<String> dbNodes=new ArrayList<String>();
        Long gvnID = getGVNID(publicIP);
        if(gvnID == null)
        {
            throw new Exception("Unable to get the virtual node id for the cluster " + publicIP);
        }

        String query = QueryProvider.get("com.adventnet.sas.grid.actions.getDBClusterDetails",gvnID);
        List<List> clusterInfo=DBUtil.getResultAsList(query, 4);
        // Only the first result row is used. List indexes 1 and 2 hold the master and slave IPs,
        // and index 3 the database type.
        List clusterDetail=clusterInfo.get(0);
        dbNodes.add(clusterDetail.get(1).toString());
        dbNodes.add(clusterDetail.get(2).toString());
        Object dbTypeObj = clusterDetail.get(3);
        if(dbTypeObj != null && !dbTypeObj.toString().isEmpty())
        {
            dbType.add(dbTypeObj);
        }
        else
        {
           throw new Exception("Unable to find the DBType for the cluster " + publicIP);
        }

        query=QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor", gvnID);
        List secSlaves= DBUtil.getResults(query, 1);
        if(secSlaves != null && secSlaves.size() >0)
        {
            dbNodes.addAll(secSlaves);
        }
        return dbNodes;
    }

    /**
     * Adds the link row that the label/IP queries read. It is added to dObj only, so nothing is
     * stored until the caller persists it.
     */
    public static void appendClusterLabelToGridServices(DataObject dObj, Object serviceID, Object clusterLabel) throws Exception
    {
        Row row= new Row("ClusterLabelToGridServices");
        row.set("SERVICEID", serviceID);
        row.set("CLUSTER_LABEL", clusterLabel);
        dObj.addRow(row);
    }

    /**
     * Loads label-to-IP pairs through the dedicated connection to the main database (on a read-only
     * app server; any other server reads through its own connection). Only labels
     * not already cached are added, so this never overwrites an existing entry. The finally block
     * closes the dedicated connection after every refresh, so the next call to
     * getDedicatedConnectionForROAppServer finds it invalid and creates a new one.
     */
    public static synchronized void refreshClusterLabelAndIPInfoFromGridconfigdb() throws Exception {
        ResultSet resultSet = null;
        Statement statement = null;
        LOGGER.log(Level.INFO, "Cluster label relation will be repopulated from DB");
        // Will get connection from the Main DB server (a server that is not read-only reads through its own)
        Connection connection = Configuration.isAppReadOnly ? getDedicatedConnectionForROAppServer() : RelationalAPI.getInstance().getConnection();
        try {
            statement = connection.createStatement();
            // Uses the schema-qualified form of the label query, so it reads the main database's
            // table through whichever connection was chosen.
            resultSet =statement.executeQuery(QueryProvider.get("com.adventnet.sas.provisioning.cluster.getClusterLabelVsIPwithschemaname",SASInitializer.getProp("schemaname")));
            while (resultSet.next()) {
                String label = resultSet.getString(1);
                String ip = resultSet.getString(2);
                if (!clusterLabelVsIP.containsKey(label)) {
                    clusterLabelVsIP.put(label, ip);
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            // The connection is closed here even when conn.createStatement() fails
            if(!Configuration.isAppReadOnly)
            {
                connection.close();
            }
            else if(dedicatedConForROAppServer != null)
            {
                dedicatedConForROAppServer.close();            
            }
         }
    }
    
    /**
     * Returns the cached connection, or a new one when the app server is read-only and the cached
     * one is missing or fails isValid within 10 seconds. On a server that is not read-only, it
     * returns the field as it is, which may be null. The validity check runs outside the lock, so
     * two threads may each create a connection, and the last one assigned is kept.
     */
    public static Connection getDedicatedConnectionForROAppServer() throws Exception
    {
        if(Configuration.isAppReadOnly && (dedicatedConForROAppServer == null || !dedicatedConForROAppServer.isValid(10)))
        {
            LOGGER.log(Level.INFO, "Going to reserve a connection for RO App. Server from Main database");
            synchronized(Cluster.class)
            {
                if(connectionCreator == null)
                {
                    // The factory class name comes from the custom.connectioncreator setting. It
                    // is set up with the main datasource's properties, with the username and
                    // password replaced by the read-only database credentials.
                    connectionCreator = (ConnectionFactory) Class.forName(com.zoho.conf.Configuration.getString("custom.connectioncreator",
                        "com.zoho.cp.ConnectionCreator")).newInstance();
                    Properties dbConProp = SASDSUtil.getConvertedProperties(SASInitializer.getMainDSProperties());
                    dbConProp.put("username", Configuration.get("mysql-readonly-username"));
                    dbConProp.put("password", Configuration.decryptAndGet("mysql-readonly-password"));
                    connectionCreator.initialize(dbConProp);
                }
                // The old connection is not closed here.
                // refreshClusterLabelAndIPInfoFromGridconfigdb closes it after each use.
                dedicatedConForROAppServer = connectionCreator.createConnection();
                LOGGER.log(Level.INFO, "Dedicated connection for RO app. server created");
            }
        }
        return dedicatedConForROAppServer;            
    }

}
