/*
 * Scheduled job that gathers sizing and load statistics for the cluster tied to the job ID and
 * records them in the database. run looks up the cluster IP and type, then returns early when the
 * platform database is RDS or this is a slave grid. It then runs a fixed sequence of steps: the
 * sar CPU stats dump (only if the provisioning runner script supports it), used data size,
 * projected disk usage, growth rate, aggregated CPU/IO stats, and finally creation of a reference
 * database when none exists. Each step before the reference check has its own try block, so a
 * failing step is audited and the later steps still run.
 */
package com.adventnet.sas.accounts;

import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.provisioning.Configuration;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.startup.SASStartup;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.RunnableJob;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MysqlSarStatsTask implements RunnableJob
{
    private static final Logger LOGGER = Logger.getLogger(MysqlSarStatsTask.class.getName());
    /**
     * Logs the failure with its stack trace and writes the message plus the exception text as an
     * audit. If the audit itself fails, that failure is only logged, so it never escapes into run.
     */
    private void auditExceptions(String message,Exception e)
    {
        LOGGER.log(Level.SEVERE, message, e);
        try
        {
            APIFactory.getAuditLocal().audit(message+e.getMessage());
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occured in MSS task while auditing the Exception : ",ex);
        }
    }
    @Override
    public void run(long jobID) throws Exception
    {
        // Returns before any query or SSH call when the platform database type is RDS.
        if(SASStartup.SAS_DB_TYPE.equals("RDS")){
            return;
        }
        String clusIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.DumpSarStatsDetails", jobID),1);
        String clusterType = SASUtil.getClusterType(clusIp);
        if(SiteReplicationUtil.isSlaveGrid())
        {
            return;
        }
        String masterIp = Configuration.getDownloadServerIP();
        // The backquoted grep prints the lines of runner.sh that mention dumpSarStats, and test
        // succeeds only when that output is non-empty. echo then prints test's exit status, so the
        // remote output is "0" exactly when the script contains dumpSarStats.
        String checkCompatibilityOfRunnerDotSh = "test \"x`grep dumpSarStats /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
        String command = SASSshUtil.execute(masterIp, checkCompatibilityOfRunnerDotSh );
        if(command.trim().equals("0"))
        {
            try
            {
                if("MYSQL".equals(clusterType))
                {
                    AccountSizingUtil.dumpSarStats(jobID);
                }
            }
            catch(Exception ex){
                auditExceptions("Dumping cpu stats in database failed for cluster : "+clusIp+". This is harmless, you can safely ignore this.",ex);
            }
        }
        else
        {
            try
            {
                APIFactory.getAuditLocal().audit("Dumping cpu stats in database failed because of incomptable provisioning build. Please update the provisioning build.");
            }
            catch(Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception occured while auditing the failure in dumping cpu stats : ",e);
            }
        }
        try
        {
            AccountSizingUtil.usedDataSize(jobID);
        }
        catch(Exception e)
        {
            auditExceptions("Failed to calculate used disk size for cluster : "+clusIp+".", e);
        }
        // Declared outside the try so later steps can use it. It stays null if the cluster ID
        // lookup throws, and that null is then passed on to updateCpuIoStats and to the reference
        // schema query.
        Long dbClusterId = null;
        try
        {
            dbClusterId = DBUtil.getResultSetAsLong(QueryProvider.get(
            "com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", clusIp));
            AccountUtil.updateProjectedDU(dbClusterId,true);
        }
        catch(Exception e)
        {
            auditExceptions("Failed to update projected disk usage for cluster : "+clusIp+".", e);
        }
        try
        {
            AccountSizingUtil.rateOfGrowth(jobID);
        }
        catch(Exception e)
        {
            auditExceptions("Failed to calculate rate of growth of used accounts for cluster : "+clusIp+".", e);
        }
        try
        {
            LOGGER.log(Level.INFO,"Started updating the aggregated cpu/io stats for cluster : "+clusIp);
            // The CPU/IO aggregation, the sar dump and the reference database creation run only
            // for MYSQL clusters; the other steps run for any cluster type.
            if("MYSQL".equals(clusterType))
                AccountSizingUtil.updateCpuIoStats(dbClusterId);
            LOGGER.log(Level.INFO,"Updating the aggregated cpu/io stats for cluster : "+clusIp+" completed.");
        }
        catch(Exception e)
        {
            auditExceptions("Failed to calculate the aggregated cpu/io stats for cluster : "+clusIp+".", e);
        }
        String refSchema = (String)SASUtil.getReferenceDBDetails().get(1);
        // This check and the creation below are not inside a try block, so an exception here
        // propagates out of run.
        boolean isRefSchemaExists = DBUtil.hasResult(QueryProvider.get(
            "com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists",dbClusterId, refSchema));
        LOGGER.log(Level.INFO," test : "+dbClusterId+" "+refSchema);
        if(!isRefSchemaExists && "MYSQL".equals(clusterType))
        {
            AccountSizingUtil.createReferenceDatabase(clusIp);
        }
    }
}
