/*
 * Runs as a scheduled job on a non-replica grid and prepares each DB cluster for bulk export. For
 * each cluster it reserves a data space if one is missing, installs cluster-scope tables there,
 * and ensures the "ParallelExport" periodic repetition exists. It also ensures an Export row in
 * that space's FeatureDetails with a matching ScheduleInfo row and scheduler job, then marks the
 * scope reserved. After the loop it ensures a daily archive repetition and an archive job whose id
 * is kept in grid configuration. Each per-space step switches the thread-local domain and restores
 * the previous one in a finally block.
 */
package com.zoho.sas.bulkimpexp.cluster;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.sqgen.ExtendedSequenceGeneratorRepository;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.scheduler.CalendarRepetition;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.PeriodicRepetition;
import com.zoho.scheduler.RepetitionManager;
import com.zoho.scheduler.RunnableJob;
import com.zoho.scheduler.SGSchedulePopulator;
import com.zoho.scheduler.TaskEngineException;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Job used to install cluster scope specific meta.
 */
public class InstallClusterSpecificMeta implements RunnableJob {
    
    private static final Logger LOGGER = Logger.getLogger(InstallClusterSpecificMeta.class.getName());
    
    /**
     * Periodic repetition in the app default queue that every cluster-scope export job is attached
     * to.
     */
    public static final String EXPORT_REPETITION_NAME="ParallelExport";

    /**
     * Daily calendar repetition that the single archive-export job is attached to.
     */
    public static final String EXPORT_ARCHIVE_REPETITION_NAME = "ArchiveExportQueue";
    
    /**
     * Class name handed to Cluster.addClusterScopeJob for each cluster's export job.
     */
    public static final String EXPORT_CLASS_NAME="com.zoho.sas.bulkimpexp.cluster.ProcessExport";

    public static final String EXPORT_ARCHIVE_CLASS_NAME = "com.zoho.sas.bulkimpexp.cluster.ArchiveExportQueue";
    
    /**
     * Periodic repetition created per thread pool by checkAndCreateExportRetryRepitition.
     */
    public static final String EXPORT_RETRY_REPETITION_NAME = "ExportRetryRepetition";
    
    /**
     * Fallback thread pool written to a new FeatureDetails row when export is disabled or the main
     * cluster has no Export row.
     */
    public static final String DEFAULT_TP_NAME = "default_dummy";
    
    /**
     * Fallback app server grid, used in the same cases as DEFAULT_TP_NAME.
     */
    public static final String DEFAULT_APPGRID_NAME = "Sas";
    
    @Override
    public final void run(long id) throws Exception {
        // Returns before any query or write, so a replica grid gets no data spaces, tables or jobs
        // from this job.
        if(SiteReplicationUtil.isSlaveGrid()) {
            LOGGER.info("Since its a slave grid (DR), do nothing from InstallClusterSpecificMeta.");
            return;
        }
        LOGGER.log(Level.INFO,"In InstallClusterSpecificMeta one time job with id : " +id);
        // The query takes argument 0, while the migration job passes 1. Each result row is read as
        // three columns, of which only the first (cluster id as a string) and second (type) are
        // used.
        List<List> clusterDetails = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.share.CollaborationBean.GetDBClusterIDsAndType",0),3);
        Iterator it = clusterDetails.iterator();
        while(it.hasNext()){
            List cluster = (List) it.next();
            Long cid = Long.parseLong((String)cluster.get(0));
            String type = (String)cluster.get(1);
            // Exceptions from install are not caught. A failing cluster stops the loop, so later
            // clusters and the archive schedule wait for the next run. When install returns early
            // because no cluster entries exist, the scope is still marked reserved.
            install(cid,type);
            //marking the cluster scope as reserved
            DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.bulkimpexp.cluster.InstallClusterSpecificMeta.SetScopeReserved",cid));
        }
        // Runs once after all clusters, since the archive schedule is grid-wide rather than per
        // cluster.
        checkAndAddExportArchiveSchedule();
        LOGGER.info("Completed installing DBCluster specific meta for all clusters.");
    }
    
    /**
     * Idempotent: the repetition is added only when its lookup throws TaskEngineException, and a
     * job is added only when no job id is recorded or the recorded id is absent from the
     * scheduler.
     */
    public static void checkAndAddExportArchiveSchedule() throws Exception {
        try {
            LOGGER.log(Level.INFO, "Checking whether ArchiveExportQueue repetition is there.");
            // Any TaskEngineException from this lookup is treated as "repetition missing" and
            // leads to creating it below.
            RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).getCalendar(InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME);
            LOGGER.log(Level.INFO, "ArchiveExportQueue exists.");
        } catch (TaskEngineException e) {
            CalendarRepetition c = new CalendarRepetition(InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME);
            c.setRepetitionType(CalendarRepetition.RepetitionType.DAILY);
            c.setIsCommon(true);
            c.setExecutionTime(1, 0, 0);
            RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).addCalendar(c);
            LOGGER.log(Level.INFO, "ArchiveExportQueue repetition added successfully.");
        }
        Long jID = null;
        //Job id is kept in the grid configuration, so that it persists.
        if(!MigrationUtil.propertyExistsInGridConf("export_archive_jobid")){
            LOGGER.log(Level.INFO,"export_archive_jobid property doesn't exists, hence adding job and inserting.");
            // The job is added before the id is stored. If adding fails, nothing is stored and the
            // next run draws a fresh id. If storing fails after the add, the next run creates a
            // second job under yet another id.
            jID = SASPersistenceUtil.getNextSequenceValue();
            Cluster.addExportArchiveJob(jID, InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME, InstallClusterSpecificMeta.EXPORT_ARCHIVE_CLASS_NAME);
            MigrationUtil.insertOrUpdatePropertyInGridConf("export_archive_jobid", Long.toString(jID));
            LOGGER.info("Insert/Updated the export archive jobid : "+jID);
        }
        else{
            // The stored id is read back under the same key; a non-numeric value makes parseLong
            // throw and aborts the method.
            jID = Long.parseLong(Configuration.get("export_archive_jobid"));
            try{
                LOGGER.log(Level.INFO,"Checking whether Export archive job with id "+jID +" is there ...");
                // If the scheduler no longer has the job, it is re-added under the same id so the
                // stored property stays valid.
                JobScheduler.getInstance(SGSchedulePopulator.getAppDefaultQueue()).fetchJob(jID);
                LOGGER.log(Level.INFO,"Export archive job with id "+jID +" exists.");
            }
            catch(TaskEngineException te){
                LOGGER.log(Level.INFO,"Adding Export archive job with id : "+jID);
                Cluster.addExportArchiveJob(jID, InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME, InstallClusterSpecificMeta.EXPORT_ARCHIVE_CLASS_NAME);
            }
        }
    }
    
    /**
     * Reads the master cluster's Export row (thread pool, app server grid, parallelism) from the
     * data space named from DSParams.DBMASTERID. The returned DataObject is empty when no such row
     * exists; install relies on this to choose between these values and its defaults.
     */
    public static DataObject fetchMainClusterTPDetails() throws Exception{
        Object oldTL = null;
        try {
            oldTL = SASThreadLocal.setThreadLocalForDomain("sas_cluster_space_" + DSParams.DBMASTERID);
            SelectQuery sq = new SelectQueryImpl(new Table("FeatureDetails"));
            sq.addSelectColumn(new Column("FeatureDetails","FEATURE_NAME"));
            sq.addSelectColumn(new Column("FeatureDetails","THREADPOOL_NAME"));
            sq.addSelectColumn(new Column("FeatureDetails","APPSERVER_GRID"));
            sq.addSelectColumn(new Column("FeatureDetails","PARALLELISM_COUNT"));
            Criteria c = new Criteria(new Column("FeatureDetails","FEATURE_NAME"), "Export", QueryConstants.EQUAL);
            sq.setCriteria(c);
            return DataAccess.get(sq);
        } finally {
            // If the domain switch itself threw, nothing was saved and nothing is restored.
            if (oldTL != null) {
                SASThreadLocal.setThreadLocal(oldTL);
            }
        }
    } 
    /**
     * Same check-then-add pattern as the other repetitions, but against the RepetitionManager of
     * the thread pool passed in rather than the app default queue.
     */
    public static void checkAndCreateExportRetryRepitition(String tpName) throws Exception{
        //check whether ExportRetryRepetition exists in the given threadpool
        try{
            LOGGER.log(Level.INFO,"Checking whether "+EXPORT_RETRY_REPETITION_NAME + " is there....");
            RepetitionManager.getInstance(tpName).getPeriodic(EXPORT_RETRY_REPETITION_NAME);
            LOGGER.log(Level.INFO, EXPORT_RETRY_REPETITION_NAME+" exists in " +tpName);
        }
        catch (TaskEngineException tee) {
            LOGGER.log(Level.INFO, EXPORT_RETRY_REPETITION_NAME+" is not there, adding the repetition.");
            PeriodicRepetition pr = new PeriodicRepetition(EXPORT_RETRY_REPETITION_NAME);
            pr.setPeriodicity(60);
            pr.setIsCommon(true);
            RepetitionManager.getInstance(tpName).addPeriodic(pr);
            LOGGER.log(Level.INFO,EXPORT_RETRY_REPETITION_NAME+" added successfully.");
        }
    }
    
    /**
     * Brings one cluster's data space to a state holding the scope tables, the ParallelExport
     * repetition, an Export FeatureDetails row with a job id, a ScheduleInfo row with that id, and
     * a scheduled job. It either throws, returns early when a reservation cannot be made and no
     * cluster entries exist, or finishes with all of these present.
     */
    public static void install(Long cid,String type) throws Exception {
        Collaboration cb = (Collaboration)BeanUtil.lookup("CollaborationBean");
        // The same naming is used by MigrateClusterSpecificMeta.migrate, so both jobs address the
        // same space.
        String csName = "sas_cluster_space_" + cid;
        // Reservation happens only for a missing space, so re-running skips straight to the
        // idempotent steps below.
        if(!cb.dataSpaceExists(csName)){
            try{
                cb.reserveDataSpaceInCluster(csName, cid, type);
                // Usage stats are bumped only after a successful reservation.
                AccountSizingUtil.incrUsedDsInUsageStatsIfExists(cid);
            }
            catch(Exception ee){
                String mess = ee.getMessage();
                // Only this exact message triggers schema creation; any other failure, or a null
                // message, is rethrown unchanged.
                if(mess != null && mess.contains("No free dataspace available to add account")){
                    ee.printStackTrace();
                    //add dataspace and retry in next trigger and not installing specific meta for this cluster as of this trigger.
                    List<List> cipAndDsperSchema = DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.bulkimpexp.cluster.InstallClusterSpecificMeta.GetDetailsForDSCreation",cid),2);
                    if(!cipAndDsperSchema.isEmpty()){
                        List rowVal = cipAndDsperSchema.get(0);
                        String cip = (String)rowVal.get(0);
                        AccountSizingUtil.addSchemaForSASCluster(cip, "1", (String)rowVal.get(1));
                        // Throwing here stops run for this trigger, so the reservation is retried
                        // on a later run after the new schema exists.
                        throw new Exception("Triggered dataspace creation and will retry to reserve space in next trial for cluster : "+cip);
                    }
                    else{
                        LOGGER.info("No cluster entries for cluster id : "+cid+ ", hence not installing dbcluster specific meta.");
                        return;
                    }
                }
                else{
                    throw ee;
                }
            }
            LOGGER.info("Reserved dataspace for : "+csName);
        }
        Object tl = null;
        try {
            // Switches to the cluster space so the DDL install and the FeatureDetails read and
            // write below apply there, not to the main database.
            tl = SASThreadLocal.setThreadLocalForDomain(csName);
            //RUNNING CLUSTER-SCOPE TABLES
            MigrationUtil.installDDLsAsRoot("/conf/SAS/cst.isu", null, true);
            LOGGER.info("Created cluster scope tables for : "+csName);
            // Populate relevant feature details and repetition in the DS.
            try {
                // The same queue and repetition name are looked up for every cluster, so after the
                // first cluster adds it, later clusters find it.
                RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).getPeriodic(EXPORT_REPETITION_NAME);
                LOGGER.info(EXPORT_REPETITION_NAME+" already exists.");
            }
            catch (TaskEngineException te) {
                LOGGER.info(EXPORT_REPETITION_NAME+" repetition is not there, adding the repetition.");
                PeriodicRepetition prRep = new PeriodicRepetition(EXPORT_REPETITION_NAME);
                prRep.setPeriodicity(60);//runs the job every minute to check for new bulk export request
                prRep.setIsCommon(true);
                RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).addPeriodic(prRep);
                LOGGER.info(EXPORT_REPETITION_NAME+" added successfully.");
            }
            SelectQuery sq = new SelectQueryImpl(new Table("FeatureDetails"));
            sq.addSelectColumn(new Column("FeatureDetails","FEATURE_NAME"));
            sq.addSelectColumn(new Column("FeatureDetails","JOB_ID"));
            Criteria c = new Criteria(new Column("FeatureDetails","FEATURE_NAME"), "Export", QueryConstants.EQUAL);
            sq.setCriteria(c);
            // Three cases follow: no Export row, a row without JOB_ID, or a row with JOB_ID.
            DataObject featureDetailsDO = DataAccess.get(sq);
            if(featureDetailsDO.isEmpty()){
                //taking threadpool details from main cluster FeatureDetails, if entry is there.
                Row scheduleInfo = new Row("ScheduleInfo");
                Long jobId = (Long)ExtendedSequenceGeneratorRepository.getSequenceGenerator().nextValue();
                String tpName = DEFAULT_TP_NAME;
                String appGridName = DEFAULT_APPGRID_NAME;
                int pCount = 1;
                DataObject tpDetails = null;
                // Short-circuits: when export is disabled the main cluster is never queried and
                // the defaults stay. For example, disabled export gives "default_dummy", "Sas" and
                // parallelism 1; otherwise the main cluster's Export row supplies all three.
                if (!ProcessExport.isExportDisabled() && !(tpDetails=fetchMainClusterTPDetails()).isEmpty()) {
                    Row mainFD = tpDetails.getFirstRow("FeatureDetails");
                    tpName = (String)mainFD.get("THREADPOOL_NAME");
                    appGridName = (String)mainFD.get("APPSERVER_GRID");
                    pCount = (Integer)mainFD.get("PARALLELISM_COUNT");
                }
                Row fd = new Row("FeatureDetails");
                fd.set("FEATURE_NAME","Export");
                fd.set("THREADPOOL_NAME", tpName);
                fd.set("APPSERVER_GRID", appGridName);
                fd.set("PARALLELISM_COUNT", pCount);
                fd.set("JOB_ID", jobId);
                scheduleInfo.set("ID",jobId);
                //since job is not existing, need to schedule job for export
                LOGGER.info("FeatureDetails entry not exists hence adding job : "+jobId);
                // The job is scheduled before the rows are saved. If the update then fails, the
                // job exists without rows, and the next run allocates a new id.
                Cluster.addClusterScopeJob(jobId, EXPORT_REPETITION_NAME, EXPORT_CLASS_NAME);
                //adding rows to DO
                featureDetailsDO.addRow(scheduleInfo);
                featureDetailsDO.addRow(fd);
                SASPersistenceUtil.getPersistence().update(featureDetailsDO);
            } else{
                Row featureRow= featureDetailsDO.getFirstRow("FeatureDetails");
                Long jId = (Long)featureRow.get("JOB_ID");
                // A row without a job id gets a freshly generated one, plus a ScheduleInfo row and
                // a job under that id.
                if(jId==null){
                    Row scheduleInfo = new Row("ScheduleInfo");
                    jId = (Long)ExtendedSequenceGeneratorRepository.getSequenceGenerator().nextValue();
                    //only need to update jobid in FeatureDetailsDO
                    featureRow.set("JOB_ID", jId);
                    scheduleInfo.set("ID",jId);
                    LOGGER.info("FeatureDetails entry exists but no job and ScheduleInfo hence adding job : "+jId);
                    Cluster.addClusterScopeJob(jId, EXPORT_REPETITION_NAME, EXPORT_CLASS_NAME);
                    featureDetailsDO.addRow(scheduleInfo);
                    featureDetailsDO.updateRow(featureRow);
                    SASPersistenceUtil.getPersistence().update(featureDetailsDO);
                }
                else{
                    // With a job id present, the rows are left untouched and only a job missing
                    // from the app default queue is re-added under the stored id.
                    try{
                        JobScheduler.getInstance(SGSchedulePopulator.getAppDefaultQueue()).fetchJob(jId);
                    }
                    catch(TaskEngineException te){
                        LOGGER.info("FeatureDetails entry and ScheduleInfo exists but no job hence adding job : "+jId);
                        Cluster.addClusterScopeJob(jId, EXPORT_REPETITION_NAME, EXPORT_CLASS_NAME);
                    }
                }
            }
        } finally {
            if (tl != null) {
                SASThreadLocal.setThreadLocal(tl);
            }
        }
        LOGGER.info("Installed DBCluster specific meta for cluster : "+cid);
    }
}
