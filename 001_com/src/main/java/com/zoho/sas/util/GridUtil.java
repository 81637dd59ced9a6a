/*
 * Static helpers behind grid administration requests: most public methods take a request map of
 * parameter name to String[], read the first element of each value, check it, and hand off to
 * persistence, provisioning, scheduler or SSH helpers. Many return plain response strings such as
 * "provresponse={...}", "key=value" lines or JSON text. The larger flows cover dataspace sizing
 * and creation, moving dataspaces between schemas and grids through one-time scheduler jobs, and
 * component configuration kept as JSON at app, category and cluster scope. Methods that read
 * per-dataspace data switch the SASThreadLocal database context and restore the earlier value in a
 * finally block. The decrypted CA key is cached in one static map.
 */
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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.provisioning.ClusterProvisioningTask;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.server.GridNode;
import com.zoho.cache.cg.CGCache;
import com.zoho.sas.bulkimpexp.cluster.InstallClusterSpecificMeta;
import com.zoho.sas.bulkimpexp.cluster.ProcessExport;
import com.zoho.sas.clustermigration.MigrationJob;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import com.adventnet.sas.moveds.AbstractMoveDataspace;
import com.adventnet.sas.moveds.MysqlMoveDataspace;
import com.adventnet.sas.provisioning.ProvisioningBean;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.RedisReplController;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.RepetitionManager;
import jakarta.transaction.TransactionManager;
import org.json.JSONArray;
import com.adventnet.sas.moveds.MoveDataspaceUtil;
import com.adventnet.sas.moveds.MoveDsCrossGrid;
import com.adventnet.sas.signup.SASUtil;
import java.sql.Connection;
import com.adventnet.sas.accounts.DataspaceCreation;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import jakarta.transaction.Transaction;
import com.zoho.sas.component.configuration.ComponentConfiguration;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.startup.SASStartup;
import com.adventnet.sas.util.DBConnectionUtil;
import com.zoho.scheduler.CalendarRepetition;
import com.zoho.scheduler.Job;
import com.zoho.scheduler.PeriodicRepetition;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.moveds.MoveDataspaceConstants;
import com.adventnet.sas.signup.ImportExportUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sas.security.util.SecurityUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.zoho.sas.cache.redis.JedisConnectionFactory;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.container.DbSecret;
import java.util.LinkedHashMap;
import redis.clients.jedis.Jedis;

public class GridUtil
{
    private static final Logger LOGGER = Logger.getLogger(GridUtil.class.getName());
	/**
	 * Lowercase hex digits indexed by nibble value (0 to 15); BASE16_ENCODE picks two of them for
	 * each byte.
	 */
	private static final char HEX[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	/**
	 * QueryProvider keys for the component configuration, move-dataspace and binlog-position
	 * queries; the methods below pass the same keys as string literals.
	 */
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

	/**
	 * moveDataspace compares the requested destination schema with these two labels; either one
	 * makes it create a fresh schema through createSchema instead of using an existing one.
	 */
	public static final String DEDICATEDSCHEMA = "Dedicated Schema";
	public static final String NEWSCHEMA = "New Schema";
	/**
	 * Names that appear as request parameters ("srcNodeIP", "srcNodeRole") and as keys inside the
	 * per-dataspace JSON details ("destSchema", "destClusterIP", "srcSchemaCId", "destSchemaCId")
	 * read by the import/export and cross-grid flows.
	 */
	public static final String SRC_NODE_IP ="srcNodeIP";
	public static final String SRC_NODE_ROLE = "srcNodeRole";
    public static final String DEST_SCHEMA= "destSchema";
    public static final String DEST_CLUSTER_IP="destClusterIP";
    public static final String SRC_SCHEMA_CID ="srcSchemaCId";
    public static final String DEST_SCHEMA_CID ="destSchemaCId";

	/**
	 * Marker words that end the exception messages built in checkAndValidateThreadpool and
	 * validateThreadpoolAndRepeitition, so a caller can see from the message text which setup step
	 * is missing.
	 */
	private static final String NO_REPETITION = "NO_REPETITION";
	private static final String NO_THREADPOOL = "NO_THREADPOOL";
	private static final String NO_PROPERTY = "NO_PROPERTY";
	private static final String INCORRECT_FORMAT = "INCORRECT_FORMAT";

	/**
	 * Holds the decrypted "CA_KEY" and "CA_PASSPHRASE" values once getCAKey has loaded them; it
	 * stays empty until the GridCertificateAuthority table has a row.
	 */
	private static Map<String, String> caKeyAndPass = new HashMap<>();

	/**
	 * Request parameter names for the inter-DC auth key flow; updateInterDCGACAuthKey reads the
	 * same names as literals.
	 */
	private static final String OPERATION = "operation";
	private static final String PEER_DC_NAME = "peerdcname";
	private static final String LOCAL_DC_NAME = "localdcname";
	private static final String AUTH_KEY = "authKey";

	/**
	 * Key of the destination master id in the per-customer destination map built by
	 * initiateDeltaSync for mock moves; "masterStatus" is the request parameter holding the binlog
	 * File/Position JSON.
	 */
	private static final String DEST_MASTER_ID = "destMasterId";

	private static final String MASTER_STATUS = "masterStatus";
	
	

	/**
	 * Reads one count value and parses it; a null or non-numeric result ends in
	 * NumberFormatException.
	 */
	public static int getNumberOfRDBClusters() throws Exception
    {
        String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetNoOfRDBClusters");
        String result = DBUtil.getResult(sql, 1);
        return (Integer.parseInt(result));
    }

	public static void moveDataspace(String dataspaceName, String destClusterIP, String destSchema, int step, boolean onSlave) throws Exception
	{
       // Stays -1 only if the domain switch below throws, in which case the method exits before
       // any step runs.
       long userDomainid = -1;
       Object jbossdbTL = null;
       try
       {
           // The user id is only readable while the thread-local points at the dataspace's
           // database; the finally block puts the previous context back even when the lookup
           // fails.
           jbossdbTL = SASThreadLocal.setThreadLocalForDomain(dataspaceName);
           userDomainid = SASThreadLocal.getUserId();
           LOGGER.log(Level.INFO,"Userver Domain ID:"+userDomainid);
       }
       finally
       {
          SASThreadLocal.setThreadLocal(jbossdbTL);
       }
       // Resolves the destination customer-database id from the cluster IP and schema name; this
       // one id is passed to every step below.
       String sql1 = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MoveDataspaceDestDetails",destClusterIP,destSchema);
       LOGGER.log(Level.INFO,"Move Dataspace StepVal :"+step);
       long cid = DBUtil.getResultSetAsLong(sql1);
       LOGGER.log(Level.INFO,"CusterID:"+cid);
       // Each step falls through to the following ones, so a move can resume from any step
       switch(step)
       {
            // A step value outside 0 to 4 matches no case, so nothing runs and the method returns
            // quietly.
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
		// Outside production the check is skipped and the grid counts as compatible.
		boolean isCompatible = true;
		
		if(Configuration.getBoolean("production"))
		{
			String masterIp = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
			// Prints the exit status of the test: "0" when runner.sh on the download server
			// contains createAccountNG, "1" otherwise.
			String checkCompatibilityOfRunnerDotSh = "test \"x`grep createAccountNG /home/sas/backup/provisioning/runner.sh`\" != \"x\" ;  echo $?";
			String command = SASSshUtil.execute(masterIp,checkCompatibilityOfRunnerDotSh);
			// Any output other than "0" after trimming, including an error text from the remote
			// shell, marks the grid as incompatible.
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
		// All inputs are parsed as long; a non-numeric string throws NumberFormatException before
		// any query runs.
		long accountPerSchema = Long.parseLong(accpersch);

		long accountsToBeAdded = Long.parseLong(noofacc);

		long staticTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("static-table-count"));

		long userSpecificTableCount = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("avg-user-specific-tables"));

		long maxDataspaceThreshold = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-dataspace-size-allowance"));
		
		long maxFilesPerSchema = Long.parseLong(com.adventnet.sas.provisioning.Configuration.get("max-files-per-schema"));

    	String name = schclip;

    	// The cluster is looked up by the IP passed in schclip; the disk size comes from the first
    	// row's first column.
    	Long clusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", name));

		List list = AccountSizingUtil.getTotalDiskSize(clusterID);

		List<String> diskDetails = (List<String>)list.get(0);

		// Multiplied by 1024 so the total disk size is in the same unit as the usage figures
		// compared below.
		long totalDiskSize = Long.parseLong(diskDetails.get(0))*1024;

		// Turns the allowance percentage into an absolute limit, for example disk 500 becomes
		// 512000 and an 80 percent allowance gives 409600.
		maxDataspaceThreshold = (totalDiskSize * maxDataspaceThreshold)/100;
    	
    	String diskSizeSql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.CheckDataspaceDistribution", name);

		// The single result row holds existing disk usage, maximum database count and average data
		// size per dataspace, in that order.
		List details = DBUtil.getResultAsList(diskSizeSql, 3);

		List data = (List)details.get(0);

		long existingDiskUsage = Long.parseLong((String)data.get(0));

		long maxDB = Long.parseLong((String)data.get(1));

		long avgDataSize = Long.parseLong((String)data.get(2));

		// Projected usage after adding the accounts, for example 100000 existing plus 1000 average
		// times 200 accounts gives 300000, which passes a 409600 limit.
		long dataSize = existingDiskUsage + (avgDataSize * accountsToBeAdded);
		
		// Two files per table; the result, like maxFilesPerSchema, only appears in the log line.
		long fileCount = (staticTableCount * 2L) + ((accountPerSchema * userSpecificTableCount) * 2L);

		boolean status = true;

		// Schemas needed uses integer division, so 205 accounts at 10 per schema count as 20; an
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
		// Delegates with the on-demand flag off.
		return addSchemas( clusterIp, noOfDataspace, dataspacePerSchema, false);
	}

	public static String addSchemas (String clusterIp, String noOfDataspace, String dataspacePerSchema, boolean isOnDemandFlow) throws Exception
	{
		// Starts the asynchronous dataspace creation; the returned text only reports that it was
		// started, not that it finished.
		com.adventnet.sas.accounts.AccountSizingUtil.addSchemas(clusterIp, noOfDataspace, dataspacePerSchema, isOnDemandFlow);
		
		return "Dataspace creation initiated";
	}
	
	public static void commitAccountCreation(String oldStatus) throws Exception
	{
		// oldStatus is the account creation status the grid had before, as chosen by
		// commitDataspaceCreation or commitSchemaCreation.
		AccountUtil.addAccounts(oldStatus);
		LOGGER.log(Level.INFO, "Dataspace creation committed successfully!");
	}


	public static void addAppServerCategory (Map<String,String []> paramVsValue) throws Exception	{

		// Each parameter must be present; a missing key fails with NullPointerException on the
		// array access.
		String category = paramVsValue.get("newcategory")[0];

		// Category names must be unique, so an existing AppServerVersion entry for the name aborts
		// before anything is written.
		if(DBUtil.hasResult( QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.GetAppServerVersionId", category ))){
			throw new Exception( category + ". Value already exists...." );
		}

		String downloadFileName = paramVsValue.get("newbinary")[0];

		String userMinCount = paramVsValue.get("new_user_min_count")[0];

		String scheduleMinCount = paramVsValue.get("new_schedule_min_count")[0];

		String userScheduleMinCount = paramVsValue.get("new_user_schedule_min_count")[0];

		DataObject dObj = DataAccess.constructDataObject();

		// One AppServerVersion row holds the binary file name and the minimum user, schedule and
		// user+schedule server counts.
		Row r = new Row("AppServerVersion");

		r.set("DOWNLOADFILENAME", downloadFileName );
		r.set("CATEGORY", category);
		r.set("USER", userMinCount);
		r.set("SCHEDULE", scheduleMinCount);
		r.set("USERSCHEDULE", userScheduleMinCount);

		dObj.addRow(r);
		
		dObj = SASPersistenceUtil.getPersistence().add(dObj);

		LOGGER.info("App. Server Grid added successfully with details App. Server Grid name: "+category+", Binary(server.tar): "+downloadFileName+", Minimum User App. Server count: "+userMinCount+", Minimum Schedule App. Server Count: "+scheduleMinCount+", Minimum User+Schedule App. Server Count: "+userScheduleMinCount);
	}

	private static String getOldCategory(String id) throws Exception
	{
		// The version id must be numeric; the query returns the category name stored for it.
		long versionId = Long.parseLong(id);

		String query = QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.getAppServerCategory", versionId);
		
		return DBUtil.getResult(query, 1);

	}
	public static void updateAppServerCategory (Map<String,String []> paramVsValue ) throws Exception
	{
		// versionid identifies the row to update; the new name comes from appSrvGridName.
		String id = paramVsValue.get("versionid")[0];

		String oldCatgry = getOldCategory(id);

		String category = paramVsValue.get("appSrvGridName")[0];

		// Update the category name at the scheduler when it changed in production
		if ( !oldCatgry.equals(category) && Configuration.getBoolean("production") )
		{
			// Category and service ids live in HandShake storage; the scheduler is only updated
			// when both exist and the app is not read-only, and the name sent carries a "category"
			// suffix.
			String categoryID = HandShake.getValue( SGSchedulePopulator.getSubGridPropName(id) );

			String serviceID = HandShake.getValue( "service-id" ) ;

			if ( ( categoryID != null && serviceID != null ) && !com.adventnet.sas.provisioning.Configuration.isAppReadOnly) // No need to change category name if appReadOnly
			{
				HTTPRequestInvoker.updateCategory(  serviceID    , categoryID  , category + "category" ) ;
			}

		}

		String downloadFileName = paramVsValue.get("downloadFileName")[0];

		String userMinCount = paramVsValue.get("user_min_count")[0];

		String scheduleMinCount = paramVsValue.get("schedule_min_count")[0];

		String userScheduleMinCount = paramVsValue.get("user_schedule_min_count")[0];

		// Built now with the new values, but run only after the slave-grid backup update below.
		String query = QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.UpdateAppServerCategoryDetails", category,downloadFileName,userMinCount,scheduleMinCount,userScheduleMinCount,id);
		
		// On a slave grid the backup table is renamed from the old category first, while
		// getOldCategory can still read the old name from the main table.
		if(SiteReplicationUtil.isSlaveGrid())
		{
			String oldCategory = getOldCategory(id);
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.ChangeAppServerCategoryInBackupTable", oldCategory, category));
		}
		DBUtil.executeUpdate(query);
	}

	/**
	 * Status and abort requests go to ZacTask keyed by task name ("addCluster",
	 * "addSecondarySlave", "Rejoin Failed Server") and cluster IP; a missing clusterIp key throws
	 * NullPointerException before requireNonNull runs.
	 */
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

	/**
	 * The task is only queued; the fixed response reports that it was added, not that it finished.
	 */
	public static String provisionSecondarySlave(Map<String, String []> paramVsValue) throws Exception
	{
		SecondarySlaveProvisioningTask.addSecondarySlaveProvisioningTask(paramVsValue);
		
		return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
	}

	public static String rejoinFailedServer(Map<String, String []> paramsVsValue) throws Exception
	{
		// Errors are logged and rethrown, so the caller sees the original exception.
		try
		{
			RejoinFailedServer.rejoin(paramsVsValue);
			return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "rejoinFailedServer failed", ex);
			throw ex;
		}
	}

	public static String updateClusterDetails(Map<String, String []> paramsVsValue) throws Exception
	{
		try
		{
			// The cluster IP, master, slave, split-brain status and cluster type are mandatory;
			// everything else is optional.
			String publicIP = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
			GridBean.DBClusterDetail dbcd = new GridBean.DBClusterDetail(publicIP);

			dbcd.masterIP = Objects.requireNonNull(paramsVsValue.get("masterIp")[0], "masterIP is mandatory");
			dbcd.slaveIP = Objects.requireNonNull(paramsVsValue.get("slaveIp")[0], "slaveIp is mandatory");

			// Comma-separated lists are applied only when the parameter is present, so an absent
			// list leaves the field as the constructor set it.
			String[] secSlave = paramsVsValue.get("secslaveIps") == null ? null : paramsVsValue.get("secslaveIps")[0].split(",");
			if(secSlave != null && secSlave.length != 0)
				dbcd.secondarySlaves = new ArrayList<String>(Arrays.asList(secSlave)); //NO I18N

			String[] failedIps = paramsVsValue.get("failedIps") == null ? null : paramsVsValue.get("failedIps")[0].split(",");
			if(failedIps != null && failedIps.length != 0)
				dbcd.failedNodes = new ArrayList<String>(Arrays.asList(failedIps)); 

			String[] freeNodes = paramsVsValue.get("freeIps") == null ? null : paramsVsValue.get("freeIps")[0].split(",");
			if(freeNodes != null && freeNodes.length != 0)
				dbcd.freeNodes = new ArrayList<String>(Arrays.asList(freeNodes)); 

			// Must be an integer; anything else throws NumberFormatException and ends in the catch
			// below.
			dbcd.splitBrainSts = Integer.parseInt(Objects.requireNonNull(paramsVsValue.get("splitbrainsts")[0], "splitBrainSts is mandatory"));

			dbcd.ctype = Objects.requireNonNull(paramsVsValue.get("clusterType")[0], "clusterType is mandatory");
			dbcd.mgClusterIP = Objects.isNull(paramsVsValue.get("mgClusterIP")) ? null : paramsVsValue.get("mgClusterIP")[0]; 
			dbcd.mgMasterIP = Objects.isNull(paramsVsValue.get("mgMasterIP")) ? null : paramsVsValue.get("mgMasterIP")[0]; 
			dbcd.clusterName = paramsVsValue.get("clusterName") == null? null : paramsVsValue.get("clusterName")[0]; 
			dbcd.clusterLabel = paramsVsValue.get("clusterLabel") == null? null : paramsVsValue.get("clusterLabel")[0]; 
			dbcd.clusterSpecificDBUrlPop = paramsVsValue.get("cluster_specific_prop") == null ? null : paramsVsValue.get("cluster_specific_prop")[0]; 
			String dsCreationStatus = Objects.isNull(paramsVsValue.get("dataspaceCreationStatus")) ? null : paramsVsValue.get("dataspaceCreationStatus")[0]; 
			// Only the exact texts "true" or "false" are copied; any other value leaves the field
			// unset.
			if(Objects.nonNull(dsCreationStatus) && (dsCreationStatus.equals("true") || dsCreationStatus.equals("false"))) 
			{
				dbcd.dataspaceCreationStatus = dsCreationStatus;
			}

			// All collected fields go to the remote grid bean in one call; the response is
			// "changed" only when it returns normally.
			APIFactory.getGridRemote().updateClusterDetails(dbcd);
			return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"changed\"}";
		}
		catch (Exception ex)
		{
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

			// Swaps the failed node address for the replacement in the cluster's records for the
			// given component type.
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
        // The job must exist in the SAS default queue, otherwise the scheduler throws; the job is
        // fetched, its admin status cleared and written back.
        RepetitiveJob schedulerJob = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchRepetitiveJob(jobId);
        schedulerJob.setAdminStatus(false);
        JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).updateRepetitiveJob(schedulerJob);
        LOGGER.info("Job (ID: " + jobId + ")  disabled");
    }

	private static void disableSasClusterJob(long jobId) throws Exception
    {
		// Looks in the SAS default queue first and falls back to the app default queue when the
		// scheduler reports the job missing there; threadPoolName records which queue to write
		// back to.
		RepetitiveJob schedulerJob; 
		String threadPoolName;
		try {
			 schedulerJob = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchRepetitiveJob(jobId);
			 threadPoolName = SGSchedulePopulator.getSASDefaultQueue();
		}catch(TaskEngineException te) {
			LOGGER.info("Job (ID: " + jobId + ")  does not present in SAS-default, Checking in App main");
			schedulerJob = JobScheduler.getInstance(SGSchedulePopulator.getAppDefaultQueue()).fetchRepetitiveJob(jobId);
			threadPoolName = SGSchedulePopulator.getAppDefaultQueue();
		}
        
        schedulerJob.setAdminStatus(false);
        JobScheduler.getInstance(threadPoolName).updateRepetitiveJob(schedulerJob);
        LOGGER.info("Job (ID: " + jobId + ")  disabled");
    }



  // Disables all schedule jobs that are related to a specific cluster.
  public static String disableClusterSpecificSchedules(Map<String, String[]> paramsVsValue) throws Exception {
    // Every check below must pass before any job is touched; failure_audit holds the reason shown
    // to the caller.
    String clusterIP = Objects.requireNonNull(paramsVsValue.get("clusterIp")[0], "clusterIp is mandatory");
    String dbType = Objects.requireNonNull(paramsVsValue.get("clusterType")[0], "clusterType is mandatory");
    LOGGER.info("Request to delete cluster: " + clusterIP + " - Type: " + dbType);
    String audit_type = "Disable SAS schedules";
    APIFactory.getAuditLocal().audit("Request to disable jobs for " + dbType
      + " cluster: " + clusterIP, clusterIP, audit_type);
    String failure_audit = null;

    try {
      // Only MySQL and Postgres clusters can be disabled.
      if (!"MYSQL".equals(dbType) && !"POSTGRES".equals(dbType)) {
        throw new Exception("Cluster deletion not supported for : " + dbType);
      }

      // The cluster IP must already be provisioned.
      if (!ClusterProvisioningTask.isClusterIPAdded(clusterIP)) {
        failure_audit = "Cluster: " + clusterIP + " not yet provisionsed.";
        throw new Exception(failure_audit);
      }

      // Fail if its a main cluster
      if (clusterIP.equals(
        com.adventnet.sas.provisioning.Configuration.get("mainclusterip")
      )) {
        failure_audit = "Main cluster can not be disabled";
        throw new Exception(failure_audit);
      }

      // Fail if its a backup cluster
      if (com.adventnet.sas.provisioning.Configuration.getDownloadServerIP().equals(clusterIP)) {
        failure_audit = "Backup cluster can not be disabled";
        throw new Exception(failure_audit);
      }

      // Fail if cluster contains any dataspaces
      Long count = DBUtil.getResultSetAsLong(
        QueryProvider.get("com.zoho.sas.clustermigration.getDataspaceCount", clusterIP)
      );

      // A cluster that still holds dataspaces is refused.
      if (count > 0L) {
        failure_audit = "Dataspace (count:" + count + ") exist. So can not disable the cluster.";
        throw new Exception(failure_audit);
      }

      // The first row holds the DB master id followed by four job ids: bulk import/export, CMS,
      // sar stats and dataspace monitoring.
      List list = DBUtil.getResultAsList(
        QueryProvider.get("com.zoho.sas.clustermigration.getClusterDetailAndJobs", clusterIP), 5
      );
      list = (List) list.get(0);

      // First disables all kinds of relevant schedule jobs
      disableJob(Long.parseLong(list.get(1).toString()));
      APIFactory.getAuditLocal().audit("BulkImportExport disabled - Job ID:" + list.get(1).toString(), clusterIP, audit_type);
      disableJob(Long.parseLong(list.get(2).toString()));
      APIFactory.getAuditLocal().audit("CMS disabled - Job ID:" + list.get(2).toString(), clusterIP, audit_type);
      disableJob(Long.parseLong(list.get(3).toString()));
      APIFactory.getAuditLocal().audit("SarStats disabled - Job ID:" + list.get(3).toString(), clusterIP, audit_type);
      disableJob(Long.parseLong(list.get(4).toString()));
      APIFactory.getAuditLocal().audit("DataspaceMonitoringSchedule disabled -Job ID:" + list.get(4).toString(), clusterIP, audit_type);

      //Update dataspace creation status in main db.
      Long dbMasterId = Long.parseLong(list.get(0).toString());
      // Stops new dataspaces being placed on this cluster by setting its add-dataspace status to
      // false.
      int change = DBUtil.executeUpdate(
        QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", dbMasterId, false)
      );

      APIFactory.getAuditLocal().audit("Dataspace creation disabled - update status: " + change, clusterIP, audit_type);
      APIFactory.getAuditLocal().audit("Cluster's SAS schedules disabled successfully.", clusterIP, audit_type);
      return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"disabled\"}";
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Cluster specific job disable failed ", ex);

      // Errors not raised by the checks above get a generic audit text naming the cluster.
      if (failure_audit == null) {
        failure_audit = "cluster specific jobs disable failed for cluster : " + clusterIP;
      }

      APIFactory.getAuditLocal().audit(failure_audit, clusterIP, audit_type);
    }

    // Failures are reported as status code 1 in the response instead of being thrown.
    return "provresponse={\"pstatuscode\"=1,\"pstatusmsg\"=\"" + failure_audit + "\"}";
  }

  public static String provisionNode(Map<String, String[]> paramsVsValue) throws Exception {
    String nodeIp = Objects.requireNonNull(paramsVsValue.get("addNodeIp")[0], "addNodeIp is mandatory");
    String nodeType = Objects.requireNonNull(paramsVsValue.get("addNodeType")[0], "addNodeType is mandatory");
    // clusterTag is optional here but required further down for database nodes.
    String clusterTag = paramsVsValue.get("clusterTag") == null ? null : paramsVsValue.get("clusterTag")[0];
    LOGGER.info("Add Grid Node " + nodeIp + " for type : " + nodeType + ", to cluster : " + clusterTag);
    String userName = com.adventnet.sas.provisioning.Configuration.get("server-username");
    // Called for its side effect only; the returned value is not kept.
    com.adventnet.sas.provisioning.Configuration.nodePassword();

    // metaData starts as the node type and is narrowed below for database and Redis-account nodes.
    String metaData = nodeType;
    // An address already present in the grid returns status code 1 without further checks.
    if (GridNode.doesAddressExist(nodeIp)) {
      return "provresponse={\"pstatuscode\"=1,\"pstatusmsg\"=\"Node already provisioned.\"}";
    }

    try {
      // Throws when the node cannot be provisioned, which lands in the catch and yields status
      // code 2.
      ClusterProvisioningTask.checkIsProvisionable(nodeIp);

      // Both MySQL and Postgres nodes are provisioned with the "MYSQL" metadata and need a cluster
      // tag.
      if ("MYSQL".equals(nodeType) || "POSTGRES".equals(nodeType)) {
        metaData = "MYSQL";
        if (clusterTag == null) {
          throw new Exception("clusterTag should be specified for DBserver");
        }
      }

      // An application server becomes "REDIS" when the configured server user equals the
      // redis-instance account.
      if (nodeType.equals("APPLICATION_SERVER")) {
        String redisAccount = com.adventnet.sas.provisioning.Configuration.get("redis-instance");

        if (userName.equalsIgnoreCase(redisAccount)) {
          metaData = "REDIS";
        }
      }

      APIFactory.getProvisioningRemote().provisionNode(nodeIp, clusterTag, true, metaData);
      return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "provision node(ip :" + nodeIp + ") failed  ", ex);
      APIFactory.getAuditLocal().audit("provision node [ip:" + nodeIp + ", type : " + nodeType
        + ", tag : " + clusterTag + "] failed with exception : " + ex.getMessage());
      // Exceptions are audited and turned into status code 2 with the exception message.
      return "provresponse={\"pstatuscode\"=2,\"pstatusmsg\"=\"" + ex.getMessage() + "\"}";
    }
  }

  public static String addClusterIp(Map<String, String[]> paramsVsValue) throws Exception {
    String cip = Objects.requireNonNull(paramsVsValue.get("cip")[0], "cip is mandatory");

    // An already added IP returns status code 1 without auditing.
    if (ClusterProvisioningTask.isClusterIPAdded(cip)) {
      return "provresponse={\"pstatuscode\"=1,\"pstatusmsg\"=\"clusterIp already added.\"}";
    }

    // Starts as the failure text and is replaced only after provisioning succeeds, so the audit in
    // the finally block records whichever outcome happened.
    String msg = "Cannot add cluster IP. " + cip + " is already in use.";

    try {
      ClusterProvisioningTask.checkClusterIP(cip);
      // Provisions the address as a cluster IP, with no tag and the node flag false.
      APIFactory.getProvisioningRemote().provisionNode(cip, null, false);
      msg = "Cluster IP " + cip + " added successfully";
    }
    catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Add (clusterIp :" + cip + ") failed  ", ex);
      return "provresponse={\"pstatuscode\"=2,\"pstatusmsg\"=\"" + ex.getMessage() + "\"}";
    }
    finally {
      APIFactory.getAuditLocal().audit(msg);
    }

    return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";

  }

  public static String provisionCluster(Map<String, String[]> paramVsValue) throws Exception {
    ClusterDetail cd = ClusterProvisioningTask.formClusterDetail(paramVsValue);
    // Only the first secondary slave, or an empty string, goes into the log line.
    String secSlaveIP = cd.secondarySlaves.size() > 0 ? (String) cd.secondarySlaves.get(0) : "";
    LOGGER.info("Request to add cluster -" + cd);
    LOGGER.log(Level.INFO, "Request to add cluster - clusterIp :{0} ,  Master : {1}, Slave : {2} , SecSlave : {3} , Cluster Label {4}",
      new Object[] { cd.publicIP, cd.masterIP, cd.slaveIP, secSlaveIP, cd.clusterLabel });
    // Provisioning is queued as a task; the response only confirms it was added.
    ClusterProvisioningTask.addProvisioningTask(cd);
    return "provresponse={\"pstatuscode\"=0,\"pstatusmsg\"=\"added\"}";
  }

  public static void changeClusterName(Map<String, String[]> paramVsValue) throws Exception {
    String cip = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "clusterIp is mandatory");
    String cName = Objects.requireNonNull(paramVsValue.get("clusterName")[0], "clusterName is mantory");
    // A missing map entry fails with NullPointerException on the array access before the message
    // check.
    ClusterProvisioningTask.changeClusterName(cip, cName);
  }

  public static String dropSegmentCacheForLoginName(Map<String, String[]> paramVsValue) throws Exception {
    // Checked twice: first that the parameter exists at all, then that its first value is set.
    Objects.requireNonNull(paramVsValue.get("loginName"), "loginName is mandatory; no value was set");
    String loginName = Objects.requireNonNull(paramVsValue.get("loginName")[0], "loginName is mandatory; no value was set");

    String[] segments = Objects.requireNonNull(paramVsValue.get("segmentNames"), "segmentNames param is mandatory; no value was set");
    String responseMsg = "provresponse={\"pstatuscode\"=%s,\"pstatusmsg\"=\"%s\"}";
    String failedSegments = "";
    boolean isUserExcp = false;
    LOGGER.log(Level.INFO, "Request to drop cache for user : {0} , segments : {1} ", new Object[] { loginName, Arrays.toString(segments) });
    // Saved so the finally block can return the thread to the database it was on before switching
    // to the user's space.
    Object mainDBThreadLocal = SASThreadLocal.getThreadLocal();

    try {
      SASThreadLocal.setThreadLocalForDomain(loginName);

      // Segments are invalidated one by one; a failing segment is logged and remembered, and the
      // loop goes on.
      for (String segmentName : segments) {
        try {
          CGCache.getInstance(segmentName).invalidate();
        }
        catch (Exception e) {
          String logMessage = "Unable to drop cache for " + segmentName + ". Exception - ";
          LOGGER.log(Level.INFO, logMessage, e);
          failedSegments = failedSegments + segmentName + ", ";
        }
      }
    }
    catch (DataAccessException ex) {
      String logMessage = "Unable to switch to " + loginName + "'s user space. Exception - ";
      LOGGER.log(Level.INFO, logMessage, ex);
      isUserExcp = true;
    }
    finally {
      SASThreadLocal.setThreadLocal(mainDBThreadLocal);
    }

    // A failed switch wins over segment failures; no failures at all means "dropped".
    if (isUserExcp) {
      responseMsg = String.format(responseMsg, "1", "Unable to switch to " + loginName + "'s user space.");
    }
    else if (failedSegments.isEmpty()) {
      responseMsg = String.format(responseMsg, "0", "dropped");
    }
    else {
      // Turns the trailing ", " into " segment(s)", so "a, b, " becomes "a, b segment(s)".
      failedSegments = failedSegments.replaceAll(", $", " segment(s)");
      responseMsg = String.format(responseMsg, "1", "unable to drop : " + failedSegments);
    }
    return responseMsg;
  }

  public static void deleteAppServerCategory(Map<String, String[]> paramVsValue) throws Exception {
    String gridName = paramVsValue.get("appSrvGridName")[0];
    // The version id must be numeric; it keys the servers query, the scheduler sub-grid name and
    // the delete.
    Long versionId = new Long(paramVsValue.get("versionid")[0]);
    LOGGER.info("Going to remove the App. Server Grid: " + gridName);
    String query = QueryProvider.get("com.adventnet.sas.provisioning.AppServerGrid.GetAppServerIDsForAppGrid", versionId);

    // Deletion is refused while any application server is still assigned to the grid.
    if (DBUtil.hasResult(query)) {
      throw new Exception(
        "The App. Server Category: '" + gridName + "' has Application Servers in its Grid. Cannot delete the App. Server Grid.");
    }

    String subGridName = SGSchedulePopulator.getSubGridPropName(versionId + "");
    String categoryID = HandShake.getValue(subGridName);

    // The scheduler category exists only when a HandShake value is stored under the sub-grid name;
    // it is deleted and that stored value removed.
    if (categoryID != null) {
      HTTPRequestInvoker.deleteCategory(categoryID, HandShake.getServiceIDAsString());
      HandShake.deleteValue(subGridName);
      LOGGER.info("Successfully deleted the App. Server Grid: " + gridName + " in TaskEngine");
    }

    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.AppServerGrid.deleteAppServerGrid", versionId));
    LOGGER.info("Successfully deleted the App. Server Grid: " + gridName);
  }

  /**
   * This method checks if the given string is a valid value or not.
   *
   * @param value The string to be checked. Example - "mytpname"
   * @return boolean value. Returns <code>true</code> if it's valid else <code>false</code>
   */
  private static boolean isValidString(String value) {
    return (value != null) && (!value.isEmpty()) && (!value.equals("null"));
  }

  /**
   * Returns a partial query to update feature details, using the values provided as input. <br>
   * Only the values that are non-null, non-empty and not the text "null" are included. <br><br>
   *
   * @param threadPoolName        The value to be updated in <code>THREADPOOL_NAME</code> column. Example - "zsasfdbulkexport_elb_ps_test"
   * @param appServerGrid         The value to be updated in <code>APPSERVER_GRID</code> column. Example - "sasappservertest"
   * @param parallelCount         The value to be updated in <code>PARALLELISM_COUNT</code> column. Example - "10"
   * @return The query which has the column name and it's corresponding value as a pair. <br>
   *         Example - "THREADPOOL_NAME='zsasfdbulkexport_elb_ps_test',APPSERVER_GRID='sasappservertest',PARALLELISM_COUNT='10'"
   */
  public static String generateUpdateClauseForFD(String threadPoolName, String appServerGrid, String parallelCount) {
    // Joins the valid pairs with commas; when all three inputs are invalid the result is the empty
    // string.
    StringJoiner updateSetClause = new StringJoiner(",");

    // Single quotes are doubled so that the values stay inside their SQL literals
    if (isValidString(threadPoolName)) {
      updateSetClause.add("THREADPOOL_NAME='" + threadPoolName.replace("'", "''") + "'");
    }

    if (isValidString(appServerGrid)) {
      updateSetClause.add("APPSERVER_GRID='" + appServerGrid.replace("'", "''") + "'");
    }

    if (isValidString(parallelCount)) {
      updateSetClause.add("PARALLELISM_COUNT='" + parallelCount.replace("'", "''") + "'");
    }

    return updateSetClause.toString();
  }

  /**
   * This method helps to update <b>Threadpool Name</b>, <b>Appserver Grid Name</b> and <b>Parallelism count</b> in FeatureDetails table
   * of each of the given clusters. If the update fails for a cluster, it is recorded and the rest of the clusters are still updated.
   * @return a message telling whether the update succeeded or listing the clusters where it failed.
   */
  public static String updateFeatureDetails(Map<String, String[]> paramVsValue) throws Exception {
    // DR grids only receive changes, so updates here are refused.
    if (SiteReplicationUtil.isSlaveGrid()) {
      LOGGER.log(Level.INFO, "This is a DR grid, so updating FeatureDetails is not allowed.");
      return "Update not allowed on DR grid.";
    }

    // clusterIp holds comma-separated cluster IPs; every listed parameter must exist or the array
    // access throws NullPointerException.
    String clusterIps = paramVsValue.get("clusterIp")[0]; // comma separated cluster_ips
    String featureName = paramVsValue.get("featureName")[0];
    String threadPoolName = paramVsValue.get("threadPoolName")[0];
    String appServerGrid = paramVsValue.get("appServerGrid")[0];
    String parallelCount = paramVsValue.get("parallelCount")[0];
    String updateSetClause = generateUpdateClauseForFD(threadPoolName, appServerGrid, parallelCount);

    // An empty set clause or feature name gives a message instead of running any update.
    if (updateSetClause.isEmpty() || featureName.isEmpty()) {
      return "cannot update feature details since featureName or values is empty";
    }

    // Single quotes are doubled so that the feature name stays inside its SQL literal
    String updateQuery = QueryProvider.get("com.zoho.sas.util.GridUtil.updateFeatureDetails", updateSetClause, featureName.replace("'", "''"));
    LOGGER.info("Prepared update query for feature details: " + updateQuery + " | Target Clusters: " + clusterIps);
    // Synchronized because the pool threads add to it concurrently.
    List<String> failedClusters = Collections.synchronizedList(new ArrayList<>());
    // At most five clusters are updated at the same time.
    ExecutorService executor = Executors.newFixedThreadPool(5);
    for (String clusterIp : clusterIps.split(",")) {
      executor.submit(
        () -> {
          Object oldThreadLocal = null;
          try {
            // The cluster id names the per-cluster database domain "sas_cluster_space_<id>", and
            // the update runs inside that domain.
            String clusterId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", clusterIp),
              1);
            String domainName = "sas_cluster_space_" + clusterId;
            oldThreadLocal = SASThreadLocal.setThreadLocalForDomain(domainName);
            // A new thread pool name first gets its export retry repetition created if it is
            // missing.
            if (isValidString(threadPoolName)) {
              InstallClusterSpecificMeta.checkAndCreateExportRetryRepitition(threadPoolName);
            }
            DBUtil.executeUpdate(updateQuery);
            LOGGER.log(Level.INFO, "Feature details updated for Cluster IP: " + clusterIp);
          }
          catch (Exception e) {
            failedClusters.add(clusterIp);
            LOGGER.log(Level.WARNING, "Error updating feature details for Cluster IP: " + clusterIp, e);
          }
          finally {
            // The thread-local is reset only when the switch returned an earlier value.
            if (oldThreadLocal != null) {
              try {
                SASThreadLocal.setThreadLocal(oldThreadLocal);
              }
              catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to reset thread-local for Cluster IP: " + clusterIp, e);
              }
            }
          }
        }
      );
    }
    executor.shutdown();
    // Waits up to one hour; clusters still running after that are neither in the failed list nor
    // waited for.
    boolean finished = executor.awaitTermination(1, java.util.concurrent.TimeUnit.HOURS);
    if (!finished) {
      LOGGER.log(Level.WARNING, "Timeout elapsed before completing feature update tasks for all clusters.");
    }
    LOGGER.info("Failed to update feature details for the following clusters " + failedClusters);
    // Lists at most five IPs, for example seven failures show the first five and ", and 2 more".
    String failedSummary =
      (failedClusters.size() > 5)
        ? String.join(", ", failedClusters.subList(0, 5)) + ", and " + (failedClusters.size() - 5) + " more"
        : String.join(", ", failedClusters);
    return "result=" + (failedClusters.isEmpty() ? "Feature details updated successfully."
      : "Feature update failed for clusters: " + failedSummary + ". Check app logs.");

  }

  /**
   * This method helps to set/update the property <code>dbcluster_specific_features_enabled</code> in the
   * GridConfiguration table. The property value is derived from the <b>enable</b> request parameter, and it'll
   * be set to <b>true</b> or <b>false</b>.
   *
   * @param paramVsValue <b>Request parameters</b> that include the following:
   *                     <ul>
   *                       <li><b>enable</b> :
   *                             A boolean value (<code>true</code>/<code>false</code>) provided as a request parameter
   *                             to indicate whether the cluster-specific export feature should be enabled.</li>
   *                     </ul>
   */
  public static void enableClusterSpecificExport(Map<String, String[]> paramVsValue) throws Exception {
    if (SiteReplicationUtil.isSlaveGrid()) {
      LOGGER.log(Level.INFO, "This is DR grid, so update in enableClusterSpecificExport is not allowed.");
      return;
    }
    // Any value other than "true", ignoring case, disables the feature.
    boolean isEnable = Boolean.parseBoolean(paramVsValue.get("enable")[0]);
    String isEnableStr = (isEnable ? "true" : "false");
    com.adventnet.sas.provisioning.Configuration.set("dbcluster_specific_features_enabled", isEnableStr);
    // the export jobs read the switch afresh
    ProcessExport.isClusterSpecExportEnabled = null;
    LOGGER.info("Property dbcluster_specific_features_enabled would have updated to " + isEnableStr + " , if it was already existed in GridConfiguration.");
  }

  public static String fetchFeatureDetails(Map<String, String[]> paramVsValue) throws Exception {
    // Column 0 is the cluster id and column 2 the cluster IP of each database cluster returned for
    // argument 1.
    List<List> clusterDetails =
      DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.share.CollaborationBean.GetDBClusterIDsAndType", 1), 3);
    Iterator it = clusterDetails.iterator();
    JSONObject fDetails = new JSONObject();

    while (it.hasNext()) {
      List cluster = (List) it.next();
      Long cid = Long.parseLong((String) cluster.get(0));
      String cip = (String) cluster.get(2);
      Object oldTl = null;

      try {
        // Feature details are read from each cluster's own domain; the result JSON maps cluster IP
        // to the list of five-column rows.
        oldTl = SASThreadLocal.setThreadLocalForDomain("sas_cluster_space_" + cid);
        fDetails.put(cip, DBUtil.getResultAsList(QueryProvider.get("com.zoho.sas.util.GridUtil.fetchFeatureDetails"), 5));
      }
      finally {
        if (oldTl != null) {
          SASThreadLocal.setThreadLocal(oldTl);
        }
      }
    }

    return fDetails.toString();
  }

  public static void updateZohoAlert(Map<String,String[]> paramVsValue) throws Exception{
    Object obj = null;
    try{
      // Works on the main database; the earlier thread-local is put back in the finally block.
      obj = SASThreadLocal.setToMainDatabase();
      String mailIds = Objects.requireNonNull(paramVsValue.get("zohoAlertMail")[0], "Alert Mail Id is mandatory");
      // The mail ids arrive hex-encoded and are decoded to text with the platform charset.
      mailIds = new String(BASE16_DECODE(mailIds));
      LOGGER.log(Level.INFO, "Zoho Mail Ids : {0}", mailIds);
      String mails = com.adventnet.sas.provisioning.Configuration.get("zoho-mail-id");
      // Existing ids are deduplicated through a set before the new ids are appended.
      if (Objects.nonNull(mails) && !mails.trim().isEmpty()) {
        String[] strParts = mails.trim().split(",");
        HashSet<String> mailidSet = new HashSet<>(Arrays.asList(strParts));
        // Strips the brackets and spaces from the set's text form, so [a, b] becomes "a,b"; the
        // set gives no fixed order.
        mails = mailidSet.toString().replaceAll("\\[|\\]", "").replaceAll(",\\s+", ",");
        mails = mails +","+mailIds.trim();
      }
      else{
        mails = mailIds.trim();
      }
      com.adventnet.sas.provisioning.Configuration.set("zoho-mail-id", mails.trim());
    }finally{
      if( obj != null ){
        SASThreadLocal.setThreadLocal(obj);
      }
    }
  }
  /**
   * This method enables automatic dataspace creation. When additional default clusters exist, dataspace
   * creation in the main cluster is disabled first.
   *
   * @param paramVsValue <b>Request parameters</b> that include the following:
   *                     <ul>
   *                       <li><b>isAddnlDeftClusExt</b> :
   *                             An optional boolean value (<code>true</code>/<code>false</code>) provided as a request parameter
   *                             to indicate whether an additional default cluster exists. When absent, it is derived
   *                             from the number of default clusters.</li>
   *                     </ul>
   */
  public static void enableAutoDataspaceCreation(Map<String, String[]> paramVsValue) throws Exception {
    if (SiteReplicationUtil.isSlaveGrid()) {
      LOGGER.log(Level.INFO, "This is DR grid, so update in enableAutoDataspaceCreation is not allowed.");
      return;
    }
    String[] isAddnlDfltClusExists = paramVsValue.get("isAddnlDeftClusExt");
    // An explicit isAddnlDeftClusExt parameter wins; otherwise more than one default cluster means
    // dataspace creation on the main cluster is turned off.
    boolean disableSpaceCrntInMainClus = isAddnlDfltClusExists != null ? Boolean.parseBoolean(isAddnlDfltClusExists[0]) : (Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetNoOfDefaultClusters"),1)) > 1);
    if (disableSpaceCrntInMainClus) {
      // Sets the add-dataspace status of the main DB master to false.
      DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", DSParams.DBMASTERID, false));
    }
    com.adventnet.sas.provisioning.Configuration.set("auto_dataspace_creation", "true");
  }



	public static void enableAutoDsCreation(Map<String, String[]> paramVsValue) throws Exception
	{
		Object obj = null;
		try
		{
			// Switched to the main database before the DR check so the finally block always has a
			// context to restore.
			obj = SASThreadLocal.setToMainDatabase();
			if(SiteReplicationUtil.isSlaveGrid())
			{
				throw new Exception("This is DR grid, enabling Auto Dataspace Creation is not allowed.");
			}
			String freeDsThresholdStr = Configuration.getString("sas.min.free.dataspace.threshold");
			String multiDsPerSchemaStr = Configuration.getString("sas.multi.dataspace.per.schema");
			// Both properties must be set and the per-schema flag must read true or false,
			// ignoring case.
			if(!Objects.nonNull(freeDsThresholdStr) || !Objects.nonNull(multiDsPerSchemaStr)
					|| !multiDsPerSchemaStr.equalsIgnoreCase("true") && !multiDsPerSchemaStr.equalsIgnoreCase("false"))
			{
				throw new Exception("The required GLobal CE properties sas.min.free.dataspace.threshold and sas.multi.dataspace.per.schema are not configured");
			}
			// fails with NumberFormatException if the threshold is not numeric
			Integer.parseInt(freeDsThresholdStr.trim());
			com.adventnet.sas.provisioning.Configuration.set("auto_dataspace_creation", "true");
			LOGGER.log(Level.INFO, "The Auto Dataspace Creation is enabled");
		}
		finally
		{
			if(obj != null)
			{
				SASThreadLocal.setThreadLocal(obj);
			}
		}
	}

	public static boolean checkProvCompatibility(String provVersion) throws Exception
	{
		// Runs the provisioning command on the backup server; an output of "0" after trimming
		// means the version is compatible.
		String command = com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD checkProvCompatibility " + provVersion);
		String backupServer = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
		String status = SASSshUtil.execute(backupServer, command);
		return status.trim().equals("0");
	}

	public static void addPropagationEntry(Map<String, String[]> paramVsValue) throws Exception
	{
		// type names a Propagator.PropagationType constant; an unknown name is logged and
		// rethrown.
		String[] paramType = paramVsValue.get("type");
		String[] longWork = paramVsValue.get("longWork");
		String[] strWork = paramVsValue.get("strWork");
		if(Objects.isNull(paramType) || paramType.length == 0)
		{
			LOGGER.log(Level.INFO, "type is null or empty. So propagation is skipped.");
			return;
		}
		Propagator.PropagationType type = null;
		try
		{
			type = Propagator.PropagationType.valueOf(paramType[0]);
		}
		catch(IllegalArgumentException e)
		{
			LOGGER.log(Level.SEVERE, "Invalid enum type.", e);
			throw e;
		}
		// A string work value wins over a long one; with neither, 0L is propagated.
		Object work = 0L;
		if(Objects.nonNull(strWork) && strWork.length > 0)
		{
			work = strWork[0];
		}
		else if(Objects.nonNull(longWork) && longWork.length > 0)
		{
			work = Long.valueOf(longWork[0]);
		}
		// Chooses the long or string propagate overload based on which parameter supplied the
		// value.
		if(work instanceof Long)
		{
			Propagator.propagate(Long.valueOf(String.valueOf(work)), type);
		}
		else
		{
			Propagator.propagate(String.valueOf(work), type);
		}
		LOGGER.log(Level.INFO, "Propagation entry added for type {0} and work {1}", new Object[] {type, work});
	}
	
	public static void addRedisCategoryEntry(Map<String, String[]> paramVsValue) throws Exception
	{
		String[] categoryArr = paramVsValue.get("category");
		if(Objects.isNull(categoryArr) || categoryArr.length == 0)
		{
			LOGGER.log(Level.INFO, "category is null or empty. So exiting add redis category entry.");
			return;
		}
		// Without a replication parameter, null is passed for every category.
		Integer replication = null;
		String[] replicationArr = paramVsValue.get("replication");
		if(Objects.nonNull(replicationArr) && replicationArr.length > 0)
		{
			replication = Integer.valueOf(replicationArr[0]);
		}
		// The category parameter may list several categories separated by commas; each is added or
		// updated in turn.
		String[] categories = categoryArr[0].split(",");
		for(String category : categories)
		{
			ProvisioningBean.addOrUpdateRedisClusterCategory(category, replication);
		}
		LOGGER.log(Level.INFO, "Adding redis cluster category entry completed for category {0} replication {1}", new Object[] {categoryArr[0], replication});
	}
	
	public static void clearRedisCrossDCReplStatus(Map<String, String[]> paramVsValue)
	{
		// Clears the stored replication status per cluster IP.
		RedisReplController.clearCipVsReplStatus();
	}
	
	public static String resumeOfflineMoveds(Map<String, String[]>paramVsValue) throws Exception
	{
		// Fails with a NO_PROPERTY, INCORRECT_FORMAT, NO_REPETITION or NO_THREADPOOL message when
		// the move pool is not set up.
		String[] poolAndRepetion = GridUtil.checkAndValidateThreadpool();
		String threadPoolName = poolAndRepetion[0];
		String repetitionName = poolAndRepetion[1];
		Long jobId = null;
		try
		{
			// The job id must be numeric; it reuses the existing job id so the job picks up the
			// stored move details.
			jobId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("jobId")[0], "job Id is mandatory"));
			
			OneTimeJob otj = new OneTimeJob(jobId, AccountImportExport.class.getName());
			// No transaction timeout, the configured retry repetition, and a start one second from
			// now.
			otj.setTransactionTimeout(-1);
			otj.setRetryRepetition(repetitionName);
			otj.setTimeOfExecution(System.currentTimeMillis()+1000L);
			JobScheduler.getInstance(threadPoolName).submitOneTimeJob(otj);

			String msg = "Offline move Dataspace resumed Successfully for JobID: "+jobId;
			LOGGER.log(Level.INFO, msg);
			return msg;
		}
		catch(Exception ex)
		{
			String errMsg = "Exception while resume offline move dataspace for JobID: "+jobId;
			LOGGER.log(Level.SEVERE, errMsg);
			throw ex;
		}
	}

	/**
	 * Each dataspace gets its own transaction and job, so a failure stops the loop but keeps the
	 * ones already scheduled; the error response lists them.
	 */
	public static String moveDataspace(Map<String, String[]> paramVsValue) throws Exception
	{
		List<String> moveDSInitiatedList = new ArrayList<>();
		Object obj = null;
		try
		{
			obj = SASThreadLocal.setToMainDatabase();
			String accNames = Objects.requireNonNull(paramVsValue.get("dataspaceName")[0],"dataspace name is mandatory");
			String destCip = Objects.requireNonNull(paramVsValue.get("destClusterIP")[0],"destination cluster IP is mandatory");
			String destdb = Objects.requireNonNull(paramVsValue.get("destSchema")[0], "destination Schema is mandatory");
			boolean onSlave = Boolean.parseBoolean(Objects.requireNonNull(paramVsValue.get("onSlave")[0], "onSlave field is mandatory"));
			
			// Needs provisioning support level 1 before anything is scheduled.
			if(!SiteReplicationUtil.isCompatibleSasProvisioning(1))
			{
				throw new Exception("SAS Provisioning version is not compatible. Update to the latest version.");
			}
			// Same parsing and marker messages as checkAndValidateThreadpool; the value must be
			// "<threadpool>:<periodic repetition>".
			String threadPoolVsrepetion = Configuration.getString("movedataspace.threadpool.repetition.name");
			if(Objects.isNull(threadPoolVsrepetion))
			{
				throw new Exception("The property movedataspace.threadpool.repetition.name is not set in the configuration.properties, configure the property and retry NO_PROPERTY");
			}
			String[] poolAndRepetion = threadPoolVsrepetion.split(":");
			if(poolAndRepetion.length != 2)
			{
				throw new Exception("The value configured for the property movedataspace.threadpool.repetition.name is incorrect. Value format is [threadpool]:[periodic-repetion] INCORRECT_FORMAT");
			}
			String threadPoolName = poolAndRepetion[0];
			String repetitionName = poolAndRepetion[1];
			validateThreadpoolAndRepeitition(threadPoolName, repetitionName);
			
			// dataspaceName carries a hex-encoded JSON array of dataspace names.
			accNames = new String(GridUtil.BASE16_DECODE(accNames));
			JSONArray jsonAccArr = new JSONArray(accNames);
			
			Map<String,Boolean> accNameVsIsSlave = new HashMap<>();
			
			// When copying from the slave, replication is checked once per database cluster and
			// the result is shared by every dataspace on it.
			if(onSlave)
			{
				Map<String,Boolean> dbMasterIDVsIsSlave = new HashMap<>();
				List<String> replLagCheckedClusters = new ArrayList<>();
				for(Object accountName : jsonAccArr)
				{
					String accName = String.valueOf(accountName).trim();
					
					Object jbossdbTL = null;
					String dbMasterId;
					try
					{
						jbossdbTL = SASThreadLocal.setThreadLocalForDomain(accName);
						dbMasterId = String.valueOf(SASThreadLocal.getDBMasterId());
					}
					finally
					{
						SASThreadLocal.setThreadLocal(jbossdbTL);
					}
					// checkReplicationLag adds the cluster to the checked list only on success, so
					// a Postgres cluster, which returns false, is checked again for each
					// dataspace.
					if(!replLagCheckedClusters.contains(dbMasterId))
					{
						dbMasterIDVsIsSlave.put(dbMasterId, checkReplicationLag(accName, replLagCheckedClusters));
					}
					accNameVsIsSlave.put(accName, dbMasterIDVsIsSlave.get(dbMasterId));
				}
			}
			
			for(Object accountName : jsonAccArr)
			{
				String accName = String.valueOf(accountName).trim();
				
				long userDomainid;
				Object jbossdbTL = null;
				try
				{
					jbossdbTL = SASThreadLocal.setThreadLocalForDomain(accName);
					
					userDomainid = SASThreadLocal.getUserId();
					LOGGER.log(Level.INFO, "Userver Domain ID:{0}",userDomainid);
					
					// User ids 1 and 2 belong to the admin and reference dataspaces, which may not
					// be moved.
					if(userDomainid == 1 || userDomainid == 2)
					{
						throw new Exception("admin/REFERENCE dataspace is restricted to move!");
					}
				}
				finally
				{
					SASThreadLocal.setThreadLocal(jbossdbTL);
				}
				// An existing schema must pass the cross-grid check; the two labels instead create
				// a new schema.
				if(!destdb.equals("New Schema") && !destdb.equals("Dedicated Schema"))
				{
					AccountImportExport.checkForCrossGridMovement(accName, destdb);
					AccountImportExport.setMoveDsAccCreationStatus(true);
				}
				else
				{
					// destdb is replaced by the new schema's name, so later dataspaces in the same
					// request go to that schema through the existing-schema branch.
					destdb = GridUtil.createSchema(destdb, accName, destCip);
				}
				
				String sql = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MoveDataspaceDestDetails", destCip, destdb);
				long toCustomerId = DBUtil.getResultSetAsLong(sql);
				
				// The sequence value becomes both the import/export record's job id and the
				// scheduler job id.
				Long jId = SASPersistenceUtil.getNextSequenceValue();
		        TransactionManager tm = DataAccess.getTransactionManager();
		        try 
		        {
					tm.begin();
					// Locks the AccountCreation-Status row until commit, so other flows taking the
					// same lock run one at a time.
					DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "AccountCreation-Status")+" FOR UPDATE", 1);
					
					// Uses the per-cluster replication result when copying from the slave,
					// otherwise false.
					boolean isSlave = onSlave ? accNameVsIsSlave.get(accName) : onSlave;
					
					AccountImportExport.addImportExportDataDetails(userDomainid, toCustomerId, accName, jId, isSlave);
					
					OneTimeJob otj = new OneTimeJob(jId, AccountImportExport.class.getName());
					otj.setTransactionTimeout(-1);
					otj.setRetryRepetition(repetitionName);
					otj.setTimeOfExecution(System.currentTimeMillis()+1000L);
					JobScheduler.getInstance(threadPoolName).submitOneTimeJob(otj);
					
					moveDSInitiatedList.add(accName);
					LOGGER.info("Added a one time job for the move dataspace of job id "+jId+" for the account name: "+accName);
					// The record and the job submission commit together; the rollback below undoes
					// the record if submission fails.
					tm.commit();
				}
				catch(Exception e)
				{
					tm.rollback();
					throw e;
				}
			}
			return "MOVEDS_RESULT=Move dataspace process is initiated for the account(s) "+moveDSInitiatedList.toString();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(),e);
			String msg = "";
			// Names already scheduled are appended to the error so the caller knows which moves
			// are running.
			if(!moveDSInitiatedList.isEmpty())
			{
				msg = "Also, Move dataspace initiated for the account(s) "+moveDSInitiatedList.toString(); 
			}
			return("error="+e.getMessage()+". "+msg);
		}
		finally
		{
			try 
			{
				// Restoring the main-database context is best effort; a failure is only logged.
				if(obj != null)
				{
					SASThreadLocal.setThreadLocal(obj);
				}
			} 
			catch (Exception ex) 
			{
				LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
			}
		}
	}

	private static void validateThreadpoolAndRepeitition(String threadPoolName, String repetitionName) throws Exception
	{
		try 
		{
			// Fetching the periodic repetition proves both that the pool exists and that the
			// repetition is defined in it.
			RepetitionManager.getInstance(threadPoolName).getPeriodic(repetitionName);
		}
		catch(TaskEngineException tee)
		{
			LOGGER.log(Level.SEVERE, tee.getMessage(),tee);
			throw new Exception("Periodic Repetition ["+repetitionName+"] is not created for the threadpool "+threadPoolName+" NO_REPETITION");
		}
		catch(Exception e)
		{
			String expMsg = String.valueOf(e);
			LOGGER.log(Level.SEVERE, expMsg, e);
			// An unregistered pool shows up as this text in the exception; any other error is
			// rethrown as is.
			if(expMsg.contains(threadPoolName+" is not registered"))
			{
				throw new Exception("Threadpool ["+threadPoolName+"] is not created in this service NO_THREADPOOL");
			}
			throw e;
		}
	}

	public static void initiateAccImportExport(Map<String, String[]> paramVsValue) throws Exception
	{
		try
		{
			// The switch to the main database is not undone at the end of this method.
			SASThreadLocal.setToMainDatabase();
			// dataspaceDetails is a JSON object keyed by dataspace name, each value holding source
			// and destination schema ids and optional node details.
			JSONObject details = new JSONObject(Objects.requireNonNull(paramVsValue.get("dataspaceDetails")[0],"dataspaceDetails is mandatory"));
			String srcNodeIp = Objects.requireNonNull(paramVsValue.get("srcNodeIP")[0],"source node IP is mandatory");
			String srcNodeRole = Objects.requireNonNull(paramVsValue.get("srcNodeRole")[0],"source node role is mandatory");
			Long refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0],"zac reference ID is mandatory"));
			String dbType = Objects.requireNonNull(paramVsValue.get("dbType")[0],"db type is mandatory");
			Boolean isMockMoveds = Boolean.parseBoolean(Objects.requireNonNull(paramVsValue.get("isMockMoveds")[0],"Is mock move dataspace flag is mandatory"));
			
			// Validates the move pool before any record is written.
			String[] poolAndRepetition = GridUtil.checkAndValidateThreadpool();
			String threadPoolName = poolAndRepetition[0];
			String repetitionName = poolAndRepetition[1];

			// One info object is reused for every dataspace, so each put replaces the previous
			// dataspace's value.
			JSONObject info = new JSONObject();
			info.put("srcNodeRole", srcNodeRole);

			Iterator<String> dsNameItr = details.keys();
			while(dsNameItr.hasNext())
			{
				String dsName = dsNameItr.next();

				// A movement already recorded for this ZAC id and dataspace is skipped, so
				// repeating the request does not add a second job.
				if(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.initiateImportExport.getDataspaceMovement", refZacId, dsName)))
				{
					LOGGER.info("Account Export Import job for dataspace : " + dsName + ", for reference zac id : "
									+ refZacId + " is already in process, hence skipping");
					continue;
				}

				JSONObject detail = details.getJSONObject(dsName);

				// optLong gives 0 when destSchemaCId is missing.
				String toCustomerId = String.valueOf(detail.optLong("destSchemaCId"));
				info.put("allocatedNode", detail.optString("allocatedNode"));
				long userDomainid;
				Object jbossdbTL = null;
				try
				{
					jbossdbTL = SASThreadLocal.setThreadLocalForDomain(dsName);
					userDomainid = SASThreadLocal.getUserId();
					LOGGER.log(Level.INFO, "User Domain ID:{0}", userDomainid);
					if(userDomainid == 1 || userDomainid == 2)
					{
						throw new Exception("admin/REFERENCE dataspace is restricted to move!");
					}
				}
				finally
				{
					SASThreadLocal.setThreadLocal(jbossdbTL);
				}

				Long jId = SASPersistenceUtil.getNextSequenceValue();

				TransactionManager tm = DataAccess.getTransactionManager();
				// A mock move records the job id as the destination customer id and stores the
				// real destination in info.
				if(isMockMoveds)
				{
					toCustomerId = ""+jId;
					info.put("destClusterIP", detail.optString("destClusterIP"));
					info.put("destSchema", detail.optString("destSchema"));
					info.put("isMockMoveds", isMockMoveds);
				}
				try
				{
					tm.begin();
					// Locks the AccountCreation-Status row for the transaction, as moveDataspace
					// does.
					DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "AccountCreation-Status") + " FOR UPDATE", 1);

					AbstractMoveDataspace.addAccImportExportDetails(userDomainid, String.valueOf(detail.getLong("srcSchemaCId")), toCustomerId, dsName, jId, refZacId, srcNodeIp, info);
					// Only MySQL gets a scheduled job; for other types just the record is written.
					if(dbType.equals("MYSQL"))
					{
						addOneTimeJob(jId, MysqlMoveDataspace.class.getName(), repetitionName, threadPoolName);
					}
					tm.commit();
					
					LOGGER.info("Added a one time job for the account import export of job id "+jId+" for user domain id: "+userDomainid);
				}
				catch(Exception e)
				{
					String msg = "Exception while adding account export import one time job for user id : "+ userDomainid;
					LOGGER.log(Level.SEVERE, msg+e.getMessage(), e);
					tm.rollback();
					throw e;
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Unable to initiate account import export."+e.getMessage(), e);
			throw e;
		}
	}

	public static String checkAndRemoveDBLockFile(Map<String, String[]> paramVsValue) throws Exception
	{	
		String nodeIp = Objects.requireNonNull(paramVsValue.get("nodeIp")[0],"Node Ip is mandatory");
		String fileType = Objects.requireNonNull(paramVsValue.get("fileType")[0],"File Type is mandatory");

		// Returns two flags: whether a lock file was present and whether it was removed.
		Map<String, Boolean> results = SiteReplicationUtil.checkAndRemoveDBLockFile(nodeIp, fileType);
		
		String response = "removeStatus={\"isLockFilePresent\":" + String.valueOf(results.get("isLockFilePresent"))
				+ ", \"isLockFileRemoved\":" + String.valueOf(results.get("isLockFileRemoved")) + "}";
		
		return response;
	}



    public static void initiateDeltaSync(Map<String, String[]> paramVsValue) throws Exception {
        try {
            JSONObject masterStatus = null;
            Long refZacId = null;
            SASThreadLocal.setToMainDatabase();
            Long jId = null;
            String[] poolAndRepetition = checkAndValidateThreadpool();
            String threapoolName = poolAndRepetition[0];
            String dbType = Objects.requireNonNull(paramVsValue.get("dbType")[0], "db type is mandatory");
            // Needed to open root connections to intermediate nodes.
            String rootPassword = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
            boolean isMockMoveds = false;
            // With a jobId parameter the call resumes that job; without one it starts a new delta
            // sync for a ZAC id.
            if (paramVsValue.containsKey("jobId")) {
                jId = Long.parseLong(paramVsValue.get("jobId")[0]);
            }
            String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetDataspaceToRevert");
            boolean resumeBinlogParser = Objects.nonNull(jId);
            if (!resumeBinlogParser) {
                masterStatus = new JSONObject(Objects.requireNonNull(paramVsValue.get("masterStatus")[0], "Master status is mandatory"));
                refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0], "ZAC id is mandatory"));
                // Only rows of this ZAC id are considered; the five columns are user id, source
                // customer id, destination customer id, job id and info JSON.
                sql += " AND REF_ZAC_ID = " + refZacId;
                List<List<String>> list = DBUtil.getResultAsList(sql, 5);
                HashMap<String, StringJoiner> cIdsvsUserId = new HashMap<>();
                HashMap<String, String> cIdsVsallocatedNodes = new HashMap<>();
                HashMap<Long, HashMap<String, String>> toCIdToDestDetails = new HashMap<>();
                // Groups users by "<source>_<destination>" customer id pair so each pair gets one
                // delta-sync job.
                for (List<String> row : list) {
                    SASThreadLocal.setToMainDatabase();
                    JSONObject info = new JSONObject(row.get(4));
                    String destSchema = null;
                    String destClusterIp = null;
                    String destMasterId = null;
                    // Mock moves carry their destination schema and cluster in the info JSON
                    // instead of the destination customer record.
                    isMockMoveds = info.optBoolean("isMockMoveds");
                    if (isMockMoveds) {
                        destSchema = info.getString("destSchema");
                        destClusterIp = info.getString("destClusterIP");
                        destMasterId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.moveds.AbstractMoveDataspace.getMasterIdFromIP", destClusterIp), 1);
                        HashMap<String, String> destDetails = new HashMap<>();
                        destDetails.put("destSchema", destSchema);
                        destDetails.put("destMasterId", destMasterId);
                        toCIdToDestDetails.put(Long.parseLong(row.get(2)), destDetails);
                        // The thread-local points at the destination so the binlog-position checks
                        // below run against it.
                        SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(destMasterId)), destSchema);
                    } else {
                        destSchema = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestinationSchema", row.get(2)), 1);
                        SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(row.get(2))));
                    }
                    String allocatedNode = info.optString("allocatedNode");
                    // With an allocated intermediate node, the checks run over a direct root
                    // connection to that node inside the destination schema.
                    if (!Objects.isNull(allocatedNode) && !allocatedNode.isEmpty()) {
                        Connection interMediateNodeCon = null;
                        try {
                            interMediateNodeCon = DBUtil.getConnection("MYSQL", allocatedNode, rootPassword);
                            MoveDataspaceUtil.execute("USE " + quoteIdentifier(destSchema), interMediateNodeCon);
                            // A binlog position table for this ZAC id that already has this job's
                            // row means delta sync is underway, so the row is skipped.
                            if (MoveDataspaceUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables", "MoveDsBinlogPos_" + refZacId), interMediateNodeCon) &&
                                    MoveDataspaceUtil.hasResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.selectMoveDsBinlogPosTable", refZacId, row.get(3)), interMediateNodeCon)) {
                                LOGGER.info("Delta sync account remap for jobId(" + row.get(3) + ") is already in process, hence skipping.");
                                continue;
                            }
                        } finally {
                            DBUtil.safeClose(null, null, interMediateNodeCon);
                        }
                    } else if (DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables", "MoveDsBinlogPos_" + refZacId)) &&
                            DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.selectMoveDsBinlogPosTable", refZacId, row.get(3)))) {
                        LOGGER.info("Delta sync account remap for jobId(" + row.get(3) + ") is already in process, hence skipping.");
                        continue;
                    }
                    // For example source 12 and destination 34 give the key "12_34", and every
                    // user of that pair is joined as "u1,u2".
                    String fromCIdvsToCId = row.get(1) + "_" + row.get(2);
                    if (cIdsvsUserId.containsKey(fromCIdvsToCId)) {
                        cIdsvsUserId.get(fromCIdvsToCId).add(row.get(0));
                    } else {
                        cIdsvsUserId.put(fromCIdvsToCId, new StringJoiner(",").add(row.get(0)));
                    }
                    cIdsVsallocatedNodes.put(fromCIdvsToCId, allocatedNode);
                }
                // Each pair gets a fresh job id, its own transaction and its own thread-local
                // switch.
                for (String fromCIdvsToCId : cIdsvsUserId.keySet()) {
                    SASThreadLocal.setToMainDatabase();
                    jId = SASPersistenceUtil.getNextSequenceValue();
                    TransactionManager tm = DataAccess.getTransactionManager();
                    Object obj = null;
                    try {
                        tm.begin();
                        // Only mock moves have stored destination details, so this is null for the
                        // others and is used only in the mock branch.
                        HashMap<String, String> destDetails = toCIdToDestDetails.get(Long.parseLong(fromCIdvsToCId.split("_")[1]));
                        String destSchema = isMockMoveds ? destDetails.get("destSchema") :
                        DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestinationSchema", fromCIdvsToCId.split("_")[1]), 1);
                        // Points the pair's import/export rows of this ZAC id at the new job id.
                        DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridUtil.updateAccImportExportJobId", jId, cIdsvsUserId.get(fromCIdvsToCId)) + " AND REF_ZAC_ID = " + refZacId);
                        // Switches to the destination schema; the finally block restores the saved
                        // value.
                        obj = isMockMoveds ? SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(destDetails.get("destMasterId"))), destSchema) :  SASThreadLocal.setThreadLocal(Long.valueOf(Long.parseLong(fromCIdvsToCId.split("_")[1])));
                        String intermediateNode = cIdsVsallocatedNodes.get(fromCIdvsToCId);
                        // The binlog start point is written on the intermediate node when one was
                        // allocated, otherwise through the thread-local destination.
                        if (!Objects.isNull(intermediateNode) && !intermediateNode.isEmpty() ) {
                            Connection intermediateNodeCon = null;
                            try {
                                intermediateNodeCon = DBUtil.getConnection("MYSQL", intermediateNode, rootPassword);
                                List<String> sqls = new ArrayList<>();
                                sqls.add("USE " + quoteIdentifier(destSchema));
                                sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsBinlogPosTable", refZacId));
                                // Parsing the position as a long rejects non-numeric input before
                                // any SQL runs; the file name goes in as a quoted literal.
                                sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsBinlogPos", refZacId, jId, quoteLiteral(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.File.name)), String.valueOf(Long.parseLong(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.Position.name)))));
                                MoveDataspaceUtil.executeUpdate(sqls, intermediateNodeCon);
                            } finally {
                                DBUtil.safeClose(null, null, intermediateNodeCon);
                            }
                        } else {
                            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsBinlogPosTable", refZacId));
                            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsBinlogPos", refZacId, jId, quoteLiteral(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.File.name)), String.valueOf(Long.parseLong(masterStatus.getString(com.adventnet.sas.provisioning.Configuration.BINLOG_STATUS.Position.name)))));
                        }
                        // Switches back to the main database so the one-time job is stored there.
                        if (dbType.equals("MYSQL")) {
                            SASThreadLocal.setToMainDatabase();
                            addOneTimeJob(jId, MysqlMoveDataspace.class.getName(), threapoolName);
                        }
                        LOGGER.info("Added a one time job for the move dataspace delta sync account remap of job id " + jId + " for user domain ids: " + cIdsvsUserId.get(fromCIdvsToCId));
                        tm.commit();
                    } catch (Exception e) {
                        String msg = "Exception while adding delta sync one time job for user ids : " + cIdsvsUserId.get(fromCIdvsToCId);
                        LOGGER.log(Level.SEVERE, msg + e.getMessage(), e);
                        tm.rollback();
                        throw e;
                    } finally {
                        SASThreadLocal.setThreadLocal(obj);
                    }
                }
            } else {
                // Resume path: sets the job's status to 1 and schedules the job again in one
                // transaction.
                TransactionManager tm = DataAccess.getTransactionManager();
                try {
                    tm.begin();
                    AbstractMoveDataspace.updateStatus(1, jId);
                    if (dbType.equals("MYSQL")) {
                        addOneTimeJob(jId, MysqlMoveDataspace.class.getName(), threapoolName);
                    }
                    LOGGER.info("Delta sync resumed for jobId: " + jId);
                    tm.commit();
                } catch (Exception e) {
                    String msg = "Exception while resuming delta sync one time job for job id : " + jId;
                    LOGGER.log(Level.SEVERE, msg + e.getMessage(), e);
                    tm.rollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            String msg = "Exception while initiating  Delta sync account remap";
            throw e;
        }
    }

    public static String movedsOps(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String type = Objects.requireNonNull(paramVsValue.get("type")[0], "type is mandatory");
            LOGGER.info("MovedsOps Type: " + type);
            // Each type runs one operation; an unknown type throws.
            if (type.equals("vaidateThreadPool")) {
                checkAndValidateThreadpool();
                LOGGER.info("Move dataspace prevalidation complete");
                return "Move dataspace ops executed.";
            } else if (type.equals("installMaster")) {
                JSONObject params = new JSONObject(Objects.requireNonNull(paramVsValue.get("paramsObj")[0], "params is mandatory"));
                String nodeIp = Objects.requireNonNull(params.optString("nodeIp"), "nodeIp is mandatory");
                String dbVersion = Objects.requireNonNull(params.optString("dbVersion"), "dbVersion is mandatory");
                String clusterIP = Objects.requireNonNull(params.optString("clusterIP"), "clusterIP is mandatory");
                // Installs MySQL on the given node at the given version for the cluster.
                MysqlMoveDataspace.installMysql(nodeIp, dbVersion, clusterIP);
                return "Move dataspace ops executed.";
            } else if (type.equals("createSchema")) {
                JSONObject params = new JSONObject(Objects.requireNonNull(paramVsValue.get("paramsObj")[0], "params is mandatory"));
                // A null default makes requireNonNull reject a missing key.
                String destSchema = Objects.requireNonNull(params.optString("schemaType", null), "schemaType is mandatory");
                String dsName = Objects.requireNonNull(params.optString("dsName", null), "dsName is mandatory");
                String destCip = Objects.requireNonNull(params.optString("destClusterIP", null), "destClusterIP is mandatory");
                String gridNumber = params.optString("destGridNumber");
                // Creates the schema without setting the account-creation flag, and returns its
                // name in "destSchemaRes=".
                destSchema =  createSchema(destSchema, dsName, destCip, false, gridNumber);
                return "destSchemaRes=" + destSchema;
            } else if (type.equals("getReferenceDBDetails")) {
                // Returns the reference schema's details joined with commas.
                List refDetail = SASUtil.getReferenceDBDetails();
                return "refScheaDetails=" + AbstractMoveDataspace.joiner(",", refDetail);
            } else if (type.equals("checkMockMovedsBuild")) {
                // Answers "true" only to show that this build handles mock moves.
                return "true";
            }
            else {
                throw new Exception("Unknown type : " + type);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while performing move dataspace operation. Ex", ex);
            throw ex;
        }
    }

    public static void resumeMoveDsCrossGridOps(Map<String, String[]> paramVsValue) throws Exception {
        // Resumes only jobs of this ZAC id whose status is SUSPENDED or SUSPENDED_MAIL_SENT.
        Long refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0], "refZacId is mandatory"));
        SASThreadLocal.setToMainDatabase();
        String[] poolAndRepetition = checkAndValidateThreadpool();
        String threapoolName = poolAndRepetition[0];
        TransactionManager tm = DataAccess.getTransactionManager();
        try {
            tm.begin();
            List<String> jobIds = DBUtil.getResults(QueryProvider.get("com.adventnet.sas.moveds.GridUtil.getJobIdAndOpsType", refZacId) + " AND STATUS IN ("
            + MoveDataspaceUtil.joiner(",", Arrays.asList(MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED.getId(), MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED_MAIL_SENT.getId()))
            + ")", 1);
            // Updates the suspended jobs' records and schedules each again in the same
            // transaction, so a failure rolls all of them back.
            MoveDsCrossGrid.updateMoveDsCrossGridDetails(refZacId, jobIds);
            for (String jobId : jobIds) {
                addOneTimeJob(Long.parseLong(jobId), MoveDsCrossGrid.class.getName(), threapoolName);
            }
            tm.commit();
        } catch (Exception e) {
            String msg = "Exception while resuming MoveDsCrossGrid ops.";
            LOGGER.log(Level.SEVERE, msg + "for ref zac Id : " + refZacId + e.getMessage(), e);
            tm.rollback();
            throw e;
        }
    }

    public static void moveDsCrossGridOps(Map<String, String[]> paramVsValue) throws Exception {
        try {
            JSONObject input = new JSONObject(Objects.requireNonNull(paramVsValue.get("dataspaceDetails")[0], "dataspaceDetails is mandatory"));
            Long refZacId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("refZacId")[0], "refZacId is mandatory"));
            Integer opsType = Integer.parseInt(Objects.requireNonNull(paramVsValue.get("opsType")[0], "opsType is mandatory"));
            JSONArray userIds = new JSONArray(Objects.requireNonNull(paramVsValue.get("userIds")[0], "userIds is mandatory"));
            JSONArray dsNames = new JSONArray(Objects.requireNonNull(paramVsValue.get("dsNames")[0], "dsNames is mandatory"));
            SASThreadLocal.setToMainDatabase();
            String[] poolAndRepetition = checkAndValidateThreadpool();
            String threapoolName = poolAndRepetition[0];
            Map<Long, Long> userIdVsJobId = new HashMap<>();
            Map<String, Long> srcDestDbIdVsJobId = new HashMap<>();
            Map<Long, JSONObject> idVsInput = new HashMap<>();
            // First pass: builds the detail for each user without writing, dropping users whose
            // same operation type is already recorded.
            for (int userIdInd = 0; userIdInd < userIds.length(); userIdInd++) {
                Long userId = Long.parseLong((String) userIds.get(userIdInd));
                String dsName = (String) dsNames.get(userIdInd);
                // Looks up an active, not suspended, job of this ZAC id for the user; the columns
                // are job id, operation type and stored detail JSON.
                List<List<String>> res = DBUtil.getResultAsList(
                        QueryProvider.get("com.adventnet.sas.moveds.GridUtil.getJobIdAndOpsType", refZacId) + " AND STATUS NOT IN ("
                + MoveDataspaceUtil.joiner(",", Arrays.asList(MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED.getId(), MoveDsCrossGrid.MoveDsCrossGridStatus.SUSPENDED_MAIL_SENT.getId()))
                + ")" + " AND USERID = " + userId, 3);
                if (Objects.nonNull(res) && !res.isEmpty() && opsType.equals(Integer.parseInt(res.get(0).get(1)))) {
                    LOGGER.log(Level.INFO, "MoveDsCrossGrid Ops : {0} has been already added for {1}, RefZacId : {2}", new Object[] {MoveDsCrossGrid.MoveDsCrossGridOpsType.getType(opsType).name(), dsName, refZacId});
                    // keep both arrays aligned and revisit the shifted index
                    userIds.remove(userIdInd);
                    dsNames.remove(userIdInd);
                    userIdInd--;
                } else {
                    JSONObject dsDetail = input.getJSONObject(dsName);
                    // A user with an earlier job keeps that job id, and the new keys are merged
                    // over the stored detail.
                    if (Objects.nonNull(res) && !res.isEmpty()) {
                        userIdVsJobId.put(userId, Long.parseLong(res.get(0).get(0)));
                        JSONObject prevDsDetail = new JSONObject(res.get(0).get(2));
                        for (Iterator<String> keys = dsDetail.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            prevDsDetail.put(key, dsDetail.get(key));
                        }
                        dsDetail = prevDsDetail;
                    }
                    // Delta sync shares one job per source/destination schema pair, for example
                    // two users both going from schema 10 to 20 get the same job id.
                    if (opsType.equals(MoveDsCrossGrid.MoveDsCrossGridOpsType.DELTA_SYNC.getId())) {
                        Long srcSchemaId = dsDetail.getLong("srcSchemaCId");
                        Long destSchemaId = dsDetail.getLong("destSchemaCId");
                        srcDestDbIdVsJobId.putIfAbsent(srcSchemaId + "_" + destSchemaId, SASPersistenceUtil.getNextSequenceValue());
                        userIdVsJobId.put(userId, srcDestDbIdVsJobId.get(srcSchemaId + "_" + destSchemaId));
                    }
                    // Extra parameters are copied into every user's detail, replacing keys of the
                    // same name.
                    if (Objects.nonNull(paramVsValue.get("addlParams"))) {
                        JSONObject addlParams = new JSONObject(paramVsValue.get("addlParams")[0]);
                        for (Iterator<String> keys = addlParams.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            dsDetail.put(key, addlParams.get(key));
                        }
                    }
                    idVsInput.put(userId, dsDetail);
                }
            }
            // Second pass: records and jobs are written in one transaction, so any failure rolls
            // back the whole request.
            TransactionManager tm = DataAccess.getTransactionManager();
            try {
                tm.begin();
                HashSet<Long> jobIds = new HashSet<>();
                for (int userIdInd = 0; userIdInd < userIds.length(); userIdInd++) {
                    Long userId = Long.parseLong((String) userIds.get(userIdInd));
                    String dsName = (String) dsNames.get(userIdInd);
                    Long jobId = userIdVsJobId.get(userId);
                    JSONObject dsDetail = idVsInput.get(userId);
                    // A user with no job gets a new record and job id; otherwise the existing
                    // record is updated.
                    if (Objects.isNull(jobId)) {
                        jobId = SASPersistenceUtil.getNextSequenceValue();
                        MoveDsCrossGrid.addMoveDsCrossGridDetails(userId, opsType, jobId, dsDetail.toString(), refZacId, dsName);
                    } else {
                        MoveDsCrossGrid.updateMoveDsCrossGridDetails(opsType, jobId, dsDetail.toString(), refZacId, userId);
                    }
                    // For delta sync the binlog start point is written on the destination cluster,
                    // with its root password decrypted from the detail.
                    if (opsType.equals(MoveDsCrossGrid.MoveDsCrossGridOpsType.DELTA_SYNC.getId())) {
                        Connection destCon = null;
                        try {
                            destCon = DBUtil.getConnection("MYSQL", dsDetail.getString("destClusterIP"),
                                    com.adventnet.sas.provisioning.Configuration.decrypt(dsDetail.getString("destRootPassword")));
                            List<String> sqls = new ArrayList<>();
                            JSONObject masterStatus = dsDetail.getJSONObject("masterStatus");
                            sqls.add("USE " + quoteIdentifier(dsDetail.getString("destSchema")));
                            sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.createMoveDsBinlogPosTable", refZacId));
                            // The position is parsed as a long so only a number reaches the
                            // insert.
                            sqls.add(QueryProvider.get("com.adventnet.sas.moveds.BinlogParser.insertMoveDsBinlogPos", refZacId, jobId, quoteLiteral(masterStatus.getString("File")), String.valueOf(Long.parseLong(masterStatus.getString("Position")))));
                            MoveDataspaceUtil.executeUpdate(sqls, destCon);
                        } finally {
                            DBUtil.safeClose(null, null, destCon);
                        }
                    }
                    jobIds.add(jobId);
                }
                // The set gives one scheduler job per job id, even when several users share it.
                for (Long jobId : jobIds) {
                    addOneTimeJob(jobId, MoveDsCrossGrid.class.getName(), threapoolName);
                    LOGGER.log(Level.INFO, "Added a one time job for MoveDsCrossGrid {0} operation job id {1} for ZacId: {2} User names : {3}", new Object[] {MoveDsCrossGrid.MoveDsCrossGridOpsType.getType(opsType).name(), jobId, refZacId, dsNames});
                }
                tm.commit();
            } catch (Exception e) {
                String msg = "Exception while adding MoveDsCrossGrid " + opsType + " operation one time job";
                LOGGER.log(Level.SEVERE, msg + "for ref zac Id : " + refZacId + " LoginNames : " + dsNames + e.getMessage(), e);
                tm.rollback();
                throw e;
            }
        } catch (Exception e) {
            String msg = "Exception while initiating  Move Dataspace CrossGrid operation";
            LOGGER.log(Level.SEVERE, msg + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Wraps a name as a MySQL identifier with embedded backticks doubled, so my`db becomes
     * `my``db`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Wraps a value as an SQL string literal with backslashes and single quotes doubled, so
     * O'Brien becomes 'O''Brien'.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }



    private static void addOneTimeJob (Long jId, String className, String threapoolName) throws Exception {
        // Overload without a retry repetition.
        addOneTimeJob(jId, className, null, threapoolName);
    }

    /**
     * Submits a job of the given class one second from now with no transaction timeout; the retry
     * repetition is set only when given.
     */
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
        // The value must be "<threadpool>:<periodic repetition>", for example "movepool:moveretry"
        // gives ["movepool", "moveretry"].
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
            // dataspaceName arrives hex-encoded.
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
            // When the dataspace's current schema already equals the destination, the move is
            // reported as done.
            if(destdb.equals(schemaName)){
                result = "Dataspace " + accName + " migrated to " + destdb;
                return "MOVEDS_RESULT=" +  result;
            }
            // Finds the import/export record for this user and destination customer database.
            Long toCustomerId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetCustomerID",destdb));

            DataObject dObj = AccountImportExport.getAccountImportExportDetails(userDomainid, toCustomerId);
            Row row = dObj.getFirstRow("AccImportExport");
            int status = (int) row.get("STATUS");
            String dumpIp = (String) row.get("DUMPIP");
            result = (String) row.get("MESSAGE");
            Long refZacId = (Long) row.get("REF_ZAC_ID");
            // For moves tied to a ZAC id, any status other than 7 shows the tail of the move log.
            if(Objects.nonNull(refZacId) && status != 7){
                return "MOVEDS_RESULT=" + getMoveDataspaceLogMsg(userDomainid, dumpIp);
            }

            // Without a stored message, a status below 2 means in progress; otherwise the log tail
            // is shown.
            if(Objects.isNull(result) || result.isEmpty() || result.equalsIgnoreCase("null")){
                result =  (status < 2) ? "Dataspace movement is in progress, please wait!" : getMoveDataspaceLogMsg(userDomainid, dumpIp);
            }
            return "MOVEDS_RESULT=" + result;

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // On failure the error text is returned, not thrown.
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
        // Shows the last lines of the per-user log on the dump host, or a waiting message when the
        // file does not exist yet.
        return SASSshUtil.execute(ip, "[ -e " + path + " ] && tail " + path + " || echo dataspace movement is in progress, pls wait");
    }
    public static String createSchema(String schemaType, String accName, String clusterIp)throws Exception{
        // Looks up the grid number from the account and sets the move-dataspace account-creation
        // flag afterwards.
        return createSchema(schemaType, accName, clusterIp, true, null);
    }

    public static String createSchema(String schemaType, String accName, String clusterIp ,boolean updateAccCreationStatus, String gridNumber)throws Exception{
        // Creates one schema with one dataspace slot.
        String noOfDataspace = "0";
        String dataspacePerSchema = "1";
        // Without an explicit grid number, it is read from the account's current customer
        // database; none found aborts.
        gridNumber = Objects.nonNull(gridNumber) ? gridNumber:DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GridNumberOfCustomerDatabase", accName),1);

        if(gridNumber == null){
            throw new Exception("GRIDNUMBER not available for the source schema which is mapped to the account name " + accName);
        }
        //creating a schema
        TransactionManager tm = DataAccess.getTransactionManager();
        Transaction oldTransaction = null, t = null;
        Long newDBcount = null;
        try {
            // Any transaction of the caller is set aside and resumed in the finally block.
            oldTransaction = tm.suspend();
            try {
                // 28800 seconds, that is eight hours, for the locking transaction.
                tm.setTransactionTimeout(28800);
                tm.begin();
                // Locks the accounts-per-schema row so concurrent schema creations run one at a
                // time.
                DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "accounts-per-schema")+" FOR UPDATE",1);
                // Suspends the lock transaction so schema creation runs outside it while the row
                // stays locked.
                t = tm.suspend();
                Long oldDBcount = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetOffLineDBCount"));
                AccountSizingUtil.createDataspace(noOfDataspace, dataspacePerSchema, clusterIp, gridNumber);
                newDBcount = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetOffLineDBCount"));
                // Exactly one new offline database must appear; then the lock transaction is
                // resumed and committed, which releases the lock.
                if((oldDBcount + 1) == newDBcount){
                    tm.resume(t);
                    tm.commit();
                }
                else{
                    throw new Exception("Problem in creating a New Schema, kindly retry the operation !");
                }
            }
            catch (Exception e) {
                // When the failure happened while the lock transaction was suspended, it is
                // resumed first so the rollback releases the lock.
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
        // The name follows the offline DB count, for example a count of 42 gives "db42odb".
        String destSchema = "db"+newDBcount+"odb";
        String schemaQuery = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.MoveDataspaceDestDetails", clusterIp, destSchema);
        Long customerId = DBUtil.getResultSetAsLong(schemaQuery);
        // A dedicated schema marks the new customer database as dedicated.
        if(schemaType.equals("Dedicated Schema")){
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.startup.StartupNotification.UpdateCustomerDatabase", true, customerId));
        }
        String msg = "Created "+schemaType+" "+destSchema+" on move dataspace";
        LOGGER.log(Level.INFO,msg);
        APIFactory.getAuditLocal().audit(msg, clusterIp, "Dataspace Creation on MoveDataspace");
        return destSchema;
    }
    private static boolean checkSlaveStatusResult(Map<String, String> result, String masterIP, String operationalStatus, String clusterIp) throws Exception{
        // All four replication fields must be present; a missing one means the slave is down.
        if(!result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_IO_Running.name) || !result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_SQL_Running.name) || !result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Master_Host.name) || !result.containsKey(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name)) {
            throw new Exception("Slave is down at cluster "+clusterIp+"! Please try again after few minutes");
        }
        String slaveIORunning = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_IO_Running.name);
        String slaveSQLRunning = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Slave_SQL_Running.name);
        String masterHost = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Master_Host.name);
        String secondsBehindMaster = result.get(com.adventnet.sas.provisioning.Configuration.REPLICATION_STATUS.Seconds_Behind_Master.name);

        LOGGER.log(Level.INFO,"Slave_IO_Running :{0} Slave_SQL_Running : {1} Master_Host :{2} Seconds_Behind_Master :{3}",new Object[]{slaveIORunning,slaveSQLRunning,masterHost,secondsBehindMaster});
        // The slave must replicate from the master recorded in the database.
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
            // Reads the DB master and user id from the dataspace's context and restores the
            // earlier context afterwards.
            jbossdbTL = SASThreadLocal.setThreadLocalForDomain(dataspaceName);
            dbMasterId = SASThreadLocal.getDBMasterId();
            userDomainId = SASThreadLocal.getUserId();
        } finally {
            SASThreadLocal.setThreadLocal(jbossdbTL);
        }
        String addressQuery = QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetAddressesForReplication", dbMasterId);
        // The first row holds cluster IP, master IP, slave IP, DB type and operational status.
        List addressList = (List) DBUtil.getResultAsList(addressQuery, 5).get(0);
        String dbtype = (String) addressList.get(3);
        LOGGER.log(Level.INFO, "addressQuery datalist is {0}", addressList);
        boolean postgres_db = "POSTGRES".equalsIgnoreCase(dbtype);
        if (postgres_db) {
            //currently, replication lag check is done only for MySQL dbs.
            return false;
        }
        // The table test runs in the dataspace's schema as recorded for the move.
        String schemaQuery = QueryProvider.get("com.adventnet.sas.signup.AccountImportExport.DestSchemaOfSpecificIdForMoveDataspace",userDomainId);
        String exportSchemaName = DBUtil.getResult(schemaQuery, 1);

        String clusterIP = (String) addressList.get(0);
        String masterIP = (String) addressList.get(1);
        String slaveIP = (String) addressList.get(2);
        String operationalStatus =  (String) addressList.get(4);
        // Single-quoted for the shell command line below.
        String password = encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"));

        //check show slave status for slave
        try {
            // Reads the slave's replication status and checks it before the timestamp test.
            Map<String, String> result = DBUtil.getReplicationStatus("MYSQL",slaveIP);
            if(checkSlaveStatusResult(result, masterIP, operationalStatus, clusterIP)) {
                //write a timestamp into a table on master, read it back from slave, then drop the table.
                String tempTableName = "TimeTableForMoveDS";
                long testTime = System.currentTimeMillis();
                String slaveIsLagging = "SLAVE_IS_LAGGING";
                // The timestamp test writes the current time on the master, waits five seconds,
                // and reads it back on the slave.
                String createTableQuery = "echo \"create table if not exists "+ tempTableName + " (currentTimeMillis char(20));\" | /home/sas/mysql/bin/mysql -uroot -p"+password+" "+exportSchemaName;
                String insertTableQuery = "echo \"insert into "+ tempTableName +" values ('"+ testTime +"');\" | /home/sas/mysql/bin/mysql -uroot -p"+password+" "+exportSchemaName;
                String selectTableQuery = "echo \"select currentTimeMillis from "+tempTableName+";\" | /home/sas/mysql/bin/mysql -N -uroot -p"+password+" "+exportSchemaName;
                String dropTableQuery = "echo \"drop table " + tempTableName+";\" | /home/sas/mysql/bin/mysql -N -uroot -p"+password+" "+exportSchemaName;
                try {
                    SASSshUtil.execute(clusterIP, createTableQuery);
                    SASSshUtil.execute(clusterIP, insertTableQuery);
                    // Gives the slave five seconds to apply the insert.
                    Thread.sleep(5000);
                    try {
                        String testTimeFromTable = SASSshUtil.execute(slaveIP, selectTableQuery);
                        // Any other value, including an empty one, counts as the slave lagging.
                        if(!String.valueOf(testTime).equals(testTimeFromTable)){
                            throw new Exception(slaveIsLagging + " in cluster "+clusterIP+" for the account "+dataspaceName);
                        }}catch(ExecutionException eex){
                        // A failing select on the slave is also treated as lag.
                        LOGGER.log(Level.INFO, "Slave is behind master, getting confirmation to proceed on master", eex);
                        throw new Exception(slaveIsLagging + " in cluster "+clusterIP+" for the account "+dataspaceName);
                    }
                }
                finally{
                    // The temporary table is dropped on the master whether the check passed or
                    // not.
                    SASSshUtil.execute(clusterIP,dropTableQuery);
                }

            }
        } catch(ExecutionException eex) {
            LOGGER.log(Level.SEVERE, "Exception while executing command ", eex);
            throw eex;
        }

        // Records the cluster as checked so moveDataspace does not test it again.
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

            // In JDBC mode an existing creation job for the cluster is scheduled again instead of
            // a new one being made.
            if(isDsCreationViaJdbc) {
                String jobId = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.accounts.DataspaceCreation.getDsCreationDetails") + " AND DBMasterID = " + dbMasterId, 1);
                if(Objects.nonNull(jobId)) {
                    DataspaceCreation.addOneTimeJob(Long.parseLong(jobId), DataspaceCreation.class.getName(), SGSchedulePopulator.getSASDefaultQueue());
                    return "Added one time job for Cluster: " + clusterIp + ", JobId : " + jobId;
                }
            }
            String noOfDs = Objects.requireNonNull(paramVsValue.get("noOfDataspace")[0], "No. of dataspace count is mandatory");
            String dsPerSchema = Objects.requireNonNull(paramVsValue.get("noOfDsPerSchema")[0], "Dataspace per schema count is mandatory");
            // The flag is required but not used further here.
            String isFlushAndLoadReq = Objects.requireNonNull(paramVsValue.get("isFlushAndLoadReq")[0], "Dataspace per schema count is mandatory");
            if(isDsCreationViaJdbc) {
                String dbToBeCreated = paramVsValue.get("dbsToBeCreated")[0];
                // A missing dbsToBeCreated value becomes -1.
                dbToBeCreated = Objects.isNull(dbToBeCreated) ? "-1" : dbToBeCreated;
                result = DataspaceCreation.addDsCreationAndOTJ(clusterIp, Long.valueOf(Long.parseLong(noOfDs)),  Long.valueOf(Long.parseLong(dsPerSchema)),  Long.valueOf(Long.parseLong(dbToBeCreated)), dbMasterId);
            } else {
                // Without JDBC mode the request goes through the distribution check and
                // addSchemas.
                result = checkAndAddDS(clusterIp,  noOfDs,  dsPerSchema, false);
            }
        } catch (Exception e) {
            String eMsg = e.getMessage();
            result = "Problem occurred on adding dataspace for cluster IP " + clusterIp + ". Message:" + eMsg;
            LOGGER.log(Level.SEVERE, result, e);
            // Every failure is rethrown with a message naming the cluster.
            throw new Exception(result);
        }
        return result;
    }

    public static String fetchDBClusterUpgradableInfo(Map<String, String[]> paramVsValue) throws Exception {
        // Each cluster category type is checked on its own; only categories needing a new cluster
        // end up in the response.
        List<String> categoryTypes = AccountSizingUtil.getClusterCategoryType();
        JSONObject categoryVsResponse = new JSONObject();
        for(String clusterType : categoryTypes) {
            Long freeDsCount = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.signup.CorporateAccountMonitoring.GetFreeDataspaceCountByType", clusterType));
            Long rateOfGrowth = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.CorporateAccountMonitoring.RateOfGrowth", clusterType));
            boolean isDefault = clusterType.equalsIgnoreCase("Default");
            // Half the growth rate, for example a rate of 300 gives 150.
            Long minRateOfGrowth = (50l * rateOfGrowth)/100l;
            String minFreeAcc = com.adventnet.sas.provisioning.Configuration.get("min-free-accounts");
            // Defaults to 500 when min-free-accounts is not configured.
            Long minFreeAccounts = Objects.nonNull(minFreeAcc) ? Long.parseLong(minFreeAcc) : 500l;
            boolean isDefaultFreeDsBelowThreshold = isDefault && (freeDsCount < minFreeAccounts);
            // Skipped while account creation is running; otherwise triggered when free dataspaces
            // fall below the default minimum or half the growth rate.
            if(!com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status").equals("Account Creation") && (isDefaultFreeDsBelowThreshold || (freeDsCount < minRateOfGrowth))) {
                Map<String, String>  propVsValue = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getGridConfValues","'max-dataspace-size-allowance','min-free-accounts','disable-upgrade-alert-mail'"));
                long maxDiskUsagePercentage = Integer.parseInt(propVsValue.get("max-dataspace-size-allowance"));
                // The default category aims for the minimum free count, the others for half the
                // growth rate.
                long noOfDsToBeCreated = isDefault ? minFreeAccounts : minRateOfGrowth;
                String sql = QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.AddAccounts", clusterType, maxDiskUsagePercentage, noOfDsToBeCreated);
                // Proceeds only when auto creation is on and no cluster of this type can take the
                // dataspaces.
                if(CorporateAccountMonitoring.isAutoDsCreationEnabled() && DBUtil.getResultAsList(sql, 8).isEmpty()) {
                    String [] info = AccountSizingUtil.fetchDBClusterUpgradeableInfo(clusterType, propVsValue,noOfDsToBeCreated);
                    // Only the "Add a new cluster" advice, with specs in the third element, is
                    // reported.
                    if(info.length > 2 && info[1].contains("Add a new cluster")) {
                        String latestClusterSpecsInfo = info[2];
                        JSONObject categoryInfo = new JSONObject();
                        // The operation code is PROVISION's ordinal plus one.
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
            // Columns 1 to 3 are the master, slave and secondary slave node ids; columns 4 to 6
            // their IPs.
            List<String> ipDetails = (List) DBUtil.getResultAsList(sql, 7).get(0);
            String pass = com.adventnet.sas.provisioning.Configuration.nodePassword();
            String secSlaveIp = ipDetails.get(6);
            // A failure on the master aborts the whole request.
            updateDiskSize(Long.parseLong(ipDetails.get(1)), ipDetails.get(4), pass);
            try {
                // failures on the slave and sec-slave nodes are only logged
                updateDiskSize(Long.parseLong(ipDetails.get(2)), ipDetails.get(5), pass);
                if( Objects.nonNull(secSlaveIp) && !secSlaveIp.equalsIgnoreCase("null") && !secSlaveIp.equals("")) {
                    // The secondary slave is refreshed only when its IP is set and not the text
                    // "null".
                    updateDiskSize(Long.parseLong(ipDetails.get(3)), secSlaveIp, pass);
                }
            } catch (Exception exp) {
                String expMsg = "Exception occurred on refreshing the disk stats for slave/sec-slave node" + exp;
                LOGGER.log(Level.SEVERE, expMsg, exp);
            }
            // Runs the sar and dataspace monitoring tasks for the cluster after the disk figures
            // are updated.
            AccountSizingUtil.executeSarAndDSMTasks(accId);

        } catch (Exception e) {
            String msg = "Problem occurred on executing SAR and DSM tasks with exception: "+e.getMessage();
            LOGGER.log(Level.SEVERE, msg, e);
            throw e;
        }
    }

    private static  void  updateDiskSize(long nodeId, String ip, String pass) throws Exception {
        Number[] diskSize = AccountSizingUtil.getDiskSizeAndPipModifiedTime(ip, "sas", pass, false);
        // The first two values, disk size and pip modified time, are narrowed to int for the
        // update.
        int[] diskSizeDetails = new int[] {(int)diskSize[0],(int)diskSize[1]};
        AccountSizingUtil.updateDiskSize(nodeId, diskSizeDetails);
    }


	
	public static void calculateAvgUserSpecTables(Map<String, String[]> paramVsValue)
			throws Exception {

		try {
			// Recomputes the average and then refreshes the dataspace details that depend on it.
			AccountSizingUtil.updateAvgUserSpecificTableCount();
			AccountSizingUtil.updateDataspaceDetails();
			LOGGER.log(Level.INFO, "Avg. User specific table count calculated successfully!");
		} catch (Exception e) {
			String msg = "Problem occurred on calculating avg. user specific table count with exception: "+e.getMessage();
			LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}

	public static void calculateStaticTableCount(Map<String, String[]> paramVsValue)
			throws Exception {

		try {
			// Recomputes the static table count and then the dependent dataspace details.
			AccountSizingUtil.updateStaticTableCount();
			AccountSizingUtil.updateDataspaceDetails();
			LOGGER.log(Level.INFO, "Static table count calculated successfully!");
		} catch (Exception e) {
			String msg = "Problem occurred on calculating static table count with exception: "+e.getMessage();
			LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}

	public static void changeDataspaceCreationStatus(Map<String, String[]> paramVsValue) throws Exception {

		try {
			String dbClusterId = Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbClusterId ID for a cluster is mandatory");
			String creationStatus = Objects.requireNonNull(paramVsValue.get("creationStatus")[0], "dataspace creation status can not be null");

			// Zero updated rows means no such cluster id, reported as an error.
			int count = DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.UpdateAddDataspaceStatus", dbClusterId, creationStatus));
			if (count == 0) {
				throw new Exception("Problem occurred on updating the dataspace creation status for the db cluster ID:" + dbClusterId);
			}

			LOGGER.log(Level.INFO, "Dataspace creation status set to {0} for the db cluster ID {1}", new Object[] { creationStatus, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on changing dataspace creation status with exception: "+e.getMessage();
			LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}

	public static void capMaxDatabase(Map<String, String[]> paramVsValue) throws Exception {
		Long dbClusterId = null;
		try {
			dbClusterId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbcluster ID for a cluster is mandatory"));
            long capMaxDB = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDB")[0], "cap max DB value can not be null"));
            long capMaxDS = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDS")[0], "cap max DS value can not be null"));
            
            String updateCapDSPerSchema = "";
			// Both caps positive also sets dataspaces per schema, for example 1000 dataspaces over
			// 40 databases gives 25 by integer division.
			if(capMaxDS > 0 && capMaxDB > 0) {
				Long capMaxDSPerSchema = capMaxDS /  capMaxDB;
				updateCapDSPerSchema = ", CAPMAXDSPERSCHEMA = " + capMaxDSPerSchema;
			}
			
			String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateCapMaxDBCount", capMaxDB, dbClusterId, updateCapDSPerSchema);
			DBUtil.executeUpdate(sql);
			// Refreshes the cluster's dataspace details so the new cap takes effect.
			AccountSizingUtil.updateDataspaceDetails(dbClusterId);
			LOGGER.log(Level.INFO, "Cap max DB set to {0} for the db cluster ID {1}", new Object[] { capMaxDB, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on updating cap max DB for the dbcluster id: "+dbClusterId+" with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void capMaxDsPerSchema (Map<String, String[]> paramVsValue) throws Exception {
		Long dbClusterId = null;
		try {  
			dbClusterId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbcluster ID for a cluster is mandatory"));
			long capDsperSchema = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capDsperSchema")[0], "cap Ds per Schema for a cluster is mandatory"));
			// Sets only the per-schema cap, with no refresh of dataspace details.
			String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateCapMaxDSPerSchema", capDsperSchema, dbClusterId);
			DBUtil.executeUpdate(sql);
			LOGGER.log(Level.INFO, "Cap max DS per schema set to {0} for the db cluster ID {1}", new Object[] { capDsperSchema, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on updating cap max DS per Schema for the dbcluster id: "+dbClusterId+" with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void capMaxDataspace(Map<String, String[]> paramVsValue) throws Exception {
		Long dbClusterId = null;
		try {
			dbClusterId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("dbClusterId")[0], "dbcluster ID for a cluster is mandatory"));
            long capMaxDB = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDB")[0], "cap max DB value can not be null"));
            long capMaxDS = Long.parseLong(Objects.requireNonNull(paramVsValue.get("capMaxDS")[0], "cap max DS value can not be null"));
            
            String updateCapDSPerSchema = "";
			// Both caps positive gives per schema by integer division.
			if(capMaxDB > 0 && capMaxDS > 0) {
				Long capMaxDSPerSchema = capMaxDS /  capMaxDB;
				updateCapDSPerSchema = ", CAPMAXDSPERSCHEMA = " + capMaxDSPerSchema;
			}
			else if (capMaxDS == -1 && capMaxDB > 0) {
				// An unlimited dataspace cap of -1 with a positive database cap makes per schema
				// unlimited too.
				updateCapDSPerSchema = ", CAPMAXDSPERSCHEMA = -1";
			}
			
			String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.UpdateCapMaxDSCount", capMaxDS, dbClusterId, updateCapDSPerSchema);
			DBUtil.executeUpdate(sql);
			AccountSizingUtil.updateDataspaceDetails(dbClusterId);
			LOGGER.log(Level.INFO, "Cap max DS set to {0} for the db cluster ID {1}", new Object[] { capMaxDS, dbClusterId });
		} catch (Exception e) {
			String msg = "Problem occurred on updating cap max DS for the dbcluster id: "+dbClusterId+" with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void commitDataspaceCreation(Map<String, String[]> paramVsValue) throws Exception {
		try {
			// Delegates and logs any failure before rethrowing.
			commitDataspaceCreation();
		} catch (Exception e) {
			String msg = "Problem occurred on commiting the dataspace creation with exception: "+e.getMessage();
    		LOGGER.log(Level.SEVERE, msg, e);
			throw e;
		}
	}
	
	public static void commitDataspaceCreation() throws Exception {
		String oldStatus = null;
		String accCreatStatus = com.adventnet.sas.provisioning.Configuration.get("AccountCreation-Status");
		// After a failed creation, "Account Creation Error" is the status handed to the commit.
		if(accCreatStatus.equals("Account Creation Error")) {
			oldStatus = "Account Creation Error";
		} else if(accCreatStatus.equals("Account Creation")) {
			// When the configured creation count equals the offline account count, creation is
			// complete.
			if(com.adventnet.sas.provisioning.Configuration.get("dataspace-creation-count").equals(String.valueOf(AccountSizingUtil.getOfflineAccountCount())) ) {
				oldStatus = "Account Creation";
			} else {
				// An exit status of 1 from grep means no account creation process is running on the main cluster
				String cmd = "ps auxwwww | egrep -w 'createAccount|createAccountNG' | grep -v grep; echo $?";
				// The check runs over SSH on the main cluster.
				String ip = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP"), 1);
				String output = SASSshUtil.execute(ip, cmd);
				if(output.trim().equals("1")) {
					oldStatus = "Account Creation";
        		}
			}
		}
		// No status chosen means creation is either already committed or still running.
		if (Objects.nonNull(oldStatus)) {
			commitAccountCreation(oldStatus);
		}
		else {
			throw new Exception("Dataspaces already committed or dataspace creation is in progress!");
		}
	}

	public static String componentConfigurationAction(Map<String, String[]> paramVsValue) throws Exception {
		String[] encoded = paramVsValue.get("encoded");
		String[] conf = paramVsValue.get("config");
		// With encoded=true the config is decoded from hex as UTF-8 and put back into the map.
		if( Objects.nonNull(encoded) && "true".equalsIgnoreCase(encoded[0]) ) {
			conf[0] = new String( BASE16_DECODE(conf[0]), StandardCharsets.UTF_8);
			paramVsValue.put("config", conf);
		}
		String[] configAction = paramVsValue.get("configAction");
		String[] configScope = paramVsValue.get("configScope");
		String[] componentType = paramVsValue.get("componentType");
		String[] versionIdArr = paramVsValue.get("versionId");
		String cip = null;
		String category = null;
		String result = "configresponse=";
		// The text "null" counts as empty here.
		if(isNullOrEmpty(configAction) || isNullOrEmpty(configScope) || isNullOrEmpty(componentType) || isNullOrEmpty(versionIdArr)) {
			throw new Exception("The configAction/configScope/componentType/versionId arguments cannot be empty/null.");
		}
		String versionId= versionIdArr[0];

		// Scope 1 is app level, 2 cluster level, 3 category level; other values are refused.
		int confScope = Integer.parseInt(configScope[0]);
		if( confScope != 2 && confScope != 3 && confScope != 1) {
			throw new Exception("Unsupported config scope ("+confScope+")");
		}
		String type = componentType[0];
		if(confScope == 2) {
			String[] clusterIp = paramVsValue.get("clusterIp");
			if(isNullOrEmpty(clusterIp)) {
				throw new Exception("The clusterIp argument cannot be empty/null for "+type+" component configuration action");
			}
			cip = clusterIp[0];
		}
		else if(confScope == 3) {
			String[] categoryName = paramVsValue.get("category");
			if(isNullOrEmpty(categoryName)) {
				throw new Exception("The category argument cannot be empty/null for "+type+" component configuration action");
			}
			// Category names are stored in lower case.
			category = categoryName[0].toLowerCase();
		}
		if(configAction[0].equals("FETCH")) {
			// FETCH returns the stored JSON of the requested scope, or null when nothing is
			// stored.
			String configResult = fetchComponentConfig(type, confScope, cip, category, versionId);
			LOGGER.log(Level.INFO, "{0} dynamic configuration fetched. Config Scope : {1}, Config : {2}", new Object[] { type, confScope, configResult});
			return result+configResult;
		}
		else if(configAction[0].equals("UPDATE")) {
			String[] config =  paramVsValue.get("config");
			if(isNullOrEmpty(config)) {
				LOGGER.log(Level.INFO, "In {0} Component configuration config param passed is null", type);
				throw new Exception("The config argument cannot be empty/null for "+type+" component configuration");
			}
			String configuration = config[0];
			// UPDATE merges into the stored config inside one transaction bracketed by the
			// component's pre and post hooks.
			TransactionManager tm = DataAccess.getTransactionManager();
			ComponentConfiguration componentConfiguration = new ComponentConfiguration(type);
			try {
				tm.begin();
				componentConfiguration.preOperation(configAction[0], confScope, config[0], category, cip, versionId);
				if(confScope == 1) {
					configuration = addOrUpdateAppLevelComponentConfig(type, configuration, versionId);
				}
				else if(confScope == 3) {
					configuration = addOrUpdateCategoryLevelComponentConfig(type, category, configuration, versionId);
				}
				else if(confScope == 2) {
					configuration = addOrUpdateClusterLevelComponentConfig(cip, configuration, versionId);
				}
				componentConfiguration.postOperation(configAction[0], confScope, config[0], category, cip, versionId);
				tm.commit();
			} catch(Exception e) {
				String msg = String.format("%s configuration update failed for Scope : %s, config : %s, Ex : %s", type, confScope, configuration, e);
				LOGGER.log(Level.SEVERE, msg, e);
				// A failure in the hooks or the write rolls back the whole update.
				tm.rollback();
				throw e;
			}
			LOGGER.log(Level.INFO, "{0} configuration updated. Scope : {1} current config : {2}, config added : {3}", new Object[] { type, confScope, configuration, config[0]});
			return result+configuration;
		}
		else if(configAction[0].equals("REMOVE")) {
			String[] config =  paramVsValue.get("config");
			if(isNullOrEmpty(config)) {
				LOGGER.log(Level.INFO, "In {0} Component configuration config param passed is null", type);
				throw new Exception("The config argument cannot be empty/null for "+type+" component configuration");
			}
			String configuration = config[0];
			// REMOVE runs in a transaction with the same pre and post hooks as UPDATE.
			TransactionManager tm = DataAccess.getTransactionManager();
			ComponentConfiguration componentConfiguration = new ComponentConfiguration(type);
			try {
				tm.begin();
				componentConfiguration.preOperation(configAction[0], confScope, config[0], category, cip, versionId);
				if(confScope == 1) {
					configuration = removeAppLevelComponentConfig(type, configuration, versionId);
				}
				else if(confScope == 3) {
					configuration = removeCategoryLevelComponentConfig(type, category, configuration, versionId);
				}
				else if(confScope == 2) {
					configuration = removeClusterLevelComponentConfig(cip, configuration, versionId);
				}
				componentConfiguration.postOperation(configAction[0], confScope, config[0], category, cip, versionId);
				tm.commit();
			} catch(Exception e) {
				String msg = String.format("%s configuration removal failed for Scope : %s, config : %s, Ex : %s", type, confScope, configuration, e);
				LOGGER.log(Level.SEVERE, msg, e);
				tm.rollback();
				throw e;
			}
			LOGGER.log(Level.INFO, "{0} configuration removed. Scope : {1} current config : {2}, config removed : {3}", new Object[] { type, confScope, configuration, config[0]});
			return result+configuration;
		}
		else {
			throw new Exception("Unsupported config action ("+configAction[0]+")");
		}
	}

	private static String removeComponentConfiguration(String existingConfig, String configToRemove) {
		// Removing from a missing config starts from an empty object.
		JSONObject config = Objects.nonNull(existingConfig) ? new JSONObject(existingConfig) : new JSONObject();
		JSONObject removeConfig = new JSONObject(configToRemove);
		Iterator<String> iter = removeConfig.keys();
		while ( iter.hasNext()) {
			String key = iter.next();
			Object val = removeConfig.get(key);
			// For array values only the listed entries are removed, for example {"user":["a","b"]}
			// minus {"user":["a"]} leaves {"user":["b"]}; an emptied array drops the key.
			if (config.has(key) && val instanceof JSONArray) {
				Set<String> values = new HashSet<>();
				JSONArray existingArray = config.getJSONArray(key);
				for(int i = 0; i < existingArray.length(); i++) {
					values.add(existingArray.getString(i));
				}
				JSONArray arrToRemove = removeConfig.getJSONArray(key);
				for(int i = 0; i < arrToRemove.length(); i++) {
					values.remove(arrToRemove.getString(i));
				}
				if(values.isEmpty()) {
					config.remove(key);
				}
				else {
					JSONArray configRemovedArray = new JSONArray();
					for (String value : values) {
						configRemovedArray.put(value);
					}
					config.put(key, configRemovedArray);
				}
			}
			else {
				// A non-array or absent key is removed whatever value was given.
				config.remove(key);
			}
		}
		return config.toString();
	}
	
	public static JSONObject mergeJsonObject (JSONObject mergObj, String config ) {
		// Changes mergObj in place and returns it; a null config leaves it unchanged.
		if(Objects.nonNull(config)) {
			JSONObject configObj = new JSONObject(config);
			for(Iterator<String> iter = configObj.keys(); iter.hasNext(); ) {
				String key = iter.next();
				Object val = configObj.get(key);
				// Arrays present on both sides are merged; any other value replaces the existing
				// one.
				if (mergObj.has(key) && val instanceof JSONArray ) {
						val = mergeJSONArray(key, (JSONArray) val , mergObj.getJSONArray(key));
					
				}
				mergObj.put(key, val);
			}
		}
		return mergObj;
	}
	
	private static JSONArray mergeJSONArray (String key, JSONArray currentVal, JSONArray existingVal) {
		// For "loadmodule" and "user" entries, the first word identifies the entry; existing entries are kept only when not redefined
		Set<String> st = new HashSet<>();
		if(key.equals("loadmodule") || key.equals("user")) {
			for(int i = 0; i < currentVal.length(); i++) {
				st.add(currentVal.getString(i).split(" ")[0]);
			}
		}
		// For keys other than loadmodule and user the set of first words stays empty, so the new
		// array replaces the old one.
		Set<String> values = new HashSet<>();
		for(int i = 0; i < currentVal.length(); i++) {
			values.add(currentVal.getString(i));
		}
		for(int i = 0; i < existingVal.length(); i++) {
			// For example current ["x 1"] and existing ["x 0","y 2"] keep "y 2" but not "x 0",
			// giving ["x 1","y 2"] in set order.
			if(!st.isEmpty() && !st.contains(existingVal.getString(i).split(" ")[0])) {
				values.add(existingVal.getString(i));
			}
		}
		JSONArray mergedArray = new JSONArray();
		for (String val : values) {
			mergedArray.put(val);
		}
		return mergedArray;
	}
	
	public static String convertComponentConfigToStr( JSONObject config ) {
		// Renders one "key value" line per scalar and per array element, for example {"user":["a
		// b"],"port":"1"} gives "user a b" and "port 1" in key iteration order.
		StringBuilder configContent = new StringBuilder();
		Iterator<String> keys = config.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object val = config.get(key);
			if (val instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) val).length(); i++) {
					configContent.append(key).append(" ").append(((JSONArray) val).get(i)).append("\n");
				}
			}
			else {
				configContent.append(key).append(" ").append(config.get(key)).append("\n");
			}
		}
		return configContent.toString();
	}
	
	private static String fetchComponentConfig(String type, int confScope, String clusterIp, String category, String versionId) throws Exception {
		String config = null;
		// An unknown scope returns null.
		if (confScope == 1) {
			config = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getAppLevelComponentConfiguration", type, versionId), 1);
		}
		else if (confScope == 2) {
			config = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.getClusterLvlComponentConfig", clusterIp, versionId), 1);
		}
		else if (confScope == 3) {
			config = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getCategoryLevelComponentConfiguration", type, category, versionId), 1);
		}
		return config;
	}

	
	private static String fetchAppComponentConfig(String type, String versionId) throws Exception {
		return fetchComponentConfig(type, 1, null, null, versionId);
	}

	public static String fetchCategoryComponentConfig(String type, String category, String versionId) throws Exception {
		return fetchComponentConfig(type, 3, null, category, versionId);

	}

	private static String fetchClusterComponentConfig(String clusterIp, String versionId) throws Exception {
		return fetchComponentConfig(null, 2, clusterIp, null, versionId);
	}
	public static JSONObject fetchMergedComponentConfig(String type, String clusterIp, String category, String versionId) throws Exception {
		// Starts with the app-level config, merges category then cluster config over it, so a
		// cluster value replaces the same key's app value.
		JSONObject mergedConfig = new JSONObject();
		String appConfig = fetchAppComponentConfig(type, versionId);
		mergeJsonObject(mergedConfig, appConfig);
		String categoryConfig = fetchCategoryComponentConfig(type, category, versionId);
		mergeJsonObject(mergedConfig, categoryConfig);
		String clusterConfig = fetchClusterComponentConfig(clusterIp, versionId);
		mergeJsonObject(mergedConfig, clusterConfig);
		return mergedConfig;
	}

	private static String addOrUpdateAppLevelComponentConfig(String type, String config, String versionId) throws Exception{
		String appConfig = fetchAppComponentConfig(type, versionId);
		// Merges into a stored config or inserts the given config as the first row.
		if(Objects.nonNull(appConfig)) {
			config = mergeJsonObject(new JSONObject(appConfig), config).toString();
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateAppLevelComponentConfiguration", config, type, versionId));
		}
		else {
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.addAppLevelComponentConfiguration", config, type, versionId));
		}
		return config;
	}
	
	public static String removeAppLevelComponentConfig(String type, String config, String versionId) throws Exception{
		String appConfig = fetchAppComponentConfig(type, versionId);
		// Without a stored config nothing is written and "{}" is returned.
		if(Objects.nonNull(appConfig)) {
			config = removeComponentConfiguration(appConfig, config);
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateAppLevelComponentConfiguration", config, type, versionId));
		}
		else {
			config = "{}";
		}
		return config;
	}
	
	public static String addOrUpdateCategoryLevelComponentConfig(String type, String category, String config, String versionId) throws Exception{
		// Merges rather than overrides.
		return addOrUpdateCategoryLevelComponentConfig(type, category, config, false, versionId);
	}
	public static String addOrUpdateCategoryLevelComponentConfig(String type, String category, String config, boolean override, String versionId) throws Exception{
		String categoryConfig = fetchCategoryComponentConfig(type, category, versionId);
		if(Objects.nonNull(categoryConfig)) {
			// With override the given config replaces the stored one.
			if(!override) {
				config = mergeJsonObject(new JSONObject(categoryConfig), config).toString();
			}
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateCategoryLevelComponentConfiguration", config, type, category, versionId));
		}
		else {
			DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.addCategoryLevelComponentConfiguration", config, type, category, versionId));
		}
		return config;
	}


    
    public static String removeCategoryLevelComponentConfig(String type , String category, String config ,String versionId) throws Exception {
        // Without a stored category config nothing is written and "{}" is returned.
        String categResult = fetchCategoryComponentConfig(type, category, versionId); 
        if(Objects.nonNull(categResult)){
            config = removeComponentConfiguration(categResult, config);
            DBUtil.executeUpdate(QueryProvider.get("com.zoho.sas.util.GridUtil.updateCategoryLevelComponentConfiguration",config,type,category,versionId));
        } else {
            config = "{}";
        }
        return config;
    }

    public static  String addOrUpdateClusterLevelComponentConfig(String clusterIp, String config, String versionId) throws Exception{
        String clusterResult = fetchClusterComponentConfig(clusterIp, versionId);
        // The row is keyed by the cluster's account id for the configured server user.
        Long accID = GridNode.getAccountID(clusterIp, com.adventnet.sas.provisioning.Configuration.get("server-username")); 
        if(Objects.nonNull(clusterResult)){
            config = GridUtil.mergeJsonObject(new JSONObject(clusterResult), config).toString();
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.updateClusterLevelComponentConfig",accID, config,versionId));
        } else {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.addClusterLevelComponentConfig",accID,config,versionId));
        }
        return config;
    }
    
    public static String removeClusterLevelComponentConfig( String clusterIp, String config, String versionId)  throws Exception{
        String clusterResult = fetchClusterComponentConfig( clusterIp, versionId);
        if(Objects.nonNull(clusterResult)){
            config = removeComponentConfiguration(clusterResult, config);
            // Account id is looked up only when a stored config exists to update.
            Long accID = GridNode.getAccountID(clusterIp, com.adventnet.sas.provisioning.Configuration.get("server-username")); 
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.cluster.updateClusterLevelComponentConfig",accID,config,versionId));
        } else {
            config = "{}";
        }
        return config;
    }

    private static boolean isNullOrEmpty(final String[] param) {
        // True for a null array, a null first value, blank text or the word "null" ignoring case.
        return Objects.isNull(param) || Objects.isNull(param[0]) || param[0].trim().isEmpty() || param[0].trim().equalsIgnoreCase("null") ? true : false;
    }

    public static String getClusterIdVsMaxConn(Map<String, String[]> paramVsValue) throws Exception{
        // Returns the per-cluster maximum connection counts as JSON.
        JSONObject jObj = new JSONObject(DataSourceHandler.getMaxConnectionCountForAllCluster());
        return jObj.toString();
    }
    public static String getClusterDetails(Map<String,String []> paramVsValue) throws Exception{
    	List<Map<String,String>> clusterDetails = new ArrayList<>() ;
    	 String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetClusterDetails");
    	 List<List<String>> clusterDetailsFromDB = DBUtil.getResultAsList(sql,4);
    	 for(List<String> row : clusterDetailsFromDB){
    		 // Columns 0, 1 and 3 are the main flag, cluster IP and cluster id; the result is the
    		 // list's toString text.
    		 Map<String,String> cluster = new HashMap<String,String>();
    		 cluster.put("isMain",row.get(0));
    		 cluster.put("clusterIp",row.get(1));
    		 cluster.put("clusterId",row.get(3));
    		 clusterDetails.add(cluster);
    	 }
    	 return clusterDetails.toString();
    }
    public static String updateDBConnCount(Map<String, String[]> paramVsValue) throws Exception {
        int maxConnCount = Integer.parseInt(paramVsValue.get("maxConn")[0]);
        String [] clusterIdParam = paramVsValue.get("clusterId");
        // Without clusterId the count is set for all clusters.
        Long dbClusterId = clusterIdParam != null && clusterIdParam.length >0 ? Long.valueOf(clusterIdParam[0]) : null;
        String status = "failed";
        try{
            SASPersistenceUtil.beginTransaction();
            String sql = "";
            String propName = "MAXCONNECTIONS";
                // Chooses the update for one cluster or for every cluster.
                if(dbClusterId != null)
                    sql = QueryProvider.get("com.zoho.sas.util.GridUtil.UpdateDBClusterConfigPropertyForClusterId",maxConnCount,propName,dbClusterId);
                else 
                    sql = QueryProvider.get("com.zoho.sas.util.GridUtil.UpdateDBClusterConfigProperty",maxConnCount,propName);
            int result = DBUtil.executeUpdate(sql);
            // Zero rows updated leaves the status at "failed" and skips cache refresh and
            // propagation.
            if( result > 0){
                if(dbClusterId != null) {
                    RedisSpaceDetail.putDataSourceDetail(dbClusterId);
                }
                else {
                    // Refreshes each cluster's data-source details in Redis.
                    List dbClusterIds = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetDBClusterIDs"), 1);
                    for(int i=0;i<dbClusterIds.size();i++) {
                        List data = (List)dbClusterIds.get(i);
                        RedisSpaceDetail.putDataSourceDetail(Long.valueOf(data.get(0).toString()));
                    }
                }
                // Pushes the new limit to other app servers, with a null cluster id meaning all.
                Propagator.propagate(new Long(maxConnCount),dbClusterId != null ? dbClusterId.toString() : null,Propagator.PropagationType.DB_MAXCONNECTIONS_PROPAGATION);
                status="updated";
            }
            SASPersistenceUtil.commitTransaction();
        }catch(Exception exc){
            SASPersistenceUtil.rollback();
            throw exc;
        }
        // Checks the connection limits after the transaction is committed.
        DBConnectionUtil.checkMaxConn();
        return status;
    }

    public static void updateSchedule(Map<String, String[]> paramVsValue) throws Exception {
        String jobId = paramVsValue.get("jobid")[0];
        String action = paramVsValue.get("status")[0];
        // "1" enables the job; any other value disables it.
        boolean status = action.equals(1+"");
        String threadPool = SGSchedulePopulator.getSASDefaultQueue();
        RepetitiveJob job = new RepetitiveJob(new Long(jobId) );
        job.setAdminStatus(status);
        ((JobScheduler.getInstance(threadPool))).updateRepetitiveJob(job);
    }
    
    public static String getCalendar(Map<String,String []> paramVsValue) throws Exception{
        JSONArray jsonArr = new JSONArray();
        String queueName = SGSchedulePopulator.getSASDefaultQueue();
        List<RepetitiveJob> repetitiveJob = SGSchedulePopulator.getSASRepetitiveJobList();
        for (RepetitiveJob job : repetitiveJob) {
            // Only jobs on a calendar repetition are listed here; periodic ones appear in
            // getPeriodic.
            if (RepetitionManager.getInstance(queueName).getRepetition(job.getRepetition()) instanceof CalendarRepetition) {
                CalendarRepetition repetition = RepetitionManager.getInstance(queueName).getCalendar(job.getRepetition());
                Job jobInServer = JobScheduler.getInstance(queueName).fetchJob(job.getRepetition());
                JSONObject jObj = formCalendarJArray(repetition,jobInServer);
                jObj.put("repetitionname",job.getRepetition());
                jsonArr.put(jObj);
            }
        }
        // Compact deployments have no per-cluster monitoring jobs, so only the standard jobs are
        // listed.
        if(SASStartup.IS_COMPACT_DEPLOYMENT) {
            return jsonArr.toString();
        }
        Map<Long, String> dsmJobIdVsIp = getDataspaceMonitoringJobs();
        CalendarRepetition repetition = RepetitionManager.getInstance(queueName).getCalendar("DataspaceMonitoringSchedule");
        List<Long> dsmJobIds = new ArrayList<>(dsmJobIdVsIp.keySet());
        List<Job> dataSpaceMontioringJobs = JobScheduler.getInstance(queueName).fetchJob(dsmJobIds);
        for (Job job : dataSpaceMontioringJobs) {
            RepetitiveJob rJob = (RepetitiveJob)job;
            Long jobId = rJob.getJobID();
            JSONObject jObj = formCalendarJArray(repetition,job);
            // Per-cluster jobs are named with the cluster IP in brackets after the repetition
            // name.
            jObj.put("repetitionname",rJob.getRepetition()+" ["+dsmJobIdVsIp.get(jobId)+"]");
            jsonArr.put(jObj);
        }
        Map<Long,String> mssJobIdVsIp = getMysqlSarStatsJobs();
        CalendarRepetition mysqlRepetition = RepetitionManager.getInstance(queueName).getCalendar("MysqlSarStatsSchedule");
        List<Long> mssJobIds = new ArrayList<Long>(mssJobIdVsIp.keySet());
        List<Job> mssJobs = JobScheduler.getInstance(queueName).fetchJob(mssJobIds);
        for(Job job : mssJobs){
            RepetitiveJob rJob = (RepetitiveJob)job;
            Long jobId = rJob.getJobID();
            JSONObject jObj = formCalendarJArray(mysqlRepetition,rJob);
            jObj.put("repetitionname",rJob.getRepetition()+" ["+mssJobIdVsIp.get(jobId)+"]");
            jsonArr.put(jObj);
        }
        return jsonArr.toString();
    }

    public static String getPeriodic(Map<String, String[]> paramVsValue) throws Exception {
        JSONArray jsonArr = new JSONArray();
        String queueName = SGSchedulePopulator.getSASDefaultQueue();
        List<RepetitiveJob> repetitiveJob = SGSchedulePopulator.getSASRepetitiveJobList();
        for (RepetitiveJob job : repetitiveJob) {
            // Only jobs on a periodic repetition are listed here.
            if (RepetitionManager.getInstance(queueName).getRepetition(job.getRepetition()) instanceof PeriodicRepetition) {
                PeriodicRepetition repetition = RepetitionManager.getInstance(queueName).getPeriodic(job.getRepetition());
                Job jobInServer = JobScheduler.getInstance(queueName).fetchJob(job.getRepetition());
                JSONObject obj =  formPeriodicJArray(repetition, jobInServer);
                obj.put("repetitionname",job.getRepetition());
                jsonArr.put(obj);
           }
        }
        // Cluster monitoring jobs are listed only when the data source is not predeployed.
        if(!SASPreProcessor.isPredeployedDatasource) {
            Map<Long,String> clusterMonitoringJobs = getClusterMonitoringJobs();
            List<Long> cmsJobIds = new ArrayList<Long>(clusterMonitoringJobs.keySet());
            PeriodicRepetition repetition = RepetitionManager.getInstance(queueName).getPeriodic("ClusterMonitoringSchedule");
            List<Job> jobs = JobScheduler.getInstance(queueName).fetchJob(cmsJobIds);
            for (Job job : jobs) {
                long jobId = job.getJobID();
                RepetitiveJob rJob = (RepetitiveJob) job;
                JSONObject obj =  formPeriodicJArray(repetition, rJob);
                obj.put("repetitionname",rJob.getRepetition()+" ["+clusterMonitoringJobs.get(jobId)+"]");
                jsonArr.put(obj);
            }
        }
        // Redis monitoring jobs are listed outside compact deployments and only when any exist.
        if(!SASStartup.IS_COMPACT_DEPLOYMENT) {
        Map<Long,String> redisClusterMonitoringJobs = getRedisClusterMonitoringJobs();
        if(!redisClusterMonitoringJobs.isEmpty()) {
            List<Long> redisJobIds = new ArrayList<Long>(redisClusterMonitoringJobs.keySet());
            PeriodicRepetition redisRepetition = RepetitionManager.getInstance(queueName).getPeriodic("RedisClusterMonitoringSchedule");
            List<Job> redisJobs = JobScheduler.getInstance(queueName).fetchJob(redisJobIds);
            for (Job job : redisJobs) {
                long jobId = job.getJobID();
                RepetitiveJob rJob = (RepetitiveJob) job;
                JSONObject obj =  formPeriodicJArray(redisRepetition, rJob);
                obj.put("repetitionname",rJob.getRepetition()+" ["+redisClusterMonitoringJobs.get(jobId)+"]");
                jsonArr.put(obj);
            }
            }
        }
        // Bulk export jobs are keyed by cluster id and labelled with the cluster IP.
        Map<Long,String> bulkExportJobsMap = getBulkExportJobs();
        if(!bulkExportJobsMap.isEmpty()){
            List<Long> bulkExportJobIds = new ArrayList<Long>(bulkExportJobsMap.keySet());
            PeriodicRepetition bulkExportRepetition = RepetitionManager.getInstance(queueName).getPeriodic("BulkExportRepetition");
            List<Job> bulkExportJobs = JobScheduler.getInstance(queueName).fetchJob(bulkExportJobIds);
            for(Job job : bulkExportJobs){
                long jobId = job.getJobID();
                RepetitiveJob rJob = (RepetitiveJob)job;
                JSONObject obj = formPeriodicJArray(bulkExportRepetition, rJob);
                obj.put("repetitionname",rJob.getRepetition()+" ["+bulkExportJobsMap.get(jobId)+"]");
                jsonArr.put(obj);
            }
        }
        return jsonArr.toString();
    }


    private static Map<Long, String> getDataspaceMonitoringJobs() throws Exception{
        // Runs the sar-stats job id query with the dataspace monitoring schedule name as its
        // argument.
        return getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetAllMysqlSarStatsJobIds", "DataspaceMonitoringSchedule");
    }

    private static Map<Long, String> getMysqlSarStatsJobs() throws Exception
    {
        return getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetAllMysqlSarStatsJobIds", "MysqlSarStatsSchedule");
    }

    private static JSONObject formCalendarJArray(CalendarRepetition repetition, Job job) throws Exception{
        // "1" means enabled.
        String status = job.getAdminStatus() ? "1" : "0";
        JSONObject oneJobList = new JSONObject();
        DateFormat pattern = new SimpleDateFormat("MMM dd HH:mm");
        Date date = new Date(job.getTimeOfExecution());
        String execTime="null";
        // A disabled job shows "null" as execution time; an enabled one shows the time with the
        // remaining time in brackets.
        if (job.getAdminStatus())
        {
            execTime = pattern.format(date) +  " ("+getRemainingTimeRelatively(job.getTimeOfExecution(), 4)+")";
        }
        oneJobList.put("executiontime", execTime);
        CalendarRepetition.RepetitionType schType = repetition.getRepetitionType();
        // Daily unless the repetition is weekly, monthly or yearly.
        String repeatFrequency = "DAILY";
          
        if (schType == CalendarRepetition.RepetitionType.WEEKLY) {
            repeatFrequency = "WEEKLY";
        } else if(schType == CalendarRepetition.RepetitionType.MONTHLY) {
            repeatFrequency = "MONTHLY";
        } else if(schType == CalendarRepetition.RepetitionType.YEARLY)
        {
            repeatFrequency =  "YEARLY";
        }
        oneJobList.put("repeatfrequency", repeatFrequency);
        oneJobList.put("status", status);
        oneJobList.put("jobid", "" + job.getJobID());
        return oneJobList;
    }

    private static JSONObject formPeriodicJArray( PeriodicRepetition repetition, Job job) throws Exception
    {
        String status = job.getAdminStatus() ? "1" : "0";
        JSONObject oneJobList = new JSONObject();
        oneJobList.put("status", status);
        oneJobList.put("jobid", "" + job.getJobID());
        // The period is formatted as a duration with one unit, for example 7200 gives "2 hours".
        Long periodicity = (long)(repetition.getPeriodicity().intValue());
        oneJobList.put("periodicity", "" + getTime(periodicity, 1));
        DateFormat pattern = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        Date date = new Date(job.getTimeOfExecution());
        String execTime="null";
        if (job.getAdminStatus())
        {
            execTime = pattern.format(date) +  " ("+getRemainingTimeRelatively(job.getTimeOfExecution(), 4)+")";
        }
        oneJobList.put("executiontime", execTime);
        return oneJobList;
    }

    private static Map<Long, String> getClusterMonitoringJobs() throws Exception {
        return getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetClusterMonitoringJobs");
    }
    
    private static Map<Long,String> getRedisClusterMonitoringJobs() throws Exception {
        Map<Long, String> redisCIDVSIPMap = getResultAsMap("com.adventnet.sas.grid.util.GridUtil.GetRedisClusterMonitoringJobs");
        return redisCIDVSIPMap;
    }
    
    private static Map<Long, String> getBulkExportJobs() throws Exception {
        Map<Long, String> clustIDVSIPMap = new HashMap<Long, String>();
        String sql = QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetClusterDetails");
        DBUtil.RS resultSet = DBUtil.executeQuery(sql);
        try
        {
            while(resultSet.result.next()){
                // Column 4 holds the cluster id and column 2 its IP.
                Long clusterID = (Long)resultSet.result.getObject(4);
                String ip = resultSet.result.getString(2);
                clustIDVSIPMap.put(clusterID, ip);
            }
        }
        finally
        {
            resultSet.close();
        }
        return clustIDVSIPMap;
    }

    
    // Maps the first result column (id) to the second (ip).
    private static Map<Long, String> getResultAsMap(String queryKey, Object... params) throws Exception {
        String sql = null;
        Map<Long,String> map = new HashMap<Long,String>();
        // Without parameters the query is fetched with the key alone.
        if (params.length == 0) {
            sql = QueryProvider.get(queryKey);
        } else {
            sql = QueryProvider.get(queryKey, params);
        }
        DBUtil.RS resultSet = DBUtil.executeQuery(sql);
        try
        {
            // A later row with the same id replaces the earlier IP.
            while(resultSet.result.next()){
                Long clusterID = (Long)resultSet.result.getObject(1);
                String ip = resultSet.result.getString(2);
                map.put(clusterID, ip);
            }
        }
        finally
        {
            resultSet.close();
        }
        return map;
    }

    private static String getRemainingTimeRelatively(long futureTime, int noOfPlaces) throws Exception {
        if (noOfPlaces <= 0) {
            throw new IllegalArgumentException("Number of places should be greater than zero: " + noOfPlaces);
        }
        long currentTime = System.currentTimeMillis();
        // Seconds until the time; zero or past gives null, which then appears as "(null)".
        long diffInSecs = (futureTime - currentTime) / 1000;
        if (diffInSecs <= 0) {
            return null;
        }
        return getTime(diffInSecs, noOfPlaces);
    }

    // Formats a duration in seconds as days/hours/mins/secs, stopping after noOfPlaces non-zero units.
    private static String getTime(long secs, int noOfPlaces) throws Exception {
        String remainingTime = "";
        long dayInSecs = 24 * 60 * 60;
        long hourInSecs = 60 * 60;
        long minInSecs = 60;

        // For example 90061 seconds with four places gives "1 day 1 hour 1 min 1 sec"; with one
        // place, 3600 gives "1 hour".
        int flag = 0;
        long day = 0;
        long hour = 0;
        long min = 0;
        long sec = 0;

        if ((day = (secs / dayInSecs)) > 0) {
            remainingTime += day + (day > 1 ? " days" : " day");
            if (++flag == noOfPlaces) {
                return remainingTime;
            }
            secs = secs % dayInSecs;
        }

        if ((hour = (secs / hourInSecs)) > 0) {
            if (!remainingTime.equals("")) {
                remainingTime += " ";
            }
            remainingTime += hour + (hour > 1 ? " hours" : " hour");
            if (++flag == noOfPlaces) {
                return remainingTime;
            }
            secs = secs % hourInSecs;
        }

        if ((min = (secs / minInSecs)) > 0) {
            if (!remainingTime.equals("")) {
                remainingTime += " ";
            }
            remainingTime += min + (min > 1 ? " mins" : " min");
            if (++flag == noOfPlaces) {
                return remainingTime;
            }
            secs = secs % minInSecs;
        }

        sec = secs;
        if (!remainingTime.equals("")) {
            remainingTime += " ";
        }
        // The seconds are always appended unless a limit was reached, so 3600 with four places
        // gives "1 hour 0 sec".
        remainingTime += sec + (sec > 1 ? " secs" : " sec");
        return remainingTime;
    }



    public static String gridAuthKeyOps(Map<String, String[]> paramVsValue) throws Exception {
        String operation = Objects.requireNonNull(paramVsValue.get("operation")[0], "operation is mandatory");
        String response = null;
        try {
            // Works on the main database; the switch is not undone here.
            SASThreadLocal.setToMainDatabase();

            SelectQuery sq = new SelectQueryImpl(new Table("GridApiAuthKey"));
            sq.addSelectColumn(Column.getColumn("GridApiAuthKey", "*"));

            DataObject dobj = DataAccess.get(sq);
            Row row = null;

            // An empty table gets a row with ID 1, an empty key and caching off before any
            // operation.
            if (!dobj.isEmpty()) {
                row = dobj.getFirstRow("GridApiAuthKey");
            } else {
                row = new Row("GridApiAuthKey");
                row.set("ID", 1);
                row.set("PUBLIC_KEY", "");
                row.set("IS_CACHEABLE", 0);
                dobj.addRow(row);
                DataAccess.add(dobj);
            }

            // Any other operation leaves the response null, and the propagation still runs.
            switch (operation) {
                case "DISABLE_CACHING": {
                    row.set("IS_CACHEABLE", 0);
                    dobj.updateRow(row);
                    DataAccess.update(dobj);
                    response = "Disable Caching Completed";
                    break;
                }
                case "ADD_AUTH_KEYS":
                case "MODIFY_AUTH_KEYS":
                    String publicKey = Objects.requireNonNull(paramVsValue.get("publicKey")[0], "public key is mandatory");

                    // A key can be set only while caching is off; setting it turns caching on.
                    if ((int) row.get("IS_CACHEABLE") == 0) {
                        row.set("PUBLIC_KEY", publicKey);
                        row.set("IS_CACHEABLE", 1);
                        dobj.updateRow(row);
                        DataAccess.update(dobj);
                        response = operation + " Completed";
                    } else if (publicKey.equals((String) row.get("PUBLIC_KEY"))) {
                        response = "Public key is already updated";
                    } else {
                        throw new Exception(operation + " is Not Allowed (Cacheable flag is not disabled)");
                    }
                    break;
            }
            LOGGER.log(Level.INFO, response);
            // Tells the other app servers to refresh their cached public key.
            Propagator.propagate(0L, Propagator.PropagationType.PUBLIC_KEY_CACHE_PROPAGATION);
            return response;
        } catch (Exception e) {
            response = operation + " is Failed. Ex: " + e;
            LOGGER.log(Level.SEVERE, response, e);
            throw e;
        }
    }

    public static String BASE16_ENCODE(byte[] input) {
        // Two lowercase hex characters per byte, for example byte 0xAB gives "ab".
        char[] b16 = new char[input.length * 2];
        int low = 0;
        int high = 0;
        int i = 0;
        for (byte c : input) {

            low = c & 0x0f;   // get low nibble
            // The mask keeps the nibble even for negative bytes.
            high = (c & 0xf0) >> 4;   // get high nibble
            b16[i++] = HEX[high]; // set high half of byte
            b16[i++] = HEX[low]; // set low half of byte
        }
        return new String(b16);
    }

    public static byte[] BASE16_DECODE(String b16str) {
        int len = b16str.length();

        // An odd-length string throws StringIndexOutOfBoundsException on the last pair.
        byte[] out = new byte[len / 2];

        int j = 0;
        int c1;
        int c2;
        int bt;
        for (int i = 0; i < len; i = i + 2) {
            c1 = INT(b16str.charAt(i));
            c2 = INT(b16str.charAt(i + 1));

            // For example "41" gives 4 shifted by four ORed with 1, that is 0x41.
            bt = (c1 << 4) | c2;
            out[j++] = (byte) bt;
        }
        return out;
    }

    private static int INT(char c) {
        // Accepts upper and lower case hex digits; anything else throws NumberFormatException.
        return Integer.decode("0x" + c);
    }

    public static void resetBackupClusterIPAndPropagate(Map<String, String[]> paramVsValue) throws Exception {
        com.adventnet.sas.provisioning.Configuration.resetBackupClusterIPAndPropagate();
    }

    public static void provisionClusterServiceForServiceType(Map<String, String[]> paramVsValue) throws Exception {
        SiteReplicationUtil.provisionClusterServiceForServiceType(paramVsValue);
    }

    public static String sgScheduleOps(Map<String, String[]> paramVsValue) throws Exception {
        String operation = Objects.requireNonNull(paramVsValue.get("operation")[0], "Operation param is mandatory");
        String response = null;
        try {
            switch (operation) {
                case "UPDATE_JOBS_IN_SCHEMA":
                    String customerIDs = Objects.requireNonNull(paramVsValue.get("customerIDs")[0], "customerIDs param is mandatory");
                    Integer isCommissionStatus = Integer.valueOf(Objects.requireNonNull(paramVsValue.get("isCommissionStatus")[0], "isCommissionStatus param is mandatory"));
                    // customerIDs is comma separated; every id is updated with the same commission
                    // status.
                    for (String customerID : customerIDs.split(",")) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(customerID), isCommissionStatus);
                        LOGGER.log(Level.INFO, "SGSchedule updated for the customerID : {0}, isCommissionStatus {1}", new Object[]{customerID, isCommissionStatus});
                    }
                    response = "Jobs update completed successfully.";
                    break;
                case "UPDATE_JOBS_FOR_USER":
                    String id = Objects.requireNonNull(paramVsValue.get("userId")[0], "userId param is mandatory");
                    String jobsOps = Objects.requireNonNull(paramVsValue.get("jobsOps")[0], "jobsOps param is mandatory");
                    Long fromCustomerId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("fromCustomerId")[0], "fromCustomerId param is mandatory"));
                    Long toCustomerId = Long.parseLong(Objects.requireNonNull(paramVsValue.get("toCustomerId")[0], "toCustomerId param is mandatory"));
                    // Each jobs operation locks, unlocks or remaps the user's jobs between the
                    // source and destination customer; an unknown value changes nothing but still
                    // reports success.
                    if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.JOBS_LOCK.toString())) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(id), fromCustomerId, MoveDataspaceConstants.JOBS_LOCK_STATUS);
                        LOGGER.log(Level.INFO, "The jobs has been Locked for  User IDs : {0}, isCommissionStatus : {1}", new Object[]{id, MoveDataspaceConstants.JOBS_LOCK_STATUS});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.SRC_JOBS_UNLOCK.toString())) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(id), fromCustomerId, MoveDataspaceConstants.JOBS_UNLOCK_STATUS);
                        LOGGER.log(Level.INFO, "The source jobs has been Unlocked for  User IDs : {0}, isCommissionStatus : {1}, CustomerId : {2}", new Object[]{id, MoveDataspaceConstants.JOBS_UNLOCK_STATUS, fromCustomerId});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.DEST_JOBS_UNLOCK.toString())) {
                        SGSchedulePopulator.updateAppJobs(Long.parseLong(id), toCustomerId, MoveDataspaceConstants.JOBS_UNLOCK_STATUS);
                        LOGGER.log(Level.INFO, "The destination jobs has been Unlocked for  User IDs : {0}, isCommissionStatus : {1}, CustomerId : {2}", new Object[]{id, MoveDataspaceConstants.JOBS_UNLOCK_STATUS, toCustomerId});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.JOBS_REMAP_TO_SOURCE.toString())) {
                        SGSchedulePopulator.updateSchemaIDForUser(Long.parseLong(id), toCustomerId, fromCustomerId);
                        ImportExportUtil.remapSasDefaultQueue(Long.parseLong(id), toCustomerId, fromCustomerId);
                        LOGGER.log(Level.INFO, "The jobs has been Remapped to source for  User IDs : {0}, source schema Id : {1}, destination schema Id : {2}", new Object[]{id, fromCustomerId, toCustomerId});
                    } else if (Objects.equals(jobsOps, MoveDataspaceConstants.MoveDsJobsOps.JOBS_REMAP_TO_DEST.toString())) {
                        SGSchedulePopulator.updateSchemaIDForUser(Long.parseLong(id), fromCustomerId, toCustomerId);
                        ImportExportUtil.remapSasDefaultQueue(Long.parseLong(id), fromCustomerId, toCustomerId);
                        LOGGER.log(Level.INFO, "The jobs has been Remapped to destination for  User IDs : {0}, source schema Id : {1}, destination schema Id : {2}", new Object[]{id, fromCustomerId, toCustomerId});
                    }
                    response = "Jobs update completed successfully.";
                    break;
                default:
                    throw new Exception("Invalid operation");
            }
            return response;
        } catch (Exception e) {
            response = operation + " is Failed. Ex: " + e;
            LOGGER.log(Level.SEVERE, response, e);
            throw e;
        }
    }

    public static void removeSasClusterSpace(Map<String, String[]> paramVsValue) throws Exception {
        String clusterIp = null;
        try {
            clusterIp = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "cluster IP is mandatory");
            // The cluster's own space is the "sas_cluster_space_<id>" dataspace.
            Long cid = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", clusterIp));
            String sasClusterSpace = "sas_cluster_space_" + cid;
            Long count = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getDataspaceCount", clusterIp));
            Long schemaId = Long.parseLong(DBUtil.getResult(QueryProvider.get("com.zoho.sas.util.GridUtil.getCustomerIDOfSasClusterSpace", sasClusterSpace, SASInitializer.getProp("mainsiteschemaname")), 1));
            // Removal needs the cluster space to exist and be the only dataspace on the cluster.
            if (count != 1 || !Objects.nonNull(schemaId)) {
                throw new Exception("Either 'sas_cluser_space_" + cid + "' does not exist (or) more than one dataspaces exist. Retry again after removing other dataspaces if exist and check whether the cluster " + clusterIp + " does have sas_cluster_space to remove.");
            }
            Object jbossdbTL = null;
            try {
                // The bulk export job id is read from the cluster space's own FeatureDetails and
                // that job is disabled.
                jbossdbTL = SASThreadLocal.setThreadLocalForDomain(sasClusterSpace);
                String jobId = DBUtil.getResult(QueryProvider.get("com.zoho.sas.util.GridUtil.getJobIDFromFeatureDetails"), 1);
                LOGGER.log(Level.INFO, "Job ID for Bulk Export process is {0}", jobId);
                if (Objects.nonNull(jobId)) {
                    disableSasClusterJob(Long.parseLong(jobId));
                    LOGGER.log(Level.INFO, "Bulk Import export job disabled.");
                }
            } finally {
                if (Objects.nonNull(jbossdbTL)) {
                    SASThreadLocal.setThreadLocal(jbossdbTL);
                }
            }
            String schemaName = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.GetSourceSchemaName", schemaId), 1);
            // Sets the schema's app jobs to commission status 0 before the mapping is deleted.
            SGSchedulePopulator.updateAppJobs(schemaId, 0);
            // Removes the organization row for the schema id, which drops the dataspace mapping.
            DBUtil.executeUpdate("delete from AaaOrganization where ORG_ID = " + schemaId);
            LOGGER.log(Level.INFO, "Dataspace mapping for sas cluster dataspace and its schema whose CUSTOMERID:{0} is removed", schemaId);
            APIFactory.getAuditLocal().audit("The " + sasClusterSpace + " and it's schema mapping - " + schemaName + " is removed", clusterIp, "Removal of Sas Cluster Space");
        } catch (Exception e) {
            String msg = "Problem occurred on removing sas cluser space in cluster " + clusterIp + " with exception: " + e.getMessage();
            APIFactory.getAuditLocal().audit(msg);
            LOGGER.log(Level.SEVERE, msg, e);
            throw e;
        }
    }

    public static String auditAction(Map<String, String[]> paramsVsValue) throws Exception {
        String appname = Objects.requireNonNull(paramsVsValue.get("appname")[0], "clusterIp is mandatory");
        String operation = Objects.requireNonNull(paramsVsValue.get("operation")[0], "clusterIp is mandatory");
        String tableName = Objects.requireNonNull(paramsVsValue.get("tableName")[0], "clusterIp is mandatory");
        String auditMsg = "Existing audits successfully moved to " + tableName + " table. You can view it through SQLConsole.";
        String srcTableName = "GridServerAudit";
        // flushTable moves the current audit table to the given name and puts an empty copy in its
        // place.
        if (operation.equals("flushTable") && tableName.matches("\\w+")) {
            Object tl = null;
            try {
                tl = SASThreadLocal.setToMainDatabase();
                // Flags the thread for ISU work while the tables are changed.
                SASThreadLocal.setThreadLocalForISU(true);
                // Creates an empty table like the source, then the rename swaps the source out and
                // the empty copy in.
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.CreateTempTableLikeSrcTable", srcTableName + "_Temp", srcTableName));
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.RenameSrcTableThenTempTable", srcTableName, tableName, srcTableName + "_Temp", srcTableName));
            } finally {
                SASThreadLocal.setThreadLocal(tl);
            }
            LOGGER.info(auditMsg);
            APIFactory.getAuditLocal().audit(auditMsg);
        } else if ((tableName.startsWith("GridServerAudit_") || tableName.startsWith("gridserveraudit_"))
                && tableName.matches("\\w+")) {
            // the name goes into the drop statement as is, so only plain identifiers are accepted
            auditMsg = tableName + " table purged successfully";
            Object tl = null;
            try {
                tl = SASThreadLocal.setToMainDatabase();
                SASThreadLocal.setThreadLocalForISU(true);
                DBUtil.executeUpdate("drop table " + tableName);
            } finally {
                SASThreadLocal.setThreadLocal(tl);
            }
            LOGGER.log(Level.INFO, auditMsg);
            APIFactory.getAuditLocal().audit(auditMsg);
        } else {
            throw new Exception("Table name is null or invalid!" + tableName);
        }
        // Always answers "redirect" on success.
        return "redirect";
    }

    public static synchronized Map<String, String> getCAKey() throws Exception {
        // Loaded once on first call; with no row the map stays empty and later calls query again.
        if (caKeyAndPass.isEmpty()) {
            synchronized (caKeyAndPass) {
                if (caKeyAndPass.isEmpty()) {
                    SelectQuery sq = new SelectQueryImpl(new Table("GridCertificateAuthority"));
                    sq.addSelectColumn(Column.getColumn("GridCertificateAuthority", "*"));
                    DataObject dobj = DataAccess.get(sq);
                    // Each value is stored decrypted only when the column is not null.
                    if (!dobj.isEmpty()) {
                        Row row = dobj.getFirstRow("GridCertificateAuthority");
                        String caKey = (String) row.get("CA_KEY");
                        if (Objects.nonNull(caKey)) {
                            caKeyAndPass.put("CA_KEY", com.adventnet.sas.provisioning.Configuration.decrypt(caKey));
                        }
                        String passPhrase = (String) row.get("CA_PASSPHRASE");
                        if (Objects.nonNull(passPhrase)) {
                            caKeyAndPass.put("CA_PASSPHRASE", com.adventnet.sas.provisioning.Configuration.decrypt(passPhrase));
                        }
                    } else {
                        LOGGER.log(Level.INFO, "The CA Key is not available.");
                    }
                }
            }
        }
        return caKeyAndPass;
    }

    public static String commitSchemaCreation(Map<String, String[]> paramVsValue) throws Exception {
        String result = null;
        String destClusterIp = null;
        try {
            destClusterIp = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "cluster IP is mandatory");
            String userSchemaName = Objects.requireNonNull(paramVsValue.get("schemaName")[0], "Schema name is mandatory");
            String dbCount = Objects.requireNonNull(paramVsValue.get("dbCount")[0], "DB Count no. is mandatory");

            Long seqId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.sqgen.ExtendedSequenceGenerator.GetIdOfSeqState"));
            // Grid number from the sequence state, for example 18500000 divided by 9000000 gives
            // 2, plus 1 is 3.
            Long gridNumber = ((seqId / 9000000L) + 1L);
            int isNewSchema = 1;

            // createAndTransfer of reference db in destination cluster
            List refDetail = SASUtil.getReferenceDBDetails();        // Will return the reference db details.
            String refSchemaClusterIp = (String) refDetail.get(0);
            String referenceSchemaName = (String) refDetail.get(1);
            Long mainRefCustomerID = (Long) refDetail.get(2);

            LOGGER.log(Level.INFO, "Reference Cluster IP: {0} Reference DB Name: {1}", new Object[]{refSchemaClusterIp, referenceSchemaName});

            // Copies the reference schema to the destination cluster and loads its data there.
            AccountSizingUtil.createAndTransfer(refSchemaClusterIp, referenceSchemaName, destClusterIp, false, true);
            AccountSizingUtil.flushAndLoad(referenceSchemaName, refSchemaClusterIp, mainRefCustomerID, destClusterIp);

            // Loads the account data of the user schema on the destination cluster.
            AccountSizingUtil.loadJbossDBAccData(userSchemaName, destClusterIp);

            // Get the DB service id of the destination cluster.
            Long destDBMasterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp", destClusterIp));
            // Inserts the schema as offline account details with the new-schema status and grid
            // number.
            String insertOffLineAccDetailQuery = "insert into OffLineAccountDetails (DBCOUNT,DBNAME,BATCHNUMBER,ADDRESS,SUBSCRIPTIONSCHEMATYPE,STATUS,GRIDNUMBER,CLUSTERID) values(" + Long.parseLong(dbCount.trim()) + "," + sqlStringLiteral(userSchemaName) + ",10," + sqlStringLiteral(destClusterIp) + ",1, " + isNewSchema + " ," + gridNumber + "," + destDBMasterID + ")";
            int rowsUpdated = DBUtil.executeUpdate(insertOffLineAccDetailQuery);
            if (rowsUpdated != 1) {
                throw new Exception("Problem occurred on inserting the record in OffLineAccountDetails table, the rowsUpdated value is : " + rowsUpdated);
            }
            // Commits with a status that skips the account creation status update.
            commitAccountCreation("Skip Acc Creation Status");

            LOGGER.log(Level.INFO, "Schema committed successfully for the cluster : {0} , user schema name : {1}", new Object[]{destClusterIp, userSchemaName});
            // result is set only in the catch, so a successful commit returns null.
            return result;
        } catch (Exception e) {
            result = "Problem occurred on commiting schema creation for cluster IP " + destClusterIp + ". Message:" + e;
            LOGGER.log(Level.SEVERE, result, e);
            throw e;
        }
    }

    private static String sqlStringLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    public static void commitReferenceSchema(Map<String, String[]> paramVsValue) throws Exception {
        String destClusterIp = null;
        TransactionManager tm = null;
        try {
            destClusterIp = Objects.requireNonNull(paramVsValue.get("clusterIp")[0], "cluster IP is mandatory");
            String refSchemaName = Objects.requireNonNull(paramVsValue.get("schemaName")[0], "Ref Schema name is mandatory");
            tm = SASPersistenceUtil.getTransactionManager();
            tm.begin();
            // The reference schema is registered as a dedicated customer database on the cluster,
            // and the cluster's database count grows by one in the same transaction.
            Long clusId = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.accounts.AccountSizingUtil.GetClusterId", destClusterIp));
            DataObject dataObject = DataAccess.constructDataObject();
            Long custId = AccountUtil.createCustomer();
            Row cdatabase = new Row("CustomerDatabase");
            cdatabase.set("CUSTOMERID", custId);
            cdatabase.set("DBMASTERID", clusId);
            cdatabase.set("SCHEMANAME", refSchemaName);
            cdatabase.set("DEDICATEDDATABASE",1);
            dataObject.addRow(cdatabase);
            SASPersistenceUtil.getPersistence().add(dataObject);

            LOGGER.info("Incrementing the total DBs by 1 for " + destClusterIp + " IP for ref db creation.");
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.accounts.AccountUtil.IncrementTotalDatabase", clusId));
            tm.commit();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Problem while adding reference schema entry in the CustomerDatabase table of clusterIP : " + destClusterIp, ex);
            if (tm != null) {
                tm.rollback();
            }
            throw ex;
        }
    }



    public static String dropTransposeIPCache (Map<String,String[]> paramVsValue) throws Exception{
        try
        {
            String updateGridDetailsQueryPrefix = "update GridDetails set ";
            // Both parameters are optional; with neither only the cache is reset.
            String transposeIP = paramVsValue.containsKey("transposeIP") ? paramVsValue.get("transposeIP")[0] : null;
            String stateString = paramVsValue.containsKey("transposeStateFromDR") ? paramVsValue.get("transposeStateFromDR")[0] : null;

            String updateGridDetailsQuery = "";
            // Single quotes are doubled so the value stays one SQL literal.
            if(transposeIP != null)
        	updateGridDetailsQuery = updateGridDetailsQueryPrefix + " TRANSPOSERIP='"+transposeIP.replace("'", "''") + "' ";
            if(stateString != null)
            {
        	if("".equals(updateGridDetailsQuery))
        	{
        	    updateGridDetailsQuery = updateGridDetailsQueryPrefix+" STATE = '"+stateString.replace("'", "''") + "' ";
        	}
        	else
        	{
        	    updateGridDetailsQuery = updateGridDetailsQuery + " , STATE = '"+stateString.replace("'", "''") + "' ";
        	}
            }

            // Runs the update only when at least one column was given.
            if(!updateGridDetailsQuery.equals(""))
            {
        	LOGGER.log(Level.INFO,"GridDetails update query {0}",updateGridDetailsQuery);
        	DBUtil.executeUpdate(updateGridDetailsQuery);
            }

            else
        	LOGGER.log(Level.INFO,"GridDetails not passed as arguments, will drop the cache alone");

            // Drops the grid details cache here, then propagates the drop to the other app
            // servers.
            APIFactory.getGridRemote().resetGridDetails();

            LOGGER.log(Level.INFO,"Griddetails cache dropped in local app. server");
            Propagator.propagate("", Propagator.PropagationType.GRIDDETAILS_PROPAGATION);

            LOGGER.log(Level.INFO,"Propagating GridDetails cache to other app. servers");

            return "cacheDropped=true";
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occurred while dropping Transpose IP Cache",e);
            throw e;
        }
    }

    public static String getAllGridDetails (Map<String,String[]> paramVsValue) throws Exception{
        try
        {
            boolean isSlaveGrid = SiteReplicationUtil.isSlaveGrid();
            // Gridmon details exist only on a slave grid; the master reports an empty value.
            Map<String, Map<String, Object>> gmonDetails = isSlaveGrid ? SiteReplicationUtil.getGridmonStatusDetails() : null;
            Map<String, String> gridDetails = SiteReplicationUtil.getGridDetailsAsMap();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("get_all_grid_details=true");
            resp.add("isSlaveGrid=" + isSlaveGrid);
            resp.add("grid_details=" + String.valueOf(new JSONObject(gridDetails)));
            resp.add("gmon_details=" + String.valueOf(isSlaveGrid ? (Object) new JSONObject(gmonDetails) : ""));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while getting grid details",e);
            throw e;
        }
    }

    public static String updateGridDetails (Map<String,String[]> paramVsValue) throws Exception{
        try
        {
            Map<String, Map<String, Object>> gmonDetails = new HashMap<>();
            String gridName = paramVsValue.get("serName")[0];
            String transposerIP = paramVsValue.get("transposeIP")[0];
            String state = paramVsValue.get("transposeStateFromDR")[0];
            String mgContactUrl = paramVsValue.containsKey("mgcontacturl") ? paramVsValue.get("mgcontacturl")[0] : null;
            // forceUpdateMGContactURL defaults to false.
            boolean forceUpdate = paramVsValue.containsKey("forceUpdateMGContactURL") ? Boolean.parseBoolean(paramVsValue.get("forceUpdateMGContactURL")[0]) : false;
            SiteReplicationUtil.updateGridDetails(mgContactUrl,gridName,transposerIP,state, forceUpdate);
            Map<String, String> updatedGridDetails = SiteReplicationUtil.getGridDetailsAsMap();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("update_grid_details=true");
            resp.add("grid_details=" + String.valueOf(new JSONObject(updatedGridDetails)));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while updating grid details",e);
            throw e;
        }
    }

    public static String reenableAutoGmonFailHandler (Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            Map<String, Map<String, Object>> gmonDetails = new HashMap<>();
            String clusterIp = paramVsValue.get("clusterIP")[0];
            // Re-enables automatic failure handling for the cluster's virtual node and returns the
            // current gridmon status.
            SiteReplicationUtil.reenableAutoGmonFailHandler(clusterIp,SiteReplicationUtil.getGridVirtualNodeID(clusterIp));
            Map<String, Map<String, Object>> gridmonDetails = SiteReplicationUtil.getGridmonStatusDetails();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("reenable_auto_gmon_fail_handler=true");
            resp.add("gmon_details=" + String.valueOf(new JSONObject(gridmonDetails)));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while reenabling autogridmon failure handling",e);
            throw e;
        }
    }

    public static String startGridmon (Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            String cIp = paramVsValue.get("clusterIP")[0];
            // The cluster IP is validated before gridmon is started for its virtual node.
            NetworkUtil.validate(cIp);
            APIFactory.getSiteReplicationRemote().checkAndStartGridMon(SiteReplicationUtil.getGridVirtualNodeID(cIp),cIp);
            Map<String, Map<String, Object>> gridMonDetails = SiteReplicationUtil.getGridmonStatusDetails();
            StringJoiner resp = new StringJoiner("\n");
            resp.add("start_gridmon=true");
            resp.add("gmon_details=" + String.valueOf(new JSONObject(gridMonDetails)));
            return resp.toString();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem occured while starting gridmon",e);
            throw e;
        }
    }

    public static String updateInterDCGACAuthKey(Map<String, String[]> paramVsValue) throws Exception {

        String authKey = null;
        String operation = null;
        String peerDCName = null;
        DataObject dobj;
        String[] operationArray = paramVsValue.get("operation");
        String[] peerDCNameArray = paramVsValue.get("peerdcname");
        String[] localDCNameArray = paramVsValue.get("localdcname");
        String publicKey = "";

        //Mandatory Parameters Null check...
        if (Objects.isNull(peerDCNameArray) || Objects.isNull(localDCNameArray) || Objects.isNull(operationArray)) {
            throw new Exception("Required param is missing...");
        }
        operation = operationArray[0];
        peerDCName = peerDCNameArray[0];
        String localDCName = localDCNameArray[0];
        // Looks for a row whose peer DC name matches.
        dobj = checkAndGetDobjForCriteria("InterDCGACAuthKey", "PEER_DC_NAME", peerDCName);
        Row row = null;
        if (!dobj.isEmpty()) {
            LOGGER.log(Level.INFO, "Peer DC entry already present,So update the Inter DC GAC authKeys");
            row = dobj.getFirstRow("InterDCGACAuthKey");
        } else {
            // After a role swap the peer name may sit in the local column; the row's names are
            // then swapped.
            dobj = checkAndGetDobjForCriteria("InterDCGACAuthKey", "LOCAL_DC_NAME", peerDCName);
            if (!dobj.isEmpty()) {
                LOGGER.log(Level.INFO, "Peer DC name present as local DC name , So it invoked after post switch operation / role swap");
                row = dobj.getFirstRow("InterDCGACAuthKey");
                row.set("PEER_DC_NAME",peerDCName);
                row.set("LOCAL_DC_NAME",localDCName);
            }
            else {
                // Without any row a new one is inserted first, so the update below has a stored
                // row.
                LOGGER.log(Level.INFO, "No rows are present in table for Peer DC Name,So add a new row.");
                row = new Row("InterDCGACAuthKey");
                row.set("PEER_DC_NAME", peerDCName);
                row.set("LOCAL_DC_NAME", localDCName);
                dobj.addRow(row);
                DataAccess.add(dobj);
            }
        }
        switch (operation) {
            // Generates a new key pair, stores the private key as secondary, clears the public key
            // and returns the public key to the caller.
            case "addOrUpdatePrivateKey":
                Map<String,String> keyPair = SecurityUtil.generateEcDSAKeyPair();
                row.set("PUBLIC_KEY","");
                row.set("SECONDARY_PRIVATE_KEY", keyPair.get("privateKey"));
                publicKey = "publicKey=" + keyPair.get("publicKey");
                break;
            // Stores the peer's key and clears both private keys.
            case "addOrUpdatePublicKey":
                if (Objects.isNull(paramVsValue.get("authKey"))) {
                    throw new Exception("Authentication key missing");
                }
                authKey = paramVsValue.get("authKey")[0];
                row.set("PUBLIC_KEY",authKey);
                row.set("SECONDARY_PRIVATE_KEY", "");
                row.set("PRIMARY_PRIVATE_KEY", "");
                break;
            case "migratePrivateKey":
                String secondaryPrivateKey = (String) row.get("SECONDARY_PRIVATE_KEY");
                String primaryPrivateKey = (String) row.get("PRIMARY_PRIVATE_KEY");
                // Moves the secondary key into primary when a secondary exists or primary is
                // empty; otherwise the call is a repeat and nothing changes.
                if (!Objects.isNull(secondaryPrivateKey) && !secondaryPrivateKey.isEmpty() || !Objects.nonNull(primaryPrivateKey) || primaryPrivateKey.isEmpty()) {
                    row.set("PRIMARY_PRIVATE_KEY", secondaryPrivateKey);
                    row.set("SECONDARY_PRIVATE_KEY", "");
                } else {
                    LOGGER.log(Level.INFO, "Repeated invocation for Seconday key to Primary key migration");
                }
                break;
                default:
                    throw new Exception("Unknown operation name");
        }
        dobj.updateRow(row);
        DataAccess.update(dobj);
        LOGGER.log(Level.INFO, "{0} operation completed successfully", operation);

        return publicKey;
    }

    /**
     * Returns every row of the table whose column equals the value.
     */
    private static DataObject checkAndGetDobjForCriteria(String table, String column, String value) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table(table));
        DataObject dobj;
        sq.addSelectColumn(Column.getColumn(table,"*"));
        Criteria criteria1 = new Criteria(Column.getColumn(table,column),value,QueryConstants.EQUAL);
        sq.setCriteria(criteria1);
        dobj = DataAccess.get(sq);
        return dobj;
    }

    public static String getDBVersion(Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            String dbDrClusterIP = paramVsValue.get("clusterIP")[0];
            String clusterLabel = paramVsValue.get("clusterLabel")[0];
            String dbType = null;
            String currentGridClusIPToGetDBVers = null;

            // Falls back to the main cluster when the DR cluster's type cannot be resolved.
            try {
                currentGridClusIPToGetDBVers = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,dbDrClusterIP);
                dbType = SASUtil.getClusterType(currentGridClusIPToGetDBVers);
            } catch (Exception e) {
                LOGGER.log(Level.INFO,"Unable to find the DB Type for the DR Cluster {0} . possibly invoking to provision PostgreSQL gridconfigdb clutster",dbDrClusterIP);
                currentGridClusIPToGetDBVers = SiteReplicationUtil.getMainClusterIP();
		LOGGER.log(Level.INFO,"Will get DB version for Main Cluster {0}",currentGridClusIPToGetDBVers);
                dbType = SASUtil.getClusterType(currentGridClusIPToGetDBVers);
            }

            String dbVersion = SiteReplicationUtil.getDBVersion(currentGridClusIPToGetDBVers, dbType);

            LOGGER.log(Level.INFO,"Cluster IP : {0} DB Version: {1}", new Object[]{currentGridClusIPToGetDBVers, dbVersion});
            StringJoiner resp = new StringJoiner("\n");
            resp.add("db_version="+dbVersion);

            return resp.toString();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Unable to get DB Version. ",e);
            throw e;
        }
    }

    public static String updateDRMasterIPInMG(Map<String,String[]> paramVsValue) throws Exception
    {
        try
        {
            String drClusterIP = paramVsValue.get("clusterIP")[0];
            String clusterLabel = paramVsValue.containsKey("clusterLabel") ? paramVsValue.get("clusterLabel")[0] : null;
            String currentGridClusIPToUpdateMaster = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,drClusterIP);
            String newMasterIP = paramVsValue.get("masterIP")[0];
            boolean updated = false;

            try
            {
                // A failed replace is audited and reported as false instead of thrown.
                SiteReplicationUtil.replaceDRMasterIPInPeerSlavesInfoFile(currentGridClusIPToUpdateMaster,drClusterIP,newMasterIP);
                updated = true;
            }
            catch(Exception e)
            {
                APIFactory.getAuditLocal().audit("Exception while updating DR Master IP " + e.getMessage());
            }
            StringJoiner resp = new StringJoiner("\n");
            resp.add("update_dr_masterip_in_mg="+updated);

            return resp.toString();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE,"Problem while updating DR Master IP in Main. ",e);
            throw e;
        }
    }

    public static String initiatePushDump(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String forCluster = paramVsValue.get("clusterIP")[0];
            forCluster = NetworkUtil.validateAndNormalize(forCluster);
            String destIP = paramVsValue.get("downloadServerIP")[0];
            destIP = NetworkUtil.validateAndNormalize(destIP);
            String serName = paramVsValue.get("serName")[0];
            String drVaultEnabled = paramVsValue.get("drVaultEnabled")[0];
            String clusterLabelToPushDump = paramVsValue.containsKey("clusterLabel") ? paramVsValue.get("clusterLabel")[0] : null;
            // Cluster IP, download server IP, service name and vault flag must all be non-empty.
            if (forCluster == null || destIP == null || serName == null ||drVaultEnabled == null
                    || forCluster.equals("") || destIP.equals("") || serName.equals("") || "".equals(drVaultEnabled)) {
                throw new Exception("Insufficient parameters - (clusterIP)" + forCluster + " - (downloadServerIP)" + destIP + " - (serName)" + serName + " - (drVaultEnabled)" +  drVaultEnabled);
            }
            boolean drVaultEnabledBool = Boolean.parseBoolean(drVaultEnabled);
            String drVaultIP = "";
            String drVaultUser = "";
            // Vault address and user are needed only when the vault is enabled.
            if (drVaultEnabledBool) {
                drVaultIP = paramVsValue.get("drVaultIP")[0];
                drVaultIP = NetworkUtil.validateAndNormalize(drVaultIP);
                drVaultUser = paramVsValue.get("drVaultUser")[0];
                if (drVaultIP == null || drVaultUser == null)
                    throw new IllegalArgumentException("DR Vault information(drVaultIP,drVaultUser) are missing in the request, Please check.");
            }
            String initiatedInIP = SiteReplicationUtil.initiatePushDumpToVault(serName,forCluster,destIP,drVaultIP,drVaultUser,clusterLabelToPushDump);
            StringJoiner resp = new StringJoiner("\n");
            resp.add("message=Push dump initiated successfully in " + initiatedInIP);
            resp.add("servicename=" + serName);
            resp.add("clusterIP=" + forCluster);
            resp.add("destIP=" + destIP);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while initiating push dump. ", e);
            throw e;
        }
    }

    public static String getBinLogForMasterAsSlave(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String ip = paramVsValue.get("ip")[0];
            ip = NetworkUtil.validateAndNormalize(ip);
            // Returns the contents of the master-as-slave binlog file.
            String output = SASSshUtil.execute(ip, "cat /home/sas/mysql/bin_log_for_master_as_slave");
            StringJoiner resp = new StringJoiner("\n");
            resp.add("master_as_slave_op=" + output);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting binlog details : ", e);
            throw e;
        }
    }

    public static String getMasterServerId(Map<String, String[]> paramVsValue) throws Exception {
        try {
            String opr = paramVsValue.get("action")[0];
            String ip = paramVsValue.get("ip")[0];
            String rootpass = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
            ip = NetworkUtil.validateAndNormalize(ip);
            LOGGER.log(Level.INFO, "{0} {1}", new Object[]{opr, ip});

            String output = null;
            // Without provisioning support level 2 the command is not run and the id is "null".
            if (SiteReplicationUtil.isCompatibleSasProvisioning(2)) {
                output = SASSshUtil.execute(ip, com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD mastersyncer findMysqlServerID " + encloseInSingleQuotes(rootpass)));
            }
            StringJoiner resp = new StringJoiner("\n");
            resp.add("master_server_id=" + output);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting Master server id : ", e);
            throw e;
        }
    }

    public static String getCmInfoFromMaster(Map<String, String[]> paramVsValue) throws Exception{
        try {
            String opr = paramVsValue.get("action")[0];
            String ip = paramVsValue.get("ip")[0];
            ip = NetworkUtil.validateAndNormalize(ip);
            String timetable = paramVsValue.get("tt")[0];
            String hashcount = paramVsValue.get("hc")[0];
            String rootpass = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
            String output = null;
            LOGGER.log(Level.INFO, "{0}  {1}  {2}  {3}", new Object[]{opr, ip, timetable, hashcount});

            if (SiteReplicationUtil.isCompatibleSasProvisioning(2)) {
                // Finds the binlog position on the master from the time table and hash count, with
                // a configurable timeout of 3540000 ms by default.
                output = SASSshUtil.execute(ip, com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD mastersyncer findBinLogPosInMaster " + encloseInSingleQuotes(rootpass) + " " + MigrationJob.shellQuote(timetable) + " " + MigrationJob.shellQuote(hashcount) + " " + Configuration.getInteger("com.zoho.sas.dr.binposfinder.timeoutinmillis",3540000)));
            }
            StringJoiner resp = new StringJoiner("\n");
            resp.add("change_mas_query_values=" + output);
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem while getting Change Master query Info from Master Ip : ", e);
            throw e;
        }
    }

    public static String checkForWalFile(Map<String, String[]> paramVsValue) throws Exception {
        try {
            StringJoiner resp = new StringJoiner("\n");
            String walPresentString = "walFilePresent";
            LOGGER.log(Level.INFO, "checking for wal file.");

            String dr_cip = paramVsValue.get("clusterIP")[0];
            dr_cip = NetworkUtil.validateAndNormalize(dr_cip);
            String clusterLabel = paramVsValue.get("clusterLabel")[0];
            String currentGridClusIPToChkForWLFil = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,dr_cip);
            String wal_file = paramVsValue.get("walfile")[0];
            // single-quoted for the remote shell so the file name is never run as a command
            String quotedWalFile = wal_file == null ? null : "'" + wal_file.replace("'", "'\\''") + "'";
            String server_pass = com.adventnet.sas.provisioning.Configuration.nodePassword();
            LOGGER.log(Level.INFO, "Checking for the wal file {0} location in {1}", new Object[]{wal_file, currentGridClusIPToChkForWLFil});

            // Looks in the pg_xlog and pg_wal directories; exit status 0 means found.
            SshConfig sshconfig = new SshConfig(currentGridClusIPToChkForWLFil, "sas", server_pass, "test -e /home/sas/postgres/data/pg_xlog/" + quotedWalFile + " || test -e /home/sas/postgres/data/pg_wal/" + quotedWalFile + "; echo -n $?");
            LOGGER.log(Level.INFO, "ssh op is {0}", new Object[]{SshExecutor.executeCommand(sshconfig).trim()});
            // The command is run again for the actual result after the logged run.
            int ssh_op = Integer.parseInt(SshExecutor.executeCommand(sshconfig).trim());
            if (ssh_op == 0) {
                LOGGER.log(Level.INFO, "Wal file {0} is in wal directory.", new Object[]{wal_file});
                resp.add(walPresentString+"=wal");
            } else {
                // Not in the WAL directory leads to a check of the archive directory.
                sshconfig.setCmd("test -e /home/sas/postgres/archive/" + quotedWalFile + "; echo -n $?");
                int ssh_op_archive = Integer.parseInt(SshExecutor.executeCommand(sshconfig).trim());
                if (ssh_op_archive == 0) {
                    LOGGER.log(Level.INFO, "Wal file {0} is in archive directoty.", new Object[]{wal_file});
                    resp.add(walPresentString+"=archive");
                } else {
                    resp.add(walPresentString+"=no");
                }
            }
            return resp.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to check presence of WAL file : ", e);
            throw e;
        }
    }



    public static void initiateWalTransfer(Map<String, String[]> paramVsValue) throws Exception {
        try {
            LOGGER.log(Level.FINE,"Received req for wal transfer");
            String drcip = paramVsValue.get("clusterIP")[0];
            drcip = NetworkUtil.validateAndNormalize(drcip);
            String clusterLabel = paramVsValue.get("clusterLabel")[0];
            String currentGridClusIPToInitiateWALTran = SiteReplicationUtil.getMgClusterIPFromRequest(clusterLabel,drcip);
            String destip = paramVsValue.get("destip")[0];
            destip = NetworkUtil.validateAndNormalize(destip);
            String lastWalFile = paramVsValue.get("walfile")[0];
            LOGGER.log(Level.INFO,"request received for wal transfer from {0} to {1} after the wal files {2}",new Object[]{currentGridClusIPToInitiateWALTran,destip,lastWalFile});
            String destpass = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(paramVsValue.get("mp")[0]);
            String mc_username = com.adventnet.sas.provisioning.Configuration.get("server-username");
            String password = com.adventnet.sas.provisioning.Configuration.nodePassword();
            
            LOGGER.log(Level.INFO,"Checking lock file for wal transfer in {0}",currentGridClusIPToInitiateWALTran );
            
            // One lock file per DR cluster IP on the source node.
            String cipWalTransferLock = "/home/sas/postgres/data/DR_WAL_TRANSFER_IN_PROGESS_" + drcip;
            // prints the exit status of "test -e": 0 means the lock file exists
            SshConfig sshLockFileConfig = new SshConfig(currentGridClusIPToInitiateWALTran, mc_username, password, 
					"test -e " + cipWalTransferLock + "; echo -n $?");
            String lockCheckOp = SshExecutor.executeCommand(sshLockFileConfig);
            int lockCheckOP = Integer.parseInt(lockCheckOp.trim());

            // Exit status 0 means the lock exists, so a transfer is assumed running.
            if (lockCheckOP == 0) {
                throw new IllegalStateException("Lock File " + cipWalTransferLock + " is present in " + currentGridClusIPToInitiateWALTran 
							  					+ ", Check whether wal transfer process is already in progress");
			}
            
            LOGGER.log(Level.INFO,"Initiating wal file transfer from {0} to {1} in a new thread",new Object[]{currentGridClusIPToInitiateWALTran, destip});
            // Holds the transfer arguments for the background thread.
            class TransferWalFiles implements Runnable {
                String sourceip = null;
                String destip = null;
                String drCip = null;
                String destpass = null;
                String lastWalFile = null;

                public TransferWalFiles(String sourceip, String destip, String drCIP, String destpass, String walFile) {
                    this.sourceip = sourceip;
                    this.destip = destip;
                    this.destpass = destpass;
                    this.drCip = drCIP;
                    this.lastWalFile = walFile;
                }

                @Override
                public void run() {
                    try {
                        SiteReplicationUtil.transferWalFile(this.sourceip, this.destip, this.drCip,this.destpass,this.lastWalFile);
                    } catch (Exception e) {
                        String error = "Exception while transferring wal file from "+this.sourceip+" to "+this.destip;
                        LOGGER.log(Level.SEVERE,error+". Exception : ",e);
                    }
                }
            }
            
            TransferWalFiles transferWalFile = new TransferWalFiles(currentGridClusIPToInitiateWALTran,destip,drcip,destpass,lastWalFile);
            Thread t1 = new Thread(transferWalFile);
            // Returns right after the thread starts; completion is not awaited.
            t1.start();
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Problem occured while initiating WAL file tranfer : ",e);
            throw e;
        }
    }

    public static void addCMS(Map<String, String[]> paramVsValue) throws Exception{
        String clusterId = paramVsValue.get("clusterId")[0];
        String scheduleName = paramVsValue.get("scheduleName")[0];
        // Both parameters must be set; otherwise nothing is added.
        if(Objects.nonNull(clusterId) && Objects.nonNull(scheduleName)){
            Cluster.addVirtualNodeSchedule(Long.parseLong(clusterId),scheduleName,null);
        }
    }

    public static void validateRedisKEK(Map<String,String[]> paramVsValue) throws Exception{
        String operation= paramVsValue.get("operation")[0];
        String skipRootCheck = paramVsValue.get("skipRootCheck")[0];
        switch (operation) {
            case "precheck" -> {
                Map<String,String> decryptionFailures = new LinkedHashMap<>();
                Map<String,String> flist = new LinkedHashMap<>();
                // precheck tries to decrypt each stored Redis password; the root one is skipped
                // when skipRootCheck is true.
                if(!Boolean.parseBoolean(skipRootCheck)) {
                    try {
                        String encrypted = RedisUtil.getGridConfDetails("redis-kek-root-password");
                        try {
                            DbSecret.decrypt(encrypted);
                        } catch (Exception e) {
                            decryptionFailures.put("root", e.getMessage());
                        }
                    } catch (Exception e) {
                        flist.put("root", e.getMessage());
                    }
                }
                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-app-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("app", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("app", e.getMessage());
                }

                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-readonly-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("ro", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("ro", e.getMessage());
                }
                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-repl-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("repl", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("repl", e.getMessage());
                }
                try {
                    String encrypted = RedisUtil.getGridConfDetails("redis-kek-fos-password");
                    try {
                        DbSecret.decrypt(encrypted);
                    } catch (Exception e) {
                        decryptionFailures.put("fos", e.getMessage());
                    }
                } catch (Exception e) {
                    flist.put("fos", e.getMessage());
                }
                String resp = null;
                // Fetch failures and decryption failures are reported together in one exception,
                // for example "decryptionFailures: [app] [msg]".
                if(!decryptionFailures.isEmpty()){
                    resp  = "decryptionFailures: "+decryptionFailures.keySet()+ " "+ decryptionFailures.values();
                }
                if(!flist.isEmpty()) {
                    resp = (resp == null ? "" : resp + " ") + "flist: "+flist.keySet()+ " "+ flist.values();
                }
                if(resp!=null) {
                    throw new Exception(resp);
                }
            }
            case "postcheck" -> {
                String server = RedisUtil.getGridConfDetails("redis-server-ip");
                // With the default server setting there is nothing to validate.
                if ("default".equals(server)) {
                    return;
                }
                // Reloads the credentials, then pings the server with a 3000 ms timeout and
                // expects "PONG".
                new RedisUtil.ReloadRedisCredential().executeTask(null, null);
                try(Jedis jedis = JedisConnectionFactory.getJedisConnection(RedisUtil.getGridConfDetails(server), 3000)) {
                    if(!"PONG".equalsIgnoreCase(jedis.ping())){
                        throw new Exception("Jedis Ping failure");
                    }
                }catch(Exception ex){
                    LOGGER.log(Level.SEVERE,"Exception while validating redis credential in postoperation : ",ex);
                    throw ex;
                }
            }
            default -> {
            }
        }
    }
    public static String encloseInSingleQuotes(String var){
        // Null or empty is returned unchanged; otherwise abc becomes 'abc'.
        if(var==null || var.isEmpty()){
            return var;
        }
        return "'"+var+"'";
    }

    public static String checkAndAddDS(String clusterIp, String noOfDs, String dsPerSchema, boolean isOnDemandFlow) throws Exception {
        boolean isDsCanBeCreated = true;
		// With auto creation on, the distribution check must pass first; otherwise schemas are
		// added directly.
		if (com.adventnet.sas.provisioning.Configuration.get("auto_dataspace_creation").equalsIgnoreCase("true")) {
			isDsCanBeCreated = checkDataspaceDistribution(clusterIp,noOfDs,dsPerSchema);
		}
        return isDsCanBeCreated ? addSchemas(clusterIp,noOfDs,dsPerSchema, isOnDemandFlow) : "No of Dataspaces or Dataspaces / Schema should be less than recommended for the cluster "+clusterIp;
    }
    
    public static boolean isNullOrEmpty(String string){
		boolean stringNull = string == null;
		// Whitespace-only counts as empty, unlike the array version, which also treats "null" text
		// as empty.
		boolean stringEmpty = !stringNull && string.trim().isEmpty();
		return stringNull ||  stringEmpty ;
	}

	public static List<String> delimiterSeparatedStringToList(String delimiterSeparatedString, String delimiter) {
		if(GridUtil.isNullOrEmpty(delimiterSeparatedString)){
			return new ArrayList<>(1);
		}
		// The delimiter is a regular expression with surrounding spaces trimmed, for example "a ,
		// b,c" with "," gives [a, b, c].
		return new ArrayList<>(Arrays.asList(delimiterSeparatedString.split("\\s*"+delimiter+"\\s*")));
	}
}
