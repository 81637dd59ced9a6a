package com.adventnet.sas.accounts;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.startup.SASStartup;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;
import com.zoho.dbanalyzer.mickey.DBAnalyzerComparator;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountSizingUtil {

    private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());
    private static HashMap<String, String> gentableVsQuery = null;
    private static HashMap<String, String> systableVsQuery = null;
	private static boolean isDataspaceCreationRunning = false;
    /**
     * To insert a new row to CustomerDatabase table for the reference schema,which is existing in the cluster.
     */

    private static void addEntryForRefSchema(String refSchema, Long clusterId) throws Exception {
        Transaction t = null;
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        try {
            // The caller's transaction is suspended so that the customer row and the database
            // count increment commit or roll back together, independently of the caller. It is
            // resumed only if one was active.
            t = tm.suspend();
            tm.begin();
            DataObject dataObject = DataAccess.constructDataObject();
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
            // User schemas are named "db<n>odb" by createDBAddAccounts, so a name ending in "odb"
            // is never dropped here.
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
        return DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.IsReferenceSchemaExists", clusterId, refSchemaName));
    }

    /**
     * To create reference schema along with its RefTableToCleanUp table if not present
     * @return true if the reference schema was created now
     */
    private static boolean checkAndCreateReferenceDB(String clusterIp, String refSchemaName, Long clusterId) throws Exception {
        Objects.requireNonNull(refSchemaName,"Reference schema creation has failed since reference schema name is being null");
        // No reference schema is built on the main database cluster or where the schema already
        // exists. The return value tells the caller whether a CustomerDatabase entry still has to
        // be added.
        if(!clusterIp.equals(GridComponents.getMainDBIP()) && !isReferenceSchemaExist(refSchemaName, clusterId)) {
            LOGGER.info("Going to create reference schema, Since reference schema is not present in cluster id " + clusterId);
            // Any leftover schema with this name is dropped first so that createSchema starts from
            // an empty schema.
            removeStaleReferenceSchema(clusterId, refSchemaName);
            createSchema(refSchemaName, clusterId);
            createRefTableToCleanUp(refSchemaName, clusterId);
            LOGGER.info("Reference schema creation completed for cluster id " + clusterId);
			return true;
        }
		return false;
    }

    private static void createAccounts(long accountsToBeAdded, long dsPerSchema, Long dbMasterID, List refDetail, String clusterIp, long gridNumber, String schemaName, Long dbcount) throws Exception {
        Long count = 0l;
        Long[] schemaDetails = null;
        Long customerId = null;
        while (accountsToBeAdded > 0) {
            int newSchemaState = 1;
            // A null dbcount marks an existing schema picked from the available list. Only the
            // first pass records newSchemaState 0 with a timestamp as its count, because later
            // passes see the non-null dbcount.
            if(dbcount == null){
                dbcount = System.currentTimeMillis();
                newSchemaState = 0;
            }
            String insertOffLineAccDetailQuery = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateOffLineAccountDetails", dbcount, schemaName, "10", clusterIp, 1,newSchemaState,gridNumber,dbMasterID);
			int rowsUpdated = DBUtil.executeUpdate(insertOffLineAccDetailQuery);
            LOGGER.info("rowsUpdated" + " - " + rowsUpdated + " insertOffLineAccDetailQuery - " + insertOffLineAccDetailQuery);
            Long refID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.SASAccountsIdForDataspace", "REFERENCE"));
            List<Long> sqidList = new ArrayList<Long>();
            // The per-schema batch is clamped to what remains, so the inner loop never creates
            // more than requested. With 250 requested and 100 per schema, the batches are 100, 100
            // and then 50.
            if (accountsToBeAdded < dsPerSchema) {
                dsPerSchema = accountsToBeAdded;
            }
            // The remaining count is reduced before the batch runs, so an exception partway
            // through leaves it already lowered.
            accountsToBeAdded = accountsToBeAdded - dsPerSchema;
            for (int i = 0; i < dsPerSchema; i++) {
                Long sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
                sqid = sqid + 1;
                // Ids are handed out in ranges of 9000000 per grid. A remainder of 0 means the
                // incremented id is the last one of a range: 17999999 + 1 = 18000000 gives rangeId
                // 0 and gridNumber 2. The sequence state is still updated before the exception
                // stops creation in this grid.
                Long rangeId = (sqid) % 9000000;
                if (rangeId == 0) {
                    gridNumber = (sqid) / 9000000;
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
                    throw new Exception("Reached maximum accounts in this grid having number " + gridNumber + ". Commit account creatuon and again start account creation.");
                }
                // The first id of each range is never assigned. 9000000 + 1 gives rangeId 1, so
                // 9000002 is used instead.
                if (rangeId == 1) {
                    sqid = sqid + 1;
                }
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.UpdateIdOfSeqState"));
                loadAccountData(gentableVsQuery, sqid, refID, schemaName, dbMasterID);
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
        Object threadLocal = SASThreadLocal.getThreadLocal();
        try {
            // The main database is selected before switching to the reference customer, so the
            // comparison runs against the main reference.
            SASThreadLocal.setToMainDatabase();
            SASThreadLocal.setThreadLocal(mainRefCustomerID);
            if(isGridContext()){
                LOGGER.log(Level.INFO,"In Grid context ,going to load application modules");
                loadRootDataDictionary();
            }
            List diff = DBAnalyzerComparator.compare();
            // A null diff is treated as inconsistent. Only an empty list counts as consistent.
            if(diff != null && diff.isEmpty()) {
                return new Object[]{false, diff};
            }
            return new Object[]{true, diff};
        } finally {
            // The previous thread local is restored even when it was null, unlike the other
            // helpers here.
            SASThreadLocal.setThreadLocal(threadLocal);
        }
    }

    /**
     * Create Schema
     * @param schemaName name of the schema
     */
    private static void createSchema(String schemaName,Long clusterId) throws Exception{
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
            // After creating the schema on the admin connection, the thread local is switched to
            // the new schema so the module tables are created inside it.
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
            // The thread local is restored only when the previous value was non-null.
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
            Long dbcount = DBUtil.getResultSetAsLong("select DBCOUNT from OffLineDBCount");
            dbcount = dbcount + 1l;
            // The counter is read, and the name uses the next value: a DBCOUNT of 41 gives
            // "db42odb". The stored counter is bumped before the schema is created, so a failed
            // creation still uses up the number.
            String schemaName = "db" + dbcount +  "odb";
            DBUtil.executeUpdate("update OffLineDBCount set DBCOUNT=DBCOUNT+1");
            LOGGER.log(Level.INFO, "Going to create user schema. Schema : {0}",new Object[]{schemaName});
            createSchema(schemaName, dbClusterId);
            // System and generated tables are loaded into the new schema before the SQGeneration
            // row for this ID is deleted from it. Accounts are created only after that cleanup.
            Long jbossId = DBUtil.getResultSetAsLong("select ID from SQGeneration");
            loadAccountData(systableVsQuery, jbossId, jbossId, schemaName, dbClusterId);
            loadAccountData(gentableVsQuery, jbossId, jbossId, schemaName, dbClusterId);
            postOpsForSchemaCreation(schemaName, dbClusterId, jbossId);
            createAccounts(accountsToBeAdded,dsPerSchema,dbClusterId, refDetail,clusterIp,gridNum,schemaName,dbcount);
        } catch(Exception ex) {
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
        Object[] result =  hasInconsistency(mainRefCustomerID);
        if((Boolean) result[0]) {
            List diff = (List) result[1];
            throw new Exception("Dataspace creation has aborted since inconsistency occurred between data-dictionary.xml and reference schema. Inconsistencies found: " + diff.toString());
        }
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
		// The flag is cleared in the finally block, so it drops even when creation fails.
		isDataspaceCreationRunning = true;
        List refDetail = null;
        try {
            refDetail=SASUtil.getReferenceDBDetails();
            String refSchemaName=(String)refDetail.get(1);
            Long mainRefCustomerID = (Long)refDetail.get(2);
            // Non-numeric counts throw NumberFormatException. This reaches the catch below and is
            // audited like any other failure.
            long dsPerSchema=Integer.parseInt(dataspacePerSchema);
            long accountsToBeAdded=Integer.parseInt(noOfDataspace);
            APIFactory.getGridRemote().getLocalServerCategoryID();
            String sql = QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp",clusterIp);
            Long dbMasterID = DBUtil.getResultSetAsLong(sql);
            boolean isCreatedNow = false;
            boolean isSchemaCreationEnabled = Configuration.getBoolean("sas.standalone.public.deployment","false");
            if(isSchemaCreationEnabled) {
                isCreatedNow = preProcessOfSchemaCreation(mainRefCustomerID, dbMasterID, refSchemaName, clusterIp);
            }
            // Flush and load runs only outside compact deployment, when requested, and when the
            // target is not the current thread's cluster. The CustomerDatabase entry is added only
            // for a reference schema created in this run.
            if(!SASStartup.IS_COMPACT_DEPLOYMENT && isFlushAndLoadReq && !clusterIp.equals(SASThreadLocal.getClusterIp())){
                flushAndLoad(clusterIp, dbMasterID, refSchemaName, mainRefCustomerID);
				if (isCreatedNow) {
					addEntryForRefSchema(refSchemaName, dbMasterID);
					LOGGER.info("Added entry for reference schema in CustomerDatabase table for cluster id " + dbMasterID);
				}
            }
            createAndTransfer(clusterIp,refSchemaName,clusterIp,false,isJdbcMode);
            Long sqid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
            // The grid number counts from 1, while sqid / 9000000 counts from 0. For example, sqid
            // 12500000 gives grid 2.
            long gridNum = (sqid / 9000000) + 1;
            List<String> availabeleSchemas = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetAvilableSchemaForDSCreation", 1, clusterIp, gridNum), 1);
            
            for(String availableSchema : availabeleSchemas) {
                if(accountsToBeAdded <= 0)
                    break;
                long availableAccounts = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetAvailbaleAccountsInSchema", availableSchema, 1));
                // Only schemas holding fewer than dsPerSchema accounts are filled, and only up to
                // the gap. With 100 per schema, 70 present and 20 still requested, 20 are added;
                // with 50 requested, 30 are added.
                if(availableAccounts < dsPerSchema) {
                    long accsCanBeCreated = dsPerSchema - availableAccounts;
                    long accountsGoingToBeAdded = (accountsToBeAdded >= accsCanBeCreated) ? accsCanBeCreated : accountsToBeAdded;
                    LOGGER.info("availableSchema : " + availableSchema);
                    createAccounts(accountsGoingToBeAdded,dsPerSchema,dbMasterID, refDetail,clusterIp,gridNum,availableSchema,null);
                    accountsToBeAdded = accountsToBeAdded - accountsGoingToBeAdded;
                }
            }
            // New user schemas are created only when standalone public deployment is configured.
            // Each schema takes a full dsPerSchema batch, and the last one takes the remainder.
            while(isSchemaCreationEnabled && accountsToBeAdded > 0) {
                if(accountsToBeAdded > dsPerSchema) {
                    createDBAddAccounts(dsPerSchema, dsPerSchema, clusterIp, gridNum, dbMasterID, refDetail);
                    accountsToBeAdded = accountsToBeAdded - dsPerSchema;
                }else{
                    createDBAddAccounts(dsPerSchema, accountsToBeAdded, clusterIp, gridNum, dbMasterID, refDetail);
                    accountsToBeAdded = 0;
                }
            }
            if(accountsToBeAdded > 0) {
                // This capacity check applies only when schema creation is disabled, because the
                // loop above otherwise drains the remainder to zero. With sqid 12500000, dsInGrid
                // is 3500000, so more than 5500000 leftover accounts aborts the run.
                Long dsInGrid = sqid % 9000000;
                if(dsInGrid + accountsToBeAdded > 9000000) {
                    throw new Exception("Reached max accounts in this grid having number " + gridNum + ". Commit account creatuon and again start account creation.");
                }
            }
            AccountUtil.addAccounts("Account Creation");
        } catch(Exception e) {
            Object incommingThreadLocal = null;
            try {
                LOGGER.log(Level.SEVERE,"Error: while creating dataspace",e);
                incommingThreadLocal = SASThreadLocal.setToMainDatabase();
                String auditMsg = "Error while creating dataspace. Exception: " + e;
                // In JDBC mode the failure is audited and rethrown. Otherwise it is only audited
                // with a status update and is not propagated.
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
			isDataspaceCreationRunning = false;
		}
    }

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
        // The thread local is left on the main database when this method returns; the caller's
        // value is not restored. CUSTOMERID is set only when a customer id is given.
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

    public static String createNewFile(String fileName) throws Exception{
        File file = new File(fileName);
        // Any existing file is removed first, so the returned canonical path always points to a
        // new, empty file.
        file.delete();
        file.createNewFile();
        return file.getCanonicalPath();
    }

    public static void WriteInFile(String fileName,String data) throws Exception {
        FileWriter fw = null;
        // The file is opened in append mode, and each call adds the data followed by a newline.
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

    private static boolean isGeneratedColumn(ColumnDefinition columnDefinition) throws Exception {
        boolean isGeneratedColumn = true;
        String tName = columnDefinition.getTableName();
        ColumnDefinition rootColumn = columnDefinition.getRootColumn();
        // A column is generated only if it is BIGINT, is outside Module and SB_Applications
        // (directly or through its root column), and has unique value generation on itself or its
        // root column.
        if (columnDefinition.getDataType().equals("BIGINT") && !tName.equalsIgnoreCase("Module") && !tName.equalsIgnoreCase("SB_Applications") && !(rootColumn != null && rootColumn.getTableName().equalsIgnoreCase("Module")) && !(rootColumn != null && rootColumn.getTableName().equalsIgnoreCase("SB_Applications"))) {
            Object uniqueValue = columnDefinition.getUniqueValueGeneration();
            if (uniqueValue == null && ((columnDefinition.getRootColumn() == null) || (columnDefinition.getRootColumn().getUniqueValueGeneration() == null)))
                isGeneratedColumn = false;
        } else {
            isGeneratedColumn = false;
        }
        return isGeneratedColumn;

    }

    public static void copyFileToRemote(String localFile,String host, String remoteFilename) throws Exception {
        boolean production = com.zoho.conf.Configuration.getBoolean("production");
        // Outside production this method does nothing. In production the file is copied over SSH
        // into /home/sas/ on the host.
        if (production) {
            String remoteFile = "/home/sas/"+remoteFilename;
            String userName = com.adventnet.sas.provisioning.Configuration.get("server-username");
            String password = com.adventnet.sas.provisioning.Configuration.nodePassword();
            SshConfig sshConf = new SshConfig(host, userName, password, localFile, remoteFile);
            SshExecutor.copyLocalFileToRemoteHost(sshConf);
        }
    }
}
