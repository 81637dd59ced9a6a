/*
 * Serves JDBC connections through two routes chosen by the static SAS_SERVICE_STARTED flag. Before
 * the flag is set, connections come from the main data source and are switched to a schema. That
 * schema is the preprocessor thread-local one, or else the startup schema. Once the flag is set,
 * connections come from DataSourceHandler, whose thread-local is cleared after every attempt.
 * getConnection adds one retry that turns read-only persistence off when an alternate connection
 * is wanted. A failure reporting no available managed connections triggers a starvation check that
 * may take a thread dump, halt the JVM or abort the pool.
 */
package com.adventnet.sas.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.sas.audit.ConnectionAuditHandler;
import com.adventnet.sas.cache.ROPersistenceThreadLocal;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.zoho.conf.Configuration;
import com.zoho.cp.ClusterDSPlugin;
import com.zoho.cp.DBConnectionTracer;
import com.zoho.sas.container.ThreadInformation;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class SASDataSource implements DataSource {

	private static final Logger LOGGER = Logger.getLogger(SASDataSource.class.getName());
	/**
	 * Selects the connection route in getConn, getUserDBType and checkConStarvation; while false,
	 * only the main data source is used and the starvation check does nothing.
	 */
	public static boolean SAS_SERVICE_STARTED = false;

	/**
	 * Static and shared by every instance although set through instance setters, so the value set
	 * most recently is the one all connection calls use.
	 */
	static DataSource mainDS;
	static DataSourcePlugIn dsPlugIn;
	/**
	 * Overwritten by each constructor call; used by getConn only when the preprocessor
	 * thread-local holds no usable schema.
	 */
	static String schemaName = null;

	/**
	 * Default Constructor
	 *
	 * @throws Exception
	 */
	public SASDataSource() throws Exception {
		LOGGER.log(Level.INFO, "Main dataSource getting created");
		// The configured startup schema takes precedence; the schemaname property is the fallback,
		// so SASInitializer.initialize must already have stored its properties.
		schemaName = Configuration.getString("com.adventnet.sas.StartUpSchemaName");
		if (schemaName == null) {
			schemaName = SASInitializer.getProp(SASInitializer.SCHEMANAME);
		}

	}

	public void setMainDataSourcePlugIn(DataSourcePlugIn dsPlugIn) throws Exception {
		this.dsPlugIn = dsPlugIn;
	}

	public void setMainDataSource(DataSource mainDS) throws Exception {
		this.mainDS = mainDS;
	}

	/**
	 * Registers the statically held plug-in and data source under dbMasterId, with the dbname
	 * property as admin schema; both setters must have run first.
	 */
	public static void addMainDataSourceToCache(Long dbMasterId) {
		String adminSchema = SASInitializer.getProp(SASInitializer.DBNAME);
		DataSourceHandler.setDataSourceForMainDBServer(dbMasterId, adminSchema, dsPlugIn, mainDS);
	}

	public static String getUserDBType() throws Exception {
		// Before service start, or on a main-DB thread, the type is read from the URL prefix;
		// otherwise DataSourceHandler decides.
		if (!SAS_SERVICE_STARTED || SASThreadLocal.isMainDBThread()) {
			// Without a plug-in the db.url configuration is used; the plug-in's url property is
			// trimmed so leading spaces do not defeat the prefix checks.
			String url = (dsPlugIn == null) ? Configuration.getString("db.url") : dsPlugIn.getInitProperties().getProperty(SASInitializer.CONNECTIONURL).trim();
			if (url.startsWith("jdbc:mysql:")) {
				return "MYSQL";
			} else if (url.startsWith("jdbc:postgresql:")) {
				return "POSTGRES";
			}
			throw new Exception("!!Invalid URL property!!");
		}
		return DataSourceHandler.getDBType();
	}

	@Override
	public Connection getConnection() throws SQLException {
		try {
			return getConn();
		} catch (SQLException ex) {
			// Only when the read-only thread-local asks for an alternate connection is a second
			// attempt made; otherwise the original SQLException propagates unchanged.
			if (ROPersistenceThreadLocal.shouldGetAlternateConnection()) {
				LOGGER.log(Level.WARNING, "Error occured while getting slave connection. Going to try and get master connection instead. Nb - ROPersistenceThreadlocal will be unset during this and will be set again later");
				try {
					// With read-only persistence switched off, the second getConn asks for a
					// master connection instead of a slave one.
					ROPersistenceThreadLocal.setRequestAsReadOnlyPersistence(false);
					return getConn();
				}
				finally {
					// Runs whether or not the retry succeeds, restoring read-only mode and
					// clearing the fatal flag so later calls on this thread behave as before.
					ROPersistenceThreadLocal.setRequestAsReadOnlyPersistence(true);
					LOGGER.log(Level.INFO, "ROPersistenceThreadlocal set to true again");
					ROPersistenceThreadLocal.setFatalException(false);
				}
			}
			throw ex;
		}
	}

	public Connection getConn() throws SQLException {
		Connection conn = null;
		try {
			if (!SAS_SERVICE_STARTED) {
				LOGGER.log(Level.FINEST, "Get connection to return main connection " + schemaName);
				conn = mainDS.getConnection();
				// A blank value such as "  " counts as unset and falls back to the startup schema.
				String scName = SASPreProcessor.SASPreProcessorThreadLocal.get();
				if (scName != null && !scName.trim().equals("")) {
					useDatabase(conn, scName);
				} else {
					useDatabase(conn, schemaName);
				}
			} else {
				LOGGER.log(Level.FINEST, "Get connection to be returned from else part i.e SASService has started ");
				conn = DataSourceHandler.getConnection();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "", ex);
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException closeEx) {
					LOGGER.log(Level.INFO, "", closeEx);
				}
			}
			checkConStarvation(ex);
			throw new SQLException(ex.toString());
		} finally {
			// Cleared after success and failure alike, so routing state set for this request does
			// not carry over to the next one on the same thread.
			if (SAS_SERVICE_STARTED) {
				DataSourceHandler.clearDsThreadLocal();
			}
		}
		return conn;
	}

	/**
	 * Acts only after service start and only for messages containing the exhausted-pool text;
	 * every exception inside is logged and swallowed so the caller's SQLException is still thrown.
	 */
	private static void checkConStarvation(Exception excp) {
		if (!SAS_SERVICE_STARTED) {
			return;
		}
		try {
			String msg = excp.toString();
			if (msg.indexOf("No ManagedConnections available") != -1) {
				DataSourcePlugIn plugin = DataSourceHandler.getDSPluginForCurrentDataSource();
				if (plugin != null) {
					Properties props = plugin.getInitProperties();
					String clusterIP = props.getProperty(SASInitializer.HOST) + (props.getProperty(SASInitializer.DBFLAG, ""));
					
					// A connection trace is gathered only when the plug-in is a ClusterDSPlugin;
					// other plug-ins get just the warning property.
					final String trace = (plugin instanceof ClusterDSPlugin) ? DBConnectionTracer.getTraceMessage((ClusterDSPlugin)plugin) : null;
					props.setProperty("warning","Traces were taken after discovering connection starvation. Some traces may be missing due to connection(s) "
							+ "possibly getting closed in the meantime.");
					if (trace != null) {
						props.setProperty("trace",  trace);
					}
					// A thread dump is taken only when the audit handler reports that it sent
					// mail.
					boolean isMailSent = ConnectionAuditHandler.handleNoManagedConnection(plugin);
					if(isMailSent) {
						ThreadInformation.takeThreadDump();
					}
					
					// Restart mode is off unless configured; when on, the JVM halts with status
					// 102 only if mail was sent, after sleeping the configured time (31000 ms by
					// default). Halt skips shutdown hooks.
					if (Configuration.getBoolean("com.zoho.cp.nomanagedconnections.restart", "false")) {
						LOGGER.info("Restarting server due to No Managed Connections error for cluster IP " + props.getProperty(SASInitializer.HOST));
						if(isMailSent) {
							Thread.sleep(Configuration.getInteger("com.zoho.sas.nomanagedconnections.dump.sleep", 31000));
							Runtime.getRuntime().halt(102);
						}
					}
					else if (Configuration.getBoolean("com.adventnet.sas.nomanagedconnections.flushconnections", "true")) {
						flushConnections(plugin);
						LOGGER.info("No Managed Connections error for " + props.getProperty(SASInitializer.HOST) + " - not restarting");
					}
				} else {
					LOGGER.info("Unable to find DSPlugin for the current " + "datasource.so can't check connection starvation");
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "", e);
		}
	}

	private static void flushConnections(DataSourcePlugIn dsPlugin) throws Exception {
		((ClusterDSPlugin) dsPlugin).abortAllConnections(true);
		LOGGER.info("Connection pool is aborted because of no managed connections");
	}

	/**
	 * Switches the connection to the schema via the current DB adapter; the utf8mb4 charset is set
	 * only on threads not marked Postgres and only when db.useUtf8mb4 is true.
	 */
	static void useDatabase(Connection conn, String schemaName) throws Exception {
		RelationalAPI.getInstance().getDBAdapter().connectTo(conn, schemaName);
		if (!SASThreadLocal.isPostgresDBThread()) {
			Boolean useUtf8mb4 = Configuration.getBoolean("db.useUtf8mb4", "false");
			if (useUtf8mb4) {
				RelationalAPI.getInstance().execute(conn, "SET NAMES 'utf8mb4'");
			}
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return null;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return -1;
	}

	@Override
	public boolean isWrapperFor(Class iface) {
		return false;
	}

	@Override
	public Class unwrap(Class iface) {
		return null;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}
}
