/*
 * Runs as a scheduled job on a non-replica grid and moves export jobs from the SAS default queue
 * into the app default queue, keeping their ids. For each cluster it reads the Export JOB_ID from
 * that cluster space's FeatureDetails, deletes that job from the SAS queue if present, ensures the
 * ParallelExport repetition in the app queue, and re-adds the job there. It then does the same for
 * the archive job whose id sits in grid configuration. Finally it calls
 * ProcessExport.installClusterSpecificMeta and seeds a feature flag. Repetition and class names
 * come from InstallClusterSpecificMeta's constants, and every domain switch is undone in a finally
 * block.
 */
package com.zoho.sas.bulkimpexp.cluster;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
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
 * This class is used for calling any migration for cluster specific meta.
 */
public class MigrateClusterSpecificMeta implements RunnableJob {
    
    private static final Logger LOGGER = Logger.getLogger(MigrateClusterSpecificMeta.class.getName());
    
    @Override
    public void run(long jobID) throws Exception {
        if(SiteReplicationUtil.isSlaveGrid()) {
            LOGGER.info("Since its a slave grid (DR), do nothing from MigrateClusterSpecificMeta.");
            return;
        }
        // Passes argument 1 to the same query InstallClusterSpecificMeta runs with 0; only the
        // first column (cluster id) is used here.
        List<List> clusterDetails = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.share.CollaborationBean.GetDBClusterIDsAndType",1),3);
        Iterator it = clusterDetails.iterator();
        while(it.hasNext()){
            List cluster = (List) it.next();
            Long cid = Long.parseLong((String)cluster.get(0));
            // An exception from any cluster stops the loop and skips the archive migration and
            // later steps for this run.
            migrate(cid);
        }
        migrateArchiveExport();
        ProcessExport.installClusterSpecificMeta();
        // Written only when absent, so an existing value, "true" or otherwise, is kept.
        if(!MigrationUtil.propertyExistsInGridConf("dbcluster_specific_features_enabled")){
            MigrationUtil.insertOrUpdatePropertyInGridConf("dbcluster_specific_features_enabled", "false");
        }
        LOGGER.info("Completed migrating DBCluster specific meta for all clusters.");
    }
    
    public void migrateArchiveExport() throws Exception {
        LOGGER.log(Level.INFO, "Initiating Archive export migration ==== ");
        // Without the property, InstallClusterSpecificMeta never created an archive job, so there
        // is nothing to move.
        if (!MigrationUtil.propertyExistsInGridConf("export_archive_jobid")) {
            LOGGER.log(Level.INFO, "No Archive job has been created as of now. ");
            return;
        }
        Object tl = null;
        try {
            // The archive job is grid-wide, so this works in the main database instead of a
            // cluster space.
            tl = SASThreadLocal.setToMainDatabase();

            Long jobId = Long.parseLong(Configuration.get("export_archive_jobid"));

            // Removing the old job from the SAS queue first means the id is reused in the app
            // queue by createJobIfNotExists below.
            fetchAndDeleteJob(jobId, InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME);

            try {
                LOGGER.log(Level.INFO, "Checking whether {0} repetition is there in AppMain.", new Object[]{InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME});
                RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).getCalendar(InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME);
                LOGGER.log(Level.INFO, "{0} exists in AppMain.", new Object[]{InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME});
            } catch (TaskEngineException e) {
                CalendarRepetition c = new CalendarRepetition(InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME);
                c.setRepetitionType(CalendarRepetition.RepetitionType.DAILY);
                c.setIsCommon(true);
                c.setExecutionTime(1, 0, 0);
                RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).addCalendar(c);
                LOGGER.log(Level.INFO, "{0} repetition added successfully.", InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME);

            }

            // Passing true makes createJobIfNotExists use addExportArchiveJob, matching how
            // checkAndAddExportArchiveSchedule creates this job.
            createJobIfNotExists(jobId, InstallClusterSpecificMeta.EXPORT_ARCHIVE_REPETITION_NAME, InstallClusterSpecificMeta.EXPORT_ARCHIVE_CLASS_NAME, true);
        } finally {
            if (tl != null) {
                SASThreadLocal.setThreadLocal(tl);
            }
        }
    }
    
    public void migrate(Long cid) throws Exception{
        String csName = "sas_cluster_space_" + cid;
        Object tl = null;
        try {
            tl = SASThreadLocal.setThreadLocalForDomain(csName);
            LOGGER.log(Level.INFO, "Initiating process export migration in === {0}",csName);
            // The id is the one install stored in this cluster space, so the job recreated below
            // keeps matching the FeatureDetails row.
            Long jobId = DBUtil.getResultSetAsLong("SELECT JOB_ID FROM FeatureDetails WHERE FEATURE_NAME = 'Export'");
            
            fetchAndDeleteJob(jobId, InstallClusterSpecificMeta.EXPORT_REPETITION_NAME);
            try {
                RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).getPeriodic(InstallClusterSpecificMeta.EXPORT_REPETITION_NAME);
                LOGGER.log(Level.INFO, "{0} already exists in AppMain.",InstallClusterSpecificMeta.EXPORT_REPETITION_NAME);
            }
            catch (TaskEngineException te) {
                LOGGER.log(Level.INFO, "{0} repetition is not there, adding the repetition.",InstallClusterSpecificMeta.EXPORT_REPETITION_NAME);
                PeriodicRepetition prRep = new PeriodicRepetition(InstallClusterSpecificMeta.EXPORT_REPETITION_NAME);
                prRep.setPeriodicity(60);//runs the job every minute to check for new bulk export request
                prRep.setIsCommon(true);
                RepetitionManager.getInstance(SGSchedulePopulator.getAppDefaultQueue()).addPeriodic(prRep);
                LOGGER.log(Level.INFO, "{0} added successfully.",InstallClusterSpecificMeta.EXPORT_REPETITION_NAME);
            }
            // Passing false routes to addClusterScopeJob, the same call install uses for export
            // jobs.
            createJobIfNotExists(jobId, InstallClusterSpecificMeta.EXPORT_REPETITION_NAME, InstallClusterSpecificMeta.EXPORT_CLASS_NAME, false);
        } finally {
            if (tl != null) {
                SASThreadLocal.setThreadLocal(tl);
            }
        }
    }

    /**
     * Checks only the app default queue. A TaskEngineException from fetchJob is treated as "job
     * missing", and the job is added under the given id with the adder chosen by isArchiveJob.
     */
    private void createJobIfNotExists(Long jobId, String repetitionName, String className, boolean isArchiveJob) throws Exception {
        try {
            LOGGER.log(Level.INFO, "Checking whether {0} job with id {1} exists in AppMain", new Object[]{repetitionName, jobId});
            JobScheduler.getInstance(SGSchedulePopulator.getAppDefaultQueue()).fetchJob(jobId);
            LOGGER.log(Level.INFO, "{0} job with id {1} already exists.", new Object[]{className, jobId});

        } catch (TaskEngineException e) {
            LOGGER.log(Level.INFO, "{0} job with id {1} does not exist. Adding the job", new Object[]{className, jobId});
            if (isArchiveJob) {
                Cluster.addExportArchiveJob(jobId, repetitionName, className);
            } else {
                Cluster.addClusterScopeJob(jobId, repetitionName, className);
            }
            LOGGER.log(Level.INFO, "{0} job with id {1} added successfully in AppMain.", new Object[]{className, jobId});
        }
    }

    /**
     * Looks only in the SAS default queue and deletes the job only when fetchJob succeeded, so a
     * missing job is just logged. The second parameter appears only in log messages.
     */
    private void fetchAndDeleteJob(Long jobId, String className) throws Exception {
        boolean isExists = false;
        try {
            LOGGER.log(Level.INFO, "Checking whether {0} job with id {1} exists in SAS-threadpool.", new Object[]{className, jobId});
            JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchJob(jobId);
            isExists = true;
            LOGGER.log(Level.INFO, "{0} job with id {1} exists.", new Object[]{className, jobId});

        } catch (TaskEngineException e) {
            LOGGER.log(Level.INFO, "{0} job with id {1} does not exist in SAS-threadpool.",new Object[]{className, jobId});
        }
        if (isExists) {
            JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).delete(jobId);
            LOGGER.log(Level.INFO, "{0} job with id {1} deleted.", new Object[]{className, jobId});
        }

    }
}
