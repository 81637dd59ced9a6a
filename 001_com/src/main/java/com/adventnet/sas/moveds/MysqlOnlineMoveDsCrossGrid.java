/*
 * Runs the delta-sync phase of an online cross-grid MySQL dataspace move: a daemon BinlogParser
 * thread is started, then the job walks the steps stored in the first user's info JSON (ADDED,
 * BINLOG_CAUGHTUP, ACCOUNT_REMAPPED), so a restarted job resumes where it stopped. From ADDED it
 * polls the source node until its replication is running and at most 10 seconds behind. It then
 * polls until the parser has nearly reached the source's current binlog, and then polls the main
 * database until the account remap step is recorded. Each polling loop checks the parser's
 * recorded exception and sleeps 30 seconds between rounds, and the parser is interrupted however
 * delta sync ends.
 */
package com.adventnet.sas.moveds;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.util.DBUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * MysqlOnlineMoveDsCrossGrid class performs the delta sync of an online cross grid
 * move by running a BinlogParser and verifying that the replication of the source
 * node has caught up. MysqlOnlineMoveDsCrossGrid class extends AbstractOnlineMoveDsCrossGrid and it's
 * provides the InvokeDeltaSync method.
 */
public class MysqlOnlineMoveDsCrossGrid extends AbstractOnlineMoveDsCrossGrid {

    private static final Logger LOGGER = Logger.getLogger(MysqlOnlineMoveDsCrossGrid.class.getName());
    private String destRootPassword = null;
    /**
     * Total delta time in milliseconds, reloaded from the stored "deltaDuration" so that time
     * spent before a restart keeps counting.
     */
    private Long duration;
    /**
     * Start of the interval not yet added to duration; updateDeltaDuration moves it forward each
     * time it adds.
     */
    private long prevTimeStamp;
    private BinlogParser blRead;
    private JSONObject input;
    /**
     * Info JSON of the first user in userDomainIds; its "step" and "deltaDuration" values decide
     * where a resumed delta sync begins.
     */
    private JSONObject firsInfo;

    protected MysqlOnlineMoveDsCrossGrid(MoveDsCrossGrid movedsAcG, String destRootPassword, JSONObject input) {
        super(movedsAcG);
        this.destRootPassword = destRootPassword;
        this.input = input;
        // Only the first user's info is read, so userDomainIds must not be empty; List.get(0)
        // throws on an empty list.
        firsInfo = movedsAcG.idVsInfo.get(movedsAcG.userDomainIds.get(0));
    }

    @Override
    protected void invokeDeltaSync() throws AbstractMoveDataspace.FatalException,
            AbstractMoveDataspace.NonFatalException {

        /* fetch source mysql root password */
        String srcRootPassword = MysqlOnlineMoveDsCrossGrid.getSrcRootPassword();
        /* check source time zone info to destination */
        MoveDataspaceUtil.checkTimeZone(input.getString("srcNodeIP"), srcRootPassword);

        /* resume from the last recorded delta step */
        int step = firsInfo.optInt("step", 0);

        // A missing key, or one holding JSON null, starts the count at 0 rather than failing in
        // getLong.
        duration = Objects.isNull(firsInfo.opt("deltaDuration")) ? 0 : firsInfo.getLong("deltaDuration");
        prevTimeStamp = System.currentTimeMillis();

        // The parser is started before the step switch, so it is already reading binlog events
        // while the replication checks run.
        blRead = new BinlogParser(
                MoveDataspaceUtil.constructDetails(srcRootPassword, input, destRootPassword, movedsAcG),
                movedsAcG.loginNames, movedsAcG.userDomainIds);

        // As a daemon thread, the parser does not keep the JVM running if this job's thread ends
        // without stopping it.
        blRead.setDaemon(true);
        blRead.start();
        try {
            // The ADDED case has no break and falls into BINLOG_CAUGHTUP, so step 0 runs every
            // phase in order, while step 1 resumes at remap monitoring. An unknown step makes
            // getStatus throw NonFatalException inside the try, so the parser is still
            // interrupted.
            switch (MysqlOnlineMoveDsCrossGridDeltaStep.getStatus(step)) {
                case ADDED:
                    isReplicationCaughtUp();
                    checkBinlogLag();
                case BINLOG_CAUGHTUP:
                    monitorAccountRemap();
                    movedsAcG.updateMsgAndStep("Account unlocked", MysqlMoveDataspace.MysqlMoveDataspaceStep.FINISHED.getId());
                    break;
                case ACCOUNT_REMAPPED:
                    movedsAcG.updateMsgAndStep("Account unlocked", MysqlMoveDataspace.MysqlMoveDataspaceStep.FINISHED.getId());
                    break;
                default:
                    break;
            }
        } finally {
            // Runs on success and on every exception, so the parser thread is always signalled to
            // stop.
            stopDelaSync();
            LOGGER.log(Level.INFO, "BinlogParser stopped for jobId {0} , user ids : {1}",
                    new Object[]{movedsAcG.jobID, movedsAcG.userDomainIds});
        }
        LOGGER.log(Level.INFO, "BinlogParser Conmpleted for jobId {0} , user ids : {1}",
                new Object[]{movedsAcG.jobID, movedsAcG.userDomainIds});
    }

    /**
     * Method to fetch the root password value of Mysql node.
     *
     * @return {@link String}
     * @throws AbstractMoveDataspace.NonFatalException
     *
     */
    private static String getSrcRootPassword() throws AbstractMoveDataspace.NonFatalException {
        try {
            return Configuration.decryptAndGet("mysql-root-password");
        } catch (Exception ex) {
            // Any failure, including a missing or undecryptable value, is reported as a
            // NonFatalException.
            throw new AbstractMoveDataspace.NonFatalException(ex);
        }
    }

    /**
     * Checks whether the binlogParser thread has recorded an exception. If so,
     * an exception is thrown
     *
     * @throws AbstractMoveDataspace.NonFatalException
     */
    private void checkBinlogParser() throws AbstractMoveDataspace.NonFatalException {
        // The parser runs on its own thread, so its failure is stored and only surfaces when the
        // loops here poll for it.
        if (Objects.nonNull(blRead.getBinlogParserException())) {
            throw new AbstractMoveDataspace.NonFatalException(blRead.getBinlogParserException());
        }
    }

    protected void stopDelaSync() {
        // Only sends an interrupt; when the parser thread actually exits depends on how it handles
        // the interrupt.
        blRead.interrupt();
    }

    private void monitorAccountRemap() throws AbstractMoveDataspace.NonFatalException,
            AbstractMoveDataspace.FatalException {
        try {
            Object obj = null;
            try {
                // Reads the job row from the main database; the previous thread-local value is
                // kept and put back in the finally block.
                obj = SASThreadLocal.setToMainDatabase();
                while (true) {
                    checkBinlogParser();
                    String sql = QueryProvider.get("com.adventnet.sas.moveds.MoveDsCrossGrid.getMoveDsCrossGridDetails",
                            "JOBID = " + movedsAcG.jobID + " AND USERID IN ("
                            + MoveDataspaceUtil.joiner(",", movedsAcG.userDomainIds) + ")");
                    // Only the first returned row is read: column 4 holds the info JSON with
                    // "step", and column 5 holds the job status id.
                    List<List<String>> details = DBUtil.getResultAsList(sql, 7);
                    JSONObject info = new JSONObject(details.get(0).get(4));
                    Integer step = info.getInt("step"), status = Integer.parseInt(details.get(0).get(5));
                    // A FAILED status means the remap was reverted, which is reported as fatal
                    // rather than retried.
                    if (status.equals(MoveDsCrossGrid.MoveDsCrossGridStatus.FAILED.getId())) {
                        throw new AbstractMoveDataspace.FatalException("Account Remap reverted in Zac, for jobId: " + movedsAcG.jobID);
                    }
                    if (step.equals(MysqlOnlineMoveDsCrossGridDeltaStep.ACCOUNT_REMAPPED.getId())) {
                        LOGGER.info("Account Remapped and Unlocked");
                        return;
                    } else {
                        sleep(30000L);
                    }
                }
            } finally {
                if (Objects.nonNull(obj)) {
                    SASThreadLocal.setThreadLocal(obj);
                }
            }
        } catch (AbstractMoveDataspace.FatalException ex) {
            String msg = "Exception while monitoring Account Remap process. Ex: " + ex.getMessage();
            LOGGER.log(Level.SEVERE, msg + " For jobId: " + movedsAcG.jobID + ". Exception : " + ex.getMessage(), ex);
            throw new AbstractMoveDataspace.FatalException(msg, ex);
        } catch (Exception ex) {
            String msg = "Exception while monitoring Account Remap process. Ex: " + ex.getMessage();
            LOGGER.log(Level.SEVERE, msg + " For jobId: " + movedsAcG.jobID + ". Exception : " + ex.getMessage(), ex);
            throw new AbstractMoveDataspace.NonFatalException(msg, ex);
        }
    }

    private void checkBinlogLag() throws AbstractMoveDataspace.NonFatalException {

        String srcNodeIP = input.getString("srcNodeIP");
        try {
            while (true) {
                Connection srcNodeCon = null;
                try {
                    // A new source connection is opened each round and closed in the finally, so
                    // no connection is held during the 30-second sleep.
                    srcNodeCon = DBUtil.getConnection("MYSQL", srcNodeIP, getSrcRootPassword());
                    checkBinlogParser();
                    // The first row's column 0 is the source's current binlog file name and column
                    // 1 its position.
                    List<String> srcMasterStatus = MoveDataspaceUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.moveds.MysqlMoveDataspace.showMasterStatus"), 2, srcNodeCon).get(0);

                    // Caught up when the source position equals the parser's position, or when the
                    // parser is at most one binlog file behind and its last event is under 10
                    // seconds old. For example, source file mysql-bin.000012 and parser file
                    // mysql-bin.000011 split to sequence numbers 12 and 11, a difference of 1, so
                    // an event 5 seconds old counts as caught up.
                    if (Long.parseLong(srcMasterStatus.get(1)) == blRead.getBinlogPosition() || (Objects.nonNull(blRead.getBinlogFile())
                            && Long.parseLong(srcMasterStatus.get(0).split("bin.")[1]) - Long.parseLong(blRead.getBinlogFile().split("bin.")[1]) <= 1
                            && (System.currentTimeMillis() - blRead.getEventTimeStamp()) / 1000 < 10)) {
                        String msg = "Delta data caught up";
                        LOGGER.info(msg + " for job id: " + movedsAcG.jobID + " , for users: " + movedsAcG.loginNames);
                        // Recording BINLOG_CAUGHTUP lets a restarted job skip both replication
                        // checks.
                        movedsAcG.updateMsgAndStep(msg, MysqlOnlineMoveDsCrossGridDeltaStep.BINLOG_CAUGHTUP.getId());
                        return;
                    }

                    if (Objects.nonNull(blRead.getBinlogFile())) {
                        String msg = "Source BinlogFile: " + srcMasterStatus.get(0) + ". Parsing BinlogFile: " + blRead.getBinlogFile()
                                + " Estimated time to catchup : " + (System.currentTimeMillis() - blRead.getEventTimeStamp()) / 1000 + "s";
                        LOGGER.info(msg + " for job id: " + movedsAcG.jobID + " , for users: " + movedsAcG.loginNames);
                        movedsAcG.updateMsg(msg);
                    }
                    sleep(30000L);
                } finally {
                    DBUtil.safeClose(null, null, srcNodeCon);
                }
            }
        } catch (Exception e) {
            String msg = "Error occured while checking the " + input.getString("srcNodeRole")
                    + " (IP: " + srcNodeIP + ") replication status for job id: "
                    + movedsAcG.jobID + " , for users: "
                    + movedsAcG.loginNames + ". Ex : " + e.getMessage();
            LOGGER.log(Level.SEVERE, msg, e);
            throw new AbstractMoveDataspace.NonFatalException(msg, e);
        }
    }

    private void updateDeltaDuration() {
        long newTimeStamp = System.currentTimeMillis();
        // Example: with duration 60000, prevTimeStamp 1000 and a current time of 31000, duration
        // becomes 90000 and is stored as "deltaDuration".
        duration += newTimeStamp - prevTimeStamp;
        infoPut("deltaDuration", duration.longValue());
        prevTimeStamp = newTimeStamp;
    }

    private void sleep(long millis) throws AbstractMoveDataspace.NonFatalException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Error occured during thread sleep for job Id (" + movedsAcG.jobID + "). Ex : ", e);
            // On interrupt, a failure already recorded by the parser is raised first, so its cause
            // is reported instead of the interrupt.
            checkBinlogParser();
            throw new AbstractMoveDataspace.NonFatalException(e);
        }
    }

    /**
     * Waits until the replication of the source node is running and both its
     * time table lag and seconds behind master are at most 10 seconds.
     *
     * @throws AbstractMoveDataspace.NonFatalException
     */
    private void isReplicationCaughtUp() throws AbstractMoveDataspace.NonFatalException {

        while (true) {
            checkBinlogParser();
            Connection srcNodeCon = null;
            String srcNodeIP = input.getString("srcNodeIP");
            try {
                Integer secsBehindMaster = null;
                srcNodeCon = DBUtil.getConnection("MYSQL", srcNodeIP, getSrcRootPassword());

                Map<String, String> slaveStatus = MoveDataspaceUtil.getResultAsMap(QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.showslavestatus"), srcNodeCon);
                Long lag = Long.parseLong(MoveDataspaceUtil.getResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.fetchTimeTableLag"), 1, srcNodeCon));
                // A null or blank SECONDS_BEHIND_MASTER leaves secsBehindMaster null, which the
                // check below treats as stopped replication.
                if (slaveStatus.get("SECONDS_BEHIND_MASTER") != null && !slaveStatus.get("SECONDS_BEHIND_MASTER").trim().isEmpty()) {
                    secsBehindMaster = Integer.parseInt(slaveStatus.get("SECONDS_BEHIND_MASTER"));
                }

                // Both the IO and SQL replication threads must report Yes; otherwise polling stops
                // with an error instead of waiting.
                if (!"Yes".equalsIgnoreCase(slaveStatus.get("SLAVE_IO_RUNNING"))
                        || !"Yes".equalsIgnoreCase(slaveStatus.get("SLAVE_SQL_RUNNING")) || Objects.isNull(secsBehindMaster)) {
                    throw new AbstractMoveDataspace.NonFatalException("The replication is stopped in (" + srcNodeIP + "). Please check.");
                }
                // Elapsed time is saved on every round that finds replication running, even before
                // the lag is small enough.
                updateDeltaDuration();

                // Both lags must be 10 seconds or less; for example, a lag of 4 and 12 seconds
                // behind master keeps waiting.
                if (lag <= 10 && Objects.nonNull(secsBehindMaster) && secsBehindMaster <= 10) {
                    String msg = "Mysql replication has caughtup. Going to create marker to ensure source cluster to destination cluster replication. ";
                    LOGGER.info(msg + " for job id: " + movedsAcG.jobID + " , for users: " + movedsAcG.loginNames);
                    movedsAcG.updateMsg(msg);
                    return;
                }

                String msg = "The " + input.getString("srcNodeRole") + " ( IP: " + srcNodeIP + ") time table lag is (" + lag + "s) and Seconds behind master is (" + secsBehindMaster + "s)."
                        + " Waiting for the replication lag to be reduced (<=10 secs).!";
                LOGGER.info(msg + " for job id: " + movedsAcG.jobID + " , for users: " + movedsAcG.loginNames);
                movedsAcG.updateMsg(msg);
            } catch (AbstractMoveDataspace.NonFatalException e) {
                // Rethrown unchanged so the stopped-replication message is not wrapped again by
                // the general catch below.
                throw e;
            } catch (Exception e) {
                String msg = "Error occured while checking the " + input.getString("srcNodeRole")
                        + " (IP: " + srcNodeIP + ") replication status for job id: "
                        + movedsAcG.jobID + " , for users: "
                        + movedsAcG.loginNames + ". Ex : " + e.getMessage();
                LOGGER.log(Level.SEVERE, msg, e);
                throw new AbstractMoveDataspace.NonFatalException(msg, e);
            } finally {
                DBUtil.safeClose(null, null, srcNodeCon);
            }
            // The sleep comes after the connection is closed; the loop exits only by return or by
            // an exception.
            sleep(30000L);
        }
    }

    /**
     * Delta-sync steps stored as "step" in the job's info JSON; the ids give the order in which
     * the phases run.
     */
    static protected enum MysqlOnlineMoveDsCrossGridDeltaStep {
        ADDED(0), BINLOG_CAUGHTUP(1), ACCOUNT_REMAPPED(2);

        private int id;

        private MysqlOnlineMoveDsCrossGridDeltaStep(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * A linear search over the three constants; an id with no match throws NonFatalException
         * instead of returning null.
         */
        public static MysqlOnlineMoveDsCrossGridDeltaStep getStatus(int id) throws AbstractMoveDataspace.NonFatalException {
            for (MysqlOnlineMoveDsCrossGridDeltaStep status : MysqlOnlineMoveDsCrossGridDeltaStep.values()) {
                if (status.id == id) {
                    return status;
                }
            }

            throw new AbstractMoveDataspace.NonFatalException("Unknown Move dataspace step for id : " + id);
        }

    }

}
