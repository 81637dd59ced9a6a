/*
 * Prepares the service layer at server start. create initializes crypto, and on cold start in
 * development mode it first adds markers. start checks disaster-recovery settings in production,
 * may install a proxy selector and a gRPC server, and arms the hang-up file watcher. It then runs
 * migrations, instrumentation, caches, Redis thread-local setup and initialize inside one
 * persistence transaction. initialize either provisions clusters and the main customer records
 * when DBCluster is empty, or reloads them from existing rows. It publishes the results into
 * static fields of DSParams and SASPreProcessor; a failure rolls the transaction back and
 * rethrows, and success commits and then registers further startup tasks.
 */
package com.adventnet.sas.startup;

import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.GridComponents;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.provisioning.LegacySecret;
import com.adventnet.sas.provisioning.RedisProvisioning;
import com.adventnet.sas.provisioning.Type;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.monitoring.ExcepHandler;
import com.adventnet.sas.server.AppServerFailoverNotifier;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridRemote;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.zoho.cache.cg.CacheInitializer;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.conf.Configuration;
import com.zoho.cp.DBConnectionTracer;
import com.zoho.cp.NoCIPDataSource;
import com.zoho.grpc.ServerBuilder;
import com.zoho.instrument.InstrumentInitializer;
import com.zoho.sas.clustermigration.ClusterMigrationUtil;
import com.zoho.sas.container.ConfProcessor;
import com.zoho.sas.container.ShutDownContainer;
import com.zoho.sas.proxy.SASProxySelector;
import com.zoho.sas.util.WatchFile;
import com.zoho.scheduler.TEAppServerFailoverHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <em>SASStartup</em> initializes the SAS objects during the server start.
 *
 * @see Service
 */
public class SASStartup implements Service {

	private static final Logger LOGGER = Logger.getLogger(SASStartup.class
			.getName());

	/**
	 * Filled only by the populate branch of initialize, one entry per provisioned cluster detail,
	 * and exposed to the package through getDefaultClusterDetails; being static it is shared by
	 * every instance.
	 */
	private static List<ClusterDetail> defaultClusterDetails = new ArrayList<ClusterDetail>();

	/**
	 * Path that addShutDownHook hands to WatchFile together with a ShutDownContainer callback.
	 */
	private static final String SHUTDOWN_HOOK_FILE_PATH = System
			.getProperty("user.home")
			+ File.separator
			+ "dad"
			+ File.separator
			+ "AdventNet"
			+ File.separator
			+ "Sas"
			+ File.separator
			+ "bin"
			+ File.separator
			+ "server.hangup";

	private static final String ENABLE_SHUTDOWN_HOOK_FOR_DEV_MODE = "enable.shutdown.hook.dev.mode";

	private static WatchFile watchFile = null;

	private static final String PROXY_PROPERTY_PATTERN = "com.zoho.sas.proxy.*";

	/**
	 * When this property is non-zero, its value sets the main data source pool size instead of the
	 * database's connection limit.
	 */
	public static final String ISU_MAX_SIZE_PROP = "isu.maindb.maxsize";

	private static final String CONTAINER_HOME = System.getProperty("user.home") + File.separator + "dad" + File.separator + "AdventNet" + File.separator + "Sas" + File.separator + "bin";

	/**
	 * Prefix for the synthetic heap lines that createVmArgs appends after the real JVM input
	 * arguments.
	 */
	private static final String INITIAL_HEAP_SIZE = "-XX:InitialHeapSize = ";

	private static final String MAX_HEAP_SIZE = "-XX:MaxHeapSize = ";

	public static final String VM_ARGS_FILE = CONTAINER_HOME + "/vm_args.txt";

	private static final String RESTART_INFO_FILE = CONTAINER_HOME + "/restart.info";

        /**
         * Read once when the class loads; 8888 is used when the property is absent.
         */
        private static final int GRPC_PORT = Configuration.getInteger("sas.grpc.port", 8888);

	/**
	 * The certificate, PEM key and CA files below are used only for the mutual-TLS gRPC mode.
	 */
	private static final String BULLET_DIR_PATH = System.getProperty("user.home") + "/.bullet";

	private static final String CERT_ABSOLUTE_PATH = BULLET_DIR_PATH + "/bullet.crt";

        private static final String PRIVATE_KEY_IN_PEM_ABSOLUTE_PATH = BULLET_DIR_PATH + "/bullet.pem";

        private static final String CA_CERT_ABSOLUTE_PATH = BULLET_DIR_PATH + "/ca.crt";

	private static final String USE_BULLET_CERTS_FOR_GRPC_AUTH = "sas.grpc.use.bullet.certs";

	private static final String CLIENT_AUTH = "sas.grpc.client.auth.enabled";

	private static final String ZAC_TRUSTED_SERVICE = "ZAC";

	private static final String WATSON_TRUSTED_SERVICE = "ZDCM-Watson";

	private static final long CERT_RELOAD_TIME_IN_HOURS = 3;

	/**
	 * Defaults to LEGACY_DB; the two flags below derive from it. For example, "shareddb" makes
	 * both flags true, while "rds" in lower case makes both false, because the RDS test is
	 * case-sensitive.
	 */
	public static final String SAS_DB_TYPE = Configuration.getString("zcp.sas.db.type", "LEGACY_DB");

	public static final boolean IS_COMPACT_DEPLOYMENT = SAS_DB_TYPE.equalsIgnoreCase("SHAREDDB");

	public static final boolean IS_CREATEDS_VIA_JDBC = SAS_DB_TYPE.equals("RDS") || IS_COMPACT_DEPLOYMENT;


	/**
	 * Default constructor
	 */
	public SASStartup() {
	}

	@Override
	public void create(DataObject serviceDO) throws Exception {
		// Markers are added only on a cold start in development mode; crypto is initialized on
		// every call.
		if(SASPreProcessor.isColdStart && com.adventnet.sas.provisioning.Configuration.DEVELOPMENT_MODE) {
			LegacySecret.addMarkers();
		}
		com.adventnet.sas.provisioning.Configuration.initCrypto(); //No I18N
	}


	@Override
	public void destroy() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void start() throws Exception {

		// Disaster-recovery properties are validated only in production.
		if(Configuration.getBoolean("production"))
		{
			ConfProcessor.validateDrRelatedConfProps();
		}
		
		// creating and registering proxyselector
		try {
			// getBoolean returns a Boolean here, hence the null check. The selector is installed
			// only when the flag is true and app.context is empty.
			Boolean useProxy = Configuration
					.getBoolean("com.zoho.sas.proxy.enable");
			if (useProxy != null && useProxy
					&& Configuration.getString("app.context").isEmpty()) {
				SASProxySelector sasProxySelector = new SASProxySelector();
				ProxySelector.setDefault(sasProxySelector);
			}

		} catch (Exception e) {
			// Failures are logged and not rethrown, so startup continues with the JVM's default
			// proxy selector.
			LOGGER.log(Level.SEVERE, "Exception while initializing Proxy Selector ", e);
		}
		
		// gRPC starts only in production, when sas.grpc.server.start is not false (it defaults to
		// "true") and app.context is empty.
		if(Configuration.getBoolean("production") && Configuration.getBoolean("sas.grpc.server.start","true") && Configuration.getString("app.context").isEmpty()) {
                        gRpcInit();
                }

	
		// The watcher is armed before the transaction begins, so it runs whatever the outcome of
		// the database steps below.
		SASStartup.addShutDownHook();

		// Every step up to commitTransaction shares this transaction; the catch block below rolls
		// it back.
		SASPersistenceUtil.beginTransaction();
		LOGGER.log(
				Level.INFO,
				"Is the transaction on {0}",
				new Integer(SASPersistenceUtil.getTransactionManager()
						.getStatus()));

		Column c = new Column("DBCluster", "USERNAME");
		// The result is used only to tell whether DBCluster already holds any rows.
		Criteria cc = new Criteria(c, "*", 2); // this is a dummy query

		List tables = new ArrayList();
		tables.add("DBCluster");
		try {
			// Migrations run once; later starts skip them because the grid configuration then
			// contains migrations-completed.
			if(!MigrationUtil.propertyExistsInGridConf("migrations-completed")) {
				MigrationUtil.migrate();
			}

			InstrumentInitializer.initialize();
			CacheInitializer.initialize();
			// Runs before initialize, so the Redis thread-local flag is already set when the main
			// data source is cached.
			configureRedisForTLCache();

			DataObject da = SASPersistenceUtil.getDataObject(tables, cc);
			// An empty DBCluster marks a first start. initialize then provisions clusters and
			// customer rows and Redis is provisioned; otherwise the existing rows are loaded.
			boolean populate = da.isEmpty();
			this.initialize(populate);
			if(populate) {
				RedisProvisioning.provisionRedis();
			}
			DBConnectionTracer.startDBConnectionMonitor();
			this.createSymbolicLink();
			if(Configuration.getString("app.context").isEmpty()) {
				// Same empty app.context condition used for the proxy selector and gRPC.
				this.createVmArgs();
			}
		} catch (Exception ex) {
			// Any failure rolls back, wraps and rethrows, so start fails before the commit and
			// before the registrations below.
			SASPersistenceUtil.rollback();
			throw new Exception("Exception while starting SASStartup ", ex);
		}

		SASPersistenceUtil.commitTransaction();

		// These registrations happen only after the commit has succeeded.
		StartupChecker.register(new TaskEngineStartup());

		StartupChecker.register(new MICSStartup());

		AppServerFailoverNotifier.register(new TEAppServerFailoverHandler());

		return;
	}

	/**
	 * Starts a gRPC server on GRPC_PORT with the HealthCheckMetrics service. Mutual TLS is chosen
	 * when bullet.crt exists and the bullet-certs property is not false; only the certificate file
	 * is checked, not the key or CA. Plain mode is used otherwise. Every exception is caught and
	 * logged at WARNING, so a gRPC failure never stops server startup.
	 */
	private static void gRpcInit(){
                try{
			boolean isBulletFolderExists = Files.exists(Paths.get(CERT_ABSOLUTE_PATH));
			LOGGER.log(Level.INFO, ".bullet folder present: {0}", isBulletFolderExists);
                        LOGGER.log(Level.INFO, "Starting gRPC server");
			ServerBuilder serverBuilder = null;
			boolean useBulletCertsForSsl = Configuration.getBoolean(USE_BULLET_CERTS_FOR_GRPC_AUTH, true);
                        if (isBulletFolderExists && useBulletCertsForSsl)
			{
				LOGGER.info("Starting gRPC server in SSL mode");
				/* reload certs every CERT_RELOAD_TIME_IN_HOURS hours */
				serverBuilder = ServerBuilder.newMutualSecureServerBuilder(GRPC_PORT, new File(CERT_ABSOLUTE_PATH), new File(PRIVATE_KEY_IN_PEM_ABSOLUTE_PATH), new File(CA_CERT_ABSOLUTE_PATH), false, CERT_RELOAD_TIME_IN_HOURS);
				// Authorization is enabled only when client auth is configured; the trusted
				// services below are added in either case.
				if (Configuration.getBoolean(CLIENT_AUTH))
				{
					serverBuilder.enableAuthorization();
				}
				serverBuilder.addTrustedService(ZAC_TRUSTED_SERVICE);
				serverBuilder.addTrustedService(WATSON_TRUSTED_SERVICE);

				String appName = Configuration.getString("zcp.app.name");
				if (appName != null && !appName.isEmpty())
				{
					// replace removes every "-ro" in the name, so "billing-ro" is trusted as
					// "billing".
					appName = appName.replace("-ro", "");
					serverBuilder.addTrustedService(appName);
				}
			}
			else
			{
				LOGGER.info("Starting gRPC server in plain mode");
				serverBuilder = ServerBuilder.newSimpleServerBuilder(GRPC_PORT);
			}
			try {
				// The service must be added before build(); the server is started immediately
				// after building.
				serverBuilder.addService(new com.zoho.sas.appserver.HealthCheckMetrics());
				serverBuilder.build().start();
				LOGGER.log(Level.INFO, "gRPC server started. Listening on port {0}", GRPC_PORT);
			}catch(IOException e) {
				LOGGER.log(Level.WARNING,"Failed to start gRPC server:", e);
			}
                }catch(Exception excp)
                {
			LOGGER.log(Level.WARNING,"Exception occurred while starting gRPC server:", excp);
                }
        }

	/*
	 * Adds a shutdown hook watching the server.hangup file, in production or
	 * when it is enabled for development mode.
	 */
	private static void addShutDownHook() {

		// Active in production, or in development when the dev-mode property enables it.
		if (Configuration.getBoolean("production") || Configuration.getBoolean(ENABLE_SHUTDOWN_HOOK_FOR_DEV_MODE)) {
			watchFile = new WatchFile(new File(SASStartup.SHUTDOWN_HOOK_FILE_PATH), new ShutDownContainer());
			watchFile.start();
		}
	}

	/*
	 * For dev setup, it creates link to ROOT WEB-INF conf folder.
	 */
	private void createSymbolicLink() throws IOException {
		// Development only. Any existing conf_root is deleted first, because
		// Files.createSymbolicLink fails when the target path already exists. The link is
		// recreated only when both WEB-INF directories are present.
		if(!Configuration.getBoolean("production")) {
			String home = Configuration.getString("app.home");
			// Both paths climb two levels above app.home to reach sibling web applications.
			String rootPath = home + "/../../ROOT/WEB-INF";
			String gridPath = home + "/../../grid/WEB-INF";

			File gridFile = new File(gridPath);
			File rootFile = new File(rootPath);
			File conf_rootFile = new File(gridPath + "/conf_root");
			conf_rootFile.delete();
			if (gridFile.exists() && rootFile.exists()) {
				Files.createSymbolicLink(Paths.get(gridPath, "conf_root"), Paths.get(rootPath, "conf"));
				LOGGER.log(Level.INFO, "Created symbolic link grid/WEB-INF/conf_root pointing to ROOT/WEB-INF/conf");
			}
		}
	}

	/**
	 * If Redis is configured for SAS Threadlocal
	 * This will configure Redis connection for storing objects in SAS Threadlocal
	 */
	private void configureRedisForTLCache() throws Exception {
		// Enabled only for "true" in any case, and skipped on a slave grid or a read-only app.
		// Sharding is tried first. If it is not set up, a single pool is created unless the server
		// IP is "default". A pool failure is logged and audited but not rethrown, leaving the flag
		// false.
		String useRedis = SASInitializer.getProp("useRedisForSASThreadLocal");
		if(useRedis!=null && useRedis.equalsIgnoreCase("true")) {
			if(!(SiteReplicationUtil.isSlaveGrid() || com.adventnet.sas.provisioning.Configuration.isAppReadOnly)){
				if(RedisSpaceDetail.initSharding()){
					RedisSpaceDetail.isRedisConfiguredForTLCache = true;
				}else{
					// Initialize Redis only if a Redis server is configured
					String server = com.adventnet.sas.provisioning.Configuration.get("redis-server-ip");
					if(!("default".equals(server))) {
						try{
							RedisConnectionPoolHandler.initialize("redisspacedetail", RedisSpaceDetail.REDIS_POOL_CONFIG);
							RedisSpaceDetail.isRedisConfiguredForTLCache = true;
						} catch (Exception exp){
							LOGGER.log(Level.SEVERE, "Exception while initializing RedisSpaceDetail : ", exp);
							APIFactory.getAuditLocal().audit("Exception while initializing RedisSpaceDetail : "+exp);	
						}
					}
					else{
						LOGGER.log(Level.INFO, "Redis for SAS Threadlocal is enabled but redis server and/or port is not configured. Hence not caching SASThreadlocal info. in Redis.");
					}
				}
			}
		}
	}

	/**
	 * Any initializations to be done for SAS should go here
	 *
	 * @param populateDbserverInfo
	 * @throws Exception
	 */
	private void initialize(boolean populateDbserverInfo) throws Exception {
		// On a first start, each cluster detail's addresses are registered and the cluster is
		// provisioned with its main services marked. The grid is then provisioned and the
		// organization, customer database, domain and account rows are added from
		// SASUserConfig.xml. Otherwise the schema host is checked and the customer and cluster
		// rows are loaded. Both paths then publish into DSParams, cache the main data source, size
		// its pool, install handlers and update the grid mode.
		Long mainClusterID = null;
		Long customer_id = null;
		Long gvnID = null;
		String clusterIP = null;
		String masterIP = null;

		String organizationName = SASInitializer.getProp("organizationname");
		String schemaName = SASInitializer.getProp("schemaname");
		// Stays 0 on the populate path, so the pool is resized there only if the ISU property is
		// non-zero.
		int maxConnections = 0;
		if (populateDbserverInfo) {
			Iterator cds = GridComponents.getClusterDetails().iterator();
			while (cds.hasNext()) {
				ClusterDetail cd = (ClusterDetail) cds.next();
				// The master, slave and secondary-slave addresses are each registered together
				// with the cluster's public IP.
				GridNode.addAddress(cd.publicIP, false, true);
				GridNode.addAddress(cd.masterIP, true, true, cd.publicIP);
				GridNode.addAddress(cd.slaveIP, true, true, cd.publicIP);
				List<String> secSlaves = cd.secondarySlaves;
				for (int i = 0; i < secSlaves.size(); i++) {
					GridNode.addAddress(secSlaves.get(i), true, true, cd.publicIP);
				}
				// On a slave grid, MySQL clusters take the main grid's cluster label before they
				// are provisioned.
				if (SiteReplicationUtil.isSlaveGrid() && cd.getType().contains("MYSQL")) {
					cd.clusterLabel = SiteReplicationUtil.getMGMainClusterLabel();
				}
				DataObject cluster = APIFactory.getProvisioningRemote().provisionCluster(cd, false, false);

				defaultClusterDetails.add(cd);

				// Only provisioned results containing DBCluster set the IDs and IPs. With two such
				// cluster details, the values from the second one remain.
				if (cluster.getTableNames().contains("DBCluster")) {
					Row r = cluster.getFirstRow("DBCluster");
					// DEDICATED mirrors the boolean build.type setting.
					r.set("DEDICATED", Configuration.getBoolean("build.type"));
					mainClusterID = (Long) cluster.getFirstValue("DBCluster", "DBCLUSTERID");
					cluster.updateRow(r);
					DataAccess.update(cluster);

					gvnID = (Long) cluster.getFirstValue("GridVirtualNode", "VIRTUALNODEID");
					clusterIP = cd.publicIP;
					masterIP = cd.masterIP;
				}
				// Seeds fixed statistics against the current mainClusterID; MAXDSPERSCHEMA is set
				// only for compact deployments.
				Row clusterStats = new Row("ClusterStats");
				clusterStats.set("DBCLUSTERID", mainClusterID);
				clusterStats.set("TOTALDATASPACE", new Long(2));
				clusterStats.set("USEDDATASPACE", new Long(2));
				clusterStats.set("TOTALDATABASE", new Long(1));
				clusterStats.set("MAXDATASPACE", new Long(504));
				if(IS_COMPACT_DEPLOYMENT) {
					clusterStats.set("MAXDSPERSCHEMA", new Long(10000));
				}

				cluster.updateRow(clusterStats);
				Row dataSizeperUser = new Row("DataSizeperUser");
				dataSizeperUser.set("TYPE", "Default");
				cluster.addRow(dataSizeperUser);

				// Marks as main only the GridServices rows whose metadata type is MYSQL, BACKUP or
				// POSTGRES.
				Iterator gsIt = cluster.getRows("GridServices");
				while (gsIt.hasNext()) {
					Row r = (Row) gsIt.next();
					Long metadataID = (Long) r.get("METADATAID");
					String name = Type.getName(metadataID);
					if (name.equals("MYSQL") || name.equals("BACKUP") || name.equals("POSTGRES")) {
						r.set("ISMAIN", Boolean.TRUE);
						cluster.updateRow(r);
					}
				}
				// A second update persists the statistics, the DataSizeperUser row and the ISMAIN
				// flags added since the first update.
				DataAccess.update(cluster);
			}

			// Runs once, after every cluster detail has been provisioned.
			APIFactory.getSiteReplicationRemote().provisionGrid();

			// With app.home "/opt/app" on Unix this resolves to
			// "/opt/app/conf/SAS/SASUserConfig.xml".
			String path = Configuration.getString("app.home")
					+ File.separator + "conf" + File.separator + "SAS"
					+ File.separator + "SASUserConfig.xml";
			LOGGER.info("conf path created is " + path);

			File file = new File(path);
			URL url = file.toURL();
			DataObject userOrgDetails = null;

			userOrgDetails = Xml2DoConverter.transform(url, false);

			Row organization = userOrgDetails.getFirstRow("AaaOrganization");
			// ORG_ID from the XML is reused as CUSTOMERID in the CustomerDatabase and UserDomains
			// rows; NAME and CREATEDTIME are overwritten.
			Object obj = organization.get("ORG_ID");
			organization.set("NAME", organizationName);
			organization.set("CREATEDTIME", new Long(System.currentTimeMillis()));
			userOrgDetails.updateRow(organization);

            Row customerDb = new Row("CustomerDatabase");
            customerDb.set("CUSTOMERID", obj);
            customerDb.set("DBMASTERID", mainClusterID);
            customerDb.set("SCHEMANAME", schemaName);
            // A database is marked dedicated unless the deployment is compact.
            customerDb.set("DEDICATEDDATABASE", !IS_COMPACT_DEPLOYMENT);
            userOrgDetails.addRow(customerDb);

            Row userDomains = new Row("UserDomains");
			userDomains.set("ISRESERVED", new Integer(1));
			userDomains.set("CUSTOMERID", obj);
			userDomains.set("ID", new Long(1));

			// Three SASAccounts rows share ID 1: the organization name, admin and guest.
			Row sasAccounts = new Row("SASAccounts");
			sasAccounts.set("ID", new Long(1));
			sasAccounts.set("LOGINNAME", organizationName);
			sasAccounts.set("LINKEDLOGINNAME", organizationName);

			userOrgDetails.addRow(userDomains);
			userOrgDetails.addRow(sasAccounts);

			Row sasUserAccounts = new Row("SASAccounts");
			sasUserAccounts.set("ID", new Long(1));
			sasUserAccounts.set("LOGINNAME", "admin");
			sasUserAccounts.set("LINKEDLOGINNAME", "admin");
			userOrgDetails.addRow(sasUserAccounts);

			Row sasUserAccounts1 = new Row("SASAccounts");
			sasUserAccounts1.set("ID", new Long(1));
			sasUserAccounts1.set("LOGINNAME", "guest");
			sasUserAccounts1.set("LINKEDLOGINNAME", "guest");
			userOrgDetails.addRow(sasUserAccounts1);
			LOGGER.info("alex test :  userOrgDetails  " + userOrgDetails);
			// All rows are written in one add, and the returned object supplies the customer ID.
			DataObject uo = DataAccess.add(userOrgDetails);

			customer_id = (Long) uo.getFirstValue("CustomerDatabase","CUSTOMERID");
			// Seeds site-replication state only for a production slave grid that is not using a
			// predeployed data source and whose main cluster is not split. The row records the
			// main grid's replicating host for this master IP.
			if (Configuration.getBoolean("production")
					&& !SASPreProcessor.isPredeployedDatasource
					&& SiteReplicationUtil.isSlaveGrid()
					&& !SiteReplicationUtil.doesMainClusterSplitted()) {
				LOGGER.log(
						Level.INFO,
						"This is a slave Grid, Starting mode is Cold and the cluster is not splitted");
				String mgMasterIP = ClusterMigrationUtil.getReplicatingHost(masterIP, "MYSQL");
				LOGGER.log(
						Level.INFO,
						"clusterIP of DR grid {0}, masterIP of main grid {1} and virtualnodeid {2}",
						new Object[] { clusterIP, mgMasterIP, gvnID });
				DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.grid.actions.ConfigureSiteReplicationAction.InsertClusterDetails",
						gvnID,mgMasterIP,SiteReplicationUtil.UP,SiteReplicationUtil.NOT_CONFIGURED));
				LOGGER.log(Level.INFO,
						"SiteReplicationState table is inserted successfully........");
			}

		} else {
			// Protects against writing to the wrong schema: in production a stored mainclusterip
			// must equal the host property. A mismatch throws, and start then rolls back. A null
			// or empty stored value skips the check.
			String cipGridConfiguration = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue","mainclusterip"),1);
			if (Configuration.getBoolean("production") && cipGridConfiguration != null && !"".equals(cipGridConfiguration)) {
				String maincip = SASInitializer.getProp("host");
				if (!maincip.equals(cipGridConfiguration)) {
					throw new IllegalStateException("ClusterIP in GridConfiguration table (" + cipGridConfiguration +
					") is not same as that of Main CIP (" + maincip + ") Possible wrong schema write. Please check the gridtype.");
				}
			}
			DataObject customer_details = getMainDBServerDetails(organizationName);
			Row ro = customer_details.getFirstRow("CustomerDatabase");
			customer_id = (Long) ro.get("CUSTOMERID");
			mainClusterID = (Long) ro.get("DBMASTERID");
			// The same existence test decides whether getMainDBServerDetails joins
			// DBClusterConfiguration. That table stores MAXCONNECTIONS as a string PROPVAL; the
			// fallback reads an integer column from DBCluster.
			if(doesTableExist("DBClusterConfiguration")) {
				Criteria crit = new Criteria(new Column("DBClusterConfiguration", "PROPNAME"), "MAXCONNECTIONS", QueryConstants.EQUAL);
				Row dbClusterConfig = customer_details.getRow("DBClusterConfiguration", crit);
				maxConnections = Integer.parseInt((String)dbClusterConfig.get("PROPVAL"));
			} else {
				Row dbCluster = customer_details.getFirstRow("DBCluster");
				maxConnections = (Integer)dbCluster.get("MAXCONNECTIONS");
			}
		}
		// These statics are what other code reads afterwards, so they are set only once both
		// branches have resolved the IDs.
		DSParams.MAIN_CUSTOMER_NAME = organizationName;
		DSParams.MAIN_CUSTOMER_ID = customer_id;
		DSParams.SCHEMA_NAME = schemaName;
		DSParams.DBMASTERID = mainClusterID;
		DSParams.DB_NAME = SASInitializer.getProp("dbname");

		SASPreProcessor.metadataSchema = schemaName;
		LOGGER.log(Level.INFO, "SASDB Masterid {0}", mainClusterID);
		SASDataSource.addMainDataSourceToCache(mainClusterID);

		// if user does not want NoCIPDataSource
		if (!Configuration.getBoolean("sas.useclusterip", "true")) {
			NoCIPDataSource.setMainDBMasterId(DSParams.DBMASTERID);
		}

		checkAndAuditRestartInfo();

		DataSourcePlugIn dataSourcePlugIn = DataSourceHandler
				.getMainDataSourcePlugIn();
		// The ISU property wins when set; maxConnections is passed as its fallback. For example, a
		// database limit of 50 with the property set to 80 gives a pool of 80.
		if (maxConnections != 0 || Configuration.getInteger(ISU_MAX_SIZE_PROP) != 0) {
			dataSourcePlugIn.setMaxSize(Configuration.getInteger(ISU_MAX_SIZE_PROP, maxConnections));
		}

		StartupNotification stn = new StartupNotification();
		stn.initialize();
		ExcepHandler excep = new ExcepHandler();
		// ExcepHandler becomes the JVM-wide handler for uncaught exceptions in any thread.
		Thread.setDefaultUncaughtExceptionHandler(excep);

		/* Set Multi Grid is enabled or not to handle backward compatibility */
		setMultiGrid();

		//Updates the grid mode for the current replication state. (i.e., master / slave).
		boolean isMasterGrid = SiteReplicationUtil.isMasterGrid();
		// The grid mode is updated from the current master or slave replication state.
		SiteReplicationUtil.updateGridModeOnStartup(isMasterGrid);
	}

	/**
	 * Returns true when the named ShowTables query yields any row for the table.
	 */
	private static boolean doesTableExist(String tablename) throws Exception{

		return DBUtil.hasResult(QueryProvider.get("com.adventnet.sas.util.MigrationUtil.ShowTables",tablename));

	}
	private void populateAndProvisionRedisCluster(boolean populate) {
	}

	/**
	 * Joins AaaOrganization to CustomerDatabase on ORG_ID = CUSTOMERID and then to DBCluster on
	 * DBMASTERID = DBCLUSTERID. It adds DBClusterConfiguration on CLUSTERID when that table
	 * exists. All columns are selected and filtered by organization name; the caller reads the
	 * first CustomerDatabase row.
	 */
	private DataObject getMainDBServerDetails(String mainOrganizationName) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaOrganization"));
		String[] org_id = {"ORG_ID"};
		String []customerid = {"CUSTOMERID"};
		String []dbMasterId = {"DBMASTERID"};
		String []dbClusterId = {"DBCLUSTERID"};
		String []dbClusterConfigId = {"CLUSTERID"};
		sq.addJoin(new Join("AaaOrganization", "CustomerDatabase", org_id, customerid, 2));
		sq.addJoin(new Join("CustomerDatabase", "DBCluster", dbMasterId, dbClusterId, 2));
		sq.addSelectColumn(new Column(null,"*"));
		if(doesTableExist("DBClusterConfiguration")) {
			sq.addJoin(new Join("DBCluster", "DBClusterConfiguration", dbClusterId, dbClusterConfigId, 2));
		}
		Criteria cc = new Criteria(new Column("AaaOrganization", "NAME"),
				mainOrganizationName, QueryConstants.EQUAL);
		sq.setCriteria(cc);
		return DataAccess.get(sq);
	}

	/**
	 * Check if the application server was forcibly shutdown. If yes, then audit the details captured
	 * in the file.
	 */
	private void checkAndAuditRestartInfo() throws Exception
	{
		File file = new File(RESTART_INFO_FILE);
		LOGGER.info("File restart.info exists ? " + file.exists());
		if(file.exists())
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// Only the first line is used. An empty file skips the audit but is still deleted.
			String error = reader.readLine();
			LOGGER.info("Previous app. server failure info: " + error);
			reader.close();
			if(error != null)
			{
				error = error.trim();
				GridRemote remote = APIFactory.getGridRemote();
                                String affectedNode = remote.getLocalServerAddress();
				String sql = QueryProvider.get("com.adventnet.sas.startup.SASStartup.getCategory", GridService.USERNAME, affectedNode);
				String appServerGrid = DBUtil.getResult(sql, 1);
				// The failure is audited under USERNAME@local address, with the app server group
				// looked up for that node.
				APIFactory.getAuditLocal().logFailure(GridService.USERNAME + "@" + affectedNode, error + " App Server Group: " + appServerGrid, "APPLICATION_SERVER");
			}
			// Deleting the file stops the same failure from being audited again on the next start.
			file.delete();
		}
	}

	//To log vm arguments of appserver
		private void createVmArgs() {
			// Overwrites vm_args.txt on each start. The TreeSet sorts the JVM input arguments and
			// drops duplicates, and the heap init and max values are added as extra lines.
			// Failures are logged at INFO and never thrown.
			try (PrintWriter writer = new PrintWriter(VM_ARGS_FILE, "UTF-8")) { //No I18N

				RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
				TreeSet<String> vmArgs = new TreeSet<String>();
				List<String> arguments = runtimeMxBean.getInputArguments();
				vmArgs.addAll(arguments);

				MemoryUsage memHeapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
				try{
					vmArgs.add(INITIAL_HEAP_SIZE + String.valueOf(memHeapUsage.getInit()));
					vmArgs.add(MAX_HEAP_SIZE + String.valueOf(memHeapUsage.getMax()));
				}catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception while fetching memory Arguments for the appserver");
				}

				for(String vmArg : vmArgs ) {
					writer.println(vmArg);
				}
			
			}catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while fetching VM Arguments for the appserver");
			}
		}

	/**
	 * Returns the live static list itself, so callers see later additions.
	 */
	static List<ClusterDetail> getDefaultClusterDetails() throws Exception {
		return SASStartup.defaultClusterDetails;
	}

	/**
	 * To set multi grid capability as default
	 * This is to handle backward compatibility
	 * @throws Exception
	 */
	private static void setMultiGrid() throws Exception {
		// If the lookup throws, is_multi_grid keeps its prior value. Otherwise Boolean.valueOf
		// maps "true" in any case to true and any other text to false.
		String multiGrid = null;
		try {
			multiGrid = com.adventnet.sas.provisioning.Configuration.get("multiGrid");
		} catch(Exception ex) {
			LOGGER.log(Level.INFO,"No rows found for multiGrid configuration in GridConfiguration so it will be set as false");
		}
		if(multiGrid != null) {
			DSParams.is_multi_grid = Boolean.valueOf(multiGrid);
		}
	}

}
