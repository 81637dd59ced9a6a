package com.adventnet.sas.accounts;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.conf.Configuration;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountSizingUtil {

    private static final Logger LOGGER = Logger.getLogger(AccountSizingUtil.class.getName());

    /**
     * Keeps the list sorted by the value of each map's first entry. A new entry goes after
     * existing equal values because only a strictly greater value stops the scan. Example: values
     * [2,5,5,9] plus 5 gives [2,5,5,5,9]. An empty map throws from next().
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
            
            if(existingVal > val)
            {
                break;
            }
        }
        upgradeCipVsSlowQueryList.add(i, cipVsSlowQueryCnt);
    }
    
    /**
     * Appends each non-blank entry, trimmed and comma-prefixed, unless it equals removeMaild
     * ignoring case. Example: "a@x" with "b@x,,c@x" and removeMaild "c@x" gives "a@x,b@x".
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
	 * Only acts for "recDSFromUST". It raises max-files-per-schema to 100000 when it is lower,
	 * otherwise it sends a notice. A non-numeric setting throws.
	 */
	private static void increaseFilesPerSchema(long cid, String maxDSDerivedFrom) throws Exception {
    	
		if(maxDSDerivedFrom.equalsIgnoreCase("recDSFromUST")) {
			 
			long maxFilesPerSchema = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-files-per-schema"));  
			
			long incresedFilesPerSchema = 100000;
			if(maxFilesPerSchema < incresedFilesPerSchema) {
				com.adventnet.sas.provisioning.Configuration.set("max-files-per-schema", String.valueOf(incresedFilesPerSchema));
				updateDataspaceDetails(cid);				
			} else {
				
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
     * Sizes are in GB. 1000 and above are shown in TB with base 1000 and one decimal, for example
     * 1200 gives "1.2TB". The decimal separator follows the default locale.
     */
    private static String recommendedDiskSizeFormat(long recommendedDiskSize) throws Exception {
		
		DecimalFormat df = new DecimalFormat("0.0");
		
		return (recommendedDiskSize >= 1000) ? (df.format((double)recommendedDiskSize/1000) +"TB") : (recommendedDiskSize+"GB");
	}

    
	/**
	 * diskList must be ascending. Picks the first size above the existing one if it is at least
	 * 300 GB larger, otherwise the next size if that is, otherwise -1. Example: [400,800,1200]
	 * with 600 gives 1200. With 1200 it gives -1.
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
		if (index < len && diskList.get(index) - existingDiskSize >= 300) {
			recomendedDiskSize = diskList.get(index);
		} else if (index + 1< len && diskList.get(index+1) - existingDiskSize >=  300) {
			recomendedDiskSize = diskList.get(index+1);
		}

		return recomendedDiskSize;
	}
	
	/**
	 * Sizes in 400 GB steps up to the maximum, with the maximum appended when it is not a step.
	 * Example: 1000 gives [400,800,1000]. A maximum under 400 gives just [max].
	 */
	private static List<Long> listOfAvailableDisk(long maxDiskSize) {

		List<Long> list = new ArrayList<>();
		for (long disk = 400; disk <= maxDiskSize; disk = disk + 400) {
			list.add(disk);
		}
		if (!list.contains(maxDiskSize)) {
			list.add(maxDiskSize);
		}
		return list;
	}
	
	/**
	 * Recommends the entry after the first one that is at least the current size. Example:
	 * [2,4,8,16] with 4 gives 8, with 5 gives 16, and with 16 gives -1.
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
		if (index + 1 < len) {
			recomendedRAMSize = ramList.get(index + 1);
		}

		return recomendedRAMSize;
	}
	
	/**
	 * Powers of two from 2 up to max-ram-size. Example: 24 gives [2,4,8,16]. A maximum below 2
	 * gives an empty list.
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
     * The schema cap is capMaxDB when it lies in [0,700), otherwise 700. The check needs room for
     * a month's growth in both schema count and dataspaces. Example: cap 700, 1000 per schema,
     * growth 5000 requires maxDB < 695 and maxDS < 695000. Integer division truncates, and zero
     * per schema throws.
     */
    private static boolean isRAMAndHardDiskUpgrade(long maxDS, long maxDB, long rateOfGrowthOfAMonth, long maxDsPerSchema, long capMaxDB, boolean isRAMExtendable, boolean isRAMThresholdReached, boolean isDiskExtendable)
    {
    	boolean isUpgradeable = false;
    	
    	long maxAllowedSchema = ((capMaxDB >= 0) && capMaxDB < 700)?capMaxDB:700;
    	
    	if(isDiskExtendable && isRAMThresholdReached && maxDB < (maxAllowedSchema - (rateOfGrowthOfAMonth / maxDsPerSchema)) && isRAMExtendable && ((maxAllowedSchema * maxDsPerSchema - maxDS) > rateOfGrowthOfAMonth))
    	{
    		isUpgradeable = true;
    	} 
    	return isUpgradeable;
    }

    /**
     * Free dataspace slots across the current schemas must exceed a month's growth. Example: 100
     * schemas of 1000 with 95000 used leaves 5000, so growth must be below 5000.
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
     * Like the combined check, but only when the disk threshold is not reached. The per-schema
     * limit drops to capMaxDsPerSchema when that is positive and smaller.
     */
    private static boolean isRAMUpgrade(long maxDS, long maxDB, long rateOfGrowthOfAMonth, long maxDsPerSchema, long capMaxDsPerSchema, long capMaxDB, boolean isRAMExtendable, boolean isDiskThresholdReached, boolean isRAMThresholdReached)
    {
    	boolean isUpgradeable = false;
    	
    	long maxAllowedSchema = ((capMaxDB >= 0) && capMaxDB < 700)?capMaxDB:700;
    	
    	maxDsPerSchema = (capMaxDsPerSchema > 0 && capMaxDsPerSchema < maxDsPerSchema)?capMaxDsPerSchema:maxDsPerSchema;
        if(!isDiskThresholdReached && maxDB < (maxAllowedSchema - (rateOfGrowthOfAMonth / maxDsPerSchema)) && isRAMThresholdReached && isRAMExtendable && ((maxAllowedSchema * maxDsPerSchema - maxDS) > rateOfGrowthOfAMonth))
        {
            isUpgradeable = true;
        } 
        return isUpgradeable;
    }
    public static String addSchemas(String clusterIp, String noOfDataspace, String dataspacePerSchema, boolean isOnDemandFlow) throws Exception {
        return addSchemas(clusterIp, noOfDataspace, dataspacePerSchema, "0", isOnDemandFlow);
    }

    /**
     * gridNumber must parse to a positive number. No dataspaces are created, and noOfSchema is
     * passed in the dataspace-per-schema position.
     */
    public static String addEmptySchema(String clusterIp, String noOfSchema, String gridNumber) throws Exception {
        if (Integer.parseInt(gridNumber) > 0) {
            boolean isOnDemandFlow = false;
            return addSchemas(clusterIp, "0", noOfSchema, gridNumber, isOnDemandFlow);
        } else {
            throw new Exception("Provide a proper gridNumber.");
        }
    }
    
    public static String addSchemaForSASCluster(String clusterIp, String noOfDataspace, String dataspacePerSchema) throws Exception {
    	 return addSchemas(clusterIp, noOfDataspace, dataspacePerSchema, false);
    }

    /**
     * Creation runs on a separate thread, so the returned text only means it started. Failures
     * inside the thread are logged at INFO and never reach the caller. The threshold check below
     * is skipped when the JVM system property allowDSCreationBeyondThreshold is true, or when
     * multi-grid is on.
     */
    public static String addSchemas(String clusterIp, String noOfDataspace, String dataspacePerSchema, String gridNumber, boolean isOnDemandFlow) throws Exception {
        
        String dataspace_creation_v2 = com.adventnet.sas.provisioning.Configuration.get("dataspace_creation_v2");
        boolean dataspace_creation_v2_enabled = dataspace_creation_v2 == null  ? false :
        Boolean.valueOf(dataspace_creation_v2).booleanValue();

        Long seqId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
        if(! Boolean.getBoolean("allowDSCreationBeyondThreshold") && seqId > 8000000 &&  !DSParams.is_multi_grid){
        	sendMailToEnableMultiGrid();
        	throw new Exception("No. of Dataspaces in the system has reached more than 8000000. Kindly contact sas team to enable multi-grid option, until then unable to create dataspaces.");
        }

        if(isOnDemandFlow)
        {
            Transaction t = null;
            TransactionManager tm = SASPersistenceUtil.getTransactionManager();
    	    try
    	    {
    	        // The status rows are committed in their own transaction, with the caller's
    	        // transaction suspended, so they stay even if the caller rolls back. The caller's
    	        // transaction is resumed in finally whether or not the commit succeeds.
    	        t = tm.suspend();
                tm.begin();
                com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "Account Creation", "");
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
        // The root data dictionary is loaded only for the older creation path in grid context.
        if (!dataspace_creation_v2_enabled && isGridContext()) {
            loadRootDataDictionary();
        }
        com.adventnet.sas.provisioning.Configuration.set("dataspace-creation-count", noOfDataspace);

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
        Thread thread = new Thread(runnable, "Schema Creation thread");
        thread.start();
        return "Dataspace creation initiated";
    }
    
    /**
     * Audit and log come first. Mail failures are only logged, so the caller's exception is still
     * thrown.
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

    public static List getTotalDiskSize(Long clusterID) throws Exception {
        return DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.server.GridNode.GetTotalDiskSizeForClusterID", clusterID), 2);
    }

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
     * Switches the thread-local to the given database only long enough to get a connection, then
     * restores the previous context. The connection stays bound to that database, and the caller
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
     * Copies every row of a table from the source database to the same table in the destination.
     * The column list comes from the source metadata. Example: three columns give "INSERT INTO T
     * (a, b, c) VALUES (?, ?, ?)".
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
            // This check reads the caller's thread-local context, because fetchConnection has
            // already put it back. On non-Postgres databases, foreign key checks are turned off so
            // rows can be inserted in any table order.
            if(!SASThreadLocal.isPostgresDBThread()) {
                PreparedStatement disableFKChecks = destConn.prepareStatement("SET FOREIGN_KEY_CHECKS=0");
                disableFKChecks.execute();
                disableFKChecks.close();
            }
            destConn.setAutoCommit(false);
            insertStatement = destConn.prepareStatement(insertQuery.toString());
            boolean isRowExist = false;

            long counter = 1;
            long batchSize = 5000;
            // All rows go into one batch and one commit, so a failure leaves none of this table's
            // rows committed.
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
            // A table is recorded for cleanup only when it received rows, so the next flushAndLoad
            // clears just those tables.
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
     * Refuses to run when the target is the main cluster, since the main reference schema is the
     * source of the copy.
     */
    private static void flushAndLoad(String clusterIp, Long targetDBMasterId, String refSchemaname, Long mainRefCustomerID) throws Exception {
        Object t = null;
        Long mainRefDBMasterID = null;
        try {
            t = SASThreadLocal.setToMainDatabase();
            mainRefDBMasterID = SASThreadLocal.getDBMasterId();
            if (clusterIp.equalsIgnoreCase(SASThreadLocal.getClusterIp())) {
                throw new DataspaceCreationException("FLush and Load should not be called for jbossdb cluster");
            }
        } finally {
        	if(Objects.nonNull(t)) {
        		SASThreadLocal.setThreadLocal(t);
        	}
        }
        List<String> mainRefTables = getShowTablesList(mainRefCustomerID);

        // Postgres keeps foreign key checks on, so referenced (parent) tables are moved to the
        // front of the list and loaded before the tables that point to them. Example: tables [A,
        // B, C] with parents [C] become [C, A, B].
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
            // Only tables filled by an earlier load are cleared. If nothing is recorded, every
            // table in the schema is cleared.
            List<String> tables = DBUtil.getResults("select TABLE_NAME from RefTablesToCleanUp",1);
            Set<String> refTableNames = null;
            if(tables.isEmpty()){
                tables = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.ShowAllTables"),1);
                refTableNames = new HashSet<>(tables);
            }
            for(String table : tables) {
                if(SASThreadLocal.isPostgresDBThread()) {
                    DBUtil.executeUpdate("delete from " + table + " cascade");
                }else{
                    deleteAllRecordsInTable(table);
                }
            }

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
     * Runs in its own transaction with the caller's suspended. Foreign key checks are off for the
     * session so rows that other tables reference can be deleted. On failure it rolls back and
     * rethrows.
     */
    private static void deleteAllRecordsInTable(String table) throws Exception{
        Transaction tnx = null;
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        try {
            tnx = tm.suspend();
            tm.begin();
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
     * Returns the distinct tables that foreign keys in refSchemaname refer to, read from
     * information_schema while the thread-local points at refCustomerID.
     */
    private static List<String> getParentFkTables(Long refCustomerID, String refSchemaname) throws Exception{
        Object incomingThreadLocal = null;
        try{
            incomingThreadLocal = SASThreadLocal.setThreadLocal(refCustomerID);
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

}
