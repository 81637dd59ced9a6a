/*
 * Keeps heartbeat rows current in the Quorum tables of the data clusters assigned to this server.
 * start loads shared settings, then a timer task every 30 seconds reads the assigned cluster ids,
 * claims new ones in the shared concurrent map, and gives each claimed cluster its own
 * KeepAliveUpdater on a cached thread pool. The timer task also drops ids that are no longer
 * assigned. Each worker repeats every 5 seconds while its id stays in the map. It loads
 * credentials, cluster properties and the master and slave IPs, then writes heartbeats with the
 * current epoch seconds. Removing a key from the map is the only way a worker stops.
 */
package com.adventnet.sas.provisioning.cluster;

import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.cp.ConnectionFactory;
import com.zoho.sas.ssh.SASSshUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * class which is used to update heartbeat to the nodes
 * of the data clusters assigned to this server.
 */
public class QuorumKeepAliveUpdater
{
    private static final Logger LOGGER = Logger.getLogger(QuorumKeepAliveUpdater.class.getName());
    /**
     * Keys are the cluster ids that currently have a worker, and the empty string is only a
     * marker. A worker keeps running exactly as long as its key is present.
     */
    private static ConcurrentMap<Long, String> dbClusterList = new ConcurrentHashMap<Long, String>();
    /**
     * Created in start; a cached pool gives every claimed cluster its own long-lived thread.
     */
    private static ExecutorService exec;

    /**
     * M and S are the destination roles and the keys of the per-worker connection cache. APP and Q
     * are written, through toString, as the source node type in each heartbeat.
     */
    private static enum NODE_TYPE {
        M,S,SS,APP,Q
    }

    //Initializing variables for lazy initialization..
    private static Long localServerId = null;
    /**
     * These static fields are shared by all workers. loadAllConfigFromMainDB sets them, except
     * password, which the first worker fills in lazily.
     */
    private static String fosCheckCmd = null;
    private static String userName = null;
    private static String password = null;
    private static Properties mainClusterConnectionProperties = null;


    /**
     * Config is loaded before the timer is scheduled, so a failure there throws out of start and
     * no task runs. The first run is after 1 second, then every 30 seconds.
     */
    public static void start() throws Exception {
        loadAllConfigFromMainDB();
        exec = Executors.newCachedThreadPool();
        Timer timer = new Timer("QuorumKeepAliveUpdater");
        //schedule new task and start timer..
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    fetchDBClusterAssgndForThisServerAndInitateHB();
                }catch(Exception exc) {
                    LOGGER.log(Level.INFO,"Exception while fetch db cluster details assigned for this server",exc);
                }
            }
        }, 1000, 30000);
    }

    private static void fetchDBClusterAssgndForThisServerAndInitateHB() throws Exception {
        String fetchQuery = QueryProvider.get("com.adventnet.sas.provisioning.cluster.QuorumKeepAliveUpdater.fetchDBClusterAssgndForThisServerAndInitateHB",localServerId);
        // Reads column 1 of the query for localServerId as the list of assigned cluster ids.
        List<Long> gvnIdList = DBUtil.getResultsAsLong(fetchQuery, 1);
        for(Long gvnId : gvnIdList) {
            // putIfAbsent is atomic and returns null only to the first claimant. If id 7 is
            // already mapped, it returns "" and no second worker is started.
            String previousValue = dbClusterList.putIfAbsent(gvnId, "");
            if(previousValue == null) {
                List<String> dbType;
                try {
                    dbType = TopologyPopulator.getClusterType(gvnId);
                }catch(Exception exc) {
                    // Drop the marker so a later run retries this cluster.
                    dbClusterList.remove(gvnId);
                    // Rethrowing ends this pass before the removal loop runs; the timer task logs
                    // it, and the next pass retries.
                    throw exc;
                }
                LOGGER.info("This appserver is going to participate in the quorum for the cluster gvnId: "+gvnId);
                exec.submit(new KeepAliveUpdater(gvnId,dbType));
            }
        }
        // This is a live key view of the concurrent map, so removing keys while iterating is
        // allowed. A removed id's worker notices at its next check, within about 5 seconds.
        Set<Long> gvnIdSet = dbClusterList.keySet();
        for(Long gvnIdInMap : gvnIdSet) {
            if(!gvnIdList.contains(gvnIdInMap))
            {
                dbClusterList.remove(gvnIdInMap);
                LOGGER.info("gvnId "+gvnIdInMap+"is the list is removed from the map");
            }
        }
    }

    /**
    * class which is used to update heartbeat to the master and slave nodes of one data cluster,
    * until the cluster is no longer assigned to this server.
    */
    static class KeepAliveUpdater
    implements Runnable
    {
        private Long gvnId = null;
        private long currentTimeInSecs;
        /**
         * masterIp and slaveIp survive between passes, so a failed reload keeps the last good
         * values.
         */
        private String masterIp;
        private String slaveIp;
        private Properties clusterProperties;
        /**
         * Caches connection properties per destination role, rebuilt only when that role's IP
         * changes.
         */
        private Map<NODE_TYPE,DataNodeProperties> nodeTypeVsProperties = new HashMap<NODE_TYPE,DataNodeProperties>();
        private List<String> dbType;

        public KeepAliveUpdater(Long gvnId, List<String> dbType) {
            this.gvnId = gvnId;
            this.dbType = dbType;
        }

        @Override
        public void run() {
            // The name is restored on exit because pooled threads are reused for other clusters.
            String orignalThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName("KeepAliveUpdater-GVNID-"+gvnId);
            // Only the map check leaves this loop; any other failure is logged and the next pass
            // runs.
            while(true) {
                try {
                    if(!dbClusterList.containsKey(gvnId)) {
                        LOGGER.info("couldnt find gvnId in the dbClusterList: "+gvnId+". so stopping keepaliveupdater thread..");
                        Thread.currentThread().setName(orignalThreadName);
                        return;
                    }
                    // One timestamp per pass, so every row written in the pass carries the same
                    // seconds value.
                    currentTimeInSecs = System.currentTimeMillis()/1000;
                    loadServerPassword();
                    // Order matters: cluster properties must exist before connection properties
                    // are built in updateHeartBeat, and chain IPs must be loaded before heartbeats
                    // are written.
                    loadClusterProperties();
                    loadClusterChainIps();
                    updateHeartBeat();
                }catch(Exception exc) {
                    LOGGER.log(Level.INFO,"Exception while updating heartbeat",exc);
                }
                try {
                    //sleeping for 5 secs..
                    Thread.sleep(5000);
                }catch(InterruptedException ie) {
                    LOGGER.log(Level.INFO,"Exception in thread sleep ",ie);
                }
            }
        }

        private void loadServerPassword() throws Exception
        {
            // Shared across workers: once any worker has loaded it, the others reuse it.
            if(QuorumKeepAliveUpdater.password != null)
                return;
            QuorumKeepAliveUpdater.password = Configuration.nodePassword();
        }

        /**
        * to load the data cluster properties once for this cluster.
        */
        private void loadClusterProperties() throws Exception {
            // Loaded once per worker, so later property changes reach only a worker started
            // afterwards.
            if(clusterProperties != null) return;
            clusterProperties = TopologyPopulator.getDataClusterProperties(gvnId);
        }

        /**
        * to load the cluster chain ip, which help to get conn properties of them.
        */
        private void loadClusterChainIps() throws Exception
        {
            Connection conn = null;
            Statement st = null;
            ResultSet rs = null;
            try{
                            // Runs against the main cluster on every pass, so a master/slave swap
                            // is picked up within one pass.
                            String clusterdetails_sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor", gvnId);
                            String mainClusterDbType = QuorumKeepAliveUpdater.mainClusterConnectionProperties.getProperty("dbtype");
                            // For MYSQL, the schema name goes into the catalog; otherwise the
                            // catalog is the database name and the schema is set separately.
                            if(mainClusterDbType.equals("MYSQL"))
                            {
                                conn = getConnection(QuorumKeepAliveUpdater.mainClusterConnectionProperties,DSParams.SCHEMA_NAME);
                            }else {
                                conn = getConnection(QuorumKeepAliveUpdater.mainClusterConnectionProperties,DSParams.DB_NAME);
                                conn.setSchema(DSParams.SCHEMA_NAME);
                            }
                            st = conn.createStatement();
                            rs = st.executeQuery(clusterdetails_sql);
                            // Only the first row is read; columns 3 and 4 hold the master and
                            // slave IPs.
                            if(rs.next()){
                              masterIp = rs.getString(3);
                              slaveIp = rs.getString(4);
                            }else {throw new Exception("Empty resultSet for gvnId: "+gvnId);}
            }catch(Exception exc) {
                // Failures are swallowed so the previous IPs stay in use; on a first-pass failure
                // they stay null, and updateHeartBeat skips the pass.
                LOGGER.log(Level.INFO,"Error while loading cluster Chain ips for this cluster "+gvnId+" so going to use previously loaded chain ips.. masterIp: "+masterIp+" slaveIp: "+slaveIp,exc);
            } finally{
                if(rs != null) rs.close();
                if(st != null) st.close();
                if(conn != null) conn.close();
            }
        }


        /**
        * method to update heartbeat in all the nodes.
        */
        private void updateHeartBeat() throws Exception {
            if(masterIp == null || slaveIp == null) {
                LOGGER.info("couldn't update heartbeat as masterIp and slave ip is not loaded properly.... masterIp: "+masterIp+" slaveIp: "+slaveIp);
                return;
            }
            boolean updated = false;
            // The master is written only if the check command runs over SSH without an exception.
            if(QuorumKeepAliveUpdater.isFosRunning(masterIp)) {
                updated = updateHeartBeat(masterIp,NODE_TYPE.M,GridService.localAddress,NODE_TYPE.APP);
            }

            // The slave gets the master's Q heartbeat only when the master accepted this server's
            // heartbeat, meaning this server could reach it.
            if(updated) {
                updateHeartBeat(slaveIp,NODE_TYPE.S,masterIp,NODE_TYPE.Q);
            }

            // The slave always gets this server's APP heartbeat, whatever the master's state.
            updateHeartBeat(slaveIp,NODE_TYPE.S,GridService.localAddress,NODE_TYPE.APP);

        }

        /**
         * updates the heartbeat of the source ip and its type in the destination database
         */
        private boolean updateHeartBeat(String dest_ip, NODE_TYPE dest_ip_type, String src_ip, NODE_TYPE src_ip_type) throws Exception {
            Connection conn = null;
            Statement st = null;
            ResultSet rs = null;
            try
            {
                // Stays 0 if no row matched or the function returned no row, so the result is
                // false.
                int updated = 0;
                if(dbType.contains("MYSQL")) {
                    conn = getConnection(getConnectionProperties(dest_ip, dest_ip_type,dbType),"mysql");
                    st = conn.createStatement();
                    // Only rows matching the source type and IP, with QINFO_UPDATED=1, are
                    // touched; the update count decides the result.
                    updated = st.executeUpdate("update Quorum set HEARTBEAT="+currentTimeInSecs+" where NODE_TYPE='"+src_ip_type+"' and IP='"+src_ip+"' and QINFO_UPDATED=1");
                }else
                {
                    conn = getConnection(getConnectionProperties(dest_ip, dest_ip_type,dbType),"sasdb");
                    st = conn.createStatement();
                    // Column positions are 1-based ordinals of QUORUM_TABLE, so an ordinal of 0
                    // becomes 1. The file name is the source type followed by _Update.txt, for
                    // example APP_Update.txt.
                    String sql = "select update_quorum('"+src_ip_type.toString()+"_Update.txt',array["+(TopologyPopulator.QUORUM_TABLE.HEARTBEAT.ordinal() + 1)+"],array['"+currentTimeInSecs+"'],"+(TopologyPopulator.QUORUM_TABLE.IP.ordinal() + 1)+",'"+src_ip+"',1)";
                    rs = st.executeQuery(sql);
                    if(rs.next()) {
                        // The function's first column is parsed as the count of updated rows.
                        updated = Integer.parseInt(rs.getString(1));
                    }
                }
                return (updated > 0);
            }catch(Exception exc) {
                LOGGER.log(Level.INFO,"Exception while updating heart beat to the ip "+dest_ip+"... Node Type is "+src_ip_type,exc);
                // Any failure yields false, which also stops the dependent Q update on the slave.
                return false;
            }finally {
                if(st != null) st.close();
                if(conn != null) conn.close();
                if(rs != null) rs.close();
            }
        }


        private static Connection getConnection(Properties dataClusterDetails, String catalog) throws Exception {
            // The factory class name is read from custom.connectioncreator, with a default. A new
            // instance is created for every connection, which opens with a 3000 timeout.
            ConnectionFactory conCreator = (ConnectionFactory)Class.forName(com.zoho.conf.Configuration.getString("custom.connectioncreator", "com.zoho.cp.ConnectionCreator")).newInstance();
            conCreator.initialize(dataClusterDetails);
            Connection conn = conCreator.createConnectionWithTimeout(3000);
            conn.setCatalog(catalog);
            return conn;
        }

        /**
         * method to return the connection properties for the current cluster and particular node ip.
         *
         * the connection uses the mysql root user credentials.
         */
        private Properties getConnectionProperties(String node_ip, NODE_TYPE node_type, List<String> dbType) throws Exception {
            DataNodeProperties dnode_props = nodeTypeVsProperties.get(node_type);
            // The cache entry is rebuilt when the role's IP differs from the cached one, for
            // example after the slave takes over as master.
            if(dnode_props == null || !dnode_props.nodeIp.equals(node_ip)) {
                nodeTypeVsProperties.remove(node_type);
                Properties clsprops = new Properties();
                // Works on a copy, so the worker's clusterProperties stays unchanged.
                clsprops.putAll(clusterProperties);
                
                //replacing password with marker...
                String password = clsprops.getProperty("password");
                String propsAsString = clsprops.toString();

                // literal replacing password for privacy
                Pattern passwordPattern = Pattern.compile(password,Pattern.LITERAL);
                propsAsString  = passwordPattern.matcher( propsAsString ).replaceAll("**%**");
                LOGGER.info("cluster properties fetched: "+propsAsString);

                Properties connProps = TopologyPopulator.getConnectionProperties(clsprops, node_ip, dbType);
                // The cluster's own credentials are replaced with the root user and password.
                connProps.put("username","root");
                connProps.put("password", SASSshUtil.getMysqlRootPassword());

                dnode_props = new DataNodeProperties(node_ip, connProps);
                nodeTypeVsProperties.put(node_type, dnode_props);
            }
            return dnode_props.nodeProperties;
        }
    }

    /**
     * to check whether the fos running in the destination ip
     */
    private static boolean isFosRunning(String ip){
        try{
            // Any exception from the remote command, including a failed connection, counts as not
            // running.
            SASSshUtil.execute(ip, userName, password, fosCheckCmd, 5000);
            return true;
        }catch(Exception exc) {
            LOGGER.info("Exception while checking the fos is running in the node "+ip+".. Error "+exc.getMessage());
            return false;
        }
    }


    private static void loadAllConfigFromMainDB() throws Exception
    {
        fosCheckCmd = Configuration.get("fos-check");
        localServerId = APIFactory.getGridRemote().getLocalServerID();
        userName = Configuration.get("server-username");
        // Finds the main cluster's id from its IP; its connection properties are what
        // loadClusterChainIps uses.
        Long gvnId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.GridVirtualNode", SiteReplicationUtil.getMainClusterIP()));
        mainClusterConnectionProperties = TopologyPopulator.getConnectionProperties(gvnId);
        SASSshUtil.getMysqlRootPassword();
    }

    //Inner class definition...

    static class DataNodeProperties {
        /**
         * Kept so getConnectionProperties can detect a changed IP for the same role.
         */
        String nodeIp;
        Properties nodeProperties;
        public DataNodeProperties(String nodeIp, Properties nodeProperties) {
            this.nodeIp = nodeIp;
            this.nodeProperties = nodeProperties;
        }
    }
}
