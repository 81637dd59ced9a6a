/*
 * Brings an application server into service once the startup notification topic delivers its
 * properties. After initialize has subscribed this listener, onMessage runs a fixed sequence:
 * register or look up this server's grid row in one transaction, build the reference schema and
 * re-encrypt stored passwords on a cold start, then run the numbered schema migrations while
 * recording progress in the "migrations-completed" setting. After that it starts the monitors and
 * watchers and creates free dataspaces on a cold production start. The static appServerID set
 * during provisioning is shared with getAppServerID and the connection-tracing entry, and the
 * instance field startType decides which migration steps run.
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
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.accounts.AccountSizingUtil;
import com.adventnet.sas.accounts.AccountUtil;
import com.adventnet.sas.ds.ConnectionTracer;
import com.adventnet.sas.ds.DSParams;
import com.adventnet.sas.ds.DataSourceHandler;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.RedisSpaceDetail;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.ds.SpaceDetailCache;
import com.adventnet.sas.provisioning.AppSvrDetail;
import com.adventnet.sas.provisioning.ReplacementPreference;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.QuorumKeepAliveUpdater;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.AppServerMonitor;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.server.PropagationWatcherService;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.server.TransientAppServerMonitor;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.adventnet.sas.util.SiteReplicationUtil;
import com.adventnet.sas.util.TagUtil;
import com.zoho.cache.cg.RedisConnectionPoolHandler;
import com.zoho.cache.cg.RedisConnectionTracerUtil;
import com.zoho.conf.Configuration;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.container.AppResources;
import com.zoho.sas.util.DBConnectionTracingUtil;

import jakarta.transaction.TransactionManager;

import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Messenger delivers the startup payload to onMessage through the MessageListener contract.
 * Nothing happens until initialize has subscribed the instance, so the listener must be created
 * and initialized before the topic fires.
 */
public class StartupNotification implements MessageListener
{
   private static final Logger LOGGER = Logger.getLogger(StartupNotification.class.getName());
   /**
    * Holds "cold" until onMessage replaces it with the payload's "start.type". Several migration
    * cases compare it with "cold" to decide whether a step runs only on cold starts or only on
    * warm ones.
    */
   private String startType = "cold";
   /**
    * Static, so the value is visible through getAppServerID. provisionApplicationServer sets it to
    * the server id it found or created, and it stays null on transient servers because they skip
    * provisioning.
    */
   private static Long appServerID;
   /**
    * Key resolved through QueryProvider in setAppServerGroupName, with the username and local
    * address as the query arguments.
    */
   private static final String FETCH_APP_SERVER_GROUP_NAME = "com.adventnet.sas.startup.SASStartup.getCategory";

   /**
    * Must run before the startup notification is published, because onMessage is reached only
    * through this subscription.
    */
   public void initialize () throws Exception {
      LOGGER.log( Level.INFO, "Initializing. Will register with startupNotification topic ");
      Messenger.subscribe ( "startupNotification" , this , true , null  ) ;
   }

   /**
    * Steps run in a fixed order: provisioning, connection-config migration, the cold-start
    * reference schema, the numbered migrations, then monitors and dataspace creation. Most
    * failures are wrapped in RuntimeException and abort startup. The last block, which enables
    * auto dataspace creation, only logs its failures.
    */
   public void onMessage(Object object) 
   {
      String schemaName = null;
      String warName = Configuration.getString("app.context");
      boolean isProduction = Configuration.getBoolean("production");
      // Transient app servers never get a grid row. They only enable connection tracing with 0, so
      // appServerID stays null for them.
      if(!(com.zoho.conf.Configuration.getBoolean("is.transient.app.server","false"))) {
         provisionApplicationServer(isProduction, warName);
      }
      else {
         ConnectionTracer.enableTracing(0);
      }

      try {
         // On a warm start with fewer than 32 migrations recorded, this adds the DB connection
         // configuration before any other database work. A failure to read the counter also ends
         // up in the RuntimeException below.
         if (!SASPreProcessor.isColdStart && com.adventnet.sas.provisioning.Configuration.getInt("migrations-completed") < 32) {
            MigrationUtil.addDBConnConfig();
         }
      } catch (Exception ex) {
         LOGGER.log(Level.SEVERE, "Exception occured during migration to new connection configuration");
         throw new RuntimeException(ex);
      }
      // The service-started flag is raised before the group name lookup. setAppServerGroupName
      // swallows its own errors, so a missing group does not stop startup.
      SASDataSource.SAS_SERVICE_STARTED = true;
      setAppServerGroupName();

      SASPersistenceUtil.getInstance();
      // This transaction covers only the cold-start block below. The rollback in the catch also
      // runs when the failure happened before tm.begin, and that rollback error is logged at
      // WARNING only.
      TransactionManager tm = SASPersistenceUtil.getTransactionManager();
      try{   
         LOGGER.log(Level.INFO, "On message called for startupNotification {0} ",object);
         // A payload that is not Properties throws ClassCastException here, which the catch below
         // turns into a RuntimeException.
         Properties serverProps = (Properties) object;
         startType = serverProps.getProperty("start.type");
         // Points the current thread at the main database before schemaname is read and before the
         // handler registrations.
         SASThreadLocal.setToMainDatabase();
         LOGGER.log( Level.INFO, "Start Type "+startType);

         schemaName = SASInitializer.getProp("schemaname");
         LOGGER.info("schemaName "+schemaName);

         // Each call pairs a propagation type with the task object Propagator should use for it.
         // The registrations are made on every start, cold or warm, before any migration runs.
         Propagator.register(Propagator.PropagationType.SPACENAME_THREADLOCAL_CACHE_PROPAGATION, new SpaceDetailCache.DropSpaceNameCache());
         Propagator.register(Propagator.PropagationType.USER_THREADLOCAL_CACHE_PROPAGATION, new SpaceDetailCache.UpdateUserCache());
         Propagator.register(Propagator.PropagationType.SCHEMA_THREADLOCAL_CACHE_PROPAGATION, new SpaceDetailCache.UpdateSchemaCache());
         Propagator.register(Propagator.PropagationType.CATEGORY_CHANGE_PROPAGATION, new RedisConnectionPoolHandler.RedisCategoryReloadTask());
         Propagator.register(Propagator.PropagationType.PUBLIC_KEY_CACHE_PROPAGATION, new SecurityUtil.GridApiAuthKeyTask());
         Propagator.register(Propagator.PropagationType.CONFIGURE_PROPERTIES_PROPAGATION_WATCHER, new PropagationWatcherService.PropagationWatcherTask());

         Propagator.register(Propagator.PropagationType.REDIS_TLS_PORT_PROPAGATION, new RedisConnectionPoolHandler.RedisConfigReloadTask());
         Propagator.register(Propagator.PropagationType.REDIS_POOL_REINITIALIZATION_PROPAGATION, new RedisConnectionPoolHandler.RedisPoolReinitializationTask());
         Propagator.register(Propagator.PropagationType.REDIS_CREDENTIAL_RELOAD_PROPAGATION, new RedisUtil.ReloadRedisCredential());
         Propagator.register(Propagator.PropagationType.REDIS_SPACE_DETAIL_POOL_REINIT_PROPAGATION, new RedisSpaceDetail.RedisSpaceDetailPoolReInitTask());
         Propagator.register(Propagator.PropagationType.SHARD_TEMPLATE_PROPAGATION, new RedisConnectionPoolHandler.ShardTemplatePropagation());

         // Reference schema creation happens only on a cold start, and only in production or when
         // per-schema multitenancy is enabled for development mode. Everything inside shares one
         // transaction, so a failure in the password step also undoes the new schema's account
         // rows.
         if(SASPreProcessor.isColdStart && (isProduction || Configuration.getBoolean("multitenancy.per.schema.in.development.mode"))) {
            tm.begin();
            // A slave grid skips reference schema creation but still re-stores the passwords
            // below.
            if(!SiteReplicationUtil.isSlaveGrid()){
               LOGGER.log(Level.INFO, "====SASThreadLocal ====" + SASThreadLocal.getThreadLocal());

               String logString = "=== SAS DB Type === "+SASStartup.SAS_DB_TYPE+"=== Compact Deployment === "+SASStartup.IS_COMPACT_DEPLOYMENT;
               LOGGER.log(Level.INFO, logString);

               String refSchemaName;
               // For compact deployments the reference schema name must come from "db.refschema".
               // A null value makes requireNonNull throw with its message, and the exception is
               // logged and wrapped twice: here and again in the outer catch.
               if(SASStartup.IS_COMPACT_DEPLOYMENT) {
                  try {
                     refSchemaName = Objects.requireNonNull(Configuration.getString("db.refschema"), "Reference schemaname is mandatory in CE for compact deployment");
                  } catch (Exception e) {
                     LOGGER.log(Level.SEVERE, "Exception while fetching reference schemaname from CE configuration : ", e);
                     throw new RuntimeException(e);
                  }
               } else {
                  refSchemaName = SASUtil.getSchemaName(true);
               }

               LOGGER.log(Level.INFO, "==== refSchemaName  ====" + refSchemaName);

               // A non-blank StartUpSchemaName replaces DSParams.SCHEMA_NAME, and the thread is
               // then re-pointed to the main database. The threadlocal is logged before and after
               // the change so the switch can be seen. A value made only of spaces is ignored
               // because of the trim.
               String startupSchema = Configuration.getString("com.adventnet.sas.StartUpSchemaName");
               if(null !=startupSchema && !startupSchema.trim().equals("")){
                  DSParams.SCHEMA_NAME=startupSchema;
                  LOGGER.info("DSParams == "+DSParams.SCHEMA_NAME);
                  LOGGER.log(Level.INFO, "==== SASThreadLocal  ====" + SASThreadLocal.getThreadLocal());
                  SASThreadLocal.setToMainDatabase();
                  LOGGER.log(Level.INFO, "==== SASThreadLocal  ====" + SASThreadLocal.getThreadLocal());
               }
               Long customerId;
               LOGGER.info(" going to create the space....");
               // A null customer id means creation failed. It leads to the "Database creation
               // failed..." exception and a rollback of the transaction.
               customerId = SASUtil.createDataspace(refSchemaName);
               String refAccountName = "REFERENCE";
               if (customerId != null) {
                  SelectQuery sq;
                  DataObject dao;
                  Join  join;
                  Criteria cr;
                  LOGGER.log(Level.INFO, "Successfully added the Schema");
                  // Selects every column of UserDomains joined to CustomerDatabase on CUSTOMERID
                  // for the new customer. The returned DataObject therefore holds rows of both
                  // tables, which is why both are modified below.
                  sq = new SelectQueryImpl(new Table("UserDomains"));
                  sq.addSelectColumn(new Column(null, "*"));
                  String[] cid = {"CUSTOMERID"};
                  join = new Join("UserDomains", "CustomerDatabase", cid, cid, 2);
                  sq.addJoin(join);
                  cr = new Criteria(new Column("UserDomains", "CUSTOMERID"), customerId, QueryConstants.EQUAL);
                  sq.setCriteria(cr);
                  dao = DataAccess.get(sq);
                  // set applies the value to the CustomerDatabase rows held in dao, marking the
                  // new database as dedicated.
                  dao.set("CustomerDatabase", "DEDICATEDDATABASE", Boolean.TRUE);
                  /*
                   * Mark the newly added schema as reserved.
                   */
                  dao.set("UserDomains", "ISRESERVED", new Integer(1));
                  /**
                   * The REFERENCE account is created here as the first user of the schema.
                   */
                  Long id = (Long)dao.getFirstValue("UserDomains", "ID");
                  // The SASAccounts row reuses the UserDomains ID read just above, which ties the
                  // REFERENCE login to the new schema's domain. The single DataAccess.update then
                  // writes the dedicated flag, the reserved flag and the account row together.
                  Row r = new Row("SASAccounts");
                  r.set("ID", id);
                  r.set("LOGINNAME", refAccountName);
                  r.set("LINKEDLOGINNAME", refAccountName);
                  dao.addRow(r);
                  DataAccess.update(dao);
               } else {
                  throw new Exception("Database creation failed...");
               }
            }
            // Each credential is read and written back through encryptAndSet, so the stored value
            // is replaced by its encrypted form. The server password comes from nodePassword
            // rather than from a plain get.
            String server_pass = com.adventnet.sas.provisioning.Configuration.nodePassword();
            com.adventnet.sas.provisioning.Configuration.encryptAndSet("server-password", server_pass);	
            String mysql_pass = com.adventnet.sas.provisioning.Configuration.get("mysql-root-password");
            com.adventnet.sas.provisioning.Configuration.encryptAndSet("mysql-root-password", mysql_pass);
            String mysql_ro_pass = com.adventnet.sas.provisioning.Configuration.get("mysql-readonly-password");
            com.adventnet.sas.provisioning.Configuration.encryptAndSet("mysql-readonly-password", mysql_ro_pass);
            LOGGER.info("updating db users and pwds in GridConfiguration table");
            String repl_pass = com.adventnet.sas.provisioning.Configuration.get(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME());
            com.adventnet.sas.provisioning.Configuration.encryptAndSet(com.adventnet.sas.provisioning.Configuration.DBUser.REPLICATION.getDB_PSWD_PROPNAME(), repl_pass);
            // Committing here makes the reference schema, its account and the encrypted passwords
            // durable together.
            tm.commit();
         }
      } catch (Exception e) {
         // A failed rollback is only logged, so the exception that propagates is still the
         // original cause.
         try{
            tm.rollback();
         }
         catch(Exception ee){
            LOGGER.log(Level.WARNING, "Exception while rolling back transaction ");
         }
         LOGGER.log(Level.SEVERE,"Exception while creating REFERENCE DB", e);
         throw new RuntimeException(e);
      }

      // Runs after the cold-start block, so on a cold start the reference schema already exists
      // when it starts.
      RedisSpaceDetail.init();   
      Object obj = null;
      try{
         // setToMainDatabase returns the previous threadlocal, which the finally block restores
         // once migrations end or fail.
         obj = SASThreadLocal.setToMainDatabase();
         // Setting disableDBMigInStartupNotif to true skips every numbered migration. The counter
         // is then left unchanged for the next start.
         if (!Configuration.getBoolean("disableDBMigInStartupNotif", "false")) {

            int migrationsCompleted;
            try {
               // If the counter cannot be read it is treated as 0, so every migration from case 1
               // onward runs.
               migrationsCompleted = com.adventnet.sas.provisioning.Configuration.getInt("migrations-completed");
            } catch (Exception e) {
               LOGGER.log(Level.SEVERE,"Error occured while getting no of migrations completed", e);
               LOGGER.log(Level.INFO, "Setting migrations Completed to 0");
               migrationsCompleted = 0;
            }

            // Each case falls through so that all pending migrations run in order
            switch (migrationsCompleted + 1) {

               // The switch starts one past the recorded count. For example, a stored 17 gives 18,
               // so migrateZacTaskInfoTable runs, the counter becomes 18, and execution falls
               // through to case 66. The counter is written after each step, so a step that throws
               // leaves the count at the last finished step, and that step is retried on the next
               // start. A stored 66 or more reaches default and runs nothing.
               case 1 :
                  MigrationUtil.m20_7to20_8Migration();
                  LOGGER.log(Level.INFO, "m20_7to20_8 migration successful");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "1");
               case 2 :
                  MigrationUtil.m21_5ToM21_6Migration();
                  LOGGER.log(Level.INFO, "m21_5ToM21_6 Migration successful");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "2");
               case 3 :
                  MigrationUtil.m21_8ToM21_8_1Migration();
                  LOGGER.log(Level.INFO, "m21_8ToM21_8_1 Migration successful");
                  // The IPv6 change is made only on warm starts. The counter still advances to 3
                  // on a cold start, so a cold-started server never runs that change later.
                  if(!startType.equals("cold")){
                     MigrationUtil.changeForIpv6();
                     LOGGER.log(Level.INFO, "change for Ipv6 successful");
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "3");
               case 4:
                  MigrationUtil.m21_31ToM21_32Migration();
                  LOGGER.log(Level.INFO, "m21_31ToM21_32 Migration successful");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "4");
               case 5:	
                  MigrationUtil.m21_36ToM21_37Migration();
                  LOGGER.log(Level.INFO, "m21_36toM21_37 Migration successful");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "5");
               case 6:
                  MigrationUtil.createDeletedDataspaceTable();
                  LOGGER.log(Level.INFO, "DeletedDataspace table created");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "6");
               // Case 7 only records the counter and runs no migration.
               case 7:
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "7");
               case 8:
                  MigrationUtil.m21_58ToM21_59Migration();
                  LOGGER.log(Level.INFO, "m21_58ToM21_59 Migration successful");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "8");
               case 9:
                  MigrationUtil.m21_64ToM21_65Migration();
                  LOGGER.log(Level.INFO, "m21_64ToM21_65 Migration successful");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "9");
               case 10:
                  MigrationUtil.m21_101toM21_102Migration();
                  LOGGER.log(Level.INFO, "m21_101ToM21_102 Migration successful");
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "10");
               case 11:
                  MigrationUtil.m21_113toM21_114Migration();						
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "11");
               case 12:
                  MigrationUtil.createZacTaskInfoTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "12");
               case 13:
                  MigrationUtil.updatingMainClusterIPInGridConfiguration();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "13");
               case 14:
                  MigrationUtil.createDeletedDataspaceTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "14");
               case 15:
                  MigrationUtil.doProxysqlMigrationChanges();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "15");
               case 16:
                  MigrationUtil.addClusterTag();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "16");
               case 17:
                  MigrationUtil.addCapMaxDataspaceColumn();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "17");
               case 18:
                  MigrationUtil.migrateZacTaskInfoTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "18");
               case 19:
                  MigrationUtil.updateDiskSizeCmd();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "19");
               // The transpose-IP property is added only when absent from the grid configuration,
               // so an existing value is kept. If addClusterLabelInfo returns false, the break
               // leaves the counter at 19, and cases 20 through 66 wait for a later start.
               case 20:
                  //Adding cluster label info
                  if(MigrationUtil.addClusterLabelInfo()) {
                     if(SiteReplicationUtil.getValueFromGridConfiguration("use-transpose-ip-clus-prov") ==null) {
                        MigrationUtil.insertOrUpdatePropertyInGridConf("use-transpose-ip-clus-prov", "true");
                     }
                     com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "20");
                  } else {
                     LOGGER.log(Level.WARNING, "Cluster label info migration did not complete, pending migrations will run on next start");
                     break;
                  }
               case 21 :
                  MigrationUtil.addRCTTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "21");
               case 22 :
                  MigrationUtil.doClusterSpecificDataMigration();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "22");
               case 23 :
                  MigrationUtil.addCapedDSFromDSPerSchemaColumn();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "23");
               case 24 :
                  MigrationUtil.migrateRedisClusterCategory();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "24");
               case 25 :
                  MigrationUtil.addAppLevelComponentConfigurationTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "25");
               case 26 :
                  MigrationUtil.addTEMigrationCompletedProperty();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "26");
               case 27 :
                  MigrationUtil.addJobIdColumnInAccImportExport();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "27");
               case 28 :
                  MigrationUtil.addGridApiAuthKeyTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "28");
               case 29 :
                  MigrationUtil.addRedisClusterTag();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "29");
               case 30 :
	          MigrationUtil.addClusterIdInOfflineAccDetails();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "30");
               case 31 :
                  MigrationUtil.dropCategoryInRedisClusterTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "31");
               // Case 32 only records the counter.
               case 32 :
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "32");
               case 33 :
                  MigrationUtil.removeCharacterEncodingFromURL();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "33");
               case 34 :
                  MigrationUtil.addClusterLoadStatsTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "34");
               case 35 :
                  MigrationUtil.addPropagationCleanupJobIdToGridConf();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "35");
               case 36 :
                  MigrationUtil.addCatagoryLevelComponentConfigurationTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "36");
               case 37 :
                  MigrationUtil.addRedisTLSSupport();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "37");
               case 38 :
                  MigrationUtil.addStepAndRefZacIdInAccImportExport();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "38");
               // Case 39 only records the counter.
               case 39 :
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "39");
               case 40 :
                  MigrationUtil.addRedisPortAndAuthMigration();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "40");
               case 41 :
                  // The resize runs only on warm starts, but the counter reaches 41 either way.
                  if(!startType.equals("cold")) {
                     MigrationUtil.resizeAddressColumnForDomain();
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "41");
               case 42 :
                  MigrationUtil.addDBPasswords();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "42");
               case 43 :
                  MigrationUtil.addDBDataSizeClmnClusterStats();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "43");
               case 44 :
                  MigrationUtil.addInterDCGACAuthKeyTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "44");
               case 45 : 
                  MigrationUtil.checkAndAddRestrictedUserInGridConfig();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "45");
               case 46 :
                  MigrationUtil.checkAndAddDBManagementGridConf();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "46");
               case 47 :
                  if(!startType.equals("cold")) {
                     MigrationUtil.addDBClusterSpecificConnURLConfig();
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "47");
               case 48 :
                  // This step is the reverse of its neighbours: the password encryption runs only
                  // on a cold start, and warm starts just record 48.
                  if(startType.equals("cold")) {
                     MigrationUtil.encryptDBClusterPASSWD();
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "48");
               case 49 :
                  if(!startType.equals("cold")) {
                     MigrationUtil.changePassNdDBUrlColType();
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "49");
               case 50 :
                  MigrationUtil.addVersionForComponentConfigurationMigration();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "50");
               case 51 :
                  MigrationUtil.componentConfigurationPrimaryKeyMigration();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "51");
               case 52 :
                  MigrationUtil.addAddDSStatusInGridConfig();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "52");
               case 53 :
                  MigrationUtil.addServiceIdColInQueueDetails();	
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "53");
               case 54 :
                  MigrationUtil.doPgBouncerMigrationChanges();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "54");
               case 55 :
                  MigrationUtil.addServiceIdInQueueDetails();					
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "55");
               case 56 :
                  MigrationUtil.addQueueDetailsUK();					
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "56");
               case 57 :
                  MigrationUtil.addRefIntColInQueDetais();					
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "57");
               case 58 :
                  MigrationUtil.addColumnForDelDataspaceForUnlink();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "58");
               case 59 :
                  MigrationUtil.createMoveDsCrossGridTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "59");
               case 60 :
                  if(!startType.equals("cold")) {
                     
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "60");
               case 61 :
                  if(! startType.equals("cold")) {
                     MigrationUtil.updateIfconfigToIpAddrCmd();
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "61");
               case 62 :
                  MigrationUtil.addCMSOperationalCheckControl();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "62");
               case 63 :
                  if(! startType.equals("cold")) {
                     MigrationUtil.updatePublicIPCheckCmd();
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "63");
               case 64 :
                  MigrationUtil.addDisableSasDSAlertMailInGridConfig();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "64");
               case 65 :
                  MigrationUtil.createDsCreationTable();
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "65");                                                   
               case 66: 
                  if(!startType.equals("cold")) {
                     MigrationUtil.changeClusterLabelDeltedDataspace();
                  }
                  com.adventnet.sas.provisioning.Configuration.set("migrations-completed", "66");
                  // After the last case the break keeps execution out of default. A newly appended
                  // case must move this break below it to stay in the chain.
                  break;
               default:
                  break;
            }
            LOGGER.log(Level.INFO, "All migrations have been completed successfully");
         }
      }
      catch(Exception exp){
         LOGGER.log(Level.SEVERE, "Exception during migration.", exp);
         throw new RuntimeException(exp);
      }
      finally{
         try{	
            // Runs whether or not migration succeeded. It flushes the data source for the current
            // DB master id, then restores the saved threadlocal. An exception thrown here replaces
            // any exception already leaving the try block.
            DataSourceHandler.flushISUDataSource(SASThreadLocal.getDBMasterId());
            SASThreadLocal.setThreadLocal( obj );
         }
         catch( Exception ex )
         {
            LOGGER.log(Level.SEVERE, "Exception while reverting the threadlocal in Migration.", ex);
            throw new RuntimeException(ex);
         }
      }
      
      // Uses the appServerID set during provisioning. Transient servers skip the entry because
      // they have no id.
      if(! (com.zoho.conf.Configuration.getBoolean("is.transient.app.server","false")) ) {
          RedisConnectionTracerUtil.addNewAppServerEntryInRCT(appServerID);
      }
      
      // The starting flag is cleared before the monitors and watchers below are started.
      GridService.isStarting = false;
      try {	
         //Check whether the server is main app Server or not		
         startQuorumKeepAliveUpdater();
         // register the Appserver monitor task.
         if(isProduction && com.zoho.conf.Configuration.getBoolean("appserver.monitor.enable","true")) {
            // The first branch takes precedence whenever monitoring is enabled, and it is enabled
            // by default. The transient monitor is therefore reached only in production with
            // appserver.monitor.enable set to false, a blank war context and the transient flag
            // on.
            AppServerMonitor.init(APIFactory.getGridRemote().isMainAppGridAppServer(), schemaName);
         }
         else if(isProduction && warName.trim().isEmpty() && com.zoho.conf.Configuration.getBoolean("is.transient.app.server", "false")) {
            TransientAppServerMonitor.getInstance();
         }
        // The propagation watcher starts only in production and only when
        // PropagationWatcherService.status() reports true.
        if(isProduction && PropagationWatcherService.status()) {
           PropagationWatcherService.start();
        }
        // Updates the operational status of the row for this server's local id, using a query
        // looked up by key.
        String sql = QueryProvider.get("com.adventnet.sas.server.GridBean.UpdateAppServerOperationalStatus",
                APIFactory.getGridRemote().getLocalServerID());
        DBUtil.executeUpdate(sql);
         // Read-only app servers first get a dedicated connection. They then re-point their main
         // data source at the main site's main schema through checkAndSwitchToMainSiteMainSchema.
         if(com.adventnet.sas.provisioning.Configuration.isAppReadOnly){
            Cluster.getDedicatedConnectionForROAppServer();
            checkAndSwitchToMainSiteMainSchema(isProduction);
         }
         LOGGER.log(Level.INFO,"Going to initialize registered services");
         int httpPort = PortConfigurator.getPort("sas.http.port");
         // The checker is given the configured HTTP port read just above.
         new StartupChecker(httpPort).start();

         // Free dataspaces created on cold start, capped at 10
         int noOfDataspace = Configuration.getInteger("sas.coldstart.freedataspace.count");
         // Free dataspaces are created only on a cold production start of a non-slave grid with a
         // positive count. The count is capped at 10: a setting of 25 becomes 10, 3 stays 3, and 0
         // or less skips the block.
         if(SASPreProcessor.isColdStart && isProduction && !SiteReplicationUtil.isSlaveGrid() && noOfDataspace > 0) {
            noOfDataspace = noOfDataspace > 10 ? 10 : noOfDataspace;
            // Compact deployments pack up to "10000" dataspaces per schema, while the other paths
            // use "1".
            String dataspacePerSchema = SASStartup.IS_COMPACT_DEPLOYMENT?"10000":"1";	
            String gridNumber = "0";
            String dataspace_creation_v2 = com.adventnet.sas.provisioning.Configuration.get("dataspace_creation_v2");
            // A missing dataspace_creation_v2 setting means false. Otherwise Boolean.valueOf
            // applies, so only "true", in any letter case, enables it.
            boolean dataspace_creation_v2_enabled = dataspace_creation_v2 == null ? false : Boolean.valueOf(dataspace_creation_v2);
            List refDetail = SASUtil.getReferenceDBDetails();
            com.adventnet.sas.provisioning.Configuration.set("AccountCreation-Status", "Account Creation", "");
            // Index 0 of the reference details is the cluster IP and index 1 is the reference
            // schema name.
            String clusterIp = (String)refDetail.get(0);
            String refSchemaName = (String) refDetail.get(1);
            LOGGER.log(Level.INFO, "Dataspace creation is getting started on Cold Start");
            if (SASStartup.IS_COMPACT_DEPLOYMENT){
               AccountSizingUtil.createDataspaceViaJdbc(clusterIp, String.valueOf(noOfDataspace), dataspacePerSchema, true, false);	
            } else if (SASStartup.SAS_DB_TYPE.equals("RDS")) {
               LOGGER.info("Going to create required databases for " + noOfDataspace +" dataspaces with DSperDB = "+ dataspacePerSchema);
               int isNewSchema = 1;
               AccountSizingUtil.createAndTransfer(clusterIp,refSchemaName,clusterIp,false,true);
               for(int i=0; i<noOfDataspace; i++)
               {
                  Long newDBcount = DBUtil.getResultSetAsLong(QueryProvider.get("com.zoho.sas.servlet.DBUpgradeServlet.GetOffLineDBCount"))+1L;
                  DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.startup.StartupNotification.UpdateOffLineDBCount",newDBcount));
                  String newDbName =  "db"+newDBcount +"odb";
                  SASUtil.createDataspace(newDbName);
                  // Switches back to the main database after createDataspace, so that the data
                  // load and the queries that follow in this pass use the main database.
                  SASThreadLocal.setToMainDatabase();
                  AccountSizingUtil.loadJbossDBAccData(newDbName,clusterIp);
                  Long destDBMasterID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.grid.util.AccountUtil.GetDBServiceIdForIp",clusterIp));
                  String insertOffLineAccDetailQuery = "insert into OffLineAccountDetails (DBCOUNT,DBNAME,BATCHNUMBER,ADDRESS,SUBSCRIPTIONSCHEMATYPE,STATUS,GRIDNUMBER,CLUSTERID) values("+newDBcount+",'"+newDbName+"',10,'"+clusterIp+"',"+1+", "+isNewSchema+" , 1 ,"+destDBMasterID+")";
                  int rowsUpdated = DBUtil.executeUpdate(insertOffLineAccDetailQuery);
                  // Exactly one inserted row is required. Any other count stops the loop, and the
                  // catch below turns it into a startup failure.
                  if(rowsUpdated != 1) {
                     throw new Exception("Problem occurred on inserting the record in OffLineAccountDetails table, the rowsUpdated value is : "+rowsUpdated);
                  }
                  AccountUtil.addAccounts("Skip Acc Creation Status");
               }
               AccountSizingUtil.createDataspaceViaJdbc(clusterIp, String.valueOf(noOfDataspace), dataspacePerSchema, true, false);
            } else {
               AccountSizingUtil.createDataspace(refDetail,clusterIp, String.valueOf(noOfDataspace),dataspacePerSchema, dataspace_creation_v2_enabled, gridNumber);
            }

            LOGGER.log(Level.INFO,"Successfully created Dataspace on Cold Start!");
            // After the dataspaces exist, every CustomerDatabase entry is marked dedicated. That
            // method does nothing on compact deployments.
            setDedicatedDBPropForAllDBsInCustDB();

         }
      } 
      catch(Exception ex){
         // This catch covers everything from the quorum updater onward, not only dataspace
         // creation. A monitor or port lookup failure also aborts startup here.
         String msg = "Exception while creating dataspaces at cold start";
         LOGGER.log(Level.SEVERE,msg,ex);
         throw new RuntimeException( ex );
      }
      /**
       * Auto dataspace creation is enabled only when both the min free dataspace threshold and
       * the multi dataspace per schema properties are configured.
      */
      try {
         // Auto dataspace creation needs both global properties to be present. Only the
         // threshold's value is used: " 5 " is trimmed and parsed to 5 and stored as
         // min-free-accounts "5". A non-numeric threshold lands in the catch, which only logs it,
         // so startup continues without auto creation.
         if(SASPreProcessor.isColdStart && isProduction && !SiteReplicationUtil.isSlaveGrid()){
            String freeDsThresholdStr = Configuration.getString("sas.min.free.dataspace.threshold");
            String multiDsPerSchemaStr = Configuration.getString("sas.multi.dataspace.per.schema");
            if(Objects.nonNull(freeDsThresholdStr) && Objects.nonNull(multiDsPerSchemaStr)){
               int freeDsThreshold = Integer.parseInt(freeDsThresholdStr.trim());
               com.adventnet.sas.provisioning.Configuration.set("min-free-accounts", String.valueOf(freeDsThreshold));
               com.adventnet.sas.provisioning.Configuration.set("auto_dataspace_creation","true");
               LOGGER.log(Level.INFO,"Auto Dataspace Creation is enabled");
            }else{
               LOGGER.log(Level.INFO, "Since the required GLobal CE properties sas.min.free.dataspace.threshold and sas.multi.dataspace.per.schema are not configured, Auto Dataspace Creation is not enabled. It can be enabled via ZDCM");
            }
         }
      } catch (Exception e){
         LOGGER.log(Level.SEVERE, "Exception occured while enabling Auto Dataspace Creation, enable the same via ZDCM", e);
      }
   }

   /**
    * This method sets the dedicated database property as true in CustomerDatabase table for all the
    * exisiting dbs in CustomerDatabase table  
    * @throws Exception
    */
   private void setDedicatedDBPropForAllDBsInCustDB() throws Exception {
      // Compact deployments skip this update entirely. Otherwise the customer ids are joined into
      // a comma list and passed to one update query. For example [3, 7, 9] becomes "3,7,9", and an
      // empty result passes an empty builder. The saved threadlocal is restored in finally even
      // when the update fails.
      if (!SASStartup.IS_COMPACT_DEPLOYMENT) {
         Object oldObject = null;
         try
         {
            oldObject = SASThreadLocal.setToMainDatabase();

            List customerIdList = DBUtil.getResults(QueryProvider.get(
                             "com.adventnet.sas.startup.StartupNotification.GetCustomerIDFromCustomerDatabase"),1);
            int size = customerIdList.size();
            StringBuilder customerIds = new StringBuilder();

            // Appends a comma after every id except the last, so the list neither starts nor ends
            // with a separator.
            for(int i=0; i<=size-1; i++){
               if(i != size-1){
                  customerIds.append(customerIdList.get(i)).append(',');
               }
               else{
                  customerIds.append(customerIdList.get(i));
               }
            }

            DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.startup.StartupNotification.UpdateCustomerDatabase",
                    true, customerIds));    
         }
         catch(Exception ex)
         {
            LOGGER.log(Level.SEVERE, "Exception while executing update query in CustomerDatabase table", ex);
            throw new RuntimeException( ex );
         }
         finally
         {
            try
            {
               SASThreadLocal.setThreadLocal( oldObject );
            }
            catch( Exception ex )
            {
               LOGGER.log(Level.SEVERE, "Exception in reverting the threadlocal after updating CustomerDatabase table ", ex);
               throw new RuntimeException( ex );
            }
         }
      }
   }

   /**
    * Grid details and cluster label info are refreshed first. In production the schema is taken
    * from "mainsitemaindb", or from "mainsiteschemaname" when that is null, and the thread moves
    * to the main grid's main cluster. Outside production the current DSParams.SCHEMA_NAME and
    * threadlocal are used unchanged. The query then fixes which DB master and customer become the
    * new main ones.
    */
   private void checkAndSwitchToMainSiteMainSchema(boolean isProduction) throws Exception{
      APIFactory.getGridRemote().getGridDetails();	
      Cluster.refreshClusterLabelAndIPInfoFromGridconfigdb();
      DBUtil.RS rs = null;
      try{
         String mainSiteMainSchema = DSParams.SCHEMA_NAME;
         if(isProduction){
            String dbparam_val = SASInitializer.getProp("mainsitemaindb");
            mainSiteMainSchema = dbparam_val==null?SASInitializer.getProp("mainsiteschemaname"):dbparam_val;
            LOGGER.log(Level.INFO, "Production mode, hence switching to Jbossdb's Cluster");
            Long mgMainCID = SiteReplicationUtil.getMGMainCID();
            LOGGER.log(Level.INFO, "Switching the threadlocal to {0} and schema {1}",new Object[]{mgMainCID,mainSiteMainSchema});
            SASThreadLocal.setThreadLocal(mgMainCID,mainSiteMainSchema);
         }

         String q = "select DBMASTERID,CustomerDatabase.CUSTOMERID from CustomerDatabase inner join "
         + "UserDomains on UserDomains.CUSTOMERID=CustomerDatabase.CUSTOMERID where UserDomains.ID = 1";
         rs = DBUtil.executeQuery(q);

         Long custId = null;
         // Only the first row is read: the domain with ID 1 supplies the DB master id and the main
         // customer id.
         rs.result.next();
         Long dbMasterId = rs.result.getLong(1);
         custId = rs.result.getLong(2); //MAIN_CUSTOMER_ID

         // The read-only startup flag is raised before the data source plugin is created, and it
         // stays raised even if a later step in this method throws.
         SiteReplicationUtil.roStartupInitialized = true;

         // Create Data source plugin for the main grid's main schema.
         DataSourcePlugIn dsPlugIn = DataSourceHandler.createDataSourcePlugInForRO(dbMasterId);
         DataSourceHandler.getMainDataSourcePlugIn().flush();
         DataSourceHandler.clearClusterIDvsDSCache();
         DataSourceHandler.setDataSourceForMainDBServer(dbMasterId,DSParams.DB_NAME,dsPlugIn,dsPlugIn.getDataSource());

         // The DSParams globals are updated only after the new data source is in place. The final
         // setToMainDatabase then points this thread at that data source using the updated values.
         DSParams.MAIN_CUSTOMER_ID = custId;	
         DSParams.DBMASTERID = dbMasterId;
         DSParams.SCHEMA_NAME =mainSiteMainSchema;
         SASThreadLocal.setToMainDatabase();

      }
      catch(Exception e){
         throw new RuntimeException(e);
      }finally {
         try{
            rs.close();
         }catch(Exception e){
            LOGGER.log(Level.FINE,"Couldn't close DBUtil.",e);
         }
      }
   }

   /**
    * Writes the grid port, the HTTP port and the HTTPS port to the row of the given server id,
    * which is passed as a string.
    */
   private static void updateAppServerPortDetails(Object localServerId) throws Exception{
      int jgport = GridService.localJGPort;
      int httpPort = PortConfigurator.getPort("sas.http.port");
      int httpsPort = PortConfigurator.getPort("sas.https.port");
      DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.server.ClusterInstance.UpdateAppServerPortDetails",
              jgport,httpPort,httpsPort,localServerId.toString()));
   }

   /**
    * Stores outageLoadStatus, not the normal loadStatus, as LOADSTATUS. provisionApplicationServer
    * calls it only for slave grids, after filling that field, while its transaction is open.
    */
   private static void addAppServerBackupTableEntry(AppSvrDetail detail) throws Exception {

      LOGGER.info("system callaing addAppServerBackupTableEntry....");

      Row row = new Row("AppServerDetailsBackup");

      row.set("USERNAME",detail.userName);
      row.set("ADDRESS",detail.ip);
      row.set("LOADSTATUS",detail.outageLoadStatus);

      DataObject dObj = DataAccess.constructDataObject();
      dObj.addRow(row);

      SASPersistenceUtil.getPersistence().add(dObj);
   }

   /**
    * On a cold start the server's version is first initialized from the configured deployable,
    * defaulting to "server_gcdb.tar". The requested category comes from configuration, falling
    * back to the same-named system property. A requested category is assigned only when none is
    * stored, and throws if unknown or different from the stored one. With no request, a server
    * that has no category gets the main version id.
    */
   private void updateAppServerVersionDetails(Long serverId) throws Exception{

      LOGGER.info(" StartupNotification - Cold start ? "+SASPreProcessor.isColdStart);
      if( SASPreProcessor.isColdStart) {
         String downloadFileName = Configuration.getString("zcp.deployable","server_gcdb.tar");
         LOGGER.info("downloadFileName is : "+downloadFileName);		 
         APIFactory.getProvisioningRemote().initializeAppServerVersion(serverId, downloadFileName);
      }

      String user_category = Configuration.getString("com.zoho.sas.appserver.category",System.getProperty("com.zoho.sas.appserver.category"));
      Long actualCategID = APIFactory.getGridRemote().getLocalServerCategoryID();

      if(user_category != null) {
         String sql = QueryProvider.get("com.adventnet.sas.grid.actions.AppCategoryAction.GetAppServerVersionId",user_category);
         Long categId = DBUtil.getResultSetAsLong(sql);
         if(categId == null) {
            throw new Exception("Unable to categorize App. Server under "+user_category+" . Invalid category specified for com.zoho.sas.appserver.category");
         }
         if(actualCategID == null) {
            APIFactory.getProvisioningRemote().updateAppServerVersionDetails(serverId, categId);
         }
         else {
            if(categId.equals(actualCategID)) {
               //Do Nothing All is good.
            }
            else {
               throw new Exception("Unable to start App. Server under "+user_category+" . Command line property and Database value mismatch");
            }
         }
      }
      else {
         if(actualCategID == null) {
            //Use Main Category all is good
            String sql = QueryProvider.get("com.adventnet.sas.startup.StartupNotification.MainVersionID");
            Long mainCategId = DBUtil.getResultSetAsLong(sql);
            APIFactory.getProvisioningRemote().updateAppServerVersionDetails(serverId, mainCategId);
         }
      }
   }

   /**
    * Rejects a development server that is about to attach to a production cluster. The cluster
    * counts as remote when its address is neither loopback nor this server's address, and as
    * production when it is remote and "sg-lvs-ip" is non-empty. The server counts as development
    * when it is not in production mode or runs under an OS user other than "server-username". For
    * example, a non-production server pointed at a remote cluster with sg-lvs-ip set throws.
    */
   private void restrictRemoteAttachment(String localAddress,boolean isProduction)
      throws Exception
   {
      String clusterIP = SiteReplicationUtil.getMainClusterIP();

      // InetAddress.getByName may resolve a host name. An unresolvable one throws
      // UnknownHostException, which rolls back provisioning.
      boolean configuredDbIsNotLoopbackIP = !InetAddress.getByName(clusterIP).isLoopbackAddress();
      boolean configuredDbIsNotLocalIP = !clusterIP.equals(localAddress);
      boolean configuredDbIsRemoteServer = configuredDbIsNotLoopbackIP && configuredDbIsNotLocalIP;

      String teDomain = com.adventnet.sas.provisioning.Configuration.get("sg-lvs-ip");
      boolean taskEngineServerIsConfigured = (teDomain != null) && !(teDomain.isEmpty());

      boolean connectingToProductionDB = configuredDbIsRemoteServer && taskEngineServerIsConfigured;

      boolean appServerIsInDevelopmentMode = !isProduction;
      boolean loggedInUserIsNotSasUser = !com.adventnet.sas.provisioning.Configuration.get("server-username").equals(System.getProperty("user.name"));

      boolean developmentAppServer = appServerIsInDevelopmentMode || loggedInUserIsNotSasUser;

      if(developmentAppServer && connectingToProductionDB) {
         throw new Exception("Development App Servers cannot be attached to production clusters");
      }
   }

   /**
    * The propagation counter is initialized before the transaction, and its value is stored on a
    * newly added server row. Inside the transaction the attachment guard runs first, then this
    * address and username are looked up. Only a missing server gets an account check, a new grid
    * row and, on a slave grid, a backup row. Heartbeat, version, scheduler, port and tracing
    * updates then run for new and existing servers alike, and any failure rolls all of it back.
    */
   private void provisionApplicationServer(boolean isProduction, String warName) {
      SASPersistenceUtil.getInstance();
      TransactionManager tm = SASPersistenceUtil.getTransactionManager();
      try {
         long incrementedCounter = Propagator.initializeCounter();
         tm.begin();

         String localAddress = GridService.localAddress;

         restrictRemoteAttachment(localAddress, isProduction);

         String sql = QueryProvider.get("com.adventnet.sas.startup.StartupNotification.ProvisionAppServer",localAddress,GridService.USERNAME);

         Long serverId = DBUtil.getResultSetAsLong(sql);
         if(serverId == null){
            if(!isServerStartingInAllowedAccounts()){
               LOGGER.info("Appserver is trying to start in the account which is not allowed . Please check account name and start");
               APIFactory.getAuditLocal().logProvisioning(null, "APPLICATION_SERVER", false, "Appserver is trying to start in ip "+localAddress+" with account "+GridService.USERNAME+" which is not allowed . Please check account name and start ");
               // halt ends the JVM with status 100 immediately, without running shutdown hooks and
               // without rolling back the open transaction.
               Runtime.getRuntime().halt(100);
            }	
            checkAndAddLocalAccount(localAddress);
            //Check for schedules disabled
            int schedulesEnabledOrDisabled = 1;

            String sysPropertyEnableOrDisableSchedules = System.getProperty("com.adventnet.sas.disableSchedules");
            if (sysPropertyEnableOrDisableSchedules != null) {
               if (sysPropertyEnableOrDisableSchedules.equals("true")) {
                  schedulesEnabledOrDisabled = 0;
               }
            }
            String sysPropertyEnableOrDisableRequests = System.getProperty("com.adventnet.sas.disableRequests");
            if (sysPropertyEnableOrDisableRequests != null) {
               if (sysPropertyEnableOrDisableRequests.equals("true")) {
                  schedulesEnabledOrDisabled = 2;
               }
            }	
            try {
               //Checking Application Tag Details
               String tagId = System.getProperty("com.adventnet.sas.appserver.mode");
               LOGGER.info("In Cluster Instance method with tagId :"+ tagId);
               if(tagId != null) {
                  schedulesEnabledOrDisabled = Integer.parseInt(tagId);
               }
            }catch (Exception excp) {
               LOGGER.log(Level.SEVERE,"Exception Occured While Parsing Application Tag ID ",excp);
            }

            AppSvrDetail detail = new AppSvrDetail();
            detail.ip = localAddress;
            detail.loadStatus = schedulesEnabledOrDisabled;
            detail.userName = GridService.USERNAME;
            if(System.getProperty("com.adventnet.sas.appserver.versionid") != null){
               // A non-numeric versionid throws NumberFormatException, which rolls back
               // provisioning.
               detail.versionId = new Long(System.getProperty("com.adventnet.sas.appserver.versionid"));
            }
            serverId = addApplicationServerEntry(detail, incrementedCounter, warName);
            if(SiteReplicationUtil.isSlaveGrid()) {
               //Check for app server status during outage
               int schedulesEnabledOrDisabledDuringOutage = schedulesEnabledOrDisabled;
               try {
                  String outageAppServType = System.getProperty("com.adventnet.sas.GoLiveAppServerType");
                  if(outageAppServType != null) {
                     schedulesEnabledOrDisabledDuringOutage = Integer.parseInt(outageAppServType);
                  }
               }catch(Exception excp) {
                  LOGGER.log(Level.SEVERE,"Exception Occured While Parsing GoLive AppServer type ",excp);
               }
               detail.outageLoadStatus = schedulesEnabledOrDisabledDuringOutage;
               addAppServerBackupTableEntry(detail);
            }
         }

         // Set for both newly added and existing servers, so later callers and the
         // connection-tracing entry see the id.
         appServerID = serverId;
         AppResources.setProperty("com.adventnet.workengine.serverid",new String(""+serverId));
         LOGGER.info("system property set");
         ReplacementPreference.setReplacementStatus(GridService.localAddress, GridService.USERNAME, new Integer(1));
         if(isProduction) {
            AppServerMonitor.updateHeartbeat();
         }
         LOGGER.info("AppServer Pinged");
         updateAppServerVersionDetails(serverId);
         LOGGER.info("Version Details updated");
         // Scheduler configuration is skipped when a startup schema override is configured.
         if(Configuration.getString("com.adventnet.sas.StartUpSchemaName")==null){
            configureScheduler();
         LOGGER.info("scheduler configured");
         }

         updateAppServerPortDetails(serverId);
         DBConnectionTracingUtil.addNewAppServerEntryInDBConnTracing(serverId);
         LOGGER.info("port details updated");
         LOGGER.info("calling func to update appserver details backup table");
         // Slave grids copy category and status values into the backup row created earlier. The
         // update fails if that row is missing.
         if(SiteReplicationUtil.isSlaveGrid()) {
            updateAppServerDetailsBackupTable(serverId);
         }
         LOGGER.info("Provision part over");
         tm.commit();
      }catch(Exception excp) {
         try {
            tm.rollback();
         }catch(Exception exp) {
            LOGGER.log(Level.WARNING,"Exception While Rolling Back Transaction");
         }
         LOGGER.log(Level.SEVERE,"Exception while adding application server",excp);
         throw new RuntimeException(excp);
      }
   }

   /**
    * Returns null until provisionApplicationServer has run, and always null on transient servers.
    */
   public static Long getAppServerID() {		 
      return appServerID;
   }

   /**
    * A missing username is filled from "server-username" before the account id is looked up.
    * appendGridService adds rows to the DataObject, including the ApplicationServer and
    * AppServerHeartbeat rows edited here. The server id is read from the GridServices row of the
    * DataObject returned by add.
    */
   private Long addApplicationServerEntry(AppSvrDetail detail, long incrementedCounter, String warName)throws Exception {
      Long serverID = null;

      try
      {
         DataObject dObj = DataAccess.constructDataObject();
         if(detail.userName==null){
            detail.userName = com.adventnet.sas.provisioning.Configuration.get("server-username");
         }
         Object accID = GridNode.getAccountID(detail.ip, detail.userName);
         Cluster.appendGridService(dObj,accID,"APPLICATION_SERVER",detail.loadStatus);
         Row r = dObj.getFirstRow("ApplicationServer");
         r.set("VERSIONID", detail.versionId);

         r = dObj.getFirstRow("AppServerHeartbeat");
         r.set("WAR", warName);
         r.set("PROPAGATE_ID", incrementedCounter);
         LOGGER.log(Level.INFO, "Registering WAR: {0}, propagation ID: {1} ...", new Object[]{warName, incrementedCounter});
         dObj = SASPersistenceUtil.getPersistence().add(dObj);

         LOGGER.info("New Application Server Entry Added : " + dObj);

         serverID = (Long) dObj.getFirstValue("GridServices", "SERVICEID");

         LOGGER.info("App Server ID: " + serverID);

      } catch (Exception excp) {
         // Logged with an empty message and rethrown, so the caller's rollback still runs.
         LOGGER.log(Level.INFO, "", excp);
         throw excp;
      }
      return serverID;
   }

   /**
    * Adds the account only when it does not exist yet, so repeated starts on the same address and
    * user create no duplicates.
    */
   private void checkAndAddLocalAccount(String ip)throws Exception {
      LOGGER.info("checkAndAddLocalAccount called with ip "+ip);
      if (!GridNode.doesAccountExist(ip, GridService.USERNAME)){
         LOGGER.info("checkAndAddLocalAccount inserting  with ip "+ip);
         GridNode.addAccount(ip, GridService.USERNAME);
      }
   }

   /**
    * The value "default" allows every user. Otherwise the setting is split on commas and compared
    * exactly, without trimming. With "a, b" the tokens are "a" and " b", so the username "b" is
    * not allowed.
    */
   private boolean isServerStartingInAllowedAccounts() throws Exception{
      boolean isAllowed =false;
      String allowedAccounts = com.adventnet.sas.provisioning.Configuration.get("mesh-appserver-usernames");
      if(!allowedAccounts.equals("default")){
         String[] accountArray = allowedAccounts.split(",");
         for(String account : accountArray){
            if(GridService.USERNAME.equals(account)){
               isAllowed= true;
               break;
            }
         }
      }else{
         return true;
      }
      return isAllowed;
   }

   /**
    * Acts only in production. When neither disable property came from the command line, the grid's
    * tagging decides: a custom tag disables both requests and schedules, disabled web requests
    * disable requests only, and otherwise disabled schedules disable schedules only.
    * appserver.mode is then set from the local server's tag in every production case. Failures are
    * logged and swallowed, so provisioning still commits.
    */
   public static void configureScheduler() 
   {
      try {
         LOGGER.info("Configure scheduler called. ");
         if(Configuration.getBoolean("production")){
            if(((System.getProperty("com.adventnet.sas.disableRequests") == null) &&
                           (System.getProperty("com.adventnet.sas.disableSchedules") == null))) {
               if(APIFactory.getGridRemote().isLocalServerCustomTagged()) {
                  LOGGER.info("This is a server tagged by application team ");
                  System.setProperty("com.adventnet.sas.disableSchedules","true");
                  System.setProperty("com.adventnet.sas.disableRequests","true");
               }
               else if(APIFactory.getGridRemote().isLocalServerWebRequestsDisabled()) {
                  LOGGER.info("This is a server with requests disabled");
                  System.setProperty("com.adventnet.sas.disableRequests","true");
               }
               else {
                  LOGGER.info("This is a server with requests enabled");
                  if(APIFactory.getGridRemote().isLocalServerSchedulesDisabled()) {
                     LOGGER.info("This is a server with schedules disabled");
                     System.setProperty("com.adventnet.sas.disableSchedules","true");

                  }
                  else {
                     LOGGER.info("This is a server with schedules enabled");
                  }
               }
            }
            else {
               LOGGER.info("One of the system properties for disabling is passed from command line");
            }

            System.setProperty("com.adventnet.sas.appserver.mode", TagUtil.getValue(APIFactory.getGridRemote().getLocalServerID()));

            LOGGER.info("Sys Prop Requests disabled ? " + System.getProperty("com.adventnet.sas.disableRequests"));
            LOGGER.info("Sys Prop Schedules disabled ? " + System.getProperty("com.adventnet.sas.disableSchedules"));
            LOGGER.info("Sys Prop Tag Id ? " + System.getProperty("com.adventnet.sas.appserver.mode"));
         }
      }catch(Exception excp) {
         LOGGER.log(Level.INFO,"",excp);
      }
   }

   /**
    * The query's first row supplies three string columns: category, admin status and operational
    * status. The two statuses are parsed as integers. The backup row is found by this server's
    * address and username. An empty result throws on get(0), which is rethrown and rolls back
    * provisioning.
    */
   private static void updateAppServerDetailsBackupTable(Long serverId) throws Exception {

      try{

         String appServDetails = QueryProvider.get("com.adventnet.sas.startup.StartupNotification.updateAppServerDetailsBackupTable",serverId);
         LOGGER.info("Update app server details backup query==>"+appServDetails);
         List rowsList = DBUtil.getResultAsList(appServDetails,3);

         List colList = (List)rowsList.get(0);
         Criteria c1 = new Criteria(new Column("AppServerDetailsBackup", "ADDRESS"), GridService.localAddress, QueryConstants.EQUAL);
         Criteria c2 = new Criteria(new Column("AppServerDetailsBackup", "USERNAME"), GridService.USERNAME, QueryConstants.EQUAL);
         Criteria criteria = c1.and(c2);

         DataObject dObj = DataAccess.get("AppServerDetailsBackup", criteria);
         Row row = dObj.getFirstRow("AppServerDetailsBackup");

         row.set("CATEGORY",(String)colList.get(0));
         row.set("ADMINSTATUS",Integer.parseInt((String)colList.get(1)));
         row.set("OPERATIONALSTATUS",Integer.parseInt((String)colList.get(2)));

         dObj.updateRow(row);
         SASPersistenceUtil.getPersistence().update(dObj);
      }catch (Exception e){
         LOGGER.log(Level.INFO, "", e);
         throw e;
      }
   }

   /**
    * Errors are logged and swallowed, so GridService.appServerGroupName keeps its previous value
    * when the lookup fails.
    */
   private static void setAppServerGroupName() {
      try {
         String sql = QueryProvider.get(FETCH_APP_SERVER_GROUP_NAME,
                 GridService.USERNAME, GridService.localAddress);
         GridService.appServerGroupName = DBUtil.getResult(sql,1);
      } catch (Exception ex) {
         LOGGER.log(Level.SEVERE, "Exception while setting app server group name : " + ex);
      }

   }

   /**
    * Starts the quorum keep-alive only on a writable app server whose trimmed context is "/grid"
    * and that is the main app-grid server. Because of short-circuiting, the remote check is made
    * only when the first two conditions hold.
    */
   private static void startQuorumKeepAliveUpdater() throws Exception
   {
      if(!com.adventnet.sas.provisioning.Configuration.isAppReadOnly && 
         Configuration.getString("app.context").trim().equals("/grid") && 
         APIFactory.getGridRemote().isMainAppGridAppServer())
      {
         QuorumKeepAliveUpdater.start();
      }
   }
}
