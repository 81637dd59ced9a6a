/*
 * Startup listener that brings up the task-engine scheduler client, unless the app is read-only or
 * the client is switched off. After initialising the client it seeds cluster and Redis monitoring
 * schedules on a cold start, runs metadata and numbered task-engine migrations where the context
 * calls for them, sets the commission flag on Jobs_1 outside production, and last seeds
 * customer-schema jobs into the main database. The steps run in this order inside one try, so the
 * first failure stops the rest and reaches the caller.
 */
package com.adventnet.sas.startup;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.scheduler.SGSchedulePopulator;
import com.zoho.scheduler.SGServiceInitializer;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class TaskEngineStartup implements com.adventnet.sas.startup.StartupNotifierInterface {
    private static Logger logger = Logger.getLogger(TaskEngineStartup.class.getName());
    /**
     * Sets IS_COMMISIONED on Jobs_1 to the devmode flag, which defaults to false; no criteria is
     * added to the query, so it is not limited to particular rows.
     */
    private void disableJobsInDevMode() throws Exception {
        Boolean enableJobs = Configuration.getBoolean("com.zoho.taskengine.jobs.devmode.enable","false");
        UpdateQuery updateQuery = new UpdateQueryImpl("Jobs_1");
        if(enableJobs){
            updateQuery.setUpdateColumn("IS_COMMISIONED",true);
            logger.log(Level.INFO,"Not disabling jobs during startup. To disable, make \"com.zoho.taskengine.jobs.devmode.enable=false\" in the configuration.properties");
        } else{
            updateQuery.setUpdateColumn("IS_COMMISIONED",false);
            logger.log(Level.INFO,"Disabling all the jobs. To enable, add \"com.zoho.taskengine.jobs.devmode.enable=true\" to configuration.properties");
        }
        DataAccess.update(updateQuery);
    }
    @Override
    public void notifyStartup() throws Exception {
        try {

            if(com.adventnet.sas.provisioning.Configuration.isAppReadOnly) {
                //No need to start SGClient
                return;
            }
            if(Configuration.getBoolean("com.zoho.taskengine.client.enable","true")) {
                logger.log(Level.INFO, "Going to initialize TaskEngine Client");
                SGServiceInitializer.initialize();

                populateClusterSchedules();
                populateRedisClusterSchedules();
                if(SGServiceInitializer.isAppMainGroupServer() && !com.adventnet.sas.provisioning.Configuration.isAppReadOnly) {
                    MigrationUtil.migrateClusterSpecificMeta();
                }

                if(MigrationUtil.isMainAppAndGridContext() && !com.adventnet.sas.provisioning.Configuration.isAppReadOnly) {
                    runTaskEngineMigrations();
                }

                Boolean productionMode =  Configuration.getBoolean("production");
                if(!productionMode){
                    disableJobsInDevMode();
                }
                //It will be used to populate jobs for newly launched customer schemas to the main DB
                populateAppSchemaJobsForMainDB();
            }
        } catch(Exception excp) {
            logger.log(Level.INFO, "Exception occured during TaskEngine Client initialization");
            // Logged and rethrown unchanged to the caller.
            throw excp;
        }
    }
    private void populateAppSchemaJobsForMainDB() throws Exception {
        // Runs only on a cold start of a compact deployment. The thread-local is switched to the
        // main database for the call and the previous value is put back in finally, even on
        // failure.
        if(SASPreProcessor.isColdStart && SASStartup.IS_COMPACT_DEPLOYMENT) {
            Object obj = null;
            try {
            	obj = SASThreadLocal.setToMainDatabase();
                SGSchedulePopulator.populateAppSchemaJobs(SASThreadLocal.getCustomerId()); // No I18N
            } finally {
            	SASThreadLocal.setThreadLocal(obj);
            }
        }
    }

    private void runTaskEngineMigrations() throws Exception{
        Object obj = null;
        try {
            obj = SASThreadLocal.setToMainDatabase();
            int migrationsCompleted = 0;
            try {
                // Counts how many numbered migrations have finished; a failed read is treated as
                // 0, which reruns every step.
                migrationsCompleted = com.adventnet.sas.provisioning.Configuration.getInt("taskengine-migrations-completed");
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Error occured while getting no. of taskengine migrations completed", e);
                logger.log(Level.INFO, "Setting taskengine migrations completed to 0");
                migrationsCompleted = 0;
            }

            // The cases have no break, so execution starts at the first unfinished step and runs
            // every later one, saving the count after each. For example, a stored 1 selects case
            // 2, running steps 2 and 3 and leaving 3; a stored 3 or more matches no case and
            // nothing runs. A failure midway leaves the count at the last finished step, so the
            // next start resumes there.
            switch(migrationsCompleted + 1) {
                case 1: MigrationUtil.disableTransactionForDiskSizeUpdaterTask();
                        com.adventnet.sas.provisioning.Configuration.set("taskengine-migrations-completed", "1");
                case 2:MigrationUtil.submitJobForPropagationCleanupTask();
                        com.adventnet.sas.provisioning.Configuration.set("taskengine-migrations-completed", "2");
                case 3: MigrationUtil.addCustomFieldsColInJobs();
                        com.adventnet.sas.provisioning.Configuration.set("taskengine-migrations-completed", "3");
            }
            logger.log(Level.INFO, "All taskengine-migrations have been completed successfully");
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception during taskengine migration.", exp);
            // Any failure is logged and wrapped in a RuntimeException, which propagates out of
            // notifyStartup.
            throw new RuntimeException(exp);
        } finally {
            // Restoring the previous thread-local always runs; if it fails, that exception is
            // wrapped and thrown in place of any earlier one.
            try {
                SASThreadLocal.setThreadLocal(obj);
            } catch(Exception ex) {
                logger.log(Level.SEVERE, "Exception while reverting the threadlocal on running taskengine migration.", ex);
                throw new RuntimeException(ex);
            }
        }
    }
    private void populateClusterSchedules() throws Exception {
        // Schedules are seeded only on a cold start. Each default cluster gets a monitoring
        // schedule on the virtual node found from its public IP.
        if(SASPreProcessor.isColdStart) {
            List<ClusterDetail> list = SASStartup.getDefaultClusterDetails();
            if(! list.isEmpty()) {
                for(ClusterDetail cd : list) {
                    Long gvnID = Cluster.getGVNID(cd.publicIP);
                    Cluster.addVirtualNodeSchedule(gvnID, "ClusterMonitoringSchedule", "ClusterMonitoringTask"); // No I18N
                }
            }
            
            Cluster.addBulkExportRepetition();
            // The DB cluster export schedule needs a DB master id; without one only the bulk
            // export repetition is added.
            if(DSParams.DBMASTERID != null) {
                Cluster.addDBClusterSchedule(DSParams.DBMASTERID, "BulkExportRepetition", "BulkExportTask");
            }            
            if(!SASStartup.IS_COMPACT_DEPLOYMENT) {
                // Outside compact deployments, and only when a cluster id is found, two jobs are
                // created; each takes a fresh sequence value as its job id and is then mapped to
                // the cluster id under its schedule name.
                Long clusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GetClusterID"));                
                if(clusterID != null) {
                    Long jobId = SASPersistenceUtil.getNextSequenceValue();
                    Cluster.addMysqlSarStatsJob(jobId, "MysqlSarStatsSchedule", "MysqlSarStatsTask", System.currentTimeMillis());
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertJobIDMapping", jobId, clusterID, "MysqlSarStatsSchedule"));

                    jobId = SASPersistenceUtil.getNextSequenceValue();
                    Cluster.addDataspaceMonitoringJob(jobId, "DataspaceMonitoringSchedule", "DataspaceMonitoringTask", System.currentTimeMillis());
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertJobIDMapping", jobId, clusterID, "DataspaceMonitoringSchedule"));
                }                    
            }         
        }
    }
    private void populateRedisClusterSchedules() throws Exception{
        if(SASPreProcessor.isColdStart) {
        	// Adds the Redis monitoring schedule only when the query returns a cluster id.
        	Long redis_cluster_id = DBUtil.getResultSetAsLong("select REDISCLUSTERID from RedisCluster"); // NO I18N
        	if(redis_cluster_id != null){
                Cluster.addVirtualNodeSchedule(redis_cluster_id, "RedisClusterMonitoringSchedule", "RedisClusterMonitoringTask");
            }
        }
    }
}
