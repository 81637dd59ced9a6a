package com.adventnet.sas.accounts;

import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sizing helpers for accounts, dataspaces and clusters: table counts, disk usage,
 * dataspace limits and growth rates.
 */
public class AccountSizingUtil
{
    private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());

    private static HashMap<String, String> gentableVsQuery = null; 
    private static HashMap<String, String> systableVsQuery = null;

    public static final String TO_DATASPACE_ALERTS = "dataspace-alerts@corp.example"; 
    public static final String SD_ALERTS = "sd-alerts@corp.example";
    
    
    public static final String FETCH_CLUSTER_TO_CREATE_DS = "com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts";
    /**
     * 300*1024 = 307200.
     */
    private static final long MINDISKDIFF = 300*1024;
    private static final long MAXSCHEMA = 700L; 
    private static final long MAX_RECOMMENDED_DISK_SIZE_GB = 5000; 
    public static final String ADD_NEW_CLUSTER = "Add a new cluster";
    private static final String UPGRADE_DISK_RAM = "Upgrade Disk/RAM";

    public static final Long       DEFAULT_DATASIZEPERUSER = 100L; 
    public static final String     BATCHNUMBER             = "10"; 
    public static final int        SUBSCRIPTIONTYPE        = 1;   

    
    private static final long MAX_DS_GRID_COUNT = 9000000L;
    
    private static boolean isDataspaceCreationRunning = false;

    
    public static long getStaticTableCount() throws Exception
    {
        long tableCount = 0;
        // The caller's thread-local DB context is saved here and restored in the finally block.
        // The query below runs under the reference customer's context.
        Object mainDBThreadLocal = SASThreadLocal.getThreadLocal();
        try
        {
            // Slave grids and non-production setups report 0 tables.
            if (SiteReplicationUtil.isSlaveGrid())
            {
                LOGGER.log(Level.INFO,"In Slave grid reference db will not be available"); 
                return tableCount;
            }

            if (Configuration.getBoolean("production"))
            {
                List<String> refDetail = SASUtil.getReferenceDBDetails();
                LOGGER.log(Level.INFO,"Reference Value "+refDetail.toString()); 
                String referenceMaster =null;
                String referencedb = null;
                if( !refDetail.isEmpty() ) {
                    // Index 0 is the reference master host and index 1 the reference DB name.
                    referenceMaster = refDetail.get(0);
                    referencedb =  refDetail.get(1);
                    Long customerID =  DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",referencedb));
                    SASThreadLocal.setThreadLocal(customerID);
                    String tablesSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"); 
                    List tables = DBUtil.getResults(tablesSql,1);
                    tableCount = tables.size();
                }else{
                   LOGGER.log(Level.INFO,"No reference db available"); 
                }     
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO,"Exception while getting static table count "+e);
            // Any failure is rethrown wrapped, after the context is restored.
            throw new Exception(e);
        }
        finally
        {
            SASThreadLocal.setThreadLocal(mainDBThreadLocal);
        }
        return tableCount;
    }

    public static void updateStaticTableCount() throws Exception
    {
        String staticTableCount = String.valueOf(getStaticTableCount());
        updateGridConfiguration("static-table-count",staticTableCount,true);
    }

    public static boolean enableUserSpecificTableCount() throws Exception
    {
        boolean value = false;
        if(Configuration.getBoolean("production"))
        {
            String masterIp = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
            // echo $? prints 0 only when grep finds getAverageUserSpecificTableCount in runner.sh.
            String checkCompatibilityOfRunnerDotSh = "test \"x`grep getAverageUserSpecificTableCount /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
            String command = SASSshUtil.execute(masterIp, checkCompatibilityOfRunnerDotSh);
            // True only in production and when the remote exit status is exactly 0.
            if(command.trim().equals("0"))
            {
                value = true;
            }
        }
        return value;
    }

    public static void updateAvgUserSpecificTableCount() throws Exception
    {
        String staticTableCount     = com.adventnet.sas.provisioning.Configuration.get("static-table-count");
        String getAvgUserSpecificTablecmd = com.adventnet.sas.provisioning.Configuration.get("Get-Avg-Userspecific-Table-count");
        int noOfClusters         = Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetNoOfDefaultClusters"),1));
        String criteria = "";
        if(noOfClusters>1) //If there is more than one Default cluster, then ignore mastersetup
        {
            criteria = "and GridServices.ISMAIN = '0'";
        }
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.SlaveIp",criteria);
        List<List> outerList = DBUtil.getResultAsList(sql,3);
        if(!outerList.isEmpty())
        {
            // Only the first row is used. Column 0 fills arg3, column 1 is the SSH host, and
            // column 2 is appended as the last argument.
            List<String> innerList = outerList.get(0); 
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd.replaceAll("arg1",staticTableCount);
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd.replaceAll("arg2",GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password")));
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd.replaceAll("arg3",innerList.get(0));
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd +" "+innerList.get(2);
            // Timeout of 1800000 ms, or 30 minutes.
            String output = SASSshUtil.execute(innerList.get(1),getAvgUserSpecificTablecmd,1800000);
            updateGridConfiguration("avg-user-specific-tables", output.trim(), true);
        }
        else
        {
            LOGGER.log(Level.INFO,"There is no cluster of type Default with Used Dataspaces greater than 0. Hence skipping to update AVG_USER_SPECIFIC_TABLES");
        }
    }

    public static void updateCommonDataSize() throws Exception
    {
        String comDataSize = "0";
        if (Configuration.getBoolean("production"))
        {
            List refDetail = SASUtil.getReferenceDBDetails();
            LOGGER.log(Level.INFO,"Reference Value "+refDetail.toString()); 
            String referenceMaster =null;
            String referencedb = null;
            String command = "du -m ~/mysql/data/" ;
            if( !refDetail.isEmpty() ) {
                referenceMaster = (String) refDetail.get(0);
                referencedb = (String) refDetail.get(1);
                Long customerID =  DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",referencedb));
                boolean isPostgres = false;
                // The context is switched only to find the reference DB type, and is restored
                // before any size query runs.
                Object incomingThreadLocal = SASThreadLocal.getThreadLocal();
                try
                {
                    SASThreadLocal.setThreadLocal(customerID);
                    isPostgres = SASThreadLocal.isPostgresDBThread();
                }
                finally
                {
                    SASThreadLocal.setThreadLocal(incomingThreadLocal);
                }
                if(isPostgres) {
                    // Sums table plus index and TOAST size over the reference schema, in MB.
                    String query = "SELECT (SUM(pg_total_relation_size(quote_ident(schemaname) || \'.\' || quote_ident(tablename)))::BIGINT / (1024*1024)) FROM pg_tables WHERE schemaname ='"+referencedb+"'";
                    comDataSize = DBUtil.getResult(query,1);
                    
                }else {
                    String output = SASSshUtil.execute(referenceMaster,command+referencedb,600000); 
                    String [] value = output.split("\\s+");
                    // du -m output starts with the size in MB.
                    comDataSize = value[0];
                }
            }
            else
            {
                LOGGER.log(Level.INFO,"ASU : No reference db available, hence updating common data size as 0.");
            }     
        }
        // Writes 0 outside production or when no reference DB exists.
        updateGridConfiguration("reference-data-size", comDataSize, true);
        LOGGER.info("Updated common-data-size :"+comDataSize);
    }

    public static Map getUsedData() throws Exception
    {
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetUsedData");
        return DBUtil.getClusterVsDataSpace(sql);
    }

    public static void checkUsedData() throws Exception
    {
        Long maxDataspaceThreshold = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-dataspace-size-allowance"));
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.getExceededCluster", maxDataspaceThreshold);
        String nodes = DBUtil.getCSValue(sql, 1);

        // An empty CSV means no node is over the threshold, so nothing is audited or mailed.
        if (!nodes.equals(""))
        {
            APIFactory.getAuditLocal().audit("Data Nodes : (" + nodes + ") disk usage exceeds the configured disk usage threshold. Please check and upgrade these servers.");
            LOGGER.log(Level.WARNING,"Data Nodes : (" + nodes + ") disk usage exceeds the configured disk usage threshold. Please check and upgrade these servers.");

            try
            {
                // Send mail on disk usage threshold reached
                String toMailId = Configuration.getString("zorro-mail-id", com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id"));
                String fromMailId = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
                String serviceName = com.adventnet.sas.provisioning.Configuration.get("service_name");
                String subject = serviceName + " @ " + CorporateAccountMonitoring.timezone +" : Exceeding disk usage alert - High priority.";
                String message = "Dear Team,<BR><BR>Service Name : <B>"+serviceName+"</B>.<BR>Location : <B>"+CorporateAccountMonitoring.timezone+"</B>." +
                "<BR>Recommended Disk Usage : <B>"+maxDataspaceThreshold+"% .</B><BR>Data Nodes : <B>("+nodes+")</B> disk usage exceeds the configured disk usage threshold. "+
                "Please check and upgrade these servers. <B>Dataspace creation will be disabled in the clusters with these nodes. Hence kindly upgrade these servers ASAP.</B>";
                // A mail failure is logged and swallowed. The audit entry above is already
                // written.
                AuditMonitorTask.sendMail(message,subject,toMailId,fromMailId);              
            }
            catch(Exception e)
            {
                LOGGER.log(Level.INFO,"Failed to send mail for 'Exceeding disk usage alert' : ",e);
            }
        }
    }

    public static void usedDataSize(long clusterServId) throws Exception
    {
        String masterDetailsSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.MasterDetails",clusterServId);
        List masterDetails = DBUtil.getResultAsList(masterDetailsSql,6);
        String binLogSizeSql = "show variables like 'max_binlog_size'";
        for(int i=0; i < masterDetails.size() ; i++)
        {
            List<String> details = (List) masterDetails.get(i);
            String clusterDBType = details.get(5);
            long binLogSize=0;
            String command="";
            if("POSTGRES".equals(clusterDBType))
            {
                // Postgres WAL segments are taken as 16 MB each. The egrep counts names ending in
                // 23 characters in the range 0-F.
                binLogSize = 16;
                command = "ls  ~/postgres/archive/  | egrep \"[0-F]{23}$\" |wc -l";
            }
            else
            {
                // max_binlog_size is read in bytes and converted to MB. For example, 1073741824
                // becomes 1024.
                binLogSize = (Long.parseLong(DBUtil.getResult(binLogSizeSql,2)))/(1024*1024);
                command = "ls ~/mysql/data/ | grep bin.0 | wc -l";
            }
            // Archived log count times the per-file size in MB. For example, 100 WAL files at 16
            // MB give 1600.
            long totalBinLogSize = Long.parseLong(SASSshUtil.execute(details.get(2),command,300000)) * binLogSize;
            Long totalNodes = Long.parseLong(details.get(1));
            long totalSize = Long.parseLong(details.get(3));
            long usedSize = Long.parseLong(details.get(4));
            long reservedSpace = totalSize/100;
            // Subtracts 1% of total disk and the binary/WAL logs. For example, 200000 - (5000 +
            // 1600) = 193400.
            long diskUsed = usedSize - (reservedSpace + totalBinLogSize);
            String updateDiskUsedSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateUsedData",diskUsed,details.get(0));
            updateDB(updateDiskUsedSql, true);
            
            // Runs for each cluster row after its disk usage is stored.
            updateDBDataSize(details.get(0));
        }    
    }

    public static void updateDBDataSize(String clusterId) throws Exception
    {
        List list = (List)DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetAddressesForReplication", clusterId),3).get(0);
        String publicIP=String.valueOf(list.get(0));
        String slaveIp = String.valueOf(list.get(2));
         // Need to check the case of Public IP is binded in both master and slave node, this chance will occur before promoting slave as master.
        String cmd =ClusterMonitor.getPublicIPCheckCmd(publicIP);
        boolean isPostgresCluster=SASUtil.isPostgresCluster(publicIP);
        String dbType="mysql";
        if(isPostgresCluster)
        {
            dbType="postgres";
        }
        // du runs only when the public-IP check fails on the slave. A successful check prints
        // nothing, because its output goes to /dev/null.
        String output = SASSshUtil.execute(slaveIp, cmd + " > /dev/null 2>&1 || du -ms /home/sas/"+dbType+"/data 2> /dev/null", 300000);
        if(output.isEmpty())
        {
            //Seems master swap occured, skip now, it will get updated in the later iteration.
            LOGGER.log(Level.INFO,"Public IP is binded in the slave node {0}, seems master swap occured. Hence skipping.", slaveIp);
            return;
        }
        String[] value = output.split("\\s+");
        // du -ms prints size in MB followed by the path, so the first token is the size.
        long dbDataDirSize = Long.parseLong(value[0]);
        String updateDiskUsedSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateUsedDBDataSize",dbDataDirSize,clusterId);
        updateDB(updateDiskUsedSql, true);
    }

    private static long restrictDsPerSchema(long dataspacePerSchema)
    {
        // Clamps to 1..10000. Zero or negative becomes 1, and 20000 becomes 10000.
        return (dataspacePerSchema > 10000 ? 10000 : (dataspacePerSchema <= 0 ? 1 : dataspacePerSchema));
    }

    /**
     * Recomputes a cluster's dataspace limits from disk, memory and table counts and stores them.
     * The passed recommendedDSPerSchema is overwritten before use. A negative capMaxDS or capMaxDB
     * means no cap. The stored restrictedDS stays -1 unless a per-schema cap applies.
     */
    public static void updateDataspaceDetails(long maxDBByMem, long recommendedDSPerSchema, long avgDataSize, long cid,
                                              boolean calRecDSPerSchema, long capMaxDS, long capMaxDB, long usedDB,
                                              long totalDS, long capDsPerSchema, long usedDataspace) throws Exception
    {
        long userSpecificTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("avg-user-specific-tables"));
        long staticTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("static-table-count"));
        long fpt = 2;
        long fpd = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-files-per-schema"));
        long maxDataspaceThreshold = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-dataspace-size-allowance")); 

        List list = getTotalDiskSize(cid);
        List<String> diskDetails = (List) list.get(0);
        // Both disk figures are scaled by 1024 before use. usedDisk is total minus free.
        long getTotalDisk = Long.parseLong(diskDetails.get(0))*1024;
        long freeDisk = Long.parseLong(diskDetails.get(1))*1024;
        long usedDisk = getTotalDisk - freeDisk;
        // The allowance is a percentage of total disk. For example, a total of 1,024,000 at 80
        // gives 819,200.
        maxDataspaceThreshold = (getTotalDisk * maxDataspaceThreshold)/100;

        long maxDB = maxDBByMem;
        String maxDSDerived = "recDSFromMaxDB";

        long maxDBByUST = 1;

        long dbDataDiskUsage = usedDataspace * avgDataSize;
        long otherDiskUsage = usedDisk - dbDataDiskUsage;
        // Clamped at zero so that dataspace data larger than measured usage cannot raise the
        // allowance.
        otherDiskUsage = otherDiskUsage < 0 ? 0 : otherDiskUsage;
        LOGGER.info(" MaxDataspaceThreshold : "+maxDataspaceThreshold+" UsedDisk : "+usedDisk+" OtherDiskUsage : "+otherDiskUsage+" AvgDataSize : "+avgDataSize+" UsedDataspace : "+usedDataspace);
        maxDataspaceThreshold = maxDataspaceThreshold - otherDiskUsage;
        // An avgDataSize of 0 makes this division throw. For example, an allowance of 819,200 at
        // 100 per dataspace gives 8192.
        long recommendedDS = maxDataspaceThreshold/avgDataSize;

        if(userSpecificTableCount > 0)
        {
            // Limit from open files: fpt files per table against fpd files allowed, less the
            // static tables' share. For example, 8192 * 50 * 2 / (40000 - 500*2) = 21.
            maxDBByUST   = (recommendedDS * userSpecificTableCount * fpt)/(fpd - (staticTableCount * fpt));
        }
        if(maxDBByUST > maxDBByMem)
        {
            maxDB = maxDBByUST;
            maxDSDerived = "recDSFromUST";
        }
        
        // maxDB is the larger of the memory and table-count limits, so the per-schema value can
        // drop when table count dominates.
        recommendedDSPerSchema = recommendedDS/maxDB;
        recommendedDSPerSchema = restrictDsPerSchema(recommendedDSPerSchema);
        if(recommendedDSPerSchema != 1){
            // The total is rebuilt from the memory-based count, not from maxDB. A clamped value of
            // 1 keeps the earlier total.
            recommendedDS = recommendedDSPerSchema * (maxDBByMem);
        }
        
        long capedMaxDS = (capMaxDS>=0 && capMaxDS<recommendedDS) ? capMaxDS : recommendedDS;
        long capedMaxDB = (capMaxDB>=0 && capMaxDB<maxDBByMem) ? capMaxDB : maxDBByMem;
        recommendedDSPerSchema = capedMaxDS/capedMaxDB;
        recommendedDSPerSchema = restrictDsPerSchema(recommendedDSPerSchema);
        long restrictedDS = -1;
        // When the per-schema cap is exceeded, free schemas get the capped amount on top of
        // existing dataspaces. For example, (10-6)*50+300 = 500. With no free schema, the limit is
        // usedDB * capDsPerSchema.
        if(capDsPerSchema > 0 && recommendedDSPerSchema > capDsPerSchema) {
            long remaningDB = (capedMaxDB-usedDB);
            if(remaningDB > 0) {
                restrictedDS = (remaningDB*capDsPerSchema)+totalDS;
            }
            else {
                restrictedDS = usedDB * capDsPerSchema;
            }
        }
        LOGGER.info("Max DB by Memory : "+maxDBByMem+" Max DB by UST : "+maxDBByUST+" Recommended DS : "+recommendedDS);
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateMaxDataspaceDetails",recommendedDS,recommendedDSPerSchema,maxDSDerived,cid, restrictedDS);
        updateDB(sql, true);
    }

    public static void updateDataspaceDetails() throws Exception
    {
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDataspaceDetailsForClusters");
        List dbClusterIds = DBUtil.getResults(sql,1);
        updateDataspaceDetails(dbClusterIds);
    }

    public static void updateDataspaceDetails(Long dbClusterId) throws Exception
    {
        List<String> dbClusterIds = Arrays.asList(String.valueOf(dbClusterId));
        updateDataspaceDetails(dbClusterIds);
    }

    public static void updateDataspaceDetails(List dbClusterIds) throws Exception
    {
        // List.toString gives "[1, 2]", so stripping the brackets yields an IN-list. An empty list
        // produces "in ()".
        String dbCids = dbClusterIds.toString().replaceAll("\\[|\\]", "");
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataspaceForEachCluster")+" where DBCluster.DBCLUSTERID in ("+dbCids+")";
        List data = DBUtil.getResultAsList(sql,11);

        for(int i=0; i< data.size(); i++)
        {
            List details = (List) data.get(i);
            long cid = Long.parseLong((String) details.get(0));
            long totalDataspace = Long.parseLong((String) details.get(1));
            long maxDB = Long.parseLong((String) details.get(2));
            long recommendedDSPerSchema = Long.parseLong((String) details.get(3));
            long avgDataSize = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataSizePerUser", cid));
            long capMaxDS = Long.parseLong((String) details.get(6));
            long capMaxDB = Long.parseLong((String) details.get(7));
            long totalDB = Long.parseLong((String) details.get(8));
            long capMaxDSPerSchema = Long.parseLong((String) details.get(9));
            long usedDataspace = Long.parseLong((String) details.get(10));
            // Columns 4 and 5 are not read. Column 8 is passed as usedDB and column 1 as totalDS.
            updateDataspaceDetails(maxDB, recommendedDSPerSchema, avgDataSize, cid, true, capMaxDS, capMaxDB, totalDB, totalDataspace, capMaxDSPerSchema, usedDataspace);
        }
    }

    private static void collectUsageStats(Long clusterID) throws Exception
    {
        // The insert runs before the delete.
        updateDB(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.InsertUsageStats",clusterID), true);
        updateDB(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.DeleteUsageStats",clusterID), true);
    }

    public static void rateOfGrowth(Long jobid) throws Exception
    {
        String masterDetailsSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.MasterDetails",jobid);
        // Only the first column of the first row is used as the cluster id.
        Long clusterID = new Long(DBUtil.getResult(masterDetailsSql,1));
        collectUsageStats(clusterID);
        List<Long> growthDetails = DBUtil.getResultsAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GrowthDetails",clusterID),1);
        // Needs at least two samples. Index 0 is treated as the latest.
        if (growthDetails.size() > 1)
        {
            long rateOfGrowth = growthDetails.get(0) - growthDetails.get(1);
            // With only two samples, the single difference is used for both.
            long aWeekBeforeRateOfGrowth = growthDetails.size() > 2 ? growthDetails.get(1) - growthDetails.get(2) : rateOfGrowth;
            // Keeps the larger of the last two differences. For example, samples 500, 420, 380
            // give 80 and 40, so 80 is kept.
            rateOfGrowth = rateOfGrowth > aWeekBeforeRateOfGrowth ? rateOfGrowth : aWeekBeforeRateOfGrowth;
            updateDB(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateRateOfGrowth" , rateOfGrowth , clusterID), true);
        }
    }

    // Finding remaining days to add a new cluster for this grid
    private static void auditRateOfGrowth(Long cid) 
    {
        try
        {
            List<Long> growthDetails = DBUtil.getResultsAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataspaceGrowth",cid),1);
            List<Long> difference = new ArrayList();
            long usedDS = 0;
            for(int i = 0; growthDetails.size() > 1 && i < growthDetails.size()-1; i++ )
            {
                difference.add(growthDetails.get(i)-growthDetails.get(i+1));
                usedDS = growthDetails.get(i);
            }
            long total = 0 , avg = 1;
            for(int k = 0; k < difference.size(); k++)
            {
                total = total + difference.get(k);
            }
            // With fewer than two samples, difference is empty and this division throws. The catch
            // below logs it.
            avg = total/difference.size();
            if(avg < 1) { 
                avg = 1; 
            }
            long growthPerDay = 1;
            if( avg > 7)
            {
                // Samples are divided by 7 to get a per-day rate, with a minimum of 1. For
                // example, 70 gives 10 per day, and any average up to 7 gives 1.
                growthPerDay = avg/7;
            }
            long maxDS = DBUtil.getResultSetAsLong( QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetMaxDS"));
            long remainDS = maxDS - usedDS;
            // For example, 500 remaining dataspaces at 10 per day give 50 days.
            long daysRemaining = remainDS/growthPerDay;
            
            LOGGER.info("Remaining approximate days to add a new cluster : "+daysRemaining);
        }
        catch(Throwable ecp)
        {
            LOGGER.log(Level.SEVERE, "Exception while auditing rate of growth." ,ecp);
        }
    }

    public enum AutoDBClusterOperation // Automation for DBCreation and Upgrade.
    {
        PROVISION, UPGRADE
    }

}
