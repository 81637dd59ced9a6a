package com.zoho.sas.bulkimpexp.cluster;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.startup.SASStartup;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.scheduler.JobScheduler;
import com.zoho.scheduler.OneTimeJob;
import com.zoho.scheduler.RunnableJob;
import com.zoho.scheduler.SGSchedulePopulator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessExport implements RunnableJob
{
	private static final Logger LOGGER = Logger.getLogger(ProcessExport.class.getName());
	private static Class absHdlrClass =null;
	static {
		try
		{
			absHdlrClass = Class.forName("com.zoho.sas.bulkimpexp.cluster.AbstractExpHandler");
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE, "Exception while initializing the AbstractExpHandler in static block.", exp);
		}
	}
	public static String isClusterSpecExportEnabled = null;
	// EXPORTQUEUE TABLE STATUS
	static final int EXPORT_ADDED = 10;
	static final int EXPORT_STARTED = 1;
	static final int EXPORT_INITIATED = 2;
	static final int EXPORT_EXECUTE_COMPLETE = 3;
	static final int EXPORT_COMPLETE_INTIMATED = 4;
	static final int EXPORT_SUSPENDED = 5;
	private String tpName = null;
	private String appGridName = null;
	private int pqc = 1;
	private JobScheduler js=null;
	private static final int MYSQL_VERSION_8_4 = 80400;
	public static final String PSQL_SLAVE_STATUS = "com.zoho.sas.bulkimpexp.cluster.getPsqlSlaveStatus";
	private static final String LAST_REPLAY_TIME = "last_replay_time";
	
	/**
	 * To add the export job into SAS persistence layer.<br><br>
	 * 
	 * @param exportId The unique id of the export
	 * @param expHandlerClassName The name of the class which extends AbstractExpHandler
	 * @param appPriority The application priority. Higher the value, higher the priority.<br><br>
	 * @apiNote
	 * During export the processing of user depends on the priority of the application and total time of the processing for that user<br>
	 * This is considered to balance the usage between users, that is if a user A is already processing a export of an app with low priority(eg:1) and current App priority (eg:3) 
	 * then the exports of the current app of user A is prioritized lesser than that of another user B who didn't initiate any exports yet<br>
	 * Hence the priority is lesser for user A's current app<br>
	 * 
	 * 
	 *  @throws Exception
	 *  In case the addition of export fails due to db issues<br>
	 *  In case of a duplicate  export id
	 * 
	 * 
	 * @exception Exception In case the export is not added<br>
	 * */
	
	public static void addExport(Long exportId,String expHandlerClassName,int appPriority) throws Exception {
		addExport(exportId,expHandlerClassName,null,appPriority);
	}
	
	/**
	 * To add the export job into SAS persistence layer
	 * 
	 * @param exportId The unique id of the export 
	 * @param expHandlerClassName The name of the class which extends AbstractExpHandler
	 * @param context The context details of the export to be shown in UI
	 * @param appPriority The application priority. Higher the value, higher the priority.<br><br>
	 * @apiNote
	 * During export the processing of user depends on the priority of the application and total time of the processing for that user<br>
	 * This is considered to balance the usage between users, that is if a user A is already processing a export of an app with low priority(eg:1) and current App priority (eg:3) 
	 * then the exports of the current app of user A is prioritized lesser than that of another user B who didn't initiate any exports yet<br>
	 * Hence the priority is lesser for user A's current app<br>
	 * 
	 * 
	 *  @throws Exception
	 *  In case the addition of export fails due to db issues<br>
	 *  In case of a duplicate  export id
	 * 
	 * 
	 * @exception Exception In case the export is not added<br>
	 * */
	
	public static void addExport(Long exportId,String expHandlerClassName,Set<String> context,int appPriority) throws Exception {
		/* Validation to check if export class extends from com.zoho.sas.bulkimpexp.cluster.AbstractExpHandler */
		if(!absHdlrClass.isAssignableFrom(Class.forName(expHandlerClassName))) {
			throw new Exception("Export class "+expHandlerClassName+" must extend com.zoho.sas.bulkimpexp.cluster.AbstractExpHandler.");
		}
		LOGGER.log(Level.INFO,"Add Export called exp id "+exportId+"classname:"+expHandlerClassName);
		// These are read before the scope switch, so they describe the caller.
		Long userId = SASThreadLocal.getUserId();
		String schemaName = SASThreadLocal.getSchemaName();
		Long dbMasterId = SASThreadLocal.getDBMasterId();
		Object tlObject = null;
		
		try {
			// ExportQueue rows live in the cluster space of the caller's DB master, and the
			// previous scope is restored in finally.
			tlObject  = SASThreadLocal.setThreadLocalForDomain("sas_cluster_space_"+dbMasterId);
			DataObject dobj = DataAccess.constructDataObject();
			Row r1 = new Row("ExportQueue");
			r1.set("EXPORTID", exportId);
			r1.set("USERID", userId);
			r1.set("SCHEMANAME", schemaName);
			r1.set("CLASSNAME", expHandlerClassName);
			r1.set("APPPRIORITY", appPriority);
			r1.set("ADDTIME", System.currentTimeMillis());
			dobj.addRow(r1);
			if(context!=null) {
				Iterator<String> contIterator = context.iterator();
				while (contIterator.hasNext()) {
					String cntxt = contIterator.next();
					// Context rows are shared across exports and committed on their own through
					// getPersistenceLiteNT, so they remain even if the queue row add fails.
					DataObject dataObject=SASPersistenceUtil.getDataObject("ExportContextDetails", "CONTEXT", cntxt);
					if (dataObject.isEmpty()) {
						try {
							Row contxtDtlsRow=new Row("ExportContextDetails");
							contxtDtlsRow.set("CONTEXT", cntxt);
							dataObject.addRow(contxtDtlsRow);
							dataObject=SASPersistenceUtil.getPersistenceLiteNT().add(dataObject);
						} catch (Exception cntxtAddExcp) {
							// Another thread may have added the same context concurrently. On a
							// duplicate error, the existing row is read again instead of failing.
							if(cntxtAddExcp.getMessage().toLowerCase().contains("duplicate"))
							{
								dataObject=SASPersistenceUtil.getDataObject("ExportContextDetails", "CONTEXT", cntxt);
							}
							else {
								throw cntxtAddExcp;
							}
						}
					}
					Long cntxtId=(Long)dataObject.getFirstRow("ExportContextDetails").get("CONTEXTID");
					Row row = new Row("ExportContextMapping");
					// EXPORT_MAPPING_ID is taken from the queue row before it is stored. This
					// links the mapping to that row inside the same DataObject, so both are
					// written by the single add below.
					row.set("EXPORT_MAPPING_ID", r1.get("EXPORT_MAPPING_ID"));
					row.set("CONTEXTID", cntxtId);
					dobj.addRow(row);
				}
			}
			SASPersistenceUtil.getPersistenceLite().add(dobj);
		}
		catch(Exception excp) {
			// The failure is audited and logged, then rethrown unchanged.
			APIFactory.getAuditLocal().audit("Addition of Export failed for id : "+exportId, APIFactory.getProvisioningRemote().getServiceIP(dbMasterId), "Add Export Failure.");
			LOGGER.log(Level.SEVERE,"Exception while adding export for export id : "+exportId, excp);
			throw excp;
		}
		finally {
			SASThreadLocal.setThreadLocal(tlObject);
		}
	}
	
	/**
	 * Schedules a one time job to install the dbcluster specific meta.
	 * */
	public static void installClusterSpecificMeta() throws Exception {
		
		// Compact deployments have no SAS cluster space, so nothing is scheduled.
		if (SASStartup.IS_COMPACT_DEPLOYMENT) {
			LOGGER.info("Since it is Compact Deployment ,creation of SAS cluster space is skipped");
			return;
		}
		Long jId = SASPersistenceUtil.getNextSequenceValue();
		OneTimeJob otj = new OneTimeJob(jId, "com.zoho.sas.bulkimpexp.cluster.InstallClusterSpecificMeta");
		otj.setRetryRepetition("RetrySchedule");
		otj.setTransactionTimeout(-1);
		// The job runs 30 minutes after scheduling (30*60*1000 = 1,800,000 ms).
		otj.setTimeOfExecution(System.currentTimeMillis()+(30*60*1000));
		JobScheduler.getInstance(SGSchedulePopulator.getAppDefaultQueue()).submitOneTimeJob(otj);
		LOGGER.info("Added a one time job with id "+jId+" to install dbcluster specific meta.");	
	}
	
	/**
	 * Schedules a one time job to migrate the dbcluster specific meta.
	 * */
	public static void migrateClusterSpecificMeta() throws Exception {
		Long jId = SASPersistenceUtil.getNextSequenceValue();
		OneTimeJob otj = new OneTimeJob(jId, "com.zoho.sas.bulkimpexp.cluster.MigrateClusterSpecificMeta");
		otj.setRetryRepetition("RetrySchedule");
		otj.setTransactionTimeout(-1);
		otj.setTimeOfExecution(System.currentTimeMillis()+(30*60*1000));
		JobScheduler.getInstance(SGSchedulePopulator.getAppDefaultQueue()).submitOneTimeJob(otj);
		LOGGER.info("Added a one time job with id "+jId+" to migrate dbcluster specific meta.");	
	}
	
	public static boolean isExportDisabled() throws Exception
	{
		// The flag is cached in a static field once read. A null result is not cached, so the grid
		// conf is read again on the next call.
		if(isClusterSpecExportEnabled == null)
		{
			Object clusScope = null;
			try
			{
				clusScope = SASThreadLocal.setToMainDatabase();
				isClusterSpecExportEnabled = MigrationUtil.getGridConfVal("dbcluster_specific_features_enabled");
			}
			finally
			{
				if (clusScope != null)
				{
					SASThreadLocal.setThreadLocal(clusScope);
				}
			}
		}

		// Export is enabled for any present value other than "false", ignoring case.
		if(isClusterSpecExportEnabled == null || isClusterSpecExportEnabled.equalsIgnoreCase("false")){
			return true;
		}
		
		return false;
	}
	
	public void run(long jobId) throws Exception
	{
		if(SiteReplicationUtil.isSlaveGrid() || isExportDisabled()) {
			return;
		}
		
		// Exports are not submitted while the slave lags beyond the configured threshold. Outside
		// production this check always passes.
		if (!isReplicationLagWithinThreshold(getSlaveLagThreshold())) {
			LOGGER.log(Level.INFO, "Skipping export job submission for the jobId - {0} and clusterIP - {1} due to slave lag exceeding the threshold.", new Object[] {jobId, SASThreadLocal.getClusterIp()});
			return;
		}
		
		LOGGER.log(Level.INFO,"In ProcessExport job for jobid : "+jobId);
		// Scheduler details are loaded lazily. With no Export row in FeatureDetails, js stays
		// null, and every run retries the lookup and returns.
		if(js==null){
			fetchExportJobDetails();
			if(js==null){
				return;
			}
		}
		/* get the process qutoa*/
		String inProgressQuery = "select count(EXPORT_MAPPING_ID) from ExportQueue where STATUS != "+EXPORT_ADDED+" and STATUS != "+EXPORT_COMPLETE_INTIMATED+" and STATUS != "+EXPORT_SUSPENDED;
		// Free slots are pqc minus the rows in any status other than ADDED, COMPLETE_INTIMATED and
		// SUSPENDED, which leaves STARTED, INITIATED and EXECUTE_COMPLETE. Example: pqc 3 with 2
		// running leaves 1.
		int lmt = pqc - (int) DBUtil.getResultSetAsLong(inProgressQuery).longValue();	
		// fact is max(TT/60, 1) / APPPRIORITY. TT is a user's export seconds within the last 86400
		// seconds: unfinished exports count up to now, and earlier starts are clipped to 24 hours
		// ago. Example: 1800 seconds at priority 3 gives 30/3 = 10. A row with neither STARTTIME
		// nor ENDTIME adds now minus now, so waiting exports add zero. The lowest fact goes first,
		// then the oldest ADDTIME, with one row per user.
		String getExportQuery = "select ordered_result.EXPORTID, ordered_result.USERID, ordered_result.CLASSNAME from (select ExportQueue.EXPORTID, ExportQueue.USERID,"
				+ " ExportQueue.CLASSNAME, TT, case when (TtByUser.TT/60) < 1 then 1 else (TtByUser.TT/60) end /ExportQueue.APPPRIORITY fact,ADDTIME"
				+ " from ExportQueue inner join (select EQ.USERID, sum(case WHEN EQ.ENDTIME IS NULL THEN unix_timestamp() ELSE EQ.ENDTIME/1000 END - case WHEN EQ.STARTTIME IS NULL THEN unix_timestamp()"
				+ " ELSE case WHEN EQ.STARTTIME/1000 < (unix_timestamp() - 86400) THEN (unix_timestamp() - 86400) ELSE EQ.STARTTIME/1000 END END) as TT from ExportQueue EQ"
				+ " where EQ.ENDTIME/1000 > (unix_timestamp() - 86400) or EQ.ENDTIME is null group by EQ.USERID) TtByUser on ExportQueue.USERID = TtByUser.USERID"
				+ " where ExportQueue.STATUS = "+EXPORT_ADDED+" order by fact, ADDTIME) ordered_result group by USERID order by fact, ADDTIME limit "+lmt;
		/* Using DISTINCT ON for Postgres to pick one row per user. */
		if(SASThreadLocal.isPostgresDBThread()) 
		{
			// DISTINCT ON keeps the first row per USERID, so the inner order must begin with
			// USERID. The outer query then reorders the per-user picks by fact and ADDTIME.
			getExportQuery = "select ordered_result.EXPORTID, ordered_result.USERID, ordered_result.CLASSNAME from (select distinct on (ExportQueue.USERID) ExportQueue.EXPORTID,"
					+ " ExportQueue.USERID, ExportQueue.CLASSNAME, TT, case when (TtByUser.TT/60) < 1 then 1 else (TtByUser.TT/60) end /ExportQueue.APPPRIORITY fact,ADDTIME"
					+ " from ExportQueue inner join (select EQ.USERID, sum(case WHEN EQ.ENDTIME IS NULL THEN unix_timestamp() ELSE EQ.ENDTIME/1000 END - case WHEN EQ.STARTTIME IS NULL"
					+ " THEN unix_timestamp() ELSE case WHEN EQ.STARTTIME/1000 < (unix_timestamp() - 86400) THEN (unix_timestamp() - 86400) ELSE EQ.STARTTIME/1000 END END) as TT"
					+ " from ExportQueue EQ where EQ.ENDTIME/1000 > (unix_timestamp() - 86400) or EQ.ENDTIME is null group by EQ.USERID) TtByUser on ExportQueue.USERID = TtByUser.USERID"
					+ " where ExportQueue.STATUS = "+EXPORT_ADDED+" order by ExportQueue.USERID, fact, ADDTIME) ordered_result order by fact, ADDTIME limit "+lmt;
		}
		List exportsToBeProcessed = DBUtil.getResultAsList(getExportQuery, 3);
		queueExports(exportsToBeProcessed);
		// The second pass fills leftover slots in plain ADDTIME order and may take a further
		// export of a user picked above. It cannot repeat a first-pass row, because queueExports
		// has already moved those rows to EXPORT_STARTED.
		lmt-=exportsToBeProcessed.size();
		if(lmt>0) {
			getExportQuery = "select ExportQueue.EXPORTID, ExportQueue.USERID, ExportQueue.CLASSNAME from ExportQueue"
					+ " where ExportQueue.STATUS = "+EXPORT_ADDED+" order by ADDTIME limit "+lmt;
			exportsToBeProcessed = DBUtil.getResultAsList(getExportQuery, 3);
			queueExports(exportsToBeProcessed);
		}
	}
	
	private void queueExports(List<List<String>> exportsToBeProcessed) throws Exception
	{
		Iterator exportsIterator = exportsToBeProcessed.iterator();
		while(exportsIterator.hasNext())
		{
			List exportJob = (List)exportsIterator.next();
			Long expId = Long.parseLong((String)exportJob.get(0));
			Long userId = Long.parseLong((String)exportJob.get(1));
			String cName = (String)exportJob.get(2);
			Object clusterScope = null;	
			try 
			{
				// The job is submitted under the user's own scope, and the previous scope is put
				// back in finally.
				clusterScope = SASThreadLocal.setThreadLocalForSQId(userId);;
				// The export id doubles as the scheduler job id, and the handler class is the job
				// class.
				OneTimeJob otj = new OneTimeJob(expId, cName);
				otj.setTransactionTimeout(-1);
				otj.setRetryRepetition("ExportRetryRepetition");
				otj.setTimeOfExecution(System.currentTimeMillis());
				js.submitOneTimeJob(otj);	
				LOGGER.log(Level.INFO, "Submitted export job for :"+expId+" user : "+userId);
			}
			finally {
				if (clusterScope != null)
				{
					SASThreadLocal.setThreadLocal(clusterScope);
				}
			}
			// Status moves to EXPORT_STARTED only after the job is submitted and the scope
			// restored. If submission throws, the loop stops, and this row and later rows stay
			// EXPORT_ADDED for the next run.
			Map<String, Object> map = new HashMap<>();
			map.put("STATUS", EXPORT_STARTED);
			updateExportQueueStatus(getCriteria(expId, userId), map, true); //non transactional call in loop.
		}
	}
	
	private int getSlaveLagThreshold() {
		// No int can exceed the default of Integer.MAX_VALUE, so with it only a null lag stops
		// submission.
		int defaultThreshold = Integer.MAX_VALUE;  // Default value in case the conf is not present.
		int slaveLagThreshold = Configuration.getInteger("sas.processexport.slave.lag.threshold", defaultThreshold);		
		// Ensure valid threshold (should be >= 0)
		if(slaveLagThreshold<0)
		{
			slaveLagThreshold = defaultThreshold;
		}
		return slaveLagThreshold;
	}
	
	private static boolean isReplicationLagWithinThreshold(int threshold) throws Exception
	{
		if(!Configuration.getBoolean("production")) {
			return true; // Skip the replication lag check for non-production setups.
		}
		Integer lag = getReplicationLag();
		// A null lag means a bad connection, no status row, stopped replication or a query error.
		// It is treated as over the threshold, so exports are held back.
		if (lag == null) {
			LOGGER.warning("Replication lag is null. Replication may not be working as expected.");
			return false;
		}
		if (lag > threshold) {
			LOGGER.warning("Replication lag (" + lag + "s) exceeds threshold: " + threshold + "s.");
			return false;
		}
		return true;
	}

	public static Integer getReplicationLag() throws Exception
	{
		Long dbMasterId = SASThreadLocal.getDBMasterId();	
		String databaseType = SASDataSource.getUserDBType();
		// Unsupported types fail before the main database is touched.
		if (!"MYSQL".equals(databaseType) && !"POSTGRES".equals(databaseType)) {
			throw new UnsupportedOperationException("Replication lag retrieval is not supported for the database type: " + databaseType);
		}
		String slaveIp;
		Object tl = null;
		try {
			// The slave address is looked up in the main database, and the caller's scope is
			// restored before connecting.
			tl = SASThreadLocal.setToMainDatabase();
			slaveIp = DBUtil.getResult(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetAddressesForReplication", dbMasterId), 3);
			LOGGER.info("Slave IP: " + slaveIp + ", DBMasterId: " + dbMasterId);
		} finally {
			SASThreadLocal.setThreadLocal(tl);
		}
		// try-with-resources closes the slave connection whatever the result.
		try (Connection conn = DBUtil.getConnection(databaseType, slaveIp)) {
			return getReplicationLag(conn, databaseType);
		}
	}
	
	/**
	 * Gets the replication lag from the slave database
	 * @param conn slave database connection object 
	 * @param type database type (MYSQL or POSTGRES)
	 * @return replication lag value in seconds 
	 * @throws Exception
	 */
	public static Integer getReplicationLag(Connection conn, String type) throws Exception
	{		
		// isValid waits up to 10 seconds. From here on, a stopped slave, no status row, a null lag
		// or a query error yields null rather than an exception.
		if(Objects.isNull(conn) || !conn.isValid(10))
		{
			LOGGER.log(Level.INFO, "Connection is null or not valid. Exception while connecting to the slave datasource.");
			return null;
		}
		int dbVersion =0;
		String query=null;
		if(type.equals("MYSQL"))
		{
			// Determine if it is Mysql 8.4 and above
			dbVersion = getMysqlDBVersion();
			query = SLAVE_STATUS_QUERY.getQuery(dbVersion);
		}
		else if(type.equals("POSTGRES"))
		{
			query = QueryProvider.get(PSQL_SLAVE_STATUS);
		}
		else
		{
			throw new Exception("Replication lag retrieval is not supported for the database type: " + type);
		}
		Statement statement = null;
		ResultSet rs = null;
		try 
		{
			statement = conn.createStatement();
			
			rs = statement.executeQuery(query);
			if (rs.next())
			{
				if(type.equals("MYSQL"))
				{
					String ioRunning = rs.getString(SLAVE_STATUS_PARAMETERS.SLAVE_IO_RUNNING.getName(dbVersion));
					String sqlRunning = rs.getString(SLAVE_STATUS_PARAMETERS.SLAVE_SQL_RUNNING.getName(dbVersion));
					// Lag is reported only when both the IO and SQL threads run. Otherwise null is
					// returned, which callers treat as too much lag.
					if ("Yes".equalsIgnoreCase(ioRunning) && "Yes".equalsIgnoreCase(sqlRunning)) {
						String lag = rs.getString("Seconds_Behind_Master");
						return lag != null ? Integer.parseInt(lag) : null;
					} else {
						LOGGER.warning("MySQL slave is not running. IO: " + ioRunning + ", SQL: " + sqlRunning);
						return null;
					}
				}
				else if(type.equals("POSTGRES"))
				{
					Timestamp lastReplayTime = rs.getTimestamp(LAST_REPLAY_TIME);
					// A null replay time means nothing has been replayed yet, so no lag is
					// reported.
					if (lastReplayTime == null) {
						LOGGER.warning("PostgreSQL slave has not replayed any transactions yet (pg_last_xact_replay_timestamp() is null).");
						return null;
					}
					String lag= rs.getString("seconds_behind_master");
					return lag != null ? Integer.parseInt(lag) : null;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error occurred while checking the replication lag on the slave.", e);
			return null;
		}
		finally
		{
			DBUtil.safeClose(rs, statement , null);
		}
		return null;
	}

	private void fetchExportJobDetails() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("FeatureDetails"));
		sq.addSelectColumn(new Column("FeatureDetails", "FEATURE_NAME"));
		sq.addSelectColumn(new Column("FeatureDetails", "THREADPOOL_NAME"));
		sq.addSelectColumn(new Column("FeatureDetails", "APPSERVER_GRID"));
		sq.addSelectColumn(new Column("FeatureDetails", "PARALLELISM_COUNT"));
		Criteria c = new Criteria(new Column("FeatureDetails", "FEATURE_NAME"), "Export", 2);
		sq.setCriteria(c);
		DataObject featureDetailsDO = DataAccess.get(sq);
		if (featureDetailsDO.isEmpty())
		{
			return;
		}
		// Only the first matching row is used, and pqc stays 1 until this succeeds.
		pqc = (Integer)featureDetailsDO.getFirstValue("FeatureDetails", "PARALLELISM_COUNT");
		appGridName = (String)featureDetailsDO.getFirstValue("FeatureDetails", "APPSERVER_GRID");
		tpName = (String)featureDetailsDO.getFirstValue("FeatureDetails", "THREADPOOL_NAME");
		js = JobScheduler.getInstance(tpName);
	}
	static void updateExportQueueStatus(Criteria cr, Map<String, Object> updateColumnMap, boolean newTran) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("ExportQueue");
		LOGGER.log(Level.INFO,"Update criteria for export status : "+cr);
		query.setCriteria(cr);
		// STATUS is always written. STARTTIME and ENDTIME are written only when their keys are
		// present, so existing timestamps are otherwise left as they are.
		query.setUpdateColumn("STATUS", (Integer)updateColumnMap.get("STATUS"));
		if(updateColumnMap.containsKey("STARTTIME"))
		{
			query.setUpdateColumn("STARTTIME",(Long)updateColumnMap.get("STARTTIME"));
		}
		if(updateColumnMap.containsKey("ENDTIME")){
			query.setUpdateColumn("ENDTIME",(Long)updateColumnMap.get("ENDTIME"));
		}
		// newTran picks getPersistenceLiteNT; otherwise getPersistenceLite is used.
		if (newTran) {
			SASPersistenceUtil.getPersistenceLiteNT().update(query);
		}
		else {
			SASPersistenceUtil.getPersistenceLite().update(query);
		}
	}
	static Criteria getCriteria(long exportId, long userID) throws Exception
	{
		// Rows are matched on both EXPORTID and USERID.
		Criteria cr1 = new Criteria(new Column("ExportQueue", "EXPORTID"), Long.valueOf(exportId), QueryConstants.EQUAL);
		Criteria cr2 = new Criteria(new Column("ExportQueue", "USERID"), Long.valueOf(userID), QueryConstants.EQUAL);
		return cr1.and(cr2);
	}
	/**
	 * MySQL 80400 and above uses REPLICA naming, while earlier versions use SLAVE naming. This
	 * applies to the statement and the thread-status columns alike.
	 */
	private enum SLAVE_STATUS_QUERY {
		ABOVE_8_4("SHOW REPLICA STATUS"),
		BELOW_8_4("SHOW SLAVE STATUS");

		private String query;

		SLAVE_STATUS_QUERY(String query) {
			this.query = query;
		}

		public String getQuery() {
			return query;
		}

		public static String getQuery(int versionNumber) {
			if (versionNumber >= MYSQL_VERSION_8_4) {
				return ABOVE_8_4.getQuery();
			}
			return BELOW_8_4.getQuery();
		}
	}
	
	private enum SLAVE_STATUS_PARAMETERS {
		SLAVE_IO_RUNNING("Slave_IO_Running", "Replica_IO_Running"),
		SLAVE_SQL_RUNNING("Slave_SQL_Running", "Replica_SQL_Running");

		private String legacyParam;
		private String modernParam;

		SLAVE_STATUS_PARAMETERS(String legacyParam, String modernParam) {
			this.legacyParam = legacyParam;
			this.modernParam = modernParam;
		}

		public String getName(int versionNumber) {
			if (versionNumber >= MYSQL_VERSION_8_4) {
				return modernParam;
			}
			return legacyParam;
		}
	}

	// Helper method to get the MySQL database version
	private static int getMysqlDBVersion() throws Exception {
		String version = "";
		// Get the MySQL version using DBUtil
		version = DBUtil.getResult("select version()", 1);

		// Remove any "-log" suffix if present
		version = version.replace("-log", "");
		// Example: "8.4.0-log" becomes 8, 4 and 0 and gives 80400. That equals MYSQL_VERSION_8_4,
		// so it takes the REPLICA forms.
		String[] parts = version.split("\\.");
		int major = Integer.parseInt(parts[0]);
		int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0; // Default to 0 if not present
		int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0; // Default to 0 if not present

		// Calculate the integer representation of the version
		return major * 10000 + minor * 100 + patch; // Example: 8.3.0 → 80300, 5.7.39 → 57039
	}
	
}
