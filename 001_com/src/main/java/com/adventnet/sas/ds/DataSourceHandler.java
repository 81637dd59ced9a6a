/*
 * Builds, caches and hands out JDBC connection pools (data sources and their plug-ins) for each DB
 * cluster, chosen per request from the SAS thread-local context. getConnection picks a slave,
 * secondary slave, root-permission (ISU), master or sequence-generator pool, creates it on first
 * use from cluster details, and then switches the connection to the right schema. All pools live
 * in static concurrent maps keyed by the master id (a Long) or by text keys formed by appending
 * "Main" or "SeqGen" to it. dsVSDsPlugin links each DataSource back to its plug-in. Propagation
 * tasks registered at class load run on a shared executor to abort, flush, resize or reconfigure
 * those cached pools. Slave use is gated by a health check that is either queried each time
 * through a CGCache or read from a TTL cache held in masterIdVSUnhealthySlaveIP.
 */
package com.adventnet.sas.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.cache.ROPersistenceThreadLocal;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.server.AppServerMonitor;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.sqgen.ExtendedSequenceGenerator;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.cache.cg.CGCache;
import com.zoho.conf.Configuration;
import com.zoho.cp.ClusterDSPlugin;
import com.zoho.cp.DBConnConfigListener;
import com.zoho.cp.IdleConnectionRemover;
import com.zoho.cp.NoCIPDataSource;
import com.zoho.cp.SecondaryDataSource;
import com.zoho.instrument.sql.SlaveConnectionCall;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.util.GridUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class DataSourceHandler {
	
	/**
	 * Master pools keyed by Long master id for ordinary threads, by id + "Main" for the main DB,
	 * and by id + "SeqGen" for the sequence-generator pool; the same key scheme is used by
	 * masterIdVSDataSourcePlugIn and masterIdVSAdminDB.
	 */
	private static Map masterIdVSDataSource = new ConcurrentHashMap();
	private static Map slaveIdVSDataSource = new ConcurrentHashMap();
	private static Map secslaveIdVSDataSource = new ConcurrentHashMap();
	/**
	 * Admin schema name per master key; getConnection uses it when the thread carries neither a
	 * schema nor a customer id.
	 */
	private static Map masterIdVSAdminDB = new ConcurrentHashMap();
	private static Map masterIdVSDataSourcePlugIn = new ConcurrentHashMap();
	private static Map slaveIdVSDataSourcePlugIn = new ConcurrentHashMap();
	private static Map secslaveIdVSDataSourcePlugIn = new ConcurrentHashMap();
	/**
	 * Per master id, whether a secondary slave was found when the slave pool was built;
	 * getConnection only load-balances when this is true, and abortSlaveConnections resets it to
	 * false.
	 */
	private static Map masterIdVSisSecondaryExist = new ConcurrentHashMap();
	/**
	 * Root-permission plug-ins are cached here as plug-ins only, not as DataSources;
	 * getDataSourceWithRootPermission asks the plug-in for its DataSource on each cache hit.
	 */
	private static Map masterIdVSIsuDataSourcePlugIn = new ConcurrentHashMap();
	private static Map masterIdVSDBType = new ConcurrentHashMap();
	/**
	 * Reverse index from each created DataSource to its plug-in, filled by every create path so
	 * getDSPluginForCurrentDataSource can find the plug-in for the pool the current thread last
	 * used.
	 */
	private static Map dsVSDsPlugin = new ConcurrentHashMap();
	private static final Logger LOGGER = Logger.getLogger(DataSourceHandler.class.getName());
	private static final String FETCH_APP_SERVER_GROUP_NAME = "com.adventnet.sas.startup.SASStartup.getCategory";

	// Added to find slave health 
	private static Map<Long,String> masterIdVSUnhealthySlaveIP = new ConcurrentHashMap<>();
	/**
	 * Taken with tryLock so that only one thread refreshes the health cache while the others go on
	 * with stale data instead of blocking.
	 */
	private static ReentrantLock slaveHealthCheckRefreshLock = new ReentrantLock();
    private static final Long MASTERID_VS_UNHEALTHY_SALVEIP_TIMESTAMP_KEY = -1L;

	/**
	 * Set in getConnection to the pool the connection was taken from; it stays set until
	 * clearDsThreadLocal removes it.
	 */
	private static ThreadLocal<DataSource> dsThreadLocal = new ThreadLocal<>();

	/**
	 * Runs once at class load: it registers config listeners and propagation handlers, creates the
	 * shared executor, reads the read-only user name and preloads the DB type map. Any failure is
	 * rethrown as RuntimeException, so class initialisation fails and the class cannot be used.
	 */
	static 
	{
		try
		{
			Configuration.registerKey("appgroup.db.maxsize", new DBConnConfigListener());
			Configuration.registerKey("com.zoho.cp.maxConnectionsToCache", new DBConnConfigListener());
			Propagator.register(Propagator.PropagationType.DB_MAXCONNECTIONS_PROPAGATION, new UpdateMaxDBConnections());
			Propagator.register(Propagator.PropagationType.ABORT_ALLCONNECTIONS_PROPAGATION, new AbortConnections());
			Propagator.register(Propagator.PropagationType.TOPOLOGY_CHANGE_PROPAGATION, new NoCIPDataSource.TopologyChangeNotifier());
			Propagator.register(Propagator.PropagationType.ABORT_SLAVE_DATASOURCE, new AbortSlaveConnections());
			Propagator.register(Propagator.PropagationType.DB_URL_PROPAGATION, new updateDBURL());
			Propagator.register(Propagator.PropagationType.FLUSH_IDLE_CONNECTIONS_PROPAGATION, new flushIdleConnectionsOnHighUser());
			Propagator.register(Propagator.PropagationType.SECONDARY_DATA_SOURCE_PROPAGATION, new updateSecondaryDS());
			// CallerRunsPolicy makes the submitting thread run a task itself when the pool rejects
			// it, so propagated work is not dropped when the queue is full.
			TaskExecutor.newExecutor("propagatedTaskExecutor", 1, 50, new ThreadPoolExecutor.CallerRunsPolicy());
			executor=TaskExecutor.getExecutor("propagatedTaskExecutor");
			initROAuth();
			fillDBTypeMap();
		}
		catch(Exception exc) 
		{
			LOGGER.log(Level.INFO ,"Exception in DataSourcehandler init" ,exc);
			throw new RuntimeException(exc) ;
		}		
	}

	/**
	 * Returns the live plug-in maps, not copies, so a caller that keeps the result sees pools
	 * added or removed later.
	 */
	public static Map<String, Map> getPluginsForTracing() {
		Map<String, Map> plugins = new HashMap();
		plugins.put("Master", masterIdVSDataSourcePlugIn);
		plugins.put("Slave", slaveIdVSDataSourcePlugIn);
		plugins.put("Secondary Slave", secslaveIdVSDataSourcePlugIn);
		plugins.put("Master - ISU", masterIdVSIsuDataSourcePlugIn);
		return plugins;
	}
	private static String ro_user ;
	private static TaskExecutor executor;
	/**
	 * Stores the read-only DB user name that getDataSourceDetails(DataObject, boolean) uses for
	 * slaves and read-only mode; only the name is read here, and the password is decrypted when
	 * the details are built.
	 */
	private static void initROAuth() throws Exception
	{
		ro_user = com.adventnet.sas.provisioning.Configuration.get("mysql-readonly-username");
		LOGGER.info("RO auth. initialized");
	}
	
	/**
	 * Read once at class load; when true, useDatabase issues SET NAMES 'utf8mb4' on every
	 * non-Postgres connection it hands out.
	 */
	public static boolean useUtf8mb4 = com.zoho.conf.Configuration.getBoolean("db.useUtf8mb4","false");


	/**
	 * Chooses a pool in priority order and returns a connection already switched to the target
	 * schema. Read-only requests go to a healthy slave. An ISU thread then overrides that choice
	 * with the root-permission pool. If nothing was picked, or the slave lookup found no slave,
	 * the master pool is used and created if needed. The caller owns the returned connection and
	 * must close it.
	 */
	public static  java.sql.Connection getConnection() throws Exception 
	{       
		LOGGER.entering("DataSourceHandler" , "getConnection");
		Map map = (Map) SASThreadLocal.getThreadLocal();
		LOGGER.log( Level.FINER , "getConnection called with {0} " , map );  
		Long customer_id = SASThreadLocal.getCustomerId();
		Long dbMasterId =  SASThreadLocal.getDBMasterId();  
		String schemaName = SASThreadLocal.getSchemaName();
		Connection conn = null;
		DataSource ds = null;
		LOGGER.log(Level.FINE,"Get Connection >>>>>>>>> " + ROPersistenceThreadLocal.isPersistenceRequestReadOnly());
		// isSlaveQueryAllowed runs only for read-only requests; when it reports an unhealthy
		// slave, ds stays null and the request falls through to the master pool.
		if(ROPersistenceThreadLocal.isPersistenceRequestReadOnly() && isSlaveQueryAllowed(dbMasterId))
		{
			LOGGER.fine("Read only Request");
			if(masterIdVSisSecondaryExist.containsKey(dbMasterId) && (Boolean)masterIdVSisSecondaryExist.get(dbMasterId) && com.zoho.conf.Configuration.getBoolean("db.slave.loadbalance","false"))
			{
				// Load-balances between slave and secondary slave by the parity of the current
				// millisecond: an even value picks the slave and an odd one the secondary slave.
				// It is only taken when a secondary slave was recorded and db.slave.loadbalance is
				// true.
				long ctime = System.currentTimeMillis()%2;
				if(ctime == 0)
				{
					LOGGER.fine("Connection taken from slave");  
					ds = getSlaveDataSource(dbMasterId);
				}
				else
				{
					LOGGER.fine("Connection taken from sec slave");  
					ds = getSecondarySlaveDataSource(dbMasterId);
				}
			}
			else
			{
				LOGGER.fine("Connection taken from slave");  
				ds = getSlaveDataSource(dbMasterId);
			}
		}		
		// Checked after the read-only branch, so an ISU thread always gets the root-permission
		// pool even for a read-only request.
		if(SASThreadLocal.isISUThread())
		{		
			ds = getDataSourceWithRootPermission(dbMasterId);
		}
		if(ds == null)
		{
			ds = getDataSource( dbMasterId, true);		
		}
		// With neither a schema nor a customer id on the thread, the connection is pointed at the
		// cluster's admin schema; a customer id with no schema leaves schemaName null for
		// useDatabase.
		if( schemaName == null && customer_id == null)
		{
			schemaName = getAdminDB( dbMasterId );
			LOGGER.log( Level.FINER  , "SchemaName was null so connection to the admin db {0} will be returned "  , new Object[]{ schemaName });   
		}
		try
		{
			
			try
			{
				   // The thread-local is set before the pool is asked for a connection, so it
				   // names the attempted pool even when getConnection fails.
				   dsThreadLocal.set(ds);
				   conn = ds.getConnection();
			 }
			 catch(Exception e)
			 {
	 	        Boolean seqgenThreadLocal = ExtendedSequenceGenerator.getSQGenThreadLocal();
	 	        String msg = e.toString();
	 	        // Falls back to the sequence-generator pool only when the pool is exhausted
	 	        // (message contains "No ManagedConnections available") and the sequence-generator
	 	        // thread flag is Boolean true; any other failure, or a null or false flag, is
	 	        // rethrown unchanged.
	 	        if(msg.indexOf("No ManagedConnections available") == -1 || seqgenThreadLocal == null || seqgenThreadLocal== false)
	 	        {
	 	            throw e;
	 	        }
	            ds = getSeqGenDataSource(dbMasterId);
	            dsThreadLocal.set(ds);
			    LOGGER.fine("Connection taken from SequenceGeneration pool");  
				conn = ds.getConnection();
	 	     }			
			
		}
	    catch (Throwable e)
	    {
			throw e;
		} 
		try
		{
			// If switching the schema fails, the connection is closed before the error is
			// rethrown, so it goes back to the pool instead of leaking.
			useDatabase(conn, schemaName);
		}
		catch( Exception ex)
		{
               conn.close();
			   throw ex;
		}       
		LOGGER.exiting( "DataSourceHandler" , "getConnection" , new Object[] { conn }  );  
		
		return conn;
	}

	/**
	 * Makes sure the master pool exists, then reports the "host" init property of its plug-in. The
	 * main-DB key is used only when the thread is on the main DB and the id is the main master id.
	 * It throws when no plug-in is registered under that key.
	 */
	public static String getClusterIPString( Long dbMasterId ) throws Exception 
	{
		String clusterVirtualIP = null;
		getDataSource( dbMasterId, true);		
		
		DataSourcePlugIn dsp;
		dsp = (DataSourcePlugIn) masterIdVSDataSourcePlugIn
				.get(SASThreadLocal.isMainDBThread() && dbMasterId.equals(DSParams.DBMASTERID) ? dbMasterId + "Main" : dbMasterId);
		if(dsp != null) {
			Properties dspProps = dsp.getInitProperties();
			clusterVirtualIP = dspProps.getProperty("host");
			return clusterVirtualIP;
		}
		throw new Exception("Check whether the data source for dbmasterid : " + dbMasterId + ", userID: " + SASThreadLocal.getUserId() + " is properly initialized or not." );
	}

	private static String getAdminDB( Long dbMasterId ) throws Exception
	{
		if(SASThreadLocal.isMainDBThread()) {
			return (String) masterIdVSAdminDB.get(dbMasterId + "Main");
		}
		return (String) masterIdVSAdminDB.get(dbMasterId);    	
	}		

	/**
	 * Double-checked lookup: a miss reloads the whole type map from the main DB while holding the
	 * map's lock, and a master id still absent after the reload is reported as an exception.
	 */
	static String getDBTypeFromDBMasterId(Long dbMasterId) throws Exception
	{
		String dbtype = (String) masterIdVSDBType.get(dbMasterId);
		if(dbtype == null)
		{
			synchronized (masterIdVSDBType) {
				dbtype = (String) masterIdVSDBType.get(dbMasterId);
				if(dbtype == null)
				{
					fillDBTypeMap();
					dbtype = (String) masterIdVSDBType.get(dbMasterId);
					if(dbtype == null)
					{
						throw new Exception("!! DBMaster with Id :  " + dbMasterId + " doesn't exist !!");
					}				
				}
			}
		}
		return dbtype;
	}

	public static String getDBType() throws Exception 
	{ 				
		Long dbMasterId = null;
		dbMasterId =  SASThreadLocal.getDBMasterId();
		return getDBTypeFromDBMasterId(dbMasterId);        	
	}	
	
	/**
	 * Switches the thread to the main database for the query and restores the previous context in
	 * finally. The query's string keys are turned into Long ids; entries are only added or
	 * overwritten, never removed.
	 */
	static void fillDBTypeMap() throws Exception
	{
		Object obj = SASThreadLocal.setToMainDatabase();
		Map dbMidVsType = null;
        try 
        {
			dbMidVsType = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.getAllDBMasterType"));			
			Iterator it = dbMidVsType.keySet().iterator();
			String dbMasterId = null;
			while (it.hasNext()) 
			{
				dbMasterId = it.next().toString();
				masterIdVSDBType.put( new Long(dbMasterId) , (String) dbMidVsType.get(dbMasterId));
			}		
		}
        finally{
        	SASThreadLocal.setThreadLocal(obj);
        }
		LOGGER.log(Level.INFO ,"DBTYPE Map  loaded with:  --- "+masterIdVSDBType.toString());
	}
	/**
	 * On a Postgres thread the schema switch is always issued. Otherwise the current database name
	 * is read first and connectTo is called only when it is null or differs, which saves a round
	 * trip for a connection that is already in the right schema.
	 */
	private static void useDatabase(Connection conn ,String schemaName) throws Exception{
		if(SASThreadLocal.isPostgresDBThread())
		{
			RelationalAPI.getInstance().getDBAdapter().connectTo(conn, schemaName);
		}
		else{
			 String dbname = RelationalAPI.getInstance().getDBAdapter().getDBName(conn);
	         if (dbname == null || !dbname.equals(schemaName)) 
	         {
	               RelationalAPI.getInstance().getDBAdapter().connectTo(conn, schemaName);
	         }
			 if(useUtf8mb4){
				 RelationalAPI.getInstance().execute(conn, "SET NAMES 'utf8mb4'");
			 }
		}
	}
    public static void clearDsThreadLocal(){
		dsThreadLocal.remove();
	}
	
	/**
	 * Returns null when the thread has not taken a connection through getConnection or the
	 * thread-local was cleared; otherwise returns the plug-in registered for that exact DataSource
	 * instance.
	 */
	public static DataSourcePlugIn getDSPluginForCurrentDataSource() {
		DataSource ds = dsThreadLocal.get();
		if(ds != null) {
			return (DataSourcePlugIn) dsVSDsPlugin.get(ds);
		}
		return null;
	}

	/**
	 * On a main-DB thread this always returns the main plug-in, whatever master id the thread
	 * carries; otherwise it is a plain lookup that returns null if the pool was never created.
	 */
	public static DataSourcePlugIn getDataSourcePlugIn() throws Exception
	{
		boolean isMainDBThread = SASThreadLocal.isMainDBThread();
		if(isMainDBThread) {
			return getMainDataSourcePlugIn();
		}
		Long dbMasterId = SASThreadLocal.getDBMasterId();
		return (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get(dbMasterId);
	}
	
	public static DataSourcePlugIn getDataSourcePlugIn(Long dbMasterId) throws Exception
	{
		return (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get(dbMasterId);
	}
	/**
	 * The sequence-generator plug-in shares the master map under the text key id + "SeqGen", so a
	 * Long lookup never reaches it.
	 */
	public static DataSourcePlugIn getSeqgenDataSourcePlugIn(Long dbMasterId) throws Exception
	{
		return (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get(dbMasterId+"SeqGen");
	}
	
	public static DataSourcePlugIn getMainDataSourcePlugIn()
	{
		Object dbMasterId = DSParams.DBMASTERID + "Main";
		return (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get(dbMasterId);
	}
	
	public static DataSourcePlugIn getSlaveDataSourcePlugIn(Long dbSlaveId) throws Exception
	{
		return (DataSourcePlugIn) slaveIdVSDataSourcePlugIn.get(dbSlaveId);
	}
	
	public static DataSourcePlugIn getSecondarySlaveDataSourcePlugIn(Long dbSlaveId) throws Exception
	{
		return (DataSourcePlugIn) secslaveIdVSDataSourcePlugIn.get(dbSlaveId);
	}	
	
	public static DataSourcePlugIn getIsuDataSourcePlugIn(Long dbMasterId) throws Exception
	{
		return (DataSourcePlugIn) masterIdVSIsuDataSourcePlugIn.get(dbMasterId);
	}	
	
	/**
	 * Lazily builds a small dedicated pool used when the master pool is exhausted: maxsize 4 and
	 * idle timeout 60. The sequence-generator flag is cleared while it is built and set back to
	 * true only after it is registered, so an exception on the way leaves the flag false.
	 */
	private static DataSource getSeqGenDataSource( Long dbMasterId ) throws Exception 
	{
		DataSource ds = (DataSource) masterIdVSDataSource.get(dbMasterId+"SeqGen");
		if( ds == null )
		{			
			synchronized (masterIdVSDataSource) {
				ds = (DataSource) masterIdVSDataSource.get(dbMasterId+"SeqGen");
				if(ds == null)
				{
					ExtendedSequenceGenerator.setSQGenThreadLocal(false);
					Object dataSourceObj = getDataSourceDetails(dbMasterId);
					Properties map = null;
					// Cluster details arrive either as a plain string map or as a DataObject, and
					// each shape has its own converter to connection Properties.
					if(dataSourceObj instanceof Map) //Map starts
					{
						Map<String, String> dsmap = (Map)dataSourceObj;
						 map = getDataSourceDetails(dsmap);
					}//Map ends
					else//DO starts
					{
						DataObject dsObject = (DataObject)dataSourceObj;
						map = getDataSourceDetails(dsObject, false);
					}//DO ends
					map.put("maxsize", "4");		
					map.put("idletimeout","60");
					DataSourcePlugIn dsPlugIn = SASInitializer.createDataSourcePlugIn(map);					 				
					ds = dsPlugIn.getDataSource();
					masterIdVSDataSource.put( (dbMasterId+"SeqGen"), ds);
					masterIdVSDataSourcePlugIn.put( (dbMasterId+"SeqGen"), dsPlugIn);
					dsVSDsPlugin.put(ds,dsPlugIn);
					ExtendedSequenceGenerator.setSQGenThreadLocal(true);
				}
			}
		}
		return ds;
	}
	
	/**
	 * Returns the cached master pool and, when createDataSourceIfNotAvailable is true, builds and
	 * registers it on a miss. With false it may return null. Creation happens under the map's lock
	 * so that concurrent first callers share one pool.
	 */
	public static DataSource getDataSource( Long dbMasterId, boolean createDataSourceIfNotAvailable) throws Exception 
	{
		boolean isMainDBThread = SASThreadLocal.isMainDBThread();
		DataSource ds = null;

		if (isMainDBThread && dbMasterId.equals(DSParams.DBMASTERID)) {
			ds = (DataSource) masterIdVSDataSource.get(dbMasterId + "Main");
		} else {
			ds = (DataSource) masterIdVSDataSource.get(dbMasterId);
		}
		LOGGER.log( Level.FINER  , "DataSource available in cache for {0} {1} " , new Object[]{ dbMasterId,ds });
		if( ds == null && createDataSourceIfNotAvailable)
		{
			synchronized (masterIdVSDataSource) {
				ds = (DataSource) masterIdVSDataSource.get(dbMasterId);
				if(ds == null)
				{
					Object dsObj = getDataSourceDetails(dbMasterId);
					Object dbServerId = null;
					Properties map = null;
					Long socketTimeout = null;
					// The cluster id and socket timeout come from the "dbclusterid" and
					// "sockettimeout" entries in the map shape, or from the DBCluster row in the
					// DataObject shape; a missing timeout fails the parse.
					if(dsObj instanceof Map) //Map starts
					{
						Map<String, String> dsMap = (Map) dsObj;
						dbServerId = Long.parseLong(dsMap.get("dbclusterid"));
						map = getDataSourceDetails(dsMap);
						socketTimeout = Long.parseLong(dsMap.get("sockettimeout"));
					}//Map ends
					else //DO starts
					{
						DataObject dsDataObject = (DataObject) dsObj;
						dbServerId = dsDataObject.getFirstValue("DBCluster", "DBCLUSTERID");
						map = getDataSourceDetails(dsDataObject, false);
						socketTimeout = Long.parseLong(dsDataObject.getFirstValue("DBCluster", "SOCKETTIMEOUT").toString());
					}//DO ends
					// The DR host swap happens before the URL is finalised, so the pool is created
					// against the DR host when the app server runs read-only.
					checkAndSetDRCip(map, dbServerId);
					String dbName = (String) map.get("dbname");
					String url = (String) map.get("url");
					// the configured socket timeout is converted to milliseconds for the connection URL
					socketTimeout = socketTimeout * 1000l;
					// The timeout is appended with '&', so the URL template is expected to already
					// carry a query part; for example a timeout of 30 seconds adds
					// "&socketTimeout=30000".
					url = url + "&socketTimeout=" + socketTimeout;
					map.put("url", url);
					DataSourcePlugIn dsPlugIn = SASInitializer.createDataSourcePlugIn(map);
					ds = dsPlugIn.getDataSource();
					// The new pool is registered under the cluster id read from the details,
					// together with its admin schema name, in all four master maps.
					setDataSourceForDBServer(dbServerId, dbName, dsPlugIn, ds);
				}
			}
		}
		return ds;
	}
	/**
	 * Acts only when the app is read-only, read-only startup has finished and the "production"
	 * flag is set. It maps the cluster id, used as a label, to its DR cluster IP, fails if none is
	 * provisioned, overlays the DR cluster's config rows onto the map, and only then replaces
	 * "host".
	 */
	private static void checkAndSetDRCip(Properties map, Object dbClusterId) throws Exception {
		if (com.adventnet.sas.provisioning.Configuration.isAppReadOnly
				&& SiteReplicationUtil.roStartupInitialized
				&& Configuration.getBoolean("production")) {
			String host = (String) map.get("host");
			String label = null;
			if (dbClusterId != null) {
				label = dbClusterId.toString();
			}
			LOGGER.log(Level.INFO, "Application server is in read-only mode, "
					+ "will find the mapped Cluster IP for the {0} Label {1} ", new Object[] { host, label });

			Object drhost = Cluster.getClusterIPForLabel(label);
			if(drhost == null){
				throw new Exception("DR cluster is not provisioned for the Main grid cluster ("+ host +") with provisioning label "+ label);
			}
			if (drhost != null) {
				host = drhost.toString();
			}
			LOGGER.log(Level.INFO, "DR Mapped cluster ip from label {0} is {1}", new Object[] { label, drhost });
			checkAndSetDRClusterConfiguration(map,label);
			map.put("host", host);
		}
	}
	/**
	 * Maps DBClusterConfiguration property names to the Properties keys used for pools. SEC_DS has
	 * no key because its value is expanded by SecondaryDataSource instead of being copied.
	 */
	public enum DBClusterConfigProp {
		MAX_CONNECTIONS("MAXCONNECTIONS", "maxsize"),
		ADDITIONAL_URL_PROP("ADDITIONALCONNECTIONURLPROP", "cluster_specific_prop"),
		SEC_DS("SECONDARYDATASOURCE", null);

		/**
		 * Built once from values() and keyed by the DB property name, so fromDbPropName returns
		 * null for any name not listed here.
		 */
		private static final Map<String, DBClusterConfigProp> LOOKUP;
		final String dbPropName;
		final String mapKey;

		static {
			LOOKUP = new HashMap<>();
			for (DBClusterConfigProp p : values()) {
				LOOKUP.put(p.dbPropName, p);
			}
		}

		DBClusterConfigProp(String dbPropName, String mapKey) {
			this.dbPropName = dbPropName;
			this.mapKey = mapKey;
		}

		public static DBClusterConfigProp fromDbPropName(String propName) {
			return LOOKUP.get(propName);
		}
	}

	/**
	 * Reads (name, value) rows from the first two columns and overlays them on map. Rows with an
	 * empty name or value are skipped, MAXCONNECTIONS and ADDITIONALCONNECTIONURLPROP overwrite
	 * their mapped keys, SECONDARYDATASOURCE is expanded, and unknown names are ignored. The
	 * statement and result set are closed here, but the connection is left open for its owner.
	 */
	private static void loadDBClusterConfigIntoMap(Connection con, String sql, Properties map, String clusterIdentifier) throws Exception {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				String propName = rs.getString(1);
				String propVal  = rs.getString(2);
				if (GridUtil.isNullOrEmpty(propName) || GridUtil.isNullOrEmpty(propVal)) {
					continue;
				}
				DBClusterConfigProp configProp = DBClusterConfigProp.fromDbPropName(propName);
				if (configProp != null && configProp.mapKey != null) {
					LOGGER.log(Level.INFO, "DBClusterConfiguration override: {0} for cluster {1}", new Object[] { configProp.mapKey, clusterIdentifier });
					map.put(configProp.mapKey, propVal);
				} else if ("SECONDARYDATASOURCE".equals(propName)) {
					LOGGER.log(Level.INFO, "DBClusterConfiguration override: secondary datasource prop for cluster {0}", clusterIdentifier);
					SecondaryDataSource.addSecDSProps(map, propVal);
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		}
	}

	/**
	 * Fetches the DR database's config rows for the given cluster label from the configured schema
	 * and applies them over the primary settings, so DR-specific pool size or URL options win. A
	 * null label skips it.
	 */
	private static void checkAndSetDRClusterConfiguration(Properties map, String label) throws Exception {
		if (label == null) {
			LOGGER.log(Level.INFO, "DR DBClusterConfiguration override skipped: label is null");
			return;
		}
		String schemaName = SASInitializer.getProp("schemaname");
		String sql = QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.getDRDBClusterConfigForCluster",
				schemaName, label);
		LOGGER.log(Level.INFO, "DR mode: fetching DBClusterConfiguration from DR DB for cluster {0} from the schema {1}",
				new Object[] { label, schemaName });
		loadDBClusterConfigIntoMap(Cluster.getDedicatedConnectionForROAppServer(), sql, map, label);
	}
	/**
	 * Builds a pool that logs in as the DB root user, with multi-statement queries enabled and a
	 * 120-second idle timeout. The root password is decrypted while the thread is switched to the
	 * main database, and the previous context is restored only when the switch returned a non-null
	 * value.
	 */
	private static DataSource getDataSourceWithRootPermission( Long dbMasterId ) throws Exception 
	{
		DataSourcePlugIn plugIn = (DataSourcePlugIn) masterIdVSIsuDataSourcePlugIn.get(dbMasterId);
		DataSource ds = null;
		if ( plugIn == null )
		{			
			synchronized (masterIdVSIsuDataSourcePlugIn) 
			{
				plugIn = (DataSourcePlugIn) masterIdVSIsuDataSourcePlugIn.get(dbMasterId);
				
				if(plugIn == null)
				{					
					LOGGER.info("ISU - Creating a new datasource for master id : "+dbMasterId);					
					Object dataSourceObj = getDataSourceDetails(dbMasterId);
					Properties prop = null;
					if(dataSourceObj instanceof Map) //Map starts
					{
						Map<String,String> dataMap = (Map)dataSourceObj;
						prop = getDataSourceDetails(dataMap);
					}//Map ends
					else //DO starts
					{
						DataObject dsDataObject = (DataObject)dataSourceObj;
						prop = getDataSourceDetails(dsDataObject, false);
					}//DO ends					
					Object threadLocal = null;
					try
					{
						threadLocal = SASThreadLocal.setToMainDatabase();	
						prop.put("username", com.zoho.conf.Configuration.getString("db.rootuser", "root"));
						prop.put("password", com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"));
					}
					finally
					{
						if(threadLocal != null)
						{
							SASThreadLocal.setThreadLocal(threadLocal);				
						}
					}
					String url = (String)prop.get("url");
					// Appending with '&' assumes the URL already has a query string;
					// allowMultiQueries lets one statement string carry several SQL statements on
					// this pool.
					url = url+ "&allowMultiQueries=true";
					prop.put("url", url);
					prop.put("idletimeout", "120");
					DataSourcePlugIn dsPlugIn = SASInitializer.createDataSourcePlugIn(prop);
					masterIdVSIsuDataSourcePlugIn.put(dbMasterId, dsPlugIn);
					ds = dsPlugIn.getDataSource();
					dsVSDsPlugin.put(ds,dsPlugIn);
				}
			}
		}
		else
		{
			ds = plugIn.getDataSource();
		}
		return ds;
	}
	
	/**
	 * Lazily builds the slave pool for a master id. When no active slave rows exist it returns
	 * null and caches nothing, so the lookup is repeated on the next call. After a pool is
	 * created, checkSecSlaveExist records whether a secondary slave is available for load
	 * balancing.
	 */
	public static DataSource getSlaveDataSource( Long dbMasterId) throws Exception 
	{
		DataSource ds = (DataSource) slaveIdVSDataSource.get(dbMasterId);
		if( ds == null )
		{			
			synchronized (slaveIdVSDataSource) {
				ds = (DataSource) slaveIdVSDataSource.get(dbMasterId);

				if(ds == null)
				{
					
					DataObject dsDataObject = getSlaveDataSourceDetails(dbMasterId);
					if(dsDataObject.isEmpty())
					{
						
						return null;
					}
					// Passing true forces the read-only credentials, so slave pools never log in
					// with the master user.
					Properties map = getDataSourceDetails(dsDataObject, true);
					
					DataSourcePlugIn dsPlugIn = SASInitializer.createDataSourcePlugIn(map);								
					ds = dsPlugIn.getDataSource();
					slaveIdVSDataSourcePlugIn.put( dbMasterId, dsPlugIn);
					slaveIdVSDataSource.put( dbMasterId, ds);
					dsVSDsPlugin.put(ds,dsPlugIn);
					checkSecSlaveExist(dbMasterId);
				}

				return ds;
			}
		}
		return ds;
	}
	
	/**
	 * Same lazy build-and-cache pattern as the slave pool, using the secondary-slave query. It
	 * returns null without caching when no secondary slave is active, and it does not touch the
	 * secondary-exists flag.
	 */
	public static DataSource getSecondarySlaveDataSource( Long dbMasterId) throws Exception 
	{
		DataSource ds = (DataSource) secslaveIdVSDataSource.get(dbMasterId);
		if( ds == null )
		{			
			synchronized (secslaveIdVSDataSource) {
				ds = (DataSource) secslaveIdVSDataSource.get(dbMasterId);

				if(ds == null)
				{
					
					DataObject dsDataObject = getSecSlaveDataSourceDetails(dbMasterId);
					if(dsDataObject.isEmpty())
					{
						
						return null;
					}
					Properties map = getDataSourceDetails(dsDataObject, true);
					
					DataSourcePlugIn dsPlugIn = SASInitializer.createDataSourcePlugIn(map);								
					ds = dsPlugIn.getDataSource();
					secslaveIdVSDataSourcePlugIn.put( dbMasterId, dsPlugIn);
					secslaveIdVSDataSource.put( dbMasterId, ds);
					dsVSDsPlugin.put(ds,dsPlugIn);
				}

				return ds;
			}
		}
		return ds;
	}	
	
	/**
	 * Writes the admin schema, pool, plug-in and reverse plug-in entry under one key; callers
	 * choose the key form (plain id, or id + "Main" through setDataSourceForMainDBServer).
	 */
	public static void setDataSourceForDBServer( Object dbMasterId , String dbName , DataSourcePlugIn dsPlugIn , DataSource ds)
	{
		masterIdVSAdminDB.put( dbMasterId , dbName );
		masterIdVSDataSource.put( dbMasterId , ds );
		masterIdVSDataSourcePlugIn.put( dbMasterId , dsPlugIn );
		dsVSDsPlugin.put( ds , dsPlugIn);
	}

	public static void setDataSourceForMainDBServer(Object dbMasterId , String dbName , DataSourcePlugIn dsPlugIn , DataSource ds) {
		dbMasterId = dbMasterId + "Main";
		setDataSourceForDBServer(dbMasterId, dbName, dsPlugIn, ds);
	}
		
	/**
	 * Clears only the master-side maps and the reverse index, and only in read-only mode; slave,
	 * secondary-slave and ISU caches are kept. Errors are logged rather than thrown.
	 */
	public static void clearClusterIDvsDSCache(){
		try {
			LOGGER.log(Level.INFO , "Going to clear DB MasterID vs Datasource cache details" );
			if(com.adventnet.sas.provisioning.Configuration.isAppReadOnly)
			{
				masterIdVSAdminDB.clear();
				masterIdVSDataSource.clear();
				masterIdVSDataSourcePlugIn.clear();
				dsVSDsPlugin.clear();
				LOGGER.log(Level.INFO , "Cleated DB MasterID vs Datasource cache details" );
			}else{
				LOGGER.log(Level.INFO , "Clear DB ClusterID vs Data source cache can be called only in RO mode");
			}
		} catch (Exception e) {	
			LOGGER.log(Level.SEVERE , "Exception while clearing the DB Cluster ID vs Datasource details" , e );
		}
	}
	
	/**
	 * Builds pool Properties from the string-map form of cluster details. Credentials switch to
	 * the read-only pair when the grid MySQL mode is "0" or the app is read-only. Optional keys
	 * are copied only when present, minsize is always "0", and the password is masked before the
	 * properties are logged.
	 */
	public static Properties getDataSourceDetails(Map<String, String> dataSrcMap) throws Exception
	{
		String user_name = dataSrcMap.get("username");
		String password = com.adventnet.sas.provisioning.Configuration.decrypt(dataSrcMap.get("password"));
		if(com.zoho.conf.Configuration.getString("com.zoho.sas.grid.mysql.mode").equals("0") || com.adventnet.sas.provisioning.Configuration.isAppReadOnly)
		{			
			LOGGER.log(Level.FINE, "MYSQL is readonly");
			user_name = dataSrcMap.get("mysqlreadonlyusername");
			password = com.adventnet.sas.provisioning.Configuration.decrypt(dataSrcMap.get("mysqlreadonlypassword"));
		}	
		
		Properties map = new Properties();
		
		map.put( "url" , dataSrcMap.get("url") );		
		map.put( "drivername" , dataSrcMap.get("drivername") );
		map.put( "dbname" , dataSrcMap.get("dbname") );    		
		map.put( "host" , dataSrcMap.get("host"));
		map.put( "port" , dataSrcMap.get("port"));
		if(dataSrcMap.get("cluster_specific_prop") != null && !dataSrcMap.get("cluster_specific_prop").isEmpty())
		{
			map.put( "cluster_specific_prop" , dataSrcMap.get("cluster_specific_prop"));
		}
		if( dataSrcMap.get("SECONDARYDATASOURCE") != null && !dataSrcMap.get("SECONDARYDATASOURCE").isEmpty()) 
		{
			SecondaryDataSource.addSecDSProps(map, dataSrcMap.get("SECONDARYDATASOURCE"));
		}		
		if( user_name != null )
		{
			map.put( "username" , user_name );
		}
		if( password != null )
		{    		
			map.put( "password" , password );
		}
		String transaction_isolation = dataSrcMap.get("transaction_isolation");
		if( transaction_isolation != null )
		{
			map.put( "transaction_isolation" , transaction_isolation );
		}
		String max_connections = dataSrcMap.get("maxsize");
		if( max_connections != null )
		{
			map.put( "maxsize" , max_connections );
		}	
		String exception_sorter_class_name = dataSrcMap.get("exceptionsorterclassname");
		if( exception_sorter_class_name != null )
		{
			map.put( "exceptionsorterclassname" , exception_sorter_class_name );
		}
		map.put("minsize", "0");
		String chain_ips = dataSrcMap.get("chainips");
		LOGGER.info("chain ip details coming from redis  is "+chain_ips);
		if( chain_ips != null )
		{
			map.put( "chainips" , chain_ips );

		}
		String propsAsString = map.toString();
		if( password != null )
		{
			// Pattern.LITERAL treats the password as plain text, so regex characters in it cannot
			// break masking; for example "password=ab.c" is logged as "password=**%**", along with
			// any other occurrence of the same text.
			Pattern passwordPattern = Pattern.compile(password, Pattern.LITERAL);
			Matcher m = passwordPattern.matcher(propsAsString);
			propsAsString = m.replaceAll("**%**");
		}
		LOGGER.log( Level.INFO, "Login details: {0}", propsAsString );	
		return map;
	}

	/**
	 * Builds pool Properties from the joined DataObject form, reading the driver, address, virtual
	 * node and DBCluster rows. Read-only credentials are used for slaves, for grid MySQL mode "0"
	 * and for read-only apps. The chain IPs are always set, even when empty, and are looked up
	 * with the virtual node, master and slave ids.
	 */
	public static Properties getDataSourceDetails( DataObject dbServerDetails , boolean isSlave ) throws Exception
	{
		Row driver = dbServerDetails.getFirstRow( "DatabaseDrivers" );
		String connection_url_template = (String) driver.get( "URL" );
		String address = (String) dbServerDetails.getFirstValue("GridAddress", "ADDRESS");
		Long masterId = (Long) dbServerDetails.getFirstValue("GridVirtualNode", "MASTERID");
		Long slaveId = (Long) dbServerDetails.getFirstValue("GridVirtualNode", "SLAVEID");
		Long gvnId = (Long) dbServerDetails.getFirstValue("GridVirtualNode", "VIRTUALNODEID");
		String driver_class = (String) driver.get( "DRIVER" );
		String exception_sorter_class_name = (String) driver.get( "EXCEPTIONSORTERCLASS" );
		Row databaseServers = dbServerDetails.getFirstRow("DBCluster");		
		Integer port = (Integer) databaseServers.get( "PORT" );
		String dbName = (String)databaseServers.get("DBNAME");		
		String user_name = (String)databaseServers.get("USERNAME");
		String password = (String)databaseServers.get("PASSWD");
		Long dbCID = (Long)databaseServers.get("DBCLUSTERID");
		
		if(com.zoho.conf.Configuration.getString("com.zoho.sas.grid.mysql.mode").equals("0") || com.adventnet.sas.provisioning.Configuration.isAppReadOnly ||  isSlave )
		{			
			LOGGER.log(Level.FINE, "MYSQL is readonly");
			user_name = ro_user;
			password = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-readonly-password");
		}
		else
		{
			// A password set in the configuration takes precedence over the one from the provisioning DB.
			String password_fromCE = null;
			password_fromCE = Configuration.getString("db.password");
			if(password_fromCE!=null && !"".equals(password_fromCE))
			{
				password = password_fromCE;
			}
			else
			{
				password = com.adventnet.sas.provisioning.Configuration.checkAndDecrypt(password);
			}
		}
		
		Properties map = new Properties();
		
		String max_connections = null;
		// DBClusterConfiguration rows override settings: MAXCONNECTIONS becomes maxsize,
		// ADDITIONALCONNECTIONURLPROP becomes cluster_specific_prop, and a non-empty
		// SECONDARYDATASOURCE is expanded into secondary pool properties; other names are ignored.
		Iterator<?> rows = dbServerDetails.getRows( "DBClusterConfiguration" );
		while( rows.hasNext() )
		{
			Row row = (Row) rows.next();
			String propName = (String) row.get( "PROPNAME" );
			String propVal = (String) row.get( "PROPVAL" );
			if( propName.equals( "MAXCONNECTIONS" ) )
			{
				max_connections = propVal;
				continue;
			}
			if(propName.equals( "ADDITIONALCONNECTIONURLPROP" ))
			{
				// additional properties to be appended to the DB connection URL
				LOGGER.log(Level.INFO, "DB connection URL additional properties during getdatasource details {0}", propVal);
				map.put("cluster_specific_prop", propVal);
				continue;
			}
			if( "SECONDARYDATASOURCE".equals(propName) && propVal != null && !propVal.isEmpty() ) 
			{
				LOGGER.log( Level.INFO, "Secondary data source for exception flow present. From getDataSourceDetails {0}", propVal );				
				SecondaryDataSource.addSecDSProps(map, propVal);
			}
		}
		String transaction_isolation = (String)databaseServers.get("TRANSACTIONISOLATION");

		map.put( "url" , connection_url_template );
		map.put( "drivername" , driver_class );
		map.put( "dbname" , dbName );
		map.put( "host" , address);
		// The port is stored as text because Properties values here are strings, for example 3306
		// becomes "3306".
		map.put( "port" , ""+port);		
		if( user_name != null )
		{
			map.put( "username" , user_name );
		}
		if( password != null )
		{    		
			map.put( "password" , password );
		}
		if( transaction_isolation != null )
		{
			map.put( "transaction_isolation" , transaction_isolation );
		}
		if( max_connections != null )
		{
			map.put( "maxsize" , max_connections );
		}	
		if( exception_sorter_class_name != null )
		{
			map.put( "exceptionsorterclassname" , exception_sorter_class_name );
		}
		map.put("minsize", "0");
		//get chain ips for login
		String chainIpAsString = getChainIpsAsString(gvnId, masterId , slaveId);
		LOGGER.info("Chain Ip String got from the db is "+chainIpAsString);
		map.put("chainips", chainIpAsString);
		String propsAsString = map.toString();
		if( password != null )
		{
			Pattern passwordPattern = Pattern.compile(password, Pattern.LITERAL);
			Matcher m = passwordPattern.matcher(propsAsString);
			propsAsString = m.replaceAll("**%**");
		}
		LOGGER.log( Level.INFO, "Login details: {0}", propsAsString );		
		return map;
	}	
   /**
    * Joins the chain IP rows for the node into one comma-separated string; for example rows "a"
    * and "b" give "a,b", and no rows give "". The read-only flag is cleared for the query and
    * restored in finally, and the previous SAS thread context is put back only when the switch
    * returned a non-null value.
    */
   public static String getChainIpsAsString ( Long gvnId ,Long masterId ,Long slaveId ) throws Exception
   {
	   List<String> chainIps = null;
	   boolean readonly = ROPersistenceThreadLocal.isPersistenceRequestReadOnly();
	   Object info = ROPersistenceThreadLocal.getThreadLocalDetails();
	   if(readonly)
	   {
		 //clear readonly thread local if already set for this thread to prevent error  
		   ROPersistenceThreadLocal.clearThreadLocal();
	   }
	   Object oldTL = SASThreadLocal.setToMainDatabase();
	try {
		chainIps =DBUtil.getResults(QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.getChainIps" ,masterId ,slaveId,gvnId),1);
		StringBuilder chainIpbuilder = new StringBuilder();
		for(String chainIp : chainIps)
		{
			chainIpbuilder.append(chainIp);
			chainIpbuilder.append(",");
		}
		if(chainIpbuilder.length() > 0 )
		{
			// Drops the trailing comma left by the loop; the length check keeps an empty result
			// from failing.
			chainIpbuilder.deleteCharAt(chainIpbuilder.length() - 1);
		}
		return chainIpbuilder.toString();
	}
	finally
	{
			if(oldTL != null )
			{
			SASThreadLocal.setThreadLocal(oldTL);
			}
			if(readonly)
			{
				//set back readonly threadlocal if it was readonly thread
			  ROPersistenceThreadLocal.setThreadLocal(info);
			}
	}
   }

	/**
	 * Fetches the cluster details for a master id while the thread is switched to the main
	 * database, restoring the previous context even when the lookup throws. Callers must handle
	 * both the Map and the DataObject result shapes.
	 */
	public static Object getDataSourceDetails( Long dbMasterId ) throws Exception 
	{
		LOGGER.log( Level.FINER  , "getDataSourceDetails called for {0} " , new Object[]{ dbMasterId } );    	    	
		Object obj = SASThreadLocal.setToMainDatabase();		
		
		Object object = null;
		try 
		{
			object = RedisSpaceDetail.getForMasterID( dbMasterId );
		}
        finally
        {
	       SASThreadLocal.setThreadLocal( obj );
	    }
       return object;
	}

	/**
	 * Queries the active slave of a cluster: the cluster service with TYPE 2 whose resource has
	 * admin and operational status 1, joined through the virtual node's slave address, driver and
	 * config rows. The read-only flag is lifted only around the persistence call, and both thread
	 * contexts are restored in finally.
	 */
	public static DataObject getSlaveDataSourceDetails( Long dbMasterId ) throws Exception
	{
		Object obj = SASThreadLocal.setToMainDatabase();
		boolean tlocal = false;
		Object info = ROPersistenceThreadLocal.getThreadLocalDetails();
		DataObject dsdetails = null;

		try {
			SelectQuery sq = new SelectQueryImpl(new Table("GridClusterServices"));
			String[] dbClusterId = {"DBCLUSTERID"};
			String[] clusterId = {"CLUSTERID"};
			String[] clusterserviceId = {"CLUSTERSERVICEID"};
			String[] serviceId = {"SERVICEID"};
			String[] addressId = {"ADDRESSID"};
			String[] resourceId = {"RESOURCEID"};
			String[] dbDriverId = {"DBDRIVERID"};
			String[] slaveId = {"SLAVEID"};
			String[] accountId = {"ACCOUNTID"};

			sq.addJoin(new Join("GridClusterServices","GridServices",serviceId,serviceId,Join.INNER_JOIN));

			sq.addJoin(new Join("GridServices","DBCluster",serviceId,dbClusterId,Join.INNER_JOIN));

			sq.addJoin(new Join("GridClusterServices","GridResources",clusterserviceId,resourceId,Join.INNER_JOIN));

			sq.addJoin(new Join("GridServices","GridVirtualNode",accountId,clusterId,Join.INNER_JOIN));

			sq.addJoin(new Join("GridVirtualNode","GridAddress",slaveId,addressId,Join.INNER_JOIN));

			sq.addJoin(new Join("DBCluster","DatabaseDrivers",dbDriverId,dbDriverId,Join.INNER_JOIN));
			
			sq.addJoin(new Join("DBCluster","DBClusterConfiguration",dbClusterId,clusterId,Join.INNER_JOIN));
			
			sq.addJoin(new Join("GridServices","GridAccount",accountId,accountId,Join.LEFT_JOIN));
			sq.addJoin(new Join("GridAccount","GridAddress",addressId,addressId,"GridAccount","ga1",Join.LEFT_JOIN));


			sq.addSelectColumn(new Column(null,"*"));

			Criteria c = new Criteria(new Column("DBCluster","DBCLUSTERID"),dbMasterId,QueryConstants.EQUAL);
			c = c.and(new Criteria(new Column("GridResources","ADMINSTATUS"),new Integer(1),QueryConstants.EQUAL));
			c = c.and(new Criteria(new Column("GridResources", "OPERATIONALSTATUS"), new Integer(1), QueryConstants.EQUAL));
			c = c.and(new Criteria(new Column("GridClusterServices", "TYPE"), new Integer(2), QueryConstants.EQUAL));
			sq.setCriteria(c);
			tlocal = ROPersistenceThreadLocal.isPersistenceRequestReadOnly();
			if (tlocal) {
				ROPersistenceThreadLocal.clearThreadLocal();
			}

			dsdetails = ((Persistence)BeanUtil.lookup("Persistence")).get(sq);
			LOGGER.log(Level.FINE,"Slave DO Details"+dsdetails);
		}
        finally {
			if (tlocal) {
				ROPersistenceThreadLocal.setThreadLocal(info);
			}
			SASThreadLocal.setThreadLocal(obj);
		}

        return dsdetails;
    }
	
	/**
	 * Records, per master id, whether the secondary-slave query returned any GridVirtualNodeExt
	 * rows; getConnection reads this flag to decide whether to load-balance.
	 */
	private static void checkSecSlaveExist(Long dbMasterId) throws Exception
	{
		DataObject dao = getSecSlaveDataSourceDetails(dbMasterId);
		if(dao.containsTable("GridVirtualNodeExt"))
		{
			masterIdVSisSecondaryExist.put(dbMasterId, true);
		}
		else
		{
			masterIdVSisSecondaryExist.put(dbMasterId, false);
		}		
	}

    /**
     * Picks the health source by db.slave.health.cache.enabled. A non-empty unhealthy address
     * makes this report false and logs a failed slave-connection call carrying that address and an
     * error, so the failure shows up in instrumentation.
     */
    public static boolean isSlaveQueryAllowed(Long dbMasterId) throws Exception
    {
        boolean isCacheFlow = Configuration.getBoolean("db.slave.health.cache.enabled","false");
        String unHealthySlaveIpAddress = "";
        if (isCacheFlow) {
            unHealthySlaveIpAddress = getUnhealthySlaveIpsV2(dbMasterId);
        } else {
            unHealthySlaveIpAddress = getUnhealthySlaveIps(dbMasterId);
        }
        if (unHealthySlaveIpAddress != null && !unHealthySlaveIpAddress.isEmpty()) {
            LOGGER.info("Slave query not allowed! due to failed ip  " + unHealthySlaveIpAddress);
            SlaveConnectionCall call = SlaveConnectionCall.newInstance(unHealthySlaveIpAddress);
            call.start();
            call.complete(new Exception("Error : Slave health check failed..getConnection() from Slave failed"));
            return false;
        }
        LOGGER.fine("Slave query allowed");
        return true;
    } 
        
    /**
     * Returns the address of the first unhealthy node for the cluster, or "" when none is found.
     * The query is cached in the "DSCache" CGCache keyed by the query object and filled on a miss,
     * so repeated checks do not hit the DB until that cache is invalidated.
     */
    public static String getUnhealthySlaveIps (Long dbMasterId) throws Exception
    {        	
        Object obj = SASThreadLocal.setToMainDatabase();
        boolean tlocal = false;
        Object info = ROPersistenceThreadLocal.getThreadLocalDetails();
        DataObject dsdetails = null;
        String unHealthySlaveIpAddress = "";
        try
        {
            String[] dbClusterId = {"DBCLUSTERID"};
            String[] clusterserviceId = {"CLUSTERSERVICEID"};
            String[] serviceId = {"SERVICEID"};
            String[] resourceId = {"RESOURCEID"};
            String[] clusterId = { "CLUSTERID" };
            String[] accountId = { "ACCOUNTID" };
            String[] vId = { "VIRTUALNODEID" };
            String[] nodeId = { "NODEID" };
            String[] addressId = { "ADDRESSID" };
                
            SelectQuery sq1 = new SelectQueryImpl(new Table("DBCluster"));
            sq1.addSelectColumn(new Column(null, "*"));
            sq1.addJoin(new Join("DBCluster", "GridClusterServices", dbClusterId, serviceId, Join.INNER_JOIN));
            sq1.addJoin(new Join("GridClusterServices", "GridResources", clusterserviceId, resourceId, Join.INNER_JOIN));
   
            Criteria c1 = new Criteria(new Column("DBCluster", "DBCLUSTERID"), dbMasterId, QueryConstants.EQUAL);
            // Only services that have not failed over (FAILEDNODEID is null) and are of TYPE 1 or
            // 2 are considered.
            c1 = c1.and(new Criteria(new Column("GridClusterServices", "FAILEDNODEID"), null, QueryConstants.EQUAL));
            c1 = c1.and(new Criteria(new Column("GridClusterServices", "TYPE"), new Long[] { 1L, 2L }, QueryConstants.IN));
   
            // The default here is true, while getConnection's load-balance check defaults to
            // false. When enabled, a service whose node matches a secondary-slave node is also
            // included, because the OR joins the criteria built so far.
            if (com.zoho.conf.Configuration.getBoolean("db.slave.loadbalance", "true")) 
            {
                sq1.addJoin(new Join("DBCluster", "GridServices", dbClusterId, serviceId, Join.INNER_JOIN));
                sq1.addJoin(new Join("GridServices", "GridVirtualNode", accountId, clusterId, Join.INNER_JOIN));
                sq1.addJoin(new Join("GridVirtualNode", "GridVirtualNodeExt", new String[] { vId[0], "SLAVEID" },new String[] { vId[0], "PARENTID" }, Join.LEFT_JOIN));
                c1 = c1.or(new Criteria(new Column("GridClusterServices", "NODEID"),new Column("GridVirtualNodeExt", "NODEID"), QueryConstants.EQUAL));
            }
                
            sq1.addJoin(new Join("GridClusterServices", "GridAddress", nodeId, addressId, Join.INNER_JOIN));
            Criteria c2 = new Criteria(new Column("GridResources", "ADMINSTATUS"), "0", QueryConstants.EQUAL);
            c2 = c2.or(new Criteria(new Column("GridResources", "OPERATIONALSTATUS"), "0", QueryConstants.EQUAL));
            // The combined filter reads (((cluster and not failed and type in 1,2) or secondary
            // node match) and (admin status 0 or operational status 0)), so only disabled or down
            // resources are returned.
            c1 = c1.and(c2);
            sq1.setCriteria(c1);
            tlocal = ROPersistenceThreadLocal.isPersistenceRequestReadOnly();
            if(tlocal)
            {
                ROPersistenceThreadLocal.clearThreadLocal();
            }
            CGCache cgCache = CGCache.getInstance("DSCache");
            dsdetails = (DataObject)cgCache.get(sq1);
            if(dsdetails == null)
            {
                dsdetails = ((Persistence)BeanUtil.lookup("Persistence")).get(sq1);
                cgCache.put(sq1,dsdetails);
            }
            LOGGER.fine("Slave Health Check ........................."+dsdetails.isEmpty());
            if(!dsdetails.isEmpty())
            {	                    
                Object unHealthySlaveIpAddressObject = dsdetails.getFirstValue("GridAddress", "ADDRESS");
                if(unHealthySlaveIpAddressObject != null)
                {
                    unHealthySlaveIpAddress = (String)unHealthySlaveIpAddressObject;
                    LOGGER.info("Unhealthy Slave IP address: " + unHealthySlaveIpAddress);
                }	                    
            }
        }	
        finally 
        {
            if(tlocal)
            {
                ROPersistenceThreadLocal.setThreadLocal(info);
            }
            SASThreadLocal.setThreadLocal(obj);
        }
        return unHealthySlaveIpAddress;
    }

    /**
     * Serves the unhealthy address from the map while it is fresh. With the default 30-second TTL,
     * a refresh stamped at 1,000,000 ms is still served at 1,020,000 ms (20,000 < 30,000). After
     * expiry one thread refreshes under tryLock while the others return the stale value, and a
     * failed refresh keeps the old data and old timestamp, so the next call tries again.
     */
    private static String getUnhealthySlaveIpsV2(Long dbMasterId) throws Exception {

        LOGGER.fine("getUnhealthySlaveIps called for " + dbMasterId);
        long now = System.currentTimeMillis();
        long lastUpdated = Long.parseLong(masterIdVSUnhealthySlaveIP.getOrDefault(MASTERID_VS_UNHEALTHY_SALVEIP_TIMESTAMP_KEY, "0"));
        long healthCacheTtlMs = Configuration.getLong("db.slave.health.cache.ttl.seconds", 30L)*1000;
        if (now - lastUpdated < healthCacheTtlMs) {
            LOGGER.fine("Cache valid. Returning cached slave health data " + masterIdVSUnhealthySlaveIP.toString());
            return masterIdVSUnhealthySlaveIP.getOrDefault(dbMasterId, "");
        }

        if (slaveHealthCheckRefreshLock.tryLock()) {
            try {
                LOGGER.fine("Cache expired... Refreshing health data...");
                Map<Long, String> updated = fetchAllClusterSlaveHealthFromDB();
                // The union of old and new ids lets ids missing from the fresh result be removed,
                // so a slave that recovered drops out of the map; the timestamp key is excluded so
                // it is not treated as a master id.
                Set<Long> unionMasterId = new HashSet<>(masterIdVSUnhealthySlaveIP.keySet());
                unionMasterId.addAll(updated.keySet());
                unionMasterId.remove(MASTERID_VS_UNHEALTHY_SALVEIP_TIMESTAMP_KEY);
                for (Long masterId : unionMasterId) {
                    String newValue = updated.get(masterId);
                    String oldValue = masterIdVSUnhealthySlaveIP.get(masterId);
                    if (newValue == null) {
                        masterIdVSUnhealthySlaveIP.remove(masterId);
                    } else {
                        masterIdVSUnhealthySlaveIP.put(masterId, newValue);
                    }
                }
                // The timestamp is written only after the merge succeeds; an exception in the
                // fetch skips this line, so the cache stays expired.
                masterIdVSUnhealthySlaveIP.put(MASTERID_VS_UNHEALTHY_SALVEIP_TIMESTAMP_KEY, String.valueOf(now));
                LOGGER.fine("Slave health cache refreshed " + masterIdVSUnhealthySlaveIP.toString());
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Health cache refresh failed. Using stale cache.", ex);
            } finally {
                slaveHealthCheckRefreshLock.unlock();
            }
        } else {
            LOGGER.fine("Cache expired, Cache is being refreshed. Returning stale cache " + masterIdVSUnhealthySlaveIP.toString());
        }
        return masterIdVSUnhealthySlaveIP.getOrDefault(dbMasterId, "");
    }

    /**
     * Loads the health of every cluster in one query (the one including secondary slaves when
     * db.slave.loadbalance is true) and keeps, per master id, the first entry of the
     * comma-separated value. For example " a , b " gives "a"; blank values are skipped, so that
     * cluster is treated as healthy.
     */
    private static Map<Long, String> fetchAllClusterSlaveHealthFromDB() throws Exception {
        
        Map<Long, String> result = new HashMap<>();
        Object oldTL = SASThreadLocal.setToMainDatabase();
        boolean tlocal = ROPersistenceThreadLocal.isPersistenceRequestReadOnly();
        Object info = ROPersistenceThreadLocal.getThreadLocalDetails();
        try {
            if (tlocal) {
                ROPersistenceThreadLocal.clearThreadLocal();
            }
            boolean isLB = Configuration.getBoolean("db.slave.loadbalance", "false");
            String query = "";
            if (isLB) {
                query = QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.fetchAllClusterSlaveNSecHealth");
            } else {
                query = QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.fetchAllClusterSlaveHealth");
            }
            Map<String, String> dbResult = DBUtil.getResultSetAsMap(query);
            for (Map.Entry<String, String> entry : dbResult.entrySet()) {
                Long masterId = Long.valueOf(entry.getKey());
                String value = entry.getValue().trim();
                if (value.isEmpty()) {
                    continue;
                }
                int idx = value.indexOf(',');
                String first = (idx == -1)
                        ? value
                        : value.substring(0, idx).trim();
                result.put(masterId, first);
            }
            return result;
        } finally {
            if (tlocal) {
                ROPersistenceThreadLocal.setThreadLocal(info);
            }
            SASThreadLocal.setThreadLocal(oldTL);
        }
    }

	/**
	 * Returns true when the cluster has no non-failed service whose resource is administratively
	 * or operationally down. It uses the same DSCache entry-per-query caching as
	 * getUnhealthySlaveIps.
	 */
	public static boolean isClusterHealthCheckOK(Long dbMasterId) throws Exception
	{
		Object obj = SASThreadLocal.setToMainDatabase();
		boolean tlocal = false;
		Object info = ROPersistenceThreadLocal.getThreadLocalDetails();
		DataObject dsdetails = null;

		try {
							
			String[] dbClusterId = {"DBCLUSTERID"};						
			String[] clusterserviceId = {"CLUSTERSERVICEID"};			
			String[] serviceId = {"SERVICEID"};			
			String[] resourceId = {"RESOURCEID"};	

			SelectQuery sq1 = new SelectQueryImpl(new Table("DBCluster"));
			sq1.addSelectColumn(new Column(null,"*"));
			sq1.addJoin(new Join("DBCluster","GridClusterServices",dbClusterId,serviceId,Join.INNER_JOIN));
			sq1.addJoin(new Join("GridClusterServices","GridResources",clusterserviceId,resourceId,Join.INNER_JOIN));
			
			Criteria c1 = new Criteria(new Column("DBCluster","DBCLUSTERID"),dbMasterId,QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(new Column("GridClusterServices","FAILEDNODEID"),null,QueryConstants.EQUAL));
			Criteria c2 = new Criteria(new Column("GridResources","ADMINSTATUS"),"0",QueryConstants.EQUAL);						
			c2 = c2.or(new Criteria(new Column("GridResources","OPERATIONALSTATUS"),"0",QueryConstants.EQUAL));
			c1 = c1.and(c2);
			sq1.setCriteria(c1);		

			tlocal = ROPersistenceThreadLocal.isPersistenceRequestReadOnly();
			if (tlocal) {
				ROPersistenceThreadLocal.clearThreadLocal();
			}
			
			CGCache cgCache = CGCache.getInstance("DSCache");
			dsdetails =(DataObject)cgCache.get(sq1);
			if(dsdetails == null)
			{
				dsdetails = ((Persistence)BeanUtil.lookup("Persistence")).get(sq1);
				cgCache.put(sq1,dsdetails);
			}
			LOGGER.fine("Health Check ........................."+dsdetails.isEmpty()); 
		}
		finally 
		{
			if(tlocal)
			{
				ROPersistenceThreadLocal.setThreadLocal(info);
			}
			SASThreadLocal.setThreadLocal(obj);
		}
		return dsdetails.isEmpty();		
	}        
    
    /**
     * Queries the active secondary slave: a GridVirtualNodeExt row whose parent is the node's
     * slave, joined to its cluster service and resource with admin and operational status 1. It
     * uses inner joins throughout, so an empty result means there is no usable secondary slave.
     */
    public static DataObject getSecSlaveDataSourceDetails( Long dbMasterId ) throws Exception
    {
    	Object obj = SASThreadLocal.setToMainDatabase();
        boolean tlocal = false;
    	Object info = ROPersistenceThreadLocal.getThreadLocalDetails();
        DataObject dsdetails = null;
        
        String[] vId = {"VIRTUALNODEID"};
        String[] accountId = {"ACCOUNTID"};
        String[] clusterId = {"CLUSTERID"};
        String[] serviceId = {"SERVICEID"};
        String[] dbclusterId = {"DBCLUSTERID"};		
        String[] driverId = {"DBDRIVERID"};
        String[] nodeId = {"NODEID"};
        String[] addressId = {"ADDRESSID"};
        try {
        	tlocal= ROPersistenceThreadLocal.isPersistenceRequestReadOnly();
        	if(tlocal)
        	{
        		ROPersistenceThreadLocal.clearThreadLocal();
        	}

        	SelectQuery sq = new SelectQueryImpl(new Table("GridVirtualNode"));        	
            sq.addSelectColumn(new Column(null,"*"));
          
        	sq.addJoin(new Join("GridVirtualNode","GridVirtualNodeExt",new String[]{vId[0],"SLAVEID"},new String[]{vId[0],"PARENTID"},Join.INNER_JOIN));
        	sq.addJoin(new Join("GridVirtualNode","GridServices",clusterId,accountId,Join.INNER_JOIN));        	
        	sq.addJoin(new Join("GridServices","DBCluster",serviceId,dbclusterId,Join.INNER_JOIN));
        	sq.addJoin(new Join("DBCluster","DatabaseDrivers",driverId,driverId,Join.INNER_JOIN));
        	sq.addJoin(new Join("DBCluster","DBClusterConfiguration",dbclusterId,clusterId,Join.INNER_JOIN));
        	Criteria c1 = new Criteria(new Column("GridVirtualNodeExt",nodeId[0]),new Column("GridClusterServices",nodeId[0]),QueryConstants.EQUAL);
        	c1 = c1.and(new Criteria( new Column("GridClusterServices",serviceId[0]), new Column("GridServices",serviceId[0]) ,QueryConstants.EQUAL));
        	// This join uses a criteria object instead of column pairs because the service row
        	// must match both the extension node and the same service as GridServices.
        	sq.addJoin(new Join("GridVirtualNodeExt","GridClusterServices",c1,Join.INNER_JOIN));        	
        	sq.addJoin(new Join("GridClusterServices","GridResources",new String[]{"CLUSTERSERVICEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN)); 
        	sq.addJoin(new Join("GridVirtualNodeExt","GridAddress",nodeId,addressId,Join.INNER_JOIN));
        	
            sq.addJoin(new Join("GridServices","GridAccount",accountId,accountId,Join.INNER_JOIN));
            sq.addJoin(new Join("GridAccount","GridAddress",addressId,addressId,"GridAccount","ga1",Join.INNER_JOIN));
            
            Criteria c = new Criteria(new Column("DBCluster","DBCLUSTERID"),dbMasterId,QueryConstants.EQUAL);
            c = c.and(new Criteria(new Column("GridResources","ADMINSTATUS"),new Integer(1),QueryConstants.EQUAL));
            c = c.and(new Criteria( new Column("GridResources", "OPERATIONALSTATUS"), new Integer(1),QueryConstants.EQUAL));
            sq.setCriteria(c);	       
                       
            dsdetails = ((Persistence)BeanUtil.lookup("Persistence")).get(sq);
            LOGGER.log(Level.FINE,"Sec Slave DO Details"+dsdetails);
        }
        finally {
			if (tlocal) {
				ROPersistenceThreadLocal.setThreadLocal(info);
			}
			SASThreadLocal.setThreadLocal(obj);
		}

        return dsdetails;
    } 
    
	
	/**
	 * Flushes the root-permission pool only if one was created; it does not remove it from the
	 * cache.
	 */
	public static void flushISUDataSource( Long dbMasterId ) throws Exception 
	{			
		LOGGER.log( Level.FINE  , "Flushing ISU Datasource details for cluster : " + dbMasterId );			
		if(masterIdVSIsuDataSourcePlugIn.containsKey(dbMasterId))
		{
			DataSourcePlugIn dsPlugIn = (DataSourcePlugIn) masterIdVSIsuDataSourcePlugIn.get(dbMasterId);
			dsPlugIn.flush();
		}
	}
	
    /**
     * For the main master id, the separate main-DB pool is flushed as well as the ordinary one;
     * each pool is flushed only if it exists.
     */
    static void flushMasterConn(Long dbMasterId) throws Exception
    {
    	if( dbMasterId.equals(DSParams.DBMASTERID) )
    	{
    		DataSourcePlugIn dsPlugIn = (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get( dbMasterId +"Main" );
    		if(dsPlugIn != null) {
				dsPlugIn.flush();
			}
    	}    	
    	DataSourcePlugIn dsPlugIn = (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get( dbMasterId );
    	if(dsPlugIn != null) {
			dsPlugIn.flush();
		}
    }
	
    /**
     * Flushes both the slave and the secondary-slave pools, skipping whichever was never built.
     */
    static void flushSlaveConn(Long dbMasterId) throws Exception
    {
    	DataSourcePlugIn dsPlugIn = (DataSourcePlugIn) slaveIdVSDataSourcePlugIn.get(dbMasterId);
		if(dsPlugIn != null) {
			dsPlugIn.flush();
		}
		dsPlugIn = (DataSourcePlugIn) secslaveIdVSDataSourcePlugIn.get(dbMasterId);
		if(dsPlugIn != null) {
			dsPlugIn.flush();
		}
    }
	/**
	 * Chooses slave or master pools by the current thread's read-only flag, so the caller's
	 * request context decides which pools are flushed.
	 */
	public static void flush( Long dbMasterId ) throws Exception 
	{
		LOGGER.log( Level.FINE  , "Flushing Datasource details........." );
		if(ROPersistenceThreadLocal.isPersistenceRequestReadOnly())
 		{
 			flushSlaveConn(dbMasterId);
 		}
		else
		{
        	flushMasterConn(dbMasterId);
		}
	}
	
	/**
	 * Any role other than "master", compared case-insensitively, flushes the slave pools,
	 * including null or unexpected values.
	 */
	public static void flush( Long dbMasterId, String role) throws Exception 
	{		
		LOGGER.log( Level.FINE  , "Flushing Datasource details........." );
		if ("master".equalsIgnoreCase(role)) {
			flushMasterConn(dbMasterId);
		} else {
			flushSlaveConn(dbMasterId);
		}		
	}
	
	public static void dump()
	{    	
		LOGGER.log( Level.SEVERE , "Cluster ID vs Admin DB           : " + masterIdVSAdminDB );
		LOGGER.log( Level.SEVERE , "Cluster ID vs Data Source        : " + masterIdVSDataSource );
		LOGGER.log( Level.SEVERE , "Cluster ID vs Data Source Plugin : " + masterIdVSDataSourcePlugIn );
	}
	
	/**
	 * With a null id every plug-in in the map is resized, including "SeqGen" entries. Entries
	 * whose key contains "Main" are skipped when appgroup.db.maxsize or isu.maindb.maxsize is
	 * configured, so a separately sized main pool keeps its own limit. With an id, the main
	 * plug-in is resized unless isu.maindb.maxsize is set, and then the plain-id plug-in is
	 * resized.
	 */
	private static void updateMaxSizeInPlugin(Map dsPlugInMap ,Long dbMasterId , int maxSize) throws Exception
	{
		if(dbMasterId==null)
		{
			for(Iterator pluginIter = dsPlugInMap.keySet().iterator(); pluginIter.hasNext();) {
				Object dbMasterIdFromMap = pluginIter.next();
				if(String.valueOf(dbMasterIdFromMap).contains("Main") && (com.zoho.conf.Configuration.getString("appgroup.db.maxsize")!= null ||
						com.zoho.conf.Configuration.getString("isu.maindb.maxsize")!= null)) {
					//dont update maxsize in main plugin if its maxsize is configured separately
					continue;
				}
				DataSourcePlugIn dataSourcePlugin = (DataSourcePlugIn) dsPlugInMap.get(dbMasterIdFromMap);
				dataSourcePlugin.setMaxSize(maxSize);
			}
		}
		else
		{	
			DataSourcePlugIn mainPlugIn = (DataSourcePlugIn) dsPlugInMap.get(dbMasterId+"Main");
			if(mainPlugIn != null && com.zoho.conf.Configuration.getString("isu.maindb.maxsize")== null) {
				mainPlugIn.setMaxSize(maxSize);
			}
			DataSourcePlugIn dsPlugIn = (DataSourcePlugIn) dsPlugInMap.get(dbMasterId);
			if(dsPlugIn != null) {
				dsPlugIn.setMaxSize(maxSize);
			}
		}
	}
	
	/**
	 * The count is always read from a specific cluster (the main one when the id is null), but a
	 * null id is then passed on, so that one cluster's MAXCONNECTIONS value is applied to every
	 * cached plug-in.
	 */
	public static void refreshMaxConnectionCount(String dbMasterId) throws Exception
	{		
		Long dbMasterID = dbMasterId != null ? Long.valueOf(dbMasterId):DSParams.DBMASTERID;
        int maxConn = getCurrentMaxConnectionCount(dbMasterID);
        
        dbMasterID = dbMasterId != null ? Long.valueOf(dbMasterId) : null;
        refreshMaxConnectionCount(maxConn,dbMasterID);
	}
	
	/**
	 * Applies the size to master, slave and secondary-slave plug-ins and raises needsRestart;
	 * root-permission plug-ins are not resized here.
	 */
	public static void refreshMaxConnectionCount(int maxConnectionCount,Long dbMasterId) throws Exception
	{		
		LOGGER.entering("DataSourceHandler" , "reloadMaxConnectionCount");
		LOGGER.log( Level.INFO  , "Max Connection Count to update ... {0}" 
            , maxConnectionCount );		
		
		updateMaxSizeInPlugin(masterIdVSDataSourcePlugIn,dbMasterId, maxConnectionCount);
		updateMaxSizeInPlugin(slaveIdVSDataSourcePlugIn,dbMasterId, maxConnectionCount);
		updateMaxSizeInPlugin(secslaveIdVSDataSourcePlugIn,dbMasterId, maxConnectionCount);

		needsRestart = true;
	}
	
	/**
	 * Reads the secondary data source settings from configuration, updates the MySQL root password
	 * for SSH use and the main DS properties, then pushes the settings onto each existing plug-in
	 * of the cluster. It returns early when the setting is empty. Each plug-in is cast to
	 * ClusterDSPlugin.
	 */
	public static void refreshSecondaryDS( Long dbMasterId ) throws Exception 
	{
		LOGGER.log( Level.INFO , "DB Secondary Data Source propagation called for cluster {0}", new Object[]{ dbMasterId });
		String secondaryDSDetails = com.zoho.conf.Configuration.getString( "zcp.seconarydatasource.properties" );
		if (GridUtil.isNullOrEmpty(secondaryDSDetails)) {
			LOGGER.log( Level.INFO , "DB secondary data source is null or empty hence not proceeding further");
			return;
		}
		
		Map<String, String> secondaryDSMap = SecondaryDataSource.getSecDsAsMap(secondaryDSDetails);
		SASSshUtil.setMysqlRootPassword(secondaryDSMap.get("zcp.secondarypassword.root"));
		Properties secDSProps = new Properties();
		secDSProps.put("SECONDARYDATASOURCE", secondaryDSDetails);
		SASInitializer.appendMainDSProperties(secDSProps);
		
		AppServerMonitor.setConnectionCreator();
				
		//normal plugin
		DataSourcePlugIn dsPlugIn = getDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setSecondaryDS(secondaryDSDetails);
		}
		// main plugin		
		Object mainDSId = dbMasterId+"Main";		
		dsPlugIn = (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get( mainDSId );
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setSecondaryDS(secondaryDSDetails);
		}	
		// slave plugin
		dsPlugIn = getSlaveDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setSecondaryDS(secondaryDSDetails);

		}
		// secondary slave plugin
		dsPlugIn = getSecondarySlaveDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null)
		{
			((ClusterDSPlugin )dsPlugIn).setSecondaryDS(secondaryDSDetails);

		}
		// seq gen  plugin
		dsPlugIn = getSeqgenDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setSecondaryDS(secondaryDSDetails);

		}
		// ISU  plugin
		dsPlugIn = getIsuDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null)
		{
			((ClusterDSPlugin )dsPlugIn).setSecondaryDS(secondaryDSDetails);

		}
	}
	// Pushes the cluster specific additional DB connection URL properties to all plugins of the cluster.
	private static void refreshClusterSpecificDBURLProp( Long dbMasterId ) throws Exception 
	{		
		LOGGER.log( Level.INFO , "DB URL propagation called for cluster {0}", new Object[]{ dbMasterId });
		SelectQuery sq = new SelectQueryImpl( new Table("DBClusterConfiguration"));
		sq.addSelectColumn(new Column("DBClusterConfiguration","CLUSTERID"));
		sq.addSelectColumn(new Column("DBClusterConfiguration","PROPNAME"));
		sq.addSelectColumn(new Column("DBClusterConfiguration","PROPVAL"));
		
		Criteria crit1 = new Criteria(new Column("DBClusterConfiguration","PROPNAME"),"ADDITIONALCONNECTIONURLPROP",QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(new Column("DBClusterConfiguration","CLUSTERID"), dbMasterId, QueryConstants.EQUAL);
		Criteria crit3 = crit1.and(crit2);
		sq.setCriteria(crit3);
		
		DataObject dbclusdetails = DataAccess.get(sq);
		Iterator<?> rows = dbclusdetails.getRows( "DBClusterConfiguration" );
		//The data sources are updated only when the property is configured for the cluster.
		if(!rows.hasNext())
		{
			LOGGER.log( Level.INFO , "No rows found for the ADDITIONALCONNECTIONURLPROP hence not proceeding further");
			return;
		}
		String additionalDBURLProp = (String)dbclusdetails.getFirstValue("DBClusterConfiguration", "PROPVAL");
		LOGGER.log( Level.INFO , "DB connection URL additinal properties for cluster {0} is {1}", new Object[]{ dbMasterId,additionalDBURLProp });		
		if(additionalDBURLProp == null || additionalDBURLProp.isEmpty())
		{
			LOGGER.log( Level.INFO , "DB additional connection URL is null or empty hence not proceeding further");
			return;
		}
		//normal plugin		
		DataSourcePlugIn dsPlugIn = getDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setAdditionalDBURLProp(additionalDBURLProp);
		}
		// main plugin		
		Object mainDSId = dbMasterId+"Main";		
		dsPlugIn = (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get( mainDSId );
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setAdditionalDBURLProp(additionalDBURLProp);
		}	
		// slave plugin
		dsPlugIn = getSlaveDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setAdditionalDBURLProp(additionalDBURLProp);

		}
		// secondary slave plugin
		dsPlugIn = getSecondarySlaveDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null)
		{
			((ClusterDSPlugin )dsPlugIn).setAdditionalDBURLProp(additionalDBURLProp);

		}
		// seq gen  plugin
		dsPlugIn = getSeqgenDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null) 
		{
			((ClusterDSPlugin )dsPlugIn).setAdditionalDBURLProp(additionalDBURLProp);

		}
		// ISU  plugin
		dsPlugIn = getIsuDataSourcePlugIn(dbMasterId);
		if(dsPlugIn!=null)
		{
			((ClusterDSPlugin )dsPlugIn).setAdditionalDBURLProp(additionalDBURLProp);

		}
	}
	
	/**
	 * Resizes only the main-DB plug-in, and only for a null id or the main master id, unless
	 * isu.maindb.maxsize is configured; the main plug-in is expected to exist at that point.
	 */
	public static void refreshMaxConnectionCountForMainPlugin(int maxConnectionCount,Long dbMasterId) throws Exception
	{
		LOGGER.log( Level.INFO  , "Main Plugin Max Connection Count to update ... {0}" 
            , maxConnectionCount );		
		if(dbMasterId == null || dbMasterId.equals(DSParams.DBMASTERID))//update main ds maxsize only for main plugin master id
		{
			if(com.zoho.conf.Configuration.getString("isu.maindb.maxsize")== null) {
				DataSourcePlugIn mainPlugIn = (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get(DSParams.DBMASTERID+"Main");
				mainPlugIn.setMaxSize(maxConnectionCount);
			}
		}		
	}

	/**
	 * Sets the cached-connection limit on the main-DB plug-in for a null id or the main master id;
	 * other cluster ids are ignored.
	 */
	public static void refreshMaxCachedConnectionsCountForMainPlugin(int maxCachedConnectionsCount,Long dbMasterId) throws Exception
	{
		LOGGER.log( Level.INFO  , "Main Plugin Max Cached Connections Percent to update ... {0}" 
            , maxCachedConnectionsCount );

		if(dbMasterId == null || dbMasterId.equals(DSParams.DBMASTERID))//update main ds only for main plugin master id
		{
			DataSourcePlugIn mainPlugIn = (DataSourcePlugIn) masterIdVSDataSourcePlugIn.get(DSParams.DBMASTERID+"Main");
			((ClusterDSPlugin )mainPlugIn).setMaxCachedConnsSize(maxCachedConnectionsCount);
		}
		
	}
	
	public static int getCurrentMaxConnectionCount() throws Exception
	{
		return getCurrentMaxConnectionCount(DSParams.DBMASTERID);
	}
	
	/**
	 * Reads the MAXCONNECTIONS row of the cluster through DataAccess and parses it as an int, so
	 * the value must be present and numeric or the call throws.
	 */
	public static int getCurrentMaxConnectionCount(Long dbMasterId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl( new Table("DBClusterConfiguration"));
		sq.addSelectColumn(new Column("DBClusterConfiguration","CLUSTERID"));
		sq.addSelectColumn(new Column("DBClusterConfiguration","PROPNAME"));
		sq.addSelectColumn(new Column("DBClusterConfiguration","PROPVAL"));
		
		Criteria crit1 = new Criteria(new Column("DBClusterConfiguration","PROPNAME"),"MAXCONNECTIONS",QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(new Column("DBClusterConfiguration","CLUSTERID"), dbMasterId, QueryConstants.EQUAL);
		Criteria crit3 = crit1.and(crit2);
		sq.setCriteria(crit3);
		
		DataObject dbclusdetails = DataAccess.get(sq);
		int maxConn = Integer.parseInt((String)dbclusdetails.getFirstValue("DBClusterConfiguration", "PROPVAL"));
		LOGGER.log( Level.INFO , "Max connection count for cluster {0} is {1}", new Object[]{ dbMasterId,maxConn });
		return maxConn;
	}
	
	/**
	 * Each result row is a two-item list of cluster id and MAXCONNECTIONS text, parsed into a Long
	 * key and an Integer value; a repeated cluster id keeps the last row.
	 */
	public static Map<Long,Integer> getMaxConnectionCountForAllCluster() throws Exception
	{
		String clusterMaxConnSql = QueryProvider.get("com.adventnet.sas.util.DBConnectionUtil.GetDBClusterConfigPropValue", "MAXCONNECTIONS");
		Map<Long,Integer> cidVsMaxConn = new HashMap<Long,Integer>();
		List clusterMaxConn = DBUtil.getResultAsList(clusterMaxConnSql, 2);
		List maxConnDetails;
		for (int i = 0; i < clusterMaxConn.size(); i++) {
			maxConnDetails = (List)clusterMaxConn.get(i);
			Long cid = Long.parseLong((String)maxConnDetails.get(0));
			Integer maxConn = Integer.parseInt((String)maxConnDetails.get(1));
			cidVsMaxConn.put(cid,maxConn);
		}
		return cidVsMaxConn;
	}	

	/**
	 * Builds a plug-in from the cluster's details without caching it; the caller owns the new
	 * plug-in.
	 */
	public static DataSourcePlugIn createDataSourcePlugIn(Long dbMasterId) throws Exception 
	{
		Object dsObject = getDataSourceDetails(dbMasterId);
		Properties map = null;
		if(dsObject instanceof Map) //Map starts
		{
			Map<String, String> dsMap = (Map)dsObject;
			map = getDataSourceDetails(dsMap);
		}//Map ends
		else
		{
			DataObject dsDataObject = (DataObject)dsObject;
			map = getDataSourceDetails(dsDataObject, false);
		}	
		return SASInitializer.createDataSourcePlugIn(map);
	}

	/**
	 * Creates the data source plug-in for the given DB master id on a read-only app server.
	 * When running in read-only mode, the host is replaced with the mapped DR cluster IP.
	 *
	 * @param dbMasterId DB master id
	 * @return DataSourcePlugIn
	 * @throws Exception
	 */
	public static DataSourcePlugIn createDataSourcePlugInForRO(Long dbMasterId) throws Exception
	{
		LOGGER.info("Going to create dsplugin for RO App.Server");
		// Details come from DBSpaceDetail here, and the thread is not switched to the main
		// database first.
		Object dsObject = DBSpaceDetail.getForMasterID(dbMasterId);
		Properties map = null;
		if(dsObject instanceof Map) //Map starts
		{
			Map<String, String> dsMap = (Map)dsObject;
			map = getDataSourceDetails(dsMap);
		}//Map ends
		else
		{
			DataObject dsDataObject = (DataObject)dsObject;
			map = getDataSourceDetails(dsDataObject, false);
		}
		// The cluster label passed for the DR lookup is the master id itself.
		checkAndSetDRCip(map, dbMasterId);
		return SASInitializer.createDataSourcePlugIn(map);
	}

	/**
	 * On a main-DB thread the pool is rebuilt from the main DS properties and stored under both
	 * the plain and the "Main" keys. On other threads only the plain key is removed, so the next
	 * getDataSource call creates it again. Plug-in maps are left as they are in both cases.
	 */
	public static void removeDataSource() throws Exception {
		LOGGER.fine("masterIdVSAdminDB:"+masterIdVSAdminDB);
		LOGGER.fine("masterIdVSDataSource:"+masterIdVSDataSource);
		LOGGER.fine("masterIdVSDataSourcePlugIn:"+masterIdVSDataSourcePlugIn);
		Object dbMasterId = SASThreadLocal.getDBMasterId();
		if(SASThreadLocal.isMainDBThread())
		{
			DataSource ds = SASInitializer.createDataSourcePlugIn(SASInitializer.getMainDSProperties()).getDataSource();
			LOGGER.fine("masterIdVSDataSource:::0::"+masterIdVSDataSource);

			masterIdVSDataSource.put(dbMasterId, ds);
			dbMasterId = dbMasterId + "Main";
			masterIdVSDataSource.put(dbMasterId, ds);
		}
		else {
			masterIdVSDataSource.remove(dbMasterId);
		}
		LOGGER.fine("masterIdVSDataSource:::after removal::"+masterIdVSDataSource);

	}

	/**
	 * Handles abort-all propagation by queuing one executor task per cluster virtual id; failures
	 * are logged per id and do not stop the others.
	 */
	static class AbortConnections implements Propagator.Task{

		public void executeTask(List<Long> work,List<String> work1) throws Exception {
			for(final Long clusterVirtualId : work) {
				executor.submit(new Runnable() {
					public void run() {
						try {
							abortCluster(clusterVirtualId);
						}
						catch(Exception exc) {
							LOGGER.log(Level.INFO, "Exception while aborting connections", exc);
						}
					}
				});
			}
		}

	}

	/**
	 * Resolves the virtual id to its DB cluster id, using the first row of the lookup, and aborts
	 * every connection in the master, sequence-generator and ISU pools that exist. Slave pools are
	 * not touched, and the pools stay cached for reuse.
	 */
	public static void abortCluster(Long clusterVirtualId) throws Exception {
		String sql = QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.getDBClusterID" , clusterVirtualId);
		List<Long> clusterIDList = DBUtil.getResultsAsLong(sql, 10);
		Long clusterID = clusterIDList.get(0);
		DataSourcePlugIn plugin = DataSourceHandler.getDataSourcePlugIn(clusterID);
		DataSourcePlugIn seqgenPlugin = DataSourceHandler.getSeqgenDataSourcePlugIn(clusterID);
		DataSourcePlugIn isuPlugin = DataSourceHandler.getIsuDataSourcePlugIn(clusterID);
		if(plugin == null && seqgenPlugin == null && isuPlugin == null)
		{
			return;
		}
		if(plugin != null) {
			plugin.abortAllConnections();
		}
		if(seqgenPlugin != null) {
			seqgenPlugin.abortAllConnections();
		}
		if(isuPlugin != null) {
			isuPlugin.abortAllConnections();LOGGER.log(Level.INFO,"Aborted connections from ISU datasource");
		}
		LOGGER.log(Level.INFO,("All connections in the cluster:-" + clusterID + " are aborted due to error"));
	}

	/**
	 * Forces the next health check to reread the DB, by zeroing the TTL timestamp in the cached
	 * flow or invalidating DSCache otherwise. It marks the secondary slave as absent, then
	 * removes, aborts and releases idle-remover resources for both slave pools, so the next
	 * read-only request rebuilds them from fresh details.
	 */
	public static void abortSlaveConnections(Long dbMasterId) throws Exception {
		LOGGER.log(Level.SEVERE ,  "#$# Flushing Slave Datasource details... DBClusterId : " + dbMasterId );
		if (com.zoho.conf.Configuration.getBoolean("db.slave.health.cache.enabled", "false")) {
			masterIdVSUnhealthySlaveIP.put(MASTERID_VS_UNHEALTHY_SALVEIP_TIMESTAMP_KEY,"0");
		} else {
			CGCache cgCache = CGCache.getInstance("DSCache");
			cgCache.invalidate();
		}
		masterIdVSisSecondaryExist.put(dbMasterId, false);
		DataSource ds = null;
		ds = (DataSource) slaveIdVSDataSource.remove(dbMasterId);	
		if(ds != null) {
			DataSourcePlugIn dsPlugIn = (DataSourcePlugIn) slaveIdVSDataSourcePlugIn.remove( dbMasterId);
			if(dsPlugIn != null)
			{
				((ClusterDSPlugin) dsPlugIn).abortAllConnections(true);
			}
			com.zoho.cp.IdleConnectionRemover.removeResources(ds);//release the idle connection remover resources of the data source
		}	
		ds = (DataSource) secslaveIdVSDataSource.remove(dbMasterId);
		if(ds != null) {
			DataSourcePlugIn dsPlugIn = (DataSourcePlugIn) secslaveIdVSDataSourcePlugIn.remove( dbMasterId);
			if(dsPlugIn != null)
			{
				((ClusterDSPlugin) dsPlugIn).abortAllConnections(true);
			}
			com.zoho.cp.IdleConnectionRemover.removeResources(ds);//release the idle connection remover resources of the data source
		}		
	}

	/**
	 * For each propagated virtual id, a queued task resolves the DB cluster id and drops its slave
	 * pools; failures are logged per id.
	 */
	static class AbortSlaveConnections implements Propagator.Task{

		public void executeTask(List<Long> work,List<String> work1) throws Exception {
			for(final Long clusterVirtualId : work) {
				executor.submit(new Runnable() {
					public void run() {
						try 
						{
							LOGGER.log(Level.INFO ,  "#$# Flush slave Map called ... for : " + clusterVirtualId);
							String sql = QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.getDBClusterID" , clusterVirtualId);
							List<Long> clusterIDList = DBUtil.getResultsAsLong(sql, 10);
							abortSlaveConnections(clusterIDList.get(0));
						}
						catch(Exception exc) {
							LOGGER.log(Level.SEVERE, "Exception while flushing slave datasource Map ", exc);
						}
					}
				});
			}
		}
	}

	/**
	 * Pairs each count in work with the master id at the same position in work1 and stops at the
	 * shorter list. When appgroup.db.maxsize is configured, only the main plug-in is resized, and
	 * the task returns after the first pair.
	 */
	static class UpdateMaxDBConnections implements Propagator.Task{
		public void executeTask(final List<Long> work,final List<String> work1) throws Exception {
				executor.submit(new Runnable() {
					public void run() {
						try 
						{
							Iterator<Long> workItr = work.iterator();
							Iterator<String> work1Itr = work1.iterator();
							while(workItr.hasNext() && work1Itr.hasNext()) {
								int maxConnectionCount = workItr.next().intValue();
								String dbMasterId = work1Itr.next();
								if( com.zoho.conf.Configuration.getString("appgroup.db.maxsize") != null ) {
									refreshMaxConnectionCountForMainPlugin(maxConnectionCount,dbMasterId != null? Long.valueOf(dbMasterId):null);
										return;
								}
								else {
                                    refreshMaxConnectionCount(maxConnectionCount,dbMasterId != null ? Long.valueOf(dbMasterId):null);
								}
							}
						}
						catch(Exception exc) {
							LOGGER.log(Level.INFO, "Exception while updating max connections", exc);
						}
					}
				});
		}
	}
	
	/**
	 * For each propagated virtual id, a queued task resolves the DB cluster id and reapplies the
	 * cluster's extra connection-URL properties to its plug-ins.
	 */
	static class updateDBURL implements Propagator.Task{
		public void executeTask(List<Long> work,List<String> work1) throws Exception {
			for(final Long clusterVirtualId : work) {
				executor.submit(new Runnable() {
					public void run() {
						try 
						{
							LOGGER.log(Level.INFO ,  "Refresh DB URL called for " + clusterVirtualId);
							String sql = QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.getDBClusterID" , clusterVirtualId);
							List<Long> clusterIDList = DBUtil.getResultsAsLong(sql, 10);
							refreshClusterSpecificDBURLProp(clusterIDList.get(0));
						}
						catch(Exception exc) {
							LOGGER.log(Level.INFO, "Exception while updating DB URL", exc);
						}
					}
				});
			}
		}
	}

	/**
	 * For each propagated virtual id, a queued task resolves the DB cluster id and reapplies the
	 * configured secondary data source to its plug-ins.
	 */
	static class updateSecondaryDS implements Propagator.Task {
		public void executeTask(List<Long> work,List<String> work1) throws Exception {
			for(final Long clusterVirtualId : work) {
				executor.submit(new Runnable() {
					public void run() {
						try 
						{
							LOGGER.log(Level.INFO, "Refresh Secondary Data Source called for " + clusterVirtualId);
							String sql = QueryProvider.get("com.adventnet.sas.ds.DataSourceHandler.getDBClusterID" , clusterVirtualId);
							List<Long> clusterIDList = DBUtil.getResultsAsLong(sql, 10);
							refreshSecondaryDS(clusterIDList.get(0));
						}
						catch(Exception exc) {
							LOGGER.log(Level.INFO, "Exception while updating Secondary Data Source", exc);
						}
					}
				});
			}
		}

	}

	/**
	 * Uses only the first cluster id and the first role; when either list or its first entry is
	 * null or empty, it logs and returns without queuing work.
	 */
	static class flushIdleConnectionsOnHighUser implements Propagator.Task {
		public void executeTask(List<Long> work,List<String> work1) throws Exception {
			if( work == null || work.get(0)==null ||"".equals(work.get(0)) || work1 == null || work1.get(0)==null ||"".equals(work1.get(0)))
			{
				LOGGER.log(Level.INFO, "ClusterId/Role is null..skipping flush idle connections");
				return;
			}
			final Long clusterId = work.get(0);
			executor.submit(new Runnable() {
				public void run() {
					try 
					{
						LOGGER.log(Level.FINE,  "Flush Idle Connections called for Cluster ID " + clusterId);
						flush(clusterId,work1.get(0));
					}
					catch(Exception exc) {
						LOGGER.log(Level.INFO, "Exception while Flushing Idle Connections", exc);
					}
				}
			});
		}
	}

	private static final String SEQGEN_DS = "SeqGen";
	/**
	 * Set to true by refreshMaxConnectionCount once pool sizes have changed.
	 */
	public static boolean needsRestart = false;

}
