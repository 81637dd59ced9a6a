/*
 * Rejoins a failed node to its cluster as a secondary slave through a scheduled task. rejoin
 * builds a FailureDetail from request parameters and returns an existing task when it still covers
 * the same cluster and node. Otherwise it validates the node and, in one transaction, stores a
 * task whose input comes from toMap and schedules a one-time job about five seconds later. When
 * the job runs, init rebuilds the FailureDetail and cluster chain from that input.
 * rejoinFailedNode then waits for any resurrection script, lets the deployer handle the failure
 * and provisions the node as a secondary slave.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.SGSchedulePopulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

public class RejoinFailedServer extends ZacTask {
    /**
     * fd and cd are built in init from the task input; until then fd is null.
     */
    FailureDetail fd = null;
    ClusterDetail cd = null;
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(RejoinFailedServer.class.getName());
    public static final String NAME = "Rejoin Failed Server";

    @Override
    public void run(long jobID) throws Exception {
        try {
            setTaskId(jobID);
            loadTaskInfo();
            updateTaskState(TASK_STATE.RUNNING, "Started");
            rejoinFailedNode();
            updateTaskState(TASK_STATE.COMPLETED, "Completed");
            APIFactory.getAuditLocal().audit("Successfully rejoined as secondary slave to cluster: " + fd.publicIP, fd.failedIP, NAME);
        } catch (Exception ex) {
            String safe_msg = Configuration.fadeCredentials(ex.getMessage());
            LOGGER.log(Level.SEVERE, "Rejoin failed, due to : " + safe_msg, ex);
            updateTaskState(TASK_STATE.FAILED, "Failed due to " + safe_msg);
            if(fd != null){ //in case it is thrown before fd was set.
                APIFactory.getAuditLocal().auditFailure(fd.failedIP, "couldn't rejoin, due to exception: " + safe_msg, NAME);
            }
        }
    }

    /**
     * grep -w matches either script name, and grep -qv grep drops the grep process itself and
     * exits 0 only if another line remains. echo $? prints that status, so output 0 means a
     * resurrection script is still running.
     */
    protected boolean isResurrectionRunning() throws Exception {
        String result = "";
        result = SASSshUtil.execute(fd.failedIP, "ps auxwwww| grep -w 'restartFailedPGServerAsSlave\\|restartFailedServerAsSlave' | grep -qv grep; echo $?");
        return result.trim().equals("0");
    }

    /**
     * The node must exist and its GridAddress TAG must equal the cluster's address ID, read with
     * for update so the row is locked for the current transaction. The node must also not already
     * be in the cluster chain, must not be listed as a free node, must pass the secondary-slave
     * checks and must not have been a master. When checkNodeAlive is set, it must also be alive.
     */
    private static void doesRejoinAllowed(FailureDetail fd, boolean checkNodeAlive) throws Exception {
        String sql = QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.getAddressIDForClusterIP", fd.publicIP);
        Long tagId = DBUtil.getResultSetAsLong(sql);
        Long nodeId = GridNode.getIDOfNode(fd.failedIP);

        if( nodeId != null && Objects.equals(tagId, DBUtil.getResultSetAsLong("SELECT TAG from GridAddress where ADDRESSID="+nodeId+" for update")) ) {
            if(ClusterProvisioningTask.doesClusterHasNode(fd.publicIP, fd.failedIP)){
                throw new Exception(fd.failedIP + " is already in the cluster chain of " + fd.publicIP + " cluster.");
            }

            if(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetFreeNodeDetails", " and GridAddress.ADDRESSID="+ nodeId))){
                throw new Exception("IP: " + fd.failedIP +" is not a failed server.");
            }
            SecondarySlaveProvisioningTask.provisioningAllowed(fd);

            if (isFailedMaster(fd.failedIP)) { //can't be rejoined
                throw new Exception("It was a Master node, so can't be rejoined.");
            }
            if(checkNodeAlive && !NodeStore.isAlive(fd.failedIP)) {
                throw new Exception(fd.failedIP + " is not alive.");
            }
        }else{
            // The message depends on whether the node is unknown or its tag does not match the
            // cluster.
            throw new Exception(fd.failedIP + ( nodeId == null ? " doesn't exist" : " assigened to the " + fd.publicIP + " cluster." ) );
        }
    }

    private void rejoinFailedNode() throws Exception {
        // Runs the checks again without the liveness test, because the node may be
        // mid-resurrection; liveness is checked after the wait instead.
        doesRejoinAllowed(fd, false);
        Long nodeId = GridNode.getIDOfNode(fd.failedIP);
        updateNodesInUse(new Long[] { nodeId });
        //wait here till the resurrection is done
        while (isResurrectionRunning()) {
            LOGGER.info("Await to resurrection process. ");
            Thread.sleep(10 * 1000);
        }
        if(!NodeStore.isAlive(fd.failedIP)) { //node might be dead after waiting for resurrection
                throw new Exception(fd.failedIP + " is not alive.");
        }
        //rejoin the failed node
        fd.isFailedNodeAlive = true;
        // The deployer chosen by cluster type receives the failure detail with the node marked
        // alive and resurrectable.
        fd.isResurectable=true;
        DeployerInterface deployer = Deployer.getProxy(fd.type);
        deployer.handleFailure(fd);
        NodeStore.freeNode(fd.failedIP, false);
        // The secondary slave list is replaced with only the failed IP, so provisionSecondarySlave
        // receives that single node rather than the whole chain built in init.
        fd.secondarySlaves = new ArrayList<>();
        fd.secondarySlaves.add(fd.failedIP);
        // Sends HUP to processes named fos on the node before it is provisioned; the echo makes
        // the exit status the command's output.
        SASSshUtil.execute(fd.failedIP , "killall -HUP fos; echo $?");
        APIFactory.getProvisioningRemote().provisionSecondarySlave(fd, false);
    }

    /**
     * A node counts as a former master when ~/fos/pip.txt exists on it (test -e, then echo $?
     * prints 0). If the SSH call fails the answer is unknown, so it throws IllegalStateException
     * rather than assume either way.
     */
    private static boolean isFailedMaster(String failedIP) {
        String result="";
        try
        {
          result = SASSshUtil.execute(failedIP,"test -e ~/fos/pip.txt;echo $?" );
        }
        catch(Exception excp)
        {
          LOGGER.log(Level.INFO, "",excp);
          throw new IllegalStateException("Unable to check whether " + failedIP + " was a Master node.", excp);
        }
        return result.trim().equals("0");
    }

    @Override
    public void init() throws Exception {
        // Reads the keys written by toMap; gVnID was stored as a string and is parsed back to a
        // Long.
        List<String> type = (List<String>) input.get("clusterType");
        String publicIp = (String) input.get("clusterIp");
        String failedNodeIP=(String) input.get("failedNodeIP");
        Long gvid = Long.parseLong(input.get("gVnID").toString());
        fd = new  FailureDetail(gvid,publicIp, type);
        cd = ClusterProvisioningTask.getClusterDetail(fd.publicIP);
        // The new node attaches after the current end of the chain: the slave when there are no
        // secondary slaves, otherwise the last secondary slave. For example, chain slave, s1, s2
        // gives peer s2.
        if(cd.secondarySlaves.size()==0) {
            fd.peerIP=cd.slaveIP;
            fd.secondarySlaves = new ArrayList<>();
        } else {
            fd.peerIP=(String) cd.secondarySlaves.get(cd.secondarySlaves.size()-1);
            // This assigns the cluster detail's own list, so adding the failed IP below also adds
            // it to cd.secondarySlaves.
            fd.secondarySlaves=cd.secondarySlaves;
        }
        fd.masterIP=cd.masterIP;
        fd.slaveIP=cd.slaveIP;
        fd.failedIP=failedNodeIP;
        // The failed node becomes the last slave of the chain and is appended to it as a secondary
        // slave.
        fd.lastSlaveIP=fd.failedIP;
        fd.secondarySlaves.add(fd.failedIP);//Add this failed servers as secondary slave.
        fd.nodeType=Type.SECONDARY_SLAVE;
    }

    /**
     * Entry point from request parameters; returns either an existing matching task or a newly
     * scheduled one.
     */
    public static RejoinFailedServer rejoin(Map<String, String[]> paramsVsValue) throws Exception {
        FailureDetail fd = constructFailureDetail(paramsVsValue);
        RejoinFailedServer task = (RejoinFailedServer) ZacTask.getTask(NAME, fd.publicIP);
        // terminateStaleTask runs on any task found for the cluster. The old task is reused only
        // for the same failed IP, and only when it is active or completed with the node already in
        // the cluster, so repeated requests do not schedule twice.
        if (task != null) { //To check if any task is still running on the same cluster
            terminateStaleTask(task);
            if (Objects.equals(task.fd.failedIP, fd.failedIP) && (task.isActive()
                    ||(task.getTaskState() == TASK_STATE.COMPLETED && ClusterProvisioningTask.doesClusterHasNode(fd.publicIP, fd.failedIP)))) {
                return task;
            }
        }
        // Unlike the check in the job run, this one also requires the node to be alive.
        doesRejoinAllowed(fd, true);
        try {
            SASPersistenceUtil.beginTransaction();
            task = (RejoinFailedServer) ZacTask.addTask(NAME, fd.publicIP, toMap(fd));
            // The job starts five seconds from now and carries the new task's ID, which run
            // receives as jobID and sets as its task ID.
            OneTimeJob onetimejob = new OneTimeJob(task.getTaskId(), RejoinFailedServer.class.getName(), System.currentTimeMillis() + 5000);
            // For example, a resurrection timeout of 1,800,000 ms gives 1,800 + 600 = 2,400
            // seconds.
            onetimejob.setTransactionTimeout(Deployer.getResurrectionTimeOut() / 1000 + 600); // resurrection timeout + 10min
            JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).submitOneTimeJob(onetimejob);
            SASPersistenceUtil.commitTransaction();
            APIFactory.getAuditLocal().audit("Rejoining  failed server: " + fd.failedIP + " on cluster : " + fd.publicIP, fd.failedIP, NAME);
            SASPersistenceUtil.commitTransaction();
            return task;
        } catch(Exception ex) {
            // Any failure while adding or scheduling the task rolls the transaction back and is
            // rethrown to the caller.
            SASPersistenceUtil.rollback();
            LOGGER.log(Level.SEVERE, "Exception occured while adding job to rejoin failed server : ", ex);
            throw ex;
        }
    }

    /**
     * Stores only the fields init needs to rebuild the failure detail; the cluster ID is kept as a
     * string.
     */
    protected static Map<String, Object> toMap(FailureDetail fd) {
        Map<String, Object> input = new HashMap<>();
        input.put("clusterIp", fd.publicIP);
        input.put("clusterType", fd.type);
        input.put("failedNodeIP", fd.failedIP);
        input.put("gVnID", fd.clusterID.toString());
        return input;
    }

    public static FailureDetail constructFailureDetail(Map<String, String[]> paramVsValue) throws Exception {
        // Only the first value of each parameter is used, and a null one fails with a
        // NullPointerException carrying the given message.
        String publicIP = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "clusterIp is mandatory");
        if (!ClusterProvisioningTask.isClusterIPAdded(publicIP)) {
            throw new Exception("Cluster : " + publicIP + " not yet provisioned");
        }
        String failedIP = Objects.requireNonNull(paramVsValue.get("failedNodeIP")[0], "failedNodeIP is mandatory");
        ClusterDetail cd = ClusterProvisioningTask.getClusterDetail(publicIP);  
        Long gvid=null;
        // When the type list contains REDIS, the grid ID comes from the Redis monitoring-jobs
        // query filtered by the cluster address; otherwise it comes from the GVNID query.
        if(cd.getType().contains("REDIS")) { 
            gvid = DBUtil.getResultSetAsLong( QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetRedisClusterMonitoringJobs") + " where ADDRESS='" +publicIP + "'");
        }else {
            gvid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetGVNID",publicIP));
        }
        FailureDetail fd = new FailureDetail(gvid,publicIP, cd.getType());
        // clusterID is set here because toMap reads it when the task is stored.
        fd.clusterID=gvid;
        fd.failedIP= failedIP;
        return fd;
    }
}
