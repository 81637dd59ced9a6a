/*
 * Keeps a connection pool pointed at whichever node in a comma-separated chain list currently
 * accepts writes, and hands out connections from it. The constructor probes the list in order,
 * builds a pool and data source for the first writable node, then starts a loop on the shared
 * executor that rechecks that node every 10 seconds and rebuilds the pool and data source on a
 * newly found writable node. Connection properties live in a static map keyed by master id. The
 * same Properties objects are rewritten by topology refreshes, so later probes read the updated
 * chain list. setMainDBMasterId moves the entry stored under "main" to its real id.
 */
package com.zoho.cp;

import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.cluster.TopologyPopulator;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;
import com.zoho.cp.instrument.MIDataSource;
import com.zoho.instrument.InstrumentInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * NoCIPDataSource fetches the current master by checking the configured
 * chain ips one by one for a writable node.
 */
public class NoCIPDataSource implements DataSource {

    ConnectionPool connPool;
    private volatile DataSource dataSource;
    private Object dbMasterId = getDBMasterId();
    private static NoCIPDataSource mainDataSource;
    /**
     * Shared by every instance and by topology refreshes; each instance's monitor loop occupies
     * one thread of this pool for good.
     */
    private static ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Values are shared, not copied: refreshChainIps puts a new "chainips" into these same
     * objects, and getClonedProperties copies from them for each pool or probe.
     */
    private static ConcurrentMap<Object, Properties> dbMasterIdVsConnProperties = new ConcurrentHashMap<Object, Properties>();
    private static final Boolean ENABLE_TRACING = Configuration.getBoolean("com.zoho.sas.db.tracing", "false");
    private static final Logger LOGGER = Logger.getLogger(NoCIPDataSource.class.getName());

    /**
     * Throws if no chain node is writable, so no instance exists without a live master; the probe
     * connection inside nodeProperties stays open and is what the monitor rechecks.
     */
    public NoCIPDataSource(Properties db_props) throws Exception {
        dbMasterIdVsConnProperties.put(dbMasterId, db_props);
        NodeProperties nodeProperties = getCurrentMasterProperties();
        this.connPool = createConnectionPool(nodeProperties);
        this.dataSource = createDataSource();
        exec.submit(new Runnable() {
            @Override
            public void run() {
                monitorCurrentMaster(nodeProperties);
            }
        });
    }

    /**
     * The data source over the current pool, instrumented when instrumentation is on.
     */
    private DataSource createDataSource() {
        if (InstrumentInitializer.instrumentEnabled) {
            Properties miProps = new Properties();
            miProps.put("mi.ip", dbMasterIdVsConnProperties.get(dbMasterId).get("host"));
            miProps.put("mi.sqlcomments.enable", "true");
            miProps.put("mi.payload.classname", "com.zoho.instrument.CPPayLoadImpl");
            return new MIDataSource(new TxDataSource(this.connPool), miProps);
        }
        return new TxDataSource(this.connPool);
    }

    private void monitorCurrentMaster(NodeProperties nodeProperties) {
        // The loop has no exit; an interrupt is only logged and the 10 second cycle continues.
        while (true) {
            try {
                boolean isMaster = isMasterNow(nodeProperties);
                if (!isMaster) {
                    // Probes the chain list from its first entry; if none is writable the
                    // exception is caught below, the old pool stays in place, and the check
                    // repeats after the sleep.
                    NodeProperties newNodeProperties = findNewMaster();
                    if (newNodeProperties != null) {
                        closeResources(nodeProperties);
                        closeConnectionPool(this.connPool);
                        nodeProperties = newNodeProperties;
                        this.connPool = createConnectionPool(nodeProperties);
                        this.dataSource = createDataSource();
                    }
                }
            } catch (Exception exc) {
                LOGGER.log(Level.INFO, "Exception in monitoring the current master", exc);
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException exc) {
                LOGGER.log(Level.INFO, "Interrupted exception .", exc);
            }
        }
    }

    /**
     * Any failure of the check counts as "not master", so a dropped probe connection also triggers
     * a search, which may reselect the same node with a fresh connection.
     */
    private boolean isMasterNow(NodeProperties nodeProperties) throws Exception {
        Statement st = null;
        ResultSet rs = null;
        try {
            return NoCIPConnectionCreator.isConnWritable(nodeProperties.conn);
        } catch (Exception exc) {
            LOGGER.log(Level.INFO, "Error while checking whether the node is a master", exc);
            LOGGER.info("Not sure whether the node " + nodeProperties.nodeIp + " is a master");
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
        }
        return false;
    }

    private NodeProperties findNewMaster() throws Exception {
        return getCurrentMasterProperties();
    }

    private ConnectionPool createConnectionPool(NodeProperties nodeProperties) throws Exception {
        Properties connProperties = getClonedProperties();
        setNodeIp(connProperties, nodeProperties.nodeIp, null);
        // Defaults apply when a key is absent: maxsize 20, blockingtimeout 30, idletimeout 1800.
        int maxSize = new Integer(connProperties.getProperty("maxsize", "20"));
        int blockingTimeout = Integer.parseInt(connProperties.getProperty("blockingtimeout", "30").trim());
        Integer idleTimeout = Integer.parseInt(connProperties.getProperty("idletimeout", "1800").trim());

        NoCIPConnectionCreator nocipCreator = new NoCIPConnectionCreator();
        nocipCreator.initialize(connProperties);
        ConnectionPoolConfig connPoolConfig = ConnectionPoolConfig.newBuilder()
                .maxSize(maxSize)
                .connectionFactory(nocipCreator)
                .blockingTimeout(blockingTimeout)
                .idleTimeout(idleTimeout)
                .enableTracing(ENABLE_TRACING)
                .traceInfoMetaDataClassName(TraceInfoMetaDataImpl.class.getName())
                .build();

        return new ConnectionPool(connPoolConfig);
    }

    /**
     * Nodes are tried in list order and the first writable one wins. For "a,b,c" with only b
     * writable, a is probed and closed, then b is returned with its connection still open. A null
     * chainips fails at split; a value made only of commas yields an empty array and the "No chain
     * ips" exception.
     */
    private NodeProperties getCurrentMasterProperties() throws Exception {
        Properties connProps = dbMasterIdVsConnProperties.get(dbMasterId);
        String chainIps = connProps.getProperty("chainips");
        String[] chainIpArray = chainIps.split(",");
        LOGGER.info("Chain ips found are ...." + chainIps);
        if (chainIpArray.length == 0) {
            throw new Exception("No chain ips found..");
        }
        for (String nodeIp : chainIpArray) {
            NodeProperties nProps = isMaster(nodeIp);
            if (nProps != null) {
                LOGGER.info("New master found.. IP: " + nodeIp);
                return nProps;
            }
        }
        throw new Exception("Could not find the master ip...");
    }

    private NodeProperties isMaster(String nodeIp) throws SQLException {
        Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        NodeProperties nprops = null;
        try {
            Properties cloned_props = getClonedProperties();
            // The 5000 timeouts bound how long an unreachable node can stall the search; the
            // suffix begins with "&", so the url must already carry a query string.
            setNodeIp(cloned_props, nodeIp, "&connectTimeout=5000&socketTimeout=5000");
            ConnectionCreator creator = new ConnectionCreator();
            creator.initialize(cloned_props);
            conn = creator.createConnection();
            if (NoCIPConnectionCreator.isConnWritable(conn)) {
                nprops = new NodeProperties(nodeIp, cloned_props, conn);
                return nprops;
            }
        } catch (Exception exc) {
            LOGGER.log(Level.INFO, "Exception while checking whether the node is master", exc);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
            // A writable node's connection is handed over inside NodeProperties and must stay
            // open; only rejected or failed probes are closed here.
            if (conn != null && nprops == null) {
                conn.close();
            }
        }
        return null;
    }

    /**
     * Rewrites the properties in place, replacing every occurrence of the configured host in the
     * url with nodeIp. replaceAll treats the host as a regular expression, so a dot in it matches
     * any character.
     */
    private void setNodeIp(Properties dbProps, String nodeIp, String appendExtraPropsToUrl) {
        String hostIp = dbProps.getProperty("host");
        String url = dbProps.getProperty("url");
        url = url.replaceAll(hostIp, nodeIp);
        if (appendExtraPropsToUrl != null) {
            url = url.concat(appendExtraPropsToUrl);
        }
        dbProps.put("url", url);
    }

    /**
     * Callers rewrite the url on the copy, which keeps the shared map entry holding the original
     * host-based url needed by later rewrites.
     */
    private Properties getClonedProperties() {
        Properties clonedDBProps = new Properties();
        clonedDBProps.putAll(dbMasterIdVsConnProperties.get(dbMasterId));
        return clonedDBProps;
    }

    /**
     * Pairs a writable node with the properties and the open connection that proved it writable;
     * the monitor keeps reusing that connection for its checks.
     */
    static class NodeProperties {

        String nodeIp;
        Properties connProperties;
        Connection conn;

        public NodeProperties(String nodeIp, Properties connProperties, Connection conn) {
            this.nodeIp = nodeIp;
            this.connProperties = connProperties;
            this.conn = conn;
        }
    }

    /**
     * Close failures are logged rather than thrown, so a master switch goes on even when the old
     * connection is already broken.
     */
    private static void closeResources(NodeProperties nProps) {
        Connection conn = nProps.conn;
        try {
            conn.close();
        } catch (Exception exc) {
            LOGGER.log(Level.INFO, "Exception while closing resources...", exc);
        } finally {
            try {
                conn.close();
            } catch (Exception exc) {
                LOGGER.log(Level.INFO, "Exception while closing resources..", exc);
            }
        }
    }

    private static void closeConnectionPool(ConnectionPool cPool) {
        cPool.setActive(false);
        cPool.abortAllConnections(true);
    }

    /**
     * executeTask only queues the refresh and returns at once; a failure for one id is logged and
     * the remaining ids are still processed.
     */
    public static class TopologyChangeNotifier implements Propagator.Task {

        @Override
        public void executeTask(final List<Long> gvnIdList, List<String> workList) throws Exception {
            exec.submit(new Runnable() {
                @Override
                public void run() {
                    for (Long gvnId : gvnIdList) {
                        try {
                            refreshChainIps(gvnId);
                        } catch (Exception exc) {
                            LOGGER.log(Level.INFO, "Exception while refreshing chain Ips for gvnId: " + gvnId + ". ", exc);
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing when this process holds no data source for the id's cluster. Otherwise builds
     * the list from columns 2 and 3 of the first cluster row plus the first secondary slave if
     * present, e.g. "p,s" or "p,s,t". At least one cluster row is required. Running pools are
     * untouched; the new list takes effect on the next probe.
     */
    private static void refreshChainIps(Long gvnId) throws Exception {
        Properties conn_props = dbMasterIdVsConnProperties.get(TopologyPopulator.getClusterIdForGvnId(gvnId));
        if (conn_props == null) {
            return;
        }
        String clusterdetails_sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor", gvnId);
        List<List<String>> clusterDetails = DBUtil.getResultAsList(clusterdetails_sql, 6);

        String secslave_sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor", gvnId);
        List<String> secSlaves = DBUtil.getResults(secslave_sql, 1);

        List<String> cluster_details = clusterDetails.get(0);
        StringBuffer chainIpBuffer = new StringBuffer();
        chainIpBuffer.append(cluster_details.get(2));
        chainIpBuffer.append(",");
        chainIpBuffer.append(cluster_details.get(3));
        if (!secSlaves.isEmpty()) {
            chainIpBuffer.append(",");
            chainIpBuffer.append(secSlaves.get(0));
        }
        String chainIps = conn_props.get("chainips").toString();
        LOGGER.info("Old Chain Ips are " + chainIps + ". new Chain Ips are " + chainIpBuffer.toString());
        conn_props.put("chainips", chainIpBuffer.toString());
        //updating the conf property.
        Long clusterId = TopologyPopulator.getClusterIdForGvnId(gvnId);
        if (clusterId.equals(DSParams.DBMASTERID)) {
            updateChainIpInConf(chainIpBuffer.toString());
        }
        

    }
    /**
     * Returns without writing when the file's "host" already equals the new list; a file without
     * "host" throws at the comparison. Otherwise the whole property set is stored in append mode
     * after the existing text, and Properties.load keeps the last value of a repeated key.
     */
    private static void updateChainIpInConf(String chainIps)throws Exception{
        FileInputStream fin = new FileInputStream(Configuration.getString("app.home")+File.separator+"conf"+File.separator+"priming.properties");
        Properties props = new Properties();
        String oldChainIps = null;
        try {
            props = new Properties();
            props.load(fin);
            oldChainIps = props.getProperty("host");
            if (oldChainIps.equals(chainIps)){
                return;
            }
        }finally{
            fin.close();
        }
        FileOutputStream fout = new FileOutputStream(Configuration.getString("app.home")+File.separator+"conf"+File.separator+"priming.properties",true);
        try{
            props.setProperty("host", chainIps);
            props.store(fout, null);
        }finally{
            fout.close();
        }
    }
    /**
     * Before the SAS service starts, the instance is keyed as "main" and remembered for
     * setMainDBMasterId; afterwards the constructing thread's thread-local master id is used.
     */
    private Object getDBMasterId() throws Exception {
        if (!SASDataSource.SAS_SERVICE_STARTED) {
            mainDataSource = this;
            return "main";
        }

        return SASThreadLocal.getDBMasterId();
    }

    private void setDBMasterId(Object dbMasterId) {
        this.dbMasterId = dbMasterId;
    }

    /**
     * Needs an instance created before the service started and a "main" entry; without it the null
     * value makes ConcurrentHashMap.put throw. The same Properties object is moved, so refreshes
     * reach it under the new key.
     */
    public static void setMainDBMasterId(Object dbMasterId) {
        mainDataSource.setDBMasterId(dbMasterId);
        Properties conn_props = dbMasterIdVsConnProperties.remove("main");
        dbMasterIdVsConnProperties.put(dbMasterId, conn_props);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Reads the volatile field on each call, so connections come from the newest master's pool
        // once a switch completes.
        return this.dataSource.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password)
            throws SQLException {
        return null;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }
}
