/*
 * Monitors one replicated database cluster, meaning the master, slave and ordered secondary slaves
 * behind a public IP, and starts failure handling when one of them dies. The constructor loads the
 * cluster's type list, its secondary slaves and its row of IPs and statuses. monitorCluster is the
 * entry point: it takes a per-cluster lock through a heal-status update, checks for split brain,
 * then checks the master, the slave and each secondary slave in order, and hands the first failure
 * to Deployer through handleFailure. Node health is judged by remote commands run through isAlive,
 * which retries unreachable hosts. After a pass, changeOperationalStatus can mark failed nodes up
 * again.
 */
package com.adventnet.sas.provisioning.cluster;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.audit.AuditLocal;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.ReplacementPreference;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.rexec.ServerNotReachableException;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridResource;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.signup.ImportExportUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.cp.NoCIPConnectionCreator;
import com.zoho.sas.clustermigration.ClusterMigrationUtil;
import com.zoho.sas.ssh.SASSshUtil;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClusterMonitor {
    private Long gvnID;
    private Long clusterID;
    private String slaveIP;
    private String masterIP;
    private String publicIP;

    /**
     * Loaded from column 5 of the cluster data row; with operStatus (column 6) it must be nonzero
     * for monitorCluster to check any node.
     */
    private long adminStatus ;
    private long operStatus ;

    /**
     * First-column values of the type query; code only tests whether it contains "MYSQL" or
     * "POSTGRES".
     */
    private List type;

    /**
     * Ordered chain after the slave: entry 0 is paired with slaveIP and entry k with entry k-1
     * when a failure is handed off. The constructor replaces this initial list with query results.
     */
    private List secSlaves = new ArrayList();
    /**
     * True when the provisioning setting db-management equals "external"; monitorCluster then
     * returns false before taking the lock.
     */
    private boolean disableCMSCheck ;

    private static final Logger LOGGER = Logger.getLogger(ClusterMonitor.class.getName());

    /**
     * Read once when the class loads, default true. When set, the master and takeover checks run
     * SSH commands against the public IP; otherwise they test JDBC writability. POSTGRES clusters
     * always take the SSH path, see useClusterIp().
     */
    private static boolean useClusterIp = Configuration.getBoolean("sas.useclusterip", "true");
    /**
     * Value written back to ClusterMonitoringStatus.STATUS when monitorCluster releases its lock,
     * and the value new rows start with.
     */
    public static final int RESET_CMS_HEAL_STATUS = 1;
    /**
     * Passed with the cluster ID and HEAL_INITIATED to the UpdateHealStatus query; a positive row
     * count means this monitor holds the lock.
     */
    public static final int CMS_INITIATED = 2;
    public static final int HEAL_INITIATED = 3;

    /** The ClusterMonitoringStatus row of a new cluster (DB or Redis), whose STATUS the monitor takes as its per-cluster lock. */
    public static com.adventnet.persistence.Row newMonitoringStatusRow(Object virtualNodeID) {
        com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("ClusterMonitoringStatus");
        row.set("VIRTUALNODEID", virtualNodeID);
        // New clusters start in the same state the lock release writes, so the first monitor run
        // can take the lock.
        row.set("STATUS", RESET_CMS_HEAL_STATUS);
        return row;
    }
    /**
     * Set to true on each path where monitorCluster returns without checking any node: external DB
     * management, lock not taken, or a zero admin or operational status.
     */
    boolean isMonitoringSkipped = false;

    /**
     * Loads state through three queries keyed by the cluster ID. init throws when the data query
     * returns no row, so a monitor is never built for an unknown cluster. Type and secondary-slave
     * lists take the first column of their queries.
     */
    public ClusterMonitor(Long gvnID) throws Exception {
        this.gvnID = gvnID;
        String sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetTypeForClusterMonitor", gvnID);
        this.type = DBUtil.getResults(sql,1);
        sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor", gvnID);
        this.secSlaves = DBUtil.getResults(sql, 1);
        sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor", gvnID);
        init(sql);
        this.disableCMSCheck = false;
        String dbManagement = com.adventnet.sas.provisioning.Configuration.get("db-management");
        if(dbManagement != null && dbManagement.equals("external")){
            disableCMSCheck = true;
        }
    }

    /**
     * Fills the IDs, IPs and statuses from the first row only, in column order cluster ID, public
     * IP, master, slave, admin status, operational status. Any further rows are ignored.
     */
    private void init(String sql) throws Exception {
        Connection connection = RelationalAPI.getInstance().getConnection();

        Statement stmt = null;
        ResultSet resultSet = null;

        try {
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(sql);
        
            if(resultSet.next()) {
                // The ID arrives as a string; a null or non-numeric value throws
                // NumberFormatException from the constructor.
                this.clusterID = new Long(resultSet.getString(1));
                this.publicIP = resultSet.getString(2);
                this.masterIP = resultSet.getString(3);
                this.slaveIP = resultSet.getString(4);
                adminStatus = resultSet.getLong(5);
                operStatus = resultSet.getLong(6);
            }
            else {
                throw new Exception("Empty result for query: com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor");
            }
        } finally {
            // Close the resources in the reverse order they were opened
            DBUtil.safeClose(resultSet, stmt, connection);
        }
    }

    public String getMasterIP() {
        return this.masterIP;
    }

    public String getSlaveIP() {
        return this.slaveIP;
    }

    public String getPublicIP() {
        return this.publicIP;
    }

    public List<String> getType() {
        return this.type;
    }

    public List getSecSlaves() {
        return this.secSlaves;
    }

    public void setSecSlaves(List secSlaves) {
        this.secSlaves = secSlaves;
    }

    /**
     * Marks every grid service of the given node as not operational (0) and audits a cluster
     * failure. Only the master IP is audited as the master component; the slave and any secondary
     * slave are audited as the slave component.
     */
    public void updateStatus(String ip, String lookupName) throws Exception{
        boolean isMaster = ip.equals(masterIP);
        Long[] grList = getClusterServiceIdList(ip);

        GridResource.setStatus(grList, "OPERATIONALSTATUS", 0, lookupName);
        AuditLocal audit = APIFactory.getAuditLocal();
        String typeStr = Type.getTypeForAudit(type);
        String component =  isMaster ? Type.getMaster(typeStr) : Type.getSlave(typeStr);
        audit.auditClusterFailure(publicIP, masterIP, slaveIP, ip, component);
    }

    /**
     * Operational state is read before updateStatus clears it, so ABORT_SLAVE_DATASOURCE is
     * propagated only when the node still had an operational service before this call. A second
     * call for the same node does not propagate again.
     */
    public void updateAndTriggerPropagator(String ip, String lookupName) throws Exception{
        Long[] grList = getClusterServiceIdList(ip);
        boolean hasOperational = GridResource.hasOperationalIds(grList);
        LOGGER.info("Is operational check result ip: " + ip + "; is operational : "+hasOperational);
        updateStatus(ip, lookupName);
        if(hasOperational) {
            LOGGER.info("ABORT_SLAVE_DATASOURCE Propagation for gVid :"+clusterID);
            Propagator.propagate(this.clusterID, Propagator.PropagationType.ABORT_SLAVE_DATASOURCE);
        }
    }

    /**
     * Chooses the service type from the node's role. The master IP gives Type.MASTER and the slave
     * IP gives Type.SLAVE. Any other IP, such as a secondary slave, gives 0. The result is the
     * cluster service IDs of that type on that grid node.
     */
    public Long[] getClusterServiceIdList(String ip) throws Exception{
        boolean isMaster = ip.equals(masterIP);
        boolean isSlave = ip.equals(slaveIP);
        Integer gcsType = isMaster ? Type.MASTER : Type.SLAVE;
        if(!isMaster && !isSlave) {
            gcsType = new Integer(0);
        }
        return Cluster.getClusterServiceIDs(clusterID, gcsType, GridNode.getIDOfNode(ip));
    }

    /**
     * Called after a failure is handed off, so the failed IP no longer carries a replace-with
     * preference.
     */
    private void removeClusterPreference(String failedIP) throws Exception {
        ReplacementPreference.setReplaceWithToNull(failedIP);
    }
    
    /**
     * Finds which host the master grid's master is. For MYSQL it looks up the DB cluster ID from
     * the public IP, points this thread at that cluster's admin database, and reads Master_Host
     * from the replication status. For POSTGRES it reads it over SSH. For any other type it
     * returns null.
     */
    private String getMGMaster()throws Exception {
        String mgMaster = null;
        if(type.contains("MYSQL")) {
            Long dbcid = Long.valueOf(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.DestinationClusterIdForAddDBImpExpDetails", publicIP), 1));
            LOGGER.info("DBCluster ID is " + dbcid);
            Object tl  = SASThreadLocal.getThreadLocal(); 
            try {
                LOGGER.info("Going to switch the threadlocal to the Cluster with ClusterID " + dbcid );
                // The previous thread-local is restored in the finally block, so queries run later
                // on this thread use the original database even if reading the replication status
                // throws.
                SASThreadLocal.setToAdminDatabase(dbcid); 
                mgMaster = DBUtil.getReplicationStatus("MYSQL").get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Master_Host.name);
            } finally {
                SASThreadLocal.setThreadLocal(tl);
            }
            if(mgMaster == null || mgMaster.equals("")) {
                throw new Exception("Not able to fetch MG_MasterIP from " + publicIP);
            }
        } else if(type.contains("POSTGRES")) {
            LOGGER.info("For Postgres, fetching MasterGrid's Master from recovery.conf");
            // Takes the last primary_conninfo line, squeezes spaces, keeps the third field and the
            // text after its "=". For example, "primary_conninfo = host=dbhost port=5432" gives
            // "dbhost".
            String getMGMasterCmd="grep \"primary_conninfo =\" /home/sas/postgres/data/recovery.conf | tail -n 1 | tr -s \" \" | cut -d\" \" -f3 | cut -d\"=\" -f2  | tr -d \"[:cntrl:]\"";
            // When isCompatibleSasProvisioning(3) holds, the configured "PROV-CMD getMasterIP"
            // command replaces the grep pipeline.
            if(SiteReplicationUtil.isCompatibleSasProvisioning(3)){
                getMGMasterCmd = com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD getMasterIP");
            }
            mgMaster = SASSshUtil.execute(this.publicIP, "sas", com.adventnet.sas.provisioning.Configuration.nodePassword(),getMGMasterCmd);
            mgMaster = mgMaster.trim();
            if(mgMaster.equals("")) {
                throw new Exception("Not able to fetch the MgMasterIP from recovery.conf");
            }
        }
        return mgMaster;
    }

    /**
     * Returns true only after a pass that found no dead node, or when split brain was found. It
     * returns false when monitoring is skipped or after a failure has been handed off. Exceptions
     * propagate to the caller, and the finally block still releases the lock.
     */
    public boolean monitorCluster() throws Exception {
        String logInfo = "PublicIP:" + publicIP + " Master:" + masterIP +
            " Slave:" + slaveIP;
        for(int t=0;t<secSlaves.size();t++) {
            logInfo += " Sec Slave:" + (String)secSlaves.get(t);
        }

        // Read before the lock is taken; the DR check below may switch it to false for this run
        // only.
        boolean isSlaveGrid = SiteReplicationUtil.isSlaveGrid();

        if (adminStatus != 0L && operStatus != 0L) {
            if(disableCMSCheck){
                LOGGER.info("Ignoring monitorCluster " + "PublicIP:" + publicIP + " Master:" + masterIP +
                        " Slave:" + slaveIP + " Reason - DB management is external");
                isMonitoringSkipped = true;
                return false;
            }
            // Stays 0 if updateDB throws, so the finally block never resets a lock this call did
            // not take.
            int rowsModified = 0;
            try{
                rowsModified = ImportExportUtil.updateDB(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.UpdateHealStatus", CMS_INITIATED, clusterID, HEAL_INITIATED),true);
                if(rowsModified <= 0){
                    LOGGER.info("Unable to get lock for executing CMS for cluster with cluster id : " + clusterID);
                    isMonitoringSkipped = true;
                    return false;
                }
                LOGGER.info("Got lock for executing CMS for cluster with id : " + clusterID);
                // When split brain is found, checkForSplitBrain has already brought the admin
                // status down. All node checks are then skipped, and the method goes on to the
                // operational check and returns true.
                boolean noSplitBrain = checkForSplitBrain(publicIP, masterIP, slaveIP);

                if(isSlaveGrid) {
                    // Checking the possibility of DRSlaveDB and DRMasterDB being tied Together
                    // In that case, masterIP Should be Master and SlaveIP should be Slave.
                    
                    boolean  doesMainClusterSplitted = SiteReplicationUtil.doesMainClusterSplitted();
                    boolean  isMainCluster = SiteReplicationUtil.isMainCluster(publicIP);
                    if(doesMainClusterSplitted && isMainCluster) {
                        LOGGER.info("Here in DR Site, Jbossdb & Gridconfigdb are in separate Clusters & the given Cluster is the gridconfigdb(isMainCluster). " +
                                "Will treat the Cluster as MainGrid's Cluster");
                        isSlaveGrid = false;
                    }
                }

                if(noSplitBrain) {
                
                    // In cluster-IP mode, SSH checks of the public IP and fos on the master decide
                    // its health. Otherwise only whether a JDBC connection to the master is
                    // writable decides it.
                    if((useClusterIp() && !isMasterOK(publicIP, masterIP)) || (!useClusterIp() && !isMasterOk(clusterID,masterIP)))
                    {
                        LOGGER.info("Cluster : IP Chain details " + logInfo);
                        LOGGER.info(publicIP + " Master:" +
                                masterIP + " Slave:" + slaveIP +
                                " Master is dead.");
                    // The SSH variant of hasSlaveTakenOver never returns false: if the public-IP
                    // check fails on the slave, it audits and rethrows. In cluster-IP mode, a
                    // slave that has not taken over therefore ends this run with an exception, and
                    // the lock is still released.
                    if(( useClusterIp() && hasSlaveTakenOver(publicIP, masterIP, slaveIP)) || (!useClusterIp() && hasSlaveTakenOver(clusterID, slaveIP)))
                    {
                         LOGGER.info(publicIP + " Master:" +
                                    masterIP + " Slave:" + slaveIP +
                                    " Slave has taken over.. replacing master");
                         // The old master is marked not operational before any DR handling. Its
                         // failure is then passed with the slave as the peer.
                         updateAndTriggerPropagator(masterIP, "Persistence-NT");
                         if(isSlaveGrid) {
                              // Reads column 4 of this cluster's ReplicationState row as an error
                              // code. When it is 4, an audit message is written and an exception
                              // stops the run before any takeover handling.
                              int errorcode =   Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.provisioning.sitereplication.SiteReplicationBean.ReplicationState") + " where VIRTUALNODEID = " + this.clusterID, 4));
                              if(errorcode == 4) {
                                  String auditmsg = "Cannot handle SlaveGrid's Master failure because of previous error . " +
                                  "Manual Intervention is needed.";
                                  APIFactory.getAuditLocal().audit(auditmsg,this.publicIP);
                                  throw new Exception(auditmsg);
                              }
                              String masterGridMasterIP = SiteReplicationUtil.getMgMasterIPThroughProxy(publicIP);
                              LOGGER.info("Master grid master ip fetched through proxy " + masterGridMasterIP);
                              APIFactory.getSiteReplicationRemote().updateGridMonStatus(this.clusterID,SiteReplicationUtil.DOWN,SiteReplicationUtil.MASTER_DOWN_AND_SLAVE_HAS_TAKEN_OVER , this.publicIP);
                              try {
                                  // On ExecutionException the grid monitor status is set to DOWN
                                  // with error 4 and the exception is rethrown, so handleFailure
                                  // below is not reached for this run.
                                  APIFactory.getSiteReplicationRemote().handleErrorCondition(this.slaveIP, masterGridMasterIP, this.clusterID,SiteReplicationUtil.MASTER_DOWN_AND_SLAVE_HAS_TAKEN_OVER,type);
                                  SiteReplicationUtil.updateDRMasterIPInMG(this.publicIP,this.slaveIP);
                              }
                              catch (ExecutionException excep) {
                                  APIFactory.getSiteReplicationRemote().updateGridMonStatus(this.clusterID,SiteReplicationUtil.DOWN,4 , publicIP);
                                  throw excep;
                              }
                         }
                         // The failed IP is the old master and the peer is the slave that took
                         // over.
                         handleFailure(clusterID, publicIP, masterIP, slaveIP, slaveIP, masterIP, Type.MASTER,secSlaves);

                         // remove the replaceWithIP corresponding to masterIP
                         removeClusterPreference(masterIP);
                     }
                     else {
                         // 1. In case of Non-CIP, the slave could have not taken over
                         //    master, Instead, the slavedb replication might have stopped.
                         //
                         // 2. The Slave in the Slave Grid Cluster could have not Taken over, in that
                         //    case, There is no use in going for DB replication check.
                         if(isSlaveGrid) {
                             // Only on a slave grid is the master marked down and the state
                             // recorded as MASTER_DOWN_AND_SLAVE_IS_TAKING_OVER. Either way the
                             // run returns false, and a later run checks the master again.
                             updateStatus(masterIP,"Persistence-NT");
                             APIFactory.getSiteReplicationRemote().updateGridMonStatus(this.clusterID,SiteReplicationUtil.DOWN,SiteReplicationUtil.MASTER_DOWN_AND_SLAVE_IS_TAKING_OVER , this.publicIP);
                         }
                     }
                     return false;
                }
                else {
                    if(isSlaveGrid) {
                        // This Part takes care of the Condition where Slave Grid Monitor dies...
                        // such a cond is bad...
                        // As a consequence, the Other Clusters in the Slave's Site will stop monitoring
                        // because it wont be able to update the DrMasterIP in gridconfigdb ...
                        if(!isGridMonRunning(this.publicIP)) {
                            LOGGER.info("Grid Monitoring : " + this.publicIP + " replication stopped");
                            APIFactory.getSiteReplicationRemote().updateGridMonStatus(this.clusterID,SiteReplicationUtil.DOWN,SiteReplicationUtil.DONT_UPDATE_ERROR,this.publicIP);
                            String query =  QueryProvider.get("com.adventnet.sas.provisioning.sitereplication.SiteReplicationBean.ReplicationState") + " where VIRTUALNODEID=" +this.clusterID;
                            // Reads the first ReplicationState row of this cluster; index 2 is
                            // taken as status and index 3 as error code.
                            List<List> SiteReplicationState = DBUtil.getResultAsList(query, 4);
                            String mgMasterIP = getMGMaster();
                            LOGGER.info("MasterGrid Master IP is " + mgMasterIP);
                            int status = Integer.parseInt(SiteReplicationState.get(0).get(2).toString());
                            int errorcode = Integer.parseInt(SiteReplicationState.get(0).get(3).toString());
                            // Only DOWN with NOT_CONFIGURED leads to a check against the master
                            // grid's cluster. DOWN with MANUAL_INTERVENTION_NEEDED is only logged,
                            // and other combinations do nothing here.
                            if(status == SiteReplicationUtil.DOWN && errorcode == SiteReplicationUtil.NOT_CONFIGURED) {
                                LOGGER.info("DR's Master is working fine, but GridMon quitted. Have to verify with Master Grid's Master.");
                                SiteReplicationUtil.checkWithMGClusterAndHandleFailure(publicIP,mgMasterIP,clusterID,type);
                            } else if (status == SiteReplicationUtil.DOWN && errorcode == SiteReplicationUtil.MANUAL_INTERVENTION_NEEDED) {
                                LOGGER.info("Manual intervention is needed to handle the GridMon failure...");
                            }
                        }
                        else {
                            // A running grid monitor resets the recorded state to UP with
                            // NOT_CONFIGURED.
                            APIFactory.getSiteReplicationRemote().updateGridMonStatus(this.clusterID,SiteReplicationUtil.UP, SiteReplicationUtil.NOT_CONFIGURED, this.publicIP);
                        }
                    }
                
                    // _isSlaveOK passes the chain to isAlive, so if the slave stays unreachable,
                    // TopologyPopulator.isNodeOk makes the final decision.
                    if(!_isSlaveOK(slaveIP)) {
                        LOGGER.info("Cluster : IP Chain details " + logInfo);
                        updateAndTriggerPropagator(slaveIP, "Persistence-NT");
                        LOGGER.info(publicIP + " Master:" +
                                masterIP + " Slave:" + slaveIP +
                                " Slave is dead.");
                        handleFailure(clusterID, publicIP, masterIP, slaveIP, masterIP, slaveIP, Type.SLAVE,secSlaves);
                        removeClusterPreference(slaveIP);
                        return false;
                    }
                
                    // Checks secondary slaves in chain order and handles only the first dead one
                    // per run. Its peer is the node before it: the slave for entry 0, otherwise
                    // entry k-1. For example, with secondaries [a, b] and b dead, the peer is a.
                    // Only entry 0 goes through the propagation check; later entries are just
                    // marked not operational.
                    for(int k=0;k<secSlaves.size();k++) {
                        String secslIp = (String)secSlaves.get(k);
                        if(!_isSlaveOK(secslIp)) {

                            LOGGER.info("Cluster : IP Chain details " + logInfo);
                            if(k==0) {
                                updateAndTriggerPropagator(secslIp, "Persistence-NT");
                                LOGGER.info(publicIP + " Master:" +
                                        masterIP + " Slave:" + slaveIP + " Sec Slave:" +
                                        secslIp + " Sec Slave is dead.");
                                handleFailure(clusterID, publicIP, masterIP, slaveIP, slaveIP, secslIp, Type.SECONDARY_SLAVE, secSlaves);
                            }
                            else {
                                updateStatus(secslIp, "Persistence-NT");
                                LOGGER.info(publicIP + " Master:" +
                                        masterIP + " Slave:" + slaveIP + " Sec Slave:" +
                                        secslIp + " Sec Slave is dead.");
                                String prvSlaveIp = (String)secSlaves.get(k-1);
                                handleFailure(clusterID, publicIP, masterIP, slaveIP, prvSlaveIp, secslIp, Type.SECONDARY_SLAVE, secSlaves);
                            }
                            removeClusterPreference(secslIp);
                            return false;
                        }
                    }
                }
                }

                // Setting defaults to true; reached only after a full pass or after split brain is
                // found.
                if (com.adventnet.sas.provisioning.Configuration.getBoolean("cms-operational-check", true)) {
                    changeOperationalStatus();
                }
                return true;
            }finally{
                // Releases the lock only when this call took it, by writing RESET_CMS_HEAL_STATUS
                // back.
                if(rowsModified > 0) {
                    ImportExportUtil.updateDB(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.ResetHealStatus", RESET_CMS_HEAL_STATUS, clusterID), false);
                    LOGGER.info("Reverted the CMS lock status for cluster : " + clusterID);
                }
            }
        }

        // Reached when the admin or operational status is 0; no lock is taken.
        LOGGER.info("Ignoring monitorCluster " + "PublicIP:" + publicIP + " Master:" +
                masterIP + " Slave:" + slaveIP);
        isMonitoringSkipped = true;
        return false;
    }

    /**
     * Marks failed chain nodes up again once they are back in place. If the master is among the
     * failed nodes, only the master is considered and the walk stops. Otherwise the chain master,
     * slave, secondaries is walked from the slave onward. Each failed node is restored only if it
     * replicates from the node before it. The whole walk stops at the first node that cannot be
     * queried or replicates another host.
     */
    private void changeOperationalStatus() throws Exception {
        List failedNodes = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.GetFailedNodeByCIP", this.publicIP), 1);

        // Failed nodes come from the query keyed by the public IP, first column only. If none of
        // them is in this chain, nothing changes.
        boolean failNodeAvailInChain = failedNodes.contains(this.masterIP) || failedNodes.contains(this.slaveIP) || secSlaves.stream().anyMatch(failedNodes::contains);

        // Any type list without "MYSQL" is handled as POSTGRES when asking a node for its
        // replicating host.
        String clusterType = this.type.contains("MYSQL") ? "MYSQL" : "POSTGRES";
        if (failNodeAvailInChain) {
            LOGGER.info("Failed nodes availabe in chain, ");
            if (failedNodes.contains(this.masterIP)) {
                resurrect(this.masterIP);
                return;
            }

            List<String> chain = new ArrayList<>();
            Collections.addAll(chain, new String[]{this.masterIP, this.slaveIP});
            chain.addAll(this.secSlaves);
            // Example: chain [M, S, X] with S and X failed. S is restored only if its replicating
            // host is M, and X is then restored only if its replicating host is S.
            for (int i = 1; i < chain.size(); i++){
                final String node = chain.get(i);
                if (failedNodes.contains(node)){
                    String prevNode = chain.get(i - 1);
                    String currNodeMaster = "";

                    try {
                        currNodeMaster = ClusterMigrationUtil.getReplicatingHost(node, clusterType);
                    } catch (Exception e) {
                        LOGGER.info("Not able to connect DB for  " + node + " so not changing operational status");
                        LOGGER.info(e.toString());
                        return;
                    }

                    if (!prevNode.equals(currNodeMaster)) {
                        LOGGER.info("Sec/Slave "+ prevNode +" is not replicating it's Master "+ node);
                        return;
                    }
                    resurrect(node);
                }
            }
        }
    }

    /**
     * Sets the node's services to operational (1) and audits the change only when the node has at
     * least one service and none is operational yet, so repeated runs do not audit again.
     */
    private void resurrect(String node) throws Exception {
        final Long[] grIds = getClusterServiceIdList(node);
        if (grIds.length != 0 && !GridResource.hasOperationalIds(grIds)){
            LOGGER.info("Updating Operational status for node" + node);
            GridResource.setStatus(grIds, "OPERATIONALSTATUS", 1);
            APIFactory.getAuditLocal().audit("Public IP : " + publicIP +" Node IP : " + node +",Since Node ip is alive, marking the node as UP", node, "NODE STATUS:UP");
        }
    }

    /**
     * Packs the failure into a FailureDetail for Deployer. The peer is the surviving neighbour of
     * the failed node, and nodeType is its role. The cluster ID, public IP and secondary list are
     * taken from the parameters, but the type list is always this monitor's.
     */
    private void handleFailure(Long clusterID, String publicIP, String mainMasterIP,
                 String mainSlaveIP ,String peerIp, String failedIp, Integer nodeType, List secSlaves)throws Exception{
        FailureDetail detail = new FailureDetail(clusterID, publicIP, type);
        detail.masterIP = mainMasterIP;
        detail.slaveIP = mainSlaveIP;
        detail.failedIP = failedIp;
        detail.peerIP = peerIp;
        detail.nodeType = nodeType;
        detail.secondarySlaves = secSlaves;
        Deployer.handleFailure(detail);
    }

    /**
     * JDBC variant used when cluster IP is off: the master counts as healthy only if a connection
     * to it is writable.
     */
    private static boolean isMasterOk(Long clusterId, String masterIp) throws Exception
    {
        boolean writable = isNodeWritable(clusterId,masterIp);
        if(writable)
        {
            LOGGER.info("The master node "+masterIp+" is healthy");
        }
        else
        {
            LOGGER.info("The master node "+masterIp+" is not healthy");;
        }
        return writable;
    }

    /**
     * JDBC variant: the slave has taken over only if a connection to it is writable. Unlike the
     * SSH variant, it returns false instead of throwing.
     */
    private static boolean hasSlaveTakenOver(Long clusterId, String slaveIP) throws Exception
    {
        boolean writable = isNodeWritable(clusterId,slaveIP);
        if(writable)
        {
            LOGGER.info("The slave node "+slaveIP+" has taken over as master");
        }
        else
        {
            LOGGER.info("The slave node "+slaveIP+" has not taken over....");;
        }
        return writable;
    }

    /**
     * An exception from isConnWritable is logged and gives false. An exception while opening the
     * connection is outside the try and reaches the caller. The connection is closed in every case
     * where one was opened.
     */
    private static boolean isNodeWritable(Long clusterID,String masterIP) throws Exception
    {
        Connection conn = TopologyPopulator.getConnection(TopologyPopulator.getConnectionProperties(clusterID, masterIP));
        try
        {
            return NoCIPConnectionCreator.isConnWritable(conn);
        }
        catch(Exception exc)
        {
            LOGGER.log(Level.INFO, "Exception while checking whether connection is writable..",exc);
            return false;
        }
        finally
        {
            if(conn!= null)
            {
                conn.close();
            }
        }
    }
    /**
     * Both SSH checks run on the master even when the first fails, so each failure is audited.
     * When the public IP is still bound but fos is down, the virtual IP is released from the
     * master. The master is healthy only when both checks pass.
     */
    public static boolean isMasterOK(String publicIP, String masterIP) throws Exception {
        String cmd = com.adventnet.sas.provisioning.Configuration.get("public-ip-check") + " " + publicIP;
        // Any public IP containing ':' uses the IPv6 check command.
        if(isIpv6Address(publicIP)) {
          cmd = com.adventnet.sas.provisioning.Configuration.get("public-ip-check-ipv6") + " " + publicIP;
        }

        boolean publicIPCheckPassed = isAlive(masterIP,cmd);
        if(!publicIPCheckPassed){
            LOGGER.info("PublicIP:" + publicIP + " masterIP:" + masterIP +
                       " Master failed!!! PublicIP check failed");
            APIFactory.getAuditLocal().auditSASMonitoringFailure(masterIP,"Cluster","PublicIP (" +
                            publicIP + ") check failed in master");
        }

        boolean fosRunning =  isAlive(masterIP, com.adventnet.sas.provisioning.Configuration.get("fos-check"));
        if(!fosRunning){
            LOGGER.info("PublicIP:" + publicIP + " masterIP:" + masterIP +
                       " Master failed!!! fos check failed");
            APIFactory.getAuditLocal().auditSASMonitoringFailure(masterIP,"FOS","FOS check failed in master");
        }

        if (publicIPCheckPassed & !fosRunning) {

            // Public IP should be relieved
            LOGGER.info("Public IP should be relieved");
            APIFactory.getAuditLocal().audit("Relieving virtualIP:" + publicIP, masterIP, "Monitoring");
            String relieveVIPCmd = com.adventnet.sas.provisioning.Configuration.get("relieve-vip-cmd");
            if(isIpv6Address(publicIP)) {
                relieveVIPCmd = com.adventnet.sas.provisioning.Configuration.get("relieve-vip-cmd-ipv6");
            }

            // Takes the third line of the bond0 address listing, its second field, and the part
            // after '/'. For example, a second field ending in "/24" gives "24".
            String netmask = SASSshUtil.execute(masterIP,  "ip addr show dev bond0 "+
                                                           "|sed -n '3p'|awk '{print $2}'"+
                                                           "|cut -d '/' -f2").trim();

            if(!netmask.isEmpty()) {
                // Every "32" in the configured command is replaced by the netmask read above; the
                // "clusterip" placeholder then becomes the public IP. An empty netmask leaves "32"
                // in place.
                relieveVIPCmd = relieveVIPCmd.replace("32",netmask);
            }
            relieveVIPCmd = relieveVIPCmd.replace("clusterip",publicIP);
            LOGGER.info("relieveIP cmd ="+relieveVIPCmd);
            try
            {
                SASSshUtil.execute(masterIP, relieveVIPCmd);
            }
            catch(Exception e)
            {
                if(e instanceof ExecutionException)
                {
                    // Only exit code 1 leads to the fallback, which brings down each interface
                    // whose ifconfig line contains "vip". Other exit codes and other exception
                    // types are rethrown.
                    if((((ExecutionException)e).getExitCode() == 1))
                    {
                        relieveVIPCmd = "/sbin/ifconfig `/sbin/ifconfig  | grep vip | cut -d ' ' -f 1 | sed s/:$//g` down";
                        SASSshUtil.execute(masterIP, relieveVIPCmd);
                    }
                    else
                    {
                        throw e;
                    }
                }
                else
                {
                    throw e;
                }
            }
        }
        return (publicIPCheckPassed && fosRunning);
    }

    public static boolean hasSlaveTakenOver(String publicIP, String masterIP, String slaveIP)
        throws Exception {
        return hasSlaveTakenOver(publicIP, masterIP, slaveIP, true);
    }
    /**
     * Runs the public-IP check on the slave: success means the slave now holds the public IP. On
     * failure it logs, audits when audit is true, and rethrows, so the result is either true or an
     * exception.
     */
    public static boolean hasSlaveTakenOver(String publicIP, String masterIP, String slaveIP,
                                            boolean audit)
        throws Exception {
        boolean takenOver = false;
        try {

            String cmd = com.adventnet.sas.provisioning.Configuration.get("public-ip-check") + " " + publicIP;
            if(isIpv6Address(publicIP)){
                cmd = com.adventnet.sas.provisioning.Configuration.get("public-ip-check-ipv6") + " " + publicIP;
            }

            SASSshUtil.execute(slaveIP, cmd);
            takenOver = true;
            return takenOver;
        } catch (Exception excp) {
            LOGGER.log(Level.INFO,"PublicIP:" + publicIP + " masterIP:" + masterIP +
                       " hasSlaveTakenOver",excp);

            if(audit) {
                APIFactory.getAuditLocal().auditSASMonitoringFailure(slaveIP,"Slave","Slave has not yet taken over publicIP:" +
                                                         publicIP);
            }
            throw excp;
        }
    }

    private static boolean isAlive(String address, String cmd) throws Exception {
        return isAlive(address, cmd, null, null, null, null);
    }
    /**
     * Runs cmd over SSH and retries by cause. An ExecutionException, meaning the command ran and
     * failed, and an unknown host return false at once. An unreachable server is retried every
     * second until there have been more than 2 attempts and more than 60000 ms have passed. It
     * then returns false, or, when gvnId is set, the answer of TopologyPopulator.isNodeOk. Any
     * other exception is retried in the same way but finally returns true.
     */
    private static boolean isAlive(String address, String cmd, Long gvnId, String masterIp, String slaveIp, String secSlaveIp) throws Exception {
        int no_of_trails = 0;
        long startTime = System.currentTimeMillis();
        while(true) {
            try{
                no_of_trails++;
                SASSshUtil.execute(address, cmd);
                return true;
            }
            catch(ExecutionException excp)
            {
                return false;
            }
            catch(UnknownHostException unKnownHostExcp)
            {
                LOGGER.log(Level.INFO, "Unknown host {0}. Cannot be monitored.",new Object[]{address});
                return false;
            }
            catch(ServerNotReachableException serverNotReachableExcp)
            {
                String desc = "Server is not reachable.";
                LOGGER.log(Level.INFO,"Not able to ssh to "+address,serverNotReachableExcp);

                long timeElapsed = System.currentTimeMillis() - startTime;
                // With attempts that fail at once, about sixty one-second sleeps pass before
                // elapsed time exceeds 60000 ms, so the attempt-count test is already met by then.
                boolean hasTimeElapsed = timeElapsed > 60000;
                boolean hasRetried = no_of_trails > 2;
                if(hasRetried && hasTimeElapsed) {
                    APIFactory.getAuditLocal().auditSASMonitoringFailure(address,"Node",desc + " for "+timeElapsed+" ms. No of retries:"+no_of_trails+" Assume as failed."+serverNotReachableExcp);
                    if(gvnId == null){
                        return false;
                    }
                    return TopologyPopulator.isNodeOk(gvnId, address, masterIp, slaveIp, secSlaveIp);
                }
                APIFactory.getAuditLocal().audit(desc+ ". Will retry after some time. Time elapsed:"+timeElapsed+" ms. No of retries:"+no_of_trails+". "+serverNotReachableExcp,address,"Monitoring");
                Thread.sleep(1000);
                continue;
            }
            catch(Exception excp)
            {
                String desc = "Not able to ssh to pc";
                LOGGER.log(Level.INFO,"Not able to ssh to "+address,excp);

                long timeElapsed = System.currentTimeMillis() - startTime;
                boolean hasTimeElapsed = timeElapsed > 60000;
                boolean hasRetried = no_of_trails > 2;
                if(hasRetried && hasTimeElapsed) {
                    APIFactory.getAuditLocal().audit(desc +" for "+timeElapsed+" ms. No of retries:"+no_of_trails+" Please check the reason for the failure."+excp,address,"Monitoring");
                    // Errors other than a command failure or an unreachable host are not treated
                    // as a node failure after the retries run out.
                    return true;
                }
                APIFactory.getAuditLocal().audit(desc+ ". Will retry after some time. Time elapsed:"+timeElapsed+" ms. No of retries:"+no_of_trails+". "+excp,address,"Monitoring");
                Thread.sleep(1000);
                continue;
            }
        }

    }

    /**
     * Runs the fos check without topology data, so a slave that stays unreachable counts as dead.
     */
    public static boolean isSlaveOK(String slaveIp) throws Exception {
        String cmd = com.adventnet.sas.provisioning.Configuration.get("fos-check");
        boolean isAlive = isAlive(slaveIp,cmd);
        if(!isAlive) {
            LOGGER.info("Slave " + slaveIp + " server dead");
        }
        return isAlive;

    }

    /**
     * The parameter can be any chain node. The monitor's own master, slave and first secondary (or
     * null when there is none) are passed so a node that stays unreachable is judged by
     * TopologyPopulator.isNodeOk.
     */
    private boolean _isSlaveOK(String slaveIP) throws Exception {
        String cmd = com.adventnet.sas.provisioning.Configuration.get("fos-check");
        String secSlaveIp = this.secSlaves.isEmpty()? null : (String) this.secSlaves.get(0);
        boolean isAlive = isAlive(slaveIP, cmd, gvnID, masterIP, this.slaveIP, secSlaveIp);
        if(!isAlive) {
            LOGGER.info("Slave " + slaveIP + "server dead");
        }
        return isAlive;
    }

    public static boolean isGridMonRunning(String clusterIP) throws Exception {
        LOGGER.fine("Checking if isGridMonRunning for " + clusterIP);
        String cmd = com.adventnet.sas.provisioning.Configuration.get("gridmon-check");
        return isAlive(clusterIP,cmd);
    }


    /**
     * Runs the split-brain check, with the public IP appended, on the slave and then on the
     * master. Only when both report the IP bound is the cluster's admin status brought down,
     * audited, and false returned. One or neither bound gives true. No IPv6 variant of the command
     * is chosen here.
     */
    public static boolean checkForSplitBrain(String publicIP, String masterIP, String slaveIP) throws Exception {
        boolean status = true;
        String cmd = com.adventnet.sas.provisioning.Configuration.get("split-brain-check") + " " + publicIP;

        boolean publicIPCheckForSlave = isPublicIPBound(slaveIP, cmd);
        boolean publicIPCheckForMaster = isPublicIPBound(masterIP, cmd);
        if (publicIPCheckForSlave && publicIPCheckForMaster) {
            status = false;
            APIFactory.getProvisioningRemote().downAdminStatus(publicIP);
            LOGGER.info("PublicIP (" + publicIP + ") binded with both Master (" + masterIP +
                       ") and slave (" + slaveIP + ")So bringing down this cluster.");
            APIFactory.getAuditLocal().auditSASMonitoringFailure(masterIP,"Cluster","PublicIP (" +
                            publicIP + ") binded with both Master (" + masterIP + ") and slave (" +
                            slaveIP + ")So bringing down this cluster.");
        }
        return status;
    }

    /**
     * Any exception counts as not bound, including an unreachable host, so an unreachable node
     * never adds to a split-brain result.
     */
    public static boolean isPublicIPBound(String address, String cmd1) throws Exception {
        try {
            SASSshUtil.execute(address, cmd1);
            return true;
        }catch (Exception ex) {
            LOGGER.fine("Public IP not bound in " + address +
                       ". (Ignore this exception if this IP is a slave). " + ex);
        }

        return false;
    }
    public static boolean isIpv6Address(String address) {
        // Example: "fe80::1" contains ':' and is IPv6; a dotted IPv4 string has no ':' and is not.
        if(address.contains(":")) {
            return true;
        }
        return false;
    }
    
    private boolean useClusterIp(){
		// POSTGRES clusters use the SSH public-IP checks even when the sas.useclusterip setting is
		// false.
		return useClusterIp || this.type.contains("POSTGRES");
	}
	// Fetch public-ip based on its ip version and return cmd
    public static String getPublicIPCheckCmd(String publicIP) throws Exception{
		// Makes the same choice as the inline code in isMasterOK and hasSlaveTakenOver: the IPv6
		// command when the IP contains ':', else the IPv4 one, with the public IP appended after a
		// space.
		String cmd = null;
        if(isIpv6Address(publicIP)) {
        	cmd = com.adventnet.sas.provisioning.Configuration.get("public-ip-check-ipv6") + " " + publicIP;
        } else {
          	cmd = com.adventnet.sas.provisioning.Configuration.get("public-ip-check") + " " + publicIP;
        }
        return cmd;
	}
}
