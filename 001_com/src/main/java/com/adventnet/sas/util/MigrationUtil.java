/*
 * Brings the grid configuration database up to the current schema and settings through a chain of
 * migration steps, each guarded so that it can be rerun. migrate() runs a fixed sequence of
 * private steps. Each step checks whether a column, table, ApplicationMetaData row or
 * GridConfiguration property already exists, and only if not runs an ISU DDL file through
 * MigrationSqlExecutor or installDDLsAsRoot, or inserts rows. The public steps not reached from
 * migrate() use the same helpers. Two static fields carry state between calls: isu_prefix, which
 * migrate() sets to "pg_" on a Postgres thread, and is17_to_18_Migrated, which
 * removeAndAddRepetition() reads. Both only take effect when migrate() has already run in the same
 * JVM.
 */
package com.adventnet.sas.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.MigrationSqlExecutor;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.ProvisioningBean;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.signup.CorporateAccountMonitoring;
import com.adventnet.sas.sqgen.ExtendedLongSequenceGenerator;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.upgrade.isu.SASMigrationSqlExecutor;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.conf.Configuration;
import com.zoho.sas.bulkimpexp.BulkExportTask;
import com.zoho.sas.bulkimpexp.cluster.ProcessExport;
import com.zoho.scheduler.CalendarRepetition;
import com.zoho.scheduler.HandShake;
import com.zoho.scheduler.Job;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.PeriodicRepetition;
import com.zoho.scheduler.RepetitionManager;
import com.zoho.scheduler.RepetitiveJob;
import com.zoho.scheduler.SGSchedulePopulator;
import com.zoho.scheduler.TaskEngineException;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redis.clients.jedis.Jedis;

public class MigrationUtil
{

    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());
    
    /**
     * Named query that overwrites the value of an existing GridConfiguration property. Every call
     * in this class passes the new value first and the property name second.
     */
    private static final String UPDATE_GRID_CONF = "com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable";
    
	/**
	 * Application home directory. Every ISU path in this class is appended to it directly, so
	 * relative paths passed to installDDLsAsRoot must begin with '/'.
	 */
	private static String homedir = Configuration.getString("app.home");
	/**
	 * Stays empty until migrate() sees a Postgres thread, and is set only after the 17-to-18
	 * block. So 18.isu never gets the prefix, and neither do the step files whose names are
	 * hard-coded without it. The public steps m21_5ToM21_6Migration and m21_8ToM21_8_1Migration
	 * also read it, and they see "" unless migrate() ran earlier in the same JVM.
	 */
	private static String isu_prefix = ""; //The ISU file name prefix used for installing the ddls. 
	/**
	 * Set only by migrate() when it performs the 17-to-18 step in this JVM.
	 * removeAndAddRepetition() uses it to decide whether to replace the old monitoring jobs.
	 */
	private static boolean is17_to_18_Migrated = false;
	/**
	 * Four dot-separated groups of one to three digits. Because getSlaveGridTEIP uses matches(),
	 * the whole host part must fit the pattern, and the group values are not range-checked.
	 */
	private static Pattern ipPattern = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})");

	/**
	 * Runs the migration chain in a fixed order, from the oldest milestone to the newest. Each
	 * step is guarded by its own marker, so a second run repeats only the unguarded steps, and
	 * those write fixed values. Any exception stops the chain, and the steps after it are left for
	 * the next run.
	 */
	public static void migrate() throws Exception
	{
		// Throws unless the AppAuditMailTime property exists, so nothing below runs against a
		// schema from before the supported starting milestone.
		checkCompatablity();
		// A missing redis-instance property marks a database still on the 17 layout. The block
		// inserts that property as its first step, so later runs skip the whole block.
		if(!propertyExistsInGridConf("redis-instance"))
		{
			insertPropertyInGridConf("redis-instance", "sas");
			addNewApplicationMetaData();
			migration_17to_18();
			// Records that the one-time job cleanup in removeAndAddRepetition() is still owed for
			// this JVM.
			is17_to_18_Migrated = true;
		}
		// The prefix is chosen only after the 17-to-18 block, so from here on the ISU steps that
		// append isu_prefix select pg_*.isu files on Postgres.
		if (SASThreadLocal.isPostgresDBThread()) {
			LOGGER.info("DB type is POSTGRES. Will execute pg_*.isu files");
			isu_prefix = "pg_";
		}
		
		// Steps run in milestone order. Each one tests its own column, table or property marker,
		// so finished steps do nothing on a later run.
		m18_1tom18_2_Migration();
		m18_2tom18_3_Migration();
		m18_3tom18_4_Migration();
		m18_4tom18_5_Migration();
		m18_5tom18_6_Migration();
		m18_6tom18_7_Migration();
		m18_7tom18_8_Migration();
		
		m18_8_1to18_8_2Migration();
		m18_8_2to18_8_3Migration();
		m18_8_4to18_8_5Migration();
		m19_3_Migration();
		m19_9_Migration();
		m18_8_6to18_8_7Migration();
		m20_10_4to21Migration();
        m20_10_4tom21_1Migration();
        m21_2ToM21_3Migration();
		m21_11ToM21_12Migration();
		m21_19ToM21_20Migration();
		// The steps from here on mostly rewrite commands to fixed values or add keys only when
		// they are absent, so repeating them leaves the same end state.
		publicIpCheckCmd();
		addFeatureTrackingEntry();
		addPostgresApplicationMetaData();
		addMonitoringDomainEntry();
        addZacDeploymentEntry();		
        updateRelieveVipCmd();
        // Seeds migrations-completed with "0" only when the key is missing, so an existing counter
        // is kept.
        checkAndAddGridConf("migrations-completed", "0");

		// Both proxy steps create the DBProxy table when it is missing, so whichever runs first
		// creates it and the second skips the ISU.
		doProxysqlMigrationChanges();
		doPgBouncerMigrationChanges();
		configureMicsSdkProperties();

	}
	
    public static void updateDiskSizeCmd() throws Exception
    {
        // Overwrites the disk-size-cmd value with the fixed shell pipeline. The update is expected
        // to touch exactly one row.
        int rowsUpdated = DBUtil.executeUpdate(QueryProvider.get(UPDATE_GRID_CONF,"df -am | grep home | tr -s ''\\\\t'' '' '' | cut -d '' '' -f 2,4", "disk-size-cmd"));
        // Any other count, for example 0 when the key is not present, is only logged and is not
        // treated as an error.
        if(rowsUpdated == 1) {
            LOGGER.info("Updated disk size command successfully.");
        } else {
            LOGGER.info("Couldn't update disk size command");
        }
        
    }
	
	private static void m21_19ToM21_20Migration() throws Exception
	{
	    // Both keys go through checkAndAddGridConf, so values that already exist are never
	    // overwritten. The v2 dataspace flag starts as "false".
	    checkAndAddGridConf("dataspace_creation_v2", "false");
	    checkAndAddGridConf("schema-creation_v2", "PROV-CMD createAccount_v2 arg1 arg2 arg3 arg4" +
                                                        " arg5 arg6 arg7");
	}
	
	private static void m21_11ToM21_12Migration() throws Exception {
		LOGGER.info("Migration M21_11 to M21_12 started.");
		// Collects the application servers that the hasDefaultEntries query returns for
		// StackTraceDepth "10", one column per row.
		List appServerIds = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.hasDefaultEntries", "StackTraceDepth", "10"),1);
		StringBuilder appIds = new StringBuilder();
		if(!appServerIds.isEmpty())
		{
			for(int i = 0; i < appServerIds.size(); i++)
			{
				List data = (List) appServerIds.get(i);
				// Builds a comma-separated id list. For example, rows [[3],[8]] give "3,8," before
				// the trim below.
				appIds.append(data.get(0)).append(",");
			}
			// Drops the trailing comma, so "3,8," becomes "3,8". The isEmpty guard above prevents
			// this from running on an empty builder.
			appIds.deleteCharAt(appIds.length()-1);

			// Sets the filter variables to NONE for exactly the listed application servers. When
			// the list is empty, no update is issued.
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.UpdateFilterVariables", "NONE", "NONE", appIds.toString()));
		}
		LOGGER.info("Migration M21_11 to M21_12 completed.");
	}

    private static void m20_10_4tom21_1Migration() throws Exception {
        LOGGER.info("Migration M20_10_4 to M21_1 started.");
        // A missing PINGTIME column is taken as the sign that 21_1.isu has not yet been applied.
        if(!doesColumnExist("ApplicationServer", "PINGTIME")){
            LOGGER.info("Executing the isu file " +isu_prefix+ "21_1.isu");
            MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"21_1.isu");
        }        
        LOGGER.info("Migration m20_10_4 to m21_1 completed.");
	}

    private static void m21_2ToM21_3Migration() throws Exception {
        LOGGER.info("Migration M21_2 to M21_3 started.");
        // The ISU runs only when all three columns are absent. If any one of them exists, the file
        // is treated as already applied.
        if(!doesColumnExist("AppServerVersion", "USER") && !doesColumnExist("AppServerVersion", "SCHEDULE") && !doesColumnExist("AppServerVersion", "USERSCHEDULE")){
            LOGGER.info("Executing the isu file " +isu_prefix+ "21_3.isu");
            MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/" + isu_prefix +"21_3.isu");
        }        
        LOGGER.info("Migration m21_2 to m21_3 completed.");
    }
    /**
     * Public step that is not part of migrate(). It depends on the ISUQueryExecutionTracker table
     * because it resumes a partially applied ISU from the tracked query number.
     */
    public static void m21_5ToM21_6Migration() throws Exception {
        LOGGER.info("Migration M21_5 to M21_6 started.");
        if(!doesTableExist("ISUQueryExecutionTracker"))
        {
            // The missing table is audited, logged and then thrown, so the caller stops and none
            // of the later updates in this method run.
            APIFactory.getAuditLocal().audit("Table ISUQueryExecutionTracker which is used for DB Upgrade(ISU) is not yet created. Kindly contact sd-team to create the same in all the schema. ISU can't be used until this table is created.");
            LOGGER.log(Level.WARNING, "Table ISUQueryExecutionTracker which is used for DB Upgrade(ISU) is not yet created. Kindly contact sd-team to create the same in all the schema. ISU can't be used until this table is created.");
            throw new Exception("Table ISUQueryExecutionTracker which is used for DB Upgrade(ISU) is not yet created. Kindly contact sd-team to create the same in all the schema. Saslite_M21_6 can't be updated until this table is created.");

        }
        // A missing DUCompleted column shows that 21_6.isu is incomplete or was never started.
        if(!doesColumnExist("ClusterStats", "DUCompleted"))
        {
          // Reads the number of the last executed ISU query and starts the file at the next one.
          // For example, a stored 12 starts execution at query 13, through the plain
          // MigrationSqlExecutor path (false).
          Long query_no = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.upgrade.isu.ISMDefaultUpgradeHandler.GetCurrentQueryNumber"));
          LOGGER.info("Executing the isu file " +isu_prefix+ "21_6.isu from : " + query_no + "th query."); 
          installDDLsAsRoot("/conf/SAS/" +isu_prefix+ "21_6.isu", query_no.intValue()+1, false);
        }
        
        // The TOTALDATABASE update runs only when the IsTotalDatabaseUpdated check for
        // DSParams.DBMASTERID returns at least one row.
        if(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.IsTotalDatabaseUpdated", DSParams.DBMASTERID)))
        {
              LOGGER.info("Updating ClusterStats TOTALDATABASE.");
              DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.UpdateTotalDatabase"));
        }
        LOGGER.info("Migration M21_5 to M21_6 completed.");
    }
    
    /**
     * Public step that is not part of migrate(). It has the same resume-from-tracker pattern as
     * m21_5ToM21_6Migration, with the CpuIoStats table as its marker.
     */
    public static void m21_8ToM21_8_1Migration() throws Exception {
        LOGGER.info("Migration M21_8 to M21_8_1 started.");
        if(!doesTableExist("CpuIoStats"))
        {
          Long query_no = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.upgrade.isu.ISMDefaultUpgradeHandler.GetCurrentQueryNumber"));
          LOGGER.info("Executing the isu file " +isu_prefix+ "21_8_1.isu from no. " + query_no + " query.");
          installDDLsAsRoot("/conf/SAS/" +isu_prefix+ "21_8_1.isu", query_no.intValue()+1, false);
        }
        
        // The populate query runs only when the IsCpuIoStatsPopulated check returns no rows, so
        // repeated calls do not insert the data again.
        if(!DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.IsCpuIoStatsPopulated")))
        {
            LOGGER.info("Inserting into CpuIoStats table.");
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.PopulateCpuIoStats"));
        }
        LOGGER.info("Migration M21_8 to M21_8_1 completed.");
    }
	
	
	private static void m18_1tom18_2_Migration() throws Exception {
		LOGGER.info("Migration M18_1 to M18_2 started.");
		// A missing SOCKETTIMEOUT column on DBCluster triggers the unprefixed 18_2.isu.
		if(!doesColumnExist("DBCluster", "SOCKETTIMEOUT")){
			LOGGER.info("Executing the isu file 18_2.isu");
			MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/18_2.isu");
		}
		LOGGER.info("Migration M18_1 to M18_2 completed.");
	}
	
	private static void m18_2tom18_3_Migration() throws Exception {
		LOGGER.info("Migration M18_2 to M18_3 started.");
		// The absence of split-brain-check marks this step. The property and the URL change are
		// applied together, once.
		if(!propertyExistsInGridConf("split-brain-check"))
		{
			insertPropertyInGridConf("split-brain-check", "/sbin/ip addr | grep");
			// Appends the tcpKeepAlive parameter to the stored database URLs. The same fragment is
			// passed as both arguments of the named query.
			String appendDBUrl = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.appendToDBUrl",
												   "&tcpKeepAlive=true", "&tcpKeepAlive=true");
	        DBUtil.executeUpdate(appendDBUrl);
		}
		LOGGER.info("Migration M18_2 to M18_3 completed.");
	}
	
	private static void m18_3tom18_4_Migration() throws Exception {
		LOGGER.info("Migration M18_3 to M18_4 started.");
		// Runs on every migrate() call with no marker of its own. Any repeat protection depends
		// entirely on the named query and its first argument.
		String appendDBUrl = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.appendToDBUrl", 
											   "zeroDateTimeBehavior=convertToNull", "&zeroDateTimeBehavior=convertToNull&useOldAliasMetadataBehavior=true");
		// Added this for mysql alone 
		appendDBUrl = appendDBUrl + " and DRIVER='org.gjt.mm.mysql.Driver'"; 
        // The extra clause begins with " and", so the named query must end in a condition it can
        // extend. It limits the change to rows using the MySQL driver class.
        DBUtil.executeUpdate(appendDBUrl);
		LOGGER.info("Migration M18_3 to M18_4 completed.");
	}
	
	private static void m18_4tom18_5_Migration() throws Exception {
		LOGGER.info("Migration M18_4 to M18_5 started.");
		// Ensures that split-brain-check holds the "grep -w" form. The key is inserted when
		// missing and overwritten when present.
		if(!propertyExistsInGridConf("split-brain-check"))
		{
			insertPropertyInGridConf("split-brain-check", "/sbin/ip addr | grep -w");
		}
		else
		{
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
					"/sbin/ip addr | grep -w", "split-brain-check"));
		}
		LOGGER.info("Migration M18_4 to M18_5 completed.");
	}
	
	private static void m18_5tom18_6_Migration() throws Exception {
		LOGGER.info("Migration M18_5 to M18_6 started.");
		// backup_server_password is the marker for the six backup settings. They are inserted
		// together, so if the password key exists, none of them is added again.
		if(!propertyExistsInGridConf("backup_server_password"))
		{
			insertPropertyInGridConf("backup_server_ip", "");
			insertPropertyInGridConf("backup_server_dir", "");
			insertPropertyInGridConf("compression_enabled", "");
			insertPropertyInGridConf("backup_server_username", "");
			insertPropertyInGridConf("backup_server_password", "");
			insertPropertyInGridConf("restoreFromRemoteBackup", "FALSE");
		}
		// A missing BUILD column on GridUserActions triggers the unprefixed 18_6.isu.
		if(!doesColumnExist("GridUserActions", "BUILD")){
			LOGGER.info("Executing the isu file 18_6.isu");
			MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/18_6.isu");
		}
		if(!propertyExistsInGridConf("start-bulk-export"))
		{
			insertPropertyInGridConf("start-bulk-export",
					"PROV-CMD startBulkExport arg1 arg2 arg3 arg4");
		}
		if(!propertyExistsInGridConf("check-bulk-export"))
		{
			insertPropertyInGridConf("check-bulk-export",
					"PROV-CMD checkExportStatus arg1");
		}
		 if(!propertyExistsInGridConf("bulk-export-max-retry"))
		{
			insertPropertyInGridConf("bulk-export-max-retry","3");
		}
		 // The class name is read and compared only when the GetExceptionSorterClassName query
		 // returns a row.
		 if(DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GetExceptionSorterClassName")))
		 {
			 String className=DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GetExceptionSorterClassName"), 1);
			 if(!className.equalsIgnoreCase("com.adventnet.sas.provisioning.db.DBExceptionSorter"))
			 {
				 // For any stored name other than DBExceptionSorter, the update runs with the new
				 // class name and the MySQL-specific one as its two arguments.
				 DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.UpdateExceptionSorterClassName","com.adventnet.sas.provisioning.db.DBExceptionSorter", "com.adventnet.sas.provisioning.db.MysqlExceptionSorter"));
			 }
		 }
		LOGGER.info("Migration M18_5 to M18_6 completed.");
	}
	
	private static void m18_6tom18_7_Migration() throws Exception {
		LOGGER.info("Migration M18_6 to M18_7 started.");
		// Table existence is tested by name prefix. A table whose name starts with DRClusterProv
		// counts as already created.
		boolean isDRClusterProvisionExists=DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetTableNamesStartWith", "DRClusterProv"));
		LOGGER.log(Level.INFO, "Result for DRClusterProvision table existence "+isDRClusterProvisionExists);
		if(!isDRClusterProvisionExists){
			LOGGER.info("Executing the isu file 18_7.isu");
			MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"18_7.isu");
		}
		// Adds the monitoring server ip and port with the value "default" when they are missing.
		// The log line then reads the value back through the provisioning Configuration.
		configureMonitoringServerProps();
		LOGGER.info("ip ----->"+com.adventnet.sas.provisioning.Configuration.get("monitoring-server-ip"));
		LOGGER.info("Migration M18_6 to M18_7 completed.");
	}

	private static void m18_7tom18_8_Migration() throws Exception {
		LOGGER.info("Migration M18_7 to M18_8 started.");
		// The gridmon start command is added only when absent, so a value that has been customised
		// is left alone.
		checkAndAddGridConf("checkAndStart-gridmon",
				"PROV-CMD checkAndStartGridMon arg1");
		// The USERID column is the marker for 18_8.isu. The cluster-type inserts below are inside
		// the same guard, so they run once.
		if(!doesColumnExist("BulkExport", "USERID")){
			LOGGER.info("Executing the isu file 18_8.isu");
			MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"18_8.isu");
			String sql = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GetClusterType");
			List<String> type = DBUtil.getResults(sql, 1);
			for (int i = 0; i < type.size(); i++) {
				// Inserts one type row per distinct cluster type, each with the value 100.
				DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.InsertType",
						type.get(i), 100));
			}
		}
		checkAndAddGridConf("reference-data-size", "0");
		checkAndAddGridConf("static-table-count", "0");
		checkAndAddGridConf("avg-user-specific-tables", "0");
		checkAndAddGridConf("max-files-per-schema", "10000");
		checkAndAddGridConf("max-io-threshold", "80");
		checkAndAddGridConf("max-cpu-threshold", "80");
		checkAndAddGridConf("Get-Avg-Userspecific-Table-count",
				"PROV-CMD getAverageUserSpecificTableCount arg1 arg2 arg3");
        // auto_dataspace_creation marks the Calendar table change. The tables are altered before
        // the property is written, so a failed ALTER leaves the property missing and the change is
        // tried again on the next run.
        if(!propertyExistsInGridConf("auto_dataspace_creation"))
        {
            alterCalendarTable();
            insertPropertyInGridConf("auto_dataspace_creation","false");
        }
		LOGGER.info("Migration M18_7 to M18_8 completed.");
	}
	
	/**
	 * Adds a RUN_ONCE boolean column to every Calendar_<n> table whose suffix n comes from
	 * QueueDetails.TABLENAME_SUCCESSOR. For example, a stored 4 alters Calendar_4. This is done
	 * only outside production.
	 */
	private static void alterCalendarTable() throws Exception{
		//Not needed in production
		if(!Configuration.getBoolean("production")){
			List<Long> templateIdentifier = DBUtil.getResultsAsLong("select TABLENAME_SUCCESSOR from QueueDetails", 1);   
	        for(Long identifier: templateIdentifier)
	        {
				DBUtil.executeUpdate("alter table Calendar_"+identifier+
						" add column RUN_ONCE BOOLEAN DEFAULT FALSE");
				LOGGER.info(" new column RUN_ONCE added");
	        }  
		}
	}
	
	private static void configureMonitoringServerProps() throws Exception {
		checkAndAddGridConf("monitoring-server-ip", "default");
		checkAndAddGridConf("monitoring-server-port", "default");
	}

	public static void configureMicsSdkProperties() throws Exception 
	{
		LOGGER.info("Adding mics sdk properties");
		// Adds the three mics keys with the value "default" only when they are missing, so a
		// configured value is kept.
		checkAndAddGridConf("mics-inproduct-domain", "default");
		checkAndAddGridConf("mics-inproduct-static-version", "default");	
		checkAndAddGridConf("mics-serviceid", "default");
	}

	public static void checkCompatablity() throws Exception
	{
		 // AppAuditMailTime is used as proof that the schema has reached the minimum milestone
		 // from which this chain can migrate.
		 if ((!propertyExistsInGridConf("AppAuditMailTime"))) {
			 throw new Exception("Please migrate to milestone >= m17_15 first and then migrate to m18");
		}
	}
	
	public static void deleteUnwantedGridConfiguration() throws Exception
	{
		// Obsolete GridConfiguration keys that are removed one by one.
		String []deleted_grid_configuration = { "scheduleserver-ip",
				"scheduleserver-port",
				"scheduleserver-status",
				"scheduleserver-provision-time",
				"scheduleserver-uninstall-cmd",
				"scheduleserver-install-cmd",
				"scheduleserver-username",
				"scheduleserver-installed",
				"scheduler-grid-mode",
				"sg-default-schedule-pushed",
				"remote-backup-ip",
				"remote-backup-username",
				"remote-backup-password",
				"lvm-required",
				"remote-backup-directory",
				"remote-backup-cleanupperiod",
				"purge-mysql-bin-logs",
				"push-files-to-slave",
				"get-schemanames-inorder",
				"get-filestorenames-inorder",
				"remove-file-data",
				"uninstall-file",
				"interface-list",
				"harddisk-list",
				"get-backup-size",
				"extract-fs-backup",
				"file-server-read-timeout",
				"min-free-space-in-file-cluster"};
		for(String property:deleted_grid_configuration)
		{
			// One DELETE per key. A key that is already gone deletes nothing, and the loop moves
			// on to the next key.
			DBUtil.executeUpdate("delete " +
					" from GridConfiguration where GridConfiguration.PROPNAME = '"+property+"'");
		}
	}
	
	private static void migration_17to_18() throws Exception {
		// Unguarded. The one-time behaviour depends on migrate() calling it only while
		// redis-instance is still missing.
		MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/18.isu");
	}

	private static void m19_3_Migration() throws Exception {
		// The DBConnectionTracing table is the marker for 19_3.isu, which is selected with the
		// prefix.
		if(!doesTableExist("DBConnectionTracing"))
		{
			MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"19_3.isu");
			LOGGER.info("Migration M19_3 is completed.");
		}
	}

	private static void m19_9_Migration() throws Exception {
		// The AppServerHeartbeat table is the marker for 19_9.isu.
		if(!doesTableExist("AppServerHeartbeat"))
		{
			MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"19_9.isu");
			LOGGER.info("Migration M19_9 is completed.");
		}
	}
	
	/**
	 * <p> This method does some one time things related to the migration from 17 to 18</p>
	 * <p> This method will delete FileReplicationMonitor,GridDatagrowthMonitoring,GridDataGrowthCleanup </p>
	 * @throws Exception
	 */
	public static void removeAndAddRepetition() throws Exception {
		// The job replacement runs only when migrate() performed the 17-to-18 step in this JVM. On
		// any other start it is skipped even if the old jobs still exist.
		if(is17_to_18_Migrated)
		{
			String [] repetitionNames = { "FileReplicationMonitorSchedule","GridDataGrowthMonitoringSchedule","GridDatagrowthCleanupSchedule"};
			// Each old job is fetched by name and deleted by id. A failure is logged and the loop
			// continues, so one missing job does not stop the others.
			for (String repetitionName : repetitionNames) {
				try
				{
					Job job = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchJob(repetitionName);
					JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).delete(job.getJobID().longValue());
				}
				catch(Exception excp)
				{
					LOGGER.log(Level.SEVERE,"Exception while removing unnecessary jobs . This is a harmless exception .  ",excp);
				}
				
			}
			//adding RedisClusterMonitoring repetition
			String repetitionName="RedisClusterMonitoringSchedule";
			// Registers the common periodic repetition used for Redis cluster monitoring, with
			// periodicity 60.
			PeriodicRepetition p = new PeriodicRepetition(repetitionName);
			p.setPeriodicity(60);
			p.setIsCommon(true);
			RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).addPeriodic(p);
		}
		// bulk-export-directory is the marker for the bulk-export scheduling setup. It is inserted
		// only after every job has been checked, so an exception partway through leaves the block
		// to run again.
		if(!propertyExistsInGridConf("bulk-export-directory"))
		{
			DBUtil.RS rs = null;
			try
			{
				String repName="BulkExportSchedule";
				try
				{
					LOGGER.log(Level.INFO, "Checking whether Bulk export repetition is there....");
					// getPeriodic throws TaskEngineException when the repetition is missing. That
					// exception is the signal to create it with periodicity 120.
					RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).getPeriodic(repName);
				}
				catch(TaskEngineException tee)
				{
					LOGGER.log(Level.INFO, "Bulk export repetition is not there, adding the repetition.");
					PeriodicRepetition pr=new PeriodicRepetition(repName);
					pr.setPeriodicity(120);
					pr.setIsCommon(true);
					RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).addPeriodic(pr);
					LOGGER.log(Level.INFO,"BulkExportSchedule added successfully.");
				}
				rs = DBUtil.executeQuery(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetDBClusterIDs"));
				while(rs.result.next())
				{
					Long id=rs.result.getLong(1);
					try
					{
						LOGGER.log(Level.INFO, "Checking whether bulk export job with id "+id+" is there ...");
						// Each DB cluster's bulk export job uses the cluster id as its job id. A
						// failed fetch means the job is missing, so it is scheduled on
						// BulkExportSchedule.
						JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchJob(id.longValue());
					}
					catch(TaskEngineException te)
					{
						LOGGER.log(Level.INFO, "Adding Bulk Export job for DBCluster with DBCluster Id : "+id);
						Cluster.addDBClusterSchedule(id,"BulkExportSchedule","BulkExportTask");
					}
				}
			}
			finally
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			insertPropertyInGridConf("bulk-export-directory", "/dev/shm/");
		}
		// be-class-updated is the marker for adding the GridUserActions flush schedule and
		// repointing every bulk export job to BulkExportTask.
		if(!propertyExistsInGridConf("be-class-updated"))
		{
			String flushUserActionRepName="FlushGridUserActionsSchedule";
			try {
				RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).getPeriodic(flushUserActionRepName);
				LOGGER.log(Level.INFO, flushUserActionRepName + " already Exists");
			}
			catch(TaskEngineException excep)
			{
				LOGGER.log(Level.INFO,"Going to add Priodic Repetition with name " + flushUserActionRepName);
				PeriodicRepetition flushUserActionsRep = new PeriodicRepetition(flushUserActionRepName);
				flushUserActionsRep.setPeriodicity(1209600);
				flushUserActionsRep.setIsCommon(true);
				RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).addPeriodic(flushUserActionsRep);
				LOGGER.log(Level.INFO,"Periodic Repetition added Successfully "+flushUserActionRepName);

				// The flush job gets a fresh id from the persistence sequence, and it is added
				// only in the branch where the repetition itself was just created.
				Long jobID=SASPersistenceUtil.getNextSequenceValue();
				LOGGER.log(Level.INFO,"A job is going to be submitted with jobID " + jobID + ". Based on that,Grid Console Operations with more then 50000 entries will be flushed. And also flushed GridUserActions table older than 3 months will be dropped.");
				Cluster.addGridUserActionsFlushSchedule(jobID, flushUserActionRepName);
				LOGGER.log(Level.INFO, "Job with schedule name "+flushUserActionRepName+" is added successfully.");
			}
			LOGGER.info("Updating the BulkExportTask class name.");
			DBUtil.RS resSet = null;
			try
			{
				resSet = DBUtil.executeQuery(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetDBClusterIDs"));
				while(resSet.result.next())
				{
					Long id=resSet.result.getLong(1);
					RepetitiveJob jo;
					try
					{
						JobScheduler js = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue());
						// The cluster id is used again as the job id. A failure for one cluster is
						// logged, and the loop moves on to the remaining clusters.
						jo = (RepetitiveJob)js.fetchJob(id.longValue());
						jo.setClassName(BulkExportTask.class.getName());
						js.updateRepetitiveJob(jo);
					}
					catch(Exception e) {
						LOGGER.log(Level.SEVERE,"Exception while updating BulkExportTask class name to the scheduler grid. ", e );
					}
				}
			}
			finally
			{
				if(resSet!=null)
				{
					resSet.close();
				}
			}
			
			insertPropertyInGridConf("be-class-updated", "true");
		}
		// cpu-anyalsis-threshold (spelled exactly as stored) is the marker for moving the bulk
		// jobs to BulkExportRepetition and adding the weekly dataspace monitoring and sar stats
		// jobs. It is written last with the value "8".
		if(!propertyExistsInGridConf("cpu-anyalsis-threshold"))
		{
			LOGGER.info("Adding BulkExportRepetition and updating the BulkExportSchedule jobs.");
			DBUtil.RS resltSet = null;
			try
			{
			    //adding new repetition for bulkexport
			    String repetitionName="BulkExportRepetition";
			    try
			    {
			        LOGGER.log(Level.INFO, "Checking whether Bulk export repetition is there or not....");
			        RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).getPeriodic(repetitionName);
			    }
			    catch(TaskEngineException te)
			    {
			        LOGGER.log(Level.INFO, "New Bulk export repetition is not there, adding the repetition.");
			        // Creates BulkExportRepetition only when getPeriodic reports it missing. The
			        // loop below then moves every cluster's job to it.
			        Cluster.addBulkExportRepetition();
			    }

				resltSet = DBUtil.executeQuery(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetDBClusterIDs"));
				while(resltSet.result.next())
				{
					Long clusId=resltSet.result.getLong(1);
					RepetitiveJob repJob;
					try
					{
						JobScheduler jbSchdlr = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue());
						repJob = (RepetitiveJob) jbSchdlr.fetchJob(clusId.longValue());
						repJob.setRepetition(repetitionName);
						jbSchdlr.updateRepetitiveJob(repJob);
					}
					catch(Exception exp)
					{
						LOGGER.log(Level.SEVERE,"Exception while updating BulkExportTask New repetition name to the scheduler grid for jobid : "+clusId,exp);
					}
				}
			}
			finally
			{
				if(resltSet!=null)
				{
					resltSet.close();
				}
			}

			String repetitionName="DataspaceMonitoringSchedule";
			DBUtil.RS rs = null;
			try
			{
				try
				{
					LOGGER.log(Level.INFO, "Checking whether Dataspace Monitoring repetition is there.");
					RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).getCalendar(repetitionName);
				}
				catch(TaskEngineException e)
				{
					// Weekly calendar repetition: days-of-week value 1, skip frequency 1,
					// execution time 23:30:00.
					CalendarRepetition c = new CalendarRepetition(repetitionName);
					c.setRepetitionType(CalendarRepetition.RepetitionType.WEEKLY);
					c.setDaysOfWeek(1);
					c.setSkipFrequency(1);
					c.setExecutionTime(23,30,0);
					RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).addCalendar(c);
					LOGGER.log(Level.INFO,"Dataspace Monitoring Schedule added successfully.");
				}
				rs = DBUtil.executeQuery(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GetClusterID"));
				while(rs.result.next())
				{
					// Each cluster gets a newly generated job id. The fetch decides whether to add
					// the job, and the mapping row links job id, cluster id and repetition name.
					Long jobId=SASPersistenceUtil.getNextSequenceValue();
					Long clusterID = rs.result.getLong(1);
					try
					{
						LOGGER.log(Level.INFO, "Checking whether Dataspace Monitoring job with id "+jobId+" is there ...");
						JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchJob(jobId.longValue());
					}
					catch(TaskEngineException te)
					{
						LOGGER.log(Level.INFO, "Adding Dataspace Monitoring job with job id : "+jobId);
						// The first run of the monitoring job is one minute after the current time
						// (60*1000 milliseconds).
						Cluster.addDataspaceMonitoringJob(jobId,repetitionName,"DataspaceMonitoringTask",System.currentTimeMillis()+60*1000L);
						DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertJobIDMapping",jobId,clusterID,repetitionName));
					}
				}
				
				/*
				 * Adding schedule for Mysql/Postgres Sar Stats Collection.
				 */
					repetitionName="MysqlSarStatsSchedule";
					try
					{
						LOGGER.log(Level.INFO, "Checking whether Dataspace Monitoring repetition is there.");
						RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).getCalendar(repetitionName);
					}
					catch(TaskEngineException e)
					{
						CalendarRepetition c = new CalendarRepetition(repetitionName);
						c.setRepetitionType(CalendarRepetition.RepetitionType.WEEKLY);
						c.setDaysOfWeek(1);
						c.setExecutionTime(23,15,0);
						RepetitionManager.getInstance(SGSchedulePopulator.getSASDefaultQueue()).addCalendar(c);
						LOGGER.log(Level.INFO,"MysqlSarStats Schedule added successfully.");
					}
					// Closes the first cluster cursor before rs is reassigned. The finally block
					// below can only close the second one.
					rs.close();
					rs = DBUtil.executeQuery(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GetClusterID"));
					while(rs.result.next())
					{
						Long jobId=SASPersistenceUtil.getNextSequenceValue();
						Long clusterID = rs.result.getLong(1);
						try
						{
							LOGGER.log(Level.INFO, "Checking whether MysqlSarStats job with id "+jobId+" is there ...");
							JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue()).fetchJob(jobId.longValue());
						}
						catch(TaskEngineException te)
						{
							LOGGER.log(Level.INFO, "Adding Dataspace Monitoring job with job id : "+jobId);
							// Unlike the monitoring job, the sar stats job is scheduled with the
							// current time as its start.
							Cluster.addMysqlSarStatsJob(jobId,repetitionName,"MysqlSarStatsTask",System.currentTimeMillis());
							DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertJobIDMapping",jobId,clusterID,repetitionName));
						}
					}
			}
			finally
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			insertPropertyInGridConf("cpu-anyalsis-threshold", "8");
		}
	}
	
	private static void m18_8_1to18_8_2Migration() throws Exception {
		LOGGER.info("Migration M18_8_1 to M18_8_2 started.");
		
		//if fos-check present in GridConf
		if(com.adventnet.sas.provisioning.Configuration.get("fos-check").equals("ps auxwwww| grep -w fos | grep -v grep "))
		{
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
					"ps auxwwww| grep -w /home/sas/fos/fos | grep -v grep", "fos-check"));

		}
		
		//Add property monitoring-server-port-timeseries
		checkAndAddGridConf("monitoring-server-port-timeseries", "34300");
		
		//add the requested_work columns in Propagation table
		
		boolean exists = doesColumnExist("Propagation", "REQUESTED_WORK_1");
		if ( !exists )
		{
			MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"18_8_2.isu");
		}
		
		LOGGER.info("Migration M18_8_1 to M18_8_2 completed.");
	}
	private static void m18_8_2to18_8_3Migration() throws Exception {
		LOGGER.info("Migration M18_8_2 to M18_8_3 started.");
		
		// split-brain-check is moved from "grep -w" to "grep -wF" only when it holds exactly the
		// value set by m18_4tom18_5_Migration.
		if(com.adventnet.sas.provisioning.Configuration.get("split-brain-check").equals("/sbin/ip addr | grep -w"))
		{
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
					"/sbin/ip addr | grep -wF", "split-brain-check"));

		}
		
		LOGGER.info("Migration M18_8_2 to M18_8_3 completed.");
	}
	
	private static void addNewApplicationMetaData() throws Exception {
		Persistence p = (Persistence) BeanUtil.lookup("Persistence");
		// The CheckRedisMetaData query looks up ApplicationMetaData by name. It is reused below
		// for POSTGRES, OFFLINE_NODE, PROXYSQL and PGBOUNCER.
		String sql = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.CheckRedisMetaData","REDIS");
		if(!DBUtil.hasResult(sql)) 
		{
			DataObject dObject = DataAccess.constructDataObject();
			Row row = new Row("ApplicationMetaData");
			row.set("NAME", "REDIS");
			row.set("INSTALLDIR", "NA");
			row.set("DEPLOYERCLASSNAME", "com.adventnet.sas.provisioning.db.RedisDeployer");
			dObject.addRow(row);
			// Persists the single REDIS row through the Persistence bean in one add call.
			p.add(dObject);
		}
	}

	private static void addPostgresApplicationMetaData() throws Exception {
		Persistence p = (Persistence) BeanUtil.lookup("Persistence");
		String sql = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.CheckRedisMetaData","POSTGRES");
		if(!DBUtil.hasResult(sql)) 
		{
			DataObject dObject = DataAccess.constructDataObject();
			Row row = new Row("ApplicationMetaData");
			row.set("NAME", "POSTGRES");
			row.set("INSTALLDIR", "/home/sas");
			row.set("DEPLOYERCLASSNAME", "com.adventnet.sas.provisioning.db.PostgresDeployer");
			// Unlike the REDIS row, this one also carries the backup command template that has six
			// arguments.
			row.set("BACKUPCMD", "PROV-CMD runPGBackup arg1 arg2 arg3 arg4 arg5 arg6");
			dObject.addRow(row);
			p.add(dObject);
		}
	}
	/**
	 * Reports whether a column exists. Postgres uses a catalog query. Other databases run a
	 * zero-row select on the column and read a syntax error as "absent".
	 */
	static boolean doesColumnExist(String tableName, String columnName) throws Exception
	{
		if (SASThreadLocal.isPostgresDBThread()) {
			String query = QueryProvider
					.get("com.adventnet.sas.util.MigrationUtil.doesColumnExistInPostgres", tableName, columnName);
			return DBUtil.hasResult(query);
		}
		Transaction t = null;
		TransactionManager tm = SASPersistenceUtil.getTransactionManager();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean returnval = true;
		try
		{
			// Suspends any running transaction so the probe runs on its own connection, and a
			// failing probe cannot affect the caller's transaction.
			t = tm.suspend();
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			// The query returns no rows because of "limit 0", so it only checks whether the column
			// and table names resolve.
			rs = stmt.executeQuery(
					QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GeneralSelect", columnName, tableName)
							+ " limit 0");
			// Never true with limit 0. The result comes from returnval starting as true and being
			// cleared only by SQLSyntaxErrorException.
			if(rs.next()){
				returnval = true;
			}
		}
		catch(SQLSyntaxErrorException e)
		{
			LOGGER.info("SQLSyntaxErrorException caught..." + e);
			returnval = false;
		}
		finally
		{
			// Resumes only when something was suspended. Resources are closed after the
			// transaction is restored.
			if (t != null)
			{
				tm.resume(t);
			}
			DBUtil.safeClose(rs, stmt, conn);
		}
		return returnval;
	}
	
    public static boolean propertyExistsInGridConf(String property) throws Exception
    {
        // True when the property-value lookup for this name returns any row, whatever the value.
        String sql = QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue",property);
        return DBUtil.hasResult(sql);
    }
    
    public static void insertPropertyInGridConf(String key, String value) throws Exception
	{
		// Plain insert with no existence check. Callers guard it with propertyExistsInGridConf, or
		// use checkAndAddGridConf.
		DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertGridConf",
                                               key, value));
	}
    /**
     * To add the key and value in GridConfiguration if key is already present, its value will be updated. 
     * @param key
     * @param value
     * @throws Exception
     */
    public static void insertOrUpdatePropertyInGridConf(String key, String value) throws Exception
    {
        // Single statement from the InsertOrUpdateGridConf named query, so callers need no
        // existence check.
        DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.InsertOrUpdateGridConf",
                                               key, value));
    }
	
	/**
	 * Inserts only a missing key and returns true exactly when it inserted. Callers use the result
	 * to log whether the entry was added or was already present.
	 */
	public static boolean checkAndAddGridConf(String key, String value) throws Exception
	{
		if(!propertyExistsInGridConf(key))
		{
			insertPropertyInGridConf(key, value);
			LOGGER.info("Keys :"+key);
			return true;
		}
		return false;
	}
	
	static boolean doesTableExist(String tablename) throws Exception {
		// True when the ShowTables named query finds a table with the given name.
		return DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables",tablename));
	}
	
	private static void m18_8_4to18_8_5Migration() throws Exception{
		LOGGER.info("Migration M18_8_4 to M18_8_5 started.");
		// sg-lvs-connect-timeout is the marker for this batch of overwrites. It is added inside
		// the batch, so later runs skip all of them.
		if(!propertyExistsInGridConf("sg-lvs-connect-timeout"))
		{
			//Configure schema-creation
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable","PROV-CMD createAccountNG arg1 arg2 arg3 arg4 arg5 arg6 arg7","schema-creation"));

			//Configure max threshold
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
					50,"max-dataspace-size-allowance"));

			//Configure check-bulk-export
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
					"PROV-CMD checkExportStatus arg1 arg2", "check-bulk-export"));

			//Configure monitoring-server-ip-timeseries
			checkAndAddGridConf("monitoring-server-ip-timeseries",com.adventnet.sas.provisioning.Configuration.get("monitoring-server-ip"));
			checkAndAddGridConf("sg-lvs-connect-timeout","6000");
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable","34400", "monitoring-server-port"));

			//Configure monitoring-server-port-timeseries
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable","34500", "monitoring-server-port-timeseries"));
			
			LOGGER.info("Account creation,Max dataspace threshold,Bulk export and Monitoring related queries executed successfully.");
		}
		if(!propertyExistsInGridConf("appserver-backup-table-updated"))
		{
			LOGGER.info("GridConfiguration table does not have appserver-backup-table-updated entry");
			insertPropertyInGridConf("appserver-backup-table-updated", "false");
		}
		// The stored flag is read as a boolean. While it is false, the AppServerDetailsBackup
		// table is rebuilt, and the flag is set to "true" at the end.
		if(!DBUtil.getResultAsBoolean(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue","appserver-backup-table-updated"),1))
		{
			if(!doesTableExist("AppServerDetailsBackup")) {
				LOGGER.info("AppServerDetailsBackup table does not exist");
				LOGGER.info("Executing the isu file 18_8_5.isu..");
				MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"18_8_5.isu");
			}
			// Only a slave grid rebuilds the backup table from live application-server data. The
			// master branch below just empties it.
			if(SiteReplicationUtil.isSlaveGrid())
			{
				// Reads the old backup rows (six columns) before the table is cleared, so their
				// saved LOADSTATUS values can be carried into the new rows.
				List appSvrDetails = DBUtil.getResultAsList(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.getAppServerDetailsBackupTable"),6);
				String mainCategory = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.getMainCategory"),1);
				//Insert or Update details in AppServerDetailsBackup table
				Table gServices = new Table("GridServices");
				Table gRes = new Table("GridResources");
				Table gAddr = new Table("GridAddress");
				Table appMetaData = new Table("ApplicationMetaData");
				Table appSvr = new Table("ApplicationServer");
				Table appSvrVer = new Table("AppServerVersion");
				Table gAcc = new Table("GridAccount");
				SelectQuery sq = new SelectQueryImpl(gServices);
				sq.addJoin(new Join(gServices, gRes, new String[] {"SERVICEID"}, new String[]{"RESOURCEID"}, 2));
				sq.addJoin(new Join(gServices, appMetaData, new String[] {"METADATAID"}, new String[]{"METADATAID"}, 2));
				sq.addJoin(new Join(gServices, gAcc, new String[] {"ACCOUNTID"}, new String[]{"ACCOUNTID"}, 2));
				sq.addJoin(new Join(gAcc, gAddr, new String[] {"ADDRESSID"}, new String[]{"ADDRESSID"}, 2));
				sq.addJoin(new Join(gServices, appSvr,
						new String[] { "SERVICEID" },
						new String[] { "APPLICATIONSERVERID" },
						2));
				sq.addJoin(new Join(appSvr, appSvrVer,
						new String[] { "VERSIONID" },
						new String[] { "VERSIONID" },
						2));
				// Limits the joined GridServices rows to the APPLICATION_SERVER metadata.
				Criteria c1 = new Criteria(new Column("ApplicationMetaData",
						"NAME"), "APPLICATION_SERVER", QueryConstants.EQUAL);
				sq.setCriteria(c1);
				sq.addSelectColumn(new Column("GridAccount", "USERNAME"));
				sq.addSelectColumn(new Column("GridAddress", "ADDRESS"));
				sq.addSelectColumn(new Column("GridServices", "LOADSTATUS"));
				sq.addSelectColumn(new Column("AppServerVersion", "CATEGORY"));
				sq.addSelectColumn(new Column("GridResources", "ADMINSTATUS"));
				sq.addSelectColumn(new Column("GridResources", "OPERATIONALSTATUS"));
				RelationalAPI relApi = RelationalAPI.getInstance();
				Connection conn = null;
				DataSet ds = null;
				try {
					conn = relApi.getConnection();
					ds = relApi.executeQuery(sq, conn);
					// The backup table is emptied before rebuilding. The DataObject is then read
					// from the now-empty table and collects the new rows.
					DataAccess.delete("AppServerDetailsBackup", (Criteria) null);
					SelectQuery sq1 = new SelectQueryImpl(new Table("AppServerDetailsBackup"));
					sq1.addSelectColumn(new Column(null, "*"));
					DataObject dobj = DataAccess.get(sq1);
					while (ds.next()) {
						Row r = new Row("AppServerDetailsBackup");
						String username = ds.getValue("USERNAME").toString();
						String addr = ds.getValue("ADDRESS").toString();
						String category = ds.getValue("CATEGORY").toString();
						Integer loadStat = (Integer) ds.getValue("LOADSTATUS");
						r.set("USERNAME", username);
						r.set("ADDRESS", addr);
						// A server in the main category is stored with an empty category, and any
						// other category is copied as it is.
						if(mainCategory.equals(category))
						{
							r.set("CATEGORY", "");
						}
						else
						{
							r.set("CATEGORY", category);
						}
						r.set("ADMINSTATUS", (Integer) ds.getValue("ADMINSTATUS"));
						r.set("OPERATIONALSTATUS", (Integer) ds.getValue("OPERATIONALSTATUS"));
						// When a saved row matches on username and address, its third column
						// replaces the live LOADSTATUS. If several rows match, the last one wins.
						if(!appSvrDetails.isEmpty())
						{
							for (int i = 0; i < appSvrDetails.size(); i++)
							{
								List details = (List) appSvrDetails.get(i);
								if (details.get(0).equals(username) && details.get(1).equals(addr))
								{
									loadStat = Integer.parseInt((String) details.get(2));
								}
							}
						}
						r.set("LOADSTATUS", loadStat);
						dobj.addRow(r);
						// The update is issued after each row with the DataObject accumulated so
						// far, so the final call holds every rebuilt row.
						SASPersistenceUtil.getPersistence().update(dobj);
					}
				} finally {
					if (ds != null) {
						ds.close();
					}
					DBUtil.safeClose(null, null, conn);
				}
			}
			else//for master
			{
				// Master grid: the backup table is only cleared.
				DataAccess.delete("AppServerDetailsBackup", (Criteria) null);
			}
			// Marks the rebuild as done, so the next migrate() skips this block.
			DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable","true", "appserver-backup-table-updated"));
		}
		LOGGER.info("Migration M18_8_4 to M18_8_5 completed.");
	}

	private static void m18_8_6to18_8_7Migration() throws Exception{
		// sg-lvs-ro-ip is derived from sg-lvs-ip only when missing. An IP-form or dotless value
		// yields an empty string.
		if(!propertyExistsInGridConf("sg-lvs-ro-ip"))
		{
			String roIP = getSlaveGridTEIP();
			insertPropertyInGridConf("sg-lvs-ro-ip", roIP);
		}
	}

    /**
     * Public step that is not part of migrate(). It adds MAXMEMORY to RedisCluster and fills it
     * from each live Redis node. Any failure is wrapped in a single exception.
     */
    public static void m20_7to20_8Migration() throws Exception {
        LOGGER.info("Migration M20_7 to M20_8 started.");
        try
        {
            if(!doesColumnExist("RedisCluster", "MAXMEMORY"))
            {
                LOGGER.info("Executing the isu file 20_8.isu");
                // Runs 20_8.isu whole through the plain MigrationSqlExecutor path, without the
                // ISU-specific SAS executor.
                installDDLsAsRoot("/conf/SAS/20_8.isu", null, false);
            }
            
            if(!propertyExistsInGridConf("redis-max-mem-updated"))
            {
                String redisClusters = QueryProvider.get("com.adventnet.sas.grid.util.GridUtil.GetRedisClusterMonitoringJobs");
                DBUtil.RS resultSet = DBUtil.executeQuery(redisClusters);    

                try
                {
                    while(resultSet.result.next())
                    {
                        Long redisClusterID = (Long) resultSet.result.getObject(1);
                        String cip = resultSet.result.getString(2);
                        Jedis jedis=null;
                        try
                        {
                            // Connects to the cluster IP on port 6379 with a 2000 ms timeout.
                            jedis = new Jedis(cip, 6379, 2000);
                            // CONFIG GET returns name/value pairs, so index 1 holds the maxmemory
                            // value as text.
                            Long maxMem = Long.valueOf(jedis.configGet("maxmemory").get(1));

                            // Converts bytes to megabytes by integer division. For example,
                            // 1073741824 becomes 1024, and 0 stays 0.
                            maxMem = maxMem/(1024*1024);
                            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.UpdateRedisMaxMemory", maxMem,redisClusterID));
                            LOGGER.log(Level.INFO,"Updated redis max memory for cluster IP : "+cip+" as : "+maxMem);
                        }
                        finally
                        {
                            if(jedis!=null)
                            {
                                jedis.close();
                            }
                        }
                    }
                    // The flag is written only after every cluster succeeds. A failure on one node
                    // leaves it unset, so the next run retries all clusters.
                    insertPropertyInGridConf("redis-max-mem-updated","true");
                }
                finally
                {
                    resultSet.close();
                }
            }
        }
        catch(Exception ex)
        {
            throw new Exception("Exception occured while migrating m20_7to20_8",ex);
        }

        LOGGER.info("Migration M20_7 to M20_8 completed.");
    }
    
	public static void m20_10_4to21Migration() throws Exception {
        LOGGER.info("Migration M20_10_4 to M20_11 started.");
        try
        {
            // A missing GRIDNUMBER column on CustomerDatabase triggers the prefixed 21.isu.
            if(!doesColumnExist("CustomerDatabase", "GRIDNUMBER"))
            {
                LOGGER.info("Executing the isu file "+isu_prefix+"21.isu");
                MigrationSqlExecutor.installDDLs(homedir + "/conf/SAS/"+isu_prefix+"21.isu");
            }
            // multiGrid starts as "false" and is inserted only when missing.
            if(!propertyExistsInGridConf("multiGrid")){
                insertPropertyInGridConf("multiGrid", "false");
                LOGGER.info("multiGrid inserted into GridConfiguation table with value as false.");
            }
        }
        catch(Exception ex)
        {
            throw new Exception("Exception occured while migrating m20_10_4to21",ex);
        }
        LOGGER.info("Migration M20_10_4 to M21 completed.");
    }


	/**
	 * Builds a read-only host name from sg-lvs-ip by adding "-ro" to its first dot-separated
	 * label. For example, "a.b.c" becomes "a-ro.b.c". An IPv4 host, a blank value or a name
	 * without a dot returns "".
	 */
	private static String getSlaveGridTEIP() throws Exception{
		String roDomainName = ""; 
		String sgDomainName = com.adventnet.sas.provisioning.Configuration.get("sg-lvs-ip");
		if(sgDomainName != null && !sgDomainName.trim().equals(""))
		{
			// Only the part before the first ':' is checked against ipPattern, so a trailing port
			// does not stop an IPv4 host from matching.
			String[] ipPort = sgDomainName.split(":");
			Matcher matcher = ipPattern.matcher(ipPort[0]);
			if (matcher.matches()) {
				return roDomainName;
			}
			else
			{
				int index = sgDomainName.indexOf('.');
				if(index != -1)
				{
					// The split uses the full value, port included. "a.b.c:80" becomes
					// "a-ro.b.c:80".
					String array[] = sgDomainName.split("\\.");
					array[0] =  array[0]+"-ro";
					for(int i=0; i<array.length; i++)
					{
						// Rejoins the labels with dots. The first label starts the string, and
						// each later one is prefixed by '.'.
						if(roDomainName.equals(""))
						{
							roDomainName = array[i];
						}
						else
						{
							roDomainName += "." + array[i];
						}
					}
				}
				return roDomainName;
			}
		}
		else
		{
			return roDomainName;
		}
	}

    private static void publicIpCheckCmd() throws Exception
    {
        // Target command, trailing space included. The comparison below is exact.
        String public_ip_check_cmd = "/sbin/ip addr | grep :vip | grep -wF ";
        String cmd = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue",
                "public-ip-check"), 1);
        // Rewrites public-ip-check only when the stored value differs, so a value that is already
        // current causes no update.
        if(!cmd.equals(public_ip_check_cmd))
        {
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
                    public_ip_check_cmd,"public-ip-check"));
        }
    }
    
    public static String getGridConfVal(String propname) throws Exception
    {
        // Reads the value from the first column of the property lookup.
        return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", propname),1);
    }
    
    /**
     * To update the command to relieve vip
     * @throws Exception
     */
    private static void updateRelieveVipCmd() throws Exception
    {
        String relieveVipKey = "relieve-vip-cmd";
        String relieveVipCmd = "sudo /sbin/ip addr del clusterip/32 dev bond0";
        // The value is fetched once and three cases follow: null inserts the key, a different
        // value overwrites it, and an equal value only logs.
        String cmdInDB = getGridConfVal(relieveVipKey);
        if(cmdInDB == null){
            LOGGER.info(relieveVipKey+" is not present in GridConfiguration table. Will insert that row.");
            insertPropertyInGridConf(relieveVipKey, relieveVipCmd);
        }else if(!relieveVipCmd.equals(cmdInDB)){
            LOGGER.info(relieveVipKey+" is not updated to "+relieveVipCmd+", will update. The value in DB "+cmdInDB);
            LOGGER.info("query is "+QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",relieveVipCmd,relieveVipKey));
            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",relieveVipCmd,relieveVipKey));
            LOGGER.info("Successfully updated the value of "+relieveVipKey+" to "+relieveVipCmd);
        }else{
            LOGGER.info(relieveVipKey+" is already updated to new value "+relieveVipCmd);
        }
    }

    
    private static void addFeatureTrackingEntry() throws Exception
    {
    	LOGGER.info("Feature Tracking migration started");
    	// The mi-featuretracking-ip lookup is the marker, and the ip and port keys are inserted
    	// together as "default".
    	if (!DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue","mi-featuretracking-ip")))
    	{
    		insertPropertyInGridConf("mi-featuretracking-ip", "default");
			insertPropertyInGridConf("mi-featuretracking-port", "default");
    	}
        LOGGER.info("Feature Tracking migration completed");
    }    

	public static void changeForIpv6()
	{
		try
		{
			// 40 is both the default and the threshold. On Postgres the size is never read, so the
			// check below is false and the ISU does not run there.
			int columnSize = 40; 
			if (!SASThreadLocal.isPostgresDBThread()) {
				String jbossdbName = SASInitializer.getProp("mainsiteschemaname");
				// On non-Postgres databases, reads the declared length of GridAddress.ADDRESS in
				// the main site schema from information_schema.
				String colSizeQuery = "SELECT  character_maximum_length FROM information_schema.columns where TABLE_SCHEMA ='" +
						jbossdbName + "' AND table_name='GridAddress' and column_name='ADDRESS';";
				String colSize = DBUtil.getResult(colSizeQuery,1);
				columnSize = Integer.parseInt(colSize);
			}
			// Runs 21_15.isu only when the column is narrower than 40. Any failure, including a
			// non-numeric size, is logged and not rethrown.
			if (columnSize < 40 )
			{
				String isu_file = "/conf/SAS/21_15.isu";
				LOGGER.info("Going to execute isu file "+ homedir + isu_file + " for IPv6 changes");
				installDDLsAsRoot(isu_file, null, true);
			}
		}
		catch (Exception e)
		{
			LOGGER.info("Column size setting failed. Cannot run grid in IPv6 mode");
		}
	}

	public static void createZacTaskInfoTable() throws Exception
	{
		try
		{
			// Creates ZacTaskInfo from 21_156.isu when missing. Failures are only logged, so
			// callers continue.
			if (!doesTableExist("ZacTaskInfo")) {
				String isu_file = "/conf/SAS/21_156.isu";
				LOGGER.info("Going to execute isu file " + homedir + isu_file);
				installDDLsAsRoot(isu_file, null, true);
			}
		}
		catch (Exception ex)
		{
			LOGGER.info("ZacTaskInfo table creation failed");
		}
	}

	public static void migrateZacTaskInfoTable() throws Exception
	{
		// The NODE_ID3 column is the marker for zac_taskinfo2.isu. Unlike the creation step, a
		// failure here propagates.
		if (!doesColumnExist("ZacTaskInfo", "NODE_ID3")) {
			String isu_file = "/conf/SAS/zac_taskinfo2.isu";
			LOGGER.info("Going to execute isu file " + homedir + isu_file);
			installDDLsAsRoot(isu_file, null, true);
		}
	}

	public static void updatingMainClusterIPInGridConfiguration() throws Exception {
		try {
			// Production only. The key is inserted when missing, or overwritten when its cached
			// value differs from the freshly computed main cluster IP.
			if (Configuration.getBoolean("production")) {
				String mainClusterIP = SiteReplicationUtil.getMainClusterIP();
				if (checkAndAddGridConf("mainclusterip", mainClusterIP)) {
					LOGGER.info("Successfully inserted the Main Cluster IP ...");
				} else {
					LOGGER.info("Main Cluster IP property already exists...");
					// Compares against the value held by the provisioning Configuration, not a new
					// read from the table.
					if (!com.adventnet.sas.provisioning.Configuration.get("mainclusterip").equals(mainClusterIP)) {
						DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
								mainClusterIP, "mainclusterip"));
						LOGGER.info("Main Cluster IP property updated with proper value..." + mainClusterIP);
					}
				}
			} else {
				LOGGER.info("Skipping adding/updating Main Cluster IP property in GridConfiguration table since it is a development setup...");
			}
		} catch (Exception e) {
			LOGGER.info("Updating Main Cluster IP property failed");
		}
	}

	public static void createDeletedDataspaceTable() {
		try {
		    // Each of the three parts has its own guard and its own catch. A failure in one is
		    // logged, and the parts after it still run.
		    if(!doesTableExist("DeletedDataspace")) {
			String isu_file = "/conf/SAS/21_43.isu";
			LOGGER.info("Going to execute isu file " + homedir + isu_file);
			installDDLsAsRoot(isu_file, null, true);
		    }
        } catch (Exception e) {
			LOGGER.info("DeletedDataspace creation failed");
        }
        // Creates the ClusterMigration table and the OFFLINE_NODE metadata row between the table
        // creation and the column migration.
        doClusterMigrationChanges();
        try {
            if(!doesColumnExist("DeletedDataspace","CLUSTER_IP")) {
            String isu_file = "/conf/SAS/21_201.isu";
			LOGGER.info("Going to execute isu file " + homedir + isu_file);
            installDDLsAsRoot(isu_file, null, true);
            }
        } catch (Exception ex) {
			LOGGER.info("DeletedDataspace isu failed ");
        }
    }


    /**
     * To add a col tag in GridAddress
     *
     * @throws Exception
     */

    public static void addClusterTag() throws Exception{
        try {
            if(!doesColumnExist("GridAddress", "TAG")) {
                String isu_file = "/conf/SAS/clusterTag.isu";
                LOGGER.info("Going to add column : GridAddress.TAG");
                installDDLsAsRoot(isu_file, null, true);
            }
        } catch (Exception ex) {
            // The failure is ignored if the column exists anyway.
            if(!doesColumnExist("GridAddress", "TAG")){
                LOGGER.log(Level.SEVERE, "Column GridAddress.Tag addition failed with exception : ", ex);
                throw ex;
            }
        }
    }
	
	public static void doClusterMigrationChanges() {
        try
        {
            // Table creation and the OFFLINE_NODE metadata insert share one try block. A failure
            // in either is only logged.
            if(!doesTableExist("ClusterMigration")) {
                String isu_file = "/conf/SAS/21_57.isu";
                LOGGER.info("Going to execute isu file "+homedir + isu_file);
                installDDLsAsRoot(isu_file, null, true);
            }
            Persistence p = (Persistence)BeanUtil.lookup("Persistence");
            String sql = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.CheckRedisMetaData", "OFFLINE_NODE");
            if(!DBUtil.hasResult(sql)) 
            {
                DataObject dObject = DataAccess.constructDataObject();
                Row row = new Row("ApplicationMetaData");
                row.set("NAME","OFFLINE_NODE");
                row.set("INSTALLDIR", "NA");
                row.set("DEPLOYERCLASSNAME", "NA");
                row.set("BACKUPCMD", null); 
                dObject.addRow(row);
                p.add(dObject);
            }

        }
        catch(Exception e)
        {
            LOGGER.info("ClusterMigration table creation failed");
        }
    }
    
    public static void addMonitoringDomainEntry() throws Exception {
    	LOGGER.info("Monitoring and Feature Tracking domain migration started");
        // Both domain keys are added as "default" only when missing.
        checkAndAddGridConf("monitoring-domain-name", "default");
	checkAndAddGridConf("mi-featuretracking-domain-name", "default");
        LOGGER.info("Monitoring and Feature Tracking domain migration complete");
    }
    
    public static void m21_31ToM21_32Migration() throws Exception {
    	// isEDiscoveryEnabled is seeded as "true" before the column check and independently of it.
    	checkAndAddGridConf("isEDiscoveryEnabled","true");
		LOGGER.info("Migration M21_31 to M21_32 started.");
		// A missing TYPE column on BulkExport triggers 21_32.isu through the ISU-specific
		// executor.
		if(!MigrationUtil.doesColumnExist("BulkExport","TYPE")) {
			LOGGER.info("Executing the isu file 21_32.isu");
			MigrationUtil.installDDLsAsRoot("/conf/SAS/21_32.isu", null, true);
		}
		LOGGER.info("Migration M21_31 to M21_32 completed.");
	}

    public static void m21_36ToM21_37Migration() throws Exception {
		LOGGER.info("Migration 21_36 to 21_37 started");
		// The ZacNotification table is the marker for 21_37.isu.
		if (!doesTableExist("ZacNotification")) {
			LOGGER.info("Executing the isu file 21_37.isu");
			MigrationUtil.installDDLsAsRoot("/conf/SAS/21_37.isu", null, true);
		}
	}

    public static void m21_58ToM21_59Migration() throws Exception {
		LOGGER.info("Migration 21_58 to M21_59 started");
		// max-db is added as "700" only when missing.
		checkAndAddGridConf("max-db", "700");
		LOGGER.info("Migration 21_58 to M21_59 completed.");
	}

	public static void m21_64ToM21_65Migration() throws Exception {
		LOGGER.info("Migration 21_64 to 21_65 started");
		// The QuorumVsAppServerMapping table is the marker for 21_65.isu.
		if (!doesTableExist("QuorumVsAppServerMapping")) {
			LOGGER.info("Executing the isu file 21_65.isu");
			MigrationUtil.installDDLsAsRoot("/conf/SAS/21_65.isu", null, true);
		}
	}

	public static void m21_101toM21_102Migration() {
		LOGGER.info("Migration 21_101 to 21_102 started");
		// Runs only when Redis is configured for the TL cache. Otherwise the method only logs.
		if(RedisSpaceDetail.isRedisConfiguredForTLCache) {
			updateTLCacheInRedis();
		}
	}
	
	private static void updateTLCacheInRedis()
	{
		try
		{
			// Pushes the data source details of every DBCluster id to Redis. An exception stops
			// the loop, leaving the later clusters unpushed, and is only logged.
			List <String> listOfClusterId = DBUtil.getResults("select DBCLUSTERID from DBCluster", 1);
			for (String clusterId : listOfClusterId)
			{
				RedisSpaceDetail.putDataSourceDetail(Long.valueOf(clusterId));
			}
		}
		catch (Exception exc)
		{
			LOGGER.log(Level.INFO, "Exception while updating TL cache in redis", exc);
		}
	}	

	public static void m21_113toM21_114Migration()
	{
		LOGGER.info("Migration 21_113 to 21_114 started..");
		try
		{
            // The SCOPE_RESERVED column is the marker for 21_114.isu. Failures are logged without
            // rethrow, and the completion line is still logged.
            if(!doesColumnExist("ClusterStats","SCOPE_RESERVED")) {
                String isu_file = "/conf/SAS/21_114.isu";
                LOGGER.info("Executing the isu file 21_114.isu");
                MigrationUtil.installDDLsAsRoot(isu_file, null, true);
            }
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while running m21_113toM21_114Migration");
		}
		LOGGER.info("Migration 21_113 to 21_114 completed.");
	}

	public static void migrateClusterSpecificMeta() 
	{
        LOGGER.info("MigrateClusterSpecificMeta task addition started..");
		try
		{
			// Needs both the flag to be absent and the app-default-tp-created handshake value to
			// be set. If either is missing, nothing happens and a later call can retry.
			if(!propertyExistsInGridConf("dbcluster_specific_meta_migrated") && 
					Objects.nonNull(HandShake.getValue("app-default-tp-created")))
			{
				ProcessExport.migrateClusterSpecificMeta();
				// The flag is written only after the export-side migration call returns, so a
				// failed call leaves it unset.
				MigrationUtil.insertOrUpdatePropertyInGridConf("dbcluster_specific_meta_migrated", "true");
		        LOGGER.info("MigrateClusterSpecficMeta task added successfully");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception while adding migrateClusterSpecificMeta task.", e);
		}
	}
        public static void addZacDeploymentEntry() throws Exception
        {
		String message = "Migration for zac-deployment entry in GridConfiguration";
		LOGGER.info(message + " started");
		
		// checkAndAddGridConf's return value decides which message is logged. An existing value is
		// never changed.
		if (MigrationUtil.checkAndAddGridConf("zac-deployment", "enabled"))
		{
			LOGGER.info("zac-deployment entry added in GridConfiguration.");
		}
		else
		{
			LOGGER.info("zac-deployment entry already present in GridConfiguration.");
		}
		LOGGER.info(message + " completed.");

	}

    /**
     * Runs an ISU file below homedir with the thread-local ISU flag set, and clears the flag in
     * finally even on failure. A null startPoint runs the whole file. Otherwise execution starts
     * at that query number, and the boolean chooses between the ISU-specific executor and the
     * plain one.
     */
    public static void installDDLsAsRoot(String isuFilePath, Integer startPoint, boolean isSASMigrationSqlExecutor) throws Exception {
        try {
			SASThreadLocal.setThreadLocalForISU(true);
            if (startPoint == null) {
				if(isSASMigrationSqlExecutor){
					SASMigrationSqlExecutor.installDDLs(homedir + isuFilePath);
				}
				else {
					MigrationSqlExecutor.installDDLs(homedir + isuFilePath);
				}
            } else {
				if(isSASMigrationSqlExecutor){
					SASMigrationSqlExecutor.installDDLs(homedir + isuFilePath, startPoint);
				}
				else {
					MigrationSqlExecutor.installDDLs(homedir + isuFilePath, startPoint);
				}
            }
        } finally {
			SASThreadLocal.setThreadLocalForISU(false);
        }
    }

    public static void doProxysqlMigrationChanges() throws Exception
    {
        // The DBProxy table is shared with doPgBouncerMigrationChanges. Whichever runs first
        // creates it from 21_220.isu.
        if(!doesTableExist("DBProxy"))
        {
            String isu_file = "/conf/SAS/21_220.isu";
            LOGGER.info("Going to execute isu file "+homedir + isu_file);
            installDDLsAsRoot(isu_file, null, true);
        }
        Persistence p = (Persistence)BeanUtil.lookup("Persistence");
        String sql = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.CheckRedisMetaData", "PROXYSQL");
        // Adds the PROXYSQL metadata row once, with a null backup command.
        if(!DBUtil.hasResult(sql)){
            DataObject dObject = DataAccess.constructDataObject();
            Row row = new Row("ApplicationMetaData");
            row.set("NAME", "PROXYSQL");
            row.set("INSTALLDIR", "/home/sas");
            row.set("DEPLOYERCLASSNAME", "com.adventnet.sas.provisioning.db.DBProxyDeployer");
            row.set("BACKUPCMD",null); 
            dObject.addRow(row);
            p.add(dObject);
        }
        
        // The install command key is added only when missing.
        checkAndAddGridConf("install-proxysql","PROV-CMD installDBProxy");
    }

    public static void doPgBouncerMigrationChanges() throws Exception
    {
        if(!doesTableExist("DBProxy"))
        {
            String isu_file = "/conf/SAS/21_220.isu";
            LOGGER.info("Going to execute isu file "+homedir + isu_file);
            installDDLsAsRoot(isu_file, null, true);
        }
        Persistence p = (Persistence)BeanUtil.lookup("Persistence");
        String sql = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.CheckRedisMetaData", "PGBOUNCER");
        // Same pattern as the proxy step, for the PGBOUNCER metadata row and its install command.
        if(!DBUtil.hasResult(sql)){
            DataObject dObject = DataAccess.constructDataObject();
            Row row = new Row("ApplicationMetaData");
            row.set("NAME", "PGBOUNCER");
            row.set("INSTALLDIR", "/home/sas");
            row.set("DEPLOYERCLASSNAME", "com.adventnet.sas.provisioning.db.DBPgBouncerDeployer");
            row.set("BACKUPCMD", null); 
            dObject.addRow(row);
            p.add(dObject);
        }
        
        checkAndAddGridConf("install-pgbouncer","PROV-CMD installPGBouncer");
    }

    public static void addColumnForDelDataspaceForUnlink() throws Exception{
        try {
            // CLUSTER_LABEL is the marker column. The ISU also adds UNLINKED_TIME and TYPE, and
            // failures are logged and rethrown.
            if(!doesColumnExist("DeletedDataspace", "CLUSTER_LABEL")) {
                String isuFile = "/conf/SAS/addClusterLableForDelDataspace.isu";
                LOGGER.info("Going to add columns : DeletedDataspace.CLUSTER_LABEL,DeletedDataspace.UNLINKED_TIME,DeletedDataspace.TYPE");
                installDDLsAsRoot(isuFile, null, true);
            }
        }catch(Exception e){
            LOGGER.info("Adding columns  : DeletedDataspace.CLUSTER_LABEL,DeletedDataspace.UNLINKED_TIME,DeletedDataspace.TYPE got failed with exception : "+e);
            throw e;
        }

    }

    public static void addCMSOperationalCheckControl() throws Exception
    {
        try
        {
            // The existence check comes before the upsert, so an existing value, even "false", is
            // kept.
            if(!propertyExistsInGridConf("cms-operational-check"))
            {
                insertOrUpdatePropertyInGridConf("cms-operational-check", "true");
            }
        }
        catch(Exception e)
        {
            // Exceptions are only logged. Callers are not told that the key may be missing.
            LOGGER.info("Adding configuration for CMS Operational check enable and disable"+ e);
        }
    }

    public static void addCapMaxDataspaceColumn() throws Exception {
        try {
            // The CAPMAXDATASPACE column is the marker for capMaxDataspace.isu, which also adds
            // CAPMAXDATABASE.
            if(!doesColumnExist("ClusterStats", "CAPMAXDATASPACE")) {
            	String isu_file = "/conf/SAS/capMaxDataspace.isu";
                LOGGER.info("Going to add columns : ClusterStats.CAPMAXDATASPACE,ClusterStats.CAPMAXDATABASE");
                installDDLsAsRoot(isu_file, null, true);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Columns ClusterStats.CAPMAXDATASPACE,ClusterStats.CAPMAXDATABASE addition failed with exception : ", ex);
            throw ex;
        }
    }

    public static void addDBConnConfig() throws Exception {
        LOGGER.log(Level.INFO, "Migration for adding DB cluster configuration started");
        if(!doesTableExist("DBClusterConfiguration")) {
            //Table creation
			String isu_file = "/conf/SAS/dbconn_config.isu";
			installDDLsAsRoot(isu_file, null, true);
        }

        String propName = "MAXCONNECTIONS";
        String sql = QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetDBClusterConfigPropValue", propName);

        // A missing MAXCONNECTIONS entry means first-time population. Afterwards the method never
        // overwrites existing rows.
        if(!DBUtil.hasResult(sql)) {//To check for 1st time migration
            Persistence per = (Persistence)BeanUtil.lookup("Persistence");

            // Maps each DB cluster id, as text, to its current max connection value. Each entry
            // becomes one DBClusterConfiguration row.
            Map<String, String> dbClusterIdVsMaxConn = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetMaxConnFromDB"));

            DataObject dObject = DataAccess.constructDataObject();
            for(Map.Entry<String, String> entry: dbClusterIdVsMaxConn.entrySet()) {
                Long clusterID = Long.valueOf(entry.getKey());
                String maxConn = entry.getValue();
                Row row = new Row("DBClusterConfiguration");
                row.set("CLUSTERID", clusterID);
                row.set("PROPNAME", propName);
                row.set("PROPVAL", maxConn);
                dObject.addRow(row);
            }

            // All rows are persisted in a single add call, so they are written together or the
            // call fails.
            per.add(dObject);

            LOGGER.log(Level.INFO, "Added max connection configuration for all clusters");
        }
        LOGGER.log(Level.INFO, "Migration for adding DB cluster configuration completed");
    }

    public static void addDBClusterSpecificConnURLConfig() throws Exception {
        try {
            LOGGER.info("Going to make 'CLUSTERID, PROPNAME'  as Primary Key (Composite Key) in DBCLusterConfiguration table");
            // Unguarded. The composite-key ISU runs on every call, and its failure is rethrown.
            installDDLsAsRoot("/conf/SAS/addCompositeKeyInDBClusterConf.isu", null, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Adding Composite Key in DBCLusterConfiguration failed with exception : ", ex);
            throw ex;
        }
        LOGGER.log(Level.INFO, "Migration for changing primary key in DB cluster configuration tbale completed");
    }

    public static void changePasswordColumnConstraints() throws Exception {
        // Postgres only. On other databases the method does nothing.
        if (SASThreadLocal.isPostgresDBThread()) {
            try {
                LOGGER.info("Going to change the constraints of GridAccount, DBCluster password column and db url column in DatabaseDrivers table.(Postgres Table only)");
                installDDLsAsRoot("/conf/SAS/changePsqlPassColConstraints.isu", null, true);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Changing the constraints of GridAccount, DBCluster password column and db url column in DatabaseDrivers table failed with exception : ", ex);
                throw ex;
            }
            LOGGER.log(Level.INFO, "Migration for Changing the constraints of GridAccount, DBCluster password column and db url column in DatabaseDrivers table completed");
        }
    }
    
    /**
     * Adds CLUSTER_LABEL to DRClusterProvision and fills the label data. It returns true when the
     * data was populated, or on a cold start, and false on any failure.
     */
    public static boolean addClusterLabelInfo() throws Exception {
        LOGGER.info("Invoking migration to add Cluster label migration");
        boolean migrationCompleted = false;
        //The read only app server status is remembered so that it can be restored afterwards
        boolean isROAppServer = com.adventnet.sas.provisioning.Configuration.isAppReadOnly;
        try {
            // Cold start returns true immediately, and finally still restores the read-only flag.
            if (SASPreProcessor.isColdStart) {
                return true;
            }
            boolean dataPopulationRequired = true;
            if (!doesColumnExist("DRClusterProvision", "CLUSTER_LABEL")) {

                try {
                    LOGGER.info("Going to add column : DRClusterProvision.CLUSTER_LABEL");
                    installDDLsAsRoot("/conf/SAS/clusterLabel.isu", null, true);
                } catch (Exception e) {
                    // If the ISU fails, population is skipped and the method returns false without
                    // rethrowing.
                    dataPopulationRequired = false;
                    LOGGER.log(Level.SEVERE, "Exception occured while running the ISU migration to add Cluster label in DRClusterProvision table ", e);
                }
            }
            if (dataPopulationRequired) {
                populateClusterLabelInGVN();
                migrationCompleted = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured while running migration to add Cluster label in GridVirtualNode and DRClusterProvision table ", ex);
        } finally {
            // populateClusterLabelInGVN can clear the read-only flag. It is set back here when it
            // was true on entry.
            if (isROAppServer) {
                com.adventnet.sas.provisioning.Configuration.isAppReadOnly = true;
            }
        }
        return migrationCompleted;
    }

    private static void populateClusterLabelInGVN() throws Exception {
        // Initialises the persistence helper before its transaction manager is used.
        SASPersistenceUtil.getInstance();
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        try {
            // Sets a timeout of 40 on the DataAccess transaction manager before the transaction
            // begins. All reads and writes below share that transaction.
            DataAccess.getTransactionManager().setTransactionTimeout(40);
            tm.begin();

            Map gServIDVsClusterLabel = null;
            String mgMainClusterLabel = null;
            String mainClusterIP = SiteReplicationUtil.getMainClusterIP();
            Cluster.refreshClusterLabelAndIPInfoFromGridconfigdb();
            boolean isROAppServer =  com.adventnet.sas.provisioning.Configuration.isAppReadOnly;
            // Slave grid: labels are taken from the main grid's DBCLUSTERIDs, matched to local
            // services by transposed cluster address. Master grid: each service is labelled with
            // its own DBCLUSTERID.
            if (SiteReplicationUtil.isSlaveGrid()) {
                // The original thread-local is saved so that finally restores it after the main
                // grid schema is switched in.
                Object oldThreadLocal = SASThreadLocal.getThreadLocal();
                try {
                    Map drCipVsDBGServID;
                    // Maps each DR cluster address to the GridServices id of its MySQL or Postgres
                    // service on a virtual node.
                    drCipVsDBGServID = DBUtil.getResultSetAsMap("select ADDRESS, GridServices.SERVICEID  from GridAddress inner join GridAccount using (ADDRESSID) inner join GridVirtualNode on GridVirtualNode.CLUSTERID = GridAccount.ACCOUNTID inner join GridServices using (ACCOUNTID) inner join ApplicationMetaData on ApplicationMetaData.METADATAID = GridServices.METADATAID where ApplicationMetaData.NAME in ('MYSQL','POSTGRES')");
                    String mainGridMainClusterIP = SiteReplicationUtil.getMGMainClusterIP();
                    String transposeIPForDR = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetTransposeIPDetails"), 1);

                    Map mgCipVsDBClusID;
                    // The read-only flag is cleared only around the switch to the main grid schema
                    // and the read from it, and then set back.
                    if (isROAppServer) {
                        com.adventnet.sas.provisioning.Configuration.isAppReadOnly = false;
                    }
                    setThreadLocaltoJbossdbBasedOnTransposeIP();
                    mgCipVsDBClusID = DBUtil.getResultSetAsMap("select ADDRESS, DBCluster.DBCLUSTERID from GridAddress inner join GridAccount using (ADDRESSID) inner join GridServices using (ACCOUNTID) inner join DBCluster on DBCluster.DBCLUSTERID = GridServices.SERVICEID");
                    LOGGER.log(Level.INFO, "MainGrid cluster IP Vs DBCluster ID {0}", mgCipVsDBClusID);
                    LOGGER.log(Level.INFO, "DRGrid cluster IP Vs GVN ID {0}", drCipVsDBGServID);
                    LOGGER.log(Level.INFO, "Main Grid main cluster IP {0}", mainGridMainClusterIP);
                    if (isROAppServer) {
                        com.adventnet.sas.provisioning.Configuration.isAppReadOnly = true;
                    }
                    gServIDVsClusterLabel = new HashMap<>();
                    String transposedDRMainClusIP = SiteReplicationUtil.transposeIP(mainGridMainClusterIP, transposeIPForDR);
                    LOGGER.log(Level.INFO, "DR Grid transposed main cluster IP {0}", transposedDRMainClusIP);
                    // Each main grid address is transposed to the address the DR side should have.
                    // For example, if main addresses A and B map to clusters 101 and 102 and only
                    // the DR form of A exists as service S1, the result is {S1: 101} and B is
                    // skipped as not provisioned.
                    for (Object mainCIPObj : mgCipVsDBClusID.keySet()) {
                        String mainCIP = mainCIPObj.toString();
                        String expectedDRCIP = SiteReplicationUtil.transposeIP(mainCIP, transposeIPForDR);
                        Object gServID = drCipVsDBGServID.get(expectedDRCIP);
                        if (gServID == null) {
                            LOGGER.log(Level.INFO, "DR Cluster {0} is not provisioned yet", expectedDRCIP);
                            continue;
                        }
                        gServIDVsClusterLabel.put(gServID, mgCipVsDBClusID.get(mainCIPObj));
                        // The label of the cluster whose transposed address equals the transposed
                        // main cluster IP becomes the main-grid main cluster label.
                        if (transposedDRMainClusIP.equals(expectedDRCIP)) {
                            mgMainClusterLabel = mgCipVsDBClusID.get(mainCIPObj).toString();
                        }
                    }
                } finally {
                    SASThreadLocal.setThreadLocal(oldThreadLocal);
                }
            } else {
                gServIDVsClusterLabel = DBUtil.getResultSetAsMap("select GridServices.SERVICEID, DBCLUSTERID from DBCluster inner join GridServices on GridServices.SERVICEID  = DBCluster.DBCLUSTERID inner join GridVirtualNode on GridServices.ACCOUNTID =  GridVirtualNode.CLUSTERID");
                // On the master, the main label is the DBCLUSTERID whose address equals this
                // grid's main cluster IP.
                mgMainClusterLabel = DBUtil.getResult("select DBCluster.DBCLUSTERID from GridAddress inner join GridAccount using (ADDRESSID) inner join GridServices using (ACCOUNTID) inner join DBCluster on DBCluster.DBCLUSTERID = GridServices.SERVICEID where ADDRESS='" + mainClusterIP + "'", 1);
            }
            LOGGER.log(Level.INFO, "Data to be populated in Gridvirtualnodes is {0}", gServIDVsClusterLabel);
            // keySet is a live view. Removing a key below also drops that service from the label
            // map.
            Set gridServiceIDs = gServIDVsClusterLabel.keySet();
            Criteria cri = new Criteria(Column.getColumn("ClusterLabelToGridServices", "SERVICEID"), gridServiceIDs.toArray(), QueryConstants.IN);
            Iterator<Row> rows = DataAccess.get("ClusterLabelToGridServices", cri).getRows("ClusterLabelToGridServices");
            while (rows.hasNext()) {
                Row row = rows.next();
                Object gridServiceID = row.get("SERVICEID");
                // Services already listed in ClusterLabelToGridServices are removed, so only
                // unlabelled services get new rows. The removal uses the id's string form.
                gridServiceIDs.remove(gridServiceID.toString());
            }
            DataObject dObj = DataAccess.constructDataObject();
            for (Object gridServiceID : gridServiceIDs) {
                Cluster.appendClusterLabelToGridServices(dObj, Long.valueOf(gridServiceID.toString()), gServIDVsClusterLabel.get(gridServiceID).toString());
            }
            LOGGER.log(Level.INFO, "Data to be populated in Gridvirtualnodes is {0}", dObj);
            // All new label rows are added in one call inside the open transaction.
            SASPersistenceUtil.getPersistence().add(dObj);
            if (SiteReplicationUtil.isSlaveGrid()) {
                // On a slave, MGMainClusterLabel is written only when no value is stored yet.
                if ((SiteReplicationUtil.getValueFromGridConfiguration("MGMainClusterLabel")) == null) {
                    insertOrUpdatePropertyInGridConf("MGMainClusterLabel", mgMainClusterLabel);
                }
            }
            tm.commit();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to populate the Cluster label data from Main grid details", ex);
            tm.rollback();
            throw new Exception("Exception occured while populating Cluster label entry in GridVirtualNode");
        }
    }
    
    private static void setThreadLocaltoJbossdbBasedOnTransposeIP() throws Exception
        {
        // Finds the main grid's main cluster id from the transposed main cluster IP. A null lookup
        // is rejected before parsing.
        String mainClusterIP = SiteReplicationUtil.getTransposedMGMainCIP();
        String mgmaincid_s = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.DestinationClusterIdForAddDBImpExpDetails", mainClusterIP), 1);
        if (mgmaincid_s == null) {
            throw new Exception("Unable to find the main cluster id for the cluster " + mainClusterIP);
        }
        long mgmaincid = Long.parseLong(mgmaincid_s);
        // Points this thread at that cluster and the main site schema, so later DBUtil queries
        // read the main grid's data.
        SASThreadLocal.setThreadLocal(mgmaincid, SASInitializer.getProp("mainsiteschemaname"));
        }

    public static void addRCTTable() throws Exception{
        try {
            // The RedisConnectionTracing table is the marker for its ISU. Failures are logged and
            // rethrown.
            if(!doesTableExist("RedisConnectionTracing")) {
                String isu_file = "/conf/SAS/RedisConnectionTracing.isu";
                LOGGER.info("Going to add Table : RedisConnectionTracing");
                installDDLsAsRoot(isu_file, null, true);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Table creation for RedisConnectionTracing failed with exception : ", ex);
            throw ex;
        }
    }

    public static void addRedisCategoryConfig() throws Exception{
        try {
            // Writes "v2" only on the main app server in the "/grid" context, on a slave grid, and
            // when the key is absent.
            if(isMainAppAndGridContext() && !propertyExistsInGridConf("redis_category_feature_enabled") && SiteReplicationUtil.isSlaveGrid()) {
                insertOrUpdatePropertyInGridConf("redis_category_feature_enabled", "v2");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured during one time job (RedisCategoryUpdateJob) addition : ", ex);
            throw ex;
        }
    }

    public static boolean isMainAppAndGridContext() throws Exception{
        // True only when the grid remote reports a main app grid server and app.context, trimmed
        // and compared ignoring case, equals "/grid".
        return APIFactory.getGridRemote().isMainAppGridAppServer() && Configuration.getString("app.context").trim().equalsIgnoreCase("/grid");
    }

    /**
     * Order matters here. Categories must exist before their ids are looked up. Every RedisCluster
     * row must have a CATEGORYID before the not-null ISU. The unique constraint is added last, and
     * only when no shard is null.
     */
    public static void updateRedisClusterShard() throws Exception{
        LOGGER.info("Going to update Redis Cluster CategoryID & Shard");
        try {
            boolean addConstraint = true;
            boolean isCategoryExist = MigrationUtil.doesColumnExist("RedisCluster", "CATEGORY");
            populateRedisClusterCategory(isCategoryExist);
            if(SiteReplicationUtil.isMasterGrid()){
                updateMasterGridRedisCluster(isCategoryExist);
            }else{
                updateDRGridRedisCluster(isCategoryExist);
                // On a DR grid, any RedisCluster row with a null SHARD prevents the unique
                // constraint, which is then left for a one-time job.
                if(DBUtil.hasResult("SELECT REDISCLUSTERID FROM RedisCluster WHERE SHARD IS NULL"))
                    addConstraint = false;
            }
            LOGGER.info("Going to alter RedisCluster CATEGORYID into Not Nullable");
            installDDLsAsRoot("/conf/SAS/RedisClusterCategoryIdNotNull.isu", null, true);
            if(addConstraint)
                addUniqueConstraintOnRedisCluster();
            else
                LOGGER.info("Adding unique constraint 'rediscluster_uk' skipped. Will be added by one time job.");
            LOGGER.info("Redis Cluster CategoryId & Shard information updated.");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to update RedisCluster CategoryId & shard information. Ex :", ex);
            throw ex;
        }
    }

    public static void addUniqueConstraintOnRedisCluster() throws Exception{
        try {
            LOGGER.info("Going to add Unique Constraint for CATEGORYID, SHARD Column in RedisCluster");
            installDDLsAsRoot("/conf/SAS/addShardCategoryIdUnique.isu", null, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Adding Unique Constraint for CATEGORYID, SHARD on RedisCluster failed with exception : ", ex);
            throw ex;
        }
    }

    public static void doClusterSpecificDataMigration() throws Exception {
        try {
            // The DBCLUSTERID column on LatestVersion is the marker for the ISU that also adds
            // DataUpgrade.DBCLUSTERIDS.
            if(!doesColumnExist("LatestVersion", "DBCLUSTERID")) {
                String isu_file = "/conf/SAS/clusterSpecificDataMigration.isu";
                LOGGER.info("Going to add columns : LatestVersion.DBCLUSTERID and DataUpgrade.DBCLUSTERIDS");
                installDDLsAsRoot(isu_file, null, true);
            }


        DataObject latestVersion = DataAccess.get("LatestVersion", (Criteria) null);
        // Reads the metadata and data versions from the first LatestVersion row. New per-cluster
        // rows copy these values.
        Long metadataVersion = (Long) latestVersion.getFirstValue("LatestVersion", "METADATAVERSION");
        Long dataVersion = (Long) latestVersion.getFirstValue("LatestVersion", "DATAVERSION");
        // Cluster ids are ordered, so the lowest id is assigned to the existing row.
        String sql = QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.GetDBClusterIDs") + " order by DBCLUSTERID";
        List list = DBUtil.getResultsAsLong(sql, 1);
        Iterator it = list.iterator();
        String sql1 = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.GetCountForLatestVersionAndDBCluster");
        List<Long> countList = DBUtil.getResultsAsLong(sql1, 1);
        Persistence persistence = SASPersistenceUtil.getPersistence();
        UpdateQuery query = new UpdateQueryImpl("LatestVersion");
        // The existing row is chosen by VERSIONID equal to the third count value. The first
        // cluster id is written to it, so at least one cluster id must exist.
        Criteria c = new Criteria(new Column("LatestVersion", "VERSIONID"), countList.get(2), QueryConstants.EQUAL);
        query.setCriteria(c);
        query.setUpdateColumn("DBCLUSTERID", (Long) it.next());
        persistence.update(query);
        // When the first two count values differ, every remaining cluster gets its own row. For
        // example, ids [11,12,13] give the existing row 11 and new rows for 12 and 13.
        if (!Objects.equals(countList.get(0), countList.get(1))) {
            DataObject dobj = DataAccess.constructDataObject();
            while (it.hasNext()) {
                Row row = new Row("LatestVersion");
                row.set("DBCLUSTERID", (Long) it.next());
                row.set("METADATAVERSION", metadataVersion);
                row.set("DATAVERSION", dataVersion);
                dobj.addRow(row);
            }
            persistence.add(dobj);
        }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "DBCLUSTERID column addion & row insertion in LatestVersion table has failed : ", ex);
            throw ex;
        }
    }

    public static void addCapedDSFromDSPerSchemaColumn() throws Exception {
        try {
            // The CAPEDDSFROMDSPERSCHEMA column is the marker for the ISU that also adds
            // CAPMAXDSPERSCHEMA.
            if(!doesColumnExist("ClusterStats", "CAPEDDSFROMDSPERSCHEMA")) {
                String isu_file = "/conf/SAS/capDSFromDSPerSchema.isu";
                LOGGER.info("Going to add column : ClusterStats.CAPEDDSFROMDSPERSCHEMA, ClusterStats.CAPMAXDSPERSCHEMA");
                installDDLsAsRoot(isu_file, null, true);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Column ClusterStats.CAPEDDSFROMDSPERSCHEMA & ClusterStats.CAPMAXDSPERSCHEMA addition failed with exception : ", ex);
            throw ex;
        }
    }

    public static void migrateRedisClusterCategory() throws Exception{
        try {
            // Skipped on cold start. Otherwise it creates the category table, adds the columns
            // unless the feature is already at v2, fills them, and records v2.
            if (!SASPreProcessor.isColdStart) {
                if (!doesTableExist("RedisClusterCategory")) {
                    String isuFile = "/conf/SAS/RedisClusterCategory.isu";
                    LOGGER.info("Going to add Table : RedisClusterCategory");
                    installDDLsAsRoot(isuFile, null, true);
                }
                boolean categoryConfExist = propertyExistsInGridConf("redis_category_feature_enabled");
                // An absent key or any value other than "v2" means the columns are not yet
                // migrated.
                if (!"v2".equalsIgnoreCase(MigrationUtil.getGridConfVal("redis_category_feature_enabled"))) {
                    // An existing key gets only CATEGORYID and loses the old unique constraint. A
                    // missing key gets both SHARD and CATEGORYID.
                    if (categoryConfExist) {
                        LOGGER.info("Going to create column CATEGORYID with FK in RedisCluster");
                        installDDLsAsRoot("/conf/SAS/addCategoryId.isu", null, true);
                        dropUniqueConstraintOnRedisCluster();
                    } else {
                        LOGGER.info("Going to create column SHARD & CATEGORYID with FK in RedisCluster");
                        installDDLsAsRoot("/conf/SAS/addShardCategoryId.isu", null, true);
                    }
                }
                // update redis cluster category and shard
                updateRedisClusterShard();

                // update redis category entry in gridconfiguration

                if (categoryConfExist) {
                    // An existing key is overwritten with "v2". A missing key is written only on
                    // the master grid.
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable",
                            "v2", "redis_category_feature_enabled"));
                } else if (SiteReplicationUtil.isMasterGrid()) {
                    // add entry only for master grid
                    insertOrUpdatePropertyInGridConf("redis_category_feature_enabled","v2");
                }
            } else {
                LOGGER.log(Level.INFO,"Its cold start, So Redis cluster category migration skipped.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured during the redis cluster category migration : ", ex);
            throw ex;
        }
    }

    private static void dropUniqueConstraintOnRedisCluster() throws Exception{
        try {
            // The unique constraint is dropped only when no RedisCluster row has a null SHARD.
            // Otherwise the drop is skipped and only logged.
            if(!DBUtil.hasResult("SELECT REDISCLUSTERID FROM RedisCluster WHERE SHARD IS NULL")) {
                LOGGER.info("Going to drop Unique Constraint for CATEGORY, SHARD Column in RedisCluster");
                installDDLsAsRoot("/conf/SAS/dropShardCategoryUnique.isu", null, true);
            } else {
                LOGGER.info("Drop RedisCluster Category & Shard unique constraint skipped.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Droping Unique Constraint for CATEGORY, SHARD on RedisCluster failed with exception : ", ex);
            throw ex;
        }
    }

    /**
     * Method to insert the redis cluster category entries
     * @throws Exception
     */
    private static void populateRedisClusterCategory(boolean isCategoryExist) throws Exception {
        // Starts with the single default category. When the CATEGORY column exists, the list is
        // replaced by the distinct stored categories.
        List categoryList = Arrays.asList(new String[]{RedisConnectionPoolHandler.getDefaultCategory()}); // populate default category
        // Populate redis cluster category list which is used to split the nodes
        if (isCategoryExist) {
            categoryList = DBUtil.getResults("SELECT DISTINCT CATEGORY FROM RedisCluster", 1);
        } else {
            LOGGER.info("Redis cluster category column not exist. Going to populate 'default' category.");
        }
        try {
            // The replication flag is 1 when dont-flush-redis parses as true and 0 otherwise,
            // including when the value is missing.
            int replication = Boolean.parseBoolean(getGridConfVal("dont-flush-redis")) ? 1 : 0;
            // populate category and its replication info in redis cluster category table.
            for (Object category : categoryList) {
                // Categories are lower-cased before they are added or updated in the category
                // table.
                ProvisioningBean.addOrUpdateRedisClusterCategory(String.valueOf(category).toLowerCase(), replication);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to populate redis cluster category entry.", ex);
            throw ex;
        }
    }

    /**
     * Method to update the <b>CATEGORYID</b> & <b>SHARD</b> for MS Redis Cluster
     * <br>
     * The SHARD is based on category max value from that table.
     * @param isCategoryExist
     * @throws Exception
     */
    private static void updateMasterGridRedisCluster(boolean isCategoryExist) throws Exception {
        // Assigns CATEGORYID and SHARD to every master-grid RedisCluster row that has no
        // CATEGORYID, in one transaction. Null shards are numbered upward from each category's
        // current count.
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        Connection connection = null;
        DBUtil.RS rs = null;
        Map categoryVSMaxShard = null;
        try {
            if (isCategoryExist) {
                rs = DBUtil.executeQuery("SELECT REDISCLUSTERID, CATEGORY, SHARD FROM RedisCluster WHERE CATEGORYID IS NULL");
                // COUNT(SHARD) counts only non-null shards. A category with shards 1 and 2 and one
                // null row maps to 2.
                categoryVSMaxShard = DBUtil.getResultSetAsMap("SELECT CATEGORY, COUNT(SHARD) AS MAX_SHARD FROM RedisCluster GROUP BY CATEGORY");
            } else {
                rs = DBUtil.executeQuery("SELECT REDISCLUSTERID, 'default' as CATEGORY, SHARD FROM RedisCluster WHERE CATEGORYID IS NULL");
                categoryVSMaxShard = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.getRedisCategoryMaxShard", SASInitializer.getProp("schemaname")));
            }

            // Category name to id map from RedisClusterCategory. The names must match the category
            // values selected above.
            Map categoryVsId = DBUtil.getResultSetAsMap("SELECT CATEGORY, ID FROM RedisClusterCategory");

            tm.begin();
            connection = RelationalAPI.getInstance().getConnection();
            while (rs.result.next()) {
                String category = rs.result.getString("CATEGORY");
                int shard = 1;
                // An existing shard is kept. A null shard becomes the category's count plus one. A
                // category with no entry gets 1.
                if (rs.result.getObject("SHARD") != null) {
                    shard = rs.result.getInt("SHARD");
                } else if (Objects.nonNull(categoryVSMaxShard.get(category))) {
                    shard = Integer.parseInt(String.valueOf(categoryVSMaxShard.get(category))) + 1;
                }
                try (PreparedStatement preparedStmt = connection.prepareStatement(QueryProvider.get("com.zoho.sas.util.GridUtil.updateRedisShardInfo"));) {
                    preparedStmt.setLong(1, Long.valueOf(String.valueOf(categoryVsId.get(category))));
                    preparedStmt.setInt(2, shard);
                    preparedStmt.setLong(3, rs.result.getLong("REDISCLUSTERID"));
                    preparedStmt.executeUpdate();
                }
                // Stores the shard just used, so the next null-shard row of that category gets the
                // next number. With a count of 2, successive null rows get 3, then 4.
                categoryVSMaxShard.put(category, shard);
            }
            tm.commit();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating category id & shard in redis cluster. Ex : ", e);
            tm.rollback();
            throw e;
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Method to update <b>CATEGORYID</b> for DR Grid Redis Cluster
     * @param isCategoryExist
     * @throws Exception
     */
    private static void updateDRGridRedisCluster(boolean isCategoryExist) throws Exception {
        // DR counterpart of the master update. It sets only CATEGORYID, never SHARD, for rows that
        // lack it, in one transaction.
        TransactionManager tm = SASPersistenceUtil.getTransactionManager();
        Connection connection = null;
        DBUtil.RS rs = null;
        try {
            if (isCategoryExist) {
                rs = DBUtil.executeQuery("SELECT REDISCLUSTERID, CATEGORY FROM RedisCluster WHERE CATEGORYID IS NULL");
            } else{
                // Without a CATEGORY column, every row is assigned the "default" category.
                rs = DBUtil.executeQuery("SELECT REDISCLUSTERID, 'default' as CATEGORY FROM RedisCluster WHERE CATEGORYID IS NULL");
            }
            Map categoryVsId = DBUtil.getResultSetAsMap("SELECT CATEGORY, ID FROM RedisClusterCategory");
            tm.begin();
            connection = RelationalAPI.getInstance().getConnection();
            while (rs.result.next()) {
                String category = rs.result.getString("CATEGORY");
                try (PreparedStatement preparedStmt = connection.prepareStatement("update RedisCluster set CATEGORYID=? where REDISCLUSTERID=?")) {
                    preparedStmt.setLong(1, Long.valueOf(String.valueOf(categoryVsId.get(category))));
                    preparedStmt.setLong(2, rs.result.getLong("REDISCLUSTERID"));
                    preparedStmt.executeUpdate();
                }
            }
            tm.commit();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating category id in redis cluster. Ex : ", e);
            tm.rollback();
            throw e;
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
    }

    public static void addAppLevelComponentConfigurationTable() throws Exception {
        try {
            // The ClusterLevelComponentConfiguration table is the marker for the ISU, which
            // creates both configuration tables.
            if(!doesTableExist("ClusterLevelComponentConfiguration")) {
                String isuFile = "/conf/SAS/componentConfiguration.isu";
                LOGGER.info("Going to add tables : AppLevelComponentConfiguration and ClusterLevelComponentConfiguration");
                installDDLsAsRoot(isuFile, null, true);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "AppLevelComponentConfiguration and ClusterLevelComponentConfiguration table creation failed with exception : ", ex);
            throw ex;
        }
    }

    public static void disableTransactionForDiskSizeUpdaterTask() throws Exception
    {
        try
        {
            String repetitionName="DiskSizeUpdaterSchedule";
            JobScheduler js = JobScheduler.getInstance(SGSchedulePopulator.getSASDefaultQueue());
            RepetitiveJob job = (RepetitiveJob) js.fetchJob(repetitionName);
            // A transaction timeout of -1 is what disables the transaction. The job is updated
            // only when it holds another value.
            if(job.getTransactionTimeout()!=-1)
            {
                job.setTransactionTimeout(-1);
                js.updateRepetitiveJob(job);
                LOGGER.info("Disabled transaction for the the repetitive job DiskSizeUpdaterTask");
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while disabling transaction for the repetitive job DiskSizeUpdaterTask",ex);
            throw ex;
        }
    }
	
	 public static void addPropagationCleanupJobIdToGridConf() throws Exception {
        try
        {
            // Loads the Scheduler sequence values before the TASKID generator is fetched.
            SequenceGeneratorRepository.initGeneratorValues("Scheduler");

            ExtendedLongSequenceGenerator seqGen = (ExtendedLongSequenceGenerator)SequenceGeneratorRepository.get("TASKID");
            String jobID = String.valueOf((Long)seqGen.nextValue());
            // The key keeps its first job id, because checkAndAddGridConf never overwrites.
            checkAndAddGridConf("propagation-cleanup-jobid",jobID);
        }
        catch(Exception e)
        {
            String msg = e.getMessage();
            // An error mentioning "duplicate" together with this key means the id is already
            // stored, which is logged instead of rethrown.
            if(msg!=null && msg.toLowerCase().contains("duplicate") && msg.contains("propagation-cleanup-jobid"))
            {
                LOGGER.log(Level.INFO,"The Job id for PropagationCleanup Schedule is already added.");
            }
            else
            {
                String exceptionMsg = "Exception occured while adding JobId for Propagation Cleanup Task" ;
                LOGGER.log(Level.SEVERE,exceptionMsg,e);
                throw e;
            }
        } 
    }
	/**
	 * Creates the weekly cleanup calendar repetition and submits its repetitive job. The job id is
	 * read from propagation-cleanup-jobid, so addPropagationCleanupJobIdToGridConf must run first.
	 */
	public static void submitJobForPropagationCleanupTask() throws Exception {
        try
        {
            String repetitionName = "PropagationCleanupSchedule";
            String threadPoolName = SGSchedulePopulator.getSASDefaultQueue();
            
            CalendarRepetition calendarRept = null;
            RepetitiveJob job= null;

            RepetitionManager repetitionMgr = RepetitionManager.getInstance(threadPoolName);
            JobScheduler js = JobScheduler.getInstance(threadPoolName);

            try
            {
                // Any failure of getCalendar is treated as "repetition missing".
                calendarRept = repetitionMgr.getCalendar(repetitionName);
            }
            catch(Exception e)
            {
                try
                {
                    calendarRept = new CalendarRepetition(repetitionName);
                    calendarRept.setRepetitionType(CalendarRepetition.RepetitionType.WEEKLY);
                    // Weekly at 23:00:00, with days-of-week value 1.
                    calendarRept.setExecutionTime(23,0,0);
                    calendarRept.setDaysOfWeek(1);
                    repetitionMgr.addCalendar(calendarRept);
                }
                catch(Exception excp)
                {
                    String msg = excp.getMessage();
                    // A creation error whose message names the repetition and contains "Already"
                    // and "exists" counts as already added. Any other error is rethrown.
                    if(msg==null || !(msg.contains(repetitionName) && msg.contains("Already") && msg.contains("exists")))
                    {
                       String exceptionMsg = "Exception occurred while creating the Calendar repetition for " + repetitionName;
                       LOGGER.log(Level.SEVERE, exceptionMsg, excp);
                       throw excp;
                    }
                    String logMsg = "The Calendar repetition for PropagationCleanupSchedule is Already Added";
                    LOGGER.log(Level.INFO, logMsg);
                }

            }
            try
            {
                // Any failure of fetchJob is treated as "job not yet submitted".
                job = (RepetitiveJob) js.fetchJob(repetitionName);
            }
            catch(Exception e)
            {
                try
                {
                    //If the jobid is not added in grid conf, job will not be added. Becuase without it, giving null to Long will cause error.
                    Long jobID = Long.valueOf(com.adventnet.sas.provisioning.Configuration.get("propagation-cleanup-jobid"));
                    job = new RepetitiveJob(jobID.longValue(),"com.adventnet.sas.server.PropagationCleanupTask");
                    job.setRepetition(repetitionName);
                    js.submitRepetitiveJob(job);
                }
                catch(Exception ex)
                {
                    String errorMsg = ex.getMessage();
                    if(errorMsg!=null)
                    {
                        errorMsg = errorMsg.toLowerCase();
                        // A message containing "duplicate" and either "entry" or "value", ignoring
                        // case, means the job is already submitted, and the method returns
                        // normally.
                        if(errorMsg.contains("duplicate") && (errorMsg.contains("entry") || errorMsg.contains("value")))
                        {
                            String exceptionMsg = "The Propagation cleanup Job is already Submitted";
                            LOGGER.log(Level.INFO,exceptionMsg);
                            return;
                        }
                    }
                    String exceptionMsg = "Exception occurred while Submitting the repetitive job " + repetitionName;
                    LOGGER.log(Level.SEVERE, exceptionMsg, ex);
                    throw ex;
                }
            }
        }
        catch(Exception ex)
        {
            String exceptionMsg = "Exception occurred while submitting Propagation cleanup schedule";
            LOGGER.log(Level.SEVERE, exceptionMsg, ex);
            throw ex;
        }
    }
    public static void addTEMigrationCompletedProperty() throws Exception {
        try {
            // Seeds the task-engine migration counter with "0" only when the key is missing.
            if (!propertyExistsInGridConf("taskengine-migrations-completed")) {
                insertPropertyInGridConf("taskengine-migrations-completed", "0");
                LOGGER.info("Added taskengine-migrations-completed property in GridConfiguration table");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while adding taskengine-migrations-completed property in GridConfiguration table",e);
            throw e;
        }
    }

    public static void addJobIdColumnInAccImportExport() throws Exception{
        try {
            // The JOBID column is the marker for the AccImportExport ISU. The concurrency limit
            // key is added separately, with the value "10", when missing.
            if(!doesColumnExist("AccImportExport", "JOBID")) {
                String isu_file = "/conf/SAS/addJobIdColInAccImportExport.isu";
                LOGGER.info("Going to add columns : JOBID, RETRY, DUMPIP, MESSAGE, RETRY in AccImportExport table");
                installDDLsAsRoot(isu_file, null, true);
            }
            if(!propertyExistsInGridConf("max-concurrent-moveds-dest")) {
                insertPropertyInGridConf("max-concurrent-moveds-dest", "10");
                LOGGER.info("Added max-concurrent-moveds-dest property in GridConfiguration table");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Column JOBID, RETRY, DUMPIP, MESSAGE, RETRY addition failed in AccImportExport table with exception : ", ex);
            throw ex;
        }
    }

    public static void addGridApiAuthKeyTable() throws Exception{
        try {
            if(!doesTableExist("GridApiAuthKey")) {
                LOGGER.info("Going to add GridApiAuthKey table");
                // The GridApiAuthKey table is the marker for its ISU.
                installDDLsAsRoot("/conf/SAS/AddGridApiAuthKey.isu", null, true);
            }
        }  catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to create GridApiAuthKey table Ex: ", ex);
            throw ex;
        } 
    }
	
	 public static void changeClusterLabelDeltedDataspace() throws Exception{
        try {
			LOGGER.info("Going to modify Deleted Dataspace  table with CLUSTER_LABEL from BIGINT --> VARCHAR 50");
			// Unguarded. The column type change runs on every call.
			installDDLsAsRoot("/conf/SAS/changeClusterLabelDeletedDataspace.isu", null, true);
        }  catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to create GridApiAuthKey table Ex: ", ex);
            throw ex;
        } 
    }

    public static void addRedisClusterTag() throws Exception{
        Connection connection = null;
        DBUtil.RS rs = null;
        try {
            // Skipped on cold start. Otherwise, for every Redis member address (master, slave or
            // second slave) with no TAG, it sets TAG to the ADDRESSID of the Redis cluster's own
            // account.
            if (!SASPreProcessor.isColdStart) {
                rs = DBUtil.executeQuery("SELECT gad.ADDRESSID,  (SELECT GridAddress.ADDRESSID FROM GridAccount " +
                        " INNER JOIN GridAddress ON GridAddress.ADDRESSID = GridAccount.ADDRESSID " +
                        " WHERE GridAccount.ACCOUNTID = rc.CLUSTERID) AS TAG " +
                        " FROM GridAccount gac " +
                        " INNER JOIN GridAddress gad ON gad.ADDRESSID = gac.ADDRESSID AND gad.TAG IS NULL " +
                        " INNER JOIN RedisCluster rc ON gac.ACCOUNTID IN (rc.MASTERID , rc.SLAVEID, rc.SECSLAVEID) ");
                connection = RelationalAPI.getInstance().getConnection();
                while (rs.result.next()) {
                    // One prepared update per address, on a single connection. No transaction is
                    // begun here.
                    try (PreparedStatement preparedStmt = connection.prepareStatement("UPDATE GridAddress SET TAG = ? WHERE ADDRESSID = ?");) {
                        preparedStmt.setLong(1, rs.result.getLong("TAG"));
                        preparedStmt.setLong(2, rs.result.getLong("ADDRESSID"));
                        preparedStmt.executeUpdate();
                    }
                }
                LOGGER.log(Level.INFO, "Adding Redis cluster tag migration completed.");
            } else {
                LOGGER.log(Level.INFO, "Its cold start, So Redis cluster tag migration skipped.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to add the Redis Cluster tag. Ex : ", e);
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * To add CLUSTERID column in OffLineAccountDetails table
     *
     * @throws Exception
     */
    public static void addClusterIdInOfflineAccDetails() throws Exception{
        // Adds CLUSTERID when missing, then fills it for every distinct cluster IP, including rows
        // already filled.
        try {
            if (!doesColumnExist("OffLineAccountDetails", "CLUSTERID")) {
                String isu_file = "/conf/SAS/addClusterIdInOffAccDetails.isu";
                LOGGER.info("Going to add column : OffLineAccountDetails.CLUSTERID");
                installDDLsAsRoot(isu_file, null, true);
            }
            String sql = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.getDistinctClusterIp");
            List<String> addressList = DBUtil.getResults(sql, 1);
            for (String clusterIp : addressList) {
                // Looks up the DBCLUSTERID for each distinct cluster IP and writes it to every row
                // with that IP.
                Long dbclusterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.clustermigration.getDBClusterID", clusterIp));
                DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.setClusterId", dbclusterID, clusterIp));
            }
            LOGGER.log(Level.INFO, "CLUSTERID Column added and updated CLUSTERID for the respective cluster entries");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Column CLUSTERID addition failed with exception : ", ex);
            throw ex;
        }
    }

    /**
     * To remove the setting characterEncoding=UTF-8 in mysql cluster url
     */
    public static void removeCharacterEncodingFromURL() throws Exception
    {
        // Removes the UTF-8 characterEncoding parameter from stored URLs. The appended clause
        // limits the change to rows using the MySQL driver.
        String update_query = QueryProvider.get("com.adventnet.sas.util.MigrationUtil.removeFromURL","&characterEncoding=UTF-8", "&characterEncoding=UTF-8");
        // Added this for mysql alone
        update_query = update_query + " and DRIVER='org.gjt.mm.mysql.Driver'";
        int row_affected = DBUtil.executeUpdate(update_query);
        LOGGER.info("RemoveCharacterEncodingFrom URL - update query affected rows: " + row_affected);
        // The Redis TL cache is refreshed only when some URL actually changed and Redis serves the
        // TL cache.
        if(row_affected > 0 && RedisSpaceDetail.isRedisConfiguredForTLCache) {
            updateTLCacheInRedis();
        }
    }
	
	public static void dropCategoryInRedisClusterTable() throws Exception{
        try {
			LOGGER.info("Going to drop the category column in RedisCluster table");
			// Unguarded. The drop ISU runs on every call, and its failure is rethrown.
			installDDLsAsRoot("/conf/SAS/dropCategoryInRedisCluster.isu", null, true);
        }  catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable drop the category column in RedisCluster table Ex: ", ex);
            throw ex;
        } 
    }
	
	public static void addClusterLoadStatsTable() throws Exception
    {
		try {
			// The ClusterLoadStats table, the max-ram-size key ("128") and the threshold key
			// ("85") each have their own guard.
			if(!doesTableExist("ClusterLoadStats"))
			{
				LOGGER.info("Going to add ClusterLoadStats table");
				String isu_file = "/conf/SAS/addClusterLoadStats.sql";
				installDDLsAsRoot(isu_file, null, true);
			}
			if(!propertyExistsInGridConf("max-ram-size"))
			{
				LOGGER.info("Going to add max-ram-size property in GridConfiguration table");
				insertPropertyInGridConf("max-ram-size", "128");
				LOGGER.info("Added max-ram-size property in GridConfiguration table");
			}

			//Given 85 as intial threshold
			if(!propertyExistsInGridConf("max-connections-threshold-percent"))
			{
				LOGGER.info("Going to add max-connections-threshold-percent property in GridConfiguration table");
				insertPropertyInGridConf("max-connections-threshold-percent", "85");
				LOGGER.info("Added max-connections-threshold-percent property in GridConfiguration table");
			}
		} catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to add ClusterLoadStats table or max-ram-size property in GridConfiguration table, Ex: ", ex);
            throw ex;
        }
    }

    public static void addCatagoryLevelComponentConfigurationTable() throws Exception {
        try {
            // The existing table is the marker, and when it is present the migration is only
            // logged.
            if(!doesTableExist("CategoryLevelComponentConfiguration")) {
                String isuFile = "/conf/SAS/addCategoryLevelComponentConfiguration.isu";
                LOGGER.info("Going to add CategoryLevelComponentConfiguration table.");
                installDDLsAsRoot(isuFile, null, true);
            } else {
                LOGGER.info("The CategoryLevelComponentConfiguration table is already exists. Hence the migration skipped.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to add CategoryLevelComponentConfiguration table. Ex : ", ex);
            throw ex;
        }
    }

    public static void addRedisTLSSupport() throws Exception {
        try {
            // The TLSPORT column is the marker for the ISU that also adds the
            // GridCertificateAuthority table.
            if(!doesColumnExist("RedisCluster", "TLSPORT")) {
                String isuFile = "/conf/SAS/redisTLSMigration.isu";
                LOGGER.info("Going to add GridCertificateAuthority table and TLSPORT column in RedisCluster table.");
                installDDLsAsRoot(isuFile, null, true);
            } else {
                LOGGER.info("The GridCertificateAuthority table and TLSPORT column in RedisCluster table is already exists. Hence the migration skipped.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to add GridCertificateAuthority table or TLSPORT column in RedisCluster table. Ex : ", ex);
            throw ex;
        }
    }

	public static void addStepAndRefZacIdInAccImportExport() throws Exception {
        try {
            LOGGER.info("Going to add Step and Ref_Zac_Id column in AccImportExport table");
			// Unguarded. The ISU runs on every call.
			installDDLsAsRoot("/conf/SAS/addStepAndRefZacIdInAccImportExport.isu", null, true);
        }  catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable add Step and Ref_Zac_Id column in AccImportExport table Ex: ", ex);
            throw ex;
        } 
    }

	public static void addRedisPortAndAuthMigration() throws Exception {
        try {
            // The AUTH column is the marker for the ISU that adds both PORT and AUTH.
            if(!doesColumnExist("RedisCluster", "AUTH")) {
                String isuFile = "/conf/SAS/redisPortAuthMigration.isu";
                LOGGER.info("Going to add PORT and AUTH columns in RedisCluster table.");
                installDDLsAsRoot(isuFile, null, true);
            } else {
                LOGGER.info("The PORT and AUTH columns already exists in the RedisCluster table. So the migration was skipped.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to add PORT and AUTH column in RedisCluster table. Ex : ", ex);
            throw ex;
        }
    }

    public static void addVersionForComponentConfigurationMigration() throws Exception {
        try {
            // Skipped on cold start. The VERSION_ID column on the category-level table is the
            // marker for all three configuration tables.
            if(!SASPreProcessor.isColdStart) {
                if (!doesColumnExist("CategoryLevelComponentConfiguration", "VERSION_ID")) {
                    String isuFile = "/conf/SAS/componentConfigVersionIdMigration.isu";
                    LOGGER.info("Going to add VERSION_ID column on App, Category and Cluster level Component Configuration tables.");
                    installDDLsAsRoot(isuFile, null, true);
                } else {
                    LOGGER.info("The VERSION_ID column already exists in Component Configuration tables. So the migration was skipped.");
                }
            } else {
                LOGGER.info("Since Cold Start  VersionId addition for component configuration migration was skipped.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to add VERSION_ID column in Component Configuration tables. Ex : ", ex);
            throw ex;
        }
    }

    public static void componentConfigurationPrimaryKeyMigration() throws Exception {
        try {
            if(!SASPreProcessor.isColdStart) {
                // The primary key change runs only after VERSION_ID exists, so it depends on
                // addVersionForComponentConfigurationMigration running first. It has no guard of
                // its own and runs on every call once that column exists.
                if (doesColumnExist("CategoryLevelComponentConfiguration", "VERSION_ID")) {
                    String isuFile = "/conf/SAS/componentConfigPrimaryKeyMigration.isu";
                    LOGGER.info("Primary Key Migration for Component Configuration tables.");
                    installDDLsAsRoot(isuFile, null, true);
                }
            } else {
                LOGGER.info("Since Cold Start primary key modification migration for component configuration was skipped.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to modify VERSION_ID as Primary key in Component Configuration tables. Ex : ", ex);
            throw ex;
        }
    }
    
    public static void encryptDBClusterPASSWD() throws Exception {
        try {
        	// Reads every DBCluster id with its stored password.
        	List<List> tab = DBUtil.getResultAsList("select DBCLUSTERID, PASSWD from DBCluster",2); 
        	for(List row: tab )
        	{
        		String cid = (String)row.get(0);
        		String pswd = (String)row.get(1);
        		// A non-empty password that checkAndDecrypt returns unchanged is taken as plain
        		// text and encrypted. Empty passwords go to the "already encrypted" branch.
        		if(!"".equals(pswd) && pswd.equals(com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(pswd)))
        		{
        			DBUtil.executeUpdate("UPDATE DBCluster set PASSWD='" + com.adventnet.sas.provisioning.Configuration.encrypt(pswd) + "' where DBCLUSTERID=" + cid);
        			LOGGER.log(Level.INFO, "Database credentials were stored plain text and now encrypted for DBCLUSTERID: {0}", cid);
        		}
        		else
        		{
        			LOGGER.log(Level.INFO, "Database credentials were already encrypted for DBCLUSTERID: {0}", cid);
        		}
        	}
        	// Clears every DBAdapter password when that column exists.
        	if(doesColumnExist("DBAdapter", "PASSWORD")){
        		DBUtil.executeUpdate("Update DBAdapter set PASSWORD=''");
        	}
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "DBCluster.PASSWD encryption failed", ex);
            throw ex;
        }
    }


	/********************************************
	 * SETUP Configuration provisioning-configuration.xml
	 **********************/
	public static void addDBPasswords() throws Exception
	{
		// Cold start skips the method entirely.
		if (SASPreProcessor.isColdStart){
		LOGGER.info("Cold start so ingoring the addDBPasswords method");
		return;
		}
		
		LOGGER.info("adding entries of repl user details in gridconfig during warm start");
        String fileURL = Configuration.getString("app.home") + "/conf/SAS/provisioning-configuration.xml";
        // Reads the replication user and password rows from provisioning-configuration.xml below
        // app.home.
        DataObject gridConfigDO = Xml2DoConverter.transform(fileURL);
        Criteria c = new Criteria(new Column("GridConfiguration", "PROPNAME"), com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME(), QueryConstants.EQUAL);
        Row row = gridConfigDO.getRow("GridConfiguration", c);
        String replUser = (String) row.get("PROPVAL");

        c = new Criteria(new Column("GridConfiguration", "PROPNAME"), com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME(), QueryConstants.EQUAL);
        row = gridConfigDO.getRow("GridConfiguration", c);
        String replPwd = (String) row.get("PROPVAL");
        Boolean isUserNameExits = propertyExistsInGridConf(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME());       
        // An existing username key is not rewritten in the table. Only the in-memory provisioning
        // Configuration is set to the file's value. A missing key is upserted.
        if(isUserNameExits)
        {
            LOGGER.info("property("+com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME()+") already exist");
            com.adventnet.sas.provisioning.Configuration.set(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME(), replUser);
        }
        else
        {
            LOGGER.info("Adding property ("+com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME()+")");
			insertOrUpdatePropertyInGridConf(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_USRN_PROPNAME(), replUser);
        }
        
        Boolean isPasswordExits = propertyExistsInGridConf(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME());
        // The password is encrypted before either branch, so both the in-memory value and a newly
        // written row hold the encrypted form.
        replPwd = com.adventnet.sas.provisioning.Configuration.encrypt(replPwd);
        if(isPasswordExits)
        {
            LOGGER.info("property("+com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME()+") already exist");
            com.adventnet.sas.provisioning.Configuration.set(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME(), replPwd);
        }
        else
        {
            LOGGER.info("Adding property ("+com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME()+")");
			insertOrUpdatePropertyInGridConf(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME(), replPwd);
        }
        
	}

	/**
	 * To increase the column size which stores IP Address - to accommodate the public cloud endpoint domains.
     * The column size is updated to 254.
	 *
	 * @throws Exception
	 */
	public static void resizeAddressColumnForDomain() throws Exception
    {
        try
        {
            LOGGER.log(Level.INFO, "Going to increase column size storing IP Addresses to accomodate public cloud endpoint domains");
            String isu_file = "/conf/SAS/changeAddressColumnSize.isu";
            // Unguarded. The resize ISU runs on every call.
            installDDLsAsRoot(isu_file, null, true);
            LOGGER.log(Level.INFO, "The Column size storing IP Addresses is increased to 254 to accommodate public cloud endpoint domains");
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while modifying the column size storing IP Addresses. Ex: " , e);
            throw e;
        }
    }

	public static void createDsCreationTable() throws Exception {
        try {
            LOGGER.info("Going to create DataspaceCreation table");
			// Unguarded creation of the DataspaceCreation table, with failures rethrown.
			installDDLsAsRoot("/conf/SAS/createDsCreationTable.isu", null, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable create DataspaceCreation table Ex: ", ex);
            throw ex;
        }
    }

	public static void addDBDataSizeClmnClusterStats() throws Exception {
        try {
            LOGGER.info("Going to add DBDATASIZE column in ClusterStatus table");
			// Unguarded. The ClusterStats DBDATASIZE ISU runs on every call.
			installDDLsAsRoot("/conf/SAS/addDBDataSizeClmnClusterStats.isu", null, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable add DBDataSize column in ClusterStats table Ex: ", ex);
            throw ex;
        }
    }

    public static void addInterDCGACAuthKeyTable() throws Exception {
        try {
            // The InterDCGACAuthKey table is the marker for its ISU.
            if(!doesTableExist("InterDCGACAuthKey")) {
                LOGGER.log(Level.INFO, "Going to add InterDCGACAuthKey table");
                installDDLsAsRoot("/conf/SAS/addInterDCGACAuthKey.isu", null, true);
            }
        }  catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to create InterDCGACAuthKey table Ex: ", ex);
            throw ex;
        }
    }

	public static void checkAndAddRestrictedUserInGridConfig() throws Exception{

		// MySQL threads only, and only while the key is absent. After the first run the decision
		// is never reconsidered.
		if (SASThreadLocal.isMysqlDBThread() && !propertyExistsInGridConf("mysql-restrictedPrivileges")) {
			String username = SASInitializer.getProp("username");
			LOGGER.info("checking whether user : "+username+" is restricted db user or not.");
			try{
			// The ISU thread-local flag is held for the privilege query and cleared in finally.
			SASThreadLocal.setThreadLocalForISU(true);
			if (DBUtil.hasResult(
			   QueryProvider.get("com.adventnet.sas.provisioning.db.MysqlDeployer.CheckMysqlUserPrivilege", username))) {
				insertOrUpdatePropertyInGridConf("mysql-restrictedPrivileges", "true");
			} else {
				insertOrUpdatePropertyInGridConf("mysql-restrictedPrivileges", "false");
			}
			LOGGER.info("added mysql-restrictedPrivileges entry in gridconfig table");
			}finally{
				SASThreadLocal.setThreadLocalForISU(false);
			}
		}
	}

    public static void checkAndAddDBManagementGridConf() throws Exception{
		try {
			LOGGER.info("Going to add db-management Grid configuration");
            // db-management starts as "local" and is added only when missing.
            checkAndAddGridConf("db-management", "local");
            LOGGER.info("Added db-management Grid configuration");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to add db-management Grid configuration", ex);
            throw ex;
		}
	}


	/**
     * To change password column to text type in GridAccount
     * and DBCluster
     * 
     * @throws Exception
     */
    public static void changePassNdDBUrlColType() throws Exception {
        try {
            LOGGER.info("Going to change password column to type 'text' in DBCluster, GridAccount tables");
            // Unguarded. The type change ISU runs on every call, and its failure is rethrown.
            installDDLsAsRoot("/conf/SAS/changePassNdDBUrlColType.isu", null, true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Changing password column to type 'text'"
                    + " in DBCluster, GridAccount tables failed with "
                    + "exception : ", ex);
            throw ex;
        }
        LOGGER.log(Level.INFO, "Migration for changing password column to type"
                + " 'text' in DBCluster, GridAccount tables completed");
    }

    /*
    Method added for Add DS processing handling
     */
    public static void addAddDSStatusInGridConfig() throws Exception{
        LOGGER.info("Going to add Add-Dataspace-status entry in Grid Configuration table.");
        // Seeds Add-Dataspace-Status with an empty value, only when missing.
        checkAndAddGridConf("Add-Dataspace-Status", "");
        LOGGER.info("Add-Dataspace-status entry added in Grid Configuration table");
    }

    public static void addDisableSasDSAlertMailInGridConfig() throws Exception{
        LOGGER.info("Going to add Disble-Sas-DS-Alert-Mail entry in Grid Configuration table.");
        // Seeds the alert-mail key with the IDLE status value, only when missing.
        checkAndAddGridConf("Disable-Sas-DS-Alert-Mail", CorporateAccountMonitoring.WarnMailStatus.IDLE.getValue());
        LOGGER.info("Disble-Sas-DS-Alert-Mail entry added in Grid Configuration table");
    }

    public static void addServiceIdColInQueueDetails() throws Exception{
        // Non-production, not a cold start, QueueDetails present, and SERVICE_ID still missing.
        if (!SASPreProcessor.isColdStart && !Configuration.getBoolean("production") && doesTableExist("QueueDetails") && !doesColumnExist("QueueDetails", "SERVICE_ID")) {
            LOGGER.info("Adding SERVICE_ID column in QueueDetails.");
            installDDLsAsRoot("/conf/Scheduler/qdservid.isu", null,true);
            LOGGER.info("SERVICE_ID column added in QueueDetails.");
        }
    }

    public static void addServiceIdInQueueDetails() throws Exception{
        if (!SASPreProcessor.isColdStart && !Configuration.getBoolean("production") && doesTableExist("QueueDetails")) {
            // Sets SERVICE_ID to 1 on every QueueDetails row on every qualifying call, overwriting
            // existing values.
            int rowsUpdated = DBUtil.executeUpdate("Update QueueDetails set SERVICE_ID = 1");
            LOGGER.log(Level.INFO, "Updated service id in QueueDetails; rows updated: {0}", rowsUpdated);
        }
    }

    public static void addQueueDetailsUK() throws Exception{
        // && binds tighter than ||, so this reads as (not cold start and not production) or
        // LocalServer set, and the table must exist in both cases. The unique key ISU itself is
        // unguarded.
        if ((!SASPreProcessor.isColdStart && !Configuration.getBoolean("production")  || Configuration.getString("com.zoho.scheduler.LocalServer") != null) && doesTableExist("QueueDetails")) {
            LOGGER.info("Modifying SERVICE_ID as non null and adding UK constraint in QueueDetails");
            installDDLsAsRoot("/conf/Scheduler/qdukmig.isu", null,true);
            LOGGER.info("QueueDetails UK Migration completed."); 
        }
    }

    public static void addRefIntColInQueDetais() throws Exception{
        // Runs when (not cold start and not production) or (LocalServer set and not cold start),
        // the table exists, and REFRESH_INTERVAL is still missing.
        if ((!SASPreProcessor.isColdStart && !Configuration.getBoolean("production") || Configuration.getString("com.zoho.scheduler.LocalServer") != null && !SASPreProcessor.isColdStart) && doesTableExist("QueueDetails") && !doesColumnExist("QueueDetails", "REFRESH_INTERVAL")) {
            LOGGER.info("Adding REFRESH_INTERVAL column in QueueDetails table.");
            installDDLsAsRoot("/conf/Scheduler/qdrefintcol.isu", null,true);
            LOGGER.info("QueueDetails REFRESH_INTERVAL column addition completed.");
        }
    }

    public static void addCustomFieldsColInJobs() throws Exception{
        if (!SASPreProcessor.isColdStart && !Configuration.getBoolean("production") && doesTableExist("QueueDetails")) {
            // For each suffix n from QueueDetails, table Jobs_n gets CUSTOM_FIELDS only when it
            // lacks the column. For example, suffix 7 alters Jobs_7.
            List<Long> templateIdentifier = DBUtil.getResultsAsLong("select TABLENAME_SUCCESSOR from QueueDetails", 1);   
			for(Long identifier: templateIdentifier) {
				String tableName = "Jobs_"+identifier;
				if (!doesColumnExist(tableName, "CUSTOM_FIELDS")){
					LOGGER.log(Level.FINE,"Adding CUSTOM_FIELDS column to {0}", tableName);
					DBUtil.executeUpdate("ALTER TABLE "+tableName+" ADD COLUMN CUSTOM_FIELDS VARCHAR(2000) DEFAULT NULL");
					LOGGER.log(Level.FINE,"CUSTOM_FIELDS column added to {0}", tableName);
				}
			} 
        }
	}
	
	public static void createMoveDsCrossGridTable() throws Exception {
        try {
            // The MoveDsCrossGrid table is the marker for its ISU.
            if(!doesTableExist("MoveDsCrossGrid")) {
                LOGGER.info("Going to create MoveDsCrossGrid table");
                installDDLsAsRoot("/conf/SAS/createMoveDsCrossGridTable.isu", null, true);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Unable to create MoveDsCrossGrid table Ex: ", ex);
            throw ex;
        } 
    }


    public static void updateIfconfigToIpAddrCmd() throws Exception{
        try {
            // Only existing keys are rewritten, and missing keys stay missing. The three commands
            // are updated independently.
            if (propertyExistsInGridConf("relieve-vip-cmd")) {
                DBUtil.executeUpdate(QueryProvider.get(UPDATE_GRID_CONF,"sudo /sbin/ip addr del clusterip/32 dev bond0", "relieve-vip-cmd"));
            }
            if (propertyExistsInGridConf("split-brain-check")) {
                DBUtil.executeUpdate(QueryProvider.get(UPDATE_GRID_CONF, "/sbin/ip addr | grep -wF", "split-brain-check"));
            }
            if (propertyExistsInGridConf("public-ip-check")) {
                DBUtil.executeUpdate(QueryProvider.get(UPDATE_GRID_CONF, "/sbin/ip addr |grep -i inet |grep -i global |grep -i", "public-ip-check"));
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Unable to update Ifconfig commands to Ip addr commands ", e);
            throw e;
        }
    }

    public static void updatePublicIPCheckCmd() throws Exception{
        try {
            // Rewrites split-brain-check and public-ip-check to the same ":vip" filter, and the
            // IPv6 check to the global inet6 filter, each only when its key exists.
            if (propertyExistsInGridConf("split-brain-check")){
                DBUtil.executeUpdate(QueryProvider.get(UPDATE_GRID_CONF,"/sbin/ip addr | grep :vip | grep -wF ", "split-brain-check"));
            }
            if (propertyExistsInGridConf("public-ip-check")){
                DBUtil.executeUpdate(QueryProvider.get(UPDATE_GRID_CONF,"/sbin/ip addr | grep :vip | grep -wF ", "public-ip-check"));
            }
            if (propertyExistsInGridConf("public-ip-check-ipv6")){
                DBUtil.executeUpdate(QueryProvider.get(UPDATE_GRID_CONF, "/sbin/ip addr | grep -i inet6 | grep -i global | grep -wF ", "public-ip-check-ipv6"));
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Unable to update public-ip-check command ", e);
            throw e;
        }
    }

}
