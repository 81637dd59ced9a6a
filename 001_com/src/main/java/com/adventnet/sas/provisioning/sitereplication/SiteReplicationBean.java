/*
 * Records and maintains site replication state for grid virtual nodes. It stores grid details,
 * tracks a monitoring status and error code per node in the SiteReplicationState table, and starts
 * or recovers the grid monitor on remote hosts over SSH. The start methods run a configured shell
 * command, check that the monitor is running, and then call updateGridMonStatus to mark the node
 * UP. handleErrorCondition runs a recovery command chosen by error code and database types, then
 * calls checkAndStartGridMon. Commands come from Configuration templates whose arg placeholders
 * are replaced with quoted passwords, IPs or empty strings.
 */
package com.adventnet.sas.provisioning.sitereplication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.adventnet.sas.rexec.RexecConfig;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.ReplSyncerUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used during site replication set up and maintainance.
 *
 */
public class SiteReplicationBean implements SiteReplicationRemote {

    private static final Logger LOGGER = Logger.getLogger(SiteReplicationBean.class.getName());

    /**
     * Copies the current grid details from GridComponents into a new GridDetails row and adds it
     * through the SAS persistence. GRIDID is never set here, so the row carries a
     * UniqueValueHolder placeholder for that column.
     */
    @Override
    public void provisionGrid() throws Exception {
        LOGGER.log(Level.FINE, "Provisioning grid ");
        GridDetails details = GridComponents.getGridDetails();
        Row row = new Row("GridDetails");
        row.set("GRIDNAME", details.getName());
        row.set("GRIDTYPE", details.getType());
        row.set("TRANSPOSERIP", details.getTransposerIP());
        row.set("MASTERGRID_CONTACTURL", details.getMasterGridContactUrl());
        row.set("STATE", details.getState());
        row.set("PROVISIONTIME", new Long(details.getProvisionTime()));
        UniqueValueHolder placeHolder = (UniqueValueHolder) row.get("GRIDID");
        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        SASPersistenceUtil.getPersistence().add(dObj);
    }

    /**
     * Loads the SiteReplicationState row for the virtual node and writes it back only if STATUS or
     * ERRORCODE actually changed. For example, a stored STATUS of 1 with status 1 and
     * DONT_UPDATE_ERROR leaves needsUpdate false, so nothing is written or audited. The update
     * goes through the "Persistence-NT" bean. The code expects a row to exist for gvnID and a
     * non-null STATUS value.
     */
    @Override
    public void updateGridMonStatus(Long gvnID, int status, int errorCode, String publicIPForAudit)
        throws Exception {
        LOGGER.log(Level.INFO, "updateGridMonStatus for "+gvnID+" ("+publicIPForAudit+") and status " + status + " Error code"+errorCode);
        String nameOfColumnToUpdate = "STATUS";
        String siteReplStateTable = "SiteReplicationState";
        Row row = new Row(siteReplStateTable);
        row.set("VIRTUALNODEID", gvnID);
        DataObject dObj = DataAccess.get(siteReplStateTable, row);
        Row rowRes = dObj.getFirstRow(siteReplStateTable);
        Object oldStatus = rowRes.get(nameOfColumnToUpdate);
        Object newStatus = new Integer(status);
        boolean needsUpdate = false;
        if (!oldStatus.equals(newStatus)) {
            LOGGER.log(Level.INFO, "Status change " + oldStatus + " and " + newStatus);
            rowRes.set(nameOfColumnToUpdate, newStatus);
            needsUpdate = true;
        }

        nameOfColumnToUpdate = "ERRORCODE";
        Object oldError = null;
        // The DONT_UPDATE_ERROR sentinel leaves ERRORCODE untouched. In that case oldError stays
        // null, so the audit text shows null as the old error.
        if(errorCode != SiteReplicationUtil.DONT_UPDATE_ERROR) {
                    oldError = rowRes.get(nameOfColumnToUpdate);
                    Object newError = new Integer(errorCode);
                    if(!oldError.equals(newError)) {
                        LOGGER.log(Level.INFO, "Error changes " + oldError + " and " + newError);
                        rowRes.set(nameOfColumnToUpdate, newError);
                        needsUpdate = true;
                    }
        }

        // The row is marked as updated in the DataObject before the update call, so that call has
        // a change to persist.
        if (needsUpdate) {
            dObj.updateRow(rowRes);
            ((Persistence) BeanUtil.lookup("Persistence-NT")).update(dObj);
            // Callers in this class pass null here, so status changes made by startGridMon and
            // checkAndStartGridMon are not audited by this method.
            if(publicIPForAudit != null) {
                APIFactory.getAuditLocal().audit("Grid Monitoring status changed for "+publicIPForAudit+" --> "+status+"("+oldStatus+")," + errorCode+"("+oldError+" )", publicIPForAudit, "Monitoring");
            }
        }
    }

    /**
     * Flattens each row of the named replication-state query into five string-valued keys. For
     * node 7 with public IP P, the keys are "7_MASTER" and "P_MASTER" (master IP), "P" (status),
     * "P_ID" ("7") and "P_ERR" (error code). The connection is closed in finally on both paths;
     * failures are logged and rethrown.
     */
    @Override
    public Hashtable getSiteReplicationState() throws Exception {
        Connection con = RelationalAPI.getInstance().getConnection();
        Hashtable gridDetHash = new Hashtable();
        try {
            String sql = QueryProvider
                .get("com.adventnet.sas.provisioning.sitereplication.SiteReplicationBean.ReplicationState");
            ResultSet rs = con.createStatement().executeQuery(sql);
            while (rs.next()) {
                int gvnID = rs.getInt("VIRTUALNODEID");
                // The public IP is not a query column; it is looked up per row from the virtual
                // node details.
                String clusterIP = Cluster.getVirtualNodeDetail(new Long(gvnID)).publicIP;
                String masterIP = rs.getString("MASTERIP");
                gridDetHash.put(gvnID + "_MASTER", masterIP);
                gridDetHash.put(clusterIP, "" + rs.getInt("STATUS"));
                gridDetHash.put(clusterIP + "_MASTER", masterIP);
                gridDetHash.put(clusterIP + "_ID", "" + gvnID);
                gridDetHash.put(clusterIP + "_ERR", "" + rs.getInt("ERRORCODE"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read site replication state", e);
            throw e;
        } finally {
            con.close();
        }
        return gridDetHash;
    }

    /**
     * Fills the gridmon-start template: arg1 becomes the quoted MySQL root password and arg2 is
     * removed. isGridMonRunning then checks the result with retries. On success the node is marked
     * UP with NOT_CONFIGURED. On failure the event is audited and an exception is thrown, and the
     * stored status is left unchanged.
     */
    @Override
    public void startGridMon(Long cid, String ipToExecute) throws Exception {
        String cmd = Configuration.get("gridmon-start");
        cmd = cmd.replace("arg1", GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password")));
        cmd = cmd.replaceAll("arg2", "");
        SASSshUtil.execute(ipToExecute, cmd);

        boolean gridMonRunning = isGridMonRunning(ipToExecute);
        if (gridMonRunning) {
            updateGridMonStatus(cid, SiteReplicationUtil.UP, SiteReplicationUtil.NOT_CONFIGURED, null);
            APIFactory.getAuditLocal().audit("Grid Mon Started in " + ipToExecute, ipToExecute, "Monitoring");
        } else {
            APIFactory.getAuditLocal().audit("Grid Mon failed to start in " + ipToExecute, ipToExecute, "Monitoring");
            throw new Exception("Unable to start grid mon for " + ipToExecute + ". Check gridmon logs.");
        }
    }

    /**
     * Before starting the monitor, resolves the cluster IP for cid, derives its private IP and
     * records it as the DR master in MG. The database vendor for cid decides which command is
     * built.
     */
    @Override
    public void checkAndStartGridMon(Long cid, String ipToExecute) throws Exception {

        String clusterIP = DBUtil.getResult(QueryProvider
                .get("com.adventnet.sas.provisioning.sitereplication.SiteReplicationBean.GetClusterIPForCID", cid), 1);
        String drMasterIP = ReplSyncerUtil.getPrivateIPFromClusterIP(clusterIP);
        SiteReplicationUtil.updateDRMasterIPInMG(clusterIP, drMasterIP);

        String cmd = Configuration.get("checkAndStart-gridmon");

        String db_vendor = DBUtil.getResult(QueryProvider
                .get("com.adventnet.sas.provisioning.sitereplication.SiteReplicationBean.GetTypeForCID", cid), 1);

        String clusterLabel = "";
        boolean isNewFlowForPg = false;
        String cmdSuffix = "";

        // For Postgres, two extra arguments are prepared: the master grid contact URL followed by
        // "grid/login/SiteReplication", and the quoted node password. The command is also prefixed
        // with an export of the cluster label and switched to the PG function name.
        if("POSTGRES".equalsIgnoreCase(db_vendor)) {
            cmdSuffix = APIFactory.getGridRemote().getGridDetails().getMasterGridContactUrl()+"grid/login/SiteReplication "+GridUtil.encloseInSingleQuotes(Configuration.nodePassword());
            clusterLabel = Cluster.getClusterLabelForGVNId(cid);
            // When this compatibility check passes, the command string built here is not run.
            // ReplSyncerUtil starts the monitor using only the host and cluster label.
            isNewFlowForPg = SiteReplicationUtil.isCompatibleSasProvisioning(0);
            cmd = "export db_cluster_label="+clusterLabel+";" + cmd;
            cmd = cmd.replace("checkAndStartGridMon", "checkAndStartGridMonPG");
        }

        // The suffix is appended only after arg1 is replaced, so text in the URL or node password
        // is never treated as a placeholder.
        cmd = cmd.replace("arg1", GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password")));
        if(!cmdSuffix.isEmpty()) {
            cmd += " "+cmdSuffix;
        }
        try {
            if(isNewFlowForPg) {
                ReplSyncerUtil.invokeStartGridmonCmd(ipToExecute, clusterLabel);
            } else {
                SASSshUtil.execute(ipToExecute, cmd);
            }

            // This check uses ClusterMonitor rather than the local retrying isGridMonRunning
            // helper.
            if(!ClusterMonitor.isGridMonRunning(ipToExecute)) {
                APIFactory.getAuditLocal().audit("Grid Mon failed to start in " + ipToExecute, ipToExecute, "Monitoring");
                throw new Exception("Unable to start grid mon for "+ipToExecute+". Check gridmon logs.");
            }
            updateGridMonStatus(cid, SiteReplicationUtil.UP, SiteReplicationUtil.NOT_CONFIGURED, null);

            // Lock files are removed for every non-MySQL vendor, and for MySQL only when GTID is
            // not enabled on the host.
            if(!"MYSQL".equalsIgnoreCase(db_vendor) || !ReplSyncerUtil.isGtidEnabled(ipToExecute)) {
                LOGGER.log(Level.INFO, "Removing lock files in MG for cluster IP {0} as GTID mode is not enabled.", clusterIP);
                SiteReplicationUtil.removeLockFilesInMGInvokedFromDR(clusterIP);
            }

            APIFactory.getAuditLocal().audit("Grid Mon Started in " + ipToExecute, ipToExecute, "Monitoring");
        } catch(Exception excep) {
            APIFactory.getSiteReplicationRemote().updateGridMonStatus(cid, SiteReplicationUtil.DOWN, SiteReplicationUtil.MANUAL_INTERVENTION_NEEDED, null);
            throw excep;
        }
    }

    /**
     * Runs the gridmon-check command. The result is true only if the command completes without an
     * ExecutionException, as decided by executeCommand's retry rules.
     */
    private boolean isGridMonRunning(String clusterIP) throws Exception {
        String cmd = Configuration.get("gridmon-check");
        boolean status = executeCommand(clusterIP, cmd);
        LOGGER.log(Level.INFO, "isGridMonRunning for " + clusterIP + " --> " + status);
        return status;
    }

    /**
     * Only two error codes are handled; any other code throws before the monitor is restarted.
     * After recovery, checkAndStartGridMon also resets the node's status to UP.
     */
    @Override
    public void handleErrorCondition(String ipToExecute, String masterGridMasterIP, Long cid, int errorCode, List types) throws Exception {
        LOGGER.log(Level.INFO, "Handling errorCode " + errorCode + " for " + ipToExecute + " "+masterGridMasterIP);
        if (errorCode == SiteReplicationUtil.MASTER_DOWN_AND_SLAVE_HAS_TAKEN_OVER) {
            handleSGMasterFailure(ipToExecute, masterGridMasterIP, types);
            APIFactory.getAuditLocal().audit("Slave Grid Master Failure handled successfully in " + ipToExecute, ipToExecute, "Monitoring");
        } else if (errorCode == SiteReplicationUtil.MG_MASTER_DOWN_AND_NEW_SLAVE_HAS_TAKEN_OVER) {
            handleMGMasterFailure(ipToExecute, masterGridMasterIP, types);
            APIFactory.getAuditLocal().audit("Master Grid Master Failure handled successfully in " + ipToExecute, ipToExecute, "Monitoring");
        } else {
            throw new Exception("Cannot handle this error Code " + errorCode);
        }

        checkAndStartGridMon(cid, ipToExecute);
    }


    /**
     * MYSQL is checked first, so a types list containing both vendors takes the MySQL path. A list
     * with neither does nothing here, yet the caller still audits success.
     */
    private void handleMGMasterFailure(String ipToExecute, String masterGridNewMasterIP, List types) throws Exception {
        String command = Configuration.get("site-mg-master-failure");
        if(types.indexOf("MYSQL") != -1) {
            ReplSyncerUtil.invokeHandleMGMasterFailureCmd(ipToExecute, masterGridNewMasterIP, command);
        } else  if (types.indexOf("POSTGRES") != -1) {
            command = command.replace("handleMGMasterFailure", "handleMGMasterFailurePG");
            replaceAndInvoke(ipToExecute, masterGridNewMasterIP, command);
        }

    }

    /**
     * Uses the same vendor precedence as handleMGMasterFailure: MySQL through ReplSyncerUtil,
     * Postgres through the PG variant of the configured command.
     */
    private void handleSGMasterFailure(String ipToExecute, String masterGridMasterIP, List types) throws Exception {
        String command = Configuration.get("site-sg-master-failure");
        if(types.indexOf("MYSQL") != -1) {
            ReplSyncerUtil.invokeHandleSGMasterFailureCmd(ipToExecute, masterGridMasterIP, command);
        } else  if (types.indexOf("POSTGRES") != -1) {
            command = command.replace("handleSGMasterFailure", "handleSGMasterFailurePG");
            replaceAndInvoke(ipToExecute, masterGridMasterIP, command);
        }
    }

    /**
     * Fills the failure-command template: arg1 becomes the master IP, arg2 the quoted MySQL root
     * password, and arg3 and arg4 are blanked. The command runs with the longest remote-exec
     * timeout, and the log shows it with credentials faded.
     */
    private void replaceAndInvoke(String ipToExecute, String masterGridMasterIP, String command)
        throws Exception {
        String cmd = command;
        cmd = cmd.replaceAll("arg1", masterGridMasterIP);
        cmd = cmd.replace("arg2", GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password")));
        cmd = cmd.replaceAll("arg3", "");
        cmd = cmd.replaceAll("arg4", "");

        /* The replication user credentials are exported along with the command */
        String output = SASSshUtil.execute(ipToExecute, Configuration.getUserCredentialAsExport(Configuration.DBUser.REPLICATION)+cmd, RexecConfig.MAX_TIME_OUT);
        LOGGER.log(Level.INFO, "Output from " + Configuration.fadeCredentials(cmd) + "..........." + output);
    }

    /**
     * Separates a command that ran and failed (ExecutionException, which returns false at once)
     * from a host that could not be reached. Unreachable hosts are retried every second until
     * there have been more than two attempts and more than 60 seconds have passed. For example, a
     * third failure at 2 s only sleeps, while a failure after 61 s gives up. Every failed attempt
     * is audited.
     */
    private boolean executeCommand(String address, String cmd) throws Exception {
        int no_of_trials = 0;
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                no_of_trials++;
                SASSshUtil.execute(address, cmd);
                return true;
            } catch (ExecutionException excp) {
                return false;
            } catch (Exception excp) {
                String desc = "Not able to fexec when monitroring gridmon";
                LOGGER.log(Level.INFO, "Not able to fexec to " + address, excp);
                long timeElapsed = System.currentTimeMillis() - startTime;
                boolean hasTimeElapsed = timeElapsed > 60 * 1000l;
                boolean hasRetried = no_of_trials > 2;
                // Both limits must be met, so a host that fails fast is still retried for a full
                // minute, and a slow single attempt past 60 s is still retried until the third
                // attempt.
                if (hasRetried && hasTimeElapsed) {
                    APIFactory.getAuditLocal().audit(desc + " for " + timeElapsed + " ms. No of retries:" + no_of_trials + " Assume gridmon as failed." + excp, address);
                    return false;
                } else {
                    APIFactory.getAuditLocal().audit(desc + ". Will retry after some time. Time elapsed:" + (timeElapsed) + " ms. No of retries:" + no_of_trials + ". " + excp, address);
                    Thread.sleep(1000);
                }
            }
        }
    }
}
