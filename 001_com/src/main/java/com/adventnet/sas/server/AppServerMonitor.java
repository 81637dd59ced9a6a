package com.adventnet.sas.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASDSUtil;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.AppSvrDetail;
import com.adventnet.sas.provisioning.ReplacementPreference;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.conf.Configuration;
import com.zoho.cp.ConnectionFactory;
import com.zoho.sas.filter.SoftkillWatcher;
import com.zoho.scheduler.IServer;
import com.zoho.scheduler.ProxyFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Monitors App. Servers.
 * Updates heartbeat time of the local App. Server.
 * If an App. Server has not sent a heartbeat within the failure detection time, it calls handleFailure method.
 *
 */
@SuppressWarnings("resource")
public class AppServerMonitor {

	private static final Logger LOGGER = Logger.getLogger(AppServerMonitor.class.getName());

	private static final long ONE_SECOND_IN_MILLIS = 1000L;
	public static final long ONE_MINUTE_IN_MILLIS = 60 * ONE_SECOND_IN_MILLIS;
	
	//By default, App. Server failure is detected within 7 minutes
	private static final long DEFAULT_FAILURE_DETECTION_TIME_IN_MILLIS = 7 * ONE_MINUTE_IN_MILLIS;
	
	// do not have any activity for this much of time, then connection will be reset.
	private static final long HANG_THRESHOLD_IN_MILLIS = 2 * ONE_MINUTE_IN_MILLIS + 60000;
	
	/**
	 * Default connection timeout for Propagator queries
	 */
	public static final int PROPAGATOR_CONNECTION_TIMEOUT = 5 * 60 * 1000;
	
	/**
	 * Socket read timeout value used in MySQL.
	 * This also becomes the time to detect network failure for MySQL.
	 * Propagator connection has a higher timeout value because the socket read will not happen on a connection created for propagator query execution.
	 */
	private static final int MYSQL_NETWORK_TIMEOUT = 10 * 1000;
	
	private static Timer heartbeatTimer;
	/**
	 * Written by the heartbeat timer thread and read by the health check thread. 0 means no
	 * heartbeat has succeeded yet.
	 */
	private static volatile long lastHeartbeatTime = 0;
	
	private static Timer healthCheckTimer;
	private static long lastHealthCheckTime;
	
	private static Timer coordinatorTimer;
	private static Timer scheduleResourceCheckTimer;
	
	private static HeartbeatConnectionManager hbtConnManager;

	private static long failureDetectionTime = DEFAULT_FAILURE_DETECTION_TIME_IN_MILLIS;
		
	private static String mainSchema = SASInitializer.getProp("schemaname");
	
	private static String warName = null;
	private static long appServerID = 0;
	private static ConnectionFactory connectionCreator = null;
	private static boolean isMasterGrid;
	private static boolean isRootContext;
		
	private static String context ;
	private static String coordinatorIP = "";

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static ThreadPoolExecutor executors = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue(10));
	
	private static final int FAILED_HEARTBEAT = -1;
	private static final int FUTILE_HEARTBEAT = 0;
	
	private static final String SELF_SHUTDOWN_ENABLED = "sas.self.shutdown.enabled";
	private static final int SOFTKILL_WAIT_TIME_IN_SECONDS = 30;
	private static final int DEFAULT_EXIT_STATUS = 0;
	private static boolean startupStatus = false;
	
	/*
	 * initialize and register with App. Server Coordinator.
	 * isMainAppGridAppServer indicates if this App. Server is part of main App. Server grid in a scaled setup.
	 */
	public static void init(boolean isMainAppGridAppServer, String mainSchema) throws Exception {
		LOGGER.info("AppServerMonitor initialized with isMainAppGridAppServer as "+isMainAppGridAppServer+" and Main Schema to update/monitor heartbeat time as " + mainSchema);
		// Lets idle core threads end after the one-minute keep-alive.
		AppServerMonitor.executors.allowCoreThreadTimeOut(true);
		AppServerMonitor.mainSchema = mainSchema;
		warName = Configuration.getString("app.context");
		// Must come after mainSchema is set above, because the registration queries use it. It
		// runs before the heartbeat is scheduled, and a first heartbeat update that touches no row
		// triggers self-shutdown.
		registerWAR(warName);
		// Failures in these steps, outside the try, propagate from init. Failures inside the try
		// are logged and leave startupStatus false.
		heartbeatTimer = new Timer("HeartbeatTimer");
		coordinatorTimer = new Timer("CoordinatorTimer");
		scheduleResourceCheckTimer = new Timer("ScheduleResourceCheck");
		hbtConnManager = new HeartbeatConnectionManager();
		// An empty war name is the root context. Otherwise the first slash is removed, e.g. "/app"
		// becomes "app".
		isRootContext = "".equals(warName);
		context = isRootContext ? "ROOT" : warName.replaceFirst("/", "");
		try {
			// Must be set before the heartbeat task first runs at 1 s, because the ping query is
			// keyed on it.
			appServerID = APIFactory.getGridRemote().getLocalServerID();
			HeartbeatTask heartbeatTask = new HeartbeatTask();
			/**
			 * Scheduled at fixed rate
			 *  Start Time : 1sec
			 *  Repeated Interval : 1 minute
			 */
			heartbeatTimer.scheduleAtFixedRate(heartbeatTask, ONE_SECOND_IN_MILLIS, ONE_MINUTE_IN_MILLIS);
			// The health check only runs when a connection is reserved. For MySQL,
			// verifyAndAbortConnections detects stalls after each ping.
			if(hbtConnManager.shouldReserveConnection){
				HealthCheck healthCheck = new HealthCheck();
				healthCheckTimer = new Timer("HealthCheckTimer");
				/**
				 * Schedule (without fixed rate)
				 *  Start Time : 1min;
				 *  Repeated Interval : 1 min
				 */
				healthCheckTimer.schedule(healthCheck, ONE_MINUTE_IN_MILLIS, ONE_MINUTE_IN_MILLIS);
			}
			isMasterGrid = SiteReplicationUtil.isMasterGrid();
			Coordinator coordinator = new Coordinator(isMainAppGridAppServer);
			/**
			 * Scheduled at fixed rate
			 *  Start Time : 2min
			 *  Repeat Interval : 1 min
			 */
			coordinatorTimer.scheduleAtFixedRate(coordinator, 2*ONE_MINUTE_IN_MILLIS, ONE_MINUTE_IN_MILLIS);
			LOGGER.info("Enabled App Server Coordinator thread.");
			// Scheduler resource availability check is done only on the coordinator present in the main grid
			if(isMasterGrid || isMainAppGridAppServer){
				SchedulerResourceCheck src = new SchedulerResourceCheck();
				/**
				 * Scheduled at fixed rate
				 *  Start Time : 1min
				 *  Repeat Interval : 15 mins
				 */
				scheduleResourceCheckTimer.scheduleAtFixedRate( src, ONE_MINUTE_IN_MILLIS, 15 * ONE_MINUTE_IN_MILLIS);
				LOGGER.info("Enabled Taskengine Client Availablity Check thread");
				Propagator.register(Propagator.PropagationType.GRIDDETAILS_PROPAGATION, new ResetGridDetailsListener());
				Propagator.register(Propagator.PropagationType.BACKUP_CLUSTERIP_CACHE_RESET_PROPAGATION, new com.adventnet.sas.provisioning.Configuration.ResetBackupClusterIPInCache());
			}
			// Reached only if every timer and listener was set up without an exception.
			startupStatus = true;
		} catch (Exception excp) {
			LOGGER.log(Level.SEVERE, "Exception occured while initializing AppServerMonitor" , excp);
		}
	}

	/*
	 * Sets the time after which an App. Server without heartbeat is treated as failed.
	 */
	public static void setFailureDetectionTime(long time) {
		failureDetectionTime = time;
		LOGGER.log(Level.SEVERE,"Failure detection time set as: "+failureDetectionTime+" ms");
	}
	
	/**
	 * Updates LastPingTime of the local App. Server
	 * @throws Exception
	 */
	public static void updateHeartbeat() throws Exception {
		Connection conn = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			updateHeartbeat(conn);
		} finally {
			if(conn != null)
				conn.close();
		}
	}

	/** 
	 * Handles failure of failedServerID
	 */
	public static void handleAppServerFailure(Long failedServerID) throws Exception {
		LOGGER.info("handleAppServerFailure called with App Server ID: "+failedServerID);
		String failedServerIP = APIFactory.getProvisioningRemote().getServiceIP(failedServerID);
		LOGGER.info("Failed App Server: " + failedServerIP );

		// checks if the App Server failed is marked to be replaced
		String query = QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.FailedAppShouldReplace",failedServerID);
		DBUtil.RS failedServerDet = DBUtil.executeQuery(query);
		// With no matching row, replacement defaults to true. The failure is then handled with an
		// empty user and category, so the audited node reads "@" followed by the IP.
		Boolean shouldReplace = true;
		String username = "";
		String appSvrCateg = "";
		
		try {
			if (failedServerDet.result.next()) {
				shouldReplace = failedServerDet.result.getBoolean("SHOULDREPLACE");
				username = failedServerDet.result.getString("USERNAME");
				appSvrCateg = failedServerDet.result.getString("CATEGORY");
			}
		} finally {
			failedServerDet.close();		
		}
		
		if (shouldReplace != null && shouldReplace) {
			GridResource.setStatus(failedServerID, "OPERATIONALSTATUS", 0);
			StringBuilder affectedNode = new StringBuilder();
			StringBuilder description = new StringBuilder();
			affectedNode.append(username).append("@").append(failedServerIP);
			description.append(" App Server Group: ").append(appSvrCateg);
			APIFactory.getAuditLocal().logFailure(affectedNode.toString(),description.toString(),"APPLICATION_SERVER");
			LOGGER.info("Schedules of failed App Server reassigned successfully.");
			return;
		}
		LOGGER.info("Skipping failure handling as App Server is not marked for replacement.");
	}
	
	/*
	 * Provides a connection creator object
	 * 	which can be used to create a DB connection directly bypassing the connection pool.
	 */
	protected static ConnectionFactory getConnectionCreator() throws Exception {
		if(connectionCreator == null) {
			connectionCreator = (ConnectionFactory) Class.forName(Configuration.getString("custom.connectioncreator", "com.zoho.cp.ConnectionCreator")).newInstance();
			connectionCreator.initialize(SASDSUtil.getConvertedProperties(SASInitializer.getMainDSProperties()));
		}
		return connectionCreator;
	}

	/*
	 * Used to reset the connection pool in case of major failures
	 */
	public static void setConnectionCreator() {
		try {
			LOGGER.info("Setting new connection creator instance");
			connectionCreator = (ConnectionFactory) Class.forName(Configuration.getString("custom.connectioncreator", "com.zoho.cp.ConnectionCreator")).newInstance();
			connectionCreator.initialize(SASDSUtil.getConvertedProperties(SASInitializer.getMainDSProperties()));
			// Drops the reserved connection so the next ping reserves one from the new creator.
			// shouldReserveConnection is not re-evaluated.
			hbtConnManager.abortReservedConnection();
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while setting new connection creator instance ", e);
		}
	}
	
	/*
	 * Returns a map of App. Server's ping time. Keys are the App. Servers in grid and the values are ping times.
	 * Ping times are calculated as (current_time - ping_time).
	 */
	private static TreeMap<AppServer, Long> getAppServerMap(Connection connection) throws Exception {
		
		String query = QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.AppServerTimeMap", mainSchema) ;
		
		TreeMap<AppServer, Long> appServerMap = new TreeMap<AppServer, Long>();
		// Uses the caller's connection, which has the propagator timeout. On error the rows read
		// so far are returned, and an empty map makes isLocalServerCoordinator false.
		try (Statement statement = connection.createStatement();ResultSet rs = statement.executeQuery(query)) {
			boolean monitorAllContexts = Configuration.getBoolean("sas.at.heartbeat.monitoring.special.app", "false");
			boolean monitorAllContextsInMainGroup = Configuration.getBoolean("sas.at.heartbeat.main.group.monitoring.special.app", "false");
			while (rs.next()) {
				Long appservID = rs.getLong(1);
				int operationalStatus = rs.getInt(2);
				int replacementStatus = rs.getInt(3);
				Long timeSinceLastHeartbeat = rs.getLong(4);
				long lastUpdatedCounter = rs.getLong(5);
				String warName = rs.getString(6);
				int isMainAppGrid = rs.getInt(7);
				// Skip non-root contexts outside the main grid and the root context in the main grid, unless monitoring is enabled for them
				if ((warName != null && !warName.trim().isEmpty() && isMainAppGrid != 1 && !monitorAllContexts) ||
						(warName != null && warName.trim().isEmpty() && isMainAppGrid == 1 && !monitorAllContextsInMainGroup)){
					continue;
				}
				AppServer appServer = new AppServer(appservID, operationalStatus, replacementStatus, lastUpdatedCounter, warName, isMainAppGrid);
				// Iteration follows AppServer's ordering, and that ordering decides which server
				// counts as first in isLocalServerCoordinator. An entry that compares equal to an
				// earlier one replaces its value.
				appServerMap.put(appServer, timeSinceLastHeartbeat);
			}
		} catch(Exception excp) {
			LOGGER.log(Level.SEVERE, "Exception occurred in getAppServerMap:",excp);
		} 
		return appServerMap;
	}
	
	/**
	 * Updates the heartbeat time of the local App. Server
	 * @param conn
	 * @return update count of the first heartbeat query, or FAILED_HEARTBEAT if no connection is given
	 * @throws Exception
	 */
	private static int updateHeartbeat(Connection conn) throws Exception {
		int heartbeatUpdateStatus = FAILED_HEARTBEAT;
		if(conn == null) {
			return heartbeatUpdateStatus;
		}
		Statement statement = null;
		try {
			String query = QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.AppServerPingTime", mainSchema, appServerID, warName);
			statement = conn.createStatement();
			statement.addBatch(query);
			query = QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.AppServerPingTimeInAppServerTable", mainSchema, appServerID+"");
			statement.addBatch(query);
			// Only the first statement's count is returned. A count of 0 means the ping row for
			// this server and war was not updated.
			heartbeatUpdateStatus = statement.executeBatch()[0];
			// Set only after the batch succeeds, so a failing batch leaves the stall timer
			// running.
			lastHeartbeatTime = System.currentTimeMillis();
		} finally {
			if (statement != null) statement.close();
		}
		return heartbeatUpdateStatus;
	}

	/**
	 * Quits the Web Container Application
	 */
	private static void softkill() {
		try {
			File file = SoftkillWatcher.getSoftkillFile();
			boolean creationStatus = file.createNewFile();
			if (!creationStatus) {
				LOGGER.log(Level.WARNING, "Softkill file could not be created as it already exists.");
			}
			TimeUnit.SECONDS.sleep(SOFTKILL_WAIT_TIME_IN_SECONDS);
			boolean deletionStatus = file.delete();
			if (!deletionStatus) {
				LOGGER.log(Level.WARNING, "Softkill file deletion failed as it is doesn't exist");
			}
		} catch (IOException | InterruptedException e) {
			LOGGER.log(Level.WARNING, "Exception occurred while performing softkill: ", e);
		} finally {
			LOGGER.info("Proceeding with JVM quit.");
			// System.exit sits in finally, so the JVM quits even when creating the file, sleeping
			// or deleting fails.
			System.exit(DEFAULT_EXIT_STATUS);
		}
	}
	
	/**
	 * Task to update heartbeat time to AT_LastPingTime
	 *
	 */
	private static class HeartbeatTask extends TimerTask {

		@Override
		public void run() {
			Connection conn = null;
			try {
				conn = hbtConnManager.getConnectionForPing();
				int heartbeatUpdateStatus = updateHeartbeat(conn);
				// Only an update count of 0 leads to self-shutdown. FAILED_HEARTBEAT (-1, no
				// connection) and exceptions never do. Self-shutdown is on unless the property is
				// set to false.
				if(heartbeatUpdateStatus == FUTILE_HEARTBEAT && Configuration.getBoolean(SELF_SHUTDOWN_ENABLED, "true")) {
					APIFactory.getAuditLocal().log("App Server is no longer a part of the grid.", GridService.USERNAME + "@" + APIFactory.getGridRemote().getLocalServerAddress(), "Self-shutdown");
					LOGGER.log(Level.SEVERE, "Application Server quitting as it's no longer part of the grid.");
					// softkill never returns: it ends the JVM. It also blocks this timer thread
					// for 30 s first.
					softkill();
				}
			} catch ( Exception excp){
				LOGGER.log(Level.SEVERE, "Exception in HeartbeatTask class :", excp );
			} finally {
				// Runs even when the ping throws. For MySQL it closes the per-ping connection.
				hbtConnManager.verifyAndAbortConnections(conn);
			}
		}
	}
	
	private static class HealthCheck extends TimerTask {
		@Override
		public void run() {
			try{
				checkHealth();
			} catch (Exception exc){
				LOGGER.log(Level.SEVERE, "Exception occured while doing health check",exc);			
			}
		}
		
	}
	
	/**
	 * Coordinator 
	 *  - runs on all App servers in the grid and re-executes pending propagation actions
	 *  - handles App Server failures only on the App Server acting as coordinator
	 */
	private static class Coordinator extends TimerTask{
		boolean isMainAppGridAppServer;
		public Coordinator(boolean isMainAppGridAppServer) {
			this.isMainAppGridAppServer = isMainAppGridAppServer;
		}
		@Override
		public void run() {
			// A direct connection with a 300000 ms timeout, bypassing the pool. Try-with-resources
			// closes it every run.
			try (Connection connection = getConnectionCreator().createConnectionWithTimeout(AppServerMonitor.PROPAGATOR_CONNECTION_TIMEOUT) ){
				// Re-executes the failed propagation actions, if not done properly
				Propagator.checkAndProcess(connection, AppServerMonitor.mainSchema);
				//Get App Server failure details
				TreeMap<AppServer, Long> appServerMap = getAppServerMap(connection);
				boolean isCoordinator = isLocalServerCoordinator(appServerMap);
					// If in not a  full set up, coordinator is a App Server in main App grid else coordinator is App Server present in master host
					// Failover of running schedule need to be done in main App Server.
					if((isMasterGrid || isMainAppGridAppServer) && isCoordinator) {
							checkAndHandleAppServerFailure();
						}
			} catch ( Exception excp){
				LOGGER.log(Level.SEVERE, "Exception in Coordinator class :", excp );
			}
		}
	}
	
	/**
	 * SchedulerResourceCheck
	 * - runs only on coordinator
	 */
	private static class SchedulerResourceCheck extends TimerTask{
		@Override
		public void run() {
			try{
				// Uses the DBUtil variant, not a direct connection.
				TreeMap<AppServer, Long> appServerMap = getAppServerMap();
				boolean isCoordinator = isLocalServerCoordinator(appServerMap);
				if ( isCoordinator && GridService.isStarted ) {
					handleSchedulerUnavailablity();
				}
			} catch ( Exception excp){
				LOGGER.log(Level.SEVERE, "Exception in SchedulerResourceCheck class :", excp );
			}
		}
	}
	
	private static boolean isHeartBeating() {
		// Before the first successful heartbeat, the server is not treated as hung.
		if (lastHeartbeatTime == 0) {
			return true;
		}
		// Example: a last heartbeat 200000 ms ago exceeds 180000 ms, so this returns false.
		return (System.currentTimeMillis() - lastHeartbeatTime <= HANG_THRESHOLD_IN_MILLIS);
	}
	/**
	 * Problem :: Connections hang. May occur due to hung connections caused by network issues.  
	 * @throws Exception 
	 */
	private static void checkHealth() throws Exception{
		// Aborts only when the heartbeat has stalled and the previous health check was at most
		// 180000 ms ago. On the first run, lastHealthCheckTime is still 0, so the else branch only
		// records the time. After that the timer runs every minute, so the window normally holds,
		// and connections are aborted again on each run for as long as the heartbeat stays
		// stalled.
		if(!isHeartBeating() && System.currentTimeMillis() - lastHealthCheckTime <= HANG_THRESHOLD_IN_MILLIS ) {
			try{
				abortConnectionsToMainCluster();
			} finally {
				hbtConnManager.abortReservedConnection();
				lastHealthCheckTime = System.currentTimeMillis();
				LOGGER.log(Level.SEVERE, "Main DB Cluster Connections aborted");
			}
		} else{
			lastHealthCheckTime = System.currentTimeMillis();
			return;
		}
	}
	
	private static class HeartbeatConnectionManager {
		private volatile Connection reservedConn = null;
		private boolean shouldReserveConnection;
		private long currentDBServerId = 0;
		private long oldDBServerId = 0;
		
		private HeartbeatConnectionManager() throws Exception {
			// Decided once, from the database type at construction. MySQL pings instead use a new
			// connection with a 10000 ms network timeout each time.
			shouldReserveConnection = !getConnectionCreator().isMysql();
		}
		
		/**
		 * For postgresql, a single reserved connection is created and reused for every ping.
		 * For mysql, a directly obtained connection from respective connection pool is returned for every ping, in order to handle network failure properly.
		 * Hence for mysql, the connection creation is done with socket timeout. That will fail in case of any network failure, thus failing the heartbeat even without any ping failure.
		 * @return Connection to ping with
		 * @throws Exception
		 */
		private Connection getConnectionForPing() throws Exception {
			if (shouldReserveConnection) {
				if(reservedConn == null) {
					// Double-checked locking. reservedConn is volatile, so the second null check
					// sees a connection created by another thread.
					synchronized (HeartbeatConnectionManager.class) {
						if(reservedConn == null) {
							LOGGER.info("Going to reserve a connection for App. Server heartbeat update ...");
							reservedConn = getConnectionCreator().createConnection();
							LOGGER.info("Reserving connection complete.");
						}
					}
				}
			} else {
				// Remembers the previous DB server. If creating the connection throws, old and
				// current become equal, so no switch is reported.
				oldDBServerId = currentDBServerId;
				Connection conn = getConnectionCreator().createConnectionWithTimeout(AppServerMonitor.MYSQL_NETWORK_TIMEOUT);
				currentDBServerId = getConnectionCreator().fetchServerId(conn);
				return conn;
			}
			return reservedConn;
		}

		/**
		 * Closes the ping connection when no connection is reserved, and aborts the main cluster connections
		 * if heartbeat has stalled or the DB server has changed.
		 * @param conn Connection used for ping
		 */
		private void verifyAndAbortConnections(Connection conn) {
			if (shouldReserveConnection == false) {
				try {
					if (conn != null) {
						conn.close();
					}
				}
				catch(SQLException e) {
					LOGGER.log(Level.INFO, "Exception occurred while aborting connection for ping." , e);
				}
				// Aborts when the heartbeat is older than 180000 ms, or when the DB server id
				// changed between pings. oldDBServerId is 0 before the first ping, so the first
				// ping never counts as a switch.
				if((isHeartBeating() == false) || ((oldDBServerId != 0) && (currentDBServerId != oldDBServerId))) {
					try {
						AppServerMonitor.abortConnectionsToMainCluster();
					}
					catch(Exception e) {
						LOGGER.log(Level.SEVERE, "Exception while aborting main cluster connections", e);
					}
				}
			}
		}

		private void abortReservedConnection() throws SQLException {
			if(reservedConn != null) {
				// The abort runs on the shared two-thread executor. Clearing the field makes the
				// next ping reserve a fresh connection.
				reservedConn.abort(executors);
				reservedConn = null;
			}
		}
	}

	private static void abortConnectionsToMainCluster() throws Exception {
		// The main plugin is aborted unconditionally. The DBMASTERID plugins may be null and are
		// skipped then.
		DataSourcePlugIn plugin =  DataSourceHandler.getMainDataSourcePlugIn();
		plugin.abortAllConnections();
		plugin =  DataSourceHandler.getDataSourcePlugIn(DSParams.DBMASTERID);
		DataSourcePlugIn sqgenPlugin = DataSourceHandler.getSeqgenDataSourcePlugIn(DSParams.DBMASTERID);
		DataSourcePlugIn isuPlugin = DataSourceHandler.getIsuDataSourcePlugIn(DSParams.DBMASTERID);
		if(plugin!=null){
			plugin.abortAllConnections();
		}
		if(sqgenPlugin!=null){
			sqgenPlugin.abortAllConnections();
		}
		if(isuPlugin!=null){
			isuPlugin.abortAllConnections();
			LOGGER.log(Level.INFO,"Aborted ISU connections in main cluster");
		}
	}
	
	/*
	 * Returns a map of App. Server's ping time. Keys are the App. Servers in grid and the values are ping times.
	 * Ping times are calculated as (current_time - ping_time).
	 */
	private static TreeMap<AppServer, Long> getAppServerMap() throws Exception {
		String query = QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.AppServerTimeMap", mainSchema);

		DBUtil.RS rs = null;
		TreeMap<AppServer, Long> appServerMap = new TreeMap<AppServer, Long>();

		try {
			boolean monitorAllContexts = Configuration.getBoolean("sas.at.heartbeat.monitoring.special.app", "false");
			boolean monitorAllContextsInMainGroup = Configuration.getBoolean("sas.at.heartbeat.main.group.monitoring.special.app", "false");
			rs = DBUtil.executeQuery(query);

			while (rs.result.next()) {
				Long appservID = rs.result.getLong(1);
				int operationalStatus = rs.result.getInt(2);
				int replacementStatus = rs.result.getInt(3);
				Long timeSinceLastHeartbeat = rs.result.getLong(4);
				long lastUpdatedCounter = rs.result.getLong(5);
				String warName = rs.result.getString(6);
				int isMainAppGrid = rs.result.getInt(7);
				// Skip non-root contexts outside the main grid and the root context in the main grid, unless monitoring is enabled for them
				if ((warName != null && !warName.trim().isEmpty() && isMainAppGrid != 1 && !monitorAllContexts) ||
						(warName != null && warName.trim().isEmpty() && isMainAppGrid == 1 && !monitorAllContextsInMainGroup)){
					continue;
				}
				AppServer appServer = new AppServer(appservID, operationalStatus, replacementStatus, lastUpdatedCounter, warName, isMainAppGrid);
				appServerMap.put(appServer, timeSinceLastHeartbeat);
			}
		} catch(Exception excp) {
			LOGGER.log(Level.SEVERE, "Exception occurred in getAppServerMap:",excp);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return appServerMap;
	}
	
	/*
	 * The first root context App. Server with last ping within 1 min becomes the coordinator. 
	 * Returns true if local server is the coordinator.
	 */
	private static boolean isLocalServerCoordinator(TreeMap<AppServer, Long> appServerMap)  {
		boolean result = false;
		// Grid failure checking is done only on root context
		if (!isRootContext) {
			return result;
		}
		
		// Only the first entry that meets the rules is examined, because the loop breaks on it. If
		// that entry is another server, this server is not the coordinator, even if it would also
		// qualify. An exception also ends the search with false.
		for (Map.Entry<AppServer, Long> entry : appServerMap.entrySet()) {
			try {
				AppServer appServer = entry.getKey();
				long timeSinceLastHeartbeat = entry.getValue();
				Long id = appServer.id;	
				int isMainAppGrid = appServer.isMainAppGrid;
				int operationalStatus = appServer.operationalStatus;
					// To qualify, an entry needs an empty war name (root), must be in the master
					// grid or the main app grid, must have a heartbeat no older than 60000 ms, and
					// must have operational status 1. A null war name never qualifies.
					if("".equals(appServer.warName) &&
						(isMasterGrid || isMainAppGrid == 1) && timeSinceLastHeartbeat <= ONE_MINUTE_IN_MILLIS &&
						operationalStatus == 1 )  {
						LOGGER.info("Checking for coordinator ID and ID is: " + id);
						if((id.longValue() == appServerID)) {
							String sql=QueryProvider.get("com.adventnet.sas.server.AppServerMonitor.DisplayCoordinatorIP",id);
							String cip=DBUtil.getResult(sql, 1);
							// Audits only when the coordinator IP differs from the last one seen
							// by this server.
							if(! coordinatorIP.equals(cip)) {
								coordinatorIP=cip;
								APIFactory.getAuditLocal().log("Coordinator : " + GridService.USERNAME+ "@" + coordinatorIP, GridService.USERNAME+ "@"+ APIFactory.getGridRemote().getLocalServerAddress(), "Coordinator IP - " + context);						
							}
								LOGGER.info("Coordinator ID and local server ID " + appServerID + " match");
								result = true;
						}
						break;
					}
			} catch (Exception excp) {
				LOGGER.log(Level.INFO, "Exception thrown while checking App Server coordinator", excp);
				break;
			}
		}

		return result;
	}
	
	private static void checkAndHandleAppServerFailure() throws Exception {
		TreeMap<AppServer, Long> appServerMap = getAppServerMap();
		boolean retry = false;
		for (Map.Entry<AppServer, Long> entry : appServerMap.entrySet()) {
			retry = false;
			AppServer appServer = entry.getKey();
			long timeSinceLastHeartbeat = entry.getValue();
			int replacementStatus = appServer.replacementStatus;
			// Handles servers still marked status 1 whose last heartbeat is older than
			// failureDetectionTime (420000 ms by default). A true result stops the loop, so the
			// map is read again by the recursive call below.
			if(timeSinceLastHeartbeat > failureDetectionTime && replacementStatus == 1) {
				retry = handleFailure(appServer.id);
				if (retry) {
					break;
				}
			}
			// A server already marked status 2 that has sent a heartbeat within the detection time
			// is reported through updateAppServerStatus.
			if( timeSinceLastHeartbeat > 0 && (timeSinceLastHeartbeat < failureDetectionTime && replacementStatus == 2)) {
				APIFactory.getGridRemote().updateAppServerStatus(appServer.id);
			}
		}
		// The coordinator check is repeated with a fresh map before recursing. handleFailure set
		// the handled server to status 2, so the status-1 check no longer selects it.
		if (retry && isLocalServerCoordinator(getAppServerMap())) {
			checkAndHandleAppServerFailure();
		}
	}
	
	/*
	 * Handles failure of the given App. Server and updates its replacement status.
	 * Returns false if no failed App. Server detail is found.
	 */
	private static boolean handleFailure(Long id) throws Exception {
		// Dependent-service failover runs even when no failed detail is found. Status 2 is set
		// only when a detail exists.
		boolean isHandledFailure = true;
		LOGGER.info("Failed AppServer id is " + id);
		handleAppServerFailure(id);
		AppSvrDetail failedAppSvrDetail = APIFactory.getGridRemote().getFailedAppSvrDetail(id);
		handleDependentServiceFailover(id);
		if( failedAppSvrDetail != null) {
			ReplacementPreference.setReplacementStatus(id, Integer.valueOf(2));
		} else {
			isHandledFailure = false;
		}
		return isHandledFailure;
	}
	
	/*
	 * Lets the scheduler handle unavailable task engine clients
	 */
	private static void handleSchedulerUnavailablity() throws Exception {
		IServer server = ProxyFactory.getInstance().getIServer();
		server.handleSchedulerUnavailablity();
	}

	/*
	 * Find failover server for the dependent services running on this app server
	 * And initiate the failover for the dependent services
	 */
	private static void handleDependentServiceFailover(long failedAppServerId){
		AppServerFailoverNotifier.handleFailover(failedAppServerId);
	}
	
	public static void shutdownTimers() {
		try {
			if(heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer.purge();
			}
			if(healthCheckTimer != null) {
				healthCheckTimer.cancel();
				healthCheckTimer.purge();
			}
			if(coordinatorTimer != null) {
				coordinatorTimer.cancel();
				coordinatorTimer.purge();
			}
			if(scheduleResourceCheckTimer != null) {
				scheduleResourceCheckTimer.cancel();
				scheduleResourceCheckTimer.purge();
			}
			LOGGER.log(Level.INFO, "AppServerMonitor timers stopped successfully");
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while stopping timers ", e);
		}
	}

	private static void registerWAR(String contextName) throws Exception {
		Statement statement = null;
		Connection conn = null;
		
		try {
			// A local read, because the field is still 0 at this point in init. Errors are logged
			// and swallowed, so init continues unregistered.
			long appServerID = APIFactory.getGridRemote().getLocalServerID();
			String checkIfWarRegisteredQuery = QueryProvider.get("com.zoho.sas.container.SASContextListener.CheckIfWarRegistered", mainSchema, appServerID, contextName);
			if(!DBUtil.hasResult(checkIfWarRegisteredQuery)){
				LOGGER.log(Level.INFO, "Registering WAR: {1}, App Server ID: {0} ...", new Object[]{appServerID, contextName});
				String registerWarQuery = QueryProvider.get("com.zoho.sas.container.SASContextListener.RegisterWAR", mainSchema, appServerID, contextName);
				conn=getConnectionCreator().createConnection();
				statement = conn.createStatement();
				int status = statement.executeUpdate(registerWarQuery);
				LOGGER.log(Level.INFO, "WAR registered (status: {0})", status);
			}
			else {
				LOGGER.log(Level.INFO, "WAR registered already: {1}, App Server ID: {0}.", new Object[]{appServerID, contextName});
			}
		} catch(Exception e){
			LOGGER.log(Level.INFO,"Exception has been caught while registering war."+ e);
		} finally {
			if (statement != null) statement.close();
			if (conn != null) conn.close();
		}
	}

	/*
	 * Resets the cached grid details when grid details are propagated.
	 */
	public static class ResetGridDetailsListener implements Propagator.Task {
		@Override
		public void executeTask(List<Long> ids, List<String> values) throws Exception {
			APIFactory.getGridRemote().resetGridDetails();
			LOGGER.info("Finished resetting Grid Details");
		}
	}

	/*
	 * Returns the first operational App. Server of the main App grid with last ping within 90 seconds, or null if none.
	 */
	public static AppServer getCoordinatorDetails() {
		try {
			TreeMap<AppServer, Long> appServerMap = getAppServerMap();
			for (Map.Entry<AppServer, Long> entry : appServerMap.entrySet()) {
				AppServer appServer = entry.getKey();
				Long timeSinceLastHeartbeat = entry.getValue();
				// Unlike the election in isLocalServerCoordinator, this ignores the war name and
				// allows up to 90000 ms since the last heartbeat.
				if (timeSinceLastHeartbeat <= 90000L && appServer.operationalStatus == 1 && appServer.isMainAppGrid == 1) {
					return appServer;
				}
			}
			return null;
		} catch (Exception exc) {
			LOGGER.log(Level.INFO, "Excepton while getting coordinator server ip.", exc);
			return null;
		}
	}

	/*
	 * Returns true once init has scheduled the monitoring tasks.
	 */
	public static boolean isStarted() {
		return startupStatus;
	}
}
