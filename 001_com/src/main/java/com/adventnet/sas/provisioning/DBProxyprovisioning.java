/*
 * Installs ProxySQL over SSH on the MySQL nodes of a database cluster identified by its cluster
 * IP, and records the proxy in the persistence layer. Every entry point starts the same way: it
 * maps the cluster IP to a cluster id and a virtual node id, then reads the master, slave and
 * secondary slave IPs. The provision path refuses a cluster that already has a proxy, installs on
 * every node, and only then writes the DBProxy and grid service rows. The reprovision paths
 * require an existing proxy and reinstall only on slave nodes. While they do so, they comment out
 * the node's PROXYSQL monitor line and restore it afterwards.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridResource;
import com.adventnet.sas.util.DBUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBProxyprovisioning {

    private static final Logger LOGGER = Logger.getLogger(DBProxyprovisioning.class.getName());
    /**
     * Written as PORT_NO into the DBProxy row; it starts from the standard ProxySQL port constant
     * and nothing here reassigns it.
     */
    private static int port = Configuration.VALUE_STANDARD_PROXYSQL_PORT;
    /**
     * These six values are read once when the class loads. The four connection limits fall back to
     * 1024, 5000, 500 and 100 when unset, and all six are passed to the install command as
     * positional arguments.
     */
    private static final String PROXYSQL_ADMIN_USERNAME = com.zoho.conf.Configuration.getString("com.adventnet.sas.provisioning.db.proxy.user");
    private static final String PROXYSQL_ADMIN_PASSWORD = com.zoho.conf.Configuration.getString("com.adventnet.sas.provisioning.db.proxy.pass");
    private static final String PROXYSQL_MAX_SERVER_CONNECTIONS = com.zoho.conf.Configuration.getString("com.adventnet.sas.provisioning.db.proxy.maxServerConnections", "1024");
    private static final String PROXYSQL_MAX_CLIENT_CONNECTIONS = com.zoho.conf.Configuration.getString("com.adventnet.sas.provisioning.db.proxy.maxClientConnections", "5000");
    private static final String PROXYSQL_ROOT_USER_MAX_CLIENT_CONNECTIONS = com.zoho.conf.Configuration.getString("com.adventnet.sas.provisioning.db.proxy.rootUserMaxClientConnections", "500");
    private static final String PROXYSQL_ROOT_USER_MAX_SERVER_CONNECTIONS = com.zoho.conf.Configuration.getString("com.adventnet.sas.provisioning.db.proxy.rootUserMaxServerConnections", "100");
    
    /**
     * Keys that QueryProvider turns into SQL with one parameter; the two ClusterMonitor keys are
     * shared with the cluster monitor and reused here for node lookups.
     */
    private static final String GET_CLUSTER_DETAILS = "com.adventnet.sas.provisioning.DBProxyprovisioning.getClusterDetails";
    private static final String GET_VIRTUAL_NODE_ID = "com.adventnet.sas.provisioning.DBProxyprovisioning.getVirtualNodeId";
    private static final String GET_DATA_FOR_CLUSTER_MONITOR = "com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor";
    private static final String GET_SEC_SLAVE_FOR_CLUSTER_MONITOR = "com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor";
    private static final String GET_PROXYSQL_ID = "com.adventnet.sas.provisioning.DBProxyprovisioning.getProxysqlId";

    /**
     * Prefixes the first "checkAndInvoke PROXYSQL" on each line of combomon with '#'; running it
     * twice on the same line gives "##checkAndInvoke PROXYSQL", because the pattern still matches
     * after the hash.
     */
    private static final String PROXYSQLMON_DISABLE_CMD = "sed -i 's/checkAndInvoke PROXYSQL/#checkAndInvoke PROXYSQL/' /home/sas/fos/combomon";
    /**
     * '#*' strips any number of leading hashes, so "##checkAndInvoke PROXYSQL" and
     * "#checkAndInvoke PROXYSQL" both become "checkAndInvoke PROXYSQL", and an already enabled
     * line stays unchanged.
     */
    private static final String PROXYSQLMON_ENABLE_CMD = "sed -i 's/#*checkAndInvoke PROXYSQL/checkAndInvoke PROXYSQL/' /home/sas/fos/combomon";
    
    /**
     * Installs on the master, the slave and every secondary slave, then persists the proxy service
     * in one update; if any node install throws, the remaining nodes are skipped and no rows are
     * written.
     */
    public static void provision(final String clusterIp) throws Exception {
        LOGGER.info("provision proxysql called ...");
        Map<String, String> upMap = new HashMap();

        // Only the first row is used; column 2 is parsed as the cluster id, and new Long throws
        // NumberFormatException when that text is not numeric.
        List<List<String>> accountDetails = getAccountDetails(clusterIp);
        if (accountDetails.isEmpty()) {
            throw new Exception("Unable to find the username and password");
        }
        Long clusterId = new Long(accountDetails.get(0).get(2));

        // A cluster counts as provisioned when the GET_PROXYSQL_ID query returns any row, so a
        // second call fails here before touching any node.
        if (isProxyAlreadyProvisioned(clusterId)) {
            LOGGER.info("proxysql already provisioned");
            throw new Exception("proxysql already provisioned");
        }

        Long gvnID = getGvnID(clusterIp);

        // Each row holds six columns; this method reads columns 1 to 5 of the first row (public,
        // master and slave IPs, then two ids) and ignores the rest.
        List<List<String>> clusterIdList = getClusterDetails(gvnID);
        if (clusterIdList.isEmpty()) {
            throw new Exception("No such cluster");
        }

        String publicIP = clusterIdList.get(0).get(1);
        String masterIP = clusterIdList.get(0).get(2);
        String slaveIP = clusterIdList.get(0).get(3);
        Long clusterdID = new Long(clusterIdList.get(0).get(4));
        Long moduleID = new Long(clusterIdList.get(0).get(5));

        List<String> secSlaves = getSecondarySlavesOfCluster(gvnID);

        // Install order is master, slave, then secondary slaves in query order; a cluster without
        // secondary slaves still yields two nodes.
        List<String> allNodes = new ArrayList();
        allNodes.add(masterIP);
        allNodes.add(slaveIP);
        allNodes.addAll(secSlaves);

        LOGGER.info("master Ip is " + masterIP);
        if (accountDetails.isEmpty()) {
            throw new Exception("Unable to find the username and password");
        }
        // Unlike the reprovision paths, the application user and password here come from
        // SASInitializer properties rather than from the account details row.
        String userName = SASInitializer.getProp("username");
        String password = SASInitializer.getProp("password");
        String rootPassword = SASSshUtil.getMysqlRootPassword();
        // Keys are MySQL user names, so a duplicate name overwrites the earlier entry; if the
        // application user were "root", its password would replace the root password in the map.
        upMap.put("root", rootPassword);
        upMap.put(userName, password);
        upMap.put(Configuration.get("mysql-readonly-username"), Configuration.decryptAndGet("mysql-readonly-password"));

        for (String node : allNodes) {
            provisionInNode(node, upMap);
        }

        // Persistence starts only after every node install has returned, so a failed install
        // leaves no DBProxy row and a later retry passes the provisioned check.
        Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
        DataObject dObj = pers.constructDataObject();
        // The returned service id links everything written below: PROXY_ID in DBProxy and
        // SERVICEID in each GridClusterServices row.
        Object serviceId = Cluster.appendGridService(dObj, GridNode.getAccountID(clusterIp, "sas"), "PROXYSQL");

        Row r = new Row("DBProxy");
        r.set("PROXY_ID", serviceId);
        r.set("DBCLUSTER_ID", clusterId);
        r.set("PORT_NO", port);

        // The admin password is stored encrypted, while the user name is stored as it is.
        if (isSafeString(PROXYSQL_ADMIN_USERNAME) && isSafeString(PROXYSQL_ADMIN_PASSWORD)) {

            r.set("ADMIN_USERNAME", PROXYSQL_ADMIN_USERNAME);
            r.set("ADMIN_PASSWORD", Configuration.encrypt(PROXYSQL_ADMIN_PASSWORD));
            dObj.addRow(r);
            // Master and slave service rows are built by Cluster with their Type, while secondary
            // slave rows are assembled inline below.
            Cluster.appendGridClusterService(dObj, serviceId, Type.MASTER, GridNode.getIDOfNode(masterIP));
            Cluster.appendGridClusterService(dObj, serviceId, Type.SLAVE, GridNode.getIDOfNode(slaveIP));

            for (int k = 0; k < secSlaves.size(); k++) {
                // Each secondary slave gets its own resource id, which becomes the
                // CLUSTERSERVICEID of its row.
                Object clusterServiceID = GridResource.addGridResourceRow(dObj);
                Row row = new Row("GridClusterServices");
                row.set("CLUSTERSERVICEID", clusterServiceID);
                row.set("SERVICEID", serviceId);
                // TYPE 0 is the value given to every secondary slave row.
                row.set("TYPE", new Integer(0));
                row.set("NODEID", GridNode.getIDOfNode(secSlaves.get(k)));
                dObj.addRow(row);
            }

            // A single update writes the service, the DBProxy row and all cluster service rows
            // together.
            pers.update(dObj);
            LOGGER.info("Proxysql provisioned successfully");
            return;
        } else {
            throw new Exception("Unable to provision node since proxysql user name / password isn't configured");
        }
    }

    /**
     * Reinstalls ProxySQL on the slave and the secondary slaves but not the master, and only when
     * the cluster already has a proxy row; credentials come from columns 0 and 1 of the account
     * details row.
     */
    public static void reprovisionInSlaveNodes(final String clusterIp) throws Exception{
        Long gvnID = getGvnID(clusterIp);

        List<List<String>> clusterIdList = getClusterDetails(gvnID);
        if (clusterIdList.isEmpty()) {
            throw new Exception("No such cluster");
        }

        List<List<String>> accountDetails = getAccountDetails(clusterIp);
        if (accountDetails.isEmpty()) {
            throw new Exception("Unable to find the username and password");
        }
        Long clusterId = new Long(accountDetails.get(0).get(2));
        if (!isProxyAlreadyProvisioned(clusterId)) {
            String excpMsg = "Unable to reprovision; ProxySQL not provisioned in the cluster " + clusterIp + "before";
            throw new Exception(excpMsg);
        }
        
        String slaveIP = clusterIdList.get(0).get(3);
        List<String> secSlaves = getSecondarySlavesOfCluster(gvnID);
        List<String> slaveNodes = new ArrayList();
        slaveNodes.add(slaveIP);
        slaveNodes.addAll(secSlaves);

        String userName = accountDetails.get(0).get(0);
        String password = accountDetails.get(0).get(1);
        String rootPassword = SASSshUtil.getMysqlRootPassword();

        Map<String, String> upMap = new HashMap();
        upMap.put("root", rootPassword);
        upMap.put(userName, password);
        upMap.put(Configuration.get("mysql-readonly-username"), Configuration.decryptAndGet("mysql-readonly-password"));
        
        // Nodes are handled one after another; an exception stops the loop, but the node that
        // failed still gets its monitor re-enabled by the finally block.
        for (String node : slaveNodes) {
            reprovisionWithMonitorPaused(node, upMap);
        }
        LOGGER.log(Level.INFO, "ProxySQL re-provisioned in slave nodes {0}", slaveNodes.toString());
    }
    
    /**
     * Same checks as the all-slaves variant, plus a membership test, so only one slave node is
     * reinstalled and the master is never a valid target.
     */
    public static void reprovisionInSlaveNode(final String clusterIp, final String nodeIp) throws Exception{
        Long gvnID = getGvnID(clusterIp);

        List<List<String>> clusterIdList = getClusterDetails(gvnID);
        if (clusterIdList.isEmpty()) {
            throw new Exception("No such cluster");
        }

        List<List<String>> accountDetails = getAccountDetails(clusterIp);
        if (accountDetails.isEmpty()) {
            throw new Exception("Unable to find the username and password");
        }
        Long clusterId = new Long(accountDetails.get(0).get(2));
        if (!isProxyAlreadyProvisioned(clusterId)) {
            String excpMsg = "Unable to reprovision; ProxySQL not provisioned in the cluster " + clusterIp + "before";
            throw new Exception(excpMsg);
        }
        
        ArrayList<String> slaveNodes = new ArrayList();
        String slaveIP = clusterIdList.get(0).get(3);
        slaveNodes.add(slaveIP);
        List<String> secSlaves = getSecondarySlavesOfCluster(gvnID);
        slaveNodes.addAll(secSlaves);
        
        if(!slaveNodes.contains(nodeIp)) {
            String excpMsg = "Node " + nodeIp + " does not belong to the cluster " + clusterIp;
            throw new Exception(excpMsg);
        }

        String userName = accountDetails.get(0).get(0);
        String password = accountDetails.get(0).get(1);
        String rootPassword = SASSshUtil.getMysqlRootPassword();

        Map<String, String> upMap = new HashMap();
        upMap.put("root", rootPassword);
        upMap.put(userName, password);
        upMap.put(Configuration.get("mysql-readonly-username"), Configuration.decryptAndGet("mysql-readonly-password"));
        
        
        reprovisionWithMonitorPaused(nodeIp, upMap);
        LOGGER.log(Level.INFO, "ProxySQL re-provisioned in node {0}", nodeIp);
    }

    /** Provisions the node with its ProxySQL monitor disabled, and enables the monitor again even when provisioning fails. */
    private static void reprovisionWithMonitorPaused(String nodeIp, Map<String, String> upMap) throws Exception {
        // Disabling happens before the try, so if this SSH call fails, nothing is installed and no
        // re-enable is attempted; 300000 ms is a five-minute timeout.
        SASSshUtil.execute(nodeIp, PROXYSQLMON_DISABLE_CMD, 300000);
        LOGGER.log(Level.INFO, "ProxySQL monitor disabled ..."); 
        try {
            // The five-second pause runs inside the try, so if the thread is interrupted,
            // InterruptedException still passes through the finally block and the monitor line is
            // restored.
            Thread.sleep(5000l);
            provisionInNode(nodeIp, upMap);
        } finally {
            // Runs whether or not the install threw, which keeps the monitor line from staying
            // commented out after a failure.
            SASSshUtil.execute(nodeIp, PROXYSQLMON_ENABLE_CMD, 300000);
            LOGGER.log(Level.INFO, "ProxySQL monitor enabled ...");
        }
    }
    
    /**
     * Builds one shell command from the configured "install-proxysql" base and runs it on the
     * node; the public methods above all funnel into this call.
     */
    public static void provisionInNode(final String nodeIp, Map<String, String> upMap) throws Exception {

        String installProxyCmd = Configuration.get("install-proxysql");

        if (isSafeString(PROXYSQL_ADMIN_USERNAME) && isSafeString(PROXYSQL_ADMIN_PASSWORD)) {
            // Argument order matters: max server connections, max client connections, admin user,
            // admin password, root max client, root max server; with the defaults this appends
            // "1024 5000 <user> <pass> 500 100".
            installProxyCmd += (" " + PROXYSQL_MAX_SERVER_CONNECTIONS + " " + PROXYSQL_MAX_CLIENT_CONNECTIONS + " " + PROXYSQL_ADMIN_USERNAME + " " + PROXYSQL_ADMIN_PASSWORD + " " + PROXYSQL_ROOT_USER_MAX_CLIENT_CONNECTIONS + " " + PROXYSQL_ROOT_USER_MAX_SERVER_CONNECTIONS + " ");
            // Each user/password pair follows the limits; only the password is single-quoted, and
            // the pairs appear in HashMap iteration order, not insertion order.
            for (Map.Entry<String, String> entry : upMap.entrySet()) {
                installProxyCmd += (entry.getKey() + " " + GridUtil.encloseInSingleQuotes(entry.getValue()) + " ");
            }
            // Removes the trailing space left by the last appended pair.
            installProxyCmd = installProxyCmd.trim();
            SASSshUtil.execute(nodeIp, installProxyCmd, 300000);
        } else {
            throw new Exception("Unable to provision node since proxysql user name / password isn't configured");
        }
    }
   
    /**
     * Returns one column per row, the IP of each secondary slave for the given virtual node id.
     */
    private static List<String> getSecondarySlavesOfCluster(final Long gvnID) throws Exception {
        String sql = QueryProvider.get(GET_SEC_SLAVE_FOR_CLUSTER_MONITOR, gvnID);
        return DBUtil.getResults(sql, 1);
    }
    
    /**
     * Six columns are requested per row; the callers above read columns 1 to 5 of the first row
     * only.
     */
    private static List<List<String>> getClusterDetails(final Long gvnID) throws Exception {
        String sql = QueryProvider.get(GET_DATA_FOR_CLUSTER_MONITOR, gvnID);
        return DBUtil.getResultAsList(sql, 6);
    }

    /**
     * Returns the single long value the query yields for the cluster IP; it is used as the virtual
     * node id in both later lookups.
     */
    private static Long getGvnID(final String clusterIp) throws Exception {
        String sqlVID = QueryProvider.get(GET_VIRTUAL_NODE_ID, clusterIp);
        return DBUtil.getResultSetAsLong(sqlVID);
    }

    /**
     * Returned as a raw List of three-column rows, which the callers treat as List<List<String>>:
     * user name, password, cluster id.
     */
    private static List getAccountDetails(final String clusterIp) throws Exception {
        String query = QueryProvider.get(GET_CLUSTER_DETAILS, clusterIp);
        return DBUtil.getResultAsList(query, 3);
    }
    
    /**
     * True when the lookup returns at least one row for the database cluster id.
     */
    private static boolean isProxyAlreadyProvisioned(final Long dbClusterId) throws Exception {
        String sql = QueryProvider.get(GET_PROXYSQL_ID, dbClusterId);
        return DBUtil.hasResult(sql);
    }

    /**
     * Only null and "" count as unset, so a value of spaces passes this check.
     */
    static boolean isSafeString(String s) {
        if (s != null && !s.isEmpty()) {
            return true;
        }
        return false;
    }

}
