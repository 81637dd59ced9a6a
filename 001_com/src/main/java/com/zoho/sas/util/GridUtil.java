package com.zoho.sas.util;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.RejoinFailedServer;
import com.adventnet.sas.provisioning.SecondarySlaveProvisioningTask;
import com.adventnet.sas.provisioning.ZacTask;
import com.adventnet.sas.server.GridBean;
import com.adventnet.sas.signup.AccountImportExport;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.scheduler.HTTPRequestInvoker;
import com.zoho.scheduler.HandShake;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.RepetitiveJob;
import com.zoho.scheduler.SGSchedulePopulator;
import com.zoho.scheduler.TaskEngineException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GridUtil
{
    private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());
	private static final char HEX[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	private static final String ADD_CLUSTER_LEVEL_COMPONENT_CONFIG = "com.adventnet.sas.provisioning.cluster.addClusterLevelComponentConfig";
	private static final String UPDATE_CLUSTER_LEVEL_COMPONENT_CONFIG = "com.adventnet.sas.provisioning.cluster.updateClusterLevelComponentConfig";
	private static final String ADD_CATEGORY_LEVEL_COMPONENT_CONFIGURATION = "com.zoho.sas.util.GridUtil.addCategoryLevelComponentConfiguration";
	private static final String UPDATE_CATEGORY_LEVEL_COMPONENT_CONFIGURATION = "com.zoho.sas.util.GridUtil.updateCategoryLevelComponentConfiguration";
	private static final String ADD_APP_LEVEL_COMPONENT_CONFIGURATION = "com.zoho.sas.util.GridUtil.addAppLevelComponentConfiguration";
	private static final String UPDATE_APP_LEVEL_COMPONENT_CONFIGURATION = "com.zoho.sas.util.GridUtil.updateAppLevelComponentConfiguration";
	private static final String GET_DATASPACE_MOVEMENT = "com.adventnet.sas.grid.util.GridUtil.initiateImportExport.getDataspaceMovement";
	private static final String GET_GRID_CONF_DB_PROPVALUE = "com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue";
	private static final String UPDATE_ACCIMPORTEXPORT_JOBID = "com.adventnet.sas.util.GridUtil.updateAccImportExportJobId";
	private static final String CREATE_MOVEDS_BINLOGPOS_TABLE = "com.adventnet.sas.moveds.BinlogParser.createMoveDsBinlogPosTable";
	private static final String INSERT_MOVEDS_BINLOGPOS = "com.adventnet.sas.moveds.BinlogParser.insertMoveDsBinlogPos";

	public static final String DEDICATEDSCHEMA = "Dedicated Schema";
	public static final String NEWSCHEMA = "New Schema";
	public static final String SRC_NODE_IP ="srcNodeIP";
	public static final String SRC_NODE_ROLE = "srcNodeRole";
    public static final String DEST_SCHEMA= "destSchema";
    public static final String DEST_CLUSTER_IP="destClusterIP";
    public static final String SRC_SCHEMA_CID ="srcSchemaCId";
    public static final String DEST_SCHEMA_CID ="destSchemaCId";

	private static final String NO_REPETITION = "NO_REPETITION";
	private static final String NO_THREADPOOL = "NO_THREADPOOL";
	private static final String NO_PROPERTY = "NO_PROPERTY";
	private static final String INCORRECT_FORMAT = "INCORRECT_FORMAT";

	private static Map<String, String> caKeyAndPass = new HashMap<>();

	private static final String OPERATION = "operation";
	private static final String PEER_DC_NAME = "peerdcname";
	private static final String LOCAL_DC_NAME = "localdcname";
	private static final String AUTH_KEY = "authKey";

	private static final String DEST_MASTER_ID = "destMasterId";

	private static final String MASTER_STATUS = "masterStatus";
	
	

	public static int getNumberOfRDBClusters() throws Exception
    {
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetNoOfRDBClusters");
        String result = DBUtil.getResult(sql, 1);
        // Throws NumberFormatException if the query returns no number.
        return (Integer.parseInt(result));
    }

	public static void moveDataspace(String dataspaceName, String destClusterIP, String destSchema, int step, boolean onSlave) throws Exception
	{
       // Stays -1 only if the lookup above returns without setting a user id.
       long userDomainid = -1;
       Object jbossdbTL = null;
       try
       {
           // Switches the thread local to the dataspace's domain only to read its user id. The
           // finally block below restores the previous value even if the lookup throws.
           jbossdbTL = SASThreadLocal.setThreadLocalForDomain(dataspaceName);
           userDomainid = SASThreadLocal.getUserId();
           LOGGER.log(Level.INFO,"Userver Domain ID:"+userDomainid);
       }
       finally
       {
          SASThreadLocal.setThreadLocal(jbossdbTL);
       }
       String sql1 = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MoveDataspaceDestDetails",destClusterIP,destSchema);
       LOGGER.log(Level.INFO,"Move Dataspace StepVal :"+step);
       long cid = DBUtil.getResultSetAsLong(sql1);
       LOGGER.log(Level.INFO,"CusterID:"+cid);
       // Each step falls through to the following ones, so a move can resume from any step
       switch(step)
       {
            // There is no break, so starting at step 0 runs all five steps in order. Starting at 3
            // runs only the domain update and the unlock.
            case 0:AccountImportExport.addImportExportDataDetails(new Long(userDomainid),new Long(cid),dataspaceName);
            case 1:AccountImportExport.lockAccount(userDomainid,new Long(cid));
            case 2:AccountImportExport.doUserImportExport(new Long(userDomainid),new Long(cid),onSlave,AccountImportExport.DEFAULT_JOBID);
            case 3:AccountImportExport.updateUserDomains(userDomainid,new Long(cid));
            case 4:AccountImportExport.unLockAccountAndFinish(userDomainid,new Long(cid));
       }
	}
	/**
	 * This method is used to check if provisioning in the local grid is compatible for account creation
	 */
	public static boolean checkForProvCompatibility () throws Exception
	{
		// Outside production no remote check is made, so this stays true.
		boolean isCompatible = true;
		
		if(Configuration.getBoolean("production"))
		{
			String masterIp = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
			// The "x" prefix keeps the test expression valid when grep finds nothing. The command
			// prints 0 only when runner.sh on the download server contains createAccountNG.
			String checkCompatibilityOfRunnerDotSh = "test \"x`grep createAccountNG /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
			String command = SASSshUtil.execute(masterIp,checkCompatibilityOfRunnerDotSh);
			// The output is trimmed because echo appends a newline. Any output other than 0,
			// including an ssh error message, marks the grid as incompatible.
			if(!command.trim().equals("0"))
			{
			   isCompatible = false;
			}
			
		}
		
		return isCompatible;
		
	}

	/**
	 * This method is used to check if dataspace distribution in the local grid is optimal 
	 */
	public static boolean checkDataspaceDistribution(String schclip, String noofacc, String accpersch) throws Exception
	{
		// Non-numeric input throws NumberFormatException before any database lookup.
		long accountPerSchema = Long.parseLong(accpersch);

		long accountsToBeAdded = Long.parseLong(noofacc);

		long staticTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("static-table-count"));

		long userSpecificTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("avg-user-specific-tables"));

		long maxDataspaceThreshold = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-dataspace-size-allowance"));
		
		long maxFilesPerSchema = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-files-per-schema"));

    	String name = schclip;

    	Long clusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", name));

		List list = AccountSizingUtil.getTotalDiskSize(clusterID);

		// Only the first row of the disk size result is used.
		List<String> diskDetails = (List<String>)list.get(0);

		// Scaled by 1024 before the percentage below. For example, a first column of 500 gives
		// 512000.
		long totalDiskSize = Long.parseLong(diskDetails.get(0))*1024;

		// Converts the percentage allowance into an absolute limit. For example, 512000 * 80 / 100
		// = 409600. Integer arithmetic drops any remainder.
		maxDataspaceThreshold = (totalDiskSize * maxDataspaceThreshold)/100;
    	
    	String diskSizeSql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.CheckDataspaceDistribution", name);

		List details = DBUtil.getResultAsList(diskSizeSql, 3);

		// Only the first row is read. Columns 0 to 2 are existing usage, the maximum schema count
		// and the average size per account.
		List data = (List)details.get(0);

		long existingDiskUsage = Long.parseLong((String)data.get(0));

		long maxDB = Long.parseLong((String)data.get(1));

		long avgDataSize = Long.parseLong((String)data.get(2));

		// Projected usage after the new accounts are added. For example, 300000 + 2000 * 50 =
		// 400000, which stays under a limit of 409600.
		long dataSize = existingDiskUsage + (avgDataSize * accountsToBeAdded);
		
		// Every table is counted twice. For example, 100 static tables and 10 accounts with 20
		// tables each give 200 + 400 = 600. This value and maxFilesPerSchema are only logged and
		// never affect the result.
		long fileCount = (staticTableCount * 2L) + ((accountPerSchema * userSpecificTableCount) * 2L);

		boolean status = true;

		// Integer division truncates, so 25 accounts at 10 per schema counts as 2 schemas. An
		// accpersch of 0 throws ArithmeticException here.
		if(dataSize > maxDataspaceThreshold || (accountsToBeAdded/accountPerSchema) > maxDB) 
		{
			status = false;
		}

		LOGGER.info("Stats of check dataspace distribution. status = "+status+", accountPerSchema = "+accountPerSchema+", accountsToBeAdded = "+accountsToBeAdded+", staticTableCount = "+staticTableCount+", userSpecificTableCount = "+userSpecificTableCount+", maxDataspaceThreshold = "+maxDataspaceThreshold+", maxFilesPerSchema = "+maxFilesPerSchema+", totalDiskSize = "+totalDiskSize+", existingDiskUsage = "+existingDiskUsage+", maxDB = "+maxDB+", avgDataSize = "+avgDataSize+", dataSize = "+dataSize+", fileCount = "+fileCount);

    	return status;
	}

	public static String addSchemas ( String clusterIp, String noOfDataspace, String dataspacePerSchema) throws Exception
	{
		return addSchemas( clusterIp, noOfDataspace, dataspacePerSchema, false);
	}

	public static String addSchemas (String clusterIp, String noOfDataspace, String dataspacePerSchema, boolean isOnDemandFlow) throws Exception
	{
		// Only starts the schema creation. The fixed message is returned whenever the call does
		// not throw.
		com.adventnet.sas.accounts.AccountSizingUtil.addSchemas(clusterIp, noOfDataspace, dataspacePerSchema, isOnDemandFlow);
		
		return "Dataspace creation initiated";
	}
	
	public static void commitAccountCreation(String oldStatus) throws Exception
	{
		AccountUtil.addAccounts(oldStatus);
		LOGGER.log(Level.INFO, "Dataspace creation committed successfully!");
	}


	public static void addAppServerCategory (Map<String,String []> paramVsValue) throws Exception	{

		// Each of the new_* parameters is required. A missing key fails when its first element is
		// read.
		String category = paramVsValue.get("newcategory")[0];

		// Duplicate category names are rejected before any row is built.
		if(DBUtil.hasResult( QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.GetAppServerVersionId", category ))){
			throw new Exception( category + ". Value already exists...." );
		}

		String downloadFileName = paramVsValue.get("newbinary")[0];

		String userMinCount = paramVsValue.get("new_user_min_count")[0];

		String scheduleMinCount = paramVsValue.get("new_schedule_min_count")[0];

		String userScheduleMinCount = paramVsValue.get("new_user_schedule_min_count")[0];

		DataObject dObj = DataAccess.constructDataObject();

		Row r = new Row("AppServerVersion");

		r.set("DOWNLOADFILENAME", downloadFileName );
		r.set("CATEGORY", category);
		r.set("USER", userMinCount);
		r.set("SCHEDULE", scheduleMinCount);
		r.set("USERSCHEDULE", userScheduleMinCount);

		dObj.addRow(r);
		
		// Persisted in one add call, so the row is stored as a whole or not at all by this method.
		dObj = SASPersistenceUtil.getPersistence().add(dObj);

		LOGGER.info("App. Server Grid added successfully with details App. Server Grid name: "+category+", Binary(server.tar): "+downloadFileName+", Minimum User App. Server count: "+userMinCount+", Minimum Schedule App. Server Count: "+scheduleMinCount+", Minimum User+Schedule App. Server Count: "+userScheduleMinCount);
	}

	private static String getOldCategory(String id) throws Exception
	{
		long versionId = Long.parseLong(id);

		String query = QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.getAppServerCategory", versionId);
		
		return DBUtil.getResult(query, 1);

	}
	public static void updateAppServerCategory (Map<String,String []> paramVsValue ) throws Exception
	{
		String id = paramVsValue.get("versionid")[0];

		// Read before any update so a rename can be detected.
		String oldCatgry = getOldCategory(id);

		String category = paramVsValue.get("appSrvGridName")[0];

		// Update the category name at the scheduler when it changed in production
		if ( !oldCatgry.equals(category) && Configuration.getBoolean("production") )
		{
			String categoryID = HandShake.getValue( SGSchedulePopulator.getSubGridPropName(id) );

			String serviceID = HandShake.getValue( "service-id" ) ;

			// When either id is missing from the handshake, the scheduler is left untouched and
			// the local update still goes ahead.
			if ( ( categoryID != null && serviceID != null ) && !com.adventnet.sas.provisioning.Configuration.isAppReadOnly) // No need to change category name if appReadOnly
			{
				// The scheduler category name is the grid name with the suffix "category".
				HTTPRequestInvoker.updateCategory(  serviceID    , categoryID  , category + "category" ) ;
			}

		}

		String downloadFileName = paramVsValue.get("downloadFileName")[0];

		String userMinCount = paramVsValue.get("user_min_count")[0];

		String scheduleMinCount = paramVsValue.get("schedule_min_count")[0];

		String userScheduleMinCount = paramVsValue.get("user_schedule_min_count")[0];

		String query = QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.UpdateAppServerCategoryDetails", category,downloadFileName,userMinCount,scheduleMinCount,userScheduleMinCount,id);
		
		if(SiteReplicationUtil.isSlaveGrid())
		{
			// Still returns the old name, because the main update at the end has not run yet. The
			// backup table must be renamed before that update.
			String oldCategory = getOldCategory(id);
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.ChangeAppServerCategoryInBackupTable", oldCategory, category));
		}
		DBUtil.executeUpdate(query);
	}

	public static String getClusterStatus (Map<String,String []> paramsVsValue) throws Exception
	{
		String cip = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
			
		return ZacTask.getDetailedStatus("addCluster", cip);		
	}

	public static String getSecSlaveProvisioningStatus (Map<String,String []> paramsVsValue) throws Exception
	{
		String cip = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
			
		return ZacTask.getDetailedStatus("addSecondarySlave", cip);		
	}

	public static String abortClusterProvisioning (Map<String,String []> paramsVsValue) throws Exception
	{
		String cip = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");

		return ZacTask.abortProvisioningTask("addCluster", cip);
	}

	public static String abortSecondarySlaveProvisioning (Map<String,String []> paramsVsValue) throws Exception
	{
		String cip = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");

		return ZacTask.abortProvisioningTask("addSecondarySlave", cip);
	}

	public static String provisionSecondarySlave(Map<String, String []> paramVsValue) throws Exception
	{
		SecondarySlaveProvisioningTask.addSecondarySlaveProvisioningTask(paramVsValue);
		
		// A fixed success response is returned once the task has been added without throwing.
		return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
	}

	public static String rejoinFailedServer(Map<String, String []> paramsVsValue) throws Exception
	{
		try
		{
			RejoinFailedServer.rejoin(paramsVsValue);
			return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
		}
		catch (Exception ex)
		{
			// The failure is logged and rethrown unchanged, so callers see the original exception.
			LOGGER.log(Level.SEVERE, "rejoinFailedServer failed", ex);
			throw ex;
		}
	}

	public static String updateClusterDetails(Map<String, String []> paramsVsValue) throws Exception
	{
		try
		{
			String publicIP = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
			GridBean.DBClusterDetail dbcd = new GridBean.DBClusterDetail(publicIP);

			dbcd.masterIP = Objects.requireNonNull(paramsVsValue.get("masterIp")[0], "masterIP is mandatory");
			dbcd.slaveIP = Objects.requireNonNull(paramsVsValue.get("slaveIp")[0], "slaveIp is mandatory");

			// Values are comma-separated. When the parameter is absent, the list field is left
			// unset.
			String[] secSlave = paramsVsValue.get("secslaveIps") == null ? null : paramsVsValue.get("secslaveIps")[0].split(",");
			if(secSlave != null && secSlave.length != 0)
				dbcd.secondarySlaves = new ArrayList<String>(Arrays.asList(secSlave)); //NO I18N

			String[] failedIps = paramsVsValue.get("failedIps") == null ? null : paramsVsValue.get("failedIps")[0].split(",");
			if(failedIps != null && failedIps.length != 0)
				dbcd.failedNodes = new ArrayList<String>(Arrays.asList(failedIps)); 

			String[] freeNodes = paramsVsValue.get("freeIps") == null ? null : paramsVsValue.get("freeIps")[0].split(",");
			if(freeNodes != null && freeNodes.length != 0)
				dbcd.freeNodes = new ArrayList<String>(Arrays.asList(freeNodes)); 

			// A non-numeric value throws NumberFormatException, which is logged and rethrown
			// below.
			dbcd.splitBrainSts = Integer.parseInt(Objects.requireNonNull(paramsVsValue.get("splitbrainsts")[0], "splitBrainSts is mandatory"));

			dbcd.ctype = Objects.requireNonNull(paramsVsValue.get("clusterType")[0], "clusterType is mandatory");
			dbcd.mgClusterIP = Objects.isNull(paramsVsValue.get("mgClusterIP")) ? null : paramsVsValue.get("mgClusterIP")[0]; 
			dbcd.mgMasterIP = Objects.isNull(paramsVsValue.get("mgMasterIP")) ? null : paramsVsValue.get("mgMasterIP")[0]; 
			dbcd.clusterName = paramsVsValue.get("clusterName") == null? null : paramsVsValue.get("clusterName")[0]; 
			dbcd.clusterLabel = paramsVsValue.get("clusterLabel") == null? null : paramsVsValue.get("clusterLabel")[0]; 
			dbcd.clusterSpecificDBUrlPop = paramsVsValue.get("cluster_specific_prop") == null ? null : paramsVsValue.get("cluster_specific_prop")[0]; 
			String dsCreationStatus = Objects.isNull(paramsVsValue.get("dataspaceCreationStatus")) ? null : paramsVsValue.get("dataspaceCreationStatus")[0]; 
			// Only the exact strings "true" and "false" are accepted. Any other value leaves the
			// field unset.
			if(Objects.nonNull(dsCreationStatus) && (dsCreationStatus.equals("true") || dsCreationStatus.equals("false"))) 
			{
				dbcd.dataspaceCreationStatus = dsCreationStatus;
			}

			APIFactory.getGridRemote().updateClusterDetails(dbcd);
			return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"changed\"}";
		}
		catch (Exception ex)
		{
			// The failure is logged here and also rethrown, so the caller still receives it.
			LOGGER.log(Level.SEVERE, "updateClusterDetails failed ", ex);
			throw ex;
		}
	}

	public static String replaceIP(Map<String, String []> paramsVsValue) throws Exception
	{
		try
		{
			String clusterIP = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
			String failedIP = Objects.requireNonNull(paramsVsValue.get("failedNodeIP")[0], "failedNodeIP is mandatory");
			String replaceIP = Objects.requireNonNull(paramsVsValue.get("replaceNodeIP")[0], "replaceNodeIP is mandatory");
			String ctype = Objects.requireNonNull(paramsVsValue.get("componentType")[0], "componentType is mandatory");

			APIFactory.getGridRemote().replaceIP(clusterIP, failedIP, replaceIP, ctype);
			return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"changed\"}";
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "ReplaceIP failed", ex);
			throw ex;
		}
	}
	
	public static String getRejoinFailedServerStatus(Map<String, String []> paramsVsValue) throws Exception
	{
		String cip = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
			
		return ZacTask.getDetailedStatus("Rejoin Failed Server", cip);
	}
	
	private static void disableJob(long jobId) throws Exception
    {
        // Only the SAS default queue is searched. A job in another queue makes this throw.
        RepetitiveJob schedulerJob = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchRepetitiveJob(jobId);
        schedulerJob.setAdminStatus(false);
        JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).updateRepetitiveJob(schedulerJob);
        LOGGER.info("Job (ID: " + jobId + ")  disabled");
    }

	private static void disableSasClusterJob(long jobId) throws Exception
    {
		RepetitiveJob schedulerJob; 
		String threadPoolName;
		// The job is looked up in the SAS default queue first. If that queue throws
		// TaskEngineException, the app default queue is used instead.
		try {
			 schedulerJob = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchRepetitiveJob(jobId);
			 // Records which queue held the job, so the update below is sent to that same queue.
			 threadPoolName = SGSchedulePopulator.getSASDefaultQueue();
		}catch(TaskEngineException te) {
			LOGGER.info("Job (ID: " + jobId + ")  does not present in SAS-default, Checking in App main");
			schedulerJob = JobScheduler.getInstance(SGSchedulePopulator.getAppDefaultQueue()).fetchRepetitiveJob(jobId);
			threadPoolName = SGSchedulePopulator.getAppDefaultQueue();
		}
        
        // The job is disabled by clearing its admin status and writing it back, not by deleting
        // it.
        schedulerJob.setAdminStatus(false);
        JobScheduler.getInstance(threadPoolName).updateRepetitiveJob(schedulerJob);
        LOGGER.info("Job (ID: " + jobId + ")  disabled");
    }

}
