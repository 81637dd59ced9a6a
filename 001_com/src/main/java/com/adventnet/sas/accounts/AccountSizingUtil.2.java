package com.adventnet.sas.accounts;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountSizingUtil
{
	private static final Logger LOGGER= Logger.getLogger(AccountSizingUtil.class.getName());
	
	private static Long getMemoryPerDB(String clusterIp, Long totalDb) throws Exception {
		
		String mysqlRootPass = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
		// The fourth space-separated field of the "Dictionary memory allocated" line is the byte
		// count.
		String cmd = "echo \"show engine innodb status\\\\G\" | /home/sas/mysql/bin/mysql -uroot -p" + mysqlRootPass + " | grep \"Dictionary memory allocated\" | cut -d \" \" -f4";
		if(SASUtil.isPostgresCluster(clusterIp)) {
		    // On Postgres, the total size of the pg_catalog tables stands in for InnoDB dictionary
		    // memory. It is divided by the DB count in the same way.
		    cmd = "export PGPASSWORD=" + mysqlRootPass + ";/home/sas/postgres/bin/psql -U root sasdb -At --command=\"SELECT (SUM(pg_total_relation_size(quote_ident(schemaname) || '.' || quote_ident(tablename)))::BIGINT ) FROM pg_tables WHERE schemaname ='pg_catalog'\"";
		}
		String output = SASSshUtil.execute(clusterIp,cmd);
		// 512000 bytes (500 KiB) is used when the status output yields nothing.
		Long memoryPerDB = new Long(512000);
		if(output.trim()!=null && !output.trim().isEmpty())
		{
			Long totalMemForDictionary = Long.parseLong(output.trim());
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
		String cmd = "cat /proc/meminfo | grep MemTotal | tr -s \" \" | cut -d\" \" -f2";
		// /proc/meminfo reports kB, so *1024 gives bytes. Multiplying before dividing keeps
		// precision. Example: 16,000,000 kB gives 16,384,000,000 bytes, and half of that is
		// 8,192,000,000.
		return Long.parseLong(SASSshUtil.execute(clusterIP,cmd).trim())*1024*50/100;
	}
	
	public static void calculateMaxDB() throws Exception
	{
	    	String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetPublicIpDetails")+" and ApplicationMetaData.NAME = 'MYSQL'"; //No I18N
	    	List cip = DBUtil.getResults(sql, 1);
		for(int i=0;i<cip.size();i++)
		{
			// Recalculates every MYSQL cluster in turn. Per-cluster results are not collected, and
			// an exception stops the loop.
			calculateMaxDB((String)cip.get(i));
		}
	}
	
	public static Long calculateMaxDB(String cip) throws Exception
	{
		return calculateMaxDB(cip,false);
	}
	
	public static Long calculateMaxDB(String cip,boolean isNewTransaction) throws Exception
	{
		String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDBCount",cip);
		Long totalDb =Long.parseLong(DBUtil.getResult(sql, 1));
		Long clusterId = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",cip), 1));
		Long maxDB = new Long(1);
		// With no databases on the cluster, the per-DB memory cannot be derived because it is
		// divided by totalDb. A value is taken from another cluster instead, falling back to 1,
		// and it is written without comparing against the stored value and without an audit.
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
		// 5% of the half-memory figure, which is 2.5% of physical RAM. Example: 8,192,000,000
		// bytes gives 409,600,000.
		Long maxDictMem = (totalMemory*5)/100;
		String updateDictMemQuery = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateMaxDictionaryMem",maxDictMem,clusterId);
		updateDB(updateDictMemQuery, isNewTransaction);
		maxDB = maxDictMem/memoryPerDB;
		Long configuredMaxDB = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue","max-db"));
		configuredMaxDB = ((configuredMaxDB != null) ? configuredMaxDB : 700);
		// Clamps maxDB to the range [1, configuredMaxDB]. Example: maxDictMem 409,600,000 /
		// memoryPerDB 512,000 = 800, which is capped to the default 700.
		maxDB = ((maxDB > configuredMaxDB) ? configuredMaxDB : ((maxDB <= 0) ? 1 : maxDB)); 
		Long valueInDB = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetMaxDB",clusterId));
		// The value is written and audited only when it changed. The audit records both the old
		// and the new value.
		if(!valueInDB.equals(maxDB))
		{
			String query = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateMaxDB",maxDB,clusterId);
			updateDB(query, isNewTransaction);
			LOGGER.info("Maximum DB Count for the Cluster("+cip+") is : "+maxDB);
			APIFactory.getAuditLocal().audit("Maximum DB Count for the Cluster ("+cip+") changed from "+valueInDB+" to "+maxDB);
		}
		return maxDB;
	}
	
	private static void updateAddDataspaceStatus(Long clusterId) throws Exception
	{
	    	String updateSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", clusterId, false);
		updateDB(updateSql, true);
	}

	public static void checkAndUpdateAddDataspaceStatus(String cip) throws Exception
	{
	    	// The caller's thread-local DB context is saved here. The finally block restores it,
	    	// so later queries on this thread go back to the original database even if a lookup
	    	// throws.
	    	Object threadLocal = SASThreadLocal.getThreadLocal();
	    	Long cid= DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",cip));
	    	Long maxCpu = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-cpu-threshold"));
		Long maxIO = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-io-threshold"));
		List output = null;
		try
		{
        		SASThreadLocal.setToAdminDatabase(cid);
        		String dbName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetDBName"),1);
        		SASThreadLocal.setThreadLocal(cid, dbName);
        		String schemaName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables","SARStats"),1);
        		LOGGER.info("SAR Stats Database "+dbName+" table name : "+schemaName);
			if(dbName!=null && schemaName!=null)
			{
	            		String timeSql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCpuPeakTime",maxCpu,maxIO);
	            		String time = DBUtil.getResult(timeSql, 1);
	            		if(time!=null)
	            		{
	                		Calendar cal = Calendar.getInstance();
	                		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	                		cal.setTime(sdf.parse(time));
	                		int hour = cal.get(Calendar.HOUR_OF_DAY);
	                		// The window is the peak hour plus or minus one and is not wrapped. A
	                		// peak at hour 0 gives -1..1, and a peak at hour 23 gives 22..24.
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
		// Dataspace creation is disabled only when the number of matching rows is strictly greater
		// than the threshold. If the SARStats table or the peak time is missing, output stays null
		// and nothing changes.
		if(output != null && output.size() > Integer.parseInt(com.adventnet.sas.provisioning.Configuration.get("cpu-anyalsis-threshold")))
		{
		    updateAddDataspaceStatus(cid);
		    LOGGER.severe("Dataspace creation disabled for cluster ("+cip+") due to continous high cpu / IO at peak hours");
		    // An audit failure is only logged, because the status has already been updated.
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
	
	public static void updateCpuIoStats(Long cid) throws Exception
	{
	    	Object threadLocal = SASThreadLocal.getThreadLocal();
	    	List rowList = null;
	    	try
	    	{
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
	    		// Rows with an empty first column are skipped. Each other row is written as its
	    		// own update, with the cluster id appended.
	    		if(colList.get(0) == null || colList.get(0).equals(""))
			{
				continue;
			}
	    		String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateCpuIoStats", colList.get(0), colList.get(1), colList.get(2), colList.get(3), colList.get(4), cid);
	    		updateDB(sql, true);
	    	}
	}
	
	public static void dumpSarStats(long clusterServId) throws Exception
	{
	    	String jbosssql = QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP");
	        
	        String jbossdbip= DBUtil.getResult(jbosssql, 1);
			
	        // The password is single-quoted so that it passes through the remote shell as one
	        // argument.
	        String mysqlRootPass = GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"));
	        String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.DumpSarStatsDetails",clusterServId);
	        List data = DBUtil.getResultAsList(sql, 1);
	        for(int i=0;i<data.size();i++)
	        {
                    List details = (List)data.get(i);
                    String prov_cmd = com.adventnet.sas.provisioning.Configuration.get("PROV-CMD");
                    String cmd = prov_cmd+" dumpSarStats "+mysqlRootPass+" "+jbossdbip;
                    SASSshUtil.execute((String)details.get(0),cmd,300000);
	        }
	}
	
	private static boolean checkReferenceSchemaAvailablity(List referenceDBDeatils, String clusterIPForAudit, String noOfDataspaceForAudit) throws Exception {
        LOGGER.log(Level.INFO, "Reference schema details: " + referenceDBDeatils);
        // An empty reference list audits the failure and reports false instead of throwing.
        if (referenceDBDeatils.isEmpty()) {
            LOGGER.log(Level.INFO, "Dataspace creation failed. Reference schema is not available.");
            auditAndUpdateDataspaceCreationStatus(noOfDataspaceForAudit, clusterIPForAudit, "Dataspace creation failed. Reference schema is not available.", "Account Creation");
            return false;
        }
        return true;
    }
	
	public static int getOfflineAccountCount() throws Exception{
	    String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetOfflineAccountCount");
	    // Reads the first column of the first row. An empty result throws.
	    List<String> val =(List) DBUtil.getResultAsList(sql, 1).get(0);
	    return Integer.parseInt(val.get(0));
	}
	
	private static void auditAndUpdateDataspaceCreationStatus(String noOfDataspaces, String clusterIp, String message, String prevAccStatus) throws Exception {
        String newStatus = null;
        try {
            // The offline account count is reported as the number created. Zero selects "Zero
            // Accounts Created", and any other value selects "Account Creation Error".
            int noOfCreatedDataspace = getOfflineAccountCount();
            if(noOfCreatedDataspace == 0){
                newStatus = "Zero Accounts Created";
            }else{
                newStatus = "Account Creation Error";
            }
            if(!prevAccStatus.equals("Import & Export data - ACC")){
	            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", newStatus,prevAccStatus);
            }
            String auditMsg = "Problem in Account Creation. " + "(Total: " + noOfDataspaces + " Created: " + noOfCreatedDataspace + ")." +" "+ message;
            APIFactory.getAuditLocal().audit(auditMsg, clusterIp, "Dataspace Creation");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while auditing dataspace creation status", ex);
            // The exception is rethrown after logging, so callers still see audit or status
            // failures.
            throw ex;
        }
    }
	
	public static void createDataspace(String noOfDataspace, String dataspacePerSchema, String clusterIp, String gridNumber) throws Exception{

		String dataspace_creation_v2 = com.adventnet.sas.provisioning.Configuration.get("dataspace_creation_v2");
		boolean dataspace_creation_v2_enabled = dataspace_creation_v2 == null ? false : Boolean.valueOf(dataspace_creation_v2);
		
		List refDetail = SASUtil.getReferenceDBDetails();
		String prevAccStatus = null;
		
		// An "Import & Export data - ACC" status is carried through unchanged. On failure,
		// auditAndUpdateDataspaceCreationStatus then skips overwriting the status, as seen at its
		// prevAccStatus check.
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
		try {
			String referenceMaster = (String) refDetail.get(0);
			String referenceSchemaName = (String) refDetail.get(1);
			LOGGER.log(Level.INFO, "Reference Master {0} Reference DB: {1}",new Object[]{referenceMaster,referenceSchemaName});
		    String tempRefDb = createAndTransfer(referenceMaster, referenceSchemaName, clusterIp, newAcc,false);
		        	String createSchemacmd = newAcc ? com.adventnet.sas.provisioning.Configuration.get("schema-creation_v2") : com.adventnet.sas.provisioning.Configuration.get("schema-creation");
			LOGGER.log(Level.INFO, "Dataspace creatation cmd: " + com.adventnet.sas.provisioning.Configuration.fadeCredentials(createSchemacmd));
		    	// Placeholders are replaced as regexes in order arg1 to arg7. A value that itself
		    	// contains text like "arg5" would be rewritten by a later step.
		    	createSchemacmd = createSchemacmd.replaceAll("arg1", clusterIp);
		    	createSchemacmd = createSchemacmd.replaceAll("arg2", referenceMaster);
		    	createSchemacmd = createSchemacmd.replaceAll("arg3", noOfDataspace);
		    	createSchemacmd = createSchemacmd.replaceAll("arg4", dataspacePerSchema);
			createSchemacmd = createSchemacmd.replaceAll("arg5", referenceSchemaName);
			Long appServerVersion = APIFactory.getGridRemote().getLocalServerCategoryID();
			createSchemacmd = createSchemacmd.replaceAll("arg6", "" + appServerVersion);
			LOGGER.log(Level.INFO, "Replaced cmd: " + com.adventnet.sas.provisioning.Configuration.fadeCredentials(createSchemacmd));
        	Long dbClusterId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId",clusterIp));
        	// The password can contain "$" or "\", which replaceAll would treat as group
        	// references or escapes, so this replacement is quoted. The other placeholders are
        	// substituted unquoted. Both log calls above run before the password is inserted here.
        	createSchemacmd = createSchemacmd.replaceAll("arg7", Matcher.quoteReplacement(GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password")) + " " + tempRefDb + " " + gNumber + " " + dbClusterId)); //No I18N
		    APIFactory.getAuditLocal().audit("Dataspace creation started. (Total dataspace : " + noOfDataspace + ")", clusterIp, "Account Creation");
			SASSshUtil.execute(referenceMaster, createSchemacmd, 0);
		    LOGGER.log(Level.INFO, "Dataspace created successfully in cluster Ip {0} , no. of dataspaces: {1}, Dataspace Per Schema: {2}",new Object[] { clusterIp, noOfDataspace,dataspacePerSchema });
		    AccountUtil.addAccounts(prevAccStatus);
		    // A successful run resets the consecutive-failure counter that governs the failure
		    // mails below.
		    CorporateAccountMonitoring.failureCount = 0;
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error: while creating dataspace", e);
			String auditMsg = "Error while creating dataspace. Exception: " + e;
			try {
			    // Pattern.LITERAL makes any regex metacharacters in the password match as plain
			    // text, so the password is masked wherever it appears in the exception text.
			    Pattern p = Pattern.compile(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"), Pattern.LITERAL);
			    Matcher m = p.matcher(auditMsg);
			    auditMsg = m.replaceAll("**%**");
			} catch (Exception ex) {
				// If masking fails, the whole message is replaced so that the unmasked exception
				// text is never audited.
				auditMsg = "Exception while creating dataspace and while masking the mysql root password in audit message";
				LOGGER.log(Level.INFO, "Exception while masking the mysql root password in the audit message ", ex);
			}
			auditAndUpdateDataspaceCreationStatus(noOfDataspace, clusterIp, auditMsg, prevAccStatus);
			// The failure mail goes out when the counter is 0, 110, 220, and so on. That is the
			// 1st, 111th and 221st failure since the last success, which resets the counter to 0.
			if(com.adventnet.sas.provisioning.Configuration.get("auto_dataspace_creation").equalsIgnoreCase("true") && CorporateAccountMonitoring.failureCount%110 == 0){
				CorporateAccountMonitoring.sendFailureMail(String.valueOf(e));
			}
			CorporateAccountMonitoring.failureCount++;
			return false;
		}
	}
	
	public static String addSchemas(String type, String dataspace) throws Exception {
	    	String cip = null;
    	    	try {
			Map<String, String> propVsValue = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getGridConfValues", "'max-dataspace-size-allowance','min-free-accounts','disable-upgrade-alert-mail'"));
			long maxDiskUsagePercentage = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
			List data = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts", type,maxDiskUsagePercentage,dataspace),8);
			if (data.isEmpty()) {
			    LOGGER.log(Level.SEVERE, "No cluster to create dataspace for category {0}", type);
			    return "Error";
		    }
		    List<String> details = (List)data.get(0);
	    	    cip = (String) details.get(0);
			Long dataspacePerSchema = Long.parseLong(details.get(1));
			long maxDB = Long.parseLong(details.get(3));
			long usedDB = Long.parseLong(details.get(4));
			long systemUsedSize = Long.parseLong(details.get(5));
			
			long capMaxDsPerSchema = Long.parseLong(details.get(7));
			// The per-cluster cap applies only when it is positive and lower than the current
			// value.
			if(capMaxDsPerSchema > 0 && capMaxDsPerSchema < dataspacePerSchema) {
				dataspacePerSchema = capMaxDsPerSchema;
			}
			// When less than 51,200 (50*1024) of system size is used and more than 50 DB slots
			// remain, the count is halved and clamped to [1, 1000]. Example: 3000 gives 1500,
			// which becomes 1000; 1 gives 0, which becomes 1.
			if(systemUsedSize < 50*1024  && usedDB < maxDB - 50) {
			    dataspacePerSchema = dataspacePerSchema/2;
			    dataspacePerSchema = dataspacePerSchema > 1000 ? 1000l : dataspacePerSchema > 0 ? dataspacePerSchema : 1l;
		}
		    boolean isMultiDsPerSchema = Configuration.getBoolean("sas.multi.dataspace.per.schema", "true");
		    // Turning the multi-dataspace flag off forces one dataspace per schema, regardless of
		    // the sizing above.
		    if(!isMultiDsPerSchema) {
			dataspacePerSchema = 1l;
		    }
		    return addSchemas(cip, dataspace, String.valueOf(dataspacePerSchema), false);
	    	} catch (Exception exc) {
			LOGGER.log(Level.INFO, "Exception in dataspace creation ", exc);
			String auditMsg = "Exception in dataspace creation" + exc;
			String expMsg = exc.getMessage();
			// An "operation in progress" exception is rethrown without auditing or a status
			// change, so the status of the run already in progress is kept. cip is still null if
			// the failure happened before the cluster was read.
			if(Objects.isNull(expMsg) || !(expMsg
					.contains("Account Creation operation is in progress, Let it complete first."))) {
				auditAndUpdateDataspaceCreationStatus(dataspace, cip, auditMsg, "Account Creation");
			}
	    	    throw exc;
	    	}
	}
}
