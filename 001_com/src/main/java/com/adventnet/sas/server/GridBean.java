/*
 * Answers application-server, grid and database-cluster questions by filling named SQL templates
 * from QueryProvider and running them through DBUtil. It also brings stored cluster metadata in
 * line with a supplied snapshot. In updateClusterDetails, a DBClusterDetail snapshot either
 * provisions an unknown cluster, or is validated and compared with a DBClusterDetail loaded from
 * the database. It then takes a lock row, and a set of private helpers adds, swaps, fails, frees
 * or removes nodes, reloading the stored view after each step. State shared across calls is the
 * cached GridDetails, cleared by resetGridDetails, and the version-id system property written by
 * getLocalServerCategoryID.
 */
package com.adventnet.sas.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.audit.AuditLocal;
import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.AppSvrDetail;
import com.adventnet.sas.provisioning.ClusterProvisioningTask;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.NodeStore;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.adventnet.sas.provisioning.sitereplication.DRClusterProvisioner;
import com.adventnet.sas.provisioning.sitereplication.GridDetails;
import com.adventnet.sas.startup.StartupNotification;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.util.NetworkUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GridBean implements GridRemote {

    private static final Logger LOGGER = Logger.getLogger(GridBean.class.getName());
    /**
     * Filled on the first getGridDetails call and reused by later calls on this instance until
     * resetGridDetails sets it back to null.
     */
    private GridDetails gridDet = null; //cache grid details

    /**
     * Base query for getAppServersForCategoryAssignments, which appends a category condition to
     * the end of this template's text.
     */
    private static final String FETCH_APPSERVERS = "com.adventnet.sas.server.GridBean.fetchAppServersForCategoryAssignments";

    /**
     * Passes no version filter and isStartup false, so only servers that match the
     * OPERATIONALSTATUS=1 condition are returned.
     */
    @Override
    public List getRunningAppServersAvailableForSchedules() throws Exception {
        return getRunningAppServersAvailableForSchedules(null, false);
    }

    @Override
    public List getRunningAppServersAvailableForSchedules(Long versionID) throws Exception {
        return getRunningAppServersAvailableForSchedules(versionID, false);
    }

    /**
     * Each optional condition is a fragment starting with " and " that the template splices into
     * its WHERE clause. For example, versionID 5 with isStartup false yields " and
     * GridResources.OPERATIONALSTATUS=1" and " and ApplicationServer.VERSIONID = 5". isStartup
     * true drops the status condition, and a null versionID drops the version condition. The
     * result is the first column of every row as Long.
     */
    public List getRunningAppServersAvailableForSchedules(Long versionID, boolean isStartup) throws Exception {

        String startupCriteria = "";
        String versionIdCriteria = "";

        if (!isStartup) {
            startupCriteria = " and GridResources.OPERATIONALSTATUS=1";
        }

        if (versionID != null) {
            versionIdCriteria = " and ApplicationServer.VERSIONID = " + versionID;
        }

        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.AppServerForSchedules", startupCriteria, versionIdCriteria);
        return DBUtil.getResultsAsLong(sql, 1);

    }

    /**
     * Same version-fragment handling as the schedules query, but this template gets no
     * operational-status fragment.
     */
    @Override
    public List getRunningAppServers(Long versionID) throws Exception {
        String versionIdCriteria = "";
        if (versionID != null) {
            versionIdCriteria = " and ApplicationServer.VERSIONID = " + versionID;
        }
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.AppServers", versionIdCriteria);
        return DBUtil.getResultsAsLong(sql, 1);
    }

    @Override
    public List getAppServersForCategoryAssignments() throws Exception {

        boolean isMasterGrid = SiteReplicationUtil.isMasterGrid();
        String mainGridCriteria = "";
        String slaveGridCriteria = "";

        String sql = QueryProvider.get(FETCH_APPSERVERS);
        // A master grid keeps every category except 'GAC', and any other grid keeps only 'GAC'.
        // Each condition is concatenated after the template, so the template must end where
        // another " and ..." condition is accepted.
        if(isMasterGrid){
            mainGridCriteria = " and AppServerVersion.CATEGORY != 'GAC'";
            sql = sql + mainGridCriteria;
        }
        else{
            slaveGridCriteria = " and AppServerVersion.CATEGORY = 'GAC'";
            sql = sql + slaveGridCriteria;
        }

        return DBUtil.getResultsAsLong(sql, 1);

    }

    /**
     * Returns the first column of the first row as a Long for the given address and user name.
     */
    @Override
    public Long getServerID(String address, String userName) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.GetServerID", address, userName);
        return DBUtil.getResultSetAsLong(sql);
    }

    @Override
    public String getLocalServerAddress() throws Exception {
        return GridService.localAddress;
    }

    @Override
    public Long getLocalServerCategoryID() throws Exception {
        String versionId = System.getProperty("com.adventnet.sas.appserver.versionid");
        Long appServerVersion = null;
        LOGGER.info("Version ID as SYS Prop" + versionId);
        if (versionId != null && !versionId.equals("null")){
            LOGGER.info("Inside Else Block");
            appServerVersion = new Long(versionId);
        }else{
            Long serverId = getLocalServerID();
            if (serverId != null) {
                LOGGER.info("Getting local server id "+serverId);
                appServerVersion = getAppServerCategoryID(serverId);
                LOGGER.info("Getting app server Version "+appServerVersion);
                System.setProperty("com.adventnet.sas.appserver.versionid",""+appServerVersion);
            }
        }
        LOGGER.info("Returning App Server Version "+appServerVersion);
        return appServerVersion;
    }

    @Override
    public Long getLocalServerID() throws Exception {
        return StartupNotification.getAppServerID();
    }

    /**
     * Runs three updates in order, and the account ID read in the second feeds the third. Any
     * failure is logged at SEVERE and swallowed, so callers never get an exception from here. If
     * the account lookup fails, the replacement-status update is skipped.
     */
    @Override
    public void updateAppServerStatus(Long serverID) throws Exception {
        try {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.server.GridBean.UpdateAppServerOperationalStatus", serverID));
            Long accId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.server.GridBean.GetAppServerAccountID", serverID));
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.server.GridBean.UpdateAppServerReplacementStatus", accId));
        } catch (Exception excp) {
            LOGGER.log(Level.SEVERE, "Exception while updating appserver status ", excp);
        }
    }

    /**
     * The same query is read twice: column 1 gives the account ID and column 2 the replace flag. A
     * flag of "0" returns null, which tells the caller not to replace the server.
     */
    @Override
    public AppSvrDetail getFailedAppSvrDetail(Long failedServerID) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.GetFailedAppServerIDs", failedServerID);
        Long accID = DBUtil.getResultSetAsLong(sql);
        String shouldReplace = DBUtil.getResult(sql, 2);
        if (shouldReplace.equals("0")) {
            LOGGER.info("shouldReplace is 0. Not replacing appserver " + failedServerID);
            return null;
        }
        return AppSvrDetail.getInstance(accID);
    }

    /**
     * Decides whether a failed server should be replaced and reserves a free account if so. It
     * returns null when enough servers of the same load status and version are still live, or when
     * no free account exists. Errors before the reservation are audited as failed provisioning and
     * rethrown.
     */
    @Override
    public AppSvrDetail replaceServer(AppSvrDetail detail, Long failedServerID) throws Exception {
        Long accID = null;
        Long versionId = null;
        String category = "";
        // Defaults to 1 when the failed server's load-status row cannot be read, for example
        // because the row was already removed.
        int schedulesEnabledOrDisabled = 1;
        try {
            versionId = getAppServerCategoryID(failedServerID);
            category = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.AppServerMemorySummary.getCategoryId", versionId), 1);
            // Only the first row is used, and it must carry three minimum counts, chosen below by
            // load status.
            List<List> minServersList = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.server.GridBean.MinAppServers", versionId), 3);
            List<String> minServers = minServersList.get(0);
            LOGGER.log(Level.INFO, "Min App. Servers count: {0}", new Object[]{minServers});
            String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.ServerLoadStatus", detail.ip, detail.userName);
            try {
                schedulesEnabledOrDisabled = Integer.parseInt((String) DBUtil.getResults(sql, 1).get(0));
            } catch (Exception e) {
                LOGGER.info("IP passed as failure may have been removed already " + e);
            }
            // Load status 0 uses column 1, status 1 uses column 3 and status 2 uses column 2. Any
            // other status leaves the minimum at 0, so any live count of zero or more stops the
            // replacement. For example, status 2 with minimums ["2","3","4"] gives a minimum of 3,
            // and 3 live servers then return null after the audit entry.
            long minServersCount = 0;
            if (schedulesEnabledOrDisabled == 0) {
                minServersCount = Long.parseLong(minServers.get(0));
            } else if (schedulesEnabledOrDisabled == 1) {
                minServersCount = Long.parseLong(minServers.get(2));
            } else if (schedulesEnabledOrDisabled == 2) {
                minServersCount = Long.parseLong(minServers.get(1));
            }
            long liveCount = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.server.GridBean.GetAppServerCountByTypeAndGroup", schedulesEnabledOrDisabled, versionId));
            LOGGER.log(Level.INFO, "Live App. Servers Count: {0}", new Object[]{liveCount});
            if (liveCount >= minServersCount) {
                APIFactory.getAuditLocal().log("Application Server failed but not reprovisioning new app server as " + liveCount + " app servers are already running; App Server Group: " + category, detail.userName + "@" + detail.ip, "Provisioning");
                return null;
            }
            // The load status must be set before getFreeAccount, which receives the whole detail
            // object.
            detail.loadStatus = schedulesEnabledOrDisabled;
            accID = NodeStore.getFreeAccount(detail);
            if (accID == null) {
                return null;
            }
            // Reserves the account so another replacement does not pick the same free account.
            NodeStore.reserveAccount(accID);
        } catch (Exception excp) {
            APIFactory.getAuditLocal().logProvisioning(null, "APPLICATION_SERVER", false, "provisionApplicationServer unsuccessful: " + excp + " ;App Server Group: " + category);
            throw excp;
        }
        LOGGER.info("Load status is : " + schedulesEnabledOrDisabled);
        // The returned detail is built from the reserved account, with the failed server's load
        // status and version copied onto it.
        AppSvrDetail det = AppSvrDetail.getInstance(accID);
        det.loadStatus = schedulesEnabledOrDisabled;
        det.versionId = versionId;
        return det;
    }

    /**
     * Looks up the version ID of the given application server. getLocalServerCategoryID and
     * replaceServer treat this value as the server's category.
     */
    @Override
    public Long getAppServerCategoryID(Long serverID) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.AppServerVersionID", serverID);
        return DBUtil.getResultSetAsLong(sql);
    }

    /**
     * Each row supplies IP (column 1), account (column 2) and node ID (column 4). Column 3 is not
     * used here. Rows are processed in order, and the first failure is audited, logged and
     * rethrown, so later rows are not updated.
     */
    @Override
    public void updateDiskSizeDetails() throws Exception {
        try {
            String query = QueryProvider.get("com.adventnet.sas.server.GridBean.UpdateDiskSizeDetails");
            List list = DBUtil.getResultAsList(query, 4);
            int[] Size = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                String pass = Configuration.nodePassword();
                List<String> ipDetails = (List<String>) list.get(i);
                Long nodeID = Long.parseLong(ipDetails.get(3));
                updateDiskSizeDetails(nodeID, ipDetails.get(0), ipDetails.get(1), pass);
            }

        } catch (Exception e) {
            APIFactory.getAuditLocal().audit("Hard disk size updation failed : " + e); //No I18N
            LOGGER.log(Level.SEVERE, "Problem while updating hard disk size " + e);
            throw e;
        }
    }

    /**
     * Reads the current pair of disk numbers from the node, stores them and gets back the
     * previously stored pair. Cluster stats are refreshed only when the first number changed, or
     * when the second grew by more than 10240. For example, old {100, 5000} and new {100, 16000}
     * differ by 11000 and refresh, while new {100, 15000} does not. A drop in the second number
     * alone never triggers a refresh.
     */
    @Override
    public DiskStatistics updateDiskSizeDetails(long nodeId, String ipAddress, String acc, String pass) throws Exception{
        Number diskSize[] = AccountSizingUtil.getDiskSizeAndPipModifiedTime(ipAddress, acc, pass, false);
        int[] diskSizeDetails = new int[]{(Integer) diskSize[0], (Integer) diskSize[1]};
        int[] oldDiskDetails = AccountSizingUtil.updateDiskSize(nodeId, diskSizeDetails);

        if(diskSizeDetails[0] != oldDiskDetails[0] || diskSizeDetails[1] - oldDiskDetails[1] > 10240){
            AccountSizingUtil.refreshClusterStats(ipAddress);
        }

        return new DiskStatistics(diskSizeDetails[0], diskSizeDetails[1]);
    }

    /**
     * True when the local server ID is absent from the running, schedule-eligible list. The match
     * uses Long.equals through indexOf.
     */
    @Override
    public boolean isLocalServerSchedulesDisabled() throws Exception {
        return getRunningAppServersAvailableForSchedules().indexOf(getLocalServerID()) == -1;
    }

    /**
     * With isStartup true, the operational-status condition is dropped, so a server that is not
     * yet operational can still count as schedule-enabled.
     */
    @Override
    public boolean isLocalServerSchedulesDisabled(boolean isStartup) throws Exception {
        return getRunningAppServersAvailableForSchedules(null, isStartup).indexOf(getLocalServerID()) == -1;
    }

    /**
     * Load status 100 is passed to the shared lookup helper.
     */
    @Override
    public boolean isLocalServerCustomTagged() throws Exception {
        return getRequestDisabledOrCustomTaggedStatus(100);
    }

    /**
     * Load status 2 is passed to the shared lookup helper.
     */
    @Override
    public boolean isLocalServerWebRequestsDisabled() throws Exception {
        return getRequestDisabledOrCustomTaggedStatus(2);
    }

    /**
     * True when the local server ID appears among the servers whose load status equals the given
     * value.
     */
    private boolean getRequestDisabledOrCustomTaggedStatus(int loadStatus) throws Exception {        
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.AppServerWithLoadStatus", loadStatus);
        List list = DBUtil.getResultsAsLong(sql, 1);
        return list.indexOf(getLocalServerID()) != -1;
    }

    /**
     * Joins ApplicationServer to AppServerVersion on VERSIONID and selects version ID, ISMAIN and
     * CATEGORY for the local server ID. The DataObject holds the AppServerVersion row that callers
     * such as isMainAppGridAppServer read.
     */
    @Override
    public DataObject getLocalServerVersionDetails() throws Exception {
        Long serverID = getLocalServerID();
        SelectQuery sq = new SelectQueryImpl(new Table("ApplicationServer"));
        Join join = new Join("ApplicationServer", "AppServerVersion", new String[]{"VERSIONID"}, new String[]{"VERSIONID"}, 2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(new Column("ApplicationServer", "APPLICATIONSERVERID"), serverID, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("AppServerVersion", "VERSIONID"));
        sq.addSelectColumn(Column.getColumn("AppServerVersion", "ISMAIN"));
        sq.addSelectColumn(Column.getColumn("AppServerVersion", "CATEGORY"));
        return DataAccess.get(sq);
    }

    /**
     * The transient-server configuration flag returns false before any database access. Otherwise
     * ISMAIN is unboxed as a long and compared with 1.
     */
    @Override
    public boolean isMainAppGridAppServer() throws Exception {

        if (com.zoho.conf.Configuration.getBoolean("is.transient.app.server", "false")) {
            return false;
        }

        Row appVersionRow = getLocalServerVersionDetails().getFirstRow("AppServerVersion");
        return (long) appVersionRow.get("ISMAIN") == 1;
    }

    /**
     * Loads lazily. The scroll-insensitive statement type is required because rs.first() moves the
     * cursor directly. Only the first row is read, and the master-grid contact URL is copied only
     * for SLAVE grids. An empty result falls back to GridComponents. The finally block closes the
     * result set, statement and connection on every path.
     */
    @Override
    public GridDetails getGridDetails() throws Exception {
        if (gridDet == null) {
            Connection con = RelationalAPI.getInstance().getConnection();
            ResultSet rs = null;
            Statement stmt = null;
            try {
                String sql = QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.GridDetails");
                stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs = stmt.executeQuery(sql);
                if (rs.first()) {
                    gridDet = new GridDetails();
                    gridDet.setName(rs.getString("GRIDNAME"));
                    gridDet.setType(rs.getInt("GRIDTYPE"));
                    gridDet.setTransposerIP(rs.getString("TRANSPOSERIP"));
                    gridDet.setState(rs.getInt("STATE"));
                    if (gridDet.getType() == GridDetails.SLAVE) {
                        gridDet.setMasterGridContactUrl(rs.getString("MASTERGRID_CONTACTURL"));
                    }
                } else {
                    gridDet = GridComponents.getGridDetails();
                }
            } finally {
                DBUtil.safeClose(rs, stmt, con);
            }
        }
        return gridDet;
    }

    /**
     * The next getGridDetails call queries the database again.
     */
    @Override
    public void resetGridDetails() throws Exception {
        this.gridDet = null;
    }

    @Override
    public Long getMainGridVersionID() throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.MAINAppGridID");
        return DBUtil.getResultSetAsLong(sql);
    }
    
    /**
     * Checks run in a fixed order: the REDIS type is refused, cluster and failed IPs are
     * validated, the cluster must already be provisioned, then the failed node and the replacement
     * node are checked. The address update runs only after all checks pass. An audit entry is
     * written only when at least one row changed.
     */
    @Override
    public void replaceIP(String clusterIP, String failedIP, String replaceIP, String componentType) throws Exception{

        if ("REDIS".equalsIgnoreCase(componentType)) {
            throw new Exception("componentType is not MySQL or PostgreSQL");
        }
        
        NetworkUtil.validate(clusterIP);
        NetworkUtil.validate(failedIP);

        if (!ClusterProvisioningTask.isClusterIPAdded(clusterIP)) {
            throw new Exception("Cluster : " + clusterIP + " not yet provisioned");
        }

        // Throws unless the failed IP belongs to this cluster's tag, is outside the cluster chain
        // and is not listed as a free node.
        this.checkIsFailedNodeReplacable(clusterIP, failedIP);

        this.checkReplaceNodeHealth(replaceIP);
        
        int NoOfRowUpdated = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.server.GridBean.ReplaceFailedIP", replaceIP, failedIP));

        if (NoOfRowUpdated > 0) {
            APIFactory.getAuditLocal().audit("Replacing failed server: " + failedIP + " with replaceIp " + replaceIP + " on cluster : " + clusterIP, failedIP, "Replace IP");
        }

    }    

    
    /**
     * Snapshot of one database cluster keyed by publicIP. The chain is the master, then the slave,
     * then secondary slaves in order, plus separate failed and free node lists. It serves both as
     * the incoming latest metadata and as the current metadata that refresh loads from the
     * database.
     */
    public static class DBClusterDetail {

        public Long clusterID;
        public String masterIP;
        public String slaveIP;
        public String publicIP;
        public String mgClusterIP;
        public String mgMasterIP;
        public List<String> secondarySlaves = new ArrayList<>();
        public List<String> failedNodes = new ArrayList<>();
        public List<String> freeNodes = new ArrayList<>();
        /**
         * Rebuilt from masterIP, slaveIP and secondarySlaves on every getClusterChain call, so a
         * list passed to setClusterChain is overwritten by the next get.
         */
        private List<String> clusterChain = new ArrayList<>();
        /**
         * Written into the cluster's admin status by updateClusterDetails, and a value of 0
         * produces an extra audit entry there.
         */
        public int splitBrainSts;
        public List<String> type = new ArrayList<String>();
        /**
         * Derived from the type list by getdbType, which overwrites it whenever MYSQL or POSTGRES
         * is present.
         */
        private String dbType;
        public String ctype;
        public String clusterName;
        public String clusterSpecificDBUrlPop;
        public String clusterLabel;
        public String dataspaceCreationStatus;

        public String getDbType() {
            return dbType;
        }

        public void setDbType(String dbType) {
            this.dbType = dbType;
        }

        public String getCtype() {
            return ctype;
        }

        public void setCtype(String ctype) {
            this.ctype = ctype;
        }

        public String getClusterName() {
            return clusterName;
        }

        public void setClusterName(String clusterName) {
            this.clusterName = clusterName;
        }

        public String getClusterSpecificDBUrlPop() {
            return clusterSpecificDBUrlPop;
        }

        public void setClusterSpecificDBUrlPop(String clusterSpecificDBUrlPop) {
            this.clusterSpecificDBUrlPop = clusterSpecificDBUrlPop;
        }

        public String getClusterLabel() {
            return clusterLabel;
        }

        public void setClusterLabel(String clusterLabel) {
            this.clusterLabel = clusterLabel;
        }

        public String getDataspaceCreationStatus() {
            return dataspaceCreationStatus;
        }

        public void setDataspaceCreationStatus(String dataspaceCreationStatus) {
            this.dataspaceCreationStatus = dataspaceCreationStatus;
        }

        /**
         * Both constructors leave the node lists empty. refresh needs clusterID, which the
         * publicIP-only constructor does not set.
         */
        public DBClusterDetail(Long lclusterID, String lpublicIP) {
            this.clusterID = lclusterID;
            this.publicIP = lpublicIP;
        }

        public DBClusterDetail(String lpublicIP) {
            this.publicIP = lpublicIP;
        }

        /**
         * Builds the detail and immediately loads master, slave, secondary, failed and free nodes
         * from the database.
         */
        static DBClusterDetail getInstance(Long lclusterID, String lpublicIP) throws Exception {
            DBClusterDetail chain = new DBClusterDetail(lclusterID, lpublicIP);
            chain.refresh();
            return chain;
        }

        public String getMasterIP() {
            return masterIP;
        }

        public void setMasterIP(String masterIP) {
            this.masterIP = masterIP;
        }

        public String getSlaveIP() {
            return slaveIP;
        }

        public void setSlaveIP(String slaveIP) {
            this.slaveIP = slaveIP;
        }

        public String getPublicIP() {
            return publicIP;
        }

        public void setPublicIP(String publicIP) {
            this.publicIP = publicIP;
        }

        public List<String> getSecondarySlaves() {
            return secondarySlaves;
        }

        public void setSecondarySlaves(List<String> secondarySlaves) {
            this.secondarySlaves = secondarySlaves;
        }

        public List<String> getType() {
            return type;
        }

        public void setType(List<String> type) {
            this.type = type;
        }

        public Long getClusterID() {
            return clusterID;
        }

        public void setClusterID(Long clusterID) {
            this.clusterID = clusterID;
        }

        public void setMgClusterIP(String mgClusterIP) {
            this.mgClusterIP = mgClusterIP;
        }

        public void setMgMasterIP(String mgMasterIP) {
            this.mgMasterIP = mgMasterIP;
        }

        public List<String> getFailedNodes() {
            return failedNodes;
        }

        public void setFailedNodes(List<String> failedNodes) {
            this.failedNodes = failedNodes;
        }

        public List<String> getFreeNodes() {
            return freeNodes;
        }

        public void setFreeNodes(List<String> freeNodes) {
            this.freeNodes = freeNodes;
        }

        /**
         * Returns a new set on each call, so callers such as missingIps may modify it. Duplicate
         * IPs across lists collapse into one entry, and a null master or slave is kept as a null
         * element.
         */
        public Set<String> getUniqueIPsInCluster() {
            Set<String> uniqueIPsInCluster = new HashSet<>();
            uniqueIPsInCluster.add(this.masterIP);
            uniqueIPsInCluster.add(this.slaveIP);
            uniqueIPsInCluster.addAll(this.secondarySlaves);
            uniqueIPsInCluster.addAll(this.freeNodes);
            uniqueIPsInCluster.addAll(this.failedNodes);
            return uniqueIPsInCluster;
        }

        /**
         * Returns the same internal list object every time, cleared and refilled. A reference held
         * from an earlier call therefore changes on the next call. For example, master A, slave B
         * and secondaries [C, D] give [A, B, C, D]. The list always has at least two entries
         * because master and slave are added even when null.
         */
        public List<String> getClusterChain() {
            this.clusterChain.clear();
            this.clusterChain.add(this.masterIP);
            this.clusterChain.add(this.slaveIP);
            this.clusterChain.addAll(this.secondarySlaves);
            return this.clusterChain;
        }

        public void setClusterChain(List<String> clusterChain) {
            this.clusterChain = clusterChain;
        }

        /**
         * MYSQL wins when both MYSQL and POSTGRES appear. When neither appears, the previously
         * stored dbType is returned unchanged.
         */
        public String getdbType() {
            if (this.type.contains("MYSQL")) {
                this.dbType = "MYSQL";
            } else if (this.type.contains("POSTGRES")) {
                this.dbType = "POSTGRES";
            }
            return this.dbType;
        }

        public void setdbType(String DBType) {
            this.dbType = DBType;
        }

        public int getSplitBrainSts() {
            return splitBrainSts;
        }

        public void setSplitBrainSts(int splitBrainSts) {
            this.splitBrainSts = splitBrainSts;
        }

        /**
         * IPs in this cluster view that the other view lacks. For example, this {A, B, C} against
         * other {A, B, D} gives {C}.
         */
        public Set<String> missingIps(DBClusterDetail dbCD) {
            Set<String> allips = this.getUniqueIPsInCluster();
            allips.removeAll(dbCD.getUniqueIPsInCluster());
            return allips;
        }

        public boolean isFailedNode(String ip) {
            return this.failedNodes.contains(ip);
        }

        /**
         * Replaces the type, secondary-slave, failed and free lists with new lists from the
         * database rather than merging. Anything callers added to these lists locally is dropped.
         * Master and slave come from columns 3 and 4 of the same query, and failed nodes are
         * looked up by publicIP rather than clusterID.
         */
        void refresh() throws Exception {
            DBClusterDetail existingClusterChain = this;
            String sql = null;
            List<String> type;
            sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetTypeForClusterMonitor", clusterID);
            type = DBUtil.getResults(sql, 1);
            existingClusterChain.type = type;
            sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor", clusterID);
            existingClusterChain.secondarySlaves = DBUtil.getResults(sql, 1);
            sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetDataForClusterMonitor", clusterID);
            existingClusterChain.masterIP = DBUtil.getResult(sql, 3);
            existingClusterChain.slaveIP = DBUtil.getResult(sql, 4);
            sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.GetFailedNodeByCIP", publicIP);
            existingClusterChain.failedNodes = DBUtil.getResults(sql, 1);
            // For clusters without APPLICATION_SERVER in their types, the fragment
            // MYSQL','POSTGRES is meant to sit inside the template's quotes. This restricts free
            // nodes to those two types.
            String commaSeparatedType = "";
            if (!type.contains("APPLICATION_SERVER")) {
                commaSeparatedType = "MYSQL','POSTGRES";
            }
            // The cluster address's ID acts as the tag, so free nodes carrying this cluster's tag
            // are preferred.
            Long Tag = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.getAddressIDForClusterIP", publicIP));
            sql = QueryProvider.get("com.adventnet.sas.provisioning.NodeStore.GetFreeNodeByType.withTagPreference", commaSeparatedType, Tag);
            existingClusterChain.freeNodes = DBUtil.getResults(sql, 1);
        }

        /**
         * Position-sensitive comparison. Two nulls are equal, and a single null or a size
         * difference is unequal. It is used for secondary slaves, where chain order matters.
         */
        private boolean areListsSame(List<String> list1, List<String> list2) {
            if (list1 == null && list2 == null) {
                return true;
            }
            if (list1 == null || list2 == null || list1.size() != list2.size()) {
                return false;
            }
            for (int i = 0; i < list1.size(); i++) {
                if (!Objects.equals(list1.get(i), list2.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sorts copies, so the caller's lists keep their order. Duplicates still count, so [B, A]
         * equals [A, B] but [A, A] does not equal [A, B].
         */
        private boolean areListsSameRegardlessOfOrder(List<String> list1, List<String> list2) {
            if (list1 == null && list2 == null) {
                return true;
            }
            if (list1 == null || list2 == null || list1.size() != list2.size()) {
                return false;
            }
            List<String> sortedList1 = new ArrayList<>(list1);
            List<String> sortedList2 = new ArrayList<>(list2);
            Collections.sort(sortedList1);
            Collections.sort(sortedList2);

            for (int i = 0; i < sortedList1.size(); i++) {
                if (!Objects.equals(sortedList1.get(i), sortedList2.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares only chain positions, failed nodes and free nodes, so type, split-brain status
         * and labels can differ without affecting the result. Master and slave must match exactly
         * and secondaries in order, while failed and free nodes may be in any order. The first
         * difference found is logged and ends the check.
         */
        public boolean isEqual(DBClusterDetail detail) {
            if (!masterIP.equals(detail.masterIP)) {
                LOGGER.info("Master IP is different current meta:" + masterIP + " latest meta:" + detail.masterIP);
                return false;
            }

            if (!slaveIP.equals(detail.slaveIP)) {
                LOGGER.info("Slave IP is different current meta:" + slaveIP + " latest meta:" + detail.slaveIP);
                return false;
            }

            if (!areListsSame(this.secondarySlaves, detail.secondarySlaves)) {
                LOGGER.info("secslaves are different current meta:" + String.join(",", this.secondarySlaves) + " latest meta:" + String.join(",", detail.secondarySlaves));
                return false;
            }

            if (!areListsSameRegardlessOfOrder(this.failedNodes, detail.failedNodes)) {
                LOGGER.info("failed nodes are different current meta:" + String.join(",", this.failedNodes) + " latest meta:" + String.join(",", detail.failedNodes));
                return false;
            }

            if (!areListsSameRegardlessOfOrder(this.freeNodes, detail.freeNodes)) {
                LOGGER.info("free nodes are different current meta:" + String.join(",", this.freeNodes) + " latest meta:" + String.join(",", detail.freeNodes));
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "DBClusterDetail [publicIP=" + publicIP + ", masterIP=" + masterIP + ", slaveIP=" + slaveIP + ", secondarySlaves=" + String.join(",", secondarySlaves)
                    + ", failedNodes=" + String.join(",", failedNodes) + ", freeNodes=" + String.join(",", freeNodes) + ", splitBrainSts=" + splitBrainSts + ", type=" + String.join(",", type)
                    + ", Main Grid=" + String.join(",", mgClusterIP) + ", Cluster Label=" + String.join(",", clusterLabel) + "]";

        }
    }

    /**
     * Builds a request-style map of String arrays for ClusterProvisioningTask. Optional keys are
     * added only when their values are non-empty. The presence of a main-grid cluster IP marks the
     * cluster as a disaster-recovery copy.
     */
    private void updateNewClusterDetails(DBClusterDetail latestMeta) throws Exception {
        boolean isDRClusterProvisioning = false;
        Map<String, String[]> paramVsValue = new HashMap<>();
        paramVsValue.put("clusterIp", new String[]{latestMeta.publicIP});
        paramVsValue.put("clusterType", new String[]{latestMeta.ctype});
        paramVsValue.put("masterIp", new String[]{latestMeta.masterIP});
        paramVsValue.put("slaveIp", new String[]{latestMeta.slaveIP});
        if(latestMeta.mgClusterIP != null && !latestMeta.mgClusterIP.isEmpty()){
            paramVsValue.put("mgcluster_ip", new String[]{latestMeta.mgClusterIP});
            paramVsValue.put("mg_master_host", new String[]{latestMeta.mgMasterIP});
            isDRClusterProvisioning = true;
        }
        if(latestMeta.secondarySlaves != null && !latestMeta.secondarySlaves.isEmpty())
            paramVsValue.put("secslaveip", latestMeta.secondarySlaves.toArray(new String[0]));
        if(latestMeta.clusterName != null && !latestMeta.clusterName.isEmpty())
            paramVsValue.put("clusterName", new String[]{latestMeta.clusterName});
        if(latestMeta.clusterLabel != null && !latestMeta.clusterLabel.isEmpty())
            paramVsValue.put("cluster_label", new String[]{latestMeta.clusterLabel});
        if(latestMeta.clusterSpecificDBUrlPop != null && !latestMeta.clusterSpecificDBUrlPop.isEmpty())
            paramVsValue.put("cluster_specific_prop", new String[]{latestMeta.clusterSpecificDBUrlPop});
        if(latestMeta.dataspaceCreationStatus != null && !latestMeta.dataspaceCreationStatus.isEmpty())
            paramVsValue.put("dataspaceCreationStatus", new String[]{latestMeta.dataspaceCreationStatus});

        ClusterDetail cd = ClusterProvisioningTask.formClusterDetail(paramVsValue);
        // Registers the cluster address and each member address with GridNode before provisioning,
        // and ties the members to the cluster's public IP.
        GridNode.addAddress(cd.publicIP, false, true);
        GridNode.addAddress(cd.masterIP, true, true, cd.publicIP);
        GridNode.addAddress(cd.slaveIP, true, true, cd.publicIP);

        List<String> secSlaves = cd.secondarySlaves;
        for (int i = 0; i < secSlaves.size(); i++) {
            GridNode.addAddress(secSlaves.get(i), true, true, cd.publicIP);
        }

        // For disaster-recovery clusters, the new virtual node ID from the returned DataObject
        // keys a site-replication row. Both of that row's states start as NOT_CONFIGURED, and the
        // local DR cluster IP record is then updated.
        DataObject dataObject = APIFactory.getProvisioningRemote().provisionCluster(cd, false, true);
        if(isDRClusterProvisioning){
            Long gvnID = (Long) dataObject.getFirstValue("GridVirtualNode", "VIRTUALNODEID");
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.ConfigureSiteReplicationAction.InsertClusterDetails", gvnID, latestMeta.mgMasterIP,
                    SiteReplicationUtil.NOT_CONFIGURED, SiteReplicationUtil.NOT_CONFIGURED));
            new DRClusterProvisioner(GridNode.getAccountID(cd.publicIP, Configuration.get("server-username")), cd.publicIP).updateDRCIPinLocalJdb(cd.publicIP, cd.clusterLabel);
        }
    }

    /**
     * Returns true when a new cluster was provisioned or the stored metadata was changed, and
     * false when nothing differed. An unknown public IP skips validation and locking and goes
     * straight to provisioning. Existing clusters are validated, compared, and then changed under
     * a lock row that is released in the finally block.
     */
    @Override
    public boolean updateClusterDetails(DBClusterDetail latestMeta) throws Exception {
        AuditLocal audit = APIFactory.getAuditLocal();

        NetworkUtil.validate(latestMeta.publicIP);

        boolean isNewCluster = !DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.getClusterIdFromClusterIp", latestMeta.publicIP));
        if (isNewCluster) {
            LOGGER.log(Level.INFO, "New cluster, hence adding new cluster meta using provision bean with deploy false");
            updateNewClusterDetails(latestMeta);
            return true;
        }

        validate(latestMeta);

        String sql = "";

        latestMeta.clusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.getClusterIdFromClusterIp", latestMeta.publicIP));
        DBClusterDetail currentMeta = DBClusterDetail.getInstance(latestMeta.clusterID, latestMeta.publicIP);

        String oldMeta = currentMeta.toString();

        LOGGER.log(Level.INFO, "old meta -> {0}", new Object[]{currentMeta.toString()});

        // Equal metadata returns before failure handling or locking, so no lock is taken when
        // nothing changed.
        if (currentMeta.isEqual(latestMeta)) {
            LOGGER.log(Level.INFO, "current meta and latest meta are same no changes required");
            return false;
        }

        // Failure notifications are sent before the lock is taken. The stored view is then
        // reloaded because they may have changed it.
        updateFailure(latestMeta, currentMeta);

        currentMeta.refresh();
        LOGGER.log(Level.INFO, "old meta after failure update -> {0}", new Object[]{currentMeta.toString()});
        // The heal-status update doubles as the lock. It is called with 2, the cluster ID and 3,
        // and changes a row only when the cluster is in the expected state, so zero rows means
        // another sync holds it. rowsModified stays 0 when this fails, so the finally block does
        // not release a lock it never took.
        int rowsModified = 0;
        // take the meta sync lock on the cluster
        rowsModified = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.UpdateHealStatus", 2, latestMeta.clusterID, 3));

        if (rowsModified <= 0) {
            LOGGER.info("Unable to get lock for executing meta sync for cluster with cluster id : " + latestMeta.clusterID);
            throw new Exception("Unable to get lock for executing meta sync for cluster with cluster id : " + latestMeta.clusterID);
        }

        LOGGER.info("Got lock for executing meta sync for cluster with id : " + latestMeta.clusterID);

        try {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.updateCIPAdminSts", latestMeta.clusterID, latestMeta.splitBrainSts, new Long(System.currentTimeMillis())));

            // Example: latest {A, B, C, E} against current {A, B, C, D} gives E to provision and D
            // to remove. Removals run last, after the chain, failed and free nodes are settled.
            Set<String> ipsToBeProvisioned = latestMeta.missingIps(currentMeta);
            LOGGER.log(Level.INFO, "IPs to be provisioned -> {0}", new Object[]{ipsToBeProvisioned.toString()});

            Set<String> ipsToBeRemoved = currentMeta.missingIps(latestMeta);
            LOGGER.log(Level.INFO, "IPs to be removed -> {0}", new Object[]{ipsToBeRemoved.toString()});

            // New IPs are provisioned as nodes of this cluster with the latest snapshot's database
            // type. The reload that follows makes them visible in the current view before the
            // chain walk.
            for (String nodeIp : ipsToBeProvisioned) {
                NetworkUtil.validate(nodeIp);
                APIFactory.getProvisioningRemote().provisionNode(nodeIp, latestMeta.publicIP, true, latestMeta.getdbType());
            }

            currentMeta.refresh();
            LOGGER.log(Level.INFO, "old meta after free node addition -> {0}", new Object[]{currentMeta.toString()});

            List<String> latestChain = latestMeta.getClusterChain();
            List<String> existingChain = currentMeta.getClusterChain();

            // Walks to the end of the longer chain. Index 0 is treated as master, 1 as slave and
            // anything beyond as secondary slave. Both chains always have positions 0 and 1, so
            // only secondary positions can fall into the add or delete branch.
            for (int index = 0; index < latestChain.size() || index < existingChain.size(); index++) {
                int nodeType = index == 0 ? Type.MASTER : Type.SLAVE;
                nodeType = index > 1 ? Type.SECONDARY_SLAVE : nodeType;
                int operationalSts = 1;

                boolean update_node_status = false;

                // Reached only for a secondary position that exists in one chain but not the
                // other.
                if (index >= 2 && (index >= latestChain.size() || index >= existingChain.size())) {   //Adding Deleting anyone
                    // An extra node in the stored chain is unlinked from the chain. If the latest
                    // snapshot lists it as failed, it keeps service entries but is marked down
                    // with its failed ID recorded; otherwise it becomes a free node.
                    if (index < existingChain.size()) {  // nodes need to be deleted
                        String nodeIp = existingChain.get(index);
                        Long nodeId = getIDOfNode(nodeIp);

                        deleteGVNext(nodeId);

                        if (latestMeta.failedNodes.contains(nodeIp)) {
                            checkAndAddGCS(nodeIp, nodeType, latestMeta.clusterID);
                            operationalSts = 0;
                            updateGR(nodeId, nodeType, operationalSts, latestMeta.publicIP, latestMeta.clusterID);
                            updateGCS(nodeId, nodeType, false);
                        } else {
                            markAsFreeNode(nodeIp, latestMeta.clusterID, currentMeta.getdbType());
                        }
                    } else {  // nodes need to be added

                        // An extra node in the latest chain is linked after its predecessor in the
                        // latest chain, which is already settled by the earlier iteration. Its
                        // status is then set by the block below.
                        String nodeIp = latestChain.get(index);
                        Long nodeId = getIDOfNode(nodeIp);
                        Long parentId = getIDOfNode(latestChain.get(index - 1));
                        checkAndAddGCS(nodeIp, nodeType, latestMeta.clusterID);
                        insertGVNext(nodeId, parentId, latestMeta.clusterID);
                        update_node_status = true;
                    }
                } else {
                    // Both chains have this position. A status update is needed only when the
                    // failed flag differs between the two views. A different IP is handled by
                    // swapping addresses, so the stored record at this position takes the latest
                    // IP.
                    String latestNodeIp = latestChain.get(index);
                    String existingNodeIp = existingChain.get(index);
                    update_node_status = currentMeta.isFailedNode(existingNodeIp) != latestMeta.isFailedNode(latestNodeIp);
                    if (!latestNodeIp.equals(existingNodeIp)) {
                        swapIP(latestNodeIp, existingNodeIp);
                    }

                    // On a slave grid with a main-grid master IP, the cluster's replication state
                    // is reset to NOT_CONFIGURED. This runs for every position present in both
                    // chains, including master and slave.
                    if(SiteReplicationUtil.isSlaveGrid() && Objects.nonNull(latestMeta.mgMasterIP)){
                        long virtualNodeId =  Long.parseLong(Objects.requireNonNull(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetGridVirtualNodeIdFromClusterIp", latestMeta.publicIP), 1)));
                        String query = QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.ReplicationState", latestMeta.mgMasterIP, SiteReplicationUtil.NOT_CONFIGURED, virtualNodeId);
                        DBUtil.executeUpdate(query);
                    }
                }

                // Marks the node up (1) or down (0) according to the latest failed list. In-chain
                // nodes get a null failed ID in their service entries.
                if (index < latestChain.size() && update_node_status) {

                    String nodeIp = latestChain.get(index);
                    Long nodeID = getIDOfNode(nodeIp);
                    operationalSts = latestMeta.isFailedNode(nodeIp) ? 0 : 1;

                    checkAndAddGCS(nodeIp, nodeType, latestMeta.clusterID);
                    updateGCS(nodeID, nodeType, true);
                    updateGR(nodeID, nodeType, operationalSts, latestMeta.publicIP, latestMeta.clusterID);
                }

                // Reloading after each position lets the next index compare against swaps and
                // links made so far.
                currentMeta.refresh();
                existingChain = currentMeta.getClusterChain();
                LOGGER.log(Level.INFO, "Old meta after iteration  -> {0}", new Object[]{currentMeta.toString()});
            }

            //any failed nodes that may not be in the cluster chain
            for (String nodeIp : latestMeta.failedNodes) {
                // Latest failed IPs that the stored view does not yet list as failed are recorded
                // as failed secondary slaves: service entries ensured, resources marked down and
                // the failed ID set. Adding each IP to the local list stops a repeated IP in the
                // latest list from being processed twice before the reload.
                int operationalSts = 0;
                if (!currentMeta.failedNodes.contains(nodeIp)) {
                    Long nodeId = getIDOfNode(nodeIp);
                    checkAndAddGCS(nodeIp, Type.SECONDARY_SLAVE, latestMeta.clusterID);
                    updateGR(nodeId, Type.SECONDARY_SLAVE, operationalSts, latestMeta.publicIP, latestMeta.clusterID);
                    updateGCS(nodeId, Type.SECONDARY_SLAVE, false);
                    currentMeta.failedNodes.add(nodeIp);
                }
            }

            currentMeta.refresh();
            LOGGER.log(Level.INFO, "Old meta after failed node markings that is not in cluster chain -> {0}", new Object[]{currentMeta.toString()});

            // Latest free IPs not yet free in the stored view lose this cluster's resource rows
            // and are reserved for the current database type. The local add guards against repeats
            // until the reload.
            for (String nodeIp : latestMeta.freeNodes) {
                if (!currentMeta.freeNodes.contains(nodeIp)) {
                    getIDOfNode(nodeIp);
                    markAsFreeNode(nodeIp, latestMeta.clusterID, currentMeta.getdbType());
                    currentMeta.freeNodes.add(nodeIp);
                }
            }

            currentMeta.refresh();
            LOGGER.log(Level.INFO, "Old meta after free node handling -> {0}", new Object[]{currentMeta.toString()});

            // IPs found only in the stored view have their resource rows for this cluster deleted,
            // and then their address records removed.
            for (String nodeIp : ipsToBeRemoved) {
                Long nodeId = getIDOfNode(nodeIp);
                deleteGR(nodeId, latestMeta.clusterID);
                removeNode(nodeIp);
            }

            currentMeta.refresh();
            LOGGER.info("Latest Meta -> " + latestMeta.toString());
            LOGGER.info("Current Meta -> " + currentMeta.toString());

            // Any remaining difference throws. The catch block audits the failure and rethrows,
            // and the finally block still releases the lock.
            if (!currentMeta.isEqual(latestMeta)) {
                throw new Exception("Meta not in sync after change!");
            }

            if (latestMeta.splitBrainSts == 0) {
                audit.audit("Marking Admin status of Cluster as down (chances of splitbrain)", latestMeta.publicIP, "update Cluster Details");
            }

            audit.audit(oldMeta + " -> " + currentMeta.toString(), latestMeta.publicIP, "update Cluster Details");
            return true;
        } catch (Exception e) {
            LOGGER.info("Exception " + e);
            audit.audit("Update Cluster Details failed", latestMeta.publicIP, "update Cluster Details");
            throw e;
        } finally {
            // Only a lock this call acquired is released, by setting the heal status back with the
            // value 1.
            if (rowsModified > 0) {
                // release the meta sync lock
                rowsModified = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.ResetHealStatus", 1, latestMeta.clusterID));
                LOGGER.info("Reverted the met sync lock status for cluster : " + latestMeta.clusterID);
            }
        }
    }

    /**
     * Notifies at most one node per call, checked in priority order. The first match is a master
     * change or failure, then a slave change or failure, then a change or failure at the first
     * secondary slave. The notified IP is the one in the stored view, the node being replaced. For
     * example, an unchanged master with the current slave in the latest failed list notifies the
     * slave.
     */
    private void updateFailure(DBClusterDetail latestMeta, DBClusterDetail currentMeta) throws Exception {
        ClusterMonitor cms = new ClusterMonitor(latestMeta.clusterID);

        if (!latestMeta.masterIP.equals(currentMeta.masterIP) || latestMeta.failedNodes.contains(currentMeta.masterIP)) {
            cms.updateAndTriggerPropagator(currentMeta.masterIP, "Persistence-NT");
            // A master change outside the main database cluster also propagates an
            // abort-all-connections message for the cluster.
            if (!currentMeta.publicIP.equals(GridComponents.getMainDBIP())) {
                Propagator.propagate(currentMeta.clusterID, Propagator.PropagationType.ABORT_ALLCONNECTIONS_PROPAGATION);
            }
        } else if (!latestMeta.slaveIP.equals(currentMeta.slaveIP) || latestMeta.failedNodes.contains(currentMeta.slaveIP)) {
            cms.updateAndTriggerPropagator(currentMeta.slaveIP, "Persistence-NT");
        } else {
            if (currentMeta.secondarySlaves != null && !currentMeta.secondarySlaves.isEmpty()) {
                String secSlavenodeIP = currentMeta.secondarySlaves.get(0);
                if (latestMeta.secondarySlaves == null || latestMeta.secondarySlaves.isEmpty() || !latestMeta.secondarySlaves.get(0).equals(secSlavenodeIP) || latestMeta.failedNodes.contains(secSlavenodeIP)) {
                    cms.updateAndTriggerPropagator(secSlavenodeIP, "Persistence-NT");
                }
            }
        }
    }

    /**
     * Rejects a latest chain with repeated IPs: for example, [A, B, A] has size 3 but a set of 2.
     * Every chain IP must be valid and absent from the free list. Failed IPs may overlap the chain
     * because chain nodes can be failed.
     */
    private void validate(DBClusterDetail latestMeta) throws Exception {
        List<String> latestChain = latestMeta.getClusterChain();
        HashSet<String> set = new HashSet<String>(latestChain);
        if (latestChain.size() != set.size()) {
            throw new Exception("Duplicate present within cluster chain " + String.join(",", latestChain));
        }
        for (String element : latestChain) {
            NetworkUtil.validate(element);
            if (latestMeta.freeNodes.contains(element)) {
                throw new Exception("Node in cluster chain is also present in free node-" + element);
            }
        }
        for (String element : latestMeta.failedNodes) {
            NetworkUtil.validate(element);
        }
        for (String element : latestMeta.freeNodes) {
            NetworkUtil.validate(element);
        }
    }

    /**
     * Joins the IDs with ", ", so [5, 7, 9] becomes "5, 7, 9". A null or empty array yields the
     * two-character text '', so the template still receives a value.
     */
    private String getCommaSeparatedGRList(Long[] grList) {
        String commaSeparatedGRList = "";

        if(grList == null || grList.length == 0){
            commaSeparatedGRList = "''";
        }
        else{
            StringBuilder sb = new StringBuilder();

            // Append the first element
            sb.append(grList[0]);

            // Append subsequent elements, separated by ', '
            for (int i = 1; i < grList.length; i++) {
                sb.append(", ").append(grList[i]);
            }
            commaSeparatedGRList = sb.toString();
        }

        return commaSeparatedGRList;
    }
    
    /**
     * Deletes every resource row of the node within the given cluster. When the node has none, no
     * delete statement is run.
     */
    private void deleteGR(Long nodeID, Long clusterID) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.GetClusterServiceIDsforDelete", nodeID, clusterID);
        List array = DBUtil.getResultsAsLong(sql, 1);
        Long[] grList = (Long[]) array.toArray(new Long[array.size()]);

        if (grList.length == 0) {
            return;
        }

        sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.deleteGR", getCommaSeparatedGRList(grList));
        DBUtil.executeUpdate(sql);
    }

    /**
     * Links the node after its parent within the cluster, stamped with the current time in
     * milliseconds.
     */
    private void insertGVNext(Long nodeId, Long parentId, Long clusterID) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.insertGVNext", nodeId, parentId, clusterID, new Long(System.currentTimeMillis()));
        DBUtil.executeUpdate(sql);
    }

    private void deleteGVNext(Long nodeId) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.deleteGVNext", nodeId);
        DBUtil.executeUpdate(sql);
    }

    /**
     * Swaps the addresses of two stored records through a temporary "_" prefix. For example, with
     * X and Y: X becomes _X, then Y becomes X, then _X becomes Y. Without the temporary step, the
     * first rename would leave both records with the same address, and the third could not tell
     * them apart.
     */
    private void swapIP(String nodeIP, String replaceIP) throws Exception {
        String tempIp = "_" + nodeIP;

        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.updateGA", nodeIP, tempIp);
        DBUtil.executeUpdate(sql);

        sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.updateGA", replaceIP, nodeIP);
        DBUtil.executeUpdate(sql);

        sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.updateGA", tempIp, replaceIP);
        DBUtil.executeUpdate(sql);
    }

    /**
     * A node outside the cluster chain has its own ID stored as the failed node. In-chain nodes
     * pass null instead.
     */
    private void updateGCS(Long latestNodeId, int nodeType, boolean isInClusterChain) throws Exception {
        Long failedNodeId = isInClusterChain ? null : latestNodeId;
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.updateGCS", latestNodeId, nodeType, failedNodeId);
        DBUtil.executeUpdate(sql);
    }

    /**
     * Status 0 uses the updateGR template and any other status uses updateGRStsUp. Both templates
     * get the comma list of the node's resource IDs in this cluster and the current time. A node
     * with no resources passes ''.
     */
    private void updateGR(Long nodeID, int nodeType, int status, String publicIP, Long clusterID) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.GetClusterServiceIDsWithNodeID", nodeID, clusterID);
        List array = DBUtil.getResultsAsLong(sql, 1);
        Long[] grList = (Long[]) array.toArray(new Long[array.size()]);

        GridResource.hasOperationalIds(grList);

        if (status == 0) {
            sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.updateGR", status, getCommaSeparatedGRList(grList), new Long(System.currentTimeMillis()));
        }
        else{
            sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.updateGRStsUp", status, getCommaSeparatedGRList(grList), new Long(System.currentTimeMillis()));
        }
        DBUtil.executeUpdate(sql);
    }

    /**
     * Looks up the address ID for an IP via the updateClusterDetails template. checkAndAddGCS uses
     * GridNode.getIDOfNode instead.
     */
    private Long getIDOfNode(String nodeIP) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.getNodeID", nodeIP);
        return DBUtil.getResultSetAsLong(sql);
    }

    /**
     * Acts only when the node has no service entry. It then creates one entry per service of the
     * cluster, all with the given type, and persists them in a single add. Existing entries are
     * left as they are; updateGCS changes their type.
     */
    private void checkAndAddGCS(String nodeIP, Integer type, Long clusterID) throws Exception {
        Long nodeID = GridNode.getIDOfNode(nodeIP);
        String query = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.isEntryInGCS", nodeID);
        boolean result = DBUtil.hasResult(query);
        if (!result) {
            String sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.InsertNewGridClusterServices", clusterID);
            List serviceList = DBUtil.getResultsAsLong(sql, 1);
            DataObject dObj = DataAccess.constructDataObject();
            for (int i = 0; i < serviceList.size(); i++) {
                Long serviceID = (Long) serviceList.get(i);
                Cluster.appendGridClusterService(dObj, serviceID, type, nodeID);
            }
            DataObject dao = SASPersistenceUtil.getPersistence().add(dObj);
            LOGGER.info("insertNewGridClusterServices" + dao);
            
        }
    }

    /**
     * Removes the node's resource rows in this cluster before marking the address as reserved for
     * the given database type.
     */
    private void markAsFreeNode(String nodeIP, Long clusterID, String dbType) throws Exception {
        Long nodeId = getIDOfNode(nodeIP);
        deleteGR(nodeId, clusterID);

        String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateNodeReservedByValue", dbType, nodeIP);
        DBUtil.executeUpdate(sql);
    }

    /**
     * An address with more than one account loses only the "sas" account's resource. An address
     * with a single account is removed by IP.
     */
    private void removeNode(String nodeIp) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.getAccountCount", nodeIp);
        String count = DBUtil.getResult(sql, 1);
        Long cnt = Long.parseLong(count);
        String acc = "sas";
        if (cnt > 1) {
            sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.deleteResourceIdForAccount", nodeIp, acc);
        } else {
            sql = QueryProvider.get("com.adventnet.sas.server.GridBean.updateClusterDetails.deleteResourceIdForIp", nodeIp);
        }
        DBUtil.executeUpdate(sql);
    }

    /**
     * The failed IP must exist and carry the cluster address's ID as its TAG. It must also not
     * already be in the cluster chain. Finally, it must not appear among free nodes, since listed
     * free nodes count as active; single quotes are doubled before the IP goes into that
     * condition.
     */
    public void checkIsFailedNodeReplacable(String publicIP, String failedIP) throws Exception {

        String sql = QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.getAddressIDForClusterIP", publicIP);
        Long tagId = DBUtil.getResultSetAsLong(sql);

        Long nodeId = GridNode.getIDOfNode(failedIP);

        if (nodeId == null || !Objects.equals(tagId, DBUtil.getResultSetAsLong("SELECT TAG from GridAddress where ADDRESSID=" + nodeId))) { // failed node not exist or not assigned to the cluster 
            throw new Exception(failedIP + (nodeId == null ? " doesn't exist" : " not assigened to the " + publicIP + " cluster."));
        }

        if (ClusterProvisioningTask.doesClusterHasNode(publicIP, failedIP)) {
            throw new Exception(failedIP + " is already in the cluster chain of " + publicIP + " cluster.");
        }

        if (DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetFreeNodeDetails", " and GridAddress.ADDRESS='" + String.valueOf(failedIP).replace("'", "''") + "'"))) { // can't swap - active node
            throw new Exception("IP: " + failedIP + " is not a failed server.");
        }
    }

    /**
     * Rejects a replacement IP that is not alive, is not a valid address, or already has a
     * GridAddress row. Liveness is checked before the address format.
     */
    public void checkReplaceNodeHealth(String replaceIP) throws Exception {

        if (!NodeStore.isAlive(replaceIP)) {
            throw new Exception(replaceIP + " is not alive.");
        }

        NetworkUtil.validate(replaceIP);

        if (DBUtil.hasResult("select ADDRESSID from GridAddress where ADDRESS ='" + replaceIP + "' for update")) {
            throw new Exception("Replace IP:" + replaceIP + " already in the cluster chain");
        }
    }
}
