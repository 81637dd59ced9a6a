package com.adventnet.sas.accounts;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.PCDetails;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;
import com.zoho.scheduler.SGSchedulePopulator;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountSizingUtil
{
    private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());
    private static HashMap<String, String> gentableVsQuery=null;
    private static HashMap<String, String> systableVsQuery=null;
    
    private static boolean isDataspaceCreationRunning = false;
    
    /**
     * Order matters here. The compatibility gate comes first, then the reference lookup, then an
     * existence check. Only after that does the remote schema get built and registered. Re-running
     * for a cluster that already has the schema registered returns quietly, without a completion
     * audit.
     */
    public static void createReferenceDatabase(String destClusterIP, boolean loadRootModule) throws Exception {
        try {
            if (checkForProvCompatibility("createReferenceDB")) {
                APIFactory.getAuditLocal().audit("Reference schema creation started for " + destClusterIP, destClusterIP, "Reference schema creation started");
                List referenceDetail = SASUtil.getReferenceDBDetails();
                // With no reference schema the call is audited and returns normally. Callers
                // cannot tell this case from success by the absence of an exception.
                if (referenceDetail.isEmpty()) {
                    APIFactory.getAuditLocal().audit("There is no reference schema in this service. Unable to create ref. schema in " + destClusterIP, destClusterIP, "Reference schema unavailable.");
                    return;
                }
                String refMaster = (String) referenceDetail.get(0);
                String refSchemaName = (String) referenceDetail.get(1);
                Long dbClusterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIP));
                // This is keyed on cluster id plus schema name, so a cluster holding a reference
                // schema under another name will still get a new one.
                boolean isRefSchemaExists = DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists", dbClusterId, refSchemaName));
                if (isRefSchemaExists) {
                    return;
                }
                String refType = (SASUtil.isMysqlCluster(refMaster)) ? "MYSQL" : "POSTGRES";
                String destType = (SASUtil.isMysqlCluster(destClusterIP)) ? "MYSQL" : "POSTGRES";
                // Only a MySQL reference going to a Postgres cluster needs the dictionary check
                // and meta SQL. Every other pairing goes straight to the remote command.
                if ("MYSQL".equals(refType) && "POSTGRES".equals(destType)) {
                    if (!isReferenceDBAndDataDictionaryInSync(loadRootModule)) {
                        APIFactory.getAuditLocal().audit("ReferenceDB and data-dictionary not in sync at " + refMaster, refMaster, "Reference schema creation failed.");
                        throw new Exception("RefDB and data-dictionary not in sync");
                    }
                    createMetaSQLForReferenceDB(refMaster);
                }
                // The root password is single-quoted so the remote shell passes it as one
                // argument.
                String createRefDBCmd = com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD createReferenceDB " + refMaster + " " + refSchemaName + " " + destClusterIP + " " + GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"))) + " " + refType + " " + destType;
                SASSshUtil.execute(refMaster, createRefDBCmd, 0);
                Transaction t = null;
                TransactionManager tm = SASPersistenceUtil.getTransactionManager();
                // The caller's transaction is suspended so the registration commits on its own.
                // When there is no active transaction, suspend yields null and nothing is resumed.
                try {
                    t = tm.suspend();
                    tm.begin();
                    Long clusId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIP));
                    DataObject dataObject = DataAccess.constructDataObject();
                    Long custId = AccountUtil.createCustomer();
                    Row cdatabase = new Row("CustomerDatabase");
                    cdatabase.set("CUSTOMERID", custId);
                    cdatabase.set("DBMASTERID", clusId);
                    cdatabase.set("SCHEMANAME", refSchemaName);
                    cdatabase.set("DEDICATEDDATABASE",1);
                    dataObject.addRow(cdatabase);
                    SASPersistenceUtil.getPersistence().add(dataObject);
                    LOGGER.log(Level.INFO, "Incrementing the total dbs by 1 for " + clusId + " id from ref db creation.");
                    // The row insert and the cluster database counter share one transaction, so
                    // both commit or neither does.
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountUtil.IncrementTotalDatabase", clusId));
                    tm.commit();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Problem while adding new reference schema entry to the CustomerDatabase.", ex);
                    // Rollback covers only these rows. The schema already created by the remote
                    // command stays in place.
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
            // Every failure is audited and rethrown, including the sync check and the
            // registration.
            APIFactory.getAuditLocal().audit("Problem while creating reference schema in " + destClusterIP, destClusterIP, "Reference schema creation failed.");
            LOGGER.log(Level.SEVERE, "Problem while creating reference schema in " + destClusterIP, e);
            throw e;
        }
    }
    
    /**
     * Outside production this always returns true without contacting any host.
     */
    public static boolean checkForProvCompatibility(final String methodName) throws Exception{
    	boolean isCompatible = true;
    	if (Configuration.getBoolean("production")) {
        	String masterIp = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
        	// The script prints 0 only when grep finds the method name in runner.sh. The "x"
        	// prefix keeps the test valid when grep prints nothing. The method name goes into the
        	// command unquoted, so it must be a single word with no shell characters.
        	String checkCompatibilityOfRunnerDotSh = "test \"x`grep "+methodName+" /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
        	String command = SASSshUtil.execute(masterIp, checkCompatibilityOfRunnerDotSh);
        	// Any output other than "0", including empty output, counts as incompatible.
        	if(!command.trim().equals("0")){
        		isCompatible = false;
        	}
        }
        return isCompatible;
    }
    
    /**
     * A null id leaves the filter empty, so the jobs of every mapping run. Otherwise the id is
     * pasted into the SQL as a numeric literal. Tasks run one after another on this thread, SAR
     * jobs before dataspace monitoring. An exception stops all remaining jobs.
     */
    public static void executeSarAndDSMTasks(String accId) throws Exception {
        String mappingId = "";
        if(accId != null) {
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
    
    private static void sendDSRestrictionMail(long recommendedDS, long calculatedDSFromCapedDSPerSchema, long dsPerSchemaFromStats, long capMaxDSPerSchema, long capMaxDS, long cid) 
    {
        // Mail failures are logged only, so the caller is never interrupted.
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
     * Errors are logged and audited, never thrown. A failing audit is logged too.
     */
    public static void refreshClusterStats(String masterIp) {
        try {
            String accId = null;
            accId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterIdFromMasterIp", masterIp), 1);
            // This check matters: a null id would make executeSarAndDSMTasks run jobs for every
            // mapping, not none.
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
     * Index 0 is disk size and index 1 is free disk. The previous values come back in the same
     * order so a caller can restore them. The node row must exist.
     */
    public static int[] updateDiskSize(long nodeId, int[] diskSize) throws Exception
    {
        Row row = new Row("GridNodes");
        row.set("NODEID", nodeId);
        DataObject dObj = DataAccess.get("GridNodes", row);

        row= dObj.getFirstRow("GridNodes");
        int oldDiskSize = (int)row.get("DISKSIZE");
        int oldFreeDisk = (int)row.get("FREEDISK");
        row.set("DISKSIZE", new Integer(diskSize[0]));
        row.set("FREEDISK", new Integer(diskSize[1]));
        dObj.updateRow(row);
        SASPersistenceUtil.getPersistence().update(dObj); 
        return new int[]{oldDiskSize, oldFreeDisk};
    }

    public static Number[] getDiskSizeAndPipModifiedTime(String ipAddress, String acc, String pass, boolean isPipModifiedTimeReq) throws Exception {
        if(isPipModifiedTimeReq) {
            // On the mount lines containing "home", fields 2 and 4 of df -am are size and
            // available space in megabytes. The date prints pip.txt's modification time in epoch
            // seconds. Parsing assumes exactly one mount line matches, giving three tokens.
            String diskSizeAndPipModifiedTimeCmd = "df -am | grep home | tr -s '\\t' ' ' | cut -d ' ' -f 2,4; date -r ~/fos/pip.txt +%s";
            String result = SASSshUtil.execute(ipAddress, acc, pass, diskSizeAndPipModifiedTimeCmd, 5000);
            String[] resultArr = result.split("\\s+");
            // The result has three elements here (Integer, Integer, Long) but only two in the
            // other branch. Callers must check the flag before reading index 2.
            return new Number[] {Integer.parseInt(resultArr[0]), Integer.parseInt(resultArr[1]), Long.parseLong(resultArr[2])};
        }
        else {
            int diskSize[] = PCDetails.getDiskSizeDetails(ipAddress, acc, pass);
            return new Number[] {diskSize[0], diskSize[1]};
        }
    }

    /**
     * With isNewTransaction the setting commits apart from the caller's work. On failure it is
     * rolled back and rethrown wrapped, with the original as its cause.
     */
    public static void updateGridConfiguration(String propName, String propVal, boolean isNewTransaction) throws Exception  {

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
     * Same transaction handling as updateGridConfiguration. The SQL is run as given.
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
     * True only when the context is exactly "/grid".
     */
    public static boolean isGridContext() throws Exception {
        return "/grid".equals(Configuration.getString("app.context"));
    }

    public static Long[] getRAMSizeAndPipModifiedTime(String ipAddress) throws Exception {
        // MemTotal is in kilobytes, e.g. "MemTotal: 16318480 kB" yields 16318480. The second value
        // is pip.txt's modification time in epoch seconds.
        String cmd = "awk '/^MemTotal/ {print $2}' /proc/meminfo ; date -r ~/fos/pip.txt +%s";
        String result = SASSshUtil.execute(ipAddress, cmd);
        String[] resultArr = result.split("\\s+");
        return new Long[] {Long.parseLong(resultArr[0]), Long.parseLong(resultArr[1])};
    }
    
    public static void incrUsedDsInUsageStatsIfExists(long cid) throws Exception {
        incrUsedDsInUsageStatsIfExists(cid, 1);
    }
    
    /**
     * This is a no-op when the cluster has no dataspace growth row.
     */
    public static void incrUsedDsInUsageStatsIfExists(long cid, int dataspaceCount) throws Exception {
        if(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDataspaceGrowth",cid))) {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.IncrUsedDataspaceUsageStats",dataspaceCount,cid));
        }
    }	
    public static List<String> getClusterCategoryType() throws Exception {
        List<String> type = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.GetType"), 1);
        return type;
    }
    
    /**
     * The thread is pointed at the main database to read the setting, then the previous binding is
     * restored. If there was none, the thread stays on the main database.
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
     * Failures are audited and the status is reset, but they are never thrown to the caller.
     */
    private static void createDataspaceLocally(String clusterIp, String noOfDataspace, String dataspacePerSchema) throws Exception{
        List refDetail=null;
        try{
            refDetail = SASUtil.getReferenceDBDetails();
            String refSchemaName = (String)refDetail.get(1);
            Transaction t=null;
            TransactionManager tm=SASPersistenceUtil.getTransactionManager();
            // Example: 10 dataspaces at 4 per schema give three schemas holding 4, 4 and 2.
            int dsPerSchema = Integer.parseInt(dataspacePerSchema);
            int accountsToBeAdded = Integer.parseInt(noOfDataspace);
            Long count = 0L;
            String sql=QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp", clusterIp);
            Long dbMasterID = DBUtil.getResultSetAsLong(sql);
            createAndTransfer(clusterIp, refSchemaName, clusterIp , false,false);
            while(accountsToBeAdded > 0){
                // The name uses the value read plus one, matching the counter after the update. A
                // DBCOUNT of 7 gives db8odb and leaves the counter at 8.
                Long dbcount = DBUtil.getResultSetAsLong("select DBCOUNT from OffLineDBCount");
                dbcount++;
                String schemaName = "db"+dbcount+"odb";
                DBUtil.executeUpdate("update OffLineDBCount set DBCOUNT=DBCOUNT+1");
                Long customerId = SASUtil.createCustomer();

                try
                {
                    // Each schema's metadata commits on its own, so schemas built before a later
                    // failure keep their records.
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
                Long sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
                Long jbossId = DBUtil.getResultSetAsLong("select ID from SQGeneration");
                Long refID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.SASAccountsIdForDataspace", "REFERENCE"));

                loadAccountData(systableVsQuery, jbossId, jbossId, schemaName, dbMasterID);
                loadAccountData(gentableVsQuery, jbossId, jbossId, schemaName, dbMasterID);

                DBUtil.executeUpdate("delete from "+schemaName+".SQGeneration where ID ="+jbossId);
                DBUtil.executeUpdate("delete from "+schemaName+".SQGeneration where ID ="+refID);

                List<Long> sqidList = new ArrayList<>();
                // The last schema takes only the remainder.
                if(accountsToBeAdded < dsPerSchema){
                     dsPerSchema = accountsToBeAdded;
                }
                accountsToBeAdded -= dsPerSchema;
                for(int i=0;i<dsPerSchema;i++){
                     // The sequence state is re-read on every pass and advanced only after the
                     // account's tables are loaded.
                     sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
                     sqid = sqid+1;
                     loadAccountData(gentableVsQuery, sqid, refID, schemaName, dbMasterID);
                     DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
                     sqidList.add(sqid);
                     count++;
                }
                // UserDomains lives in the main database. The thread is left bound there
                // afterwards.
                SASThreadLocal.setToMainDatabase();
                for(int i=0; i<sqidList.size(); i++) {
                    DataObject accountDetails = DataAccess.constructDataObject();
                    Row userDomain = new Row("UserDomains");
                    userDomain.set("ID", sqidList.get(i));
                    userDomain.set("CUSTOMERID", customerId);
                    accountDetails.addRow(userDomain);
                    DataAccess.add(accountDetails);                
                }
                SGSchedulePopulator.checkAndParseDefaultAppXMLForAccCreation();
                SGSchedulePopulator.populateAppSchemaJobs(customerId);
            }
            // The total is raised once, by every dataspace made in all passes.
            SASUtil.updateTotalDataspace(dbMasterID,count); 
            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "", "Account Creation");
        } catch(Exception e) {
            String auditMsg = "Error while creating dataspace. Exception: "+e;
            // A null or empty reference list means no reference DB. An empty list fails at get(1)
            // and ends up in the else branch.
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

    public static boolean isDataspaceCreationRunning() {
        return isDataspaceCreationRunning;
    }

    /**
     * System tables load before generated tables, both keyed on the SQGeneration id. That id's row
     * is then removed from the user schema's SQGeneration.
     */
    public static void loadJbossDBAccData(String userSchemaName, String destClusterIp) throws Exception {
        Long dbMasterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIp));
        Long jbossId = DBUtil.getResultSetAsLong("select ID from SQGeneration");
        loadAccountData(systableVsQuery, jbossId, jbossId, userSchemaName, dbMasterID);
        loadAccountData(gentableVsQuery, jbossId, jbossId, userSchemaName, dbMasterID);
        DBUtil.executeUpdate("delete from "+userSchemaName+".SQGeneration where ID ="+jbossId);
    }

    public static void flushAndLoad(String referenceSchemaName, String refSchemaClusterIp, Long mainRefCustomerID, String destClusterIp) throws Exception {
        try {
            Long destDBMasterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp", destClusterIp));
            String mainDBClusterIp = SASThreadLocal.getClusterIp();
            // the main cluster is not flushed and reloaded
            if (!destClusterIp.equals(mainDBClusterIp)) {
                flushAndLoad(destClusterIp, destDBMasterID, referenceSchemaName, mainRefCustomerID);
                LOGGER.log(Level.INFO, "Flush and load completed successfully for the cluster : {0}", destClusterIp);
            } else {
                LOGGER.log(Level.INFO, "Flush and load is skipped for the cluster : {0} because it is Main Cluster", destClusterIp);
            }
        } catch (Exception e) {
            String msg = "Problem occurred during flush and load for cluster IP : "+destClusterIp+" with exception: "+e;
            LOGGER.log(Level.SEVERE, msg, e);
            // Failures are logged and rethrown unchanged.
            throw e;
        }
    }

    public static void auditAndUpdateDataspaceStatus(String noOfDataspace, String clusterIp, String msg) throws Exception {
        // The audit category is always "Account Creation".
        auditAndUpdateDataspaceCreationStatus(noOfDataspace, clusterIp, msg, "Account Creation");
    }
}
