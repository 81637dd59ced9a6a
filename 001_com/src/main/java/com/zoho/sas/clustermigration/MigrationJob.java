/*
 * Runs one database-cluster migration job, stored as a ClusterMigration row, that builds a
 * replacement cluster on three offline nodes while cleaning locked dataspaces, upgrading the
 * database version, converting MySQL to PostgreSQL or cleaning schemas. addJob checks the offline
 * nodes and inputs, inserts the job and history rows and schedules a repeating task. Each run
 * loads the job through a constructor and calls migrate, which decides from the stored job state
 * and last update time whether to resume, then processStep advances a numbered step machine. Step
 * and state are written back to ClusterMigration after each stage, so the next scheduled run
 * resumes where the last stopped. On a DR (slave) grid each job is tied through mgJobID to the
 * main-grid job, which is read with the thread-local switched to the main database, and the static
 * pushDumpToDR helpers ship a dump from the main grid to the vault for the DR site.
 */
package com.zoho.sas.clustermigration;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.ClusterProvisioningTask;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.Deployer;
import com.adventnet.sas.provisioning.cluster.DeployerInterface;
import com.adventnet.sas.provisioning.cluster.FailureDetail;
import com.adventnet.sas.rexec.RexecConfig;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import com.zoho.sas.util.GridUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.PeriodicRepetition;
import com.zoho.scheduler.RepetitionManager;
import com.zoho.scheduler.RepetitiveJob;
import com.zoho.scheduler.SGSchedulePopulator;
import com.zoho.scheduler.TaskEngineException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance mirrors one ClusterMigration row plus the cluster it targets; the public fields are
 * filled by initJobDetail and kept in step with the database by the update methods below, which
 * write the row first and then the field.
 */
public class MigrationJob {

    /**
     * getOperationList parses these from a comma-joined string by substring, so the allowed sets
     * are Mysql2Postgres alone, SchemaCleanup alone, or DataCleanup and/or DBUpgrade together.
     */
    public static enum MIG_OPERATION {
        DataCleanup, DBUpgrade, Mysql2Postgres, SchemaCleanup
    }

    /**
     * initJobDetail sets every loaded job to CopyData whatever was stored; at step 1 BinaryUpgrade
     * only raises an exception.
     */
    public static enum UPGRADE_METHODS {
        BinaryUpgrade, CopyData
    }
    private static final Logger LOGGER = Logger.getLogger(MigrationJob.class.getName());
    public static final int INITIAL_REPLICA_INDEX = 2;

    /**
     * Written as SLOT_NAME of the ReplicationStatus row on offline node 0 when a PostgreSQL source
     * starts cross-database replication in step 2.
     */
    public static final String SLOT_NAME = "pgupgrade";
    public static final String PG_OUTPUT_PLUGIN = "decoder_raw";
    /**
     * This key and COPY_DATA_UPDATE_TIME are the ReplicationConf properties on offline node 0 that
     * hold the step note and its update time when dataCopyNewFlow is set, in place of STEP_NOTE
     * and UPTIME in ClusterMigration.
     */
    public static final String COPY_DATA_STATE_NOTE = "copydata_note";
    public static final String COPY_DATA_UPDATE_TIME = "copydata_updatetime";
    /**
     * Used as the audit category for cleanup actions and as the one non-blank
     * AccountCreation-Status value under which preTask still proceeds.
     */
    public static final String LOCK_KEY = "DataspaceCleanup";
    /**
     * ReplicationConf property on offline node 0 counting deleted dataspaces in the new flow; the
     * old flow uses ClusterMigration.DATASPACE_CLEANED instead.
     */
    public static final String COPY_DATA_CLEANED_COUNT = "copydata_cleaned_count";

    /**
     * Read from column 10 of the job row; also used as the repetitive-job id that step 5 disables.
     */
    public Long jobID;
    public Long mgJobID; //used to link job between DR cluster and MG cluster
    /**
     * migrate returns at once on -1, resumes directly on -2 or 0, and on 1 (or any other value)
     * waits until the row's UPTIME is at least 15 minutes old.
     */
    public int jobState = -1; // -2 - needs attention; -1 - manual intervention required; 0 - ready; 1 - running
    public List<MIG_OPERATION> operation = null; //"DataCleanup,DBUpgrade,Mysql2Postgres";
    public String toVersion = null;// upgrade version if applicable
    /**
     * Set only when the loaded row has thirteen columns; it routes the step note and the
     * cleaned-dataspace count to ReplicationConf on offline node 0.
     */
    public boolean dataCopyNewFlow = false;

    /**
     * Step of the state machine in processStep: 0 prepare, 1 copy or install the new master, 2 and
     * 3 replica chain, 4 replication check, 5 finish, then 6 on the main grid or 7 on the DR grid.
     */
    public int step = -1;
    public UPGRADE_METHODS upgradeMethod = null;
    public ClusterDetail clusterDetail = null;
    /**
     * Index 0 is the new master, index 1 replicates from 0, index 2 is the further replica; on the
     * main grid at step 0 index 2 first replicates from the secondary slave of the existing
     * cluster.
     */
    public String[] offLineNode = {null, null, null};
    /**
     * DBCLUSTERID of the job row; used as the key for ClusterStats, CustomerDatabase.DBMASTERID
     * and ClusterMigration queries.
     */
    public Long clusterID = -1L;
    /**
     * Virtual node id resolved from the cluster IP in initJobDetail; it loads clusterDetail and
     * its secondary slaves and is the target of the step 5 propagation.
     */
    private Long gvnID = -1L;

    /**
     * Raised for conditions that should be retried: migrate turns it into markAttention (state
     * -2), and the next run resumes without the 15-minute wait.
     */
    public static class NonFatalException extends Exception {

        public NonFatalException(String msg) {
            super(msg);
        }

        public NonFatalException(Exception ex) {
            super(ex);
        }
    }

    public static class SafeIgnoreException extends Exception {

        public SafeIgnoreException(String msg) {
            super(msg);
        }

        public SafeIgnoreException(Exception ex) {
            super(ex);
        }
    }

    /**
     * Matches by substring on the cluster type, checking MYSQL before POSTGRES, and returns null
     * when the type holds neither.
     */
    public String getClusterDBType() {
        if (clusterDetail.getType().contains("MYSQL")) {
            return "MYSQL";
        } else if (clusterDetail.getType().contains("POSTGRES")) {
            return "POSTGRES";
        }
        return null;
    }

    /**
     * Target database type of the new cluster: POSTGRES for a Mysql2Postgres job, otherwise the
     * current type.
     */
    public String getNewClusterDBType() {
        return operation.contains(MIG_OPERATION.Mysql2Postgres) ? 
                "POSTGRES" : getClusterDBType();
    }

    /**
     * Joins the operations with a trailing comma, e.g. [DataCleanup, DBUpgrade] gives
     * "DataCleanup,DBUpgrade,"; the substring parsing in getOperationList accepts that form, which
     * is how addDRJob copies the main job's operations.
     */
    public String getOperationAsString() {
        String sop = "";
        for (MIG_OPERATION op : operation) {
            sop += op.name() + ",";
        }
        return sop;
    }

    /**
     * Rejects a string holding none of the operation names, then applies the DBUpgrade rules to
     * the parsed list: toVersion must be non-null and upgradeMethod must be exactly BinaryUpgrade
     * or CopyData. Because parsing keeps only Mysql2Postgres when it appears,
     * "Mysql2Postgres,DBUpgrade" skips the DBUpgrade checks.
     */
    protected static void validateJob(String operation, String toVersion, String upgradeMethod) throws Exception {
        if (!(operation.contains(MIG_OPERATION.DataCleanup.name()) || operation.contains(MIG_OPERATION.DBUpgrade.name())
                || operation.contains(MIG_OPERATION.Mysql2Postgres.name()) || operation.contains(MIG_OPERATION.SchemaCleanup.name()))) {
            throw new Exception("Invalid operation : " + operation);
        }

        List<MIG_OPERATION> op = getOperationList(operation);
        if (op.contains(MIG_OPERATION.DBUpgrade)) {
            Objects.requireNonNull(toVersion);
            if (!UPGRADE_METHODS.BinaryUpgrade.name().equals(upgradeMethod)
                    && !UPGRADE_METHODS.CopyData.name().equals(upgradeMethod)) {
                throw new Exception("Invalide upgrade method");
            }
        }
    }

    /**
     * Precedence decides the result: "SchemaCleanup,DBUpgrade" gives [SchemaCleanup],
     * "DataCleanup,DBUpgrade" gives [DataCleanup, DBUpgrade], and a string with no known name
     * gives an empty list, which initJobDetail rejects.
     */
    private static List<MIG_OPERATION> getOperationList(String op) {
        List<MIG_OPERATION> arr = new ArrayList<>();
        if (op.contains(MIG_OPERATION.Mysql2Postgres.name())) {
            arr.add(MIG_OPERATION.Mysql2Postgres);
        } else if (op.contains(MIG_OPERATION.SchemaCleanup.name())) {
            arr.add(MIG_OPERATION.SchemaCleanup);
        } else {
            if (op.contains(MIG_OPERATION.DataCleanup.name())) {
                arr.add(MIG_OPERATION.DataCleanup);
            }
            if (op.contains(MIG_OPERATION.DBUpgrade.name())) {
                arr.add(MIG_OPERATION.DBUpgrade);
            }
        }
        return arr;
    }

    /**
     * Loads a job by its JOB_ID; twelve columns are requested and the first row is used.
     */
    public MigrationJob(Long jobID) throws Exception {
        List detail = DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.clustermigration.getJobDetail", jobID), 12);
        if (detail.isEmpty()) {
            throw new Exception("Job not present with Id :" + jobID);
        }
        initJobDetail(detail);
    }

    /**
     * Builds a job from rows already fetched; only the first row is read, and a thirteenth column
     * marks the new data-copy flow.
     */
    public MigrationJob(List detail) throws Exception {
        if (detail.isEmpty()) {
            throw new Exception("details cannot be Empty");
        }
        initJobDetail(detail);
    }

    /**
     * Resolves the cluster IP to its DBCLUSTERID and loads the migration row recorded for that
     * cluster.
     */
    public MigrationJob(String clusterIP) throws Exception {
        Long clusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getDBClusterID", clusterIP));
        List detail = DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.clustermigration.getMigrationInfo", clusterID), 12);
        if (detail.isEmpty()) {
            throw new Exception("Job not added for cluster : " + clusterIP);
        }
        initJobDetail(detail);
    }

    private void initJobDetail(List detail) throws Exception {
        // The caller passes a list of rows; only the first row describes this job.
        detail = (List) detail.get(0);
        //detail from DB: 0:DBCLUSTERID, 1:OPERATION, 2:FROM_VERSION, 3:TO_VERSION, 4:STEP, 5:JOB_STATE, 6:CLUSTER_IP, 7/8/9:OFFLINE_NODES

        LOGGER.info("detail : " + detail);

        clusterID = Long.parseLong((String) detail.get(0));
        String str_operation = (String) detail.get(1);
        // Only the names found in the stored string are kept, so an unrecognised OPERATION value
        // ends construction with an exception.
        operation = getOperationList(str_operation);
        if (operation.size() == 0) {
            throw new Exception("Invalid Operation");
        }
        upgradeMethod = UPGRADE_METHODS.CopyData;
        toVersion = (String) detail.get(3);
        step = Integer.parseInt((String) detail.get(4));
        jobState = Integer.parseInt((String) detail.get(5));
        String clusterIP = (String) detail.get(6);
        offLineNode[0] = (String) detail.get(7);
        offLineNode[1] = (String) detail.get(8);
        offLineNode[2] = (String) detail.get(9);
        // Columns 10 and 11 are the job id and the linked MG job id; both are parsed as Long, so a
        // non-numeric value fails construction.
        jobID = Long.parseLong((String) detail.get(10));
        mgJobID = Long.parseLong((String) detail.get(11));
        // Twelve columns is the normal row; a thirteenth column switches this job to the new
        // data-copy flow.
        if (detail.size() == 13) {
            dataCopyNewFlow = true;
        }

        // Maps the cluster IP to its GridAccount via GridAddress, and that account id to the
        // GridVirtualNode whose id becomes gvnID.
        gvnID = DBUtil.getResultSetAsLong("select VIRTUALNODEID from GridVirtualNode "
                + " where CLUSTERID = (select ACCOUNTID from GridAddress inner join GridAccount on GridAccount.ADDRESSID = GridAddress.ADDRESSID where ADDRESS ='" + clusterIP + "')");

        LOGGER.info("Cluster IP : " + clusterIP + " GvNid : " + gvnID);
        clusterDetail = Cluster.getVirtualNodeDetail(gvnID);

        // A label found for this IP replaces clusterDetail.clusterLabel; addDRJob and the dump
        // helpers match main and DR clusters by this label before falling back to transposeIP.
        Object clusterLabelObj = Cluster.getClusterIPVsLabelFromDB().get(clusterIP);
        if (clusterLabelObj != null) {
            clusterDetail.clusterLabel = clusterLabelObj.toString();
        }

        // Secondary slaves are loaded separately; step 0 and the replication checks read entry 0,
        // so a cluster without one is sent to attention at step 0.
        String sql = QueryProvider.get("com.adventnet.sas.provisioning.cluster.ClusterMonitor.GetSecSlaveForClusterMonitor", gvnID);
        clusterDetail.secondarySlaves = DBUtil.getResults(sql, 1);

    }

    /**
     * Reads the linked main-grid job by switching the thread-local to the main database; the
     * finally block restores the caller's thread-local even if loading fails, so later queries on
     * this thread keep hitting the local database.
     */
    public MigrationJob getMGJob() throws Exception {
        MigrationJob mgjob = null;
        Object incomingThLocal = SASThreadLocal.getThreadLocal();
        try {
            SiteReplicationUtil.setThreadLocaltoJbossdb();
            mgjob = new MigrationJob(this.mgJobID);
        } finally {
            SASThreadLocal.setThreadLocal(incomingThLocal);
        }

        return mgjob;
    }

    @Override
    public String toString() {
        return " [ Job_ID : " + this.jobID + "; operation : " + this.operation + " ; toVersion : "
                + this.toVersion + " ; step :" + this.step + " ; clusterIP : "
                + this.clusterDetail.publicIP + "; Type : " + this.clusterDetail.getType()
                + " , OFFLINE_NODE: " + Arrays.toString(this.offLineNode) + " ] ";
    }

    /**
     * Static form of getMGJob for a given job id, with the same switch and restore of the
     * thread-local.
     */
    public static MigrationJob getMGJobInfo(Long jobID) throws Exception {
        MigrationJob mgjob = null;
        Object incomingThLocal = SASThreadLocal.getThreadLocal();
        try {
            SiteReplicationUtil.setThreadLocaltoJbossdb();
            mgjob = new MigrationJob(jobID);
        } finally {
            SASThreadLocal.setThreadLocal(incomingThLocal);
        }
        return mgjob;
    }

    /**
     * getPeriodic failing with TaskEngineException is taken to mean the repetition is absent, and
     * only then is a common periodic repetition with periodicity 60 added; an existing one is left
     * as it is.
     */
    private static void registerRepetition() throws Exception {
        String repName = "ClusterMigrationRepetition";
        try {
            LOGGER.info("checking whether " + repName + " is there ...");
            RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).getPeriodic(repName);
        } catch (TaskEngineException tee) {
            LOGGER.log(Level.INFO, repName + " is not there, adding the repetition");
            PeriodicRepetition pr = new PeriodicRepetition(repName);
            pr.setPeriodicity(60);
            pr.setIsCommon(true);
            RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).addPeriodic(pr);
            LOGGER.info(repName + " added successfully");
        }
    }

    /**
     * Checks that clusterIP is the DR counterpart of the MG job's cluster, found by the MG cluster
     * label when set and otherwise by transposeIP of its public IP. It then adds a local job with
     * the same operations, method and target version, linked by mgJobID and with no build.
     */
    public static MigrationJob addDRJob(String clusterIP, Long mgJobID, String[] offLineNodes) throws Exception {
        //add job for DR Cluster
        MigrationJob mgjob = getMGJobInfo(mgJobID);
        String clusterLabel = mgjob.clusterDetail.clusterLabel;
        String cip = null;
        if (clusterLabel != null && !clusterLabel.isEmpty()) {
            cip = Cluster.getClusterIPForLabel(clusterLabel);
        } else {
            cip = SiteReplicationUtil.transposeIP(mgjob.clusterDetail.publicIP);
        }
        if (!clusterIP.equals(cip)) {
            throw new Exception("ClusterIP & mgjobid doesn't match");
        }

        MigrationJob job = addJob(clusterIP, mgjob.getOperationAsString(), mgjob.upgradeMethod.name(), mgjob.toVersion,
                mgJobID, null, offLineNodes);

        return job;
    }

    /**
     * Expects at least three IPs and reads the first three. An IP unknown to the grid is first
     * checked as provisionable for MYSQL, then provisioned as OFFLINE_NODE and added to the free
     * list. Each id must exist, be unique and be free; for example listing the same IP twice fails
     * on the second pass because its id is already in offLineIds.
     */
    private static List<Long> validateAndGetOffLineNodeIds(String[] nodeIPs) throws Exception {
        List<Long> offLineIds = new ArrayList<>();
        List<Long> free_OffLineIds = ClusterMigrationUtil.getFreeOffLineNodes();
        for (int i = 0; i < 3; i++) {
            Long id = null;
            if (!GridNode.doesAddressExist(nodeIPs[i])) {
                ClusterProvisioningTask.checkIsProvisionable(nodeIPs[i], Arrays.asList(new String[]{"MYSQL"}));
                APIFactory.getProvisioningRemote().provisionNode(nodeIPs[i], null, true, "OFFLINE_NODE");
                free_OffLineIds.add(GridNode.getIDOfNode(nodeIPs[i]));
            }
            id = GridNode.getIDOfNode(nodeIPs[i]);
            if (id == null || offLineIds.contains(id) || !free_OffLineIds.contains(id)) {
                throw new Exception("Check OffLine nodes IPs and node type");
            }
            offLineIds.add(id);
        }
        return offLineIds;
    }

    /**
     * Validates and provisions the offline nodes, refuses a cluster that already has a migration
     * row, then in one transaction inserts the job, records its offline nodes, adds history,
     * schedules the Migrator task and stores the build. The job is reloaded from the database
     * after the commit.
     */
    public static MigrationJob addJob(String clusterIP, String operation, String upgradeMethod,
            String toVersion, Long mgJobId, String build, String[] offLineNodes) throws Exception {
        MigrationJob job = null;

        List<Long> offLineIds = validateAndGetOffLineNodeIds(offLineNodes);

        Long dbclusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getDBClusterID", clusterIP));
        // Any existing ClusterMigration row for this cluster blocks a new job, so one cluster has
        // at most one job at a time.
        List<Long> alljobs = DBUtil.getResultsAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getMigrationInfo", dbclusterID), 11);
        if (alljobs.size() > 0) {
            throw new Exception("Already some clustermigration added for " + clusterIP + " cluster. So can't add new. ");
        }

        LOGGER.info("cip : " + clusterIP + " - " + operation + " - " + upgradeMethod + " - " + toVersion + " - " + mgJobId + " - " + build);

        validateJob(operation, toVersion, upgradeMethod);
        // The shared repetition must exist before addClusterMigrationTask attaches the job to it.
        registerRepetition();
        String fromVersion = ClusterMigrationUtil.findDBVersion(clusterIP);
        List<MIG_OPERATION> op = getOperationList(operation);

        // A job that changes neither version nor engine records the current version as its target.
        if (!(op.contains(MIG_OPERATION.DBUpgrade) || op.contains(MIG_OPERATION.Mysql2Postgres))) {
            toVersion = fromVersion;
        }

        int cleanup_count = -1;
        // DataCleanup always uses CopyData and starts its cleanup counter at 0; other jobs store
        // -1.
        if (op.contains(MIG_OPERATION.DataCleanup)) {
            upgradeMethod = UPGRADE_METHODS.CopyData.name();
            cleanup_count = 0;
        }

        //dbclusterID,jobID(sequence),operation ,fromVersion ,toVersion ,upgradeMethod,mgJobId,CLEANUP_COUNT,startTime 
        String taskName = Migrator.class.getName();
        try {
            // The sequence value is taken before the transaction starts and becomes JOB_ID; step 5
            // later uses the same id to disable the repetitive job.
            Long jobId = SASPersistenceUtil.getNextSequenceValue();

            SASPersistenceUtil.beginTransaction();

            DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.clustermigration.insertMigration", dbclusterID, jobId,
                    operation, fromVersion, toVersion, upgradeMethod, mgJobId, cleanup_count, System.currentTimeMillis()));

            // Offline node ids are keyed by DBCLUSTERID, which matches only this job because of
            // the single-job check above.
            DBUtil.executeUpdate("update ClusterMigration set OFFLINE_NODE1=" + String.valueOf(offLineIds.get(0)) + ","
                    + " OFFLINE_NODE2=" + String.valueOf(offLineIds.get(1)) + ", OFFLINE_NODE3=" + String.valueOf(offLineIds.get(2)) + "  where DBCLUSTERID=" + dbclusterID);
            DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.clustermigration.insertMigrationHistory", dbclusterID, jobId));

            // The first run of the job is scheduled 10 seconds (10 * 1000 ms) after the insert.
            Cluster.addClusterMigrationTask(jobId, "ClusterMigrationRepetition", taskName, System.currentTimeMillis() + (10 * 1000));

            // store the build to use for the migration
            String buildKey = "PgMigrationBuild";
            // The build is stored in the PgMigrationBuild grid configuration key, updated if
            // present and inserted if not; step 2 of a Mysql2Postgres job reads it back and copies
            // it to offline node 2.
            if (op.contains(MIG_OPERATION.Mysql2Postgres) && build != null) {
                if (DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", buildKey))) {
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable", build, buildKey));
                } else {
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertGridConf", buildKey, build));
                }
                LOGGER.info("Build for migration : " + build);
            }

            SASPersistenceUtil.commitTransaction();
            job = new MigrationJob(jobId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Add job failed", ex);
            SASPersistenceUtil.rollback();
            throw ex;
        }
        return job;
    }

    /**
     * Masks credentials, then removes colons, equals signs and single quotes and turns newlines
     * into ". " so the text fits the single-quoted STEP_NOTE literal. For example "Error:
     * x='y'\nz" becomes "Error xy. z". State -1 stops every later migrate run until the row is
     * changed.
     */
    protected void markException(String description) throws Exception {
        description = Configuration.fadeCredentials(description);
        description = description.trim().replaceAll(":", "").replaceAll("=", "").replaceAll("\n", ". ").replace("'", "");
        DBUtil.executeUpdate("update ClusterMigration set UPTIME=" + System.currentTimeMillis()
                + " , STEP_NOTE='" + description + "', JOB_STATE=-1 where JOB_ID=" + jobID);
        jobState = -1;
        LOGGER.info("Job  : " + jobID + " ; Exception : " + description);
    }

    /**
     * Same cleanup of the note as markException but without trimming; state -2 lets the next
     * migrate run resume at once.
     */
    protected void markAttention(String note) throws Exception {
        note = Configuration.fadeCredentials(note);
        note = note.replaceAll(":", "").replaceAll("=", "").replaceAll("\n", ". ").replace("'", "");
        DBUtil.executeUpdate("update ClusterMigration set UPTIME=" + System.currentTimeMillis()
                + " , STEP_NOTE='" + note + "', JOB_STATE=-2 where JOB_ID=" + jobID);
        jobState = -2;
        LOGGER.info("Job  : " + jobID + " ; Attention : " + note);
    }

    /**
     * The note is placed inside a single-quoted literal as given, so callers must pass text
     * without quotes; step 0 strips them from the dump message before calling updateStep.
     */
    protected void updateNote(String note) throws Exception {
        DBUtil.executeUpdate("update ClusterMigration set UPTIME=" + System.currentTimeMillis()
                + " , STEP_NOTE='" + note + "' where JOB_ID=" + jobID);
        LOGGER.info("Job  : " + jobID + " ; Step NOTE : " + note);
    }

    /**
     * In the new flow the note and current time are upserted as ReplicationConf properties on
     * offline node 0, checking for each key before choosing update or insert; ClusterMigration is
     * not touched.
     */
    protected void updateNote(String note, boolean isNewFlow) throws Exception {
        if (!isNewFlow) {
            updateNote(note);
            return;
        }

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            connection = DBUtil.getConnection(getNewClusterDBType(), this.offLineNode[0]);
            statement = connection.createStatement();
            if (ClusterMigrationUtil.ReplicationConf.hasvalue(statement, COPY_DATA_STATE_NOTE)) {
                ClusterMigrationUtil.ReplicationConf.update(statement, COPY_DATA_STATE_NOTE, note);
            } else {
                ClusterMigrationUtil.ReplicationConf.insert(statement, COPY_DATA_STATE_NOTE, note);
            }
            if (ClusterMigrationUtil.ReplicationConf.hasvalue(statement, COPY_DATA_UPDATE_TIME)) {
                ClusterMigrationUtil.ReplicationConf.update(statement, COPY_DATA_UPDATE_TIME, String.valueOf(System.currentTimeMillis()));
            } else {
                ClusterMigrationUtil.ReplicationConf.insert(statement, COPY_DATA_UPDATE_TIME, String.valueOf(System.currentTimeMillis()));
            }
        } finally {
            DBUtil.safeClose(resultSet, statement, connection);
        }
    }

    /**
     * Writes step and note in one statement and only then updates the field, so a failing update
     * leaves the in-memory step unchanged.
     */
    protected void updateStep(int step, String note) throws Exception {
        DBUtil.executeUpdate("update ClusterMigration set UPTIME=" + System.currentTimeMillis()
                + " , STEP_NOTE='" + note + "', STEP=" + step + " where JOB_ID=" + jobID);
        this.step = step;
        LOGGER.info("Job  : " + jobID + " Step changed to : " + step + " NOTE : " + note);
    }

    /**
     * Compare-and-set on JOB_STATE: the row changes only while it still holds oldval, and the
     * field is updated only when a row changed. For example (1, 0) returns false if another run
     * has already set the state to 1.
     */
    protected boolean updateJobStateOnlyIf(int val, int oldval) throws Exception {
        int rows = DBUtil.executeUpdate("update ClusterMigration set UPTIME=" + System.currentTimeMillis()
                + " , JOB_STATE=" + val + " where JOB_ID=" + jobID + " and JOB_STATE=" + oldval);
        if (rows > 0) {
            this.jobState = val;
            LOGGER.info("Job  : " + jobID + " ; jobState changed to  : " + val);
        }
        return rows > 0;
    }

    /**
     * Unconditional form: writes the state and mirrors it in the field.
     */
    protected void updateJobState(int val) throws Exception {
        DBUtil.executeUpdate("update ClusterMigration set UPTIME=" + System.currentTimeMillis()
                + " , JOB_STATE=" + val + " where JOB_ID=" + jobID);
        this.jobState = val;
        LOGGER.info("Job  : " + jobID + " ; jobState changed to  : " + val);
    }

    /**
     * Assigns the first three free offline node ids to this job and reads their IPs into
     * offLineNode; with fewer than three free nodes nothing is written.
     */
    protected void reserveOffLineNodes() throws Exception {
        String secslave = (String) clusterDetail.secondarySlaves.get(0);
        List<Long> ids = ClusterMigrationUtil.getFreeOffLineNodes();
        if (ids.size() >= 3) {
            DBUtil.executeUpdate("update ClusterMigration set OFFLINE_NODE1=" + String.valueOf(ids.get(0)) + " , OFFLINE_NODE2="
                    + String.valueOf(ids.get(1)) + " , OFFLINE_NODE3=" + String.valueOf(ids.get(2)) + " where JOB_ID=" + jobID);
            offLineNode[0] = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.upgrade.UpgradeUtil.GetIPAddress",
                    ids.get(0)), 1);
            offLineNode[1] = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.upgrade.UpgradeUtil.GetIPAddress",
                    ids.get(1)), 1);
            offLineNode[2] = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.upgrade.UpgradeUtil.GetIPAddress",
                    ids.get(2)), 1);
        }
    }

    /**
     * Decides whether this run may act. State -1 stops at once. For step 1 or a state other than
     * -2 or 0, a main-grid job at step 0 or 2 is sent to manual intervention; otherwise the run
     * waits until UPTIME is at least 15 minutes old, and step 1 further needs state 0 while under
     * 20 minutes. For example step 1, state 1, updated 17 minutes ago returns; 25 minutes ago
     * continues.
     */
    public void migrate() throws Exception {

        if (jobState == -1) {
            LOGGER.fine("Manual intervention is required.");
            return;
        } else if (step == 1 || (jobState != -2 && jobState != 0)) {
            if (!SiteReplicationUtil.isSlaveGrid() && (step == 2 || step == 0)) {
                //TODO - identify use cases where to resume 2 inorder to handle oflr replica dump
                markException("Manual Intervention required. No auto resume support for step " + step);
                return;
            }
            //wait for step- io-thread stop. check the update time for next resume.
            String time = DBUtil.getResult("select UPTIME from ClusterMigration where DBCLUSTERID=" + clusterID, 1);
            // UPTIME is in milliseconds; dividing the difference by 60 * 1000 gives whole minutes.
            long lastupdate = (System.currentTimeMillis() - Long.parseLong(time)) / (60 * 1000);
            if (lastupdate < 15) {
                return;
            }
            if (step == 1 && lastupdate < 20) {
                if (jobState == 0) {
                    //slave side none of the replication threads running. Go ahead resume
                } else {
                    return;
                }
            }
        }
        // On the main grid a resumed step 1 must see the data copy stopped on offline node 2
        // twelve times in a row, 10 seconds apart (about two minutes); seeing it running once ends
        // the run. After twelve checks the state is set to 0 so the block below marks the job
        // running again.
        if (step == 1 && !SiteReplicationUtil.isSlaveGrid()) {
            int confirmation = 0;
            while (confirmation < 12) {
                if (!DataCopyTask.isRunning(offLineNode[2])) {
                    confirmation++;
                } else {
                    break;
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (confirmation != 12) {
                return;
            }
            updateNote("Retrying data copy!");
            jobState = 0;
        }

        // State 0 is moved to 1 before work starts. A NonFatalException ends as attention (-2),
        // any other exception as -1. The finally block puts 1 back to 0 only when nothing else
        // changed the state, so marks written during the step are kept.
        try {
            if (jobState == 0) {
                this.updateJobState(1);// mark running
            }
            processStep();
        } catch (NonFatalException nonFatalEx) {
            this.markAttention(nonFatalEx.getMessage());
            return;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "failed :", ex);
            this.markException("" + ex.getMessage());
            return;
        } finally {
            if (jobState == 1) {
                this.updateJobState(0);
            }
        }
    }

    /**
     * Prepares the dbsasdb schema on the source cluster: Marker, SASDBMarker and ReplicationStatus
     * are dropped where listed and recreated on every call, while ReplicationConf keeps its rows.
     * When ReplicationConf already holds this job id the configuration is left as is; otherwise it
     * is emptied and refilled.
     */
    void createInternalTables(ClusterDetail cd, Connection con) throws Exception {

        List refDetail = SASUtil.getReferenceDBDetails();
        String referencedb = (String) refDetail.get(1);

        String[] sql = {"CREATE SCHEMA IF NOT EXISTS  dbsasdb",
            "drop table if exists dbsasdb.SASDBMarker",
            "drop table if exists dbsasdb.ReplicationStatus",
            "create table if not exists dbsasdb.Marker(mkey varchar(50) primary key)",
            "create table if not exists dbsasdb.SASDBMarker (MNAME  varchar(100) , MVAL varchar(100), primary key (MNAME,MVAL))",
            "create table if not exists dbsasdb.ReplicationConf(PROPNAME varchar(100),PROPVAL varchar(100) , primary key(PROPNAME,PROPVAL))",
            "create table if not exists dbsasdb.ReplicationStatus(  SLOT_NAME varchar(100) primary key, "
            + "CLUSTER_IP varchar(100) UNIQUE, PUBLISHER_IP varchar(50), PUBLISHER_TYPE varchar(10) , BINLOG_FILE  text , POSITION text , NEXTPOSITION text, "
            + "EVENTTIMESTAMP bigint, LSN_PASSED text, TXID_PASSED text, COMMIT_OFFSET int default 0)",};

        //ReplicationStatus-CLUSTER_IP - identify slot is for which clusterip.
        String[] replicationConf = {    // Replication configurations
            "sas.interested.dbs:all",
            "sas.cache.size:5000",
            "pg.peek.size:1000",
            "sas.reference.db:" + referencedb,
            "backupclusterIp:" + Configuration.getDownloadServerIP(),
            "mainclusterip:" + Configuration.get("mainclusterip"),
            "new_flow:true",
            "jobid:" + this.jobID,
            "clusterIp:" + cd.publicIP
        };

        try (Statement st = con.createStatement();) {
            for (String query : sql) {
                st.execute(query);
            }

            if (ClusterMigrationUtil.ReplicationConf.hasMatchingValue(st, "jobid", String.valueOf(this.jobID))) {
                return;
            }
            ClusterMigrationUtil.ReplicationConf.truncate(st);
            for (String prop : replicationConf) {
                String key = prop.substring(0, prop.indexOf(":"));
                String value = prop.substring(prop.indexOf(":") + 1);
                ClusterMigrationUtil.ReplicationConf.insert(st, key, value);
            }
        }
    }

    /**
     * The thread-local is pointed at this cluster only while the admin connection is opened, then
     * restored before the tables are created and again in finally, so an exception never leaves
     * the thread pointed at the cluster.
     */
    private void createMarkerTable() throws Exception {
        Object obj = SASThreadLocal.getThreadLocal();
        Connection con = null;
        try {
            SASThreadLocal.setThreadLocal(clusterID, null);
            con = DBUtil.getAdminConnection(this.getClusterDBType(), this.clusterDetail.publicIP);
            LOGGER.info("Making admin connection for marker tables....");
            SASThreadLocal.setThreadLocal(obj);
            createInternalTables(clusterDetail, con);
        } finally {
            DBUtil.safeClose(null, null, con);
            SASThreadLocal.setThreadLocal(obj);
        }
    }

    /**
     * Runs on the main grid only. For DataCleanup it recounts ClusterStats.TOTALDATABASE from
     * CustomerDatabase under the cleanup lock, counting the reference database once when the
     * cluster holds it, and audits the old and new totals. The lock is released in finally whether
     * the update succeeds or fails.
     */
    protected void postTask() throws Exception {
        if (SiteReplicationUtil.isSlaveGrid()) {
            return;
        }

        if (this.operation.contains(MIG_OPERATION.DataCleanup)) {
            ClusterMigrationUtil.takeCleanupLock();
            try {
                List refDetail = SASUtil.getReferenceDBDetails();
                String referencedb = (String) refDetail.get(1);
                boolean clusterHasReferenceDB = DBUtil.hasResult("select SCHEMANAME from CustomerDatabase where SCHEMANAME='"
                        + referencedb + "' and DBMASTERID=" + clusterID);

                //After cleanup, mark ClusterStats.TOTALDATABASE = count(CustomerDatabase) with referencedb. 
                String sql = "select SCHEMANAME from CustomerDatabase where DBMASTERID=" + clusterID;

                List<String> dblist = DBUtil.getResults(sql, 1);
                if (clusterHasReferenceDB && !dblist.contains(referencedb)) {
                    dblist.add(referencedb);
                }

                long oldDbcount = DBUtil.getResultSetAsLong("select TOTALDATABASE from ClusterStats where DBCLUSTERID=" + clusterID);
                APIFactory.getAuditLocal().audit(
                        "ClusterStats.TOTALDATABASE changed to : " + dblist.size() + " from : " + oldDbcount, clusterDetail.publicIP, LOCK_KEY);
                DBUtil.executeUpdate("update ClusterStats set TOTALDATABASE=" + dblist.size() + "  where DBCLUSTERID=" + this.clusterID);
            } catch (Exception ex) {
                APIFactory.getAuditLocal().audit("Empty schema entry removal failed ", clusterDetail.publicIP, LOCK_KEY);
                throw ex;
            } finally {
                ClusterMigrationUtil.releaseCleanupLock(null);
            }
        }
    }

    /**
     * On the DR grid, and for jobs without DataCleanup, there is nothing to check. For DataCleanup
     * the pre-task is done only when no UserDomains row with ACCOUNTSTATUS 5 remains on this
     * cluster and no schema other than the reference database is left without any UserDomains row.
     */
    protected boolean doesPreTaskCompleted() throws Exception {
        if (SiteReplicationUtil.isSlaveGrid()) {
            return true;
        }

        //step 0. check any locked accounts, wo-schemas -> if any remove them.
        if (this.operation.contains(MIG_OPERATION.DataCleanup)) {
            String query = "Select ID from UserDomains inner join CustomerDatabase on "
                    + "UserDomains.CUSTOMERID=CustomerDatabase.CUSTOMERID "
                    + "where ACCOUNTSTATUS=5 and DBMASTERID=" + this.clusterID + " limit 1";
            List refDetail = SASUtil.getReferenceDBDetails();
            String referencedb = (String) refDetail.get(1);

            boolean emptyschema = DBUtil.hasResult("select CustomerDatabase.CUSTOMERID from CustomerDatabase left join UserDomains "
                    + "on CustomerDatabase.CUSTOMERID=UserDomains.CUSTOMERID where "
                    + "UserDomains.CUSTOMERID is NULL and SCHEMANAME!='" + referencedb + "' and DBMASTERID= " + this.clusterID + " limit 1");

            boolean completed = !DBUtil.hasResult(query) && !emptyschema;
            LOGGER.info("PreTask completed : " + completed);
            return completed;
        }
        return true;
    }

    /**
     * Cleanup waits while another account-creation operation is recorded: a non-blank
     * AccountCreation-Status other than LOCK_KEY raises a NonFatalException, so the job goes to
     * attention and retries on a later run.
     */
    protected void preTask() throws Exception {
        // preTask for this step - remove locked accounts and empty schemas

        if (this.operation.contains(MIG_OPERATION.DataCleanup)) {

            String operation = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue",
                    "AccountCreation-Status"), 1);
            if (!"".equals(operation.trim()) && !operation.equals(LOCK_KEY)) {
                throw new NonFatalException("Waiting for(" + operation + ") completion");
            }
            //remove locked accounts
            if (!doesPreTaskCompleted()) {
                LOGGER.info("removing accounts via grid context ");
                removeLockedAccounts();
            }
        }
    }

    /**
     * Under the cleanup lock, walks every schema of this cluster, deletes its dataspaces with
     * ACCOUNTSTATUS 5 one by one, then recomputes dataspace totals and removes schemas left with
     * no dataspace. Each dataspace is handled in its own transaction, and the deletion counter
     * lives either in ClusterMigration or in ReplicationConf on offline node 0.
     */
    protected void removeLockedAccounts() throws Exception {
        if (this.operation.contains(MIG_OPERATION.DataCleanup)) {
            String key = LOCK_KEY;
            long accountRemoved = 0;
            int schemaRemoved = 0;
            boolean hasDataspaceCountVal = false;

            ClusterMigrationUtil.takeCleanupLock();
            try {
                APIFactory.getAuditLocal().audit("Inactive dataspace meta removal start", clusterDetail.publicIP, key);
                updateNote("Locked a/c & empty schema removal", dataCopyNewFlow);

                String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetSchemaNames",
                        clusterDetail.publicIP);

                List<String> dblist = DBUtil.getResults(sql, 1);
                LOGGER.fine("Schema count : " + dblist.size());
                
                for (String schema : dblist) {
                    LOGGER.fine("Schema : " + schema);
                    List schemaInfo = DBUtil.getResultAsList(QueryProvider.get(
                            "com.adventnet.sas.signup.DBImportExport.CustomerIdForAddDBImpExpDetails", schema), 2);
                    schemaInfo = (List) schemaInfo.get(0);
                    Long customerId = Long.parseLong((String) schemaInfo.get(0));
                    Long previous_id = -1L;
                    // The left join can return several rows per ID; rows are ordered by ID and
                    // previous_id skips repeats, so each dataspace is processed once.
                    List<List> dataspaceIds = DBUtil.getResultAsList("select UserDomains.ID, LOGINNAME from UserDomains left join SASAccounts on "
                            + "UserDomains.ID=SASAccounts.ID where "
                            + "UserDomains.ACCOUNTSTATUS=5 and CUSTOMERID=" + customerId + " order by 1", 2);

                    for (int i = 0; i < dataspaceIds.size(); i++) {
                        List spaceInfo = dataspaceIds.get(i);
                        Long id = Long.parseLong((String) spaceInfo.get(0));
                        LOGGER.fine(" ID : " + id);

                        if (!previous_id.equals(id)) {
                            // Processing stops before the next dataspace once the unreserve count
                            // reaches a multiple of 1000, for example after the 1000th; the
                            // finally block still releases the lock, and the rest is removed on a
                            // later run because doesPreTaskCompleted stays false.
                            if (accountRemoved > 0 && accountRemoved % 1000 == 0) {
                                return;
                            }
                            String loginName = (String) spaceInfo.get(1);
                            SASPersistenceUtil.beginTransaction();
                            // Only a non-blank login name is unreserved and counted, so dataspaces
                            // without one are deleted but do not move accountRemoved toward the
                            // 1000 limit.
                            if ((loginName != null) && !"".equals(loginName.trim())) {
                                loginName = loginName.trim();
                                Collaboration c = (Collaboration) BeanUtil.lookup("CollaborationBean");
                                c.unreserveDataSpace(loginName);
                                LOGGER.info(" Unreserved loginname :  " + loginName);
                                accountRemoved++;
                            }

                            int rcount = DBUtil.executeUpdate("Delete from UserDomains where ACCOUNTSTATUS=5 and ID=" + id);
                            // The counter grows only when the delete actually removed a row, so an
                            // id already gone does not inflate the cleaned count.
                            if (rcount > 0) {
                                if (!dataCopyNewFlow) {
                                    DBUtil.executeUpdate("Update ClusterMigration set DATASPACE_CLEANED=DATASPACE_CLEANED+1 where DBCLUSTERID=" + clusterID);
                                } else {
                                    Connection connection = null;
                                    Statement statement = null;
                                    ResultSet resultSet = null;
                                    try {
                                        connection = DBUtil.getConnection(getNewClusterDBType(), this.offLineNode[0]);
                                        statement = connection.createStatement();

                                        // hasDataspaceCountVal remembers within this call that the
                                        // key exists, so the first deletion inserts "1" and later
                                        // ones read, add one and update; for example a stored "41"
                                        // becomes "42".
                                        if (!hasDataspaceCountVal
                                                && !ClusterMigrationUtil.ReplicationConf.hasvalue(statement, COPY_DATA_CLEANED_COUNT)) {
                                            ClusterMigrationUtil.ReplicationConf.insert(statement, COPY_DATA_CLEANED_COUNT, "1");
                                            hasDataspaceCountVal = true;
                                        } else {

                                            String val = ClusterMigrationUtil.ReplicationConf.getValue(statement, COPY_DATA_CLEANED_COUNT);

                                            Long count = Long.parseLong(val);
                                            count++;
                                            ClusterMigrationUtil.ReplicationConf.update(statement, COPY_DATA_CLEANED_COUNT, String.valueOf(count));

                                        }
                                    } finally {
                                        DBUtil.safeClose(resultSet, statement, connection);
                                    }

                                }
                            }
                            // Any earlier DeletedDataspace record for this id (and login name,
                            // when there is one) is removed first so the insert below leaves one
                            // record per dataspace.
                            DBUtil.executeUpdate("Delete from DeletedDataspace where ID=" + id
                                    + (loginName != null && !"".equals(loginName) ? " and LOGINNAME='" + loginName + "'" : ""));
                            DBUtil.executeUpdate("insert into DeletedDataspace(ID,LOGINNAME,CUSTOMERID,UPDATETIME,SCHEMANAME,CLUSTER_IP) values ("
                                    + id + ",'" + loginName + "'," + customerId
                                    + "," + System.currentTimeMillis() + ",'" + schema + "','" + clusterDetail.publicIP + "')");
                            LOGGER.info("Dataspace id : " + id + " removed from Userdomain");
                            SASPersistenceUtil.commitTransaction();
                        }
                        previous_id = id;
                    }
                }

                // The count for the audit is replaced by the stored running total, which also
                // covers dataspaces deleted by earlier runs.
                if (!dataCopyNewFlow) {
                    accountRemoved = Long.parseLong(DBUtil.getResult("select DATASPACE_CLEANED from ClusterMigration where DBCLUSTERID=" + clusterID, 1));
                } else {
                    Connection connection = null;
                    Statement statement = null;
                    ResultSet resultSet = null;
                    try {
                        connection = DBUtil.getConnection(getNewClusterDBType(), this.offLineNode[0]);
                        statement = connection.createStatement();
                        if (ClusterMigrationUtil.ReplicationConf.hasvalue(statement, COPY_DATA_CLEANED_COUNT)) {
                            String val = ClusterMigrationUtil.ReplicationConf.getValue(statement, COPY_DATA_CLEANED_COUNT);
                            accountRemoved = Long.parseLong(val);
                        }

                    } finally {
                        DBUtil.safeClose(resultSet, statement, connection);
                    }

                }

                APIFactory.getAuditLocal().audit("Total number of dataspace removed : " + accountRemoved, clusterDetail.publicIP, key);
                SASPersistenceUtil.beginTransaction();
                // TOTALDATASPACE and USEDDATASPACE are recomputed from UserDomains joined to this
                // cluster's CustomerDatabase rows, with used meaning ISRESERVED=1.
                Long totalDS = DBUtil.getResultSetAsLong("select count(*) from UserDomains inner join CustomerDatabase on "
                        + "CustomerDatabase.CUSTOMERID=UserDomains.CUSTOMERID  where DBMASTERID=" + clusterID);
                Long usedDS = DBUtil.getResultSetAsLong("select count(*) from UserDomains inner join CustomerDatabase on "
                        + "CustomerDatabase.CUSTOMERID=UserDomains.CUSTOMERID  where ISRESERVED=1 and DBMASTERID=" + clusterID);
                DBUtil.executeUpdate("update  ClusterStats set TOTALDATASPACE=" + totalDS + " , "
                        + "USEDDATASPACE=" + usedDS + " where DBCLUSTERID=" + this.clusterID);
                SASPersistenceUtil.commitTransaction();
                APIFactory.getAuditLocal().audit("After locked dataspace meta removal; Dataspace used = " + usedDS + ", Total : " + totalDS, clusterDetail.publicIP, key);

                //Delete Domain which have no schema mapped   
                List refDetail = SASUtil.getReferenceDBDetails();
                String referencedb = (String) refDetail.get(1);

                List<List> customerid = DBUtil.getResultAsList("select CustomerDatabase.CUSTOMERID, SCHEMANAME from CustomerDatabase left join UserDomains "
                        + "on CustomerDatabase.CUSTOMERID=UserDomains.CUSTOMERID where "
                        + "UserDomains.CUSTOMERID is NULL and SCHEMANAME!='" + referencedb + "' and DBMASTERID= " + clusterID, 2);

                // Each customer schema with no UserDomains row, except the reference database,
                // gets a DeletedDataspace record with ID 0 keyed by schema name and its
                // CustomerDatabase row removed. Its space-detail cache key is deleted both before
                // and after the commit.
                for (List cinfo : customerid) {
                    Long cid = Long.parseLong(cinfo.get(0).toString());

                    SGSchedulePopulator.updateAppJobs(cid, 0);
                    SASPersistenceUtil.beginTransaction();

                    DBUtil.executeUpdate("delete from DeletedDataspace where ID=0" + " and LOGINNAME='" + cinfo.get(1) + "'");
                    DBUtil.executeUpdate("insert into DeletedDataspace (ID,CUSTOMERID,LOGINNAME,UPDATETIME,SCHEMANAME,CLUSTER_IP) "
                            + "values (0," + cid + ",'" + cinfo.get(1) + "'," + System.currentTimeMillis() + ",'" + cinfo.get(1) + "','" + clusterDetail.publicIP + "')");

                    DBUtil.executeUpdate("Delete from CustomerDatabase where CUSTOMERID=" + cid);
                    RedisSpaceDetail.deleteKey(RedisSpaceDetail.LongType.CID, cid);

                    SASPersistenceUtil.commitTransaction();
                    RedisSpaceDetail.deleteKey(RedisSpaceDetail.LongType.CID, cid);
                    APIFactory.getAuditLocal().audit("Schema = " + cinfo.get(1) + ", removed from  " + clusterDetail.publicIP, clusterDetail.publicIP, key);
                    LOGGER.info("Schema : " + cinfo.get(1) + " CUSTOMERID : " + cid
                            + " removed from : " + clusterDetail.publicIP);
                    schemaRemoved++;
                }
                // After all removals the space-detail cache is cleared across the grid.
                Propagator.propagate(0L, Propagator.PropagationType.CLEAN_ALL_SPACEDETAILCACHE);
                APIFactory.getAuditLocal().audit("No of schema(with 0-dataspace) deleted=" + schemaRemoved, clusterDetail.publicIP, key);

            } catch (Exception ex) {
                SASPersistenceUtil.rollback();
                APIFactory.getAuditLocal().audit("Inactive dataspace meta removal failed ", clusterDetail.publicIP, key);
                throw ex;
            } finally {
                ClusterMigrationUtil.releaseCleanupLock(null);
            }

        }
    }

    /**
     * Only for PROXYSQL cluster types. At step 3 the proxy is installed on offline nodes 0 and 1
     * as master and slave and on node 2 as secondary slave with node 1 as peer; at step 4 each of
     * the three nodes must answer a literal query through the proxy with that same literal.
     */
    private void proxySQLSpecificHandling() throws Exception {
        if (!this.clusterDetail.getType().contains("PROXYSQL")) {
            return;
        }

        switch (step) {
            case 3://installed OffLine Replica 1,2; - install proxysql
                ClusterDetail cd = new ClusterDetail();
                List<String> type = new ArrayList<>();
                type.add("PROXYSQL");
                cd.publicIP = this.clusterDetail.publicIP;
                cd.masterIP = offLineNode[0];
                cd.slaveIP = offLineNode[1];
                DeployerInterface deployer = Deployer.getProxy(type);
                deployer.installMaster(cd);
                deployer.installSlave(cd);
                FailureDetail fd = new FailureDetail(-1L, "", type);
                fd.publicIP = cd.publicIP;
                fd.secondarySlaves = new ArrayList<>();
                fd.secondarySlaves.add(offLineNode[2]);
                fd.peerIP = offLineNode[1];
                deployer.installSecondarySlave(fd);
                break;
            case 4://check proxysql is working
                Connection con = null;
                Statement stmt = null;
                ResultSet rs = null;
                final String OK_String = "ProxySQL_Queryable";
                String ip = "";
                try {
                    for (int i = 0; i < 3; i++) {
                        ip = offLineNode[i];
                        con = DBUtil.getConnection("PROXYSQL", ip);
                        stmt = con.createStatement();
                        rs = stmt.executeQuery("select '" + OK_String + "'");

                        if (rs.next()) {
                            if (!OK_String.equals(rs.getString(1))) {
                                throw new Exception("Problem in querying ProxySQL:" + ip);
                            }
                        } else {
                            throw new Exception("Problem in querying ProxySQL:" + ip);
                        }
                        // Resources are closed after each node so the next iteration opens fresh
                        // ones; the finally block closes those of the last or failing node.
                        DBUtil.safeClose(rs, stmt, con);

                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Problem in querying ProxySQL:" + ip, ex);
                    throw new Exception("Problem in querying ProxySQL: " + ip);
                } finally {
                    DBUtil.safeClose(rs, stmt, con);
                }
                break;
        }
    }

    /**
     * Executes the work for the current step. Some cases fall through so that one run can finish
     * several steps, and each completed stage is written with updateStep. On the DR grid, every
     * step but 5 first loads the linked MG job, whose step and nodes drive several decisions.
     */
    private void processStep() throws Exception {
        final String src_dbtype = this.getClusterDBType();
        final String New_dbtype = operation.contains(MIG_OPERATION.Mysql2Postgres) ?
                "POSTGRES" : src_dbtype;

        final String dloadIP = Configuration.getDownloadServerIP();

        MigrationJob mgjob = null;
        boolean dr = SiteReplicationUtil.isSlaveGrid();
        if (dr && this.step != 5) {
            mgjob = this.getMGJob();
        }

        switch (this.step) {
            case 0:// master slave info + marker table for both mysql and postgres

                preTask();
                // The pre-task can leave work undone, for example after the 1000-dataspace stop,
                // so the job goes to attention and the next run repeats step 0.
                if (!doesPreTaskCompleted()) {
                    throw new NonFatalException("PreTask not completed");
                }
                if (!dr && clusterDetail.secondarySlaves.size() < 1) {
                    this.markAttention("Kindly provision Sec-slave");
                    return;
                } else if (offLineNode[0] == null || "".equals(offLineNode[0])) {
                    throw new Exception("OFFLINE NODES not assigned!. Kindly assign offline nodes.");
                }

                // The DR grid waits until the MG job has reached step 4 before starting its own
                // dump pull.
                if (SiteReplicationUtil.isSlaveGrid()) {

                    if (mgjob.step != 4) {
                        this.markAttention("Waiting for MG-Cluster formation to complete");
                        return;
                    }

                    //DR dump delete the .dr file in /home/sas/backup/
                    String backupDir = "/home/sas/backup/";
                    String drFile = this.clusterDetail.publicIP + ".dr";
                    String backupDRFile = backupDir + drFile;
                    String tmpDRFile = "/tmp/dumpdetails/" + drFile;

                    // Old .dr files are removed from both locations on the download server before
                    // the dump request, so step 1 only acts on the file created for this request.
                    String fileRemovalCmd = "rm -f " + backupDRFile + " " + tmpDRFile;
                    SASSshUtil.execute(dloadIP, fileRemovalCmd);
                    LOGGER.info("Deleted the dumpgeneration information file present in " + tmpDRFile + "," + backupDRFile + " before invoking dump initiation");

                    String msg = SiteReplicationUtil.initiatePullDumpFromMainSite(this.clusterDetail.publicIP,
                            this.clusterDetail.clusterLabel, dloadIP, Configuration.get("service_name"), "dcm_pushDump");
                    // Quotes are removed from the returned message because updateStep puts it
                    // inside a single-quoted SQL literal.
                    updateStep(1, String.valueOf(msg).replace("'", ""));
                } else {
                    // Main-grid order: marker tables, a marker seen on master, slave and secondary
                    // slave, a replica of the secondary slave on offline node 2, a new master of
                    // the target type and version on node 0, a check that node 2 replicates from
                    // the secondary slave, a second marker that must also reach node 2, then the
                    // source is stopped and a slot created for the new master.
                    updateNote("Initial Marker Test!");
                    createMarkerTable();
                    ClusterMigrationUtil.markerReached(new String[]{clusterDetail.publicIP, clusterDetail.slaveIP,
                        (String) clusterDetail.secondarySlaves.get(0)}, src_dbtype, 50L, "initalMarker");
                    updateNote("Install Replica :" + offLineNode[2]);
                    ClusterMigrationUtil.installReplica((String) clusterDetail.secondarySlaves.get(0), offLineNode[2], src_dbtype, clusterDetail.publicIP);
                    updateNote("Install Master : " + offLineNode[0]);
                    ClusterMigrationUtil.installMaster(offLineNode[0], New_dbtype, toVersion, clusterDetail.publicIP);
                    if (!clusterDetail.secondarySlaves.get(0).equals(ClusterMigrationUtil.getReplicatingHost(offLineNode[2], src_dbtype))) {
                        throw new Exception("Secondary Slave and Offline Node 3 are not replicating");
                    }
                    ClusterMigrationUtil.markerReached(new String[]{clusterDetail.publicIP, clusterDetail.slaveIP,
                        (String) clusterDetail.secondarySlaves.get(0), offLineNode[2]}, src_dbtype, 50L, "stopSlaveMarker");

                    ClusterMigrationUtil.stopReplicationAndCreateSlotInMaster(offLineNode[2], this.clusterDetail);
                }
                // Step 1 is recorded before falling through, so a failure inside step 1 resumes
                // there instead of redoing step 0.
                updateStep(1, "0-completed");
                // fall through
            case 1:// offline master: DR master install or data copy
                // The DR grid looks for the .dr file on the vault server, first under
                // /tmp/dumpdetails and then in the backup directory. Any exception from that check
                // is read as the dump not being ready, and the run returns to try again later.
                if (dr) {
                    String backupDir = "/home/sas/backup/";
                    String drFile = this.clusterDetail.publicIP + ".dr";
                    String backupDRFile = backupDir + drFile;
                    String tmpDRFile = "/tmp/dumpdetails/" + drFile;
                    String drFilePath = "";
                    String clusterIP = this.clusterDetail.publicIP;
                    Map<String, String> vaultDetails = SiteReplicationUtil.getVaultInfo();
                    SshConfig vaultConfig;

                    try {
                        String fileChk = "ls " + tmpDRFile + " 2>/dev/null || ls " + backupDRFile + " 2>/dev/null";
                        vaultConfig = new SshConfig(vaultDetails.get("sas.vault.server.ip"), vaultDetails.get("sas.vault.server.username"), vaultDetails.get("sas.vault.server.password"), fileChk);
                        drFilePath = SiteReplicationUtil.removeControlCharacters(SshExecutor.executeCommand(vaultConfig));
                        updateNote("Waiting for dump file");
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "MySQL Dump File is not present at the instant " + System.currentTimeMillis() + " for the DR-cluster " + this.clusterDetail.publicIP);
                        return;
                    }

                    // A file under the tmp path is copied, shell-quoted, to the backup directory
                    // on the download server and then removed from the vault.
                    if (tmpDRFile.equals(SiteReplicationUtil.removeControlCharacters(drFilePath))) {
                        LOGGER.info("DR file " + drFilePath + " is present in vault server, will transfer the content.");
                        vaultConfig.setCmd("cat " + drFilePath);
                        String drFileContent = SshExecutor.executeCommand(vaultConfig).replaceAll("\r", "").trim();
                        LOGGER.log(Level.INFO, "Content for DR dump transfer metadata file(.dr) is fetched from vault server");

                        SASSshUtil.execute(dloadIP, "echo " + shellQuote(drFileContent) + " > " + backupDRFile);
                        LOGGER.log(Level.INFO, "Successfully created DR dump transfer metadata file(.dr) in backup server {0}", new Object[]{dloadIP});

                        //Next time it should read from  this new local file. So deleting the dump file metdata from vault.
                        vaultConfig.setCmd("rm -f " + drFilePath);
                        SshExecutor.executeCommand(vaultConfig);
                        LOGGER.log(Level.INFO, "DR dump transfer metadata file(.dr) file removed from vault server successfully.");
                    }

                    updateNote("Dump file found");

                    List<String> type = new ArrayList<>();
                    type.add(this.getNewClusterDBType());
                    ClusterDetail cl = new ClusterDetail(type);
                    cl.publicIP = this.clusterDetail.publicIP;
                    cl.masterIP = this.offLineNode[0];
                    // The version comes from the MG job. For a MySQL target it is written to the
                    // provisioning MySQLVersion file on the download server, and for PostgreSQL it
                    // is passed as mg_pg_version.
                    String version = mgjob.toVersion;
                    if ("MYSQL".equals(this.getNewClusterDBType())) {
                        LOGGER.info("Mysql version : " + version);
                        String cmd = "echo " + shellQuote(version) + "> ~/backup/provisioning/mysql/MySQLVersion";
                        String backupIp = Configuration.getDownloadServerIP();
                        SASSshUtil.execute(backupIp, cmd);
                    }

                    Properties properties = new Properties();
                    // The new DR master is told the MG job's offline node 0 as mg_master_host, and
                    // the properties from the local .dr file are merged in on top.
                    properties.put("mg_master_host", mgjob.offLineNode[0]);
                    drFile = "/home/sas/backup/" + this.clusterDetail.publicIP + ".dr";
                    Properties drDumpProp = null;

                    try {
                        drDumpProp = SiteReplicationUtil.getDRDumpFileProp(drFile);
                    } catch (Exception e) {
                        // An authentication failure while reading the dump file is rethrown with a
                        // message asking to sync the vault password; any other error is rethrown
                        // unchanged.
                        if (e.getMessage().toLowerCase().contains("authentication failures")) {
                            LOGGER.severe(e.getMessage());
                            throw new Exception("Unable to get DR dump file from vault due to authentication failure. please sync the valut password with the application and resume the workflow ");
                        }
                        throw e;
                    }

                    if ("POSTGRES".equals(this.getNewClusterDBType())) {
                        properties.put("mg_pg_version", version);
                    }

                    properties.putAll(drDumpProp);
                    cl.setMiscDetails(properties);

                    updateNote("Install DRMaster");
                    DeployerInterface deployer = Deployer.getProxy(cl.getType());
                    deployer.installMaster(cl);
                    // The DR grid goes from step 1 straight to step 3, since step 2 only has work
                    // on the main grid; the tmp .dr file is then removed and the backup copy
                    // renamed.
                    updateStep(3, "Install DRMaster success :)");
                    SiteReplicationUtil.removeTmpDRFile(tmpDRFile);
                    SiteReplicationUtil.renameBackupDrFile(backupDRFile);
                } else {
                    LOGGER.fine("Upgrade method :  " + upgradeMethod.name() + "  -- " + upgradeMethod.equals(UPGRADE_METHODS.CopyData));
                    // upgrades and Mysql to Postgres migration copy the data into the new cluster
                    if (!this.operation.contains(MIG_OPERATION.DataCleanup) && (this.operation.contains(MIG_OPERATION.Mysql2Postgres)
                            || this.operation.contains(MIG_OPERATION.DBUpgrade) || this.operation.contains(MIG_OPERATION.SchemaCleanup))) {
                        DataCopyTask task = new DataCopyTask(this);
                        task.run();
                    } else if (upgradeMethod.equals(UPGRADE_METHODS.BinaryUpgrade)) {
                        LOGGER.finer("Binary upgrade is not yet implemented");
                        throw new Exception("Binary upgrade not yet supported");
                    } else if (upgradeMethod.equals(UPGRADE_METHODS.CopyData)) {
                        LOGGER.info("will be triggered from ZAC");
                        LOGGER.info("Invoking DataCopyTask(Copydata) in grid and will check criteria file creation");
                        DataCopyTask task = new DataCopyTask(this);
                        task.run();
                    }
                }
                break;
            // On the main grid, startReplicationForStep2 links the new master to the source and
            // records step 3 before falling through to install the replicas.
            case 2://offline replica1, check sec-slave
                if (dr) {
                    updateNote("DR Invalid step");
                } else {
                    startReplicationForStep2();
                }
                // fall through
            case 3:// install offline slaves

                // Markers around the replica install confirm that source changes reach the new
                // master and then replica 1 before going on.
                if (!dr) {
                    ClusterMigrationUtil.markerReached(new String[]{clusterDetail.publicIP, clusterDetail.slaveIP, (String) clusterDetail.secondarySlaves.get(0), offLineNode[0]}, src_dbtype, 50L, "Replica1");
                }
                updateNote("Install Replica1 :" + offLineNode[1]);
                ClusterMigrationUtil.installSlave(offLineNode[0], offLineNode[1], New_dbtype, clusterDetail.publicIP);

                if (!dr) {
                    ClusterMigrationUtil.markerReached(new String[]{clusterDetail.publicIP, clusterDetail.slaveIP, (String) clusterDetail.secondarySlaves.get(0), offLineNode[1]}, src_dbtype, 50L, "Replica2");
                }
                // On a main-grid Mysql2Postgres job, offline node 2 stays the MySQL replica that
                // feeds cross-database replication, so no second target replica is installed on
                // it.
                if (!dr && operation.contains(MIG_OPERATION.Mysql2Postgres)) {
                    //pass
                } else {
                    if (!ClusterMigrationUtil.isReplicaAlreadyInstalled(New_dbtype, offLineNode[1], offLineNode[2])) {
                        try {
                            ClusterMigrationUtil.installReplicaPreCheck(offLineNode[1], offLineNode[2], New_dbtype);
                        } catch (NonFatalException ex) {
                            LOGGER.log(Level.SEVERE, "Install replica2 precheck failure with exception ", ex);
                            // When the pre-check reports too little space and node 2 still has a
                            // data directory for the source type, the configured clean-node
                            // command is run before the exception is rethrown, so the next attempt
                            // can pass the check.
                            if (ex.getMessage().contains("Insufficient space")) {
                                String exist = SASSshUtil.execute(offLineNode[2], "test -d  /home/sas/" + src_dbtype.toLowerCase() + "/data; echo $?");
                                if ("0".equals(exist.trim())) {
                                    SASSshUtil.execute(offLineNode[2], Configuration.get("clean-node-cmd"));
                                    LOGGER.info("Successfully cleaned Offline node2: " + offLineNode[2]);
                                }
                            }

                            throw ex;
                        }
                        updateNote("Install Replica2 :" + offLineNode[2]);
                        ClusterMigrationUtil.installReplica(offLineNode[1], offLineNode[2], New_dbtype, clusterDetail.publicIP);
                    }
                }
                //if proxysqlm install proxy sql
                proxySQLSpecificHandling();
                updateStep(4, "Cluster-Formation done");
                break;
            // Step 4 has the chain checked and is then marked ready with state 0; this case does
            // not advance the step.
            case 4:
                // check the replication chain before the swap
                try {
                    checkReplication();
                    proxySQLSpecificHandling();
                    updateNote("Ready for swap!");
                    updateJobState(0);
                } catch (Exception ex) {
                    LOGGER.log(Level.FINE, " Cluster chain not OK " + ex);
                    throw ex;
                }
                break;
            case 5:
                // Slave datasources are aborted for the cluster's virtual node before post-task
                // accounting. On the DR grid the job row is deleted and its history row closed
                // with the cleaned count, the repetitive job is disabled, and the step moves to 6
                // (main) or 7 (DR), all in one transaction.
                Propagator.propagate(gvnID, Propagator.PropagationType.ABORT_SLAVE_DATASOURCE);
                LOGGER.info("Slave Datasource abort propagation initiated for cluster : " + this.clusterDetail.publicIP);
                this.postTask();
                SASPersistenceUtil.beginTransaction();
                if (dr) {
                    String cleanupCount = DBUtil.getResult("Select DATASPACE_CLEANED from ClusterMigration where JOB_ID=" + this.jobID, 1);
                    DBUtil.executeUpdate("Delete from ClusterMigration where JOB_ID=" + this.jobID);
                    DBUtil.executeUpdate("UPDATE ClusterMigrationHistory set END_TIME=" + System.currentTimeMillis()
                            + ", DATASPACE_CLEANED=" + cleanupCount + "  where DBCLUSTERID=" + this.clusterID + " and JOB_ID=" + this.jobID);
                }
                //turn off the repetitive task
                RepetitiveJob job = new RepetitiveJob(new Long(this.jobID));
                job.setAdminStatus(false);
                JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).updateRepetitiveJob(job);

                int step = (dr ? 7 : 6);
                updateStep(step, dr ? "DR-Migration-completed" : "MG-Migration completed. Go For DR swap.");
                SASPersistenceUtil.commitTransaction();
                break;
            default:
                break;
        }
        // A job resumed from attention (-2) that completes its step returns to ready; the early
        // returns that set attention skip this, so their state is kept.
        if (this.jobState == -2) {
            this.updateJobState(0);
        }
    }

    /**
     * Connects the new master on offline node 0 to the data flow and records step 3. For a MySQL
     * source the starting binlog position is taken from offline node 2; for a PostgreSQL source
     * the position saved in ReplicationConf after slot adjustment is used.
     */
    private void startReplicationForStep2() throws Exception {
        if (getClusterDBType().equals("MYSQL")) {
            Connection offline2_con = null, offline0_con = null;
            Statement offline2_st = null, offline0_st = null;
            ResultSet offline2_rs = null, offline0_rs = null;

            try {
                offline2_con = DBUtil.getConnection("MYSQL", offLineNode[2], true);
                offline0_con = DBUtil.getConnection(this.getNewClusterDBType(), offLineNode[0], true);

                offline2_st = offline2_con.createStatement();
                offline0_st = offline0_con.createStatement();

                // For Mysql2Postgres, row-based binlog is set both in my.cnf, for restarts, and
                // globally for the running server.
                if (operation.contains(MIG_OPERATION.Mysql2Postgres)) {
                    //1.BINLOG_FORMAT=row; 
                    String cmd = "echo 'binlog_format=ROW' >> $HOME/mysql/data/my.cnf";

                    SASSshUtil.execute(offLineNode[2], cmd);
                    offline2_st.execute("set global BINLOG_FORMAT='ROW'");
                    Map<String, String> offline2_map = DBUtil.getBinlogPosition("MYSQL", offLineNode[2]);

                    String binlogFile = offline2_map.get(Configuration.BINLOG_STATUS.File.name);
                    String position = offline2_map.get(Configuration.BINLOG_STATUS.Position.name);
                    LOGGER.info("Mysql2 Postgres replication.");

                    //create ReplicationStatus 
                    cmd = "insert into dbsasdb.ReplicationStatus(SLOT_NAME,BINLOG_FILE,POSITION, PUBLISHER_IP, PUBLISHER_TYPE) values ('sas_slot','" + binlogFile + "','" + position + "','" + offLineNode[2] + "','MYSQL')";
                    //2.create ReplicationStatus table : insert  replication state row
                    offline0_con.setAutoCommit(false);
                    offline0_st.close();
                    offline0_st = offline0_con.createStatement();

                    offline0_st.execute(cmd);

                    ClusterMigrationUtil.ReplicationConf.insert(offline0_st, "initial.start.ip", offLineNode[2]);
                    ClusterMigrationUtil.ReplicationConf.insert(offline0_st, "initial.start.binlog", binlogFile);
                    ClusterMigrationUtil.ReplicationConf.insert(offline0_st, "initial.start.position", position);
                    ClusterMigrationUtil.ReplicationConf.insert(offline0_st, "encryption.key", PersistenceInitializer.getConfigurationValue("ECTag"));

                    offline0_rs = offline0_st.executeQuery("select PROPVAL from dbsasdb.ReplicationConf where PROPNAME='encryption.key'");
                    offline0_rs.next();
                    String encryption_key = offline0_rs.getString(1);

                    // With sql_log_bin=0 the key and build name written on node 2 are not logged
                    // to its binlog and so are not replicated onward; logging is turned back on
                    // afterwards.
                    offline2_st.execute("set sql_log_bin=0");
                    offline2_st.execute("delete from dbsasdb.ReplicationConf where PROPNAME='encryption.key' ");
                    offline2_st.execute("insert into dbsasdb.ReplicationConf(PROPNAME,PROPVAL) values ('encryption.key','" + encryption_key + "')");

                    String buildName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue",
                            "PgMigrationBuild"), 1);

                    offline2_st.execute("insert into dbsasdb.ReplicationConf(PROPNAME,PROPVAL) values ('PgMigrationBuild','" + buildName + "')");
                    offline2_st.execute("set sql_log_bin=1");
                    // The node 0 writes are committed before replication starts, so the
                    // replication process finds its starting state.
                    offline0_con.commit();
                    offline0_con.setAutoCommit(true);

                    String r_cmd = "PROV-CMD startCrossDBReplication  POSTGRES " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password"));
                    SASSshUtil.execute(offLineNode[0], Configuration.convert(r_cmd));
                    DBUtil.startReplication("MYSQL", offLineNode[2]);
                } else {
                    // MySQL-to-MySQL: the master host and executed position are read from node 2's
                    // replica status; the host must still be the current secondary slave,
                    // otherwise the workflow must be started again.
                    Map<String, String> offline2_map = DBUtil.getReplicationStatus("MYSQL", offLineNode[2]);
                    if (offline2_map.size() == 0) {
                        throw new Exception("Empty slave status on " + offLineNode[2]);
                    }
                    String secSlaveIP = offline2_map.get(Configuration.REPLICATION_STATUS.Master_Host.name);
                    String binlogFile = offline2_map.get(Configuration.REPLICATION_STATUS.Relay_Master_Log_File.name);
                    String position = offline2_map.get(Configuration.REPLICATION_STATUS.Exec_Master_Log_Pos.name);

                    String currentSecSlave = (String) this.clusterDetail.secondarySlaves.get(0);
                    if (!secSlaveIP.equals(currentSecSlave)) {
                        throw new Exception("Sec-Slave changed, Please re-initiate the workflow !");
                    }
                    //update offline0 mysql timetable time with offline2
                    offline2_rs = offline2_st.executeQuery("select Time from mysql.TimeTable");
                    String time = "";
                    if (offline2_rs.next()) {
                        time = offline2_rs.getString(1);
                    }
                    LOGGER.info("Time table time : " + time);
                    offline0_st.execute("set sql_log_bin=0");
                    offline0_st.execute("update mysql.TimeTable set Time=" + time);
                    String r_cmd = getUserCredentialAsExport(Configuration.DBUser.REPLICATION, Configuration.DBUser.MONITORING, Configuration.DBUser.PARALLEL_QUERY)
                            + "PROV-CMD configureMySQLReplication " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password"))
                            + " " + secSlaveIP + " off " + binlogFile + " " + position;
                    SASSshUtil.execute(offLineNode[0], Configuration.convert(r_cmd));
                }
                updateStep(3, "OffLine Replica; done");

            } finally {
                DBUtil.safeClose(offline2_rs, offline2_st, offline2_con);
                DBUtil.safeClose(offline0_rs, offline0_st, offline0_con);
            }
        } else if (getClusterDBType().equals("POSTGRES")) {
            Connection con1 = null;
            Statement st1 = null;
            try {
                con1 = DBUtil.getConnection(this.getNewClusterDBType(), offLineNode[0], true);
                st1 = con1.createStatement();

                // A PostgreSQL source proceeds only once ReplicationConf says the slot adjustment
                // succeeded; the stored last committed transaction becomes TXID_PASSED, with
                // LSN_PASSED starting at -1 and the source master as publisher.
                if (!ClusterMigrationUtil.ReplicationConf.hasMatchingValue(st1, "slot_adjusted", "success")) {
                    throw new Exception("Slot adjustment not completed!");
                }
                String last_commited_trx = ClusterMigrationUtil.ReplicationConf.getValue(st1, "last_commited_trx");
                String query = "insert into dbsasdb.ReplicationStatus(SLOT_NAME,CLUSTER_IP,LSN_PASSED, TXID_PASSED,"
                        + "PUBLISHER_IP, PUBLISHER_TYPE) values ('" + MigrationJob.SLOT_NAME + "','" + clusterDetail.publicIP
                        + "','-1','" + last_commited_trx + "','" + this.clusterDetail.masterIP + "','POSTGRES')";
                st1.execute(query);

                String r_cmd = "PROV-CMD startCrossDBReplication  POSTGRES " + GridUtil.encloseInSingleQuotes(Configuration.decryptAndGet("mysql-root-password"));
                SASSshUtil.execute(offLineNode[0], Configuration.convert(r_cmd));
                updateStep(3, "Offline Replica done ;");
            } finally {
                DBUtil.safeClose(null, st1, con1);
            }
        }
    }

    /**
     * Builds "export USER_VAR=name; export PASS_VAR=secret; " for each user that has a configured
     * username, so two configured users give four exports. A user whose lookup throws is logged
     * and left out.
     */
    private static String getUserCredentialAsExport(Configuration.DBUser... users) throws Exception {
        String result = "";
        for (Configuration.DBUser user : users) {
            try {
                String usrn = Configuration.get(user.getDB_USRN_PROPNAME());
                if (usrn == null || "".equals(usrn)) {
                    continue;
                }
                String pswd = Configuration.decryptAndGet(user.getDB_PSWD_PROPNAME());
                String usrEnv = user.getDB_USRN_ENV_VAR();
                String pwdEnv = user.getDB_PSWD_ENV_VAR();
                result += "export " + usrEnv + "=" + usrn + "; export " + pwdEnv + "=" + pswd + "; ";
            } catch (Exception e) {
                LOGGER.severe("Error occured while fetching user details for " + user.getDB_USER() + " user " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the replication user name and decrypted password, in that order.
     */
    private List<String> getDatabaseReplPwd() throws Exception {
        List<String> crends = new ArrayList<>();
        String user = Configuration.get(Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME());
        String pswd = Configuration.decryptAndGet(Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME());
        crends.add(user);
        crends.add(pswd);
        return crends;
    }

    /**
     * Checks each link of the replication chain ending in offline nodes 0, 1 and 2 before a swap;
     * the head of the chain depends on the grid and the job type. Any link that is not replicating
     * ends the check with an exception.
     */
    private void checkReplication() throws Exception {
        MigrationJob mgjob = null;
        if (SiteReplicationUtil.isSlaveGrid()) {
            mgjob = this.getMGJob();
        }

        // Main-grid Mysql2Postgres: the secondary slave must replicate to node 2, and the
        // cross-database lag on node 0 must be at most 120 seconds. For example now 1000 and
        // EVENTTIMESTAMP 850 give 150 and fail. Node 1 must replicate from node 0.
        if (!SiteReplicationUtil.isSlaveGrid() && operation.contains(MIG_OPERATION.Mysql2Postgres)) {

            String slave2 = (String) this.clusterDetail.secondarySlaves.get(0);
            ClusterMigrationUtil.isReplicating(slave2, offLineNode[2], getClusterDBType());

            Connection con = null;
            Statement st = null;
            ResultSet rs = null;
            try {

                con = DBUtil.getConnection("POSTGRES", offLineNode[0], true);
                long epoch = System.currentTimeMillis() / 1000;
                String lag_query = "select " + epoch + " - EVENTTIMESTAMP as Lag from dbsasdb.ReplicationStatus where PUBLISHER_IP='" + this.offLineNode[2] + "'";
                st = con.createStatement();
                rs = st.executeQuery(lag_query);
                if (!rs.next()) {
                    throw new Exception("MyToPg rep failed! between " + this.offLineNode[2] + " and " + this.offLineNode[0]);
                }
                Long lag = rs.getLong(1);
                LOGGER.info(" MySQL to PostgreSQL lag : " + lag);
                if (lag > 2 * 60) {
                    throw new Exception("MyToPg lag is :" + lag + "sec");
                }
                ClusterMigrationUtil.isReplicating(offLineNode[0], offLineNode[1], getNewClusterDBType());
            } finally {
                DBUtil.safeClose(rs, st, con);
            }
        } else if (!SiteReplicationUtil.isSlaveGrid() && !"MYSQL".equals(getClusterDBType())) {
            String slave2 = (String) this.clusterDetail.secondarySlaves.get(0);
            String masterHost = slave2;

            Connection con2 = null, con1 = null;
            Statement st2 = null, st1 = null;
            ResultSet rs2 = null, rs1 = null;
            try {

                con2 = DBUtil.getConnection("POSTGRES", offLineNode[0], true);
                st2 = con2.createStatement();
                rs2 = st2.executeQuery("select LSN_PASSED from dbsasdb.ReplicationStatus where CLUSTER_IP='" + this.clusterDetail.publicIP + "'");
                rs2.next();
                String lsn = rs2.getString(1);

                con1 = DBUtil.getConnection("POSTGRES", this.clusterDetail.publicIP, true);
                st1 = con1.createStatement();
                int mainDBVersion = con1.getMetaData().getDatabaseMajorVersion();
                String query = "";
                if (mainDBVersion >= 10) {
                    // The difference is divided by 16777216 and reported as WAL files; the check
                    // passes only when it is under 16777216. For example 40000000 rounds to 2 and
                    // raises a NonFatalException, so the job goes to attention.
                    query = "select  round((pg_current_wal_lsn() - '" + lsn + "'::pg_lsn)/16777216) , ( (pg_current_wal_lsn() - '" + lsn + "'::pg_lsn)<16777216)::text";
                } else {
                    query = "select  round((pg_current_xlog_location() - '" + lsn + "'::pg_lsn)/16777216) , ( (pg_current_xlog_location() - '" + lsn + "'::pg_lsn)<16777216)::text";
                }
                rs1 = st1.executeQuery(query);
                rs1.next();
                if (!"true".equals(rs1.getString(2))) {
                    throw new NonFatalException("OffLine node replication Lag is :" + rs1.getString(1) + " WAL files");
                }

                DBUtil.safeClose(rs1, st1, con1);
                DBUtil.safeClose(rs2, st2, con2);

                masterHost = offLineNode[0];
                for (int i = 1; i < offLineNode.length; i++) {
                    ClusterMigrationUtil.isReplicating(masterHost, offLineNode[i], getNewClusterDBType());
                    masterHost = offLineNode[i];
                }
            } finally {
                DBUtil.safeClose(rs1, st1, con1);
                DBUtil.safeClose(rs2, st2, con2);
            }
        } else {//MYSQL or DR cluster
            String slave2 = (String) this.clusterDetail.secondarySlaves.get(0);
            String masterHost = slave2;
            if (SiteReplicationUtil.isSlaveGrid()) {
                if (mgjob.step == 4) {
                    masterHost = mgjob.offLineNode[0];
                } else {
                    masterHost = mgjob.clusterDetail.masterIP;
                }
                ClusterMigrationUtil.isReplicating(masterHost, offLineNode[0], getNewClusterDBType());
            } else {
                ClusterMigrationUtil.isReplicating(masterHost, offLineNode[0], getNewClusterDBType());
            }

            masterHost = offLineNode[0];
            for (int i = 1; i < offLineNode.length; i++) {
                ClusterMigrationUtil.isReplicating(masterHost, offLineNode[i], getNewClusterDBType());
                masterHost = offLineNode[i];
            }
        }
    }

    /**
     * Runs the dump for the DR site on the job's offline node 1 once the job is at step 4. The
     * vault IP, user, password and directory must all be set. It writes an info file with the
     * service, cluster and destination, picks the MySQL or PostgreSQL dump operation, and runs the
     * provisioning command with replication credentials exported first.
     */
    private static void pushDumpToDR(MigrationJob job, String drSerName, String forDRClusterIP, String destDRIP, String drVaultIP, String drVaultUser) throws Exception {
        if (job.step != 4) {
            throw new Exception("OffLine cluster prov. not yet completed");
        }

        String prov_cmd = Configuration.get("PROV-CMD");

        String userName = Configuration.get("server-username");
        String passwd = Configuration.nodePassword();
        String mysqlRootPass = Configuration.decryptAndGet("mysql-root-password");
        String result_file = shellQuote("/home/sas/backup/" + forDRClusterIP);

        String vaultIP = Configuration.getVaultProperty("sas.vault.server.ip");
        String vaultUserName = Configuration.getVaultProperty("sas.vault.server.username");
        String vaultPassword = Configuration.getVaultProperty("sas.vault.server.password");
        String vaultPath = Configuration.getVaultProperty("sas.vault.server.dir");

        String mgSerName = Configuration.get("service_name");

        boolean vaultConfigured = (!vaultIP.isEmpty() && !vaultUserName.isEmpty()
                && !vaultPassword.isEmpty() && !vaultPath.isEmpty());
        if (!vaultConfigured) {
            throw new Exception("Backup Vault not configured for " + mgSerName + " grid.");
        }

        String mgClusterIP = null;

        SiteReplicationUtil.getReqParamString("~/dumpTransfer/mainvault_dumptransporter.sh");

        if (job.clusterDetail.clusterLabel != null && !job.clusterDetail.clusterLabel.isEmpty()) {
            mgClusterIP = Cluster.getClusterIPForLabel(job.clusterDetail.clusterLabel);
        } else {
            mgClusterIP = SiteReplicationUtil.transposeIP(forDRClusterIP);
        }
        String mainGridSlaveIP = job.offLineNode[1];
        // The info file holds one name=value pair per line (servicename, clusterIP, destIP,
        // mg_servicename) and is shell-quoted so the newlines reach the file unchanged.
        String gen_result_file_cmd = "echo " + shellQuote("servicename=" + drSerName + "\nclusterIP=" + forDRClusterIP 
                + "\ndestIP=" + destDRIP + "\nmg_servicename=" + mgSerName) + " > " + result_file;
        String output = SASSshUtil.execute(mainGridSlaveIP, gen_result_file_cmd, 5 * 60 * 1000);
        LOGGER.info("Output of creating dump info file is " + output);

        String clusterType = job.getNewClusterDBType();
        String dumpOper = "";
        if ("MYSQL".equals(clusterType)) {
            dumpOper = "pushDumpForDR";
        } else if ("POSTGRES".equals(clusterType)) {
            dumpOper = "pushPGDumpForDR";
        } else {
            throw new Exception("Cluster " + mgClusterIP + " is neither MySQL nor Postgres. Please check.");
        }

        String replUser = Configuration.get(Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME());
        String replPwd = Configuration.decryptAndGet(Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME());

        String destPath = vaultPath + "/drdump";

        // PROV-IP in the configured command is replaced by user, password and download server IP;
        // the log line masks credentials, and the failure audit masks them in the error message.
        String initiate_cmd = prov_cmd.replaceAll("PROV-IP", userName + " " + passwd + " " + Configuration.getDownloadServerIP()) + " "
                + dumpOper + " " + vaultUserName + " " + vaultPassword + " " + GridUtil.encloseInSingleQuotes(mysqlRootPass) + " " + vaultIP + " " + destPath + " " + result_file;

        initiate_cmd = "export dr_vault_ip=" + shellQuote(drVaultIP) + "; export dr_vault_user=" + shellQuote(drVaultUser) + "; export dcm_pushDump=true; export DB_REPLICATION_USRN=" + replUser + "; " +
                "export DB_REPLICATION_PSWD=" + replPwd + "; " + initiate_cmd;

        APIFactory.getAuditLocal().audit("Initiating DR Dump creation for the Cluster " + mgClusterIP, mgClusterIP, "DR Dump Creation");
        try {
            LOGGER.info("PushCmd : " + Configuration.fadeCredentials(initiate_cmd));

            output = SASSshUtil.execute(mainGridSlaveIP, userName, passwd, initiate_cmd, RexecConfig.MAX_TIME_OUT);
            APIFactory.getAuditLocal().audit("DR Dump creation completed for " + mgClusterIP, mgClusterIP, "DR Dump creation");
        } catch (Exception e) {
            String errorMessage = "Problem while initiating DR Dump creation for the Cluster " + mgClusterIP + ". ";
            LOGGER.severe(errorMessage + " Error Message : " + e.getMessage());
            errorMessage = (e.getMessage() == null) ? errorMessage : errorMessage + " Error : " + Configuration.fadeCredentials(e.getMessage());
            APIFactory.getAuditLocal().audit(errorMessage, mgClusterIP, "DR Dump creation");
            throw e;
        }
        LOGGER.info("Output of initiating dump creation is " + output);
    }

    /**
     * Wraps the value in single quotes and writes each inner quote as '\'' so the shell sees one
     * literal word; for example it's becomes 'it'\''s', and a null value becomes 'null'.
     */
    public static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Finds the main cluster for a DR cluster by label, or by transposeIP of the DR IP when there
     * is no label, loads that cluster's job, pushes the dump and returns the job's offline node 1,
     * where the dump command ran.
     */
    public static String initiatePushDumpToValult(String serName, String forDRCluster, String destIP, String drVaultIP, String drVaultUser, String clusterLabel) throws Exception {
        String clusterIP = null;
        if (clusterLabel != null && !clusterLabel.isEmpty()) {
            clusterIP = Cluster.getClusterIPForLabel(clusterLabel);
        } else {
            clusterIP = SiteReplicationUtil.transposeIP(forDRCluster);
        }

        MigrationJob job = new MigrationJob(clusterIP);
        LOGGER.info("JobInfo " + job);
        pushDumpToDR(job, serName, forDRCluster, destIP, drVaultIP, drVaultUser);
        return job.offLineNode[1];
    }


}
