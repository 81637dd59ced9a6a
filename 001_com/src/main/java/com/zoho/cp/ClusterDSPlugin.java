/*
 * Data source plug-in that builds one ConnectionPool from database properties and layered
 * configuration, then exposes it as a DataSource, a transaction manager and a set of pool
 * controls. initialize must run first. It either takes the pool owned by a NoCIPDataSource, or
 * builds one here from a reflectively loaded ConnectionFactory, wraps it in a TxDataSource that
 * may be instrumented, and registers it for idle connection removal. Most other methods delegate
 * to connPool, so they fail if called before initialize.
 */
package com.zoho.cp;

import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.sas.startup.MickeyliteCompatibilityChecker;
import com.zoho.conf.Configuration;
import com.zoho.cp.instrument.MIDataSource;
import com.zoho.cp.instrument.WrappedTxMgr;
import com.zoho.instrument.InstrumentInitializer;
import com.zoho.mickey.connection.handler.ConnectionHandlerManager;
import com.zoho.zcp.cb.CircuitBreakerConfig;

import jakarta.transaction.TransactionManager;

import java.time.Duration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

public class ClusterDSPlugin implements DataSourcePlugIn {
	private Properties dbProps;
	private DataSource dataSource;
	public ConnectionPool connPool;
	/**
	 * Read once when the class loads, so a later change to the setting is not seen by pools built
	 * afterwards.
	 */
	public static final Boolean ENABLE_TRACING = Configuration
			.getBoolean("com.zoho.sas.db.tracing", "false");
	/**
	 * Never locked by this class itself; getLock hands it out for callers to coordinate on.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Snapshot of pool statistics that only getMaxSize and getConnectionPoolMetrics replace; the
	 * connection count getters read the pool directly.
	 */
	private Metrics<ConnectionPool.ConnectionPoolStats> stats;

	public void initialize(Properties dbProps) throws Exception {
		this.dbProps = dbProps;
		// Writes into the caller's Properties object, so the sorter class name is also seen by
		// whoever holds dbProps and by getInitProperties.
		dbProps.put("exceptionsorterclassname", Configuration.getString(
				"db.exception.sorter.classname",
				"com.adventnet.sas.provisioning.db.DBExceptionSorter"));
		if (!Configuration.getBoolean("sas.useclusterip", "true")) {
			dataSource = new NoCIPDataSource(dbProps);
			connPool = ((NoCIPDataSource) dataSource).connPool;
		} else {
			// The configured class must have an accessible no-argument constructor and implement
			// ConnectionFactory, otherwise this throws.
			ConnectionFactory creator = (ConnectionFactory) Class
					.forName(Configuration.getString("custom.connectioncreator",
							"com.zoho.cp.ConnectionCreator")).newInstance();

			creator.initialize(this.dbProps);
			connPool = createConnectionPool(this.dbProps, creator);
			if (InstrumentInitializer.instrumentEnabled) {
				Properties miProps = new Properties();
				miProps.put("mi.ip", dbProps.get("host"));
				miProps.put("mi.payload.classname",
						"com.zoho.instrument.CPPayLoadImpl");
				miProps.put("mi.sqlcomments.enable", "true");
				this.dataSource = new MIDataSource(new TxDataSource(connPool),
						miProps);
			} else {
				this.dataSource = new TxDataSource(connPool);
			}
			// Idle removal is registered here only for a pool built in this branch.
			IdleConnectionRemover.register(dataSource, connPool);

		}
		// Applies to whichever pool either branch produced.
		if (Configuration.getBoolean("com.zoho.cp.mysqlconnections.flush",
				"false")) {
			connPool.setFlushStaleConnections(true);
		}
	}

	@Override
	public DataSource getDataSource() throws Exception {
		return dataSource;
	}

	public TransactionManager getTxManager() throws Exception {
		TransactionManager txm = null;
		if (InstrumentInitializer.instrumentEnabled) {
			txm = WrappedTxMgr.getInstance();
		} else {
			txm = TxMgr.getInstance();
		}
		return txm;
	}

	public String getDataSourcePlugInImplClass() throws Exception {
		return ClusterDSPlugin.class.getName();
	}

	private CircuitBreakerConfig fetchCircuitBreakerConfig(
			boolean isMainDBPool) {
		// Returning null leaves the pool without a circuit breaker; the main pool needs this flag
		// on top of the global one the caller checks.
		if (isMainDBPool && !Configuration
				.getBoolean("com.zoho.cp.mainpool.cb.enable", false)) {
			return null;
		}
		int failureRateThreshold = Configuration
				.getInteger("com.zoho.cp.cb.failureRateThreshold", 50);

		int failureRateMinCalls = Configuration
				.getInteger("com.zoho.cp.cb.failureRateMinCalls", 10);

		long failureRateSlidingWindowSeconds = Configuration.getLong(
				"com.zoho.cp.cb.failureRateSlidingWindowSeconds", 10L);

		long delaySeconds = Configuration.getLong("com.zoho.cp.cb.delaySeconds",
				10);

		int successThreshold = Configuration
				.getInteger("com.zoho.cp.cb.successThreshold", 5);

		CircuitBreakerConfig circuitBreakerConfig = new CircuitBreakerConfig();
		circuitBreakerConfig
				.withFailureRateThreshold(failureRateThreshold,
						failureRateMinCalls,
						Duration.ofSeconds(
								failureRateSlidingWindowSeconds))
				.withDelay(Duration.ofSeconds(delaySeconds))
				.withSuccessThreshold(successThreshold);

		return circuitBreakerConfig;
	}

	protected ConnectionPool createConnectionPool(Properties dbProps,
			ConnectionFactory creator) throws Exception
	{
		// The appgroup setting wins over the properties' maxsize, which falls back to 20; a
		// non-numeric value throws NumberFormatException.
		int maxSizeFromProperty = Integer
				.parseInt(Configuration
						.getString("appgroup.db.maxsize",
								dbProps.getProperty("maxsize", "20"))
						.trim());
		// Floor of 15: a configured 8 becomes 15, while 40 stays 40.
		int maxSize = maxSizeFromProperty > 15 ? maxSizeFromProperty : 15;

		// Precedence is reversed from maxSize here: the properties value wins, and configuration
		// only supplies the default.
		Integer blockingTimeout = Integer
				.parseInt(dbProps.getProperty("blockingtimeout", Configuration
						.getString("com.zoho.cp.blockingtimeout", "10")).trim());
		Integer idleTimeout = Integer
				.parseInt(dbProps.getProperty("idletimeout", Configuration
						.getString("com.zoho.cp.idletimeout", "600")).trim());
		// Held to at least 10, so 5 becomes 10 and the default 600 is kept.
		idleTimeout = (idleTimeout >= 10) ? idleTimeout : 10;

		int connMaxAgeLimit = Integer
				.parseInt(dbProps.getProperty("connMaxAgeLimit", Configuration
						.getString("com.zoho.cp.connMaxAgeLimit", "0")));

		int maxCachedConnPercentage = Integer.parseInt(dbProps.getProperty(
				"maxCachedConnsSize",
				Configuration.getString(
						"com.zoho.cp.maxCachedConnPercentage", "-1")));
		// The presence of dbflag, whatever its value, marks this as the main database pool.
		boolean isMainDBPool = dbProps.getProperty("dbflag") != null;

		CircuitBreakerConfig circuitBreakerConfig = null;

		// A breaker needs the global flag and, for the main pool, also the main-pool flag; if any
		// required flag is off, the config stays null.
		if (Configuration.getBoolean("com.zoho.cp.enableCircuitBreaker", false))
		{
			circuitBreakerConfig = fetchCircuitBreakerConfig(isMainDBPool);
		}

		boolean enableMaxWaitThread = Configuration
				.getBoolean("com.zoho.cp.enableMaxWaitThread", false);

		// -1 is passed when the limit is disabled; when it is enabled, the default count is the
		// computed maxSize, for example 20 with default settings.
		int maxWaitThread = -1;

		if (enableMaxWaitThread)
		{
			maxWaitThread = Configuration
					.getInteger("com.zoho.cp.cb.maxWaitThreadCount", maxSize);
		}

		ConnectionHandlerManager manager = null;
		// Without a compatible runtime, the pool is built with a null connection handler.
		if (MickeyliteCompatibilityChecker.isConHndlrMngrCompatible())
		{
			manager = new ConnectionHandlerManager();
		}
		ConnectionPoolConfig connPoolConfig = ConnectionPoolConfig.newBuilder()
				.maxSize(maxSize)
				.connectionFactory(creator)
				.blockingTimeout(blockingTimeout).idleTimeout(idleTimeout)
				.enableTracing(ENABLE_TRACING)
				.traceInfoMetaDataClassName(TraceInfoMetaDataImpl.class.getName())
				.connectionHandler(manager)
				.connMaxAgeLimit(connMaxAgeLimit)
				.maxCachedConnPercentage(maxCachedConnPercentage)
				.circuitBreakerConfig(circuitBreakerConfig)
				.mainDBPool(isMainDBPool)
				.maxWaitThread(maxWaitThread).build();

		ConnectionPool connPool = new ConnectionPool(
				connPoolConfig);
		return connPool;
	}

	public TreeSet<TraceInfo> getSortedTraces()
	{
		return connPool.getSortedTraces();
	}

	@Override
	public void flush() throws Exception
	{
		connPool.flush();
	}

	@Override
	public long getAvailableConnectionCount() throws Exception
	{
		// Reads a fresh snapshot from the pool rather than the one held in stats.
		return connPool.getStats().get(ConnectionPool.ConnectionPoolStats.free_connections);
	}

	@Override
	public int getInUseConnectionCount() throws Exception
	{
		return connPool.getStats().get(ConnectionPool.ConnectionPoolStats.used_connections);
	}

	@Override
	public Properties getInitProperties() throws Exception
	{
		return dbProps;
	}

	@Override
	public int getMaxSize() throws Exception
	{
		// Refreshes the stats snapshot.
		stats = connPool.getStats();
		return stats.get(ConnectionPool.ConnectionPoolStats.max_connections);
	}

	@Override
	public void setMaxSize(int maxConnections) throws Exception
	{
		connPool.setMaxConnections(maxConnections);
	}

	public void setMaxCachedConnsSize(int maxCachedConnsInPercent)
			throws Exception
	{
		connPool.setMaxCachedConnections(maxCachedConnsInPercent);
	}

	/**
	 * Returns nothing; it only refreshes the stats field, as getMaxSize also does.
	 */
	public void getConnectionPoolMetrics()
	{
		stats = connPool.getStats();
	}

	public void setAdditionalDBURLProp(String additionalDBURLProp)
			throws Exception
	{
		connPool.appendAdditionalPropsInConnUrl(additionalDBURLProp);
	}

	public void setSecondaryDS(String secondaryDSDetails)
			throws Exception
	{
		connPool.setSecondaryDS(secondaryDSDetails);
	}

	/**
	 * Always throws, because the pool has no minimum size; getMinSize reports it as 0.
	 */
	public void setMinSize(int minSize) throws Exception
	{
		throw new Exception("setMinSize not supported");
	}

	@Override
	public int getMinSize() throws Exception
	{
		return 0;
	}

	@Override
	public void abortAllConnections()
	{
		connPool.abortAllConnections();
	}

	/**
	 * Passes the flag through to the pool; the no-argument form leaves the choice to
	 * ConnectionPool.
	 */
	public void abortAllConnections(boolean forceAbort)
	{
		connPool.abortAllConnections(forceAbort);
	}

	public ReentrantLock getLock()
	{
		return lock;
	}
}
