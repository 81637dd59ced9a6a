/*
 * Runs a MySQL space move as a resumable sequence of steps, kept in the inherited step field and
 * advanced through updateMsgAndStep. At ADDED it does the dump and restore, then moves to
 * DUMP_RESTORE_COMPLETED. At any other step it starts a BinlogParser daemon thread for delta sync,
 * which all polling loops share: each loop checks the parser's recorded exception and stops the
 * job if it failed. From its stored step the job waits for source replication, then for binlog
 * parsing, then for the account remap, refreshes space details and finishes. Static helpers
 * install MySQL on a node and compare dotted version strings.
 */
package com.adventnet.sas.moveds;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SpaceDetailCache;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MysqlMoveDataspace extends AbstractMoveDataspace
{
    private final static Logger LOGGER = Logger.getLogger(MysqlMoveDataspace.class.getName());
    /**
     * infoPut key under which checkBinlogLag records the time the delta data caught up, for mock
     * and real moves alike.
     */
    private static final String MOCK_MOVEDS_END_TIME = "mockMoveDsEndTime";
    /**
     * Milliseconds spent waiting for replication in delta sync, summed across runs: seeded from
     * the stored deltaDuration and grown by updateDeltaDuration.
     */
    private long duration;
    /**
     * Time of the last updateDeltaDuration call (or of delta-sync start), so each call adds only
     * the time since then.
     */
    private long prevTimeStamp;

    /**
     * Step ids are stored as ints and have gaps (1, 2, 5, 6, 7), so ids 3 and 4 have no constant.
     */
    public enum MysqlMoveDataspaceStep
    {
        ADDED(1),
        DUMP_RESTORE_COMPLETED(2),
        BINLOG_CAUGHTUP(5),
        ACCOUNT_REMAPPED(6),
        FINISHED(7);

        private int id;

        MysqlMoveDataspaceStep(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        /**
         * Linear search over the constants; an id with no constant, such as 3, throws
         * NonFatalException, which the caller's handler turns into a suspended job.
         */
        public static MysqlMoveDataspaceStep getStatus(int id) throws NonFatalException
        {
            for(MysqlMoveDataspaceStep status : MysqlMoveDataspaceStep.values())
            {
                if (status.id == id)
                {
                    return status;
                }
            }
            throw new NonFatalException("Unknown Move dataspace step for id : " + id);
        }
    }

    @Override
    protected void invokeMoveDataspace() throws Exception
    {
    	if(step == MysqlMoveDataspaceStep.ADDED.getId())
    	{
    		// Only the first user domain id is passed to the import and export.
    		Long id = userDomainIds.get(0);
    		try
    		{
    			AccountImportExport.doUserImportExport(id, toCustomerId, false, jobID, this);
    			// Reached only when the import and export returns normally; a failure leaves step
    			// at ADDED.
    			updateMsgAndStep("Dump restore completed", MysqlMoveDataspaceStep.DUMP_RESTORE_COMPLETED.getId());
    		}
    		catch(Exception ex)
    		{
    			handleException(ex);
    		}
    	}
    	else 
    	{
    		invokeDeltaSyncAccRemap();
    	}
    }
    
    private void invokeDeltaSyncAccRemap() throws NonFatalException
    {
        try
        {
            MoveDataspaceUtil.checkTimeZone(srcNodeIP, rootPassword);
            // opt returns null when the job info has no deltaDuration, so a first run starts at 0
            // and a resumed run continues the stored total.
            duration = Objects.isNull(idVsInfo.get(userDomainIds.get(0)).opt("deltaDuration")) ? 0 : idVsInfo.get(userDomainIds.get(0)).getLong("deltaDuration");
            prevTimeStamp = System.currentTimeMillis();
            // The parser must be started before any loop below, because every loop reads its
            // position, file, event time or exception; as a daemon thread it does not keep the JVM
            // running.
            blRead = new BinlogParser(constructDetails(), loginNames, userDomainIds);
            blRead.setDaemon(true);
            blRead.start();
            MysqlMoveDataspaceStep movedsStep = MysqlMoveDataspaceStep.getStatus(step);
            try
            {
                // The cases fall through on purpose, so the job resumes from its stored step and
                // runs every later stage. From DUMP_RESTORE_COMPLETED it waits for replication and
                // binlog catch-up, then the remap, then finishes. A mock move breaks after
                // catch-up and skips the remap and refresh. FINISHED hits default and does
                // nothing, yet still reaches the completion update below.
                switch(movedsStep)
                {

                    case DUMP_RESTORE_COMPLETED:
                        isReplicationCaughtUp();
                        checkBinlogLag();
                        if (isMockMoveds)
                        {
                            break;
                        }
                    case BINLOG_CAUGHTUP:
                        monitorAccountRemap();
                    case ACCOUNT_REMAPPED :
                        updateClusterAndUsageStats();
                        refreshSpaceDetails();
                        updateMsgAndStep("Account unlocked", MysqlMoveDataspaceStep.FINISHED.getId());
                        break;
                    default:
                        break;
                }
            }
            finally
            {
                // Runs whether the stages ended normally or threw, so the parser thread is
                // interrupted either way.
                stopDeltaSync();
                LOGGER.info("BinlogParser stopped for jobId (" + jobID + ") , user ids : " + userDomainIds);
            }
            LOGGER.info("Move dataspace completed in saslite for jobId (" + jobID + ") , user ids : " + userDomainIds);
            // Status 6 is set on completion, including after a mock move's early break.
            updateMsgStepAndStatus("Move dataspace completed.", MysqlMoveDataspaceStep.FINISHED.getId(), 6);
        }
        catch(FatalException ex)
        {
            LOGGER.log(Level.SEVERE, "Error while invoking binlog parser for user ids("+ userDomainIds + ").", ex);
            updateMsgStepAndStatus(ex.getMessage(), step, 7);
        }
        catch(NonFatalException e)
        {
            infoPut("isSuspended", true);
            LOGGER.log(Level.SEVERE, "Error while invoking binlog parser for user ids("+ userDomainIds + ").", e);
            updateMsgStepAndStatus(e.getMessage(), step, 8);
        }

    }

    /**
     * The remapped spaces' details (their schema), which servers cache, are read again: on this server at once,
     * on the others through the propagation, as the unlock of an account does.
     */
    void refreshSpaceDetails() throws NonFatalException
    {
        try
        {
            // The ids are refreshed one at a time; an exception for one id stops the loop, leaving
            // later ids unrefreshed, and is rewrapped as NonFatalException.
            for (Long id : userDomainIds)
            {
                RedisSpaceDetail.putSpaceDetail(id);
                Propagator.propagate(id, Propagator.PropagationType.USER_THREADLOCAL_CACHE_PROPAGATION);
                SpaceDetailCache.updateSpaceDetail(id);
            }
        }
        catch (Exception ex)
        {
            throw new NonFatalException("Error while refreshing the space details of users " + userDomainIds + ". Ex : " + ex.getMessage(), ex);
        }
    }

    /**
     * Connection and job details handed to the BinlogParser; the same root password is given for
     * both source and destination.
     */
    private JSONObject constructDetails()
    {
        JSONObject details = new JSONObject();
        details.put("destSchema", destSchema);
        details.put("destClusterIP", destClusterIP);
        details.put("srcNodeIP", srcNodeIP);
        details.put("srcSchema", srcSchema);
        details.put("destRootPassword", rootPassword);
        details.put("srcRootPassword", rootPassword);
        details.put("refZacId", refZacId);
        details.put("intermediateNodeIP", intermediateNodeIp);
        details.put("JOBID", jobID);
        details.put("isMockMoveds", isMockMoveds);
        details.put("fromCustomerId", fromCustomerId);
        return details;
    }

    private void monitorAccountRemap() throws NonFatalException, FatalException
    {
        try
        {
            Object obj = null;
            try {
                // The job row lives in the main database, so the thread is switched to it; the
                // finally block restores the previous thread-local value when one was returned.
                obj = SASThreadLocal.setToMainDatabase();
                while (true) {
                    // Each 30-second poll first checks the parser and, when an intermediate node
                    // is used, the destination replication, so a failure there ends the wait.
                    checkBinlogParser();
                    if(Objects.nonNull(intermediateNodeIp))
                    {
                        checkDestReplication(destClusterIP);
                    }
                    String sql = QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.getAccImportExportDetails", "JOBID = " + jobID);
                    // Reads the job row as eight string columns; column 5 holds the step and
                    // column 7 the status, both parsed into the inherited fields.
                    List<List<String>> details = DBUtil.getResultAsList(sql, 8);
                    step = Integer.parseInt(details.get(0).get(5));
                    status = Integer.parseInt(details.get(0).get(7));

                    // Status 7 in the job row means the remap was reverted, which is fatal;
                    // reaching step ACCOUNT_REMAPPED ends the wait normally.
                    if (status.equals(7)) {
                        throw new FatalException("Account Remap reverted in Zac, for jobId: " + jobID);
                    }
                    if (step.equals(MysqlMoveDataspaceStep.ACCOUNT_REMAPPED.getId())) {
                        LOGGER.info("Account Remapped and Unlocked");
                        return;
                    }
                    sleep(30000);
                }
            } finally {
                if (Objects.nonNull(obj)) {
                    SASThreadLocal.setThreadLocal(obj);
                }
            }
        }
        catch (FatalException ex)
        {
            String msg = "Exception while monitoring Account Remap process. Ex: " + ex.getMessage();
            LOGGER.log(Level.SEVERE, msg + " For jobId: " + jobID + ". Exception : " + ex.getMessage(), ex);
            throw new FatalException(msg, ex);
        }
        catch(Exception ex){
            String msg = "Exception while monitoring Account Remap process. Ex: " + ex.getMessage();
            LOGGER.log(Level.SEVERE, msg + " For jobId: " + jobID + ". Exception : " + ex.getMessage(), ex);
            throw new NonFatalException(msg, ex);
        }
    }

    /**
     * Polls every 30 seconds until the source node's replication is close to its master, opening
     * and closing a fresh connection each round.
     */
    private void isReplicationCaughtUp() throws NonFatalException, FatalException
    {
        while (true)
        {
            checkBinlogParser();
            Connection srcNodeCon = null;
            try
            {
                Integer secsBehindMaster = null;
                srcNodeCon = DBUtil.getConnection("MYSQL", srcNodeIP, rootPassword);
                Map<String, String> slaveStatus = DBUtil.getReplicationStatus("MYSQL", srcNodeIP);
                Long lag = Long.parseLong(MoveDataspaceUtil.getResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.fetchTimeTableLag"), 1, srcNodeCon));
                // An empty or missing Seconds_Behind_Master leaves secsBehindMaster null, which
                // the next check treats as stopped replication.
                if(Objects.nonNull(slaveStatus.get(Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name)) && !slaveStatus.get(Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name).trim().isEmpty())
                {
                    secsBehindMaster = Integer.parseInt(slaveStatus.get(Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name));
                }
                if(!"Yes".equalsIgnoreCase(slaveStatus.get(Configuration.REPLICATION_STATUS.Slave_IO_Running.name))
                        || !"Yes".equalsIgnoreCase(slaveStatus.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running.name))
                        || Objects.isNull(secsBehindMaster))
                {
                    throw new NonFatalException("The replication is stopped in (" + srcNodeIP + "). Please check.");
                }
                // Delta duration is updated on each healthy poll, before the lag test, so the
                // waiting time is counted.
                updateDeltaDuration();
                // Both lags must be at most 10 seconds: a time-table lag of 8 with 12 seconds
                // behind master keeps waiting, while 8 and 10 end the loop.
                if (lag <= 10 && Objects.nonNull(secsBehindMaster) && secsBehindMaster <= 10)
                {
                    String msg = "Mysql replication has caughtup. Going to create marker to ensure source cluster to destination cluster replication. ";
                    LOGGER.info(msg + "for job id: " + jobID + " , for users: " + loginNames);
                    updateMsg(msg);
                    break;
                }
                String msg =  "The " + idVsInfo.get(userDomainIds.get(0)).getString("srcNodeRole") + " ( IP: " + srcNodeIP + ") time table lag is ("+lag+"s) and Seconds behind master is ("+secsBehindMaster+"s). Waiting for the replication lag to be reduced (<=10 secs).!";
                LOGGER.info(msg + "for job id: " + jobID + " , for users: " + loginNames);
                updateMsg(msg);
                if(Objects.nonNull(intermediateNodeIp))
                {
                    checkDestReplication(destClusterIP);
                }
            }
            catch(NonFatalException | FatalException e)
            {
                throw e;
            } 
            catch (Exception e)
            {
                String msg =  "Error occured while checking the "+ idVsInfo.get(userDomainIds.get(0)).getString("srcNodeRole") + " (IP: " + srcNodeIP + ") replication status for job id: " + jobID + " , for users: " + loginNames + ". Ex : " + e.getMessage();
                LOGGER.log(Level.SEVERE, msg, e);
                throw new NonFatalException(msg, e);
            }
            finally
            {
                DBUtil.safeClose(null, null, srcNodeCon);
            }
            sleep(30000);
        }
    }

    @Override
    public void checkDestReplication(String destClusterIP) throws NonFatalException, FatalException
    {
        Connection destClusterConn = null;
        try
        {
            destClusterConn = DBUtil.getConnection("MYSQL", destClusterIP, rootPassword);
            Map<String, String> destSlaveStatus = DBUtil.getReplicationStatus("MYSQL", destClusterIP);

            // A destination that replicates from any host other than the intermediate node cannot
            // receive the delta, so this case is fatal.
            if(!intermediateNodeIp.equals(destSlaveStatus.get(Configuration.REPLICATION_STATUS.Master_Host.name)))
            {
                throw new FatalException("The destination cluster is no longer replicating from the intermediate node " + intermediateNodeIp + ". Check if any failure occurred.");
            }
            // Stopped IO or SQL threads are non-fatal, so the job is suspended rather than failed.
            if(!"Yes".equalsIgnoreCase(destSlaveStatus.get(Configuration.REPLICATION_STATUS.Slave_IO_Running.name))
                    || !"Yes".equalsIgnoreCase(destSlaveStatus.get(Configuration.REPLICATION_STATUS.Slave_SQL_Running.name)))
            {
                LOGGER.info("Slave status for jobId: " + jobID + " : " + destSlaveStatus);
                throw new NonFatalException("The replication is stopped in destination cluster (" + destClusterIP + "). Please check.");
            }
        }
        catch(NonFatalException | FatalException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            String msg = "Error occured while checking destination cluster (" + destClusterIP + ") the replication status. Ex : " + e;
            throw new NonFatalException(msg, e);
        }
        finally
        {
            DBUtil.safeClose(null, null, destClusterConn);
        }
    }

    /**
     * Polls every 30 seconds until the BinlogParser has caught up with the source's current
     * binlog, then records step BINLOG_CAUGHTUP.
     */
    private void checkBinlogLag() throws NonFatalException, FatalException
    {
        try
        {
            while(true)
            {
                Connection srcNodeCon = null;
                try
                {
                    srcNodeCon = DBUtil.getConnection("MYSQL", srcNodeIP, rootPassword);
                    checkBinlogParser();

                    if(Objects.nonNull(intermediateNodeIp))
                    {
                        checkDestReplication(destClusterIP);
                    }

                    Map<String, String> srcMasterStatus = DBUtil.getBinlogPosition("MYSQL", srcNodeIP);
                    // Caught up when the source binlog position equals the parser's position, or
                    // when the parser's file is at most one file behind and its last event is
                    // under 10 seconds old. The file numbers come from the text after "bin."; for
                    // example source mysql-bin.000042 against parser mysql-bin.000041 gives 42 −
                    // 41 = 1, so an event 5 seconds old counts as caught up.
                    if (Long.parseLong(srcMasterStatus.get(Configuration.BINLOG_STATUS.Position.name)) == blRead.getBinlogPosition() ||
                            (Objects.nonNull(blRead.getBinlogFile())
                                    && ((Long.parseLong(srcMasterStatus.get(Configuration.BINLOG_STATUS.File.name).split("bin.")[1])) - (Long.parseLong(blRead.getBinlogFile().split("bin.")[1]))) <= 1
                                    && (System.currentTimeMillis() - blRead.getEventTimeStamp()) / 1000 < 10))
                    {
                        String msg = isMockMoveds? "Mock Move Dataspace Completed" : "Delta data caught up" ;
                        LOGGER.info( msg + "for job id: " + jobID + " , for users: " + loginNames);
                        infoPut(MOCK_MOVEDS_END_TIME, System.currentTimeMillis());
                        updateMsgAndStep(msg, MysqlMoveDataspaceStep.BINLOG_CAUGHTUP.getId());
                        if (isMockMoveds)
                        {
                            // A mock move pauses 6 seconds after catch-up before the switch breaks
                            // and the parser is stopped.
                            Thread.sleep(6000);
                        }
                       break;
                    }
                    if(Objects.nonNull(blRead.getBinlogFile()))
                    {
                        // The reported estimate is the age in seconds of the parser's last event,
                        // not a forecast.
                        String msg = "Source BinlogFile: " + srcMasterStatus.get(Configuration.BINLOG_STATUS.File.name) + ". Parsing BinlogFile: " + blRead.getBinlogFile() + " Estimated time to catchup : " + (System.currentTimeMillis() - blRead.getEventTimeStamp()) / 1000 + "s";
                        LOGGER.info(msg + "for job id: " + jobID + " , for users: " + loginNames);
                        updateMsg(msg);
                    }
                    sleep(30000);
                }
                finally
                {
                    DBUtil.safeClose(null, null, srcNodeCon);
                }
            }
        }
        catch(FatalException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            String msg =  "Error occured while checking the "+ idVsInfo.get(userDomainIds.get(0)).getString("srcNodeRole") + " (IP: " + srcNodeIP + ") replication status for job id: " + jobID + " , for users: " + loginNames + ". Ex : " + e.getMessage();
            LOGGER.log(Level.SEVERE, msg, e);
            throw new NonFatalException(msg, e);
        }
    }

    /**
     * Adds the time since the previous call and stores the total through infoPut. For example,
     * with prevTimeStamp at 1000 and now at 31000, 30000 ms are added.
     */
    private void updateDeltaDuration()
    {
        long newTimeStamp = System.currentTimeMillis();
        duration += newTimeStamp - prevTimeStamp;
        infoPut("deltaDuration", duration);
        prevTimeStamp = newTimeStamp;
    }

    /**
     * An interrupt becomes a NonFatalException. The parser is checked first, so its own failure is
     * reported in preference to the bare interruption.
     */
    private void sleep(long millis) throws NonFatalException
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            LOGGER.log(Level.SEVERE, "Error occured during thread sleep for job Id ("+jobID+"). Ex : ", e);
            checkBinlogParser();
            throw new NonFatalException(e);
        }
    }

    /**
     * The parser thread records its failure rather than throwing it across threads; this poll
     * turns it into a NonFatalException on the job thread.
     */
    private void checkBinlogParser() throws NonFatalException
    {
        if(Objects.nonNull(blRead.getBinlogParserException()))
        {
            throw new NonFatalException(blRead.getBinlogParserException());
        }
    }

    /**
     * Only interrupts the parser thread; it does not wait for the thread to end.
     */
    protected void stopDeltaSync()
    {
        blRead.interrupt();
    }

    /**
     * Installs MySQL through the deployer proxy for the MYSQL type, with the allocated node as
     * master IP and the cluster IP as public IP.
     */
    public static void installMysql(String allocatedNode, String dbVersion, String clusterIP) throws Exception {
        List type = new ArrayList();
        type.add("MYSQL");
        DeployerInterface deployer = Deployer.getProxy(type);
        ClusterDetail detail = new ClusterDetail();
        detail.masterIP = allocatedNode;
        detail.publicIP = clusterIP;
        // A version is passed only when it is non-empty, not 5.5.21 and not the text "null";
        // otherwise no version detail is set.
        if(dbVersion != null && !"".equals(dbVersion) && !"5.5.21".equals(dbVersion) && !"null".equals(dbVersion)) {
            Properties dbversion = new Properties();
            dbversion.put("dbversion_to_install", dbVersion);
            detail.setMiscDetails(dbversion);
        }
        LOGGER.info("Install Mysql for Node : " + allocatedNode + "[" + dbVersion + "]");
        deployer.installMaster(detail);
    }

    /**
     * Returns true when currVersion is at least compatibleVersion, comparing major, then minor,
     * then teeny, with a missing teeny read as 0. For example, 5.6 against 5.6.10 gives teeny 0 ≤
     * 10, so true; 5.7.2 against 5.6.40 gives minor 6 < 7, so false. Fewer than two parts or a
     * non-numeric part makes the parse throw.
     */
    protected static boolean isCompatibleVersion(String compatibleVersion, String currVersion) {
        StringTokenizer supportedVersion = new StringTokenizer(compatibleVersion,".");
        int supMajorVer = Integer.parseInt(supportedVersion.nextToken());
        int supMinorVer = Integer.parseInt(supportedVersion.nextToken());
        int supTeenyVer = Integer.parseInt(supportedVersion.hasMoreTokens()?supportedVersion.nextToken():"0");

        StringTokenizer currentVersion = new StringTokenizer(currVersion,".");
        int currMajorVer = Integer.parseInt(currentVersion.nextToken());
        int currMinorVer = Integer.parseInt(currentVersion.nextToken());
        int currTeenyVer = Integer.parseInt(currentVersion.hasMoreTokens()?currentVersion.nextToken():"0");
        if( currMajorVer>supMajorVer || (currMajorVer==supMajorVer && (currMinorVer>supMinorVer || currMinorVer==supMinorVer && currTeenyVer>=supTeenyVer)) ){
            return true;
        }
        return false;
    }


}
