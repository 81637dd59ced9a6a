/*
 * Schedules and runs the addition of one secondary slave node to the end of an existing MySQL or
 * Redis cluster chain. A request map is turned into a FailureDetail holding the cluster's public
 * IP, its current last node as peer and the one new node IP. addSecondarySlaveProvisioningTask
 * checks for a duplicate task, validates the node and cluster health, then stores the task with
 * that detail as input and submits a one-time job five seconds ahead, both in one transaction.
 * When the job fires, run works from fd, which init fills from the stored input: it re-checks the
 * chain, registers the node in the grid if needed, marks it in use and calls the remote
 * provisioning API, moving the task from RUNNING to COMPLETED or FAILED with an audit entry either
 * way.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.SGSchedulePopulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecondarySlaveProvisioningTask extends ZacTask {

    /**
     * Task name under which ZacTask stores and looks up these tasks; together with the cluster
     * public IP it selects the existing task checked for duplicates.
     */
    public static final String NAME = "addSecondarySlave";
    /**
     * Detail of the request this task executes; null until init fills it from the task input,
     * which is why the failure path in run checks it before auditing.
     */
    FailureDetail fd = null;
    /**
     * Deploy flag handed to the remote call; true unless init reads false from the stored input.
     */
    private boolean deployVal      = true;

    private static final Logger LOGGER = Logger.getLogger(SecondarySlaveProvisioningTask.class.getName());

    /**
     * Chooses the remote call by cluster type: a type containing REDIS goes to the Redis variant,
     * which takes no deploy flag, and every other type passes deploy through. The transaction
     * timeout is set to 60*60*12 = 43200 before either call.
     */
    private static void provisionSecondarySlave(FailureDetail fd, boolean deploy) throws Exception {
        DataAccess.getTransactionManager().setTransactionTimeout(60*60*12);

        if (fd.type.contains("REDIS")) {
            APIFactory.getProvisioningRemote().provisionRedisSecondarySlave(fd);
        } else {
            APIFactory.getProvisioningRemote().provisionSecondarySlave(fd, deploy);
        }
    }

    /**
     * Health gate for non-Redis clusters only: resolves the DB cluster ID from the public IP and
     * throws when its health check fails, so no node is added to a chain that already has a
     * failure. Redis clusters pass without any check.
     */
    public static void provisioningAllowed(FailureDetail fd) throws Exception {
        if (!fd.type.contains("REDIS")) {
            Long dbMasterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getDBClusterID", fd.publicIP));
            boolean health = DataSourceHandler.isClusterHealthCheckOK(dbMasterId);

            LOGGER.info("DBMaster ID : " + dbMasterId + " - is UP : " + health);
            if (!health) {
                throw new Exception("Cluster chain has failure, thus neither additional-slave provisioning nor failed-node rejoin allowed.");
            }
        }
    }

    /**
     * Returns true when the requested node already sits in the chain as master, slave or secondary
     * slave, so a repeated request counts as done. Otherwise the chain's current last node (last
     * secondary slave, or the slave when there are none) must still equal the peer recorded when
     * the request was built: with peer C, slave B and secondary slaves [C] it passes, but if D was
     * appended meanwhile the last node is D and it throws. It then applies the health gate and
     * returns false.
     */
    public static boolean isProvisioningAlreadyCompleted(FailureDetail fd) throws Exception {
        ClusterDetail cd = ClusterProvisioningTask.getClusterDetail(fd.publicIP);
        String lastSlave = null;

        if (cd.secondarySlaves.size() == 0) {
            lastSlave = cd.slaveIP;
        } else {
            lastSlave = (String) cd.secondarySlaves.get(cd.secondarySlaves.size()-1);
        }

        String newSecSlaveIP = fd.secondarySlaves.get(0);
        if(!cd.masterIP.equals(newSecSlaveIP) && !cd.slaveIP.equals(newSecSlaveIP) && !cd.secondarySlaves.contains(newSecSlaveIP)) {
            if (!lastSlave.equals(fd.peerIP)) {
                throw new Exception("Aborting additional slave provisioning because of change in the cluster chain.");
            }
            provisioningAllowed(fd);
        } else {
            LOGGER.info("Consider additional slave provisioning as already completed since IP : " + newSecSlaveIP + " is already inside the cluster chain.");
            return true;
        }

        return false;
    }

    @Override
    public void run(long jobID) throws Exception {
        try {
            setTaskId(jobID);
            loadTaskInfo();
            updateTaskState(ZacTask.TASK_STATE.RUNNING, "Started");

            // When the node is already in the chain, all provisioning is skipped but the task is
            // still marked COMPLETED below.
            if (!isProvisioningAlreadyCompleted(fd)) {
                // The node is registered in the grid first if its address is unknown, since the
                // node ID looked up next must exist; the type is reduced to REDIS or MYSQL for
                // that call.
                if (GridNode.doesAddressExist(fd.secondarySlaves.get(0)) == false) {
                    String type = fd.type.contains("REDIS") ? "REDIS" : "MYSQL";
                    APIFactory.getProvisioningRemote().provisionNode(fd.secondarySlaves.get(0),fd.publicIP,true,type);
                }

                // Only the new node is marked in use, and this happens before the remote
                // provisioning starts.
                Long[] nodeIds = new Long[] {GridNode.getIDOfNode(fd.secondarySlaves.get(0))};
                updateNodesInUse(nodeIds);

                provisionSecondarySlave(fd, deployVal);
            }

            updateTaskState(ZacTask.TASK_STATE.COMPLETED, "Completed");
            String freeIp = fd.secondarySlaves.get(0);
            APIFactory.getAuditLocal().audit("Node "+freeIp+" provisioned as secondary slave to cluster : "+fd.publicIP, freeIp);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Secondary slave provision failed!", ex);
            // Credentials are faded out of the exception message before it is stored as the task's
            // state message.
            updateTaskState(ZacTask.TASK_STATE.FAILED, "Failed due to " + Configuration.fadeCredentials(ex.getMessage()));

            if (fd != null) {
                String freeIp = fd.secondarySlaves.get(0);
                APIFactory.getAuditLocal().auditFailure(freeIp, "failed for cluster : "+fd.publicIP, "Provisioning: Additional slave");
            }
        }
    }

    /**
     * Two requests count as the same when they ask for the same new node IP; no other field is
     * compared.
     */
    private static boolean isEqual(FailureDetail fd, FailureDetail fd1) throws Exception {
        String ip1 = fd.secondarySlaves.get(0);
        String ip2 = fd1.secondarySlaves.get(0);
        return ip1.equals(ip2);
    }

    /**
     * Uses the first value of the clusterIp and secslaveip parameters, and the cluster must
     * already be provisioned. The cluster ID comes from the Redis monitoring job for Redis types
     * and from the GVNID query otherwise. peerIP captures the chain's current last node so that
     * run can later detect a changed chain.
     */
    public static FailureDetail constructFailureDetail(Map<String, String[]> paramVsValue) throws Exception {
        String publicIP = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "clusterIp is mandatory");
        if (ClusterProvisioningTask.isClusterIPAdded(publicIP) == false) {
            throw new Exception("Cluster : " + publicIP + " not yet provisioned");
        }

        String secSlave          = Objects.requireNonNull(paramVsValue.get("secslaveip")[0]);
        ClusterDetail cd         = ClusterProvisioningTask.getClusterDetail(publicIP);
        Long gvid                = null;

        if (cd.getType().contains("REDIS")) {
            gvid = getRedisClusterMonitoringJobId(publicIP);
        } else {
            gvid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetGVNID", publicIP));
        }

        FailureDetail fd   = new FailureDetail(gvid, publicIP, cd.getType());
        List<String> iplist = new ArrayList<String>();
        iplist.add(secSlave);

        if (cd.secondarySlaves.size() == 0) {
            fd.peerIP = cd.slaveIP;
        } else {
            fd.peerIP = (String) cd.secondarySlaves.get(cd.secondarySlaves.size()-1);
        }

        fd.secondarySlaves   = iplist;
        fd.masterIP          = cd.masterIP;
        fd.isResurectable    = false;
        fd.clusterID         = gvid;

        return fd;
    }

    /**
     * Returns the first row's job ID for the address, or null when no row matches or the column is
     * SQL NULL; wasNull must be read right after getLong because getLong returns 0 for NULL.
     */
    private static Long getRedisClusterMonitoringJobId(String address) throws Exception {
        String query = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetRedisClusterMonitoringJobs") + " where ADDRESS=?";
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement pst = connection.prepareStatement(query)) {
            pst.setString(1, address);
            try (ResultSet rs = pst.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                long value = rs.getLong(1);
                return rs.wasNull() ? null : value;
            }
        }
    }

    /**
     * deploy defaults to true and is only overridden when the parameter is present; any value
     * other than a case-insensitive true parses as false.
     */
    public static SecondarySlaveProvisioningTask addSecondarySlaveProvisioningTask(Map<String, String[]> paramVsValue) throws Exception {
        FailureDetail fd = constructFailureDetail(paramVsValue);
        boolean deploy = true;
        if (paramVsValue.get("deploy") != null) {
            deploy = Boolean.parseBoolean(paramVsValue.get("deploy")[0]);
        }

        return addSecondarySlaveProvisioningTask(fd, deploy);
    }

    /**
     * An existing task for the same cluster and node is returned instead of a new one while it is
     * active, or when it completed and the node is already in the chain; any other existing task
     * leads to a new one. A changed chain makes the completion check throw here, before the
     * transaction block.
     */
    public static SecondarySlaveProvisioningTask addSecondarySlaveProvisioningTask(FailureDetail fd, boolean deploy) throws Exception {
        SecondarySlaveProvisioningTask task = null;
        task = (SecondarySlaveProvisioningTask) (ZacTask.getTask(NAME, fd.publicIP));

        boolean duplicateReq = false;
        if (task != null) {
            terminateStaleTask(task);
            duplicateReq = isEqual(task.fd, fd);

            if (duplicateReq) {
                if(task.isActive() || ((task.getTaskState() == TASK_STATE.COMPLETED) && SecondarySlaveProvisioningTask.isProvisioningAlreadyCompleted(fd))) {
                    return task;
                }
            }
        }

        try {
            // Passes !deploy as excludeProcessCheck, so a request with deploy false sets it to
            // true.
            checkIfAnyProcessRunning(fd, !deploy);
            provisioningAllowed(fd);              // new deployment/slave addition only allowed when chain does not have failure

            // Task creation and job submission share one transaction, so a failed submission rolls
            // back the stored task as well.
            SASPersistenceUtil.beginTransaction();
            task = (SecondarySlaveProvisioningTask) ZacTask.addTask(NAME, fd.publicIP, toMap(fd, deploy));

            // The job is keyed by the task ID, which run later receives as jobID and sets as its
            // task ID.
            OneTimeJob onetimejob = new OneTimeJob(task.getTaskId(), SecondarySlaveProvisioningTask.class.getName(), System.currentTimeMillis()+5000);   // run after 5 seconds
            onetimejob.setTransactionTimeout(-1);
            JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).submitOneTimeJob(onetimejob);
            SASPersistenceUtil.commitTransaction();

            String freeIp = fd.secondarySlaves.get(0);
            APIFactory.getAuditLocal().audit("Provisioning secondary Slave @  "+freeIp+" [deploy : " + deploy + "] for cluster : "+fd.publicIP, freeIp);

            return task;
        } catch (Exception ex) {
            SASPersistenceUtil.rollback();
            LOGGER.log(Level.SEVERE, "Exception occured while addingCluster provisioning Task : ",ex);
            throw ex;
        }
    }

    /**
     * Same check with excludeProcessCheck false.
     */
    public static void checkIfAnyProcessRunning (FailureDetail fd) throws Exception {
        checkIfAnyProcessRunning(fd, false);
    }

    /**
     * Requires the cluster to be provisioned, then hands the first requested IP and the cluster
     * type to the node check.
     */
    public static void checkIfAnyProcessRunning (FailureDetail fd, boolean excludeProcessCheck) throws Exception {
        if (ClusterProvisioningTask.isClusterIPAdded(fd.publicIP) == false) {
            throw new Exception("Invalid cluster state: can't provision sec-slave to cluster that is not yet provisioned");
        }

        String secSlave = fd.secondarySlaves.get(0).toString();
        ClusterProvisioningTask.checkIsProvisionable(secSlave, fd.type, excludeProcessCheck);

    }

    /**
     * Serialises the detail into the task input read back by init: the cluster ID as a string or
     * null, the deploy flag as a Boolean, and only the first secondary slave.
     */
    protected static Map<String, Object> toMap(FailureDetail fd, boolean deploy) {
        Map<String, Object> input = new HashMap<String, Object>();
        input.put("clusterIp"     , fd.publicIP);
        input.put("masterIp"      , fd.masterIP);
        input.put("peerIp"        , fd.peerIP);
        input.put("clusterType"   , fd.type);
        input.put("failedNodeIP"  , fd.failedIP);
        input.put("secslaveip"    , fd.secondarySlaves.get(0));
        input.put("gVnID"         , fd.clusterID == null ? null : fd.clusterID.toString());
        input.put("deploy"        , deploy);

        return input;
    }

    /**
     * Rebuilds fd from the input written by toMap; peer and cluster ID come from that stored
     * input, not the live chain. gVnID and deploy are parsed from their string forms, so string
     * and Boolean values both work, and for Redis clusters the max memory is also loaded for the
     * remote call.
     */
    @Override
    public void init() throws Exception {
        List<String> type        = (List<String>)this.input.get("clusterType");
        String publicIp          = (String)this.input.get("clusterIp");
        String masterIp          = (String)this.input.get("masterIp");
        String peerIp            = (String)this.input.get("peerIp");
        String secSlave          = (String)this.input.get("secslaveip");
        Object gvnIdValue = this.input.get("gVnID");
        Long gvid = gvnIdValue == null ? null : Long.parseLong(gvnIdValue.toString());

        fd       = new FailureDetail(gvid, publicIp, type);
        List<String> iplist = new ArrayList<String>();
        iplist.add(secSlave);

        fd.peerIP             = peerIp;
        fd.secondarySlaves    = iplist;
        fd.masterIP           = masterIp;
        fd.isResurectable     = false;

        if (fd.type.contains("REDIS")) {
            long maxMemory = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetRedisMaxMemory", fd.publicIP));
            this.fd.redisMaxMemory = maxMemory;
            LOGGER.info("Redis MaxMemory : " + this.fd.redisMaxMemory);
        }
        deployVal = Boolean.parseBoolean(this.input.get("deploy").toString());
    }
}
