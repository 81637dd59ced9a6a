package com.zoho.sas.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.DataspaceCreation;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.SGSchedulePopulator;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class GridUtil {

    private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());

    private static void addOneTimeJob (Long jId, String className, String threapoolName) throws Exception {
        addOneTimeJob(jId, className, null, threapoolName);
    }

    private static void addOneTimeJob (Long jId, String className, String repetitionName, String threadPoolName) throws Exception {
        OneTimeJob otj = new OneTimeJob (jId.longValue(), className);
        otj.setTransactionTimeout(-1);
        if(Objects.nonNull(repetitionName)) {
            otj.setRetryRepetition(repetitionName);
        }
        otj.setTimeOfExecution(System.currentTimeMillis() + 1000);
        JobScheduler.getInstance(threadPoolName).submitOneTimeJob(otj);
    }

    private static String[] checkAndValidateThreadpool() throws Exception {
        String threadPoolVsrepetion = Configuration.getString("movedataspace.threadpool.repetition.name");
        if(Objects.isNull(threadPoolVsrepetion)) {
            throw new Exception("The property movedataspace.threadpool.repetition.name is not set in the configuration.properties, configure the property and retry NO_PROPERTY");
        }
        String[] poolAndRepetition = threadPoolVsrepetion.split(":");
        //movedataspace.threadpool.repetition.name property must be  [threadpool]:[periodic-repetion]
        if(poolAndRepetition.length != 2) {
            throw new Exception("The value configured for the property movedataspace.threadpool.repetition.name is incorrect. Value format is [threadpool]:[periodic-repetion] INCORRECT_FORMAT");
        }
        validateThreadpoolAndRepeitition(poolAndRepetition[0], poolAndRepetition[1]);
        return poolAndRepetition;
    }

    public static String moveDataspaceStatus(Map<String, String[]> paramVsValue ) throws Exception{
        String result = "";
        Object obj = null;
        try {
            obj = SASThreadLocal.setToMainDatabase();
            String accName = Objects.requireNonNull(paramVsValue.get("dataspaceName")[0], "dataspace name is mandatory");
            String destdb = Objects.requireNonNull(paramVsValue.get("destSchema")[0], "destination Schema is mandatory");
            accName = new String(BASE16_DECODE(accName));

            String schemaName = null;
            Object jbossdbTL  =null;
            long userDomainid;
            try {
                jbossdbTL = SASThreadLocal.setThreadLocalForDomain(accName);
                userDomainid = SASThreadLocal.getUserId();
                SASThreadLocal.getDBMasterId().longValue();
                schemaName = SASThreadLocal.getSchemaName();
            } finally {
                SASThreadLocal.setThreadLocal(jbossdbTL);
            }
            if(destdb.equals(schemaName)){
                result = "Dataspace " + accName + " migrated to " + destdb;
                return "MOVEDS_RESULT=" +  result;
            }
            Long toCustomerId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",destdb));

            DataObject dObj = AccountImportExport.getAccountImportExportDetails(userDomainid, toCustomerId);
            Row row = dObj.getFirstRow("AccImportExport");
            int status = (int) row.get("STATUS");
            String dumpIp = (String) row.get("DUMPIP");
            result = (String) row.get("MESSAGE");
            Long refZacId = (Long) row.get("REF_ZAC_ID");
            if(Objects.nonNull(refZacId) && status != 7){
                return "MOVEDS_RESULT=" + getMoveDataspaceLogMsg(userDomainid, dumpIp);
            }

            if(Objects.isNull(result) || result.isEmpty() || result.equalsIgnoreCase("null")){
                result =  (status < 2) ? "Dataspace movement is in progress, please wait!" : getMoveDataspaceLogMsg(userDomainid, dumpIp);
            }
            return "MOVEDS_RESULT=" + result;

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            result = "MOVEDS_RESULT=Problem occurred on fetching the status!"
                    + " Please retry." + " [Exception msg : " + e.getMessage() + "]";
        }
        finally {
            try {
                if(obj != null) {
                    SASThreadLocal.setThreadLocal(obj);
                }
            }
            catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return result;
    }

    public static String getMoveDataspaceLogMsg(long userDomainid, String ip) throws Exception{
        String path = "/home/sas/exportImport/" + userDomainid + "-log.txt";
        return SASSshUtil.execute(ip, "[ -e " + path + " ] && tail " + path + " || echo dataspace movement is in progress, pls wait");
    }
    public static String createSchema(String schemaType, String accName, String clusterIp)throws Exception{
        return createSchema(schemaType, accName, clusterIp, true, null);
    }

    public static String createSchema(String schemaType, String accName, String clusterIp ,boolean updateAccCreationStatus, String gridNumber)throws Exception{
        String noOfDataspace = "0";
        String dataspacePerSchema = "1";
        gridNumber = Objects.nonNull(gridNumber) ? gridNumber:DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GridNumberOfCustomerDatabase", accName),1);

        if(gridNumber == null){
            throw new Exception("GRIDNUMBER not available for the source schema which is mapped to the account name " + accName);
        }
        //creating a schema
        TransactionManager tm = DataAccess.getTransactionManager();
        Transaction oldTransaction = null, t = null;
        Long newDBcount = null;
        try {
            oldTransaction = tm.suspend();
            try {
                tm.setTransactionTimeout(28800);
                tm.begin();
                DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "accounts-per-schema")+" FOR UPDATE",1);
                t = tm.suspend();
                Long oldDBcount = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetOffLineDBCount"));
                AccountSizingUtil.createDataspace(noOfDataspace, dataspacePerSchema, clusterIp, gridNumber);
                newDBcount = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetOffLineDBCount"));
                if((oldDBcount + 1) == newDBcount){
                    tm.resume(t);
                    tm.commit();
                }
                else{
                    throw new Exception("Problem in creating a New Schema, kindly retry the operation !");
                }
            }
            catch (Exception e) {
                if (t != null && tm.getTransaction() == null) {
                    tm.resume(t);
                }
                tm.rollback();
                throw e;
            }
        }
        finally {
            if (oldTransaction != null) {
                tm.resume(oldTransaction);
            }
        }
        if(updateAccCreationStatus) {
            AccountImportExport.setMoveDsAccCreationStatus(true);
        }
        String destSchema = "db"+newDBcount+"odb";
        String schemaQuery = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MoveDataspaceDestDetails", clusterIp, destSchema);
        Long customerId = DBUtil.getResultSetAsLong(schemaQuery);
        if(schemaType.equals("Dedicated Schema")){
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.startup.StartupNotification.UpdateCustomerDatabase", true, customerId));
        }
        String msg = "Created "+schemaType+" "+destSchema+" on move dataspace";
        LOGGER.log(Level.INFO,msg);
        APIFactory.getAuditLocal().audit(msg, clusterIp, "Dataspace Creation on MoveDataspace");
        return destSchema;
    }
    private static boolean checkSlaveStatusResult(Map<String, String> result, String masterIP, String operationalStatus, String clusterIp) throws Exception{
        if(!result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_IO_Running.name) || !result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_SQL_Running.name) || !result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Master_Host.name) || !result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name)) {
            throw new Exception("Slave is down at cluster "+clusterIp+"! Please try again after few minutes");
        }
        String slaveIORunning = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_IO_Running.name);
        String slaveSQLRunning = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_SQL_Running.name);
        String masterHost = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Master_Host.name);
        String secondsBehindMaster = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name);

        LOGGER.log(Level.INFO,"Slave_IO_Running :{0} Slave_SQL_Running : {1} Master_Host :{2} Seconds_Behind_Master :{3}",new Object[]{slaveIORunning,slaveSQLRunning,masterHost,secondsBehindMaster});
        if(!masterHost.trim().equals(masterIP.trim())){
            throw new Exception("Master IP fetched from DB and Master_Host queried from show slave status differs !");
        }
        //Both replication threads must run, the lag must be known and the cluster must be operational.
        if(!slaveIORunning.contains("Yes") || !slaveSQLRunning.contains("Yes") || secondsBehindMaster.contains("NULL") || !operationalStatus.equals("1")) {
            throw new Exception("Slave is down at cluster "+clusterIp+"! Pls try again after few minutes");
        }

        return true;
    }
    public static boolean checkReplicationLag(final String dataspaceName, final List<String> replLagCheckedClusters) throws Exception{
        Object jbossdbTL = null;
        long dbMasterId;
        long userDomainId;
        try {
            jbossdbTL = SASThreadLocal.setThreadLocalForDomain(dataspaceName);
            dbMasterId = SASThreadLocal.getDBMasterId();
            userDomainId = SASThreadLocal.getUserId();
        } finally {
            SASThreadLocal.setThreadLocal(jbossdbTL);
        }
        String addressQuery = QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetAddressesForReplication", dbMasterId);
        List addressList = (List) DBUtil.getResultAsList(addressQuery, 5).get(0);
        String dbtype = (String) addressList.get(3);
        LOGGER.log(Level.INFO, "addressQuery datalist is {0}", addressList);
        boolean postgres_db = "POSTGRES".equalsIgnoreCase(dbtype);
        if (postgres_db) {
            //currently, replication lag check is done only for MySQL dbs.
            return false;
        }
        String schemaQuery = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestSchemaOfSpecificIdForMoveDataspace",userDomainId);
        String exportSchemaName = DBUtil.getResult(schemaQuery, 1);

        String clusterIP = (String) addressList.get(0);
        String masterIP = (String) addressList.get(1);
        String slaveIP = (String) addressList.get(2);
        String operationalStatus =  (String) addressList.get(4);
        String password = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");

        //check show slave status for slave
        try {
            Map<String, String> result = DBUtil.getReplicationStatus("MYSQL",slaveIP);
            if(checkSlaveStatusResult(result, masterIP, operationalStatus, clusterIP)) {
                //write a timestamp into a table on master, read it back from slave, then drop the table.
                String tempTableName = "TimeTableForMoveDS";
                long testTime = System.currentTimeMillis();
                String slaveIsLagging = "SLAVE_IS_LAGGING";
                String createTableQuery = "echo \"create table if not exists "+ tempTableName + " (currentTimeMillis char(20));\" | /home/sas/mysql/bin/mysql -uroot -p"+password+" "+exportSchemaName;
                String insertTableQuery = "echo \"insert into "+ tempTableName +" values ('"+ testTime +"');\" | /home/sas/mysql/bin/mysql -uroot -p"+password+" "+exportSchemaName;
                String selectTableQuery = "echo \"select currentTimeMillis from "+tempTableName+";\" | /home/sas/mysql/bin/mysql -N -uroot -p"+password+" "+exportSchemaName;
                String dropTableQuery = "echo \"drop table " + tempTableName+";\" | /home/sas/mysql/bin/mysql -N -uroot -p"+password+" "+exportSchemaName;
                try {
                    SASSshUtil.execute(clusterIP, createTableQuery);
                    SASSshUtil.execute(clusterIP, insertTableQuery);
                    Thread.sleep(5000);
                    try {
                        String testTimeFromTable = SASSshUtil.execute(slaveIP, selectTableQuery);
                        if(!String.valueOf(testTime).equals(testTimeFromTable)){
                            throw new Exception(slaveIsLagging + " in cluster "+clusterIP+" for the account "+dataspaceName);
                        }}catch(ExecutionException eex){
                        LOGGER.log(Level.INFO, "Slave is behind master, getting confirmation to proceed on master", eex);
                        throw new Exception(slaveIsLagging + " in cluster "+clusterIP+" for the account "+dataspaceName);
                    }
                }
                finally{
                    SASSshUtil.execute(clusterIP,dropTableQuery);
                }

            }
        } catch(ExecutionException eex) {
            LOGGER.log(Level.SEVERE, "Exception while executing command ", eex);
            throw eex;
        }

        replLagCheckedClusters.add(String.valueOf(dbMasterId));
        return true;
    }
    public static String addDataspace(Map<String, String[]> paramVsValue) throws Exception {
        String result = null, clusterIp = null;
        try {
            clusterIp = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "cluster IP is mandatory");
            // fetches the DB master id of the given cluster IP
            Long dbMasterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.DataspaceCreation.getDBMasterIdFromCIP", clusterIp));
            boolean isDsCreationViaJdbc = Boolean.parseBoolean(Objects.requireNonNull(paramVsValue.get("isDsCreationViaJdbc")[0], "Ds creation via jdbc mode param is mandatory"));

            if(isDsCreationViaJdbc) {
                String jobId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.DataspaceCreation.getDsCreationDetails") + " AND DBMasterID = " + dbMasterId, 1);
                if(Objects.nonNull(jobId)) {
                    DataspaceCreation.addOneTimeJob(Long.parseLong(jobId), DataspaceCreation.class.getName(), SGSchedulePopulator.getSASDefaultQueue());
                    return "Added one time job for Cluster: " + clusterIp + ", JobId : " + jobId;
                }
            }
            String noOfDs = Objects.requireNonNull(paramVsValue.get("noOfDataspace")[0], "No. of dataspace count is mandatory");
            String dsPerSchema = Objects.requireNonNull(paramVsValue.get("noOfDsPerSchema")[0], "Dataspace per schema count is mandatory");
            String isFlushAndLoadReq = Objects.requireNonNull(paramVsValue.get("isFlushAndLoadReq")[0], "Dataspace per schema count is mandatory");
            if(isDsCreationViaJdbc) {
                String dbToBeCreated = paramVsValue.get("dbsToBeCreated")[0];
                dbToBeCreated = Objects.isNull(dbToBeCreated) ? "-1" : dbToBeCreated;
                result = DataspaceCreation.addDsCreationAndOTJ(clusterIp, Long.valueOf(Long.parseLong(noOfDs)),  Long.valueOf(Long.parseLong(dsPerSchema)),  Long.valueOf(Long.parseLong(dbToBeCreated)), dbMasterId);
            } else {
                result = checkAndAddDS(clusterIp,  noOfDs,  dsPerSchema, false);
            }
        } catch (Exception e) {
            String eMsg = e.getMessage();
            result = "Problem occurred on adding dataspace for cluster IP " + clusterIp + ". Message:" + eMsg;
            LOGGER.log(Level.SEVERE, result, e);
            throw new Exception(result);
        }
        return result;
    }

    public static String fetchDBClusterUpgradableInfo(Map<String, String[]> paramVsValue) throws Exception {
        List<String> categoryTypes = AccountSizingUtil.getClusterCategoryType();
        JSONObject categoryVsResponse = new JSONObject();
        for(String clusterType : categoryTypes) {
            Long freeDsCount = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.signup.CorporateAccountMonitoring.GetFreeDataspaceCountByType", clusterType));
            Long rateOfGrowth = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.RateOfGrowth", clusterType));
            boolean isDefault = clusterType.equalsIgnoreCase("Default");
            Long minRateOfGrowth = (50l * rateOfGrowth)/100l;
            String minFreeAcc = com.adventnet.sas.provisioning.Configuration.get("min-free-accounts");
            Long minFreeAccounts = Objects.nonNull(minFreeAcc) ? Long.parseLong(minFreeAcc) : 500l;
            boolean isDefaultFreeDsBelowThreshold = isDefault && (freeDsCount < minFreeAccounts);
            if(!com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status").equals("Account Creation") && (isDefaultFreeDsBelowThreshold || (freeDsCount < minRateOfGrowth))) {
                Map<String, String>  propVsValue = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getGridConfValues","'max-dataspace-size-allowance','min-free-accounts','disable-upgrade-alert-mail'"));
                long maxDiskUsagePercentage = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
                long noOfDsToBeCreated = isDefault ? minFreeAccounts : minRateOfGrowth;
                String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts", clusterType, maxDiskUsagePercentage, noOfDsToBeCreated);
                if(CorporateAccountMonitoring.isAutoDsCreationEnabled() && DBUtil.getResultAsList(sql, 8).isEmpty()) {
                    String [] info = AccountSizingUtil.fetchDBClusterUpgradeableInfo(clusterType, propVsValue,noOfDsToBeCreated);
                    if(info.length > 2 && info[1].contains("Add a new cluster")) {
                        String latestClusterSpecsInfo = info[2];
                        JSONObject categoryInfo = new JSONObject();
                        categoryInfo.put("OPERATION", AccountSizingUtil.AutoDBClusterOperation.PROVISION.ordinal()+1);
                        categoryInfo.put("SPECS", new JSONObject(info[2]));
                        categoryVsResponse.put(clusterType.toLowerCase(), categoryInfo);
                    }
                }
            }
        }
        return "result="+categoryVsResponse;
    }

    public static void executeSarAndDSMTasks(Map<String, String[]> paramVsValue) throws Exception {
        try{
            String accId = Objects.requireNonNull(paramVsValue.get("accountId")[0], "Account ID for a cluster is mandatory");
            String sql = QueryProvider.get("com.zoho.sas.util.GridUtil.fetchClusterChainWithNodeDetails", accId);
            List<String> ipDetails = (List) DBUtil.getResultAsList(sql, 7).get(0);
            String pass = com.adventnet.sas.provisioning.Configuration.nodePassword();
            String secSlaveIp = ipDetails.get(6);
            updateDiskSize(Long.parseLong(ipDetails.get(1)), ipDetails.get(4), pass);
            try {
                // failures on the slave and sec-slave nodes are only logged
                updateDiskSize(Long.parseLong(ipDetails.get(2)), ipDetails.get(5), pass);
                if( Objects.nonNull(secSlaveIp) && !secSlaveIp.equalsIgnoreCase("null") && !secSlaveIp.equals("")) {
                    updateDiskSize(Long.parseLong(ipDetails.get(3)), secSlaveIp, pass);
                }
            } catch (Exception exp) {
                String expMsg = "Exception occurred on refreshing the disk stats for slave/sec-slave node" + exp;
                LOGGER.log(Level.SEVERE, expMsg, exp);
            }
            AccountSizingUtil.executeSarAndDSMTasks(accId);

        } catch (Exception e) {
            String msg = "Problem occurred on executing SAR and DSM tasks with exception: "+e.getMessage();
            LOGGER.log(Level.SEVERE, msg, e);
            throw e;
        }
    }

    private static  void  updateDiskSize(long nodeId, String ip, String pass) throws Exception {
        Number[] diskSize = AccountSizingUtil.getDiskSizeAndPipModifiedTime(ip, "sas", pass, false);
        int[] diskSizeDetails = new int[] {(int)diskSize[0],(int)diskSize[1]};
        AccountSizingUtil.updateDiskSize(nodeId, diskSizeDetails);
    }


}
