/*
 * Measures how much room the database clusters that hold customer dataspaces have left, and
 * creates new dataspaces and schemas on them. Sizing methods read cluster rows through
 * QueryProvider and DBUtil queries and probe hosts over SSH for disk, memory, log files and
 * data-directory size. They write derived limits back through updateDB or updateGridConfiguration,
 * usually in a transaction of their own. Creation either hands generated query files to a remote
 * provisioning command or, in JDBC and non-production modes, replays the per-table insert
 * templates held in the static gentableVsQuery and systableVsQuery maps. Those maps must be filled
 * by createAndTransfer or pgcreateAndTransfer before loadAccountData reads them. Most database
 * work picks its target through SASThreadLocal, and methods that switch it put the caller's value
 * back in a finally block.
 */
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.zoho.sas.util.HtmlTable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.util.SASPersistenceUtil;
import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.startup.SASStartup;
import com.zoho.dbanalyzer.mickey.DBAnalyzerComparator;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.schema.analyze.SchemaAnalyzerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.ds.SASDataSourceAdapter;
import com.adventnet.sas.ds.SASMigDataSourceAdapter;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.sas.startup.PortConfigurator;
import com.adventnet.sas.util.IOUtil;
import com.zoho.sas.container.AppResources;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Statement;
import com.adventnet.sas.provisioning.PCDetails;
import com.zoho.scheduler.SGSchedulePopulator;

/**
 * Sizing helpers for accounts, dataspaces and clusters: table counts, disk usage,
 * dataspace limits and growth rates.
 */
public class AccountSizingUtil
{
    private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());

    /**
     * Insert templates for tables whose rows carry generated ids, keyed by table name. In JDBC or
     * non-production mode, createAndTransfer and pgcreateAndTransfer replace this map with a fresh
     * one. loadAccountData replays it once per dataspace, rewriting ids into the new dataspace's
     * range. The map is static, so whatever the last build left here is what every later
     * loadAccountData call uses. It starts null and must be built before any replay.
     */
    private static HashMap<String, String> gentableVsQuery = null; 
    /**
     * Insert templates for tables copied whole, with no id criteria. They are built alongside
     * gentableVsQuery and replayed before it when a new schema is seeded with the jbossId rows.
     */
    private static HashMap<String, String> systableVsQuery = null;

    public static final String TO_DATASPACE_ALERTS = "dataspace-alerts@corp.example"; 
    public static final String SD_ALERTS = "sd-alerts@corp.example";
    
    
    /**
     * Same query key that addSchemas(type, dataspace) passes to QueryProvider when it picks the
     * cluster that gets new dataspaces.
     */
    public static final String FETCH_CLUSTER_TO_CREATE_DS = "com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts";
    private static final long MINDISKDIFF = 300*1024;
    private static final long MAXSCHEMA = 700L; 
    private static final long MAX_RECOMMENDED_DISK_SIZE_GB = 5000; 
    /**
     * Same text that fetchDBClusterUpgradeableInfo puts as the second element of its result when
     * the only advice left is to add a cluster.
     */
    public static final String ADD_NEW_CLUSTER = "Add a new cluster";
    private static final String UPGRADE_DISK_RAM = "Upgrade Disk/RAM";

    /**
     * Written by setDefaultAvgDataSize as a cluster's per-dataspace average data size when no
     * measured figure is used.
     */
    public static final Long       DEFAULT_DATASIZEPERUSER = 100L; 
    public static final String     BATCHNUMBER             = "10"; 
    public static final int        SUBSCRIPTIONTYPE        = 1;   

    
    /**
     * Number of dataspace ids in one grid. createAccounts, createDataspaceViaJdbc and
     * loadAccountData use the same 9000000 literal to split a sequence id into a grid number and a
     * position within the grid.
     */
    private static final long MAX_DS_GRID_COUNT = 9000000L;
    
    /**
     * Set to true when createDataspaceViaJdbc starts and cleared in its outer finally block, so it
     * also goes back to false after a failure. Read through isDataspaceCreationRunning().
     */
    private static boolean isDataspaceCreationRunning = false;

    
    /**
     * Counts the tables in the reference schema named by SASUtil.getReferenceDBDetails, where
     * index 0 is the host and index 1 is the schema name. Returns 0 on a slave grid, outside
     * production, or when no reference schema is recorded. Any failure is logged and rethrown
     * wrapped in a new Exception. The finally block restores the caller's thread-local on every
     * path, including the early return for slave grids.
     */
    public static long getStaticTableCount() throws Exception
    {
        long tableCount = 0;
        // Saved before any switch, so the finally block can put the caller's database context back
        // whatever happens.
        Object mainDBThreadLocal = SASThreadLocal.getThreadLocal();
        try
        {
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
                    referenceMaster = refDetail.get(0);
                    referencedb =  refDetail.get(1);
                    // Resolves the customer id that owns the reference schema. Setting it as the
                    // thread-local sends the following ShowAllTables query into that schema
                    // instead of the caller's database.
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
            throw new Exception(e);
        }
        finally
        {
            SASThreadLocal.setThreadLocal(mainDBThreadLocal);
        }
        return tableCount;
    }

    /**
     * Stores the reference table count as the grid property static-table-count, in its own
     * transaction. updateAvgUserSpecificTableCount and updateDataspaceDetails read that property
     * back.
     */
    public static void updateStaticTableCount() throws Exception
    {
        String staticTableCount = String.valueOf(getStaticTableCount());
        updateGridConfiguration("static-table-count",staticTableCount,true);
    }

    /**
     * Returns true only in production, and only when runner.sh on the download server mentions
     * getAverageUserSpecificTableCount. The remote shell echoes the test's exit status, so a
     * trimmed output of "0" means grep printed something. Any other output, including an empty
     * one, gives false.
     */
    public static boolean enableUserSpecificTableCount() throws Exception
    {
        boolean value = false;
        if(Configuration.getBoolean("production"))
        {
            String masterIp = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
            // The "x" prefix on both sides keeps the test well formed when grep prints nothing;
            // the echoed $? is then 1.
            String checkCompatibilityOfRunnerDotSh = "test \"x`grep getAverageUserSpecificTableCount /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
            String command = SASSshUtil.execute(masterIp, checkCompatibilityOfRunnerDotSh);
            if(command.trim().equals("0"))
            {
                value = true;
            }
        }
        return value;
    }

    /**
     * Fills the configured command template and runs it on one cluster node, then stores the
     * trimmed output as avg-user-specific-tables. Placeholder arg1 gets static-table-count, arg2
     * the quoted root password and arg3 the first column of the chosen row. The third column is
     * appended as a trailing argument, and the command runs on the host in the second column with
     * an 1800000 ms (30 minute) timeout. static-table-count must already be set.
     */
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
        // The criteria fragment is spliced into the SlaveIp query text; it stays empty when there
        // is only one default cluster. Only the first returned row is used.
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.SlaveIp",criteria);
        List<List> outerList = DBUtil.getResultAsList(sql,3);
        if(!outerList.isEmpty())
        {
            List<String> innerList = outerList.get(0); 
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd.replaceAll("arg1",staticTableCount);
            // quoteReplacement stops a $ or backslash in the password from being read as a group
            // reference by replaceAll. The other substituted values are inserted without it.
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd.replaceAll("arg2",Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"))));
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd.replaceAll("arg3",innerList.get(0));
            // The third column is added after a space instead of through a placeholder.
            getAvgUserSpecificTablecmd = getAvgUserSpecificTablecmd +" "+innerList.get(2);
            String output = SASSshUtil.execute(innerList.get(1),getAvgUserSpecificTablecmd,1800000);
            updateGridConfiguration("avg-user-specific-tables", output.trim(), true);
        }
        else
        {
            LOGGER.log(Level.INFO,"There is no cluster of type Default with Used Dataspaces greater than 0. Hence skipping to update AVG_USER_SPECIFIC_TABLES");
        }
    }

    /**
     * Measures the reference schema's size in megabytes and stores it as reference-data-size in
     * its own transaction. Outside production, or with no reference schema, the value "0" is
     * stored. PostgreSQL sizes come from summing pg_total_relation_size over the schema's tables
     * and dividing by 1024*1024. MySQL sizes come from running du -m on the schema's data
     * directory on the reference host, with a 600000 ms timeout.
     */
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
                // The switch to the reference customer lasts only for the PostgreSQL check. The
                // size query below runs after the caller's thread-local has been restored.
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
                // The pg_tables query matches schemaname to the reference schema name, so only
                // that schema's tables are summed.
                if(isPostgres) {
                    String query = "SELECT (SUM(pg_total_relation_size(quote_ident(schemaname) || \'.\' || quote_ident(tablename)))::BIGINT / (1024*1024)) FROM pg_tables WHERE schemaname ='"+referencedb+"'";
                    comDataSize = DBUtil.getResult(query,1);
                    
                }else {
                    String output = SASSshUtil.execute(referenceMaster,command+referencedb,600000); 
                    // du prints the size, whitespace and then the path, for example
                    // "512<tab>path", so the first token is the size in MB.
                    String [] value = output.split("\\s+");
                    comDataSize = value[0];
                }
            }
            else
            {
                LOGGER.log(Level.INFO,"ASU : No reference db available, hence updating common data size as 0.");
            }     
        }
        updateGridConfiguration("reference-data-size", comDataSize, true);
        LOGGER.info("Updated common-data-size :"+comDataSize);
    }

    /**
     * Delegates to DBUtil.getClusterVsDataSpace, which turns the GetUsedData rows into a map from
     * cluster to dataspace usage.
     */
    public static Map getUsedData() throws Exception
    {
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetUsedData");
        return DBUtil.getClusterVsDataSpace(sql);
    }

    /**
     * Audits, logs and mails when any data node is over the max-dataspace-size-allowance
     * percentage. The getExceededCluster rows are joined into comma-separated text, and an empty
     * string means no node is over. A mail failure is logged and swallowed, so the audit entry
     * still stands and the caller sees no error.
     */
    public static void checkUsedData() throws Exception
    {
        Long maxDataspaceThreshold = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-dataspace-size-allowance"));
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.getExceededCluster", maxDataspaceThreshold);
        String nodes = DBUtil.getCSValue(sql, 1);

        // An empty joined result means no node crossed the threshold, and nothing is audited or
        // mailed.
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
                // The subject and body carry the service name,
                // CorporateAccountMonitoring.timezone, the threshold percentage and the node list.
                AuditMonitorTask.sendMail(message,subject,toMailId,fromMailId);              
            }
            catch(Exception e)
            {
                LOGGER.log(Level.INFO,"Failed to send mail for 'Exceeding disk usage alert' : ",e);
            }
        }
    }

    /**
     * Processes each cluster row from MasterDetails, read as: 0 cluster id, 1 node count, 2 host,
     * 3 total size, 4 used size, 5 database type. For each row it stores used space minus a 1%
     * reserve and minus the volume of log files, then refreshes the data-directory size through
     * updateDBDataSize. Example: total 100000, used 60000 and ten 100 MB binlogs give 60000 -
     * (1000 + 1000) = 58000. Each UpdateUsedData write commits on its own, so an SSH failure on a
     * later row leaves earlier rows already updated.
     */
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
            // The type column decides both how many MB one log file counts for and which directory
            // listing is counted.
            if("POSTGRES".equals(clusterDBType))
            {
                binLogSize = 16;
                // Counts archive entries whose names end in 23 characters from the range 0-F, each
                // counted as a 16 MB WAL segment.
                command = "ls  ~/postgres/archive/  | egrep \"[0-F]{23}$\" |wc -l";
            }
            else
            {
                // SHOW VARIABLES returns the name and the value, so column 2 holds max_binlog_size
                // in bytes; dividing by 1024*1024 turns it into MB.
                binLogSize = (Long.parseLong(DBUtil.getResult(binLogSizeSql,2)))/(1024*1024);
                command = "ls ~/mysql/data/ | grep bin.0 | wc -l";
            }
            // The file count printed by wc -l times the per-file MB gives the log volume. The
            // command runs on the host in column 2 with a 300000 ms timeout.
            long totalBinLogSize = Long.parseLong(SASSshUtil.execute(details.get(2),command,300000)) * binLogSize;
            Long totalNodes = Long.parseLong(details.get(1));
            long totalSize = Long.parseLong(details.get(3));
            long usedSize = Long.parseLong(details.get(4));
            // One percent of the total size is treated as reserved and subtracted along with the
            // log volume.
            long reservedSpace = totalSize/100;
            long diskUsed = usedSize - (reservedSpace + totalBinLogSize);
            String updateDiskUsedSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateUsedData",diskUsed,details.get(0));
            updateDB(updateDiskUsedSql, true);
            
            // Runs after the used-data update has committed, so a failure here does not undo it.
            updateDBDataSize(details.get(0));
        }    
    }

    /**
     * Measures the database data directory on a cluster's slave node with du -ms and stores the
     * figure through UpdateUsedDBDataSize. The first query row gives the public IP in column 0 and
     * the slave IP in column 2. The PostgreSQL or MySQL data path is chosen from the cluster type
     * of the public IP.
     */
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
        // The shell's || runs du only when the public-IP check fails. When the check succeeds its
        // output goes to /dev/null, du does not run, and the result is empty.
        String output = SASSshUtil.execute(slaveIp, cmd + " > /dev/null 2>&1 || du -ms /home/sas/"+dbType+"/data 2> /dev/null", 300000);
        if(output.isEmpty())
        {
            //Seems master swap occured, skip now, it will get updated in the later iteration.
            LOGGER.log(Level.INFO,"Public IP is binded in the slave node {0}, seems master swap occured. Hence skipping.", slaveIp);
            return;
        }
        // du output is the size followed by the path; the first token is the size in MB.
        String[] value = output.split("\\s+");
        long dbDataDirSize = Long.parseLong(value[0]);
        String updateDiskUsedSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateUsedDBDataSize",dbDataDirSize,clusterId);
        updateDB(updateDiskUsedSql, true);
    }

    /**
     * Keeps a dataspaces-per-schema figure between 1 and 10000. Examples: 25000 becomes 10000, 0
     * or -3 becomes 1, and 480 stays 480.
     */
    private static long restrictDsPerSchema(long dataspacePerSchema)
    {
        return (dataspacePerSchema > 10000 ? 10000 : (dataspacePerSchema <= 0 ? 1 : dataspacePerSchema));
    }

    /**
     * Derives a cluster's recommended maximum dataspace count, its dataspaces per schema and an
     * optional restricted count, then writes all three with UpdateMaxDataspaceDetails in its own
     * transaction. The disk budget is total disk times the allowance percentage, minus disk used
     * by anything other than dataspace data. Dividing the budget by avgDataSize gives the
     * recommended dataspace count. The schema limit is the larger of the memory-based limit and
     * one derived from user-specific tables. Capped settings can then only lower the result. The
     * incoming recommendedDSPerSchema value is overwritten before it is read.
     */
    public static void updateDataspaceDetails(long maxDBByMem, long recommendedDSPerSchema, long avgDataSize, long cid,
                                              boolean calRecDSPerSchema, long capMaxDS, long capMaxDB, long usedDB,
                                              long totalDS, long capDsPerSchema, long usedDataspace) throws Exception
    {
        // These grid properties must already be set; a missing value makes parseLong fail before
        // anything is written.
        long userSpecificTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("avg-user-specific-tables"));
        long staticTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("static-table-count"));
        // fpt is fixed at 2 and multiplies both table counts in the maxDBByUST formula.
        long fpt = 2;
        long fpd = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-files-per-schema"));
        long maxDataspaceThreshold = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-dataspace-size-allowance")); 

        // Only the first row is used, read as column 0 total disk and column 1 free disk. Both are
        // multiplied by 1024 to match avgDataSize units. Example: 500000 total and 200000 free
        // with a 70% allowance give a total of 512000000, usedDisk of 307200000 and a threshold of
        // 358400000.
        List list = getTotalDiskSize(cid);
        List<String> diskDetails = (List) list.get(0);
        long getTotalDisk = Long.parseLong(diskDetails.get(0))*1024;
        long freeDisk = Long.parseLong(diskDetails.get(1))*1024;
        long usedDisk = getTotalDisk - freeDisk;
        maxDataspaceThreshold = (getTotalDisk * maxDataspaceThreshold)/100;

        long maxDB = maxDBByMem;
        String maxDSDerived = "recDSFromMaxDB";

        long maxDBByUST = 1;

        // Disk not explained by dataspaces is usedDisk minus usedDataspace times avgDataSize,
        // floored at 0. Continuing the example, 1000 dataspaces of 200000 use 200000000, so other
        // usage is 107200000 and the budget is 251200000.
        long dbDataDiskUsage = usedDataspace * avgDataSize;
        long otherDiskUsage = usedDisk - dbDataDiskUsage;
        otherDiskUsage = otherDiskUsage < 0 ? 0 : otherDiskUsage;
        LOGGER.info(" MaxDataspaceThreshold : "+maxDataspaceThreshold+" UsedDisk : "+usedDisk+" OtherDiskUsage : "+otherDiskUsage+" AvgDataSize : "+avgDataSize+" UsedDataspace : "+usedDataspace);
        maxDataspaceThreshold = maxDataspaceThreshold - otherDiskUsage;
        // Continuing the example, 251200000 / 200000 gives recommendedDS = 1256. avgDataSize must
        // be non-zero here.
        long recommendedDS = maxDataspaceThreshold/avgDataSize;

        if(userSpecificTableCount > 0)
        {
            // With the example's 1256 dataspaces, 20 user-specific tables, max-files-per-schema
            // 100000 and 300 static tables, this is 50240 / 99400, which is 0 in integer division.
            // The memory limit therefore stands. The denominator has to stay positive for the
            // result to mean anything.
            maxDBByUST   = (recommendedDS * userSpecificTableCount * fpt)/(fpd - (staticTableCount * fpt));
        }
        // The larger limit wins, and maxDSDerived records which formula produced it. That label is
        // stored with the other values, and increaseFilesPerSchema acts only on the recDSFromUST
        // label.
        if(maxDBByUST > maxDBByMem)
        {
            maxDB = maxDBByUST;
            maxDSDerived = "recDSFromUST";
        }
        
        // Per-schema count is recommendedDS / maxDB, clamped to 1..10000. Unless the clamp gives
        // exactly 1, recommendedDS is recomputed from the memory limit. Example: 1256 / 500 = 2,
        // so recommendedDS becomes 2 * 500 = 1000.
        recommendedDSPerSchema = recommendedDS/maxDB;
        recommendedDSPerSchema = restrictDsPerSchema(recommendedDSPerSchema);
        if(recommendedDSPerSchema != 1){
            recommendedDS = recommendedDSPerSchema * (maxDBByMem);
        }
        
        // A cap applies only when it is zero or more and below the computed value, so any negative
        // cap means uncapped. The per-schema count is then recomputed from the capped pair.
        // Example: capMaxDS 800, capMaxDB -1 and a memory limit of 500 give 800 / 500 = 1. A
        // capped schema count of 0 gives 0, which the clamp raises to 1.
        long capedMaxDS = (capMaxDS>=0 && capMaxDS<recommendedDS) ? capMaxDS : recommendedDS;
        long capedMaxDB = (capMaxDB>=0 && capMaxDB<maxDBByMem) ? capMaxDB : maxDBByMem;
        recommendedDSPerSchema = capedMaxDB > 0 ? capedMaxDS/capedMaxDB : 0;
        recommendedDSPerSchema = restrictDsPerSchema(recommendedDSPerSchema);
        // restrictedDS stays -1 unless a positive per-schema cap is below the recommendation. In
        // that case it becomes remaining schemas times the cap plus totalDS, or used schemas times
        // the cap when none remain. Example: 500 allowed, 400 used, cap 2 and 900 dataspaces give
        // 100 * 2 + 900 = 1100.
        long restrictedDS = -1;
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
        // Query arguments are ordered: recommended dataspaces, per-schema count, derivation label,
        // cluster id, restricted count.
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateMaxDataspaceDetails",recommendedDS,recommendedDSPerSchema,maxDSDerived,cid, restrictedDS);
        updateDB(sql, true);
    }

    /**
     * Recomputes limits for every cluster id returned by GetDataspaceDetailsForClusters.
     */
    public static void updateDataspaceDetails() throws Exception
    {
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDataspaceDetailsForClusters");
        List dbClusterIds = DBUtil.getResults(sql,1);
        updateDataspaceDetails(dbClusterIds);
    }

    /**
     * Single-cluster form: wraps the id as a one-element list of its decimal string.
     */
    public static void updateDataspaceDetails(Long dbClusterId) throws Exception
    {
        List<String> dbClusterIds = Arrays.asList(String.valueOf(dbClusterId));
        updateDataspaceDetails(dbClusterIds);
    }

    /**
     * Loads 11 columns for each listed cluster and passes them to the per-cluster overload. The
     * average data size comes from a separate GetDataSizePerUser query for each cluster. Columns
     * are read as: 1 total dataspaces, 2 memory-based schema limit, 3 per-schema count, 6 capped
     * dataspaces, 7 capped schemas, 8 total schemas, 9 capped per-schema count, 10 used
     * dataspaces. Column 8 is passed in the usedDB position and column 1 in the totalDS position.
     */
    public static void updateDataspaceDetails(List dbClusterIds) throws Exception
    {
        // Removing the brackets from List.toString yields the IN list, for example [4, 7] becomes
        // "4, 7".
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
            // Read per cluster in the loop; a null result here would fail when it is unboxed to
            // long.
            long avgDataSize = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataSizePerUser", cid));
            long capMaxDS = Long.parseLong((String) details.get(6));
            long capMaxDB = Long.parseLong((String) details.get(7));
            long totalDB = Long.parseLong((String) details.get(8));
            long capMaxDSPerSchema = Long.parseLong((String) details.get(9));
            long usedDataspace = Long.parseLong((String) details.get(10));
            updateDataspaceDetails(maxDB, recommendedDSPerSchema, avgDataSize, cid, true, capMaxDS, capMaxDB, totalDB, totalDataspace, capMaxDSPerSchema, usedDataspace);
        }
    }

    /**
     * Two writes, each in its own transaction: first the usage snapshot insert, then
     * DeleteUsageStats. If the delete fails, the insert is already committed.
     */
    private static void collectUsageStats(Long clusterID) throws Exception
    {
        updateDB(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.InsertUsageStats",clusterID), true);
        updateDB(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.DeleteUsageStats",clusterID), true);
    }

    /**
     * Takes a fresh snapshot for the cluster, then reads its growth figures and stores the larger
     * of the two latest differences as the rate of growth. Example: 1200, 1100, 1040 give 100 and
     * 60, so 100 is stored. With exactly two figures the single difference is used. With fewer
     * than two, nothing is written.
     */
    public static void rateOfGrowth(Long jobid) throws Exception
    {
        String masterDetailsSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.MasterDetails",jobid);
        // Despite the parameter name, the id goes into the MasterDetails query and the first
        // column of the result is taken as the cluster id.
        Long clusterID = new Long(DBUtil.getResult(masterDetailsSql,1));
        collectUsageStats(clusterID);
        List<Long> growthDetails = DBUtil.getResultsAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GrowthDetails",clusterID),1);
        if (growthDetails.size() > 1)
        {
            // The subtraction treats index 0 as the newest figure, so the query's ordering decides
            // the sign.
            long rateOfGrowth = growthDetails.get(0) - growthDetails.get(1);
            long aWeekBeforeRateOfGrowth = growthDetails.size() > 2 ? growthDetails.get(1) - growthDetails.get(2) : rateOfGrowth;
            rateOfGrowth = rateOfGrowth > aWeekBeforeRateOfGrowth ? rateOfGrowth : aWeekBeforeRateOfGrowth;
            updateDB(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateRateOfGrowth" , rateOfGrowth , clusterID), true);
        }
    }

    // Finding remaining days to add a new cluster for this grid
    private static void auditRateOfGrowth(Long cid) 
    {
        // Averages the differences between consecutive growth figures, turns the average into a
        // daily rate, and logs how many days remain before maxDS is reached. The loop leaves
        // usedDS at the second-to-last figure. Example: 700, 630, 560 give differences 70 and 70,
        // an average of 70 and a daily rate of 10. With maxDS 1000 the log shows (1000 - 630) / 10
        // = 37 days. Any Throwable, including from the arithmetic, is caught and logged.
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
            // The average is floored at 1 before it is turned into a daily rate.
            avg = total/difference.size();
            if(avg < 1) { 
                avg = 1; 
            }
            // Averages of 7 or less count as 1 per day; larger averages are divided by 7, so 20
            // gives 2.
            long growthPerDay = 1;
            if( avg > 7)
            {
                growthPerDay = avg/7;
            }
            long maxDS = DBUtil.getResultSetAsLong( QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetMaxDS"));
            long remainDS = maxDS - usedDS;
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


	
	/**
	 * Estimates the dictionary memory used per schema on a cluster: the host's total is divided by
	 * totalDb. MySQL reads the fourth space-separated field of the InnoDB status line "Dictionary
	 * memory allocated". PostgreSQL sums the relation sizes in pg_catalog. Empty output falls back
	 * to 512000. totalDb must be positive, and calculateMaxDB calls this only after returning
	 * early for counts of 0 or less.
	 */
	private static Long getMemoryPerDB(String clusterIp, Long totalDb) throws Exception {
		
		// The quoted root password is placed on the command line for mysql, or exported as
		// PGPASSWORD for psql.
		String mysqlRootPass = GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"));
		String cmd = "echo \"show engine innodb status\\\\G\" | /home/sas/mysql/bin/mysql -uroot -p" + mysqlRootPass + " | grep \"Dictionary memory allocated\" | cut -d \" \" -f4";
		if(SASUtil.isPostgresCluster(clusterIp)) {
		    cmd = "export PGPASSWORD=" + mysqlRootPass + ";/home/sas/postgres/bin/psql -U root sasdb -At --command=\"SELECT (SUM(pg_total_relation_size(quote_ident(schemaname) || '.' || quote_ident(tablename)))::BIGINT ) FROM pg_tables WHERE schemaname ='pg_catalog'\"";
		}
		String output = SASSshUtil.execute(clusterIp,cmd);
		// The 512000 fallback is what the log message reports as 500kb (512000 / 1024 = 500).
		Long memoryPerDB = new Long(512000);
		if(output.trim()!=null && !output.trim().isEmpty())
		{
			Long totalMemForDictionary = Long.parseLong(output.trim());
			// Integer division; a trimmed output that is not numeric makes parseLong throw to the
			// caller.
			memoryPerDB = totalMemForDictionary/totalDb;
		}
		else
		{
			LOGGER.info("Not able to get the dictionary memory from innodb status. So default value of 500kb is taken for cluster : "+clusterIp+" as memory per db.");
		}
		return memoryPerDB;
	}
	
	// Half of the machine's total memory, in bytes
	private static Long getTotalMemory(String clusterIP) throws Exception
	{
		// MemTotal is given in kB. Multiplying by 1024 gives bytes and *50/100 halves that; for
		// example 16384000 kB becomes 8388608000.
		String cmd = "cat /proc/meminfo | grep MemTotal | tr -s \" \" | cut -d\" \" -f2";
		return Long.parseLong(SASSshUtil.execute(clusterIP,cmd).trim())*1024*50/100;
	}
	
	/**
	 * Recalculates the schema limit for every public IP that GetPublicIpDetails returns for MYSQL
	 * application rows. Updates run without a transaction of their own, and a failure on one IP
	 * stops the rest.
	 */
	public static void calculateMaxDB() throws Exception
	{
	    	String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetPublicIpDetails")+" and ApplicationMetaData.NAME = 'MYSQL'"; //No I18N
	    	List cip = DBUtil.getResults(sql, 1);
		for(int i=0;i<cip.size();i++)
		{
			calculateMaxDB((String)cip.get(i));
		}
	}
	
	/**
	 * Same as calculateMaxDB(cip, false), so its updates join the caller's transaction.
	 */
	public static Long calculateMaxDB(String cip) throws Exception
	{
		return calculateMaxDB(cip,false);
	}
	
	/**
	 * Computes how many schemas a cluster can hold based on memory and stores it with UpdateMaxDB.
	 * The memory budget is 5% of half the RAM, and it is also stored as the cluster's maximum
	 * dictionary memory. Dividing it by the per-schema dictionary memory gives the limit, clamped
	 * to 1..max-db, with 700 used when max-db is unset. Example: 8388608000 bytes gives a
	 * 419430400 budget, and 419430400 / 512000 = 819, which is clamped to 700.
	 */
	public static Long calculateMaxDB(String cip,boolean isNewTransaction) throws Exception
	{
		String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDBCount",cip);
		Long totalDb =Long.parseLong(DBUtil.getResult(sql, 1));
		Long clusterId = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",cip), 1));
		Long maxDB = new Long(1);
		// A cluster with no schemas yet cannot be measured, so it copies GetMaxDBFromSomeCluster,
		// or uses 1 when that returns null, and stops there.
		if(totalDb <= 0)
		{
		    maxDB =	DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetMaxDBFromSomeCluster"));
		    if(maxDB == null)
		    {
			maxDB = new Long(1);
		    }
		    String maxDBUpdateQuery = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateMaxDB",maxDB,clusterId);
		    updateDB(maxDBUpdateQuery, isNewTransaction);
		    LOGGER.info("Maximum DB Count for a Cluster("+cip+") is : "+maxDB);
			return maxDB;
		}
		Long memoryPerDB = getMemoryPerDB(cip,totalDb);
		Long totalMemory = getTotalMemory(cip);
		// Five percent of the value from getTotalMemory, which is already half of physical RAM.
		Long maxDictMem = (totalMemory*5)/100;
		String updateDictMemQuery = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateMaxDictionaryMem",maxDictMem,clusterId);
		updateDB(updateDictMemQuery, isNewTransaction);
		maxDB = maxDictMem/memoryPerDB;
		Long configuredMaxDB = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue","max-db"));
		configuredMaxDB = ((configuredMaxDB != null) ? configuredMaxDB : 700);
		// Clamp to the range 1..configured maximum: 819 becomes 700, and 0 becomes 1.
		maxDB = ((maxDB > configuredMaxDB) ? configuredMaxDB : ((maxDB <= 0) ? 1 : maxDB)); 
		Long valueInDB = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetMaxDB",clusterId));
		// The limit is written and audited only when it differs from the stored value; otherwise
		// this call changes nothing but the dictionary-memory figure.
		if(!valueInDB.equals(maxDB))
		{
			String query = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateMaxDB",maxDB,clusterId);
			updateDB(query, isNewTransaction);
			LOGGER.info("Maximum DB Count for the Cluster("+cip+") is : "+maxDB);
			APIFactory.getAuditLocal().audit("Maximum DB Count for the Cluster ("+cip+") changed from "+valueInDB+" to "+maxDB);
		}
		return maxDB;
	}
	
	/**
	 * Sets the cluster's add-dataspace flag to false, in its own transaction, so it stops
	 * receiving new dataspaces.
	 */
	private static void updateAddDataspaceStatus(Long clusterId) throws Exception
	{
	    	String updateSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", clusterId, false);
		updateDB(updateSql, true);
	}

	/**
	 * Turns off dataspace creation on a cluster whose SAR statistics show sustained high CPU or
	 * I/O. It finds the peak time above max-cpu-threshold or max-io-threshold, then counts
	 * matching rows from one hour before to one hour after that hour. Creation is disabled when
	 * the count exceeds cpu-anyalsis-threshold. The thread-local is restored in the finally block
	 * before the status update runs in its own transaction.
	 */
	public static void checkAndUpdateAddDataspaceStatus(String cip) throws Exception
	{
	    	Object threadLocal = SASThreadLocal.getThreadLocal();
	    	Long cid= DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",cip));
	    	Long maxCpu = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-cpu-threshold"));
		Long maxIO = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-io-threshold"));
		List output = null;
		try
		{
        		// The admin database resolves the stats database name first; the thread-local then
        		// moves into that database so the SARStats lookups run there.
        		SASThreadLocal.setToAdminDatabase(cid);
        		String dbName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDBName"),1);
        		SASThreadLocal.setThreadLocal(cid, dbName);
        		String schemaName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables","SARStats"),1);
        		LOGGER.info("SAR Stats Database "+dbName+" table name : "+schemaName);
			if(dbName!=null && schemaName!=null)
			{
	            		// Runs only when both the stats database and its SARStats table were
	            		// found.
	            		String timeSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCpuPeakTime",maxCpu,maxIO);
	            		String time = DBUtil.getResult(timeSql, 1);
	            		if(time!=null)
	            		{
	                		Calendar cal = Calendar.getInstance();
	                		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	                		// Only the peak's hour is kept. For example 14:37:05 gives a window
	                		// from 13 to 15. At hours 0 or 23 the bounds become -1 or 24 and are
	                		// passed to the query as they are.
	                		cal.setTime(sdf.parse(time));
	                		int hour = cal.get(Calendar.HOUR_OF_DAY);
	                		int fromHour = hour - 1;
	                		int toHour = hour + 1;
	                		String dateSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCpuByDate",maxCpu,maxIO,fromHour,toHour);
	                		output = DBUtil.getResultAsList(dateSql, 1);
				}
			}
		}
		finally
		{
			SASThreadLocal.setThreadLocal(threadLocal);
		}
		// output stays null when the database, the table or the peak time is missing, which leaves
		// creation enabled.
		if(output != null && output.size() > Integer.parseInt(com.adventnet.sas.provisioning.Configuration.get("cpu-anyalsis-threshold")))
		{
		    updateAddDataspaceStatus(cid);
		    LOGGER.severe("Dataspace creation disabled for cluster ("+cip+") due to continous high cpu / IO at peak hours");
		    // Audit failure is only logged, since the status change has already committed.
		    try
		    {
			APIFactory.getAuditLocal().audit("Dataspace creation disabled for cluster ("+cip+") due to continous high cpu / IO at peak hours", cip, "Dataspace Creation disabled.");
		    }
		    catch(Exception ee)
		    {
			LOGGER.info("Exception while auditing - disable dataspace creation : "+ee.getMessage());
		    }
		}
	}
	
	/**
	 * Copies the five-column CPU and I/O rows from the cluster's SAR database into the cluster's
	 * records with one UpdateCpuIoStats call per row. Each call commits in its own transaction, so
	 * a failure partway leaves earlier rows written. Nothing is written when the stats database or
	 * table is missing or returns no rows.
	 */
	public static void updateCpuIoStats(Long cid) throws Exception
	{
	    	Object threadLocal = SASThreadLocal.getThreadLocal();
	    	List rowList = null;
	    	try
	    	{
	    	    // Same two-step switch as checkAndUpdateAddDataspaceStatus: the admin database
	    	    // gives the stats database name, then the thread-local enters it.
	    	    SASThreadLocal.setToAdminDatabase(cid);
	    	    String dbName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDBName"),1);
	    	    SASThreadLocal.setThreadLocal(cid, dbName);
	    	    String tableName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables","SARStats"),1);
	    	    LOGGER.info("From updateCpuIoStats : SAR Stats Database "+dbName+" table name : "+tableName);
	    	    if(dbName!=null && tableName!=null)
	    	    {
			rowList = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCpuIoStats"), 5);
	    	    }
	    	}
	    	finally
	    	{
	    		SASThreadLocal.setThreadLocal(threadLocal);
	    	}
	    	if(rowList==null || rowList.size()==0)
	    	{
	    	    return;
	    	}
	    	Iterator rowIterator = rowList.iterator();
	    	while( rowIterator.hasNext() )
	    	{
	    	    	List<String> colList = (List)rowIterator.next();
	    		// Rows with a null or empty first column are skipped instead of written.
	    		if(colList.get(0) == null || colList.get(0).equals(""))
			{
				continue;
			}
	    		// Columns 0 to 4 map in order to the query's five value slots, followed by the
	    		// cluster id.
	    		String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateCpuIoStats", colList.get(0), colList.get(1), colList.get(2), colList.get(3), colList.get(4), cid);
	    		updateDB(sql, true);
	    	}
	}
	
	/**
	 * Runs the provisioning command's dumpSarStats action on each host returned by
	 * DumpSarStatsDetails. It passes the quoted root password and the main cluster's IP as
	 * arguments and uses a 300000 ms timeout per host. An SSH failure stops the remaining hosts.
	 */
	public static void dumpSarStats(long clusterServId) throws Exception
	{
	    	String jbosssql = QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP");
	        
	        String jbossdbip= DBUtil.getResult(jbosssql, 1);
			
	        String mysqlRootPass = GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"));
	        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.DumpSarStatsDetails",clusterServId);
	        List data = DBUtil.getResultAsList(sql, 1);
	        for(int i=0;i<data.size();i++)
	        {
                    List details = (List)data.get(i);
                    String prov_cmd = com.adventnet.sas.provisioning.Configuration.get("PROV-CMD");
                    // The command prefix comes from PROV-CMD and is read again for every host.
                    String cmd = prov_cmd+" dumpSarStats "+mysqlRootPass+" "+jbossdbip;
                    SASSshUtil.execute((String)details.get(0),cmd,300000);
	        }
	}
	
	/**
	 * Returns false after auditing and recording the failure status when the reference details
	 * list is empty; otherwise returns true without checking the schema itself.
	 */
	private static boolean checkReferenceSchemaAvailablity(List referenceDBDeatils, String clusterIPForAudit, String noOfDataspaceForAudit) throws Exception {
        LOGGER.log(Level.INFO, "Reference schema details: " + referenceDBDeatils);
        if (referenceDBDeatils.isEmpty()) {
            LOGGER.log(Level.INFO, "Dataspace creation failed. Reference schema is not available.");
            auditAndUpdateDataspaceCreationStatus(noOfDataspaceForAudit, clusterIPForAudit, "Dataspace creation failed. Reference schema is not available.", "Account Creation");
            return false;
        }
        return true;
    }
	
	/**
	 * Reads the single count from GetOfflineAccountCount. auditAndUpdateDataspaceCreationStatus
	 * reports it as the number of dataspaces created.
	 */
	public static int getOfflineAccountCount() throws Exception{
	    String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetOfflineAccountCount");
	    List<String> val =(List) DBUtil.getResultAsList(sql, 1).get(0);
	    return Integer.parseInt(val.get(0));
	}
	
	/**
	 * Records a creation failure. AccountCreation-Status becomes "Zero Accounts Created" when the
	 * offline count is 0, otherwise "Account Creation Error". Then the totals and the message are
	 * audited against the cluster IP. Errors are logged and rethrown.
	 */
	private static void auditAndUpdateDataspaceCreationStatus(String noOfDataspaces, String clusterIp, String message, String prevAccStatus) throws Exception {
        String newStatus = null;
        try {
            int noOfCreatedDataspace = getOfflineAccountCount();
            if(noOfCreatedDataspace == 0){
                newStatus = "Zero Accounts Created";
            }else{
                newStatus = "Account Creation Error";
            }
            // For the import/export marker only the status update is skipped; the audit still
            // happens.
            if(!prevAccStatus.equals("Import & Export data - ACC")){
	            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", newStatus,prevAccStatus);
            }
            // For example "(Total: 500 Created: 0)." followed by the caller's message.
            String auditMsg = "Problem in Account Creation. " + "(Total: " + noOfDataspaces + " Created: " + noOfCreatedDataspace + ")." +" "+ message;
            APIFactory.getAuditLocal().audit(auditMsg, clusterIp, "Dataspace Creation");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while auditing dataspace creation status", ex);
            throw ex;
        }
    }
	
	/**
	 * Entry point that reads the v2 flag and the reference details, records the account-creation
	 * status, and delegates to the seven-argument overload. If the status is already the
	 * import/export marker, it is kept and passed on as the previous status; otherwise the status
	 * becomes "Account Creation". In the grid context the ROOT data dictionary is loaded first, so
	 * its table definitions are available when the queries are generated.
	 */
	public static void createDataspace(String noOfDataspace, String dataspacePerSchema, String clusterIp, String gridNumber) throws Exception{

		String dataspace_creation_v2 = com.adventnet.sas.provisioning.Configuration.get("dataspace_creation_v2");
		// A missing dataspace_creation_v2 property counts as false.
		boolean dataspace_creation_v2_enabled = dataspace_creation_v2 == null ? false : Boolean.valueOf(dataspace_creation_v2);
		
		List refDetail = SASUtil.getReferenceDBDetails();
		String prevAccStatus = null;
		
		// Calls equals on the property value, so AccountCreation-Status is expected to be set.
		if(com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status").equals("Import & Export data - ACC")){
			prevAccStatus = "Import & Export data - ACC";
		}else{
			com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "Account Creation", "");
			prevAccStatus = "Account Creation";
		}
		if (isGridContext()) {
            loadRootDataDictionary();
        }
		createDataspace(refDetail, clusterIp, noOfDataspace, dataspacePerSchema, dataspace_creation_v2_enabled, gridNumber, prevAccStatus);
	}
	
	/**
	 * The six-argument form passes "Account Creation" as the previous status.
	 */
	public static boolean createDataspace(List refDetail, String clusterIp, String noOfDataspace, String dataspacePerSchema, boolean newAcc, String gNumber) throws Exception
	{
		return createDataspace(refDetail, clusterIp, noOfDataspace, dataspacePerSchema, newAcc, gNumber, "Account Creation");
	}
	
	/**
	 * Creates dataspaces by running the configured schema creation command on the reference master.
	 * @return true if the dataspaces were created, false otherwise
	 * @throws Exception
	 */
	public static boolean createDataspace(List refDetail, String clusterIp, String noOfDataspace, String dataspacePerSchema, boolean newAcc, String gNumber, String prevAccStatus)
			throws Exception {
		// refDetail index 0 is the reference master host and index 1 the reference schema name; an
		// empty list throws here and goes to the catch block below.
		try {
			String referenceMaster = (String) refDetail.get(0);
			String referenceSchemaName = (String) refDetail.get(1);
			LOGGER.log(Level.INFO, "Reference Master {0} Reference DB: {1}",new Object[]{referenceMaster,referenceSchemaName});
		    // Prepares the per-table insert files on the reference master, or copies prebuilt SQL
		    // there when newAcc is set. The MySQL path returns the schema its generated queries
		    // read from; the other paths return an empty string.
		    String tempRefDb = createAndTransfer(referenceMaster, referenceSchemaName, clusterIp, newAcc,false);
		        	// newAcc selects the schema-creation_v2 template instead of schema-creation.
		        	String createSchemacmd = newAcc ? com.adventnet.sas.provisioning.Configuration.get("schema-creation_v2") : com.adventnet.sas.provisioning.Configuration.get("schema-creation");
			LOGGER.log(Level.INFO, "Dataspace creatation cmd: " + com.adventnet.sas.provisioning.Configuration.fadeCredentials(createSchemacmd));
		    	// Placeholders are filled in order: arg1 target cluster, arg2 reference master,
		    	// arg3 count, arg4 per-schema count, arg5 reference schema, arg6 server category
		    	// id. arg7 is the password, temporary reference schema, grid number and cluster id
		    	// joined by spaces. Only arg7 goes through quoteReplacement, because it holds the
		    	// password.
		    	createSchemacmd = createSchemacmd.replaceAll("arg1", clusterIp);
		    	createSchemacmd = createSchemacmd.replaceAll("arg2", referenceMaster);
		    	createSchemacmd = createSchemacmd.replaceAll("arg3", noOfDataspace);
		    	createSchemacmd = createSchemacmd.replaceAll("arg4", dataspacePerSchema);
			createSchemacmd = createSchemacmd.replaceAll("arg5", referenceSchemaName);
			Long appServerVersion = APIFactory.getGridRemote().getLocalServerCategoryID();
			createSchemacmd = createSchemacmd.replaceAll("arg6", "" + appServerVersion);
			LOGGER.log(Level.INFO, "Replaced cmd: " + com.adventnet.sas.provisioning.Configuration.fadeCredentials(createSchemacmd));
        	Long dbClusterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",clusterIp));
        	// The cluster id is looked up here by the target IP and appended last in arg7.
        	createSchemacmd = createSchemacmd.replaceAll("arg7", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password")) + " " + tempRefDb + " " + gNumber + " " + dbClusterId)); //No I18N
		    APIFactory.getAuditLocal().audit("Dataspace creation started. (Total dataspace : " + noOfDataspace + ")", clusterIp, "Account Creation");
			// Runs on the reference master. Any failure, including a non-zero remote result
			// reported as an exception, goes to the catch block, which records the failure status.
			SASSshUtil.execute(referenceMaster, createSchemacmd, 0);
		    LOGGER.log(Level.INFO, "Dataspace created successfully in cluster Ip {0} , no. of dataspaces: {1}, Dataspace Per Schema: {2}",new Object[] { clusterIp, noOfDataspace,dataspacePerSchema });
		    // Runs only after the remote command returns: addAccounts registers the new
		    // dataspaces, and the shared failure counter is reset to 0.
		    AccountUtil.addAccounts(prevAccStatus);
		    CorporateAccountMonitoring.failureCount = 0;
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error: while creating dataspace", e);
			String auditMsg = "Error while creating dataspace. Exception: " + e;
			try {
			    // The root password is masked in the audit text with a literal pattern, so regex
			    // characters in the password match as themselves. If masking fails, a fixed
			    // message replaces the whole text.
			    Pattern p = Pattern.compile(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"), Pattern.LITERAL);
			    Matcher m = p.matcher(auditMsg);
			    auditMsg = m.replaceAll("**%**");
			} catch (Exception ex) {
				auditMsg = "Exception while creating dataspace and while masking the mysql root password in audit message";
				LOGGER.log(Level.INFO, "Exception while masking the mysql root password in the audit message ", ex);
			}
			auditAndUpdateDataspaceCreationStatus(noOfDataspace, clusterIp, auditMsg, prevAccStatus);
			// A failure mail goes out only when auto creation is on and the counter is a multiple
			// of 110. With the counter reset on success, that is the 1st, 111th, 221st failure and
			// so on.
			if(com.adventnet.sas.provisioning.Configuration.get("auto_dataspace_creation").equalsIgnoreCase("true") && CorporateAccountMonitoring.failureCount%110 == 0){
				CorporateAccountMonitoring.sendFailureMail(String.valueOf(e));
			}
			CorporateAccountMonitoring.failureCount++;
			return false;
		}
	}
	
	/**
	 * Picks a cluster for a category with the AddAccounts query (first row, 8 columns) and starts
	 * creation there with a computed per-schema count. The count starts from column 1 and is
	 * lowered to a positive cap from column 7. On clusters with little system data (column 5 under
	 * 51200) and more than 50 schemas left, it is halved and clamped to 1..1000. It is forced to 1
	 * when multiple dataspaces per schema are turned off. Returns "Error" when no cluster
	 * qualifies.
	 */
	public static String addSchemas(String type, String dataspace) throws Exception {
	    	String cip = null;
    	    	try {
			// The three grid properties are fetched in one query as a name-to-value map; only the
			// allowance is used here.
			Map<String, String> propVsValue = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getGridConfValues", "'max-dataspace-size-allowance','min-free-accounts','disable-upgrade-alert-mail'"));
			long maxDiskUsagePercentage = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
			// Arguments are the category, the disk-usage percentage and the requested count; the
			// first returned row is the chosen cluster.
			List data = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts", type,maxDiskUsagePercentage,dataspace),8);
			if (data.isEmpty()) {
			    LOGGER.log(Level.SEVERE, "No cluster to create dataspace for category {0}", type);
			    return "Error";
		    }
		    // Columns used: 0 cluster IP, 1 per-schema count, 3 schema limit, 4 schemas used, 5
		    // system used size, 7 capped per-schema count.
		    List<String> details = (List)data.get(0);
	    	    cip = details.get(0);
			Long dataspacePerSchema = Long.parseLong(details.get(1));
			long maxDB = Long.parseLong(details.get(3));
			long usedDB = Long.parseLong(details.get(4));
			long systemUsedSize = Long.parseLong(details.get(5));
			
			long capMaxDsPerSchema = Long.parseLong(details.get(7));
			if(capMaxDsPerSchema > 0 && capMaxDsPerSchema < dataspacePerSchema) {
				dataspacePerSchema = capMaxDsPerSchema;
			}
			// Example: a count of 3000 with 20000 system size and 100 of 700 schemas used is
			// halved to 1500, then capped at 1000.
			if(systemUsedSize < 50*1024  && usedDB < maxDB - 50) {
			    dataspacePerSchema = dataspacePerSchema/2;
			    dataspacePerSchema = dataspacePerSchema > 1000 ? 1000l : dataspacePerSchema > 0 ? dataspacePerSchema : 1l;
		}
		    // The property defaults to "true", so a single dataspace per schema applies only when
		    // it is set to false.
		    boolean isMultiDsPerSchema = Configuration.getBoolean("sas.multi.dataspace.per.schema", "true");
		    if(!isMultiDsPerSchema) {
			dataspacePerSchema = 1l;
		    }
		    return addSchemas(cip, dataspace, String.valueOf(dataspacePerSchema), false);
	    	} catch (Exception exc) {
			LOGGER.log(Level.INFO, "Exception in dataspace creation ", exc);
			String auditMsg = "Exception in dataspace creation" + exc;
			String expMsg = exc.getMessage();
			// A null message counts as a real failure and is audited. The in-progress message is
			// rethrown without touching the status, and cip may still be null when the audit runs.
			if(Objects.isNull(expMsg) || !(expMsg
					.contains("Account Creation operation is in progress, Let it complete first."))) {
				auditAndUpdateDataspaceCreationStatus(dataspace, cip, auditMsg, "Account Creation");
			}
	    	    throw exc;
	    	}
	}



	/**
	 * Builds the alert content sent when a category runs out of room. For each MySQL cluster of
	 * the category (17-column rows) it picks one action: disk upgrade, RAM upgrade, both, raise
	 * capped limits, or nothing. Clusters that need action are listed with their slow-query and
	 * connection stats. Returns {html, "Upgrade Disk/RAM"} when any cluster is listed. Returns
	 * {html, "Add a new cluster", cluster JSON} when every row is exhausted and cannot grow.
	 * Otherwise it mails a plain add-cluster request and returns null. Any exception is logged and
	 * gives null.
	 */
	public static String[] fetchDBClusterUpgradeableInfo(String type, Map<String, String> propVsValue, long noOfDsToBeCreated) throws Exception
	{
		String[] mailContent = null;

		try {
			// min-free-accounts and the two other properties must be present in propVsValue; a
			// missing one throws and the method returns null.
			long minThreshold =  Long.parseLong(propVsValue.get("min-free-accounts"));
			long maxDiskUsagePercentThreshold = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
			List resultList = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataspaceDetailsOfCategory", type, "MYSQL"), 17);
			LinkedHashMap<String, HashMap<String, String>> clusterIPvsSlowQryCnt =  new LinkedHashMap<>();
			LinkedHashMap<String, HashMap<String, String>> sortedClusterIpVsSlowQryCnt =  new LinkedHashMap<>();
			LinkedList<Map> clusterIpVsCapSlowQryCnt = new LinkedList<>();
			LinkedList<Map> clusterIpVsUpgradeSlowQryCnt = new LinkedList<>();
			int size = resultList.size();
			int cantBeUpgradedClusterCount = 0;
			// Maximum disk in GB: the grid's largest disk divided by 1024, capped at 5000 but not
			// allowed below 2458. Example: 3000000 / 1024 = 2929, so 2929 is used.
			long maxDisk = 2458;
			long tempDiskSizeFromGrid = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.getMaxDiskSizeFromGrid"), 1)) / 1024;
			tempDiskSizeFromGrid = (tempDiskSizeFromGrid > 5000 ? 5000 : tempDiskSizeFromGrid);
			maxDisk = (tempDiskSizeFromGrid > maxDisk ? tempDiskSizeFromGrid : maxDisk);
			// Disk options run in 400 GB steps up to maxDisk; RAM options are powers of two from 2
			// GB up to max-ram-size.
			List<Long> diskContent = listOfAvailableDisk(maxDisk);
			List<Integer> ramContent = listOfAvailableRAM();
			// These are filled from the first cluster processed and later set the suggested size
			// for a new cluster.
			Long lastProvisionedRAMSize = null, lastProvisionedDiskSize=null;
			String lastProvisionedCluster = null;
			boolean disableUpgradeAlert = Boolean.parseBoolean( propVsValue.get("disable-upgrade-alert-mail"));
			// Stays true only while no cluster gets a disk or RAM recommendation; it decides
			// whether the add-cluster sentence is appended to the mail.
			boolean ifLastDBCluster = true;
			// When disable-upgrade-alert-mail is true the loop is skipped. Nothing gets listed and
			// no row is counted, so the method falls through to the plain mail at the end.
			for(int index = 0; !disableUpgradeAlert && index < size; index ++) {
				boolean isUpgradeNeeded = false;
				boolean isCappedSettingNeedToBeIncr = false;
				String actionToBeRecomm = "";

				List<String> clusterDetails = (List<String>) resultList.get(index);
				// Column 0 serves as the cluster id: it is passed to getTotalDiskSize,
				// increaseFilesPerSchema and the load-stats query.
				long dsCount = Long.parseLong(clusterDetails.get(0));
				long maxDS = Long.parseLong(clusterDetails.get(1));
				long avgDSSize = Long.parseLong(clusterDetails.get(5));
				long maxDB = Long.parseLong(clusterDetails.get(3));
				long dbCount = Long.parseLong(clusterDetails.get(8));
				long maxDSPerDB = Long.parseLong(clusterDetails.get(7));
				long rateOfGrowthPerWeek = Long.parseLong(clusterDetails.get(6));
				long capMaxDS = Long.parseLong(clusterDetails.get(9));
				long capMaxDB = Long.parseLong(clusterDetails.get(10));
				long capMaxDSPerDB = Long.parseLong(clusterDetails.get(11));
				String clusterIp = clusterDetails.get(12);
				String derivedFrom = clusterDetails.get(13);
				long totalNoOfDS = Long.parseLong(clusterDetails.get(14));
				long capDsBasedOnMaxDSPerDB = Long.parseLong(clusterDetails.get(15));
				long usedDs = Long.parseLong(clusterDetails.get(16));
				// The uncapped figures are kept here for the capped-limit percentages below,
				// before maxDS and maxDB are replaced by their capped values.
				long maxDSByAllocation = maxDS;
				long maxDBByAllocation = maxDB;

				List<String> diskSizeInfo = (List<String>) getTotalDiskSize(dsCount).get(0);
				long totalDiskSize = Long.parseLong(diskSizeInfo.get(0));
				long totalDiskFreeSize = Long.parseLong(diskSizeInfo.get(1));
				// Non-dataspace share of the disk is (used - usedDs * avgDSSize / 1024) * 100 /
				// total. Example: total 1024000, free 409600 and 1000 dataspaces at 300 give
				// (614400 - 300000) * 100 / 1024000 = 30%.
				long usedDiskSizeFromDShips = totalDiskSize - totalDiskFreeSize;
				long diskSizeUsedByOtherThanDataDirInPercentage = 0;
				long usedDiskSizeButNotUsedByDs = usedDiskSizeFromDShips - (usedDs * (avgDSSize/1024));
				if(usedDiskSizeButNotUsedByDs > 0) {
					diskSizeUsedByOtherThanDataDirInPercentage = (long) ((usedDiskSizeButNotUsedByDs) * 100.0 / totalDiskSize);
				}
				// Same example: 614400 * 100 / 1024000 gives 60% overall usage.
				long diskUsedPercent = (long) ((usedDiskSizeFromDShips) * 100.0 / totalDiskSize);
				// A cluster at or past its schema limit may raise max-files-per-schema or trigger
				// a mail, depending on its derivation label in column 13.
				if(dbCount >= maxDB)
				{
					increaseFilesPerSchema(dsCount,derivedFrom);
				}
				
				// Caps apply only when they are zero or more and below the allocated figure, the
				// same rule updateDataspaceDetails uses.
				maxDS = ((capMaxDS >= 0 && capMaxDS < maxDS) ? capMaxDS : maxDS);
				maxDB = ((capMaxDB >= 0 && capMaxDB < maxDB) ? capMaxDB : maxDB);
				// Per-schema limit for the disk check: a positive cap below 10000, otherwise
				// 10000.
				long maxDSPerDBToConsider = (capMaxDSPerDB > 0 && capMaxDSPerDB < 10000) ? capMaxDSPerDB : 10000;
				// Index 0 is MemTotal in kB, so dividing by 1024 gives MB. Index 1 is the pip
				// file's modification time in epoch seconds, used to bound the load-stats query.
				Long[] r = getRAMSizeAndPipModifiedTime(clusterIp);
				long ramSize = r[0] / 1024;
				long pipModifiedTime = r[1];
				// Only the first row sets the new-cluster suggestion; disk and RAM are stored in
				// GB.
				if(lastProvisionedDiskSize == null) {
					lastProvisionedDiskSize = (totalDiskSize / 1024);
					lastProvisionedRAMSize = (ramSize / 1024);
					lastProvisionedCluster = clusterIp;
				}
				
				// Projected need is five times the weekly growth figure. For the default category
				// it is at least min-free-accounts. Required disk is that count times avgDSSize /
				// 1024.
				long threeMonthUsageNeeded = (rateOfGrowthPerWeek * 5);
				long requiredDiskSize = threeMonthUsageNeeded * (avgDSSize / 1024);
				if(type.equalsIgnoreCase("default")) {
					long requredDiskSizeForMinThreshold = minThreshold * (avgDSSize / 1024 );
					requiredDiskSize = (requredDiskSizeForMinThreshold > requiredDiskSize ? requredDiskSizeForMinThreshold : requiredDiskSize);	
				}
				// Projected usage after adding the requested dataspaces. Example: (4000 + 500) *
				// 307200 * 100 / (1024000 * 1024) = 131.8, stored as 131.
				long diskSizeUsagePercentageAfterAddingNewDs = (long) ((((totalNoOfDS + noOfDsToBeCreated) * avgDSSize) * 100.0 ) / (totalDiskSize * 1024));

				LOGGER.log(Level.INFO, "Cluster ID: {0} diskUsedPercentage = {1} projectedAndDsToBeCreatedDiskUsedPercentage = {2} maxDiskUsagePercentage = {3} otherThanDBDataDirUsagePercentage = {4}", new Object[]{dsCount, diskUsedPercent, diskSizeUsagePercentageAfterAddingNewDs, maxDiskUsagePercentThreshold, diskSizeUsedByOtherThanDataDirInPercentage});

				// Disk can still grow when the cluster is at least 300 * 1024 below maxDisk *
				// 1024, or when adding the required size still stays under maxDisk * 1024.
				boolean isGettingExhaustedSoonInUnit = (
						(((totalDiskSize + 300 * 1024) < maxDisk * 1024)) || 
						((((totalDiskSize + requiredDiskSize < (maxDisk * 1024))))) 
				);
				// Usage counts as maxed when current usage is over the threshold, or when the
				// projection is over the threshold minus the non-dataspace share. With a 70%
				// threshold and a 30% share, a projection of 41% already counts.
				boolean isUsagePercentageReachedMax = (diskUsedPercent > maxDiskUsagePercentThreshold || (diskSizeUsagePercentageAfterAddingNewDs > ((maxDiskUsagePercentThreshold) - diskSizeUsedByOtherThanDataDirInPercentage) ));
				// RAM can still grow when the current size in GB plus 5 stays below max-ram-size.
				boolean isRAMGettingExhaustedInUnit = (((ramSize / 1024) + 5) < Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-ram-size")));
				// Checks the uncapped dbCount against the capped schema limit.
				boolean isRAMExhausted = dbCount >= maxDB;
				// The checks run in order and the first match wins: disk only, then RAM only, then
				// both; anything else gets capped-limit advice or nothing.
				if(isHardDisUpgrade(maxDS, maxDB, dbCount, threeMonthUsageNeeded, maxDSPerDBToConsider, isGettingExhaustedSoonInUnit, isUsagePercentageReachedMax))
				{
					// fetchUpgradeableDiskSize returns -1 when no offered size is at least 300 GB
					// larger, and the action text is then "-".
					long recommendedDiskSizeToBeUpgraded = fetchUpgradeableDiskSize(diskContent, (totalDiskSize / 1024));
					actionToBeRecomm = ((recommendedDiskSizeToBeUpgraded != -1) ? ("Upgrade Disk to " + recommendedDiskSizeFormat(recommendedDiskSizeToBeUpgraded)) : "-");
					isUpgradeNeeded = true;
					ifLastDBCluster = false;
				}
				else if(isRAMUpgrade(maxDS, maxDB, threeMonthUsageNeeded, maxDSPerDB, capMaxDSPerDB,capMaxDB, isRAMGettingExhaustedInUnit,isUsagePercentageReachedMax, isRAMExhausted))
				{
					// Current RAM in GB is passed; the recommendation is the next offered size up,
					// or -1, which gives "-".
					int recommendedRAMSizeToBeUpgraded = fetchUpgradeableRAMSize(ramContent, (int) ramSize / 1024);
					actionToBeRecomm = ((recommendedRAMSizeToBeUpgraded != -1) ? ("Upgrade RAM to " + recommendedRAMSizeToBeUpgraded + "GB") : "-");
					isUpgradeNeeded = true;
					ifLastDBCluster = false;
				}
				else if(isRAMAndHardDiskUpgrade(maxDS, maxDB, threeMonthUsageNeeded, maxDSPerDB, capMaxDB, isRAMGettingExhaustedInUnit, isRAMExhausted, isGettingExhaustedSoonInUnit))
				{
					// Both sizes must be available for the combined text; if either is -1 the
					// action is "-".
					long recommendedDiskSizeToBeUpgraded = fetchUpgradeableDiskSize(diskContent, (totalDiskSize / 1024));
					int recommendedRAMSizeToBeUpgraded = fetchUpgradeableRAMSize(ramContent, (int) ramSize / 1024);
					actionToBeRecomm = ((recommendedDiskSizeToBeUpgraded != -1 && recommendedRAMSizeToBeUpgraded != -1) ? ("Upgrade Disk to " + recommendedDiskSizeFormat(recommendedDiskSizeToBeUpgraded) + " and RAM to " + recommendedRAMSizeToBeUpgraded + "GB") : "-");
					isUpgradeNeeded = true;
					ifLastDBCluster = false;
				}
				else
				{
					// Each limiting factor is a percentage of the allocated figure, and 101 means
					// not limiting. Example: capMaxDS 600 against 1000 allocated gives 60, which
					// is under 90 and triggers advice.
					long isMaxDsLimited = 101, isMaxDsPerDbLimited = 101, isMaxDBLimited = 101;
					long limitingFactorPercentage = 90;
					if(capMaxDS >= 0 && capMaxDS < maxDSByAllocation)
					{
						// The cast applies before the division, so the percentage is truncated:
						// 599 of 1000 gives 59.
						isMaxDsLimited = (long)(capMaxDS * 100.0) / maxDSByAllocation;
					}
					if(capDsBasedOnMaxDSPerDB >= 0 && capDsBasedOnMaxDSPerDB < maxDSByAllocation && capMaxDSPerDB < maxDSPerDB)
					{
						isMaxDsPerDbLimited = (long)(capDsBasedOnMaxDSPerDB * 100.0) / maxDSByAllocation;
					}
					// The schema cap is judged only when the per-schema limit is already 10000 or
					// more and the dataspace allocation falls short of that limit times the
					// allocated schemas.
					if(capMaxDB > 0 && capMaxDB < maxDBByAllocation && maxDSPerDB >= 10000)
					{
						long maxDSBasedOnMaxDB = maxDSPerDB * maxDBByAllocation;
						if(maxDSByAllocation < maxDSBasedOnMaxDB)
						{
							isMaxDBLimited = (long)(maxDSByAllocation * 100.0) / maxDSBasedOnMaxDB;
						}
					}
					
					// Any factor under 90 marks the cluster for capped-limit advice, naming the
					// lowest factor.
					if(isMaxDsLimited < limitingFactorPercentage || isMaxDsPerDbLimited < limitingFactorPercentage || isMaxDBLimited < limitingFactorPercentage)
					{
						String option = "";
						// On a tie between the dataspace and per-schema factors, the second
						// comparison decides between the per-schema cap and the schema cap.
						if(isMaxDsLimited < isMaxDsPerDbLimited)
						{
							option = (isMaxDsLimited < isMaxDBLimited) ? "MAXDS" : "MAXDB";
						}
						else
						{
							option =  (isMaxDsPerDbLimited < isMaxDBLimited) ? "MAXDSPERSCHEMA" : "MAXDB";
						}
						
						// Marks the cluster for listing even though no hardware upgrade is
						// recommended.
						isCappedSettingNeedToBeIncr = true;
						
						switch (option) {
						case "MAXDS":
							actionToBeRecomm += "'Capped Max. Dataspace Count(" + capMaxDS + ")' is < 90% of 'Max. Dataspace Count(" + maxDSByAllocation + ")'. Increasing this capped limits can better utilize the existing resources.";
							break;

						case "MAXDB":
							actionToBeRecomm += "'Capped Max. Schema Count(" + capMaxDB + ")' is less than the recommended 'Max. Schema Count(" + maxDBByAllocation + ")'. Increasing this capped limits can better utilize the existing resources.";
							break;
						case "MAXDSPERSCHEMA":
							actionToBeRecomm += "'Capped Max. Dataspace Per Schema(" + capMaxDSPerDB + ")' is less than the recommended 'Max. Dataspace Per Schema(" + maxDSPerDB + ")'. Increasing this capped limits can better utilize the existing resources.";
							break;
						default:
							break;
						}
					}
				}

				// Clusters with no advice count as unupgradeable when usage is maxed and disk
				// cannot grow, or when schemas are exhausted and RAM cannot grow. If every row is
				// unupgradeable, the add-cluster branch is chosen.
				if(!isUpgradeNeeded && !isCappedSettingNeedToBeIncr)
				{
					if((isUsagePercentageReachedMax && !isGettingExhaustedSoonInUnit) || ((isRAMExhausted && !isRAMGettingExhaustedInUnit)))
					{
						++cantBeUpgradedClusterCount;
					}
				}
				else
				{
					
					// Only clusters with upgrade or capped-limit advice reach here, and they are
					// the only ones listed in the mail.
					String interval = "";
					String additionalContent = "";
					// Before noon the stats window is shifted back one day and rows added today
					// are left out; both fragments are spliced into the load-stats query.
					int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if(h < 12)
					{
						interval = "- '1day'";
						additionalContent = "and ADDEDDATE != current_date()";
					}
				
					// Each row holds a day (column 0), a threshold-breach count (column 1) and a
					// cumulative slow-query count (column 2).
					List slowQueryCountInfos = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.getAWeekOfClusterLoadStats", pipModifiedTime,interval, dsCount, clusterIp, additionalContent ), 3);
					int noOfRecords = slowQueryCountInfos.size();
					String recommendedSlowQuery = "-";
					Long avgSlowQry = 10000l;
					StringBuilder sbuf = new StringBuilder("");
					// With two or more rows, the weekly slow-query figure is the last cumulative
					// count minus the first. Fewer than 7 rows adds a "(last N days)" note.
					// Example: 120 to 190 gives 70.
					if(noOfRecords > 1)
					{
						long finalCount =  Long.parseLong(String.valueOf(((List)slowQueryCountInfos.get(noOfRecords - 1)).get(2)));
						long startingCount = Long.parseLong(String.valueOf(((List)slowQueryCountInfos.get(0)).get(2)));
						long result =  finalCount - startingCount;
						avgSlowQry = result;
						recommendedSlowQuery = String.valueOf(result);
						if(noOfRecords < 7)
						{
							recommendedSlowQuery += " (last " + noOfRecords + " days)";
						}

					}
					// Builds an HTML list of days whose breach count is non-zero; when no day is
					// non-zero the cell shows "-" instead of an empty list.
					boolean isThresholdMaxValueMetFound = false;
					for(int i = 0 ; i < noOfRecords ; i++)
					{
						List ClusterLoadDetails = (List) slowQueryCountInfos.get(i);
						if(i == 0)
						{
							sbuf.append("<ul>");
						}
						// Column 1 must parse as a number, since it is read through String.valueOf
						// and parseLong.
						if(Long.parseLong(String.valueOf(ClusterLoadDetails.get(1))) != 0)
						{
							sbuf.append("<li>");
							sbuf.append(ClusterLoadDetails.get(0)).append(" - ").append(ClusterLoadDetails.get(1));
							sbuf.append("</li>");
							isThresholdMaxValueMetFound = true;
						}
						if(i == noOfRecords - 1)
						{
							sbuf.append("</ul>");
						}
						
					}

					HashMap<String, String> clusterIPvsInfo = new HashMap<>();
					clusterIPvsInfo.put("maxconncount", (isThresholdMaxValueMetFound ? sbuf.toString() : "-"));
					clusterIPvsInfo.put("upgrade", actionToBeRecomm);
					clusterIPvsInfo.put("slowquery", recommendedSlowQuery);
					clusterIPvsSlowQryCnt.put(clusterIp, clusterIPvsInfo);
					
					
					// A one-entry map from cluster IP to its average, the shape
					// addCipWithSlowQryEntries and mergeSortedCipVsSlowQryList expect.
					Map clusterIpVsSlowQryCount = new HashMap();
					// With no rows the average stays 10000 and sorts late. Otherwise the
					// difference is divided by the row count, so 70 over 7 rows gives 10.
					avgSlowQry = (noOfRecords < 1) ? avgSlowQry : (avgSlowQry / noOfRecords);
					clusterIpVsSlowQryCount.put(clusterIp, avgSlowQry);
					// Upgrade and capped-limit clusters go into separate lists, each kept in
					// ascending order of average.
					if(isUpgradeNeeded) {
						addCipWithSlowQryEntries(clusterIpVsUpgradeSlowQryCnt, clusterIpVsSlowQryCount);
					}else {	
						addCipWithSlowQryEntries(clusterIpVsCapSlowQryCnt, clusterIpVsSlowQryCount);
					}
					
				}
			}

			// Capped-limit clusters are merged first and upgrade clusters after them, and the
			// LinkedHashMap keeps that order for the mail table.
			mergeSortedCipVsSlowQryList(clusterIPvsSlowQryCnt, sortedClusterIpVsSlowQryCnt, clusterIpVsCapSlowQryCnt);
			mergeSortedCipVsSlowQryList(clusterIPvsSlowQryCnt, sortedClusterIpVsSlowQryCnt, clusterIpVsUpgradeSlowQryCnt);
			
			// Only builds the query text; it is run with hasResult in the add-cluster branch
			// below.
			String isMysqlClusterExist = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.isDBClusterExistForDBType", "MYSQL", type);

			String recentlyProvisionedDC = "";
			JSONObject clusterObj = new JSONObject();
			// Rounds the first cluster's RAM up to the nearest offered size, for example 12 GB
			// becomes 16. Above the largest offer the value is kept as it is.
			if(lastProvisionedDiskSize != null) {
				int i;
				for (i = 0; i < ramContent.size(); i++) {
					if (lastProvisionedRAMSize <= ramContent.get(i)) {
						break;
					}
				}
				lastProvisionedRAMSize = (i < ramContent.size() ? ramContent.get(i) : lastProvisionedRAMSize);
				recentlyProvisionedDC = " with<b> RAM : " + lastProvisionedRAMSize + "GB </b>and <b>Disk size : " + recommendedDiskSizeFormat(lastProvisionedDiskSize) + "</b>" ;
				clusterObj.put("RAM", lastProvisionedRAMSize);
				clusterObj.put("DISK", lastProvisionedDiskSize);
				clusterObj.put("CLUSTER", lastProvisionedCluster);
			}
			String zcamURL =  "<a target='_blank' href='https://docs.example/zcp/help/developer/component_management/component_provisioning.html' rel='noreferrer'>ZDCM</a>";
			String formIdToBeSet = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
			// Any listed cluster produces the upgrade mail content, even if other rows are
			// exhausted.
			if(!sortedClusterIpVsSlowQryCnt.isEmpty())
			{
				int index = 0;
				StringBuilder content = new StringBuilder();

				String requetURL = "<a target='_blank' href='https://docs.example/zcp/help/developer/component_management/cluster_upgrade.html' rel='noreferrer'>requested</a>";
				String tweaksURL = "<a target='_blank' href='https://docs.example/zcp/help/developer/dataspace.html#dataspace_config' rel='noreferrer'>tweaked</a>";
				String zcamURL2 = "<a target='_blank' href='https://docs.example/zcp/help/developer/dataspace.html#dataspace_config' rel='noreferrer'>ZDCM</a>";

				// Each table row: number, cluster IP, weekly slow-query figure, breach-day list,
				// recommendation.
				List< List<Object> > rows = new ArrayList<>();	
				for(Map.Entry m : sortedClusterIpVsSlowQryCnt.entrySet())
				{
					Map value = (Map) m.getValue();
					rows.add( Arrays.asList(++index, m.getKey(), value.get("slowquery") ,value.get("maxconncount"),value.get("upgrade")) );
				}
				content.append("We are unable to create dataspaces for category <b>").append(type).append("</b> since the existing resources were utilized till the configured threshold. Based on the existing hardware resources, the cluster(s) which can be considered for increase in capped limits / upgrade were listed below. Kindly choose one of the below cluster(based on the respective capped limits / slow queries count / active conn. count) for the suggested increase in capped limits / upgrade and the same can be ").append(tweaksURL).append(" / ").append(requetURL).append(" via ZDCM.").append("<BR>").append("<BR>");
				content.append(HtmlTable.createTable(new String[]{ "No.", "Cluster IP","Slow Queries Count(for a week)" , "No. of times the active conn. crossed the configured max conn. threshold", "Recommendation"}, rows, "", "left", "normal"));

				String message = "<BR>If the above listed recommendation is not possible, kindly add a new cluster"+recentlyProvisionedDC+" for category '" + type + "' and the same can be requested via " + zcamURL + ".<BR><BR>";
				// The add-cluster sentence is included only when no cluster got a disk or RAM
				// recommendation.
				if(ifLastDBCluster) {
					content.append(message);
				}
				content.append("<p><u>Note:</u><ul>");
				// The threshold note is added only when the configured maximum is under 70%.
				if(maxDiskUsagePercentThreshold < 70) {
					content.append("<li>Configured Maximum Disk Usage Threshold : ").append(maxDiskUsagePercentThreshold).append("% (If the cluster is exhausted due to disk usage, it can be considered whether to increase this threshold till 70% to scale further via ").append(zcamURL2).append(")</li>" );
				}
				content.append("<li>Configured max connection threshold : ").append(com.adventnet.sas.provisioning.Configuration.get("max-connections-threshold-percent")).append("%</li>");
				content.append("<li>If there are no max connection threshold breach, those days won't be listed in the stats.</li>");
				content.append("</ul></p>");
				mailContent = new String[]{content.toString(), "Upgrade Disk/RAM"};
			}
			else if (!disableUpgradeAlert && DBUtil.hasResult(isMysqlClusterExist) && cantBeUpgradedClusterCount == size) {

				// Reached when nothing is listed, alerts are enabled, a MySQL cluster exists for
				// the category, and every row counted as unupgradeable; the third element carries
				// the suggested cluster's RAM, disk and IP as JSON.
				String message = "We are unable to create dataspaces for category <b>" + type + "</b> since the existing resources were utilized till the configured threshold. Based on the hardware resources, existing cluster(s) can not be upgraded further.<br><br> Kindly add a new cluster" + recentlyProvisionedDC + " for category " + type + " and the same can be requested via " + zcamURL + ".";
				mailContent = new String[]{message, "Add a new cluster",clusterObj.toString() };

			}
			else
			{
				// Fallback: builds the recipient list from a fixed address plus the two configured
				// id lists, dropping one fixed address from each through concatMailIds, and mails
				// it directly; the method then returns null.
				String toAddress = "dataspace-alerts@mail.example";
				toAddress = concatMailIds(toAddress, Configuration.getString("zorro-mail-id", com.adventnet.sas.provisioning.Configuration.get("zorro-mail-id")),"sd-alerts@mail.example");
				toAddress = concatMailIds(toAddress, Configuration.getString("zoho-mail-id" , com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id")), "sd-alerts@mail.example");
				String msg = "Please upgrade the existing cluster or add a new cluster as soon as possbile for category : " + type + ". Until that we cannot create dataspace automatically. <BR>Location : " + CorporateAccountMonitoring.timezone + "<BR><BR><BR>Regards,<BR>SAS Team.";
				AuditMonitorTask.sendMail(msg, "Add a new cluster @ " + CorporateAccountMonitoring.timezone, toAddress,formIdToBeSet);
			}
		}

		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while forming add/upgrade cluster suggestion mail", e);
		}
		return mailContent;
	}

	/**
	 * Walks the ordered one-entry maps and copies each cluster's info from the unsorted map into
	 * the sorted one in list order. IPs with no info entry are skipped. A cluster already present
	 * keeps its earlier position.
	 */
	private static void mergeSortedCipVsSlowQryList(LinkedHashMap<String, HashMap<String, String>> clusterIPvsSlowQryCnt,
			LinkedHashMap<String, HashMap<String, String>> sortedClusterIpVsSlowQryCnt,
			LinkedList<Map> clusterIpVsSlowQryCnt) {
		for(Map m : clusterIpVsSlowQryCnt) {
			Map.Entry<String, Long> map= (Map.Entry<String, Long>) m.entrySet().iterator().next();
			String clusterip = map.getKey();
			HashMap value = clusterIPvsSlowQryCnt.get(clusterip);
			if(Objects.nonNull(value)) {
				sortedClusterIpVsSlowQryCnt.put(clusterip, value);
			}

		}			
	}



    /**
     * Inserts into a list kept in ascending order of the single value in each one-entry map. The
     * new entry goes before the first strictly larger value, so equal values keep their arrival
     * order. Example: [5, 9] with 7 gives [5, 7, 9]; with another 9 it goes after the existing 9.
     */
    private static void addCipWithSlowQryEntries(LinkedList<Map> upgradeCipVsSlowQueryList, Map<String, Long> cipVsSlowQueryCnt)
    {
        Map.Entry<String, Long> keyVsVal = cipVsSlowQueryCnt.entrySet().iterator().next();
        Long val = keyVsVal.getValue();
        int i;
        
        for(i=0;i<upgradeCipVsSlowQueryList.size();i++)
        {
            Map<String, Long> m =  upgradeCipVsSlowQueryList.get(i);
            Map.Entry<String, Long> entry = m.entrySet().iterator().next();
            Long existingVal =  entry.getValue();
            
            // Strictly greater, so a loop that finds nothing larger appends at index size.
            if(existingVal > val)
            {
                break;
            }
        }
        upgradeCipVsSlowQueryList.add(i, cipVsSlowQueryCnt);
    }
    
    /**
     * Appends each non-blank comma-separated entry of mails, trimmed, to withMailId after a comma.
     * Entries equal to removeMaild, ignoring case, are left out. Example: ("a", "b,c", "c") gives
     * "a,b". mails must be non-null.
     */
    public static String concatMailIds(String withMailId, String mails, String removeMaild) throws Exception{
		
		String[] mailIds = mails.trim().split(",");
		for (String mail : mailIds) {
			if (!(mail.trim().isEmpty()) && !mail.equalsIgnoreCase(removeMaild)) {
				withMailId = withMailId.concat(",").concat(mail.trim());
			}
		}
		return withMailId;
	}
    
	/**
	 * Acts only when the cluster's limit was derived from user-specific tables (recDSFromUST).
	 * Raises max-files-per-schema to 100000 when it is lower, then recomputes that cluster's
	 * limits with the new value. When it is already 100000 or more, a notification mail is sent
	 * instead.
	 */
	private static void increaseFilesPerSchema(long cid, String maxDSDerivedFrom) throws Exception {
    	
		if(maxDSDerivedFrom.equalsIgnoreCase("recDSFromUST")) {
			 
			long maxFilesPerSchema = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-files-per-schema"));  
			
			long incresedFilesPerSchema = 100000;
			// updateDataspaceDetails(cid) reads max-files-per-schema again, so the set must come
			// first.
			if(maxFilesPerSchema < incresedFilesPerSchema) {
				com.adventnet.sas.provisioning.Configuration.set("max-files-per-schema", String.valueOf(incresedFilesPerSchema));
				updateDataspaceDetails(cid);				
			} else {
				
				// mailIDs is read here, but the mail below goes to a fixed recipient.
				String mailIDs = com.zoho.conf.Configuration.getString("zoho-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id"));
				
				String fromMailID = com.zoho.conf.Configuration.getString("zoho-from-mail-id",com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
				String content = "Dear Team,<BR>"
						+ "<BR>" + 
						"Max Dataspace is derived from User Specific Tables and the max files per schema count is already configured to the maximum value 100000"
						+ "<BR>" + 
						"<BR>";
				AuditMonitorTask.sendMail(content, "Max Dataspace is derived from UST", "ops-notify@mailhost.example", com.zoho.conf.Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id")));
				
			}
		}
	}
    
    /**
     * GB values of 1000 or more are shown as TB with one decimal: 2458 becomes "2.5TB" and 800
     * becomes "800GB".
     */
    private static String recommendedDiskSizeFormat(long recommendedDiskSize) throws Exception {
		
		DecimalFormat df = new DecimalFormat("0.0");
		
		return (recommendedDiskSize >= 1000) ? (df.format((double)recommendedDiskSize/1000) +"TB") : (recommendedDiskSize+"GB");
	}

    
	/**
	 * Finds the first offered size above the current one and returns it if it is at least 300 GB
	 * larger; otherwise returns the next one if that is; otherwise -1. Example: with offers 400,
	 * 800, 1200 and a current 600, 800 is only 200 larger, so 1200 is returned.
	 */
	private static long fetchUpgradeableDiskSize(List<Long> diskList, long existingDiskSize) {

		long recomendedDiskSize = -1;
		int len = diskList.size();
		int index = 0;							 

		for (index = 0; index < len; index++) {
			if (existingDiskSize >= diskList.get(index)) {
				continue;
			}
			break;
		}
		// Looks at most two sizes past the current one; a 400 GB step list never needs more than
		// that to reach 300 GB.
		if (index < len && diskList.get(index) - existingDiskSize >= 300) {
			recomendedDiskSize = diskList.get(index);
		} else if (index + 1< len && diskList.get(index+1) - existingDiskSize >=  300) {
			recomendedDiskSize = diskList.get(index+1);
		}

		return recomendedDiskSize;
	}
	
	/**
	 * Lists sizes in 400 GB steps up to maxDiskSize, plus maxDiskSize itself when it is not a
	 * multiple of 400. Example: 2458 gives 400 through 2400, then 2458. Below 400, the list holds
	 * only maxDiskSize.
	 */
	private static List<Long> listOfAvailableDisk(long maxDiskSize) {

		List<Long> list = new ArrayList<>();
		for (long disk = 400; disk <= maxDiskSize; disk = disk + 400) {
			list.add(disk);
		}
		// contains uses Long.equals, so the boxed long is compared by value.
		if (!list.contains(maxDiskSize)) {
			list.add(maxDiskSize);
		}
		return list;
	}
	
	/**
	 * Locates the first offered size at or above the current one and returns the size after it.
	 * With offers 2, 4, 8, 16, 32: current 8 gives 16, and current 12 stops at 16 and gives 32. At
	 * or beyond the top offer the result is -1.
	 */
	private static int fetchUpgradeableRAMSize(List<Integer> ramList, int existingRAMSize) throws Exception {

		int recomendedRAMSize = -1;
		int len = ramList.size();
		int index = 0;

		for (index = 0; index < len; index++) {
			if (existingRAMSize > ramList.get(index)) {
				continue;
			}
			break;
		}
		// Index + 1 is taken because the size at index already equals or exceeds the current RAM.
		if (index + 1 < len) {
			recomendedRAMSize = ramList.get(index + 1);
		}

		return recomendedRAMSize;
	}
	
	/**
	 * Powers of two from 2 up to max-ram-size GB: 48 gives 2, 4, 8, 16, 32.
	 */
	private static List<Integer> listOfAvailableRAM() throws Exception {

		int maxRamSize = Integer.parseInt(com.adventnet.sas.provisioning.Configuration.get("max-ram-size"));
		List<Integer> list = new ArrayList<>();
		for (int ram = 2; ram <= maxRamSize; ram = ram * 2) {
			list.add(ram);
		}
		return list;
	}
    
    /**
     * True when disk can grow, schemas are exhausted and RAM can grow, and two more conditions
     * hold. The schema limit must be below the allowed schema count minus the schemas the
     * projected growth needs; the allowed count is a cap under 700, otherwise 700. The capacity
     * left by the allowed count times the per-schema limit must also exceed the projected growth.
     * maxDsPerSchema must be non-zero for the division.
     */
    private static boolean isRAMAndHardDiskUpgrade(long maxDS, long maxDB, long rateOfGrowthOfAMonth, long maxDsPerSchema, long capMaxDB, boolean isRAMExtendable, boolean isRAMThresholdReached, boolean isDiskExtendable)
    {
    	boolean isUpgradeable = false;
    	
    	// A negative cap, or one of 700 or more, falls back to 700.
    	long maxAllowedSchema = ((capMaxDB >= 0) && capMaxDB < 700)?capMaxDB:700;
    	
    	// Example: allowed 700, per-schema 10, growth 500 and maxDB 600: 600 < 700 - 50 holds, and
    	// 7000 - maxDS must exceed 500.
    	if(isDiskExtendable && isRAMThresholdReached && maxDB < (maxAllowedSchema - (rateOfGrowthOfAMonth / maxDsPerSchema)) && isRAMExtendable && ((maxAllowedSchema * maxDsPerSchema - maxDS) > rateOfGrowthOfAMonth))
    	{
    		isUpgradeable = true;
    	} 
    	return isUpgradeable;
    }

    /**
     * True when usage is maxed, schemas remain (usedDB < maxDB), disk can grow, and the schema
     * limit times the per-schema limit exceeds maxDS by more than the projected growth. Example:
     * 500 * 10000 - 4000 is well over a growth of 300.
     */
    private static boolean isHardDisUpgrade(long maxDS, long maxDB, long usedDB, long rateOfGrowthOfAMonth, long maxAllowedDsPerSchema, boolean isDiskExtendable, boolean isDiskThresholdReached)
    {
    	boolean isUpgradeable = false;
    	if(isDiskThresholdReached && usedDB < maxDB && (maxDB * maxAllowedDsPerSchema - maxDS) > rateOfGrowthOfAMonth && isDiskExtendable )
        {
            isUpgradeable = true;
        }
    	return isUpgradeable;
    }
    
    /**
     * True when usage is not maxed, schemas are exhausted, RAM can grow, and the allowed schema
     * count leaves room for the projected growth under the same two formulas as
     * isRAMAndHardDiskUpgrade.
     */
    private static boolean isRAMUpgrade(long maxDS, long maxDB, long rateOfGrowthOfAMonth, long maxDsPerSchema, long capMaxDsPerSchema, long capMaxDB, boolean isRAMExtendable, boolean isDiskThresholdReached, boolean isRAMThresholdReached)
    {
    	boolean isUpgradeable = false;
    	
    	long maxAllowedSchema = ((capMaxDB >= 0) && capMaxDB < 700)?capMaxDB:700;
    	
    	// A positive cap smaller than the per-schema limit replaces it before the checks below.
    	maxDsPerSchema = (capMaxDsPerSchema > 0 && capMaxDsPerSchema < maxDsPerSchema)?capMaxDsPerSchema:maxDsPerSchema;
        if(!isDiskThresholdReached && maxDB < (maxAllowedSchema - (rateOfGrowthOfAMonth / maxDsPerSchema)) && isRAMThresholdReached && isRAMExtendable && ((maxAllowedSchema * maxDsPerSchema - maxDS) > rateOfGrowthOfAMonth))
        {
            isUpgradeable = true;
        } 
        return isUpgradeable;
    }
    /**
     * Four-argument form uses grid number "0".
     */
    public static String addSchemas(String clusterIp, String noOfDataspace, String dataspacePerSchema, boolean isOnDemandFlow) throws Exception {
        return addSchemas(clusterIp, noOfDataspace, dataspacePerSchema, "0", isOnDemandFlow);
    }

    /**
     * Passes "0" as the dataspace count and puts noOfSchema in the per-schema slot. A grid number
     * that is zero or less throws before anything is recorded; a non-numeric one fails in
     * parseInt.
     */
    public static String addEmptySchema(String clusterIp, String noOfSchema, String gridNumber) throws Exception {
        if (Integer.parseInt(gridNumber) > 0) {
            boolean isOnDemandFlow = false;
            return addSchemas(clusterIp, "0", noOfSchema, gridNumber, isOnDemandFlow);
        } else {
            throw new Exception("Provide a proper gridNumber.");
        }
    }
    
    /**
     * Same as the four-argument addSchemas with isOnDemandFlow false.
     */
    public static String addSchemaForSASCluster(String clusterIp, String noOfDataspace, String dataspacePerSchema) throws Exception {
    	 return addSchemas(clusterIp, noOfDataspace, dataspacePerSchema, false);
    }

    /**
     * Checks limits, records status and starts creation on a background thread named "Schema
     * Creation thread", then returns at once. Errors inside the thread are only logged and never
     * reach the caller. Production creation goes through the remote createDataspace path;
     * elsewhere createDataspaceLocally is used.
     */
    public static String addSchemas(String clusterIp, String noOfDataspace, String dataspacePerSchema, String gridNumber, boolean isOnDemandFlow) throws Exception {
        
        String dataspace_creation_v2 = com.adventnet.sas.provisioning.Configuration.get("dataspace_creation_v2");
        boolean dataspace_creation_v2_enabled = dataspace_creation_v2 == null  ? false :
        Boolean.valueOf(dataspace_creation_v2).booleanValue();

        // The sequence value must be present; its number is compared with 8000000 below.
        Long seqId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
        // Refused above 8000000 on a single-grid setup unless the allowDSCreationBeyondThreshold
        // system property (read by Boolean.getBoolean) is true. The warning mail goes out before
        // the exception.
        if(! Boolean.getBoolean("allowDSCreationBeyondThreshold") && seqId > 8000000 &&  !DSParams.is_multi_grid){
        	sendMailToEnableMultiGrid();
        	throw new Exception("No. of Dataspaces in the system has reached more than 8000000. Kindly contact sas team to enable multi-grid option, until then unable to create dataspaces.");
        }

        // On-demand calls write the status in a separate transaction with the caller's suspended,
        // so the status commits even if the caller later rolls back. Other calls write it in the
        // caller's context.
        if(isOnDemandFlow)
        {
            Transaction t = null;
            TransactionManager tm = SASPersistenceUtil.getTransactionManager();
    	    try
    	    {
    	        // The caller's transaction is resumed in finally whether the commit or the
    	        // rollback ran.
    	        t = tm.suspend();
                tm.begin();
                com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "Account Creation", "");
                // The Add-Dataspace-Status marker is set only in production outside the grid
                // context.
                if(Configuration.getBoolean("production") && !isGridContext()) {
                    com.adventnet.sas.provisioning.Configuration.set("Add-Dataspace-Status", "start", "add");
                }
    	        tm.commit();
    	    }
    	    catch(Exception ex)
    	    {
    	    	tm.rollback();
    	    	throw ex;
    	    }
            finally {
                if(t != null) {
                    tm.resume(t);
                }
            }
        }
        else
        {
            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "Account Creation", "");
        }
        // The v2 flow skips loading the ROOT dictionary because it ships prebuilt SQL instead of
        // generating it from table definitions.
        if (!dataspace_creation_v2_enabled && isGridContext()) {
            loadRootDataDictionary();
        }
        // The requested count is recorded before the worker starts.
        com.adventnet.sas.provisioning.Configuration.set("dataspace-creation-count", noOfDataspace);

        // The anonymous Runnable reads the effectively final parameters and the v2 flag captured
        // from this call.
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    if (Configuration.getBoolean("production")) {
                        // Getting Reference Schema Details
                        List refDetail = SASUtil.getReferenceDBDetails();
                        boolean isRefAvailable = checkReferenceSchemaAvailablity(refDetail, clusterIp, noOfDataspace);
                        if (isRefAvailable) {
                            createDataspace(refDetail, clusterIp, noOfDataspace, dataspacePerSchema, dataspace_creation_v2_enabled, gridNumber);
                        }
                    } else {
                        createDataspaceLocally(clusterIp, noOfDataspace, dataspacePerSchema);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while creating dataspace" , e);
                }

            }
        };
        // A plain thread with no pool or join; the method does not wait for it.
        Thread thread = new Thread(runnable, "Schema Creation thread");
        thread.start();
        return "Dataspace creation initiated";
    }
    
    /**
     * Audits and logs the multi-grid warning, then mails it to the configured ids. A mail failure
     * is logged, not thrown, so addSchemas still throws its own exception afterwards.
     */
    public static void sendMailToEnableMultiGrid() throws Exception{

        APIFactory.getAuditLocal().audit("No. of Dataspaces in the system has reached more than 8000000. Kindly contact sas team to enable multi-grid option, until then unable to create dataspaces.");
        LOGGER.log(Level.WARNING,"No. of Dataspaces in the system has reached more than 8000000. Kindly contact sas team to enable multi-grid option, until then unable to create dataspaces.");
        try {
            String toMailId = com.zoho.conf.Configuration.getString("zoho-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id"));
            String fromMailId = com.zoho.conf.Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
            String serviceName = com.adventnet.sas.provisioning.Configuration.get("service_name");


            String subject ="Warning : "+serviceName+" @ " + CorporateAccountMonitoring.timezone + " : Enable multi grid for creating free dataspaces. - HIGH PRIORITY.";
            String html = "Dear Team,<BR>"
                    + "<BR>"
                    + "Number of users in the system has reached more that 8000000. Kindly contact sas team to enable multi-grid option, until then unable to create dataspaces. "
                    + "<BR>Location : " + CorporateAccountMonitoring.timezone
                    + "<BR>"
                    + "<BR>Regards<BR>SAS-Team<BR>";
            AuditMonitorTask.sendMail(html, subject, toMailId, fromMailId);
        }catch (Exception e){
            LOGGER.log(Level.INFO,"Failed to send mail for 'Enable multi grid option' : ", e);
        }
    }

    /**
     * Rows of total and free disk for the cluster; callers here read only the first row.
     */
    public static List getTotalDiskSize(Long clusterID) throws Exception {
        return DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.server.GridNode.GetTotalDiskSizeForClusterID", clusterID), 2);
    }

    /**
     * Both constructors log at SEVERE, so creating the exception also records it even if a caller
     * later catches it.
     */
    public static class DataspaceCreationException extends Exception {

        public DataspaceCreationException(String message) {
            super(message);
            message = "An error occurred during dataspace creation: " + message;
            LOGGER.log(Level.SEVERE, message);
        }

        public DataspaceCreationException(String message, Throwable cause) {
            super(message, cause);
            message = "An error occurred during dataspace creation: " + message;
            LOGGER.log(Level.SEVERE, message, cause);
        }
    }

    /**
     * Gets a connection while the thread-local points at the given cluster and schema, then
     * restores the previous value. The connection is obtained under that target, and the caller
     * must close it.
     */
    private static Connection fetchConnection(Long dbMasterID, String schemaname) throws Exception{
        Connection conn = null;
        Object incommThreadLocal = null;
        try{
            incommThreadLocal = SASThreadLocal.setThreadLocal(dbMasterID,schemaname);
            conn = RelationalAPI.getInstance().getConnection();
        }finally {
            if(Objects.nonNull(incommThreadLocal)) {
                SASThreadLocal.setThreadLocal(incommThreadLocal);
            }
        }
        return conn;
    }

    /**
     * Copies every row of a table from the source cluster's schema to the same-named schema on the
     * destination cluster, in one batch with one commit. The INSERT lists the columns in
     * result-set order with one ? each, for example (A, B) VALUES (?, ?). On MySQL, foreign-key
     * checks are turned off during the load. Tables that received rows are recorded in
     * RefTablesToCleanUp, so the next flushAndLoad empties only those.
     */
    private static void fetchDataAndLoad(String table, Long srcDBMasterID, Long destDBMasterID,String refSchemaName) throws Exception {
        Connection srcConn = null;
        Connection destConn = null;
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        ResultSet srcResultSet = null;
        try{
            srcConn = fetchConnection(srcDBMasterID,refSchemaName);
            String selectQuery = "SELECT * FROM "+table;
            selectStatement = srcConn.prepareStatement(selectQuery);
            srcResultSet = selectStatement.executeQuery();
            ResultSetMetaData metaData = srcResultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Dynamically create the INSERT statement with placeholders for bind variables
            StringBuilder insertQuery = new StringBuilder("INSERT INTO "+table+" (");
            // Column names come from the source result set, so the destination table must have the
            // same column names.
            for (int i = 1; i <= columnCount; i++) {
                insertQuery.append(metaData.getColumnName(i));
                if (i < columnCount) {
                    insertQuery.append(", ");
                }
            }
            insertQuery.append(") VALUES (");
            for (int i = 1; i <= columnCount; i++) {
                insertQuery.append("?");
                if (i < columnCount) {
                    insertQuery.append(", ");
                }
            }
            insertQuery.append(")");
            destConn = fetchConnection(destDBMasterID,refSchemaName);
            if(!SASThreadLocal.isPostgresDBThread()) {
                // Foreign-key checks are off for this connection, so tables can be loaded in any
                // order on MySQL.
                PreparedStatement disableFKChecks = destConn.prepareStatement("SET FOREIGN_KEY_CHECKS=0");
                disableFKChecks.execute();
                disableFKChecks.close();
            }
            // Autocommit is off so the whole batch commits once; a failure before commit leaves
            // nothing of this table written.
            destConn.setAutoCommit(false);
            insertStatement = destConn.prepareStatement(insertQuery.toString());
            boolean isRowExist = false;

            long counter = 1;
            long batchSize = 5000;
            // Every row is added to a single batch, which is executed once after the loop.
            while (srcResultSet.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    String columnName = metaData.getColumnName(i);
                    insertStatement.setObject(i, srcResultSet.getObject(columnName));
                }
                LOGGER.info("prepared insert statement:"+insertStatement.toString());
                insertStatement.addBatch();
                isRowExist = true;
            }
            insertStatement.executeBatch();
            destConn.commit();
            destConn.setAutoCommit(true);
            if(!SASThreadLocal.isPostgresDBThread()) {
                PreparedStatement enableFKChecks = destConn.prepareStatement("SET FOREIGN_KEY_CHECKS=1");
                enableFKChecks.execute();
                enableFKChecks.close();
            }
            // An empty source table is not recorded, so it is not cleared by the next flush.
            if(isRowExist){
                DBUtil.executeUpdate("insert into RefTablesToCleanUp values('"+table+"')");
                LOGGER.log(Level.INFO,"Flush and Load executed for the table {0}",table);
            }
        }finally {
            DBUtil.safeClose(srcResultSet,selectStatement,srcConn);
            DBUtil.safeClose(null,insertStatement,destConn);
        }
    }

    /**
     * Refreshes a cluster's reference schema from the main reference. It empties the tables listed
     * in RefTablesToCleanUp, or every table when that list is empty, then clears the list. It then
     * copies every main reference table in order. On PostgreSQL, tables referenced by foreign keys
     * are moved to the front so parent rows load before child rows. Refuses to run for the main
     * database cluster.
     */
    private static void flushAndLoad(String clusterIp, Long targetDBMasterId, String refSchemaname, Long mainRefCustomerID) throws Exception {
        Object t = null;
        Long mainRefDBMasterID = null;
        try {
            t = SASThreadLocal.setToMainDatabase();
            mainRefDBMasterID = SASThreadLocal.getDBMasterId();
            // The main database's cluster IP is read under the main-database thread-local and
            // compared, ignoring case, with the target.
            if (clusterIp.equalsIgnoreCase(SASThreadLocal.getClusterIp())) {
                throw new DataspaceCreationException("FLush and Load should not be called for jbossdb cluster");
            }
        } finally {
        	if(Objects.nonNull(t)) {
        		SASThreadLocal.setThreadLocal(t);
        	}
        }
        // The table list comes from the main reference customer's schema.
        List<String> mainRefTables = getShowTablesList(mainRefCustomerID);

        // removeAll then addAll puts the parent tables first: tables [a, b, c] with parents [c]
        // become [c, a, b].
        if(SASThreadLocal.isPostgresDBThread()) {
            List<String> parentFkTables = getParentFkTables(mainRefCustomerID,refSchemaname);
            mainRefTables.removeAll(parentFkTables);
            parentFkTables.addAll(mainRefTables);
            mainRefTables = parentFkTables;
        }
        LOGGER.info("mainRefTables: "+mainRefTables);
        t = null;
        try{
            t = SASThreadLocal.setThreadLocal(targetDBMasterId, refSchemaname);
            // Read under the target schema's thread-local, so this is the target's own cleanup
            // list.
            List<String> tables = DBUtil.getResults("select TABLE_NAME from RefTablesToCleanUp",1);
            Set<String> refTableNames = null;
            if(tables.isEmpty()){
                tables = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
                refTableNames = new HashSet<>(tables);
            }
            for(String table : tables) {
                // PostgreSQL truncates with cascade; MySQL deletes the rows in a separate
                // transaction with foreign-key checks off.
                if(SASThreadLocal.isPostgresDBThread()) {
                    DBUtil.executeUpdate("truncate table " + table + " cascade");
                }else{
                    deleteAllRecordsInTable(table);
                }
            }

            // The list is cleared before the copy, and fetchDataAndLoad adds back each table that
            // receives rows.
            DBUtil.executeUpdate("delete from RefTablesToCleanUp");
            for(String table : mainRefTables){
                fetchDataAndLoad(table, mainRefDBMasterID, targetDBMasterId, refSchemaname);
            }
        }finally {
            if(Objects.nonNull(t)) {
                SASThreadLocal.setThreadLocal(t);
            }
        }

    }

    /**
     * Deletes all rows of a table in a new transaction with the caller's suspended, so the delete
     * commits on its own. Session foreign-key checks are turned off around the delete and back on
     * before the commit.
     */
    private static void deleteAllRecordsInTable(String table) throws Exception{
        Transaction tnx = null;
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        try {
            tnx = tm.suspend();
            tm.begin();
            // Each statement runs through DBUtil under the current thread-local, so flushAndLoad's
            // target schema is used.
            DBUtil.executeUpdate("set session foreign_key_checks=0");
            DBUtil.executeUpdate("delete from "+table);
            DBUtil.executeUpdate("set session foreign_key_checks=1");
            tm.commit();
        }catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured ", ex);
            tm.rollback();
            throw ex;
        }finally {
            if(tnx != null) {
                tm.resume(tnx);
            }
        }
    }

    /**
     * Lists the tables referenced by foreign keys from the given schema's tables, using
     * information_schema under the reference customer's thread-local. The schema name is embedded
     * into the query text.
     */
    private static List<String> getParentFkTables(Long refCustomerID, String refSchemaname) throws Exception{
        Object incomingThreadLocal = null;
        try{
            incomingThreadLocal = SASThreadLocal.setThreadLocal(refCustomerID);
            // Joins the referential constraints to both sides' table constraints and keeps the
            // referenced (primary) table names, without duplicates.
            String parentfkListQuery = "SELECT DISTINCT pk_tco.table_name AS primary_table_name " +
                    "FROM   information_schema.referential_constraints rco" +
                    "   JOIN information_schema.table_constraints fk_tco" +
                    " ON rco.constraint_name = fk_tco.constraint_name" +
                    "   AND rco.constraint_schema = fk_tco.table_schema" +
                    "   JOIN information_schema.table_constraints pk_tco" +
                    " ON rco.unique_constraint_name = pk_tco.constraint_name" +
                    "   AND rco.unique_constraint_schema = pk_tco.table_schema" +
                    " WHERE fk_tco.table_schema = '"+refSchemaname+"'";

            return DBUtil.getResults(parentfkListQuery,1);
        }finally {
            if(Objects.nonNull(incomingThreadLocal)) {
                SASThreadLocal.setThreadLocal(incomingThreadLocal);
            }
        }

    }


    /**
     * To insert a new row to CustomerDatabase table for the reference schema,which is existing in the cluster.
     */

    private static void addEntryForRefSchema(String refSchema, Long clusterId) throws Exception {
        Transaction t = null;
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        try {
            t = tm.suspend();
            tm.begin();
            DataObject dataObject = DataAccess.constructDataObject();
            // A new customer owns the reference schema row, marked as a dedicated database. The
            // cluster's database count is raised in the same transaction, so both commit or
            // neither does.
            Long custId = AccountUtil.createCustomer();
            Row cdatabase = new Row("CustomerDatabase");
            cdatabase.set("CUSTOMERID", custId);
            cdatabase.set("DBMASTERID", clusterId);
            cdatabase.set("SCHEMANAME", refSchema);
            cdatabase.set("DEDICATEDDATABASE",1);
            dataObject.addRow(cdatabase);
            SASPersistenceUtil.getPersistence().add(dataObject);
            LOGGER.log(Level.INFO,"Incrementing the total dbs by 1 for cluster id : {0} from ref db creation.",new Object[]{clusterId});
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountUtil.IncrementTotalDatabase",clusterId));
            tm.commit();
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Problem while adding new reference schema entry to the CustomerDatabase.",ex);
            tm.rollback();
            throw ex;
        } finally {
            if (t != null) {
                tm.resume(t);
            }
        }
    }

    /**
     * To create RefTableToCleanUp table in the schema that is newly created.
     */
    private static void createRefTableToCleanUp(String schemaName, Long clusterId) throws Exception {
        Object incoming = null;
        try {
            incoming = SASThreadLocal.setThreadLocal(clusterId, schemaName);
            // Runs under the new schema's thread-local, so the table is created inside that
            // schema.
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.CreateRefTableToCleanUp"));
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occured while create RefTablesToCleanUp",ex);
            throw ex;
        } finally {
            if(incoming != null) {
                SASThreadLocal.setThreadLocal(incoming);
            }
        }
    }

    /**
     *To drop reference schema if already exist, since CustomerDatabase does not have reference schema entry
     */
    private static void removeStaleReferenceSchema(Long clusterId, String refSchemaName) throws Exception {
        Object incoming = null;
        try {
            // Names ending in "odb" are left alone, since the user schemas created here are named
            // db<count>odb.
            if(!refSchemaName.endsWith("odb")) {
                incoming = SASThreadLocal.setToAdminDatabase(clusterId);
                LOGGER.log(Level.INFO,"Drop reference schema if already exist, since CustomerDatabase does not have reference schema entry for cluster id {0}"
                    ,new Object[]{clusterId});
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.RemoveReferenceSchema",refSchemaName));
                LOGGER.log(Level.INFO,"Reference schema with name {0} has dropped for cluster id : {1}", new Object[]{refSchemaName,clusterId});
            } else {
                LOGGER.log(Level.WARNING,"Requested schema name seems user schema, hence avoid dropping schema with name {0}, for cluster id : {1}",new Object[]{refSchemaName,clusterId});
            }
        } catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Exception occured while removing stale reference schema .",ex);
            throw ex;
        } finally {
            if(incoming != null) {
                SASThreadLocal.setThreadLocal(incoming);
            }
        }
    }

    /**
     * To check if reference schema exists in the cluster already
     */
    private static boolean isReferenceSchemaExist(String refSchemaName, Long clusterId) throws Exception {
        // Matches by cluster id and schema name through IsReferenceSchemaExists.
        return DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists", clusterId, refSchemaName));
    }

    /**
     * To create reference schema along with its RefTableToCleanUp table if not present
     * @return true if the reference schema was created now
     */
    private static boolean checkAndCreateReferenceDB(String clusterIp, String refSchemaName, Long clusterId) throws Exception {
        // A null name fails immediately with this message.
        Objects.requireNonNull(refSchemaName,"Reference schema creation has failed since reference schema name is being null");
        // Skipped for the main database cluster or when the schema already exists. Creation order:
        // drop any leftover schema of that name, create the schema and its module tables, then add
        // RefTablesToCleanUp.
        if(!clusterIp.equals(GridComponents.getMainDBIP()) && !isReferenceSchemaExist(refSchemaName, clusterId)) {
            LOGGER.info("Going to create reference schema, Since reference schema is not present in cluster id " + clusterId);
            removeStaleReferenceSchema(clusterId, refSchemaName);
            createSchema(refSchemaName, clusterId);
            createRefTableToCleanUp(refSchemaName, clusterId);
            LOGGER.info("Reference schema creation completed for cluster id " + clusterId);
			return true;
        }
		return false;
    }

    /**
     * Fills one schema with dataspaces by replaying the generated-table templates once per new id.
     * Each outer pass writes an offline-account-details row for the schema and then allocates up
     * to dsPerSchema ids. Each id is the stored sequence value plus 1, and an id at grid position
     * 1 is skipped to the next. At a grid boundary (position 0) it stores the sequence and throws.
     * Example: stored 17999999 gives 18000000, position 0, so grid 2 is reported full.
     */
    private static void createAccounts(long accountsToBeAdded, long dsPerSchema, Long dbMasterID, List refDetail, String clusterIp, long gridNumber, String schemaName, Long dbcount) throws Exception {
        Long count = 0l;
        Long[] schemaDetails = null;
        Long customerId = null;
        while (accountsToBeAdded > 0) {
            int newSchemaState = 1;
            // When dbcount is null, the current time in milliseconds is used as the count and
            // newSchemaState becomes 0. A supplied dbcount keeps state 1.
            if(dbcount == null){
                dbcount = System.currentTimeMillis();
                newSchemaState = 0;
            }
            // The batch size argument is "10", the same value as BATCHNUMBER.
            String insertOffLineAccDetailQuery = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateOffLineAccountDetails", dbcount, schemaName, "10", clusterIp, 1,newSchemaState,gridNumber,dbMasterID);
			int rowsUpdated = DBUtil.executeUpdate(insertOffLineAccDetailQuery);
            LOGGER.info("rowsUpdated" + " - " + rowsUpdated + " insertOffLineAccDetailQuery - " + insertOffLineAccDetailQuery);
            // The reference dataspace id is the one every copied row is rebased from.
            Long refID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.SASAccountsIdForDataspace", "REFERENCE"));
            List<Long> sqidList = new ArrayList<Long>();
            // The last pass may be short: 25 dataspaces at 10 per schema go as 10, 10, 5. A
            // dsPerSchema of 0 or less would never shrink accountsToBeAdded.
            if (accountsToBeAdded < dsPerSchema) {
                dsPerSchema = accountsToBeAdded;
            }
            accountsToBeAdded = accountsToBeAdded - dsPerSchema;
            for (int i = 0; i < dsPerSchema; i++) {
                Long sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
                sqid = sqid + 1;
                // Position within the grid: for example 9000005 % 9000000 = 5.
                Long rangeId = (sqid) % 9000000;
                // The sequence update runs before the exception, so the boundary id is consumed.
                if (rangeId == 0) {
                    gridNumber = (sqid) / 9000000;
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
                    throw new Exception("Reached maximum accounts in this grid having number " + gridNumber + ". Commit account creatuon and again start account creation.");
                }
                // Example: stored 9000000 gives 9000001 at position 1, so 9000002 is used.
                if (rangeId == 1) {
                    sqid = sqid + 1;
                }
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
                // Rows of the reference dataspace are copied with their generated ids moved into
                // the new id's range.
                loadAccountData(gentableVsQuery, sqid, refID, schemaName, dbMasterID);
                // Links the new dataspace id to this schema's offline record.
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateOffLineAccounts", dbcount, sqid));
                sqidList.add(sqid);
                count++;
            }
        }
    }
    /** 
     * Checks whether the data dictionary and the reference schema are inconsistent
     * @param mainRefCustomerID customer id for main reference
     * @return the inconsistency flag followed by the list of differences
     */
    private static Object[] hasInconsistency(Long mainRefCustomerID) throws Exception {
        // Switches to the main database and then to the reference customer, so
        // DBAnalyzerComparator.compare runs against the reference schema. A null diff counts as
        // inconsistent. The caller's thread-local is restored in finally.
        Object threadLocal = SASThreadLocal.getThreadLocal();
        try {
            SASThreadLocal.setToMainDatabase();
            SASThreadLocal.setThreadLocal(mainRefCustomerID);
            if(isGridContext()){
                LOGGER.log(Level.INFO,"In Grid context ,going to load application modules");
                loadRootDataDictionary();
            }
            // In the grid context the ROOT dictionary is loaded just before this, so the
            // comparison covers ROOT tables.
            List diff = DBAnalyzerComparator.compare();
            if(diff != null && diff.isEmpty()) {
                return new Object[]{false, diff};
            }
            return new Object[]{true, diff};
        } finally {
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }

    /**
     * Create Schema
     * @param schemaName name of the schema
     */
    private static void createSchema(String schemaName,Long clusterId) throws Exception{
        // The admin database thread-local makes the CREATE run at cluster level. The schema and
        // its module tables are created in one new transaction with the caller's suspended. The
        // finally block resumes the caller's transaction, closes the connection and restores the
        // thread-local.
        Object incomingThreadLocal = SASThreadLocal.setToAdminDatabase(clusterId);
        TransactionManager tm;
        Transaction t = null;
        Connection connection = null;
        tm = SASPersistenceUtil.getTransactionManager();
        List tableModules = SASUtil.getTableDependencyInfo();
        try {
            t = tm.suspend();
            tm.begin();
            connection = RelationalAPI.getInstance().getConnection();
            SASUtil.createDatabase(schemaName, connection);
            LOGGER.log(Level.INFO, "Schema created, going to create Meta for {0}", new Object[]{schemaName});
            // Moves into the new schema so createModuleTables builds the tables inside it.
            SASThreadLocal.setThreadLocal(clusterId, schemaName);
            SASUtil.createModuleTables(tableModules, false);
            tm.commit();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured ", ex);
            tm.rollback();
            throw ex;
        } finally {
            if (t != null) {
                tm.resume(t);
            }
            if (connection != null) {
                connection.close();
            }
            if(incomingThreadLocal != null) {
                SASThreadLocal.setThreadLocal(incomingThreadLocal);
            }
        }
    }

    /** 
     * Post operation for schema creation
     * @param schemaName name of the schema
     */
    private static void postOpsForSchemaCreation(String schemaName,Long clusterId,Long jbossId) throws Exception {
        Object incoming = null;
        try {
            incoming = SASThreadLocal.setToAdminDatabase(clusterId);
            // Deletes the SQGeneration row with the jbossId that loadAccountData copied into the
            // new schema; the schema name is qualified explicitly under the admin thread-local.
            DBUtil.executeUpdate("delete from "+schemaName+".SQGeneration where ID ="+jbossId); 
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE,"Exception occured while doing post operation for schema creation",ex);
            throw ex;
        } finally{
            if(incoming != null) {
                SASThreadLocal.setThreadLocal(incoming);
            }
        }
    }

    /**
     * To Create dataspace with user schema
     * @param dsPerSchema Dataspace count per schema
     * @param accountsToBeAdded Remaining Dataspace count to be added
     * @param clusterIp IP of the cluster the dataspace to be added
     * @param gridNum Current grid of the cluster
     * @param dbClusterId dbMasterId of the cluster
     * @param refDetail Detail of the reference schema
     */
    private static void createDBAddAccounts(long dsPerSchema, long accountsToBeAdded, String clusterIp, long gridNum,Long dbClusterId, List refDetail) throws Exception{
        try {
            // Reserves the next schema number from OffLineDBCount: 41 gives 42 and the name
            // db42odb. The schema is created and seeded with the jbossId rows, system tables
            // first, then that SQGeneration row is removed and the dataspaces are loaded.
            Long dbcount = DBUtil.getResultSetAsLong("select DBCOUNT from OffLineDBCount");
            dbcount = dbcount + 1l;
            // The odb suffix is what removeStaleReferenceSchema uses to recognise user schemas.
            String schemaName = "db" + dbcount +  "odb";
            DBUtil.executeUpdate("update OffLineDBCount set DBCOUNT=DBCOUNT+1");
            LOGGER.log(Level.INFO, "Going to create user schema. Schema : {0}",new Object[]{schemaName});
            createSchema(schemaName, dbClusterId);
            // jbossId is passed as both sqid and refId, so the seeded rows keep their ids.
            Long jbossId = DBUtil.getResultSetAsLong("select ID from SQGeneration");
            loadAccountData(systableVsQuery, jbossId, jbossId, schemaName, dbClusterId);
            loadAccountData(gentableVsQuery, jbossId, jbossId, schemaName, dbClusterId);
            postOpsForSchemaCreation(schemaName, dbClusterId, jbossId);
            createAccounts(accountsToBeAdded,dsPerSchema,dbClusterId, refDetail,clusterIp,gridNum,schemaName,dbcount);
        } catch(Exception ex) {
            // The failure is rethrown as a new Exception whose message includes the cause's text;
            // the original is not chained as the cause.
            String message = "Problem occured while creating schema. Ex : ";
            throw new Exception(message + ex);
        }
    }

    /**
     * Pre process of schema creation
     * @param mainRefCustomerID customer id for main reference
     * @param dbMasterID cluster id where dataspace region is to be added
     * @param refSchemaName name of the reference schema
     * @param clusterIp cluster ip where dataspace region is to be added
     */
    private static boolean preProcessOfSchemaCreation(Long mainRefCustomerID,Long dbMasterID,String refSchemaName,String clusterIp) throws Exception {
        // Aborts with the list of differences when the data dictionary and the reference schema
        // disagree. Otherwise it makes sure the reference schema exists on the cluster and reports
        // whether it was created now.
        Object[] result =  hasInconsistency(mainRefCustomerID);
        if((Boolean) result[0]) {
            List diff = (List) result[1];
            throw new Exception("Dataspace creation has aborted since inconsistency occurred between data-dictionary.xml and reference schema. Inconsistencies found: " + diff.toString());
        }
		// The returned flag tells createDataspaceViaJdbc to add the CustomerDatabase row after
		// flush and load.
		boolean isCreatedNow = checkAndCreateReferenceDB(clusterIp, refSchemaName, dbMasterID);
		return isCreatedNow;
    }
    /**
     * Creates dataspace through Jdbc copy method for the given clusterIp
     * @param clusterIp Ip of the cluster to create dataspace
     * @param noOfDataspace Number of dataspaces to be created
     * @param dataspacePerSchema No of dataspace in each schema
     * @param isJdbcMode status to confirm jdbc mode or mybulkloadermode
     * @param isFlushAndLoadReq whether flush and load of the reference schema is required
     */
    public static void createDataspaceViaJdbc(String clusterIp, String noOfDataspace, String dataspacePerSchema, boolean isJdbcMode, boolean isFlushAndLoadReq) throws Exception {
		// Set first so isDataspaceCreationRunning() is true for the whole run, including failures;
		// the outer finally clears it.
		isDataspaceCreationRunning = true;
        List refDetail = null;
        try {
            refDetail=SASUtil.getReferenceDBDetails();
            // Index 1 is the reference schema name and index 2 the main reference customer id as a
            // Long.
            String refSchemaName=(String)refDetail.get(1);
            Long mainRefCustomerID = (Long)refDetail.get(2);
            long dsPerSchema=Integer.parseInt(dataspacePerSchema);
            long accountsToBeAdded=Integer.parseInt(noOfDataspace);
            APIFactory.getGridRemote().getLocalServerCategoryID();
            String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp",clusterIp);
            Long dbMasterID = DBUtil.getResultSetAsLong(sql);
            boolean isCreatedNow = false;
            // Schema creation here, covering new reference and user schemas, is on only for
            // standalone public deployments, and defaults to false.
            boolean isSchemaCreationEnabled = Configuration.getBoolean("sas.standalone.public.deployment","false");
            if(isSchemaCreationEnabled) {
                isCreatedNow = preProcessOfSchemaCreation(mainRefCustomerID, dbMasterID, refSchemaName, clusterIp);
            }
            // Flush and load runs only outside compact deployment, when requested, and for
            // clusters other than the one the current thread-local points at. A reference schema
            // created just now gets its CustomerDatabase row after the load.
            if(!SASStartup.IS_COMPACT_DEPLOYMENT && isFlushAndLoadReq && !clusterIp.equals(SASThreadLocal.getClusterIp())){
                flushAndLoad(clusterIp, dbMasterID, refSchemaName, mainRefCustomerID);
				if (isCreatedNow) {
					addEntryForRefSchema(refSchemaName, dbMasterID);
					LOGGER.info("Added entry for reference schema in CustomerDatabase table for cluster id " + dbMasterID);
				}
            }
            // Builds the insert templates in JDBC mode from the cluster's own reference schema,
            // with no file transfer. It throws if that schema is missing on the cluster.
            createAndTransfer(clusterIp,refSchemaName,clusterIp,false,true);
            Long sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
            // Grid number is sqid / 9000000 + 1; for example 9500000 gives 2.
            long gridNum = (sqid / 9000000) + 1;
            // Existing schemas on this cluster and grid that can take more dataspaces.
            List<String> availabeleSchemas = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetAvilableSchemaForDSCreation", 1, clusterIp, gridNum), 1);
            
            for(String availableSchema : availabeleSchemas) {
                if(accountsToBeAdded <= 0)
                    break;
                long availableAccounts = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetAvailbaleAccountsInSchema", availableSchema, 1));
                // Existing schemas are topped up first. Each gets dsPerSchema minus its available
                // accounts, limited by what remains; with 10 per schema and 4 present, 6 are
                // added.
                if(availableAccounts < dsPerSchema) {
                    long accsCanBeCreated = dsPerSchema - availableAccounts;
                    long accountsGoingToBeAdded = (accountsToBeAdded >= accsCanBeCreated) ? accsCanBeCreated : accountsToBeAdded;
                    LOGGER.info("availableSchema : " + availableSchema);
                    createAccounts(accountsGoingToBeAdded,dsPerSchema,dbMasterID, refDetail,clusterIp,gridNum,availableSchema,null);
                    accountsToBeAdded = accountsToBeAdded - accountsGoingToBeAdded;
                }
            }
            // Dataspaces still left go into new schemas, dsPerSchema at a time, and only when
            // schema creation is enabled.
            while(isSchemaCreationEnabled && accountsToBeAdded > 0) {
                if(accountsToBeAdded > dsPerSchema) {
                    createDBAddAccounts(dsPerSchema, dsPerSchema, clusterIp, gridNum, dbMasterID, refDetail);
                    accountsToBeAdded = accountsToBeAdded - dsPerSchema;
                }else{
                    createDBAddAccounts(dsPerSchema, accountsToBeAdded, clusterIp, gridNum, dbMasterID, refDetail);
                    accountsToBeAdded = 0;
                }
            }
            // Anything still left is checked against the grid's capacity: the grid position plus
            // the remainder over 9000000 throws.
            if(accountsToBeAdded > 0) {
                Long dsInGrid = sqid % 9000000;
                if(dsInGrid + accountsToBeAdded > 9000000) {
                    throw new Exception("Reached max accounts in this grid having number " + gridNum + ". Commit account creatuon and again start account creation.");
                }
            }
            // Registers the created dataspaces under the "Account Creation" status.
            AccountUtil.addAccounts("Account Creation");
        } catch(Exception e) {
            // In JDBC mode the error is audited and rethrown wrapped; otherwise the failure status
            // is recorded and the exception is not rethrown. The main database thread-local is
            // used for the audit and then restored.
            Object incommingThreadLocal = null;
            try {
                LOGGER.log(Level.SEVERE,"Error: while creating dataspace",e);
                incommingThreadLocal = SASThreadLocal.setToMainDatabase();
                String auditMsg = "Error while creating dataspace. Exception: " + e;
                if(isJdbcMode){
                    APIFactory.getAuditLocal().audit(auditMsg, clusterIp, "Dataspace Creation");
                    throw new Exception(auditMsg, e);
                }
                auditAndUpdateDataspaceCreationStatus(noOfDataspace, clusterIp, auditMsg, "Account Creation");
            } finally {
                if(Objects.nonNull(incommingThreadLocal)) {
                    SASThreadLocal.setThreadLocal(incommingThreadLocal);
                }
            }
        } finally {
			// Cleared whether the run succeeded, failed quietly, or rethrew.
			isDataspaceCreationRunning = false;
		}
    }

    /**
     * Lists the reference customer's tables with ShowAllTables under that customer's thread-local,
     * restoring the caller's afterwards.
     */
    private static List<String> getShowTablesList(Long refCustomerID) throws Exception {
        Object incomingThreadLocal = null;
        try {
            incomingThreadLocal = SASThreadLocal.setThreadLocal(refCustomerID);
            return DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
        } finally {
            if(Objects.nonNull(incomingThreadLocal)) {
                SASThreadLocal.setThreadLocal(incomingThreadLocal);
            }
        }
    }

    /**
     * Creates the schema and module tables the same way createSchema does, then adds a
     * CustomerDatabase row linking the schema, the cluster and, when given, the customer. The row
     * is added under the main database thread-local, and the thread-local is left there when the
     * method returns.
     */
    private static void createAndAddMetaData(Long customerId,Long dbMasterId, String schemaName) throws Exception {
        SASThreadLocal.setToAdminDatabase(dbMasterId);
        TransactionManager tm;
        Transaction t = null;
        Connection connection = null;
        tm = SASPersistenceUtil.getTransactionManager();
        List tableModules = SASUtil.getTableDependencyInfo();
        try {
            t = tm.suspend();
            tm.begin();
            connection = RelationalAPI.getInstance().getConnection();
            SASUtil.createDatabase(schemaName, connection);
            LOGGER.log(Level.INFO, "Connection fetched after starting a new transaction {0} ", connection);
            SASThreadLocal.setThreadLocal(dbMasterId, schemaName);
            SASUtil.createModuleTables(tableModules, false);
            tm.commit();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured ", ex);
            tm.rollback();
            throw ex;
        } finally {
            if (t != null) {
                tm.resume(t);
            }
            if (connection != null) {
                connection.close();
            }
        }
        // Not restored afterwards: callers continue on the main database.
        SASThreadLocal.setToMainDatabase();
        DataObject customerDatabase = DataAccess.constructDataObject();
        Row customerDatabaseRow = new Row("CustomerDatabase");
        customerDatabaseRow.set("DBMASTERID", dbMasterId);
        customerDatabaseRow.set("SCHEMANAME", schemaName);
        if(customerId != null) {
            customerDatabaseRow.set("CUSTOMERID", customerId);
        }
        customerDatabase.addRow(customerDatabaseRow);
        DataObject cdatabase = DataAccess.add(customerDatabase);
        LOGGER.log(Level.INFO, "CustomerDatabase to be added = {0}", new Object[] {cdatabase});
    }

    /**
     * Deletes any existing file, creates an empty one and returns its canonical path; WriteInFile
     * then appends to it.
     */
    public static String createNewFile(String fileName) throws Exception{
        File file = new File(fileName);
        file.delete();
        file.createNewFile();
        return file.getCanonicalPath();
    }

    /**
     * Appends data and a newline, opening and closing the file on every call, so each call is
     * written to disk before returning.
     */
    public static void WriteInFile(String fileName,String data) throws Exception {
        FileWriter fw = null;
        // Opened in append mode; createNewFile is what empties the file first.
        fw = new FileWriter(fileName,true);
        try {
            fw.write(data + "\n");
        } catch(IOException ioe) {
            LOGGER.severe("IOException while writing in file :" + fileName + " Exception :" + ioe.getMessage() );
            throw ioe;
        } finally {
            if(fw != null)
                fw.close();
        }
    }

    /**
     * A column counts as generated when it is BIGINT, does not belong to or root in the Module or
     * SB_Applications tables, and has unique value generation on itself or on its root column. The
     * query builders rebase such columns into the target dataspace's id range and use the first
     * one in the primary key as the row filter.
     */
    private static boolean isGeneratedColumn(ColumnDefinition columnDefinition) throws Exception {
        boolean isGeneratedColumn = true;
        String tName = columnDefinition.getTableName();
        ColumnDefinition rootColumn = columnDefinition.getRootColumn();
        // Table names are compared ignoring case for both the column's own table and its root
        // column's table.
        if (columnDefinition.getDataType().equals("BIGINT") && !tName.equalsIgnoreCase("Module") && !tName.equalsIgnoreCase("SB_Applications") && !(rootColumn != null && rootColumn.getTableName().equalsIgnoreCase("Module")) && !(rootColumn != null && rootColumn.getTableName().equalsIgnoreCase("SB_Applications"))) {
            Object uniqueValue = columnDefinition.getUniqueValueGeneration();
            // Either the column or its root having a generator is enough.
            if (uniqueValue == null && ((columnDefinition.getRootColumn() == null) || (columnDefinition.getRootColumn().getUniqueValueGeneration() == null)))
                isGeneratedColumn = false;
        } else {
            isGeneratedColumn = false;
        }
        return isGeneratedColumn;

    }

    /**
     * Copies a local file over SSH into /home/sas/<remoteFilename> with the configured server
     * credentials; outside production it does nothing.
     */
    public static void copyFileToRemote(String localFile,String host, String remoteFilename) throws Exception {
        boolean production = com.zoho.conf.Configuration.getBoolean("production");
        if (production) {
            String remoteFile = "/home/sas/"+remoteFilename;
            String userName = com.adventnet.sas.provisioning.Configuration.get("server-username");
            String password = com.adventnet.sas.provisioning.Configuration.nodePassword();
            SshConfig sshConf = new SshConfig(host, userName, password, localFile, remoteFile);
            SshExecutor.copyLocalFileToRemoteHost(sshConf);
        }
    }

//No I18N

	private static boolean isReferenceDBAndDataDictionaryInSync(boolean loadRootDD) throws Exception {
		// Loads the ROOT dictionary first when asked, so ROOT modules take part in the comparison.
		if(loadRootDD){
			loadRootDataDictionary();
		}
		// Compares every module's non-template tables with the reference schema. It returns false
		// for a table missing from the reference (outside the core modules), for a schema-analyzer
		// diff in a non-core module, or for reference tables no module claimed. Names match as
		// given or lower-cased. It also returns false when there is no reference schema.
		List referenceDetail = SASUtil.getReferenceDBDetails();
		if (!referenceDetail.isEmpty()) {
			String refMaster = (String) referenceDetail.get(0);
			String refSchema = (String) referenceDetail.get(1);
			Object incomingThreadLocal = SASThreadLocal.getThreadLocal();
			Long refCustomerID = null;
			Set<String> refTableNames = null;
			try
			{
				// The reference customer is resolved and its tables read under its thread-local,
				// which is then restored.
				refCustomerID = DBUtil.getResultSetAsLong(QueryProvider.get( "com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",refSchema));
				SASThreadLocal.setThreadLocal(refCustomerID);
				List<String> tables = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
				refTableNames = new HashSet<String>(tables);  
			}
			finally
			{
				SASThreadLocal.setThreadLocal(incomingThreadLocal);
			}
			LOGGER.fine("Total table in reference schema : " + refTableNames.size());
			List tableModules = SASUtil.getModuleNames(false);  
			// MetaPersistence goes in first and SQGen at index 2, after the first module from the
			// list.
			tableModules.add(0,"MetaPersistence"); 
			tableModules.add(2,"SQGen");           // USE this module for adding Generation related table details
			Iterator moduleIterator = tableModules.iterator();
			while (moduleIterator.hasNext()) {
				String moduleName = (String) moduleIterator.next();
				DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
				if(datadic == null){
					continue;
				}
				List<TableDefinition> tableNames = datadic.getTableDefinitions();
				Iterator tableIterator = tableNames.iterator();
				List<String> moduleTables = new ArrayList<String>();
				while(tableIterator.hasNext()){
					TableDefinition tableDef = (TableDefinition)tableIterator.next();
					String TABLE_NAME  = tableDef.getTableName();
					// Template tables are skipped in both the matching and the missing checks.
					if(tableDef.isTemplate()){
						continue;
					}
					// Matched names are removed from the set, so whatever is left at the end
					// counts as extra tables.
					if(refTableNames.contains(TABLE_NAME) || refTableNames.contains(TABLE_NAME.toLowerCase())){
						refTableNames.remove(TABLE_NAME);
						refTableNames.remove(TABLE_NAME.toLowerCase());
						moduleTables.add(TABLE_NAME);
					}
					else{
						// Missing tables in the sas, Scheduler, MetaPersistence, Persistence and
						// SQGen modules are tolerated, per the existing note.
						if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler") || moduleName.equalsIgnoreCase("MetaPersistence") || moduleName.equalsIgnoreCase("Persistence") || moduleName.equalsIgnoreCase("SQGen")) {   // missing tables of these modules are ignored
						}else{
							LOGGER.severe("Module : "+moduleName+" , Table : "+TABLE_NAME + " not present in reference ");
							return false;
						}
					}
				}
				if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler") || moduleName.equalsIgnoreCase("MetaPersistence") || moduleName.equalsIgnoreCase("Persistence") || moduleName.equalsIgnoreCase("SQGen")) {   // these modules are not checked for schema diffs
					continue;
				}
				// The diff check runs under the reference customer and the caller's thread-local
				// is restored after each module.
				try{
					SASThreadLocal.setThreadLocal(refCustomerID);
					boolean diff = SchemaAnalyzerUtil.isDiffExists(moduleTables);
					if(diff){
						LOGGER.info("Diff in module : "+moduleName);
						return false;
					}
				}
				finally
				{
					SASThreadLocal.setThreadLocal(incomingThreadLocal);
				}
			}
			// Any reference table not claimed by a module fails the check.
			if(refTableNames.size() > 0){
				LOGGER.info("Extra tables in db : "+refTableNames);
				return false;
			}
			LOGGER.fine(" No Diff ");
			return true;
		}
		// Reached only when the reference details list is empty.
		return false;
	}

	private static void mysqlToPostgresCreateAndTransfer (String host,String refSchema,String destClusterIp) throws Exception {
		// Writes '#'-separated per-table transfer lines for copying a MySQL reference schema into
		// PostgreSQL, and copies both files to host. Each line holds the table, the PostgreSQL
		// table name, the MySQL select columns, the PostgreSQL columns, the column list, the
		// criteria (empty for system tables) and the post-load updates. SCHAR and SBLOB columns
		// are decrypted with AES_DECRYPT on read and re-encrypted with pgp_sym_encrypt in the
		// updates. BLOBs travel as hex and are decoded back.
		String file_path = Configuration.getString("app.home");
		String query = null;
		String genTableFile = file_path+"/gentablequery.txt"; // No i18n
		String sysTableFile = file_path+"/systablequery.txt"; // No i18n
		String genFilePath = createNewFile(genTableFile);
		String sysFilePath = createNewFile(sysTableFile);

		// The ECTag configuration value is the key used by both the MySQL decrypt and the
		// PostgreSQL encrypt expressions.
		final String ecTag   =  PersistenceInitializer.getConfigurationValue("ECTag");    //No I18N
		final String pgEncryptFunc = "pgp_sym_encrypt( convert_from(#columnName#,'utf-8'),'"+ecTag+"')";    //No I18N
		final String mysqlDecryptFunc = "AES_DECRYPT(#columnName#,'"+ecTag+"')";     //No I18N
		String delimiter = "#"; // No I18N
		Long dbClusterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",destClusterIp));
		boolean isRefSchemaExists = DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists",dbClusterId,refSchema));
		LOGGER.log(Level.INFO, " test : "+dbClusterId+" "+refSchema);
		boolean isAccountCreation = true;
		// An app.home path containing ROOT clears isAccountCreation. Only then may a missing
		// reference schema be created here; elsewhere it throws.
		if(file_path.contains("ROOT")){ // No i18n
			isAccountCreation =false;
		}
		// Creating the reference schema from here passes false, so the ROOT dictionary is not
		// reloaded.
		if(!isRefSchemaExists){
			if(isAccountCreation){
                throw new Exception("ReferenceDB cannot be created through grid context."); // No i18n
			}
			createReferenceDatabase(destClusterIp, false);
		}
		// Checked again after creation; still missing is an error.
		isRefSchemaExists = DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists",dbClusterId,refSchema));
		if(!isRefSchemaExists){
			throw new Exception("ReferenceDB not yet created in : "+destClusterIp); // No i18n
		}
		SASMysqlSQLGenerator mysqlGenerator = null;
		SASPGSQLGenerator pgsqlGenerator = null;
		// The generators come from the data-source adapter named by DSAdapter, sasmds or sasmig.
		if("sasmds".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){  // NO I18N
			mysqlGenerator = (SASMysqlSQLGenerator)SASDataSourceAdapter.getMysqlDBAdapter().getSQLGenerator();
			pgsqlGenerator = (SASPGSQLGenerator)SASDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
		}else if("sasmig".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){  // NO I18N
			mysqlGenerator = (SASMysqlSQLGenerator)SASMigDataSourceAdapter.getMysqlDBAdapter().getSQLGenerator();
			pgsqlGenerator = (SASPGSQLGenerator)SASMigDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
		}
		Object incomingThreadLocal = SASThreadLocal.getThreadLocal(); 
		Set<String> refTableNames = null;
		try
		{
			Long customerID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",refSchema));
			SASThreadLocal.setThreadLocal(customerID);
			List<String> tables = DBUtil.getResults( QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
			refTableNames = new HashSet<String>(tables);  
		}
		finally
		{
			SASThreadLocal.setThreadLocal(incomingThreadLocal);
		}
		long sTime = System.currentTimeMillis();
		// isAccountCreation decides which module list getModuleNames returns.
		List tableModules = SASUtil.getModuleNames(isAccountCreation);
		tableModules.add(0,"MetaPersistence"); // No i18n
		tableModules.add(2,"SQGen"); // No i18n
		Iterator moduleIterator = tableModules.iterator();
		while (moduleIterator.hasNext()) {
			String moduleName = (String) moduleIterator.next();
			DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
			if(datadic == null){
				continue;
			}
			List<TableDefinition> tableNames = datadic.getTableDefinitions();
			Iterator tableIterator = tableNames.iterator();
			while(tableIterator.hasNext()){
				TableDefinition tableDef = (TableDefinition)tableIterator.next();
				String TABLE_NAME  = tableDef.getTableName();
				if(tableDef.isTemplate()){
					continue;
				}
				// Tables absent from the reference schema produce no line.
				if(!refTableNames.contains(TABLE_NAME)){
					continue;
				}
				// sas and Scheduler module tables are not transferred.
				if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler")) {  // No i18n // No need to transfer from the sas
					continue;
				}
				List<ColumnDefinition> colmnDefs = tableDef.getColumnList();
				String criteria =null;
				List<String> pkList = tableDef.getPrimaryKey().getColumnList();
				String columnName =null;
				Iterator colmnDefsIt = colmnDefs.iterator();
				String columnlist = "" ;
				String pgTransferCollist = "";
				String mysqlTransferCollist = "";
				String specialUpdates = "";
				// SQGeneration gets a fixed column mapping and skips the per-column loop.
				boolean isSQGenerationTable = TABLE_NAME.equalsIgnoreCase("SQGeneration");
				if(isSQGenerationTable) {
					// ID becomes :_user_id, and STARTID and CURRENTID start at (:_sq_id - 1) *
					// 1000000000000; for sq 3 that is 2000000000000.
					pgTransferCollist = ":_user_id,((:_sq_id -1)*1000000000000),ENDID,((:_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE,"; // No i18n
					mysqlTransferCollist = ":_user_id,((:_sq_id -1)*1000000000000),ENDID,((:_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE,"; // No i18n
					columnlist = "ID,STARTID,ENDID,CURRENTID,BATCHNUMBER,BATCHSIZE,"; // No i18n
					criteria = "ID=:_ref_id"; // No I18N
				}
				// The loop runs only for tables other than SQGeneration.
				while (colmnDefsIt.hasNext()&&!isSQGenerationTable) {
					ColumnDefinition cd = (ColumnDefinition)colmnDefsIt.next();
					columnName = cd.getColumnName();
					String pgcolumnname = pgsqlGenerator.getDBSpecificColumnName (columnName);
					String mysqlcolumnname = mysqlGenerator.getDBSpecificColumnName (columnName);
					boolean isGeneratedColumn = isGeneratedColumn(cd);
					// UVHValues.GENVALUES is forced into the generated set even if
					// isGeneratedColumn says otherwise.
					if(TABLE_NAME.equalsIgnoreCase("UVHValues") && columnName.equalsIgnoreCase("GENVALUES")){ // UVHValues.GENVALUES is treated as a generated column
						isGeneratedColumn = true;
					}
					columnlist = columnlist+pgcolumnname+",";
					if(isGeneratedColumn){
						// The first generated primary-key column sets the criteria: the reference
						// id's range from (ref - 1) * 10^12 to ref * 10^12 - 1, so ref 5 gives
						// 4000000000000 to 4999999999999. Modules with unique keys enabled get no
						// criteria and go to the system file.
						if(criteria == null && pkList.contains(columnName)){
							if(!SASUserScopingEngine.isUKEnabled(moduleName)){
								criteria = pgcolumnname+" >= ((:_ref_id -1)*1000000000000) and "+pgcolumnname+" <= ((:_ref_id*1000000000000) - 1)";  // No i18n
							} 
						}
						// Generated values are rebased by subtracting the reference range start
						// and adding the target's. With ref 5 and sq 7, 4000000000123 becomes
						// 6000000000123.
						mysqlcolumnname     = "((" + mysqlcolumnname + "-((:_ref_id-1)*1000000000000))+((:_sq_id -1)*1000000000000))"; // No i18n
						pgcolumnname     = "((" + pgcolumnname + "-((:_ref_id-1)*1000000000000))+((:_sq_id -1)*1000000000000))"; // No i18n
					}
					else if(cd.getDataType().equalsIgnoreCase("SCHAR") || cd.getDataType().equalsIgnoreCase("SBLOB")){
						mysqlcolumnname = mysqlDecryptFunc.replaceAll("#columnName#",mysqlcolumnname);
						specialUpdates += pgcolumnname+"="+pgEncryptFunc.replaceAll("#columnName#",pgcolumnname)+",";
					}
					else if(cd.getDataType().equalsIgnoreCase("BLOB")){  // No i18n
						mysqlcolumnname = "Hex(" + mysqlcolumnname +")";   // No i18n
						specialUpdates += pgcolumnname +"=decode(convert_from("+pgcolumnname+",'utf8'),'hex'),";
					}
					mysqlTransferCollist = mysqlTransferCollist+mysqlcolumnname+",";
					pgTransferCollist = pgTransferCollist+pgcolumnname+",";
				}
				// Drops the trailing comma each list built up.
				columnlist = columnlist.substring(0,columnlist.length() - 1);
				pgTransferCollist = pgTransferCollist.substring(0,pgTransferCollist.length() - 1);
				mysqlTransferCollist = mysqlTransferCollist.substring(0,mysqlTransferCollist.length() - 1);
				if(!"".equals(specialUpdates)){
					specialUpdates =  specialUpdates.substring(0,specialUpdates.length() - 1);
				}
				// Lines with criteria go to the generated-table file; the rest leave the criteria
				// field empty and go to the system-table file.
				if(criteria != null){
					query = TABLE_NAME+delimiter+pgsqlGenerator.getDBSpecificTableName(TABLE_NAME)+delimiter+mysqlTransferCollist+delimiter+pgTransferCollist+delimiter+columnlist+delimiter+criteria+delimiter+specialUpdates;
					WriteInFile(genTableFile,query);
				}
				else{
					// The double delimiter leaves the criteria field empty while keeping the field
					// count.
					query = TABLE_NAME+delimiter+pgsqlGenerator.getDBSpecificTableName(TABLE_NAME)+delimiter+mysqlTransferCollist+delimiter+pgTransferCollist+delimiter+columnlist+delimiter+delimiter+specialUpdates;
					WriteInFile(sysTableFile,query);
				}
			}
		}
		long diff = System.currentTimeMillis() - sTime;
		LOGGER.info("Time taken to generate a query file in milliseconds :"+diff);
		// Copied to the reference host as gentablequery.txt and systablequery.txt.
		copyFileToRemote(genFilePath, host,"gentablequery.txt"); // No i18n
		copyFileToRemote(sysFilePath, host,"systablequery.txt"); // No i18n
	}

	private static void pgcreateAndTransfer (String host,String refSchema,boolean isJdbcMode) throws Exception {
		// PostgreSQL version of the template builder. It writes '&'-separated lines: table,
		// generated columns, inserting columns, then a select with the criteria. In JDBC or
		// non-production mode the lines end instead with the criteria and the reference schema
		// name, and they are also stored in gentableVsQuery and systableVsQuery for
		// loadAccountData. Files are copied to host only when not in JDBC mode.
		String query = null;
		String file_path = Configuration.getString("app.home");
		String genTableFile = file_path+"/gentablequery.txt"; // No i18n
		String sysTableFile = file_path+"/systablequery.txt"; // No i18n
		SQLGenerator pgsqlgen = null;
		String genFilePath = createNewFile(genTableFile);
		String sysFilePath = createNewFile(sysTableFile);
		boolean isProduction = Configuration.getBoolean("production");
		// Starts from whether DSAdapter is sasmig, but is overwritten two lines below.
		boolean generateDDL = "sasmig".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"));  // NO I18N
		String createTableFile = file_path+"/createtablequery.txt";    // NO I18N
		String createFilePath = createNewFile(createTableFile);
		String saslogtn = "SASLogStatements"; // No i18n
		// DDL generation is turned off here whatever the adapter, so createtablequery.txt stays
		// empty and the DDL branches below do not run.
		generateDDL = false;
		boolean isAccountCreation = true;
		// A ROOT app.home clears isAccountCreation, which changes the module list.
		if(file_path.contains("ROOT")){ // No i18n
		    isAccountCreation =false;
		}
		if(generateDDL){
			LOGGER.info("DDL generation for : sasmig");
			pgsqlgen = SASMigDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator();
			TableDefinition def = MetaDataUtil.getTableDefinitionByName(saslogtn);
			WriteInFile(createTableFile,"create table IF NOT EXISTS ScharTracker(TABLENAME varchar(50),COLUMNNAME varchar(50));"); // NO I18N
			WriteInFile(createTableFile,getCreateTableSQL(pgsqlgen, def)); // NO I18N
		}
		else{  
			pgsqlgen = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
		}
		// Fresh LinkedHashMaps keep the tables in dictionary order for replay.
		if(isJdbcMode || !isProduction){
			gentableVsQuery = new LinkedHashMap<String, String>();
			systableVsQuery =  new LinkedHashMap<String, String>();//No I18N
		}
		Object incomingThreadLocal = SASThreadLocal.getThreadLocal(); 
		Set<String> refTableNames = null;
		try
		{
			Long customerID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",refSchema));
			SASThreadLocal.setThreadLocal(customerID);
			List<String> tables = DBUtil.getResults(QueryProvider.get( "com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
			refTableNames = new HashSet<String>(tables);  
		}
		finally
		{
			SASThreadLocal.setThreadLocal(incomingThreadLocal);
		}
		long sTime = System.currentTimeMillis();
		List tableModules = SASUtil.getModuleNames(isAccountCreation);
		tableModules.add(0,"MetaPersistence"); // No i18n
		tableModules.add(2,"SQGen"); // No i18n
		Iterator moduleIterator = tableModules.iterator();
		while (moduleIterator.hasNext()) {
			String quotes = "\"";//No I18N
			String moduleName = (String) moduleIterator.next();
			DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
			if(datadic == null){
				continue;
			}
			List<TableDefinition> tableNames = datadic.getTableDefinitions();
			Iterator tableIterator = tableNames.iterator();
			while(tableIterator.hasNext()){
				TableDefinition tableDef = (TableDefinition)tableIterator.next();
				String TABLE_NAME  = tableDef.getTableName();
				// True only when generateDDL is on and the table is neither a template nor the
				// log-statements table; with generateDDL false the write is skipped.
				if(!(!generateDDL || tableDef.isTemplate() || TABLE_NAME.equals(saslogtn))){
					WriteInFile(createTableFile,getCreateTableSQL(pgsqlgen, tableDef));
				}
				// sas and Scheduler module tables are not transferred.
				if (moduleName.equalsIgnoreCase("sas") || moduleName.equalsIgnoreCase("Scheduler")) {  // No i18n // No need to transfer from the sas
					continue;
				}
				String dbspecificTableName = pgsqlgen.getDBSpecificTableName(TABLE_NAME);
				if(tableDef.isTemplate()){
					continue;
				}
				// A table must exist in the reference schema as given or lower-cased.
				if(!refTableNames.contains(TABLE_NAME.toLowerCase()) && !refTableNames.contains(TABLE_NAME)){
					continue;
				}
				// SQGeneration gets the fixed line written after the loop.
				if(TABLE_NAME.equalsIgnoreCase("SQGeneration")){
					continue;
				}
				List<ColumnDefinition> colmnDefs = tableDef.getColumnList();
				String criteria =null;
				List<String> pkList = tableDef.getPrimaryKey().getColumnList();
				String tempColName =null;
				Iterator colmnDefsIt = colmnDefs.iterator();
				String insertingColumnName = "" ;
				String generatedColumns = "" ;
				String non_generatedColumns = "" ;
				String dbspecificColumnName = "" ;
				while (colmnDefsIt.hasNext()) {
					ColumnDefinition cd = (ColumnDefinition)colmnDefsIt.next();
					tempColName = cd.getColumnName();
					boolean isGeneratedColumn = isGeneratedColumn(cd);
					if(TABLE_NAME.equalsIgnoreCase("UVHValues") && tempColName.equalsIgnoreCase("GENVALUES")){ // UVHValues.GENVALUES is treated as a generated column
						isGeneratedColumn = true;
					}
					quotes = "\"";//No I18N
					dbspecificColumnName = pgsqlgen.getDBSpecificColumnName(tempColName);
					insertingColumnName =null;
					// Only the first generated primary-key column sets the criteria, and modules
					// with unique keys enabled get none.
					if(isGeneratedColumn){
						if(criteria == null && pkList.contains(tempColName)) {
							if(!SASUserScopingEngine.isUKEnabled(moduleName)){
								criteria = " where "+dbspecificColumnName+" >= ((_ref_id -1)*1000000000000) and "+dbspecificColumnName+" <= (((_ref_id )*1000000000000) - 1)";  // No i18n
							}
						}
					} 
					if(isGeneratedColumn){
						generatedColumns += dbspecificColumnName+",";
					}
					else{
						non_generatedColumns+=dbspecificColumnName+",";
					}
				}
				// Generated columns are listed first. loadAccountData rewrites the first N
				// entries, N being the generated-column count, so this order is required.
				if(non_generatedColumns.equals("")){
					insertingColumnName =generatedColumns.substring(0,generatedColumns.length() - 1);
				}
				else{
					insertingColumnName = generatedColumns+non_generatedColumns.substring(0,non_generatedColumns.length() - 1);
				}
				// Tables with criteria are generated-id tables; their generated list loses its
				// trailing comma here.
				if(criteria != null){
					generatedColumns = generatedColumns.substring(0,generatedColumns.length() - 1);
					query = dbspecificTableName+"&"+generatedColumns+"&"+insertingColumnName+"&select "+insertingColumnName+" from "+dbspecificTableName+" "+criteria; // No i18n
					// The map form keeps the criteria and the schema name as separate fields so
					// loadAccountData can build its own select.
					if(isJdbcMode || !isProduction){
						query = dbspecificTableName+"&"+generatedColumns+"&"+insertingColumnName+"&"+criteria+"&"+refSchema; // No i18n
						gentableVsQuery.put(dbspecificTableName, query);
					}


					WriteInFile(genTableFile,query);
				}
				else{
					// System tables leave the generated field as a single space, which
					// loadAccountData trims to zero generated columns.
					query = dbspecificTableName+"& &"+insertingColumnName+" &select "+insertingColumnName+" from "+dbspecificTableName; // No i18n
					if(isJdbcMode || !isProduction){  
						query = dbspecificTableName+"& &"+insertingColumnName+"& &"+refSchema; // No i18n
						systableVsQuery.put(dbspecificTableName, query);
					}
					WriteInFile(sysTableFile,query);
				}
			}
		}
		// SQGeneration filters on startid within the reference range; loadAccountData replaces
		// "id" with the new sqid.
		query = "\"sqgeneration\"&\"startid\",\"endid\",\"currentid\"&\"startid\",\"endid\",\"currentid\",\"id\",\"batchnumber\",\"batchsize\"&select  \"startid\",\"endid\",\"currentid\",\"id\",\"batchnumber\",\"batchsize\"  from \"sqgeneration\"  where \"startid\" >= ((_ref_id -1)*1000000000000) and \"startid\" <= (((_ref_id )*1000000000000) - 1)"; // No i18n
		if(isJdbcMode || !isProduction){ 
			query = "\"sqgeneration\"&\"startid\",\"endid\",\"currentid\"&\"startid\",\"endid\",\"currentid\",\"id\",\"batchnumber\",\"batchsize\"&where \"startid\" >= ((_ref_id -1)*1000000000000) and \"startid\" <= (((_ref_id )*1000000000000) - 1)&"+refSchema; // No i18n
			gentableVsQuery.put("\"sqgeneration\"",query);
		}
		WriteInFile(genTableFile,query);
		long diff = System.currentTimeMillis() - sTime;
		LOGGER.info("Time taken to generate a query file in milliseconds :"+diff);
		// JDBC mode uses only the in-memory maps, so nothing is copied.
		if(!isJdbcMode){
			copyFileToRemote(genFilePath, host,"gentablequery.txt"); // No i18n
			copyFileToRemote(sysFilePath, host,"systablequery.txt"); // No i18n
		}
		if(generateDDL){
			copyFileToRemote(createFilePath, host,"createtablequery.txt"); // no i18n
		}
	}




    /**
     * Returns CREATE TABLE followed by one CREATE INDEX for each index whose columns are not
     * already unique, each statement ending in ";\n".
     */
    public static String getCreateTableSQL(SQLGenerator sqlgen, TableDefinition def)throws Exception {
    	String createSQL = sqlgen.getSQLForCreateTable(def) + ";\n";
        String tableName = def.getTableName();
        List indexes = def.getIndexes();
        if (indexes!= null) {
            int indSize = indexes.size();
            for (int j = 0; j < indSize; j++) {
                IndexDefinition id = (IndexDefinition) indexes.get(j);
                // Indexes on column sets the table already treats as unique are left out.
                if(!def.isUnique(id.getColumns())) {
                	createSQL += sqlgen.getSQLForIndex(tableName, id) + ";\n";
                }
            }
        }
        return createSQL;
    }

    /**
     * Chooses how the reference schema is turned into per-dataspace inserts. PostgreSQL masters
     * use pgcreateAndTransfer, a MySQL master with a PostgreSQL destination uses
     * mysqlToPostgresCreateAndTransfer, and newAcc copies the prebuilt SQL; each of these returns
     * an empty string. Otherwise it builds MySQL INSERT ... SELECT templates with the placeholders
     * _new_dbname, _ref_id, _sq_id and _user_id. These go to files, along with the table list, and
     * are copied to master unless isJDBC. Returns the schema the file queries read from.
     */
    public static String createAndTransfer(String master, String refSchema, String destClusterIp, boolean newAcc, boolean isJDBC) throws Exception {
        if(SASUtil.isPostgresCluster(master)){
            pgcreateAndTransfer(master, refSchema, isJDBC);
            return "";
        }
        else if (SASUtil.isMysqlCluster(master) && SASUtil.isPostgresCluster(destClusterIp)) {
            // Checked only when the master is not PostgreSQL.
            mysqlToPostgresCreateAndTransfer(master, refSchema, destClusterIp);
            return "";
        }
        
        String file_path = Configuration.getString("app.home");
        boolean isAccountCreation = true;
        // A ROOT app.home selects the non-account-creation module list.
        if(file_path.contains("ROOT")){
            isAccountCreation = false;
        }
        SQLGenerator sqlgen = null;
        // The prebuilt-file path skips the template build entirely, so the maps keep whatever they
        // held before.
        if(newAcc) {//Ship the prebuilt SQL files instead of generating queries
            transferCreateAndInsertSqls(master);
            return "";
        }
        String query        = null;
        String genTableFile = file_path+"/gentablequery.txt";
        String sysTableFile = file_path+"/systablequery.txt";
        String tableInfoFile = file_path+"/reftableInfo.txt";
        // The default source schema used when the reference schema is missing on the destination;
        // JDBC mode throws instead.
        String newRefSchemaName = "dbAccountCreationdb";
                
        Long clusterID = com.adventnet.sas.util.DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIp));
        boolean isRefSchemaExists = com.adventnet.sas.util.DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists", clusterID, refSchema));
        // With the reference schema present, the file queries read from it directly.
        if(isRefSchemaExists) {
            newRefSchemaName = refSchema;
        }else if(isJDBC) {
            throw new Exception("Reference Schema does not exist in the cluster : "+destClusterIp+" .Create Reference Schema!");
        }
        
        String genFilePath = createNewFile(genTableFile);
        String sysFilePath = createNewFile(sysTableFile);
        String tableInfoPath = createNewFile(tableInfoFile);
        boolean isProduction = Configuration.getBoolean("production");
        // The maps are rebuilt from scratch, and the system map is seeded with the
        // ISUQueryExecutionTracker insert.
        if(isJDBC || !isProduction){
        	gentableVsQuery = new HashMap<String, String>();
        	systableVsQuery = new HashMap<String, String>();
        	systableVsQuery.put("ISUQueryExecutionTracker", "insert into _new_dbname.ISUQueryExecutionTracker values(0)");
        }
        // The reference tables are read under the reference customer's thread-local, which is then
        // restored.
        Object incomingThreadLocal = SASThreadLocal.getThreadLocal();
        Set<String> refTableNames = null;
        try{
            Long customerID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID", refSchema));            
            SASThreadLocal.setThreadLocal(customerID);
            List<String> tables = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"), 1); // No I18N
            refTableNames = new HashSet<String>(tables);
        }
        finally{
            SASThreadLocal.setThreadLocal(incomingThreadLocal);
        }
        
        long sTime = System.currentTimeMillis();
        List tableModules = SASUtil.getModuleNames(isAccountCreation);
        tableModules.add(0, "MetaPersistence");
        tableModules.add(2, "SQGen");
        Iterator moduleIterator = tableModules.iterator();
        while(moduleIterator.hasNext()){//Build the insert queries for each module's tables
            String moduleName = (String) moduleIterator.next();
            DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
            if(datadic == null){
                continue;
            }
            List<TableDefinition> tableNames = datadic.getTableDefinitions();
            Iterator tableIterator = tableNames.iterator();
            while(tableIterator.hasNext()){
                TableDefinition tableDef = (TableDefinition)tableIterator.next();
                String TABLE_NAME = tableDef.getTableName();
                // Every non-template table name goes into the table-info file, including those
                // skipped below.
                if(!tableDef.isTemplate()) {
                	WriteInFile(tableInfoPath, TABLE_NAME);
                }
                // sas and Scheduler module tables produce no insert.
                if(moduleName.equalsIgnoreCase("sas")||moduleName.equalsIgnoreCase("Scheduler")) {
                    continue;
                }
                else if(tableDef.isTemplate() || !(refTableNames.contains(TABLE_NAME))) {
                    continue;
                }
                // SQGeneration gets the fixed insert written after the loop.
                if(TABLE_NAME.equalsIgnoreCase("SQGeneration")) {//handled separately below
                    continue;
                }

                List<ColumnDefinition> colmnDefs= tableDef.getColumnList();
                String criteria = null;
                List<String> pkList = tableDef.getPrimaryKey().getColumnList();
                String tempColName = null;
                Iterator colmnDefsIt = (Iterator)colmnDefs.iterator();
                String columnName = null;
                String insertingColumnName = "";
                while((colmnDefsIt).hasNext()) {
                    ColumnDefinition cd = (ColumnDefinition)colmnDefsIt.next();                         
                    tempColName = cd.getColumnName();                    
                    // UVHValues.GENVALUES is forced into the generated set, as in the other
                    // builders.
                    boolean isGeneratedColumn = isGeneratedColumn(cd);
                    if(TABLE_NAME.equalsIgnoreCase("UVHValues") && tempColName.equalsIgnoreCase("GENVALUES") ){
                        isGeneratedColumn = true;    
                    }    
                    // Plain columns are back-quoted in both lists; rebased expressions below lose
                    // the quotes in the select list only.
                    String quotes = "`";   // No I18N
                    insertingColumnName += quotes+tempColName+quotes+",";
                    if(isGeneratedColumn) {
                        // Example criteria for ref 5: " where ID >= 4000000000000 and ID <=
                        // 4999999999999" after substitution.
                        if( criteria == null && pkList.contains(tempColName) && !(SASUserScopingEngine.isUKEnabled(moduleName))){//To Find Criteria
                            criteria = " where "+tempColName+" >= ((_ref_id -1)*1000000000000) and "+tempColName+" <= ((_ref_id * 1000000000000) - 1)"; 
                        }
                        //To calculate Genkeys
                        tempColName = "(("+tempColName+"-((_ref_id-1)*1000000000000))+((_sq_id -1)*1000000000000))";
                        quotes ="";
                    }
                    // columnName builds the select list in the same order as insertingColumnName.
                    if(columnName == null){
                        columnName = quotes+tempColName+quotes;
                    }
                    else {
                        columnName += ","+quotes+tempColName+quotes;
                    }
                }    
                insertingColumnName = insertingColumnName.substring(0,(insertingColumnName.length()-1));
                // A table with criteria is a generated-id table and goes to the generated file and
                // map.
                if(criteria != null){//GEN tables
                    query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " +columnName+" from "+ newRefSchemaName +"." + TABLE_NAME+criteria;
                    // The map version always reads from refSchema; the file version reads from
                    // newRefSchemaName.
                    if (isJDBC || !isProduction) {
						query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " + columnName + " from "
								+  refSchema + "." + TABLE_NAME + criteria;
                        gentableVsQuery.put(TABLE_NAME, query);
                    }
                    WriteInFile(genTableFile, query);           
                }
                else{//System tables
                    // Tables without criteria are copied whole into the system file.
                    query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " + columnName + " from " + newRefSchemaName + "." + TABLE_NAME + "";
                    if (isJDBC || !isProduction) {
						query = "insert into _new_dbname." + TABLE_NAME + " (" + insertingColumnName + ") select " + columnName + " from "
								+  refSchema + "." + TABLE_NAME + "";
                        systableVsQuery.put(TABLE_NAME, query);
                    }
                    WriteInFile(sysTableFile,query);
                }
            }
        }
        // The tracker insert goes into the system file in every mode; the maps got theirs when
        // they were created.
        WriteInFile(sysTableFile, "insert into _new_dbname.ISUQueryExecutionTracker values(0)");
        // _user_id fills the ID column, and STARTID and CURRENTID start at the target's range
        // start.
        query = "insert into _new_dbname.SQGeneration select _user_id,((_sq_id -1)*1000000000000),ENDID,((_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE from "+newRefSchemaName+".SQGeneration";//To handle SQGeneration
        if (isJDBC || !isProduction) {
			query = "insert into _new_dbname.SQGeneration select _user_id,((_sq_id -1)*1000000000000),ENDID,((_sq_id -1)*1000000000000),BATCHNUMBER,BATCHSIZE from " + refSchema
					+ ".SQGeneration";
            gentableVsQuery.put("SQGeneration", query);
        }
        WriteInFile(genTableFile, query);
        long diff = System.currentTimeMillis() - sTime;
        LOGGER.info("Time taken to generate a query file in milliseconds :" + diff);
        // JDBC mode keeps everything local for loadAccountData.
        if(!isJDBC) {
            AccountSizingUtil.copyFileToRemote(genFilePath, master, "gentablequery.txt");
            AccountSizingUtil.copyFileToRemote(sysFilePath, master, "systablequery.txt");
            AccountSizingUtil.copyFileToRemote(tableInfoPath, master, "reftableInfo.txt");
        }
        // Either refSchema or the default name chosen at the start of the method.
        return newRefSchemaName;
    }
    
    private static void transferCreateAndInsertSqls(String master) throws Exception {//Copies the prebuilt create and insert SQL files to the host
        // The files sit in the ROOT web application's conf/SAS directory, reached relative to
        // app.home.
        File createTableSql = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/create.sql");
        File insert_gen_system_table = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/insert_gen_system_table.sql");
        File insert_gen_user_table = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/insert_gen_user_table.sql");
        File insert_nongen_table = new File(Configuration.getString("app.home")+"/../../ROOT/WEB-INF/conf/SAS/insert_nongen_table.sql");
        
        AccountSizingUtil.copyFileToRemote(createTableSql.getCanonicalPath(), master, "create.sql");
        AccountSizingUtil.copyFileToRemote(insert_gen_system_table.getCanonicalPath(), master, "insert_gen_system_table.sql");
        AccountSizingUtil.copyFileToRemote(insert_gen_user_table.getCanonicalPath(), master, "insert_gen_user_table.sql");
        AccountSizingUtil.copyFileToRemote(insert_nongen_table.getCanonicalPath(), master, "insert_nongen_table.sql");
    }

    private static void loadRootDataDictionary() throws Exception{
        // Unloads the non-grid modules and all personalities, then loads each ROOT module that is
        // not already loaded from app.home/conf_root/<module>. Datatype validation is turned off
        // during each parse and back on after it.
        removeAllROOTModules();
        String serverHome = Configuration.getString("app.home");
        //load ROOT modules alone
        List<String> rootModules = SASUtil.getModuleNames(true);
        // Read after the removal, so only grid and core modules count as already loaded.
        Set<String> alreadyLoadedModules = MetaDataUtil.getAllModuleNames();
        for(String moduleName : rootModules) {
            if(alreadyLoadedModules.contains(moduleName)) {
                continue;
            }
            String moduleDir = serverHome+"/conf_root/"+moduleName;
            // If loadDD throws, the validation property stays false.
            AppResources.setProperty("ddparser.validate.datatype", "false");
            PersistenceInitializer.loadDD(moduleName, moduleDir);
            PersistenceInitializer.loadPersonality(moduleName, moduleDir);
            AppResources.setProperty("ddparser.validate.datatype", "true"); // No I18N
            LOGGER.info("ROOT module loaded----->"+moduleName);
        }
    }

    private static void removeAllROOTModules() throws Exception {
        Configuration.getString("app.home"); 
        // Keeps every grid module plus MetaPersistence and SQGen loaded; all other modules are
        // removed.
        List<String> gridModules_ = SASUtil.getModuleNames();
        Set<String> gridModules = new HashSet<String>(gridModules_);
        Set<String> alreadyLoadedModules = MetaDataUtil.getAllModuleNames();
        List<String> rootModules = new ArrayList<String>();
        for(String module : alreadyLoadedModules){
            if(gridModules.contains(module) || module.equals("MetaPersistence") || module.equals("SQGen")){ // Keep grid and core modules loaded
                continue;
            }
            rootModules.add(module);
        }
        for(String rootModule : rootModules){
            MetaDataUtil.removeDataDictionaryConfiguration(rootModule);
            LOGGER.info("ROOT module removed----->"+rootModule);
        }
        // Personalities are unloaded for every module, including the ones kept.
        PersonalityConfigurationUtil.unloadAllPersonalities();
    }

    
    /**
     * Replays stored templates into schema dbname on cluster dbMasterID, on one connection with
     * autocommit off and a single commit at the end. On MySQL it substitutes _user_id, _sq_id,
     * _ref_id and _new_dbname, with foreign-key checks off. On PostgreSQL it splits each '&' line,
     * wraps the first N columns in a CASE that rebases values in the reference range, and builds
     * an INSERT ... SELECT from the named reference schema. An empty map does nothing; a null map
     * throws.
     */
    private static void loadAccountData(Map<String, String> tableVsQuery, Long sqid, Long refId, String dbname, Long dbMasterID) throws Exception {
        // Position within the grid: 9000005 gives 5. It becomes _sq_id, while the full sqid
        // becomes _user_id.
        Long rId = sqid%9000000;
        // An empty template map skips everything, including the thread-local switch.
        if(!tableVsQuery.isEmpty()){
            Object incommThreadLocal = null;
            Connection connection = null;
            Statement stmt  = null;
            try{
                incommThreadLocal = SASThreadLocal.setThreadLocal(dbMasterID, dbname);
                RelationalAPI relApi = RelationalAPI.getInstance();        
                connection = relApi.getConnection();
                // A failure before commit leaves none of this dataspace's rows written.
                connection.setAutoCommit(false);      
                stmt = connection.createStatement();
                // The database type is judged under the target's thread-local, set just above.
                if(SASThreadLocal.isPostgresDBThread()){
                    for (Map.Entry<String, String> entry : tableVsQuery.entrySet()) {
                    String query = entry.getValue();
                    String[] queryParts = query.split("&");
                    String columns[] = queryParts[2].split(",");
                    String gencolumns = queryParts[1].trim();
                    // Parts: 0 table, 1 generated columns, 2 inserting columns, 3 criteria, 4
                    // reference schema; a blank field 1 means no generated columns.
                    int gencolumnCount = "".equals(gencolumns) ? 0 : gencolumns.split(",").length;
                    LOGGER.info(query+" ("+gencolumns+")  len "+gencolumnCount);
                    for(int i=0; i<gencolumnCount; i++){
                        // Example: refId 3, rId 5: 2000000000042 becomes 4000000000042, and values
                        // outside 2*10^12 to 3*10^12-1 are unchanged.
                        columns[i] = " case when "+columns[i]+" between "+(refId-1)*1000000000000l + " and "+ (refId*1000000000000l -1)
                                +" then (("+columns[i]+"-(("+refId+"-1)*1000000000000))+((" + rId + " -1)*1000000000000)) else "+columns[i]+" end ";
                    }
                    String columnlist = " ";
                    for(int i=0; i< columns.length; i++){
                        columnlist += columns[i]+",";
                    }
                    // Only the sqgeneration line has its "id" column replaced by the new sqid.
                    if("\"sqgeneration\"".equals(queryParts[0])){
                        columnlist = columnlist.replaceAll("\"id\"", ""+sqid);
                    }
                    columnlist = columnlist.substring(0, columnlist.length()-1);

                    // The criteria's _ref_id is replaced with the reference id before the query
                    // runs.
                    query = "insert into "+dbname+"."+queryParts[0]+"("+queryParts[2]+") select "+columnlist+" from "+queryParts[4]+"."+queryParts[0]+" "+queryParts[3].replace("_ref_id", ""+refId); // No I18N
                    LOGGER.log(Level.INFO, "Query is : {0}",new Object[]{query});
                    stmt.executeUpdate(query);
                }              
            }
            else{
                // Checks are turned back on after the loop, on the same statement.
                stmt.executeUpdate("set foreign_key_checks=0");
                for (Map.Entry<String, String> entry : tableVsQuery.entrySet()) {
                    String query = entry.getValue();
                    // _user_id is replaced before _sq_id, and the two names do not overlap.
                    query = query.replace("_user_id", ""+sqid);
                    query = query.replace("_sq_id", ""+rId);
                    query = query.replace("_ref_id", ""+refId);
                    query = query.replace("_new_dbname", dbname);
                    LOGGER.log(Level.INFO, "Query is : {0}",new Object[]{query});
					stmt.executeUpdate(query);
                }
                stmt.executeUpdate("set foreign_key_checks=1");
            }
                // One commit covers every table of this dataspace.
                connection.commit();
                connection.setAutoCommit(true);
            }
            finally{
                com.adventnet.sas.util.DBUtil.safeClose(null, stmt, connection);
                //Restore the caller's thread local
                if(Objects.nonNull(incommThreadLocal)) {
                    SASThreadLocal.setThreadLocal(incommThreadLocal);
                }
            }
        }
    }

    /**
     * Writes PostgreSQL CREATE TABLE and CREATE INDEX statements for the log-statements table, a
     * ScharTracker table and every non-template module table, then copies the file to refMaster.
     * Throws unless DSAdapter is sasmds or sasmig.
     */
    private static void createMetaSQLForReferenceDB(String refMaster) throws Exception {
    	String file_path = Configuration.getString("app.home");
        String createTableFile = file_path+"/createtablequery.txt";
        String createFilePath = createNewFile(createTableFile);
        SASPGSQLGenerator pgsqlGenerator = null;
        String saslogtn = "SASLogStatements";
        // Only these two adapters give a PostgreSQL generator.
        if("sasmds".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){
            pgsqlGenerator = (SASPGSQLGenerator)(SASDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator());
        }
        else if("sasmig".equals(PersistenceInitializer.getConfigurationValue("DSAdapter"))){
            pgsqlGenerator = (SASPGSQLGenerator)(SASMigDataSourceAdapter.getPostgresDBAdapter().getSQLGenerator());
        }
        else{
            throw new Exception("DSAdapter should be sasmds or sasmig to perform Dataspace creation in MDS setup");
        }

    	// The log-statements table is written first and skipped in the loop below.
    	TableDefinition def = MetaDataUtil.getTableDefinitionByName(saslogtn);
        WriteInFile(createTableFile, getCreateTableSQL(pgsqlGenerator, def));
        WriteInFile(createTableFile,"create table IF NOT EXISTS ScharTracker(TABLENAME varchar(50),COLUMNNAME varchar(50));");

        List tableModules = SASUtil.getModuleNames(false);
        tableModules.add(0, "MetaPersistence");
        tableModules.add(2, "SQGen");
        Iterator moduleIterator = tableModules.iterator();    
        while(moduleIterator.hasNext()){//Write the create queries for each module's tables
            String moduleName = (String) moduleIterator.next(); 
            DataDictionary datadic = MetaDataUtil.getDataDictionary(moduleName);
            if(datadic == null){
                continue;
            }
            List<TableDefinition> tableNames = datadic.getTableDefinitions();

            Iterator tableIterator = tableNames.iterator();
            while(tableIterator.hasNext()){
                TableDefinition tableDef = (TableDefinition)tableIterator.next();
                String TABLE_NAME = tableDef.getTableName();            
                // Templates and the log-statements table are left out here.
                if(tableDef.isTemplate() || TABLE_NAME.equalsIgnoreCase(saslogtn)) {
                    continue;
                }
                WriteInFile(createTableFile, getCreateTableSQL(pgsqlGenerator, tableDef));
            }
        }
        AccountSizingUtil.copyFileToRemote(createFilePath, refMaster, "createtablequery.txt");
    }

    /**
     * Posts method=createReferenceDB with the cluster IP to an endpoint on the local HTTP port and
     * logs the response body and code. HttpURLConnection.getInputStream throws for error status
     * codes, so a failed request reaches the caller as an exception.
     */
    public static void createReferenceDatabaseWithDD(String destClusterIP) throws Exception {        
        BufferedWriter writer = null;
        OutputStream os = null;
        InputStream st = null;
        try{
            int port = PortConfigurator.getPort("sas.http.port");
            // The port comes from PortConfigurator's sas.http.port.
            URL aURL = new URL("http://localhost:"+port+"/login/enableAutoAccountCreation");
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();

            conn.setDoOutput( true );

            os = conn.getOutputStream();
            writer = new BufferedWriter(
                      new OutputStreamWriter(os, "UTF-8"));
            writer.write("method=createReferenceDB&clusterIP="+destClusterIP); // No I18N
            writer.flush();
            writer.close();
            os.close();
            
            st = conn.getInputStream();
            // The body is read before the response code is logged.
            LOGGER.log(Level.INFO, "Response from ROOT war for createReferenceDB : "+new String(IOUtil.getAsBytes(st)));
            int resCode = conn.getResponseCode();
            LOGGER.log(Level.INFO, "Auto Account Creation response code : "+resCode);
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        finally{
            if(writer != null) {
                writer.close();
            }
            if(os != null) {
                os.close();
            }
            if(st != null) {
                st.close();
            }
        }        
    }
    
    /**
     * Same as the two-argument form with no size supplied, so the size is read from the database.
     */
    public static void updateAvgDataSize(Long clusterId) throws Exception {
        updateAvgDataSize(clusterId, null);
    }

    /**
     * Without a size, reads column 2 of GetTypeAndUsedData. The size times 1024 is written with
     * UpdateAvgDataSize in its own transaction; for example 2048 becomes 2097152.
     */
    public static void updateAvgDataSize(Long clusterId, Long usedDBDirSize) throws Exception { //Cluster Level
        if(Objects.isNull(usedDBDirSize)) { 
            usedDBDirSize =  Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetTypeAndUsedData", clusterId), 2));
        }
        // The multiplication happens before the query text is built, so the query receives the
        // scaled figure.
        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAvgDataSize", clusterId,(usedDBDirSize*1024));
        updateDB(sql, true);
    }

    /**
     * Writes DEFAULT_DATASIZEPERUSER as the cluster's per-dataspace size, in its own transaction.
     */
    public static void setDefaultAvgDataSize(Long clusterId) throws Exception{ // Cluster Level
        String query = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAvgDataSizePerUser", clusterId, DEFAULT_DATASIZEPERUSER);
        updateDB(query, true);
    } 
    
    /**
     * Loads the ROOT dictionary before any sync check.
     */
    public static void createReferenceDatabase(String destClusterIP) throws Exception{
    	createReferenceDatabase(destClusterIP, true);
    }


    
    /**
     * Creates the reference schema on a cluster by running the provisioning createReferenceDB
     * action on the reference master. It then records the schema as a CustomerDatabase row owned
     * by a new customer and raises the cluster's database count. It skips when runner.sh lacks the
     * action, when there is no reference schema, or when one already exists there. Copying MySQL
     * to PostgreSQL requires the dictionary to be in sync and copies PostgreSQL DDL first. Every
     * failure is audited and rethrown.
     */
    public static void createReferenceDatabase(String destClusterIP, boolean loadRootModule) throws Exception {
        try {
            // checkForProvCompatibility greps runner.sh for the action name; outside production it
            // returns true.
            if (checkForProvCompatibility("createReferenceDB")) {
                APIFactory.getAuditLocal().audit("Reference schema creation started for " + destClusterIP, destClusterIP, "Reference schema creation started");
                List referenceDetail = SASUtil.getReferenceDBDetails();
                if (referenceDetail.isEmpty()) {
                    APIFactory.getAuditLocal().audit("There is no reference schema in this service. Unable to create ref. schema in " + destClusterIP, destClusterIP, "Reference schema unavailable.");
                    return;
                }
                String refMaster = (String) referenceDetail.get(0);
                String refSchemaName = (String) referenceDetail.get(1);
                Long dbClusterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIP));
                // An existing schema ends the call quietly, with only the start audit written.
                boolean isRefSchemaExists = DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists", dbClusterId, refSchemaName));
                if (isRefSchemaExists) {
                    return;
                }
                // Each side is MYSQL when isMysqlCluster says so, otherwise POSTGRES.
                String refType = (SASUtil.isMysqlCluster(refMaster)) ? "MYSQL" : "POSTGRES";
                String destType = (SASUtil.isMysqlCluster(destClusterIP)) ? "MYSQL" : "POSTGRES";
                // Only the MySQL-to-PostgreSQL case checks sync and ships DDL; other pairs go
                // straight to the command.
                if ("MYSQL".equals(refType) && "POSTGRES".equals(destType)) {
                    if (!isReferenceDBAndDataDictionaryInSync(loadRootModule)) {
                        APIFactory.getAuditLocal().audit("ReferenceDB and data-dictionary not in sync at " + refMaster, refMaster, "Reference schema creation failed.");
                        throw new Exception("RefDB and data-dictionary not in sync");
                    }
                    createMetaSQLForReferenceDB(refMaster);
                }
                // Only the text up to the quoted password goes through Configuration.convert; the
                // two type names are appended after it.
                String createRefDBCmd = com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD createReferenceDB " + refMaster + " " + refSchemaName + " " + destClusterIP + " " + GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"))) + " " + refType + " " + destType;
                SASSshUtil.execute(refMaster, createRefDBCmd, 0);
                Transaction t = null;
                TransactionManager tm = SASPersistenceUtil.getTransactionManager();
                try {
                    // The row and the count update share one new transaction with the caller's
                    // suspended.
                    t = tm.suspend();
                    tm.begin();
                    Long clusId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIP));
                    DataObject dataObject = DataAccess.constructDataObject();
                    // A fresh customer owns the reference schema row, marked as a dedicated
                    // database.
                    Long custId = AccountUtil.createCustomer();
                    Row cdatabase = new Row("CustomerDatabase");
                    cdatabase.set("CUSTOMERID", custId);
                    cdatabase.set("DBMASTERID", clusId);
                    cdatabase.set("SCHEMANAME", refSchemaName);
                    cdatabase.set("DEDICATEDDATABASE",1);
                    dataObject.addRow(cdatabase);
                    SASPersistenceUtil.getPersistence().add(dataObject);
                    LOGGER.log(Level.INFO, "Incrementing the total dbs by 1 for " + clusId + " id from ref db creation.");
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountUtil.IncrementTotalDatabase", clusId));
                    tm.commit();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Problem while adding new reference schema entry to the CustomerDatabase.", ex);
                    tm.rollback();
                    throw ex;
                } finally {
                    if (t != null)
                        tm.resume(t);
                }
                APIFactory.getAuditLocal().audit("Reference schema creation completed for " + destClusterIP, destClusterIP, "Reference schema creation completed");
            } else {
                LOGGER.log(Level.INFO, "Provisioning build is not compatible with the saslite, hence not creating reference schema in other clusters. Kindly update saslite compatible sas provisioning build.");
                APIFactory.getAuditLocal().audit("Provisioning build is not compatible with the saslite, hence not creating reference schema in other clusters. Kindly update saslite compatible sas provisioning build.");
            }
        } catch (Exception e) {
            APIFactory.getAuditLocal().audit("Problem while creating reference schema in " + destClusterIP, destClusterIP, "Reference schema creation failed.");
            LOGGER.log(Level.SEVERE, "Problem while creating reference schema in " + destClusterIP, e);
            throw e;
        }
    }
    
    /**
     * Runs the same remote grep test as enableUserSpecificTableCount for any method name. Outside
     * production it returns true without checking.
     */
    public static boolean checkForProvCompatibility(final String methodName) throws Exception{
    	boolean isCompatible = true;
    	if (Configuration.getBoolean("production")) {
        	String masterIp = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
        	String checkCompatibilityOfRunnerDotSh = "test \"x`grep "+methodName+" /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
        	String command = SASSshUtil.execute(masterIp, checkCompatibilityOfRunnerDotSh);
        	if(!command.trim().equals("0")){
        		isCompatible = false;
        	}
        }
        return isCompatible;
    }
    
    /**
     * Runs the SAR stats tasks and then the dataspace monitoring tasks synchronously for every
     * matching job id. A null accId runs every job; otherwise a MAPPINGID criterion limits them. A
     * failing task stops the rest.
     */
    public static void executeSarAndDSMTasks(String accId) throws Exception {
        String mappingId = "";
        if(accId != null) {
            // accId is spliced into the criteria text as given.
            mappingId = "and MAPPINGID = "+accId;
        }
        List<Long> list1 = DBUtil.getResultsAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetSarStatsJobIds", mappingId), 1);
        for (Long jid1 : list1) {
            LOGGER.log(Level.INFO, "Invoking MysqlSarStatsTask for job id : " + jid1);
            MysqlSarStatsTask mst = new MysqlSarStatsTask();
            mst.run(jid1);
        }
        List<Long> list2 = DBUtil.getResultsAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataspaceMonitoringJobIds", mappingId), 1);
        for (Long jid2 : list2) {
            LOGGER.log(Level.INFO, "Invoking DataspaceMonitoringTask for job id : " + jid2);
            DataspaceMonitoringTask dmt = new DataspaceMonitoringTask();
            dmt.run(jid2);
        }
    }
    
    /**
     * Mails the stats-based and capped dataspace figures for a cluster, with the cluster IP looked
     * up by id; failures are logged, not thrown.
     */
    private static void sendDSRestrictionMail(long recommendedDS, long calculatedDSFromCapedDSPerSchema, long dsPerSchemaFromStats, long capMaxDSPerSchema, long capMaxDS, long cid) 
    {
        try { 
            String toMailId = "dataspace-alerts@alerts.example";
            String fromMailId = Configuration.getString("zoho-from-mail-id",com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
            String serviceName = com.adventnet.sas.provisioning.Configuration.get("service_name");
            String subject = serviceName+" @ "+CorporateAccountMonitoring.timezone+" : Max Dataspace restricted";
            String clusterIp = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetClusterIP", cid), 1);
            String message = "<BR> Service name : "+serviceName+"<BR> Cluster IP : "+ clusterIp + "<BR> Max DS per schema calculated based on stats : "+dsPerSchemaFromStats+"<BR> DS per schema capped by app. team : "+capMaxDSPerSchema+"<BR> Max. Dataspace capped by app. teams : "+capMaxDS+"<BR> Max. Dataspace calcuated based on stats : "+recommendedDS+"<BR> Dataspace restricted based on caped DS per schema : "+calculatedDSFromCapedDSPerSchema;
            AuditMonitorTask.sendMail(message, subject, toMailId, fromMailId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Failed to send mail for Max. Dataspace restricted based on capped max. dataspace per schema : ",e);    
        }
    }
    
    /**
     * Looks up the cluster for the master IP and runs its SAR and monitoring tasks. Errors are
     * logged and audited, never thrown, and an audit failure is logged too.
     */
    public static void refreshClusterStats(String masterIp) {
        try {
            String accId = null;
            accId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterIdFromMasterIp", masterIp), 1);
            // No matching cluster means nothing runs.
            if(accId != null){
                executeSarAndDSMTasks(accId);
            }
        } catch (Exception e) {
            String msg = "Failed to execute SAR and DSM tasks (masterIp:"+masterIp+") Error:"+e.getMessage();
            LOGGER.log(Level.SEVERE, msg, e);
            try {
        	APIFactory.getAuditLocal().audit(msg, masterIp, "SAR and DSM Task Execution Failue");
            } catch(Exception ex) { LOGGER.log(Level.SEVERE,"Exception occurred while auditing failure on executing SAR and DSM tasks "+e.getMessage(), e); }
        }
    }

    /**
     * Replaces a node's DISKSIZE and FREEDISK with diskSize[0] and diskSize[1] and returns the
     * previous pair, in the same order. The update joins the caller's transaction.
     */
    public static int[] updateDiskSize(long nodeId, int[] diskSize) throws Exception
    {
        Row row = new Row("GridNodes");
        row.set("NODEID", nodeId);
        DataObject dObj = DataAccess.get("GridNodes", row);

        row= dObj.getFirstRow("GridNodes");
        // The columns are cast to int, so both must hold Integer values.
        int oldDiskSize = (int)row.get("DISKSIZE");
        int oldFreeDisk = (int)row.get("FREEDISK");
        row.set("DISKSIZE", new Integer(diskSize[0]));
        row.set("FREEDISK", new Integer(diskSize[1]));
        dObj.updateRow(row);
        SASPersistenceUtil.getPersistence().update(dObj); 
        return new int[]{oldDiskSize, oldFreeDisk};
    }

    /**
     * When the pip time is requested, one SSH command prints disk size and free space (df fields 2
     * and 4 for the home mount) and the pip file's epoch seconds. The three numbers are parsed in
     * that order, with a 5000 ms timeout. Otherwise PCDetails supplies the two disk values only.
     */
    public static Number[] getDiskSizeAndPipModifiedTime(String ipAddress, String acc, String pass, boolean isPipModifiedTimeReq) throws Exception {
        if(isPipModifiedTimeReq) {
            // The df output and the date output are separated by whitespace, which split turns
            // into three tokens.
            String diskSizeAndPipModifiedTimeCmd = "df -am | grep home | tr -s '\\t' ' ' | cut -d ' ' -f 2,4; date -r ~/fos/pip.txt +%s";
            String result = SASSshUtil.execute(ipAddress, acc, pass, diskSizeAndPipModifiedTimeCmd, 5000);
            String[] resultArr = result.split("\\s+");
            return new Number[] {Integer.parseInt(resultArr[0]), Integer.parseInt(resultArr[1]), Long.parseLong(resultArr[2])};
        }
        else {
            // Without the pip time the result holds two numbers, not three.
            int diskSize[] = PCDetails.getDiskSizeDetails(ipAddress, acc, pass);
            return new Number[] {diskSize[0], diskSize[1]};
        }
    }

    /**
     * Sets a grid property, either in a fresh transaction with the caller's suspended and resumed
     * afterwards, or directly in the caller's context. In the fresh case a failure rolls back and
     * is rethrown wrapped.
     */
    public static void updateGridConfiguration(String propName, String propVal, boolean isNewTransaction) throws Exception  {

        // A true flag makes the property commit even if the caller's transaction later rolls back.
        if(isNewTransaction)
        {
            TransactionManager tm = DataAccess.getTransactionManager();
            Transaction t=null;
            try
            {
                t=tm.suspend();
                tm.begin();
                com.adventnet.sas.provisioning.Configuration.set(propName,propVal);
                tm.commit();
            }
            catch (Exception ex)
            {
                tm.rollback();
                throw new Exception(ex);
            }
            finally
            {
                if (t!=null) {
                    tm.resume(t);
                }
            }
        } 
        else
        {
            com.adventnet.sas.provisioning.Configuration.set(propName,propVal);
        }
    }
    
    /**
     * Runs one SQL update in the same pattern as updateGridConfiguration: in a new transaction it
     * commits on its own; otherwise it joins the caller's.
     */
    public static void updateDB(String sql, boolean isNewTransaction) throws Exception  {

        if(isNewTransaction)
        {
            TransactionManager tm = DataAccess.getTransactionManager();
            Transaction t=null;
            try
            {
                t=tm.suspend();
                tm.begin();
                DBUtil.executeUpdate(sql);
                tm.commit();
            }
            catch (Exception ex)
            {
                tm.rollback();
                throw new Exception(ex);
            }
            finally
            {
                if (t!=null) {
                    tm.resume(t);
                }
            }
        } 
        else
        {
            DBUtil.executeUpdate(sql);
        }
    }

    /**
     * True only when app.context is exactly "/grid".
     */
    public static boolean isGridContext() throws Exception {
        return "/grid".equals(Configuration.getString("app.context"));
    }

    /**
     * Returns MemTotal in kB and the pip file's modification time in epoch seconds, parsed from
     * whitespace-separated output.
     */
    public static Long[] getRAMSizeAndPipModifiedTime(String ipAddress) throws Exception {
        String cmd = "awk '/^MemTotal/ {print $2}' /proc/meminfo ; date -r ~/fos/pip.txt +%s";
        String result = SASSshUtil.execute(ipAddress, cmd);
        String[] resultArr = result.split("\\s+");
        return new Long[] {Long.parseLong(resultArr[0]), Long.parseLong(resultArr[1])};
    }
    
    /**
     * Adds one dataspace.
     */
    public static void incrUsedDsInUsageStatsIfExists(long cid) throws Exception {
        incrUsedDsInUsageStatsIfExists(cid, 1);
    }
    
    /**
     * Adds dataspaceCount to the used dataspaces in the usage stats, only when the cluster already
     * has growth rows.
     */
    public static void incrUsedDsInUsageStatsIfExists(long cid, int dataspaceCount) throws Exception {
        if(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataspaceGrowth",cid))) {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.IncrUsedDataspaceUsageStats",dataspaceCount,cid));
        }
    }	
    /**
     * Category names from GetType, one per row.
     */
    public static List<String> getClusterCategoryType() throws Exception {
        return DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetType"), 1);
    }
    
    /**
     * Reads the decrypted root password under the main database thread-local and then restores the
     * caller's value.
     */
    private static String getDBRootPassword() throws Exception{
        String mysqlRootPassword = null;
        Object incommingThreadLocal = null;
        try{
            incommingThreadLocal = SASThreadLocal.setToMainDatabase();
            mysqlRootPassword = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
        }
        finally
        {
            if(Objects.nonNull(incommingThreadLocal))
            {
                SASThreadLocal.setThreadLocal(incommingThreadLocal);
            }
        }
        return mysqlRootPassword;
    }
    /**
     * Non-production creation. It builds the templates, then in each loop creates a db<N>odb
     * schema with its metadata and a CustomerDatabase row for a new customer. It seeds the schema
     * with the jbossId rows, removes the jbossId and reference SQGeneration rows, and loads up to
     * dsPerSchema dataspaces with new sequence ids. Each pass adds UserDomains rows and schedules
     * the app jobs. At the end it updates the cluster's total and clears the status. Errors are
     * audited and not rethrown; a missing reference sets "No Reference DB".
     */
    private static void createDataspaceLocally(String clusterIp, String noOfDataspace, String dataspacePerSchema) throws Exception{
        List refDetail=null;
        try{
            refDetail = SASUtil.getReferenceDBDetails();
            String refSchemaName = (String)refDetail.get(1);
            Transaction t=null;
            TransactionManager tm=SASPersistenceUtil.getTransactionManager();
            int dsPerSchema = Integer.parseInt(dataspacePerSchema);
            int accountsToBeAdded = Integer.parseInt(noOfDataspace);
            Long count = 0L;
            String sql=QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp", clusterIp);
            Long dbMasterID = DBUtil.getResultSetAsLong(sql);
            // Non-JDBC mode outside production still fills both maps, which the loop below
            // replays.
            createAndTransfer(clusterIp, refSchemaName, clusterIp , false,false);
            // Each pass creates one new schema; the last one may hold fewer dataspaces.
            while(accountsToBeAdded > 0){
                Long dbcount = DBUtil.getResultSetAsLong("select DBCOUNT from OffLineDBCount");
                dbcount++;
                String schemaName = "db"+dbcount+"odb";
                DBUtil.executeUpdate("update OffLineDBCount set DBCOUNT=DBCOUNT+1");
                // A new customer per schema owns its CustomerDatabase row and UserDomains rows.
                Long customerId = SASUtil.createCustomer();

                try
                {
                    t=tm.suspend();
                    tm.begin();
                    createAndAddMetaData(customerId, dbMasterID, schemaName);
                    tm.commit();
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE,"Exception occured ",ex);
                    tm.rollback();
                    throw ex;
                }
                finally
                {
                    if (t!=null)
                    {
                        tm.resume(t);
                    }
                }
                // This first read is replaced inside the loop before it is used.
                Long sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
                Long jbossId = DBUtil.getResultSetAsLong("select ID from SQGeneration");
                Long refID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.SASAccountsIdForDataspace", "REFERENCE"));

                // The schema is seeded with jbossId as both ids, system tables first.
                loadAccountData(systableVsQuery, jbossId, jbossId, schemaName, dbMasterID);
                loadAccountData(gentableVsQuery, jbossId, jbossId, schemaName, dbMasterID);

                // Both SQGeneration rows copied in by the seeding and reference templates are
                // removed before dataspace rows go in.
                DBUtil.executeUpdate("delete from "+schemaName+".SQGeneration where ID ="+jbossId);
                DBUtil.executeUpdate("delete from "+schemaName+".SQGeneration where ID ="+refID);

                List<Long> sqidList = new ArrayList<>();
                // The last schema gets only what is left: 25 at 10 per schema gives 10, 10, 5.
                if(accountsToBeAdded < dsPerSchema){
                     dsPerSchema = accountsToBeAdded;
                }
                accountsToBeAdded -= dsPerSchema;
                for(int i=0;i<dsPerSchema;i++){
                     // Each id is the stored sequence value plus 1; the update query below runs
                     // after the rows are loaded.
                     sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
                     sqid = sqid+1;
                     loadAccountData(gentableVsQuery, sqid, refID, schemaName, dbMasterID);
                     DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
                     sqidList.add(sqid);
                     count++;
                }
                // UserDomains rows belong in the main database, so the thread-local moves there;
                // it is not restored afterwards.
                SASThreadLocal.setToMainDatabase();
                for(int i=0; i<sqidList.size(); i++) {
                    DataObject accountDetails = DataAccess.constructDataObject();
                    Row userDomain = new Row("UserDomains");
                    userDomain.set("ID", sqidList.get(i));
                    userDomain.set("CUSTOMERID", customerId);
                    accountDetails.addRow(userDomain);
                    DataAccess.add(accountDetails);                
                }
                // Parses the default app XML if needed and schedules the new customer's jobs.
                SGSchedulePopulator.checkAndParseDefaultAppXMLForAccCreation();
                SGSchedulePopulator.populateAppSchemaJobs(customerId);
            }
            // count is the total created across all passes.
            SASUtil.updateTotalDataspace(dbMasterID,count); 
            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "Account Creation");
        } catch(Exception e) {
            // The branch depends on whether reference details were read before the failure: with
            // them, the error is audited and the status cleared; without them, the status becomes
            // "No Reference DB".
            String auditMsg = "Error while creating dataspace. Exception: "+e;
            if(refDetail != null && !refDetail.isEmpty()){
                LOGGER.log(Level.INFO, "Error: while creating dataspace", e);
                APIFactory.getAuditLocal().audit(auditMsg, clusterIp, "Dataspace Creation");
                com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "Account Creation");
            }else{
                com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "No Reference DB", "Account Creation");
                auditMsg = "Reference DB not available.";
                APIFactory.getAuditLocal().audit(auditMsg, clusterIp, "Dataspace Creation");
                LOGGER.log(Level.INFO, "Error: while creating dataspace", e);
            }
        }
     }

    /**
     * Reflects the flag set by createDataspaceViaJdbc.
     */
    public static boolean isDataspaceCreationRunning() {
        return isDataspaceCreationRunning;
    }

    /**
     * Seeds a user schema with the jbossId rows from the current templates, system tables first,
     * then deletes that SQGeneration row. The template maps must already be built.
     */
    public static void loadJbossDBAccData(String userSchemaName, String destClusterIp) throws Exception {
        Long dbMasterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIp));
        Long jbossId = DBUtil.getResultSetAsLong("select ID from SQGeneration");
        loadAccountData(systableVsQuery, jbossId, jbossId, userSchemaName, dbMasterID);
        loadAccountData(gentableVsQuery, jbossId, jbossId, userSchemaName, dbMasterID);
        DBUtil.executeUpdate("delete from "+userSchemaName+".SQGeneration where ID ="+jbossId);
    }

    /**
     * Resolves the destination cluster id and runs the private flushAndLoad unless the destination
     * is the main cluster. Errors are logged and rethrown.
     */
    public static void flushAndLoad(String referenceSchemaName, String refSchemaClusterIp, Long mainRefCustomerID, String destClusterIp) throws Exception {
        try {
            Long destDBMasterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp", destClusterIp));
            String mainDBClusterIp = SASThreadLocal.getClusterIp();
            // the main cluster is not flushed and reloaded
            if (!destClusterIp.equals(mainDBClusterIp)) {
                // The private overload also refuses the main database cluster, so both checks must
                // pass.
                flushAndLoad(destClusterIp, destDBMasterID, referenceSchemaName, mainRefCustomerID);
                LOGGER.log(Level.INFO, "Flush and load completed successfully for the cluster : {0}", destClusterIp);
            } else {
                LOGGER.log(Level.INFO, "Flush and load is skipped for the cluster : {0} because it is Main Cluster", destClusterIp);
            }
        } catch (Exception e) {
            String msg = "Problem occurred during flush and load for cluster IP : "+destClusterIp+" with exception: "+e;
            LOGGER.log(Level.SEVERE, msg, e);
            throw e;
        }
    }

    /**
     * Records a creation failure with "Account Creation" as the previous status.
     */
    public static void auditAndUpdateDataspaceStatus(String noOfDataspace, String clusterIp, String msg) throws Exception {
        auditAndUpdateDataspaceCreationStatus(noOfDataspace, clusterIp, msg, "Account Creation");
    }
}
