/*
 * Serves as the single static access point for grid settings stored in the GridConfiguration
 * table, together with many key names, enum catalogues and the process-level settings read from
 * the external conf Configuration class. Reads go through get, which fetches a raw PROPVAL with
 * getInternal and then expands PROV-CMD and PROV-IP placeholders in convert. Secrets pass through
 * a lazily created Crypto, which initCrypto replaces once the grid database is readable. Static
 * caches hold the backup download server address, build labels per file and a pattern-to-token
 * map. fadeCredentials uses that map to blank out known passwords and user names in text before it
 * is shown or logged.
 */
package com.adventnet.sas.provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.Propagator;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.MigrationUtil;
import com.adventnet.sas.util.SASPersistenceUtil;
import com.zoho.sas.cache.redis.RedisCredential;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.sas.util.GridUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.IllegalBlockSizeException;

/**
 * 
 * Centralized location for accessing all the config parameters from the DB.
 */
public class Configuration {

    private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());

    /**
     * Read once when the class loads. DEVELOPMENT_MODE below is always its negation, so a change
     * to the setting needs a restart to take effect.
     */
    public static final boolean PRODUCTION_MODE = com.zoho.conf.Configuration.getBoolean("production");

    public static final boolean DEVELOPMENT_MODE = !PRODUCTION_MODE;

    public static final String MONITOR_KERNEL = "monitor-kernel";
    public static final String TELNET_PORT = "telnet-port";
    public static final String INSTALL_MYSQL = "install-mysql-cmd";
    public static final String INSTALL_SERVER = "install-server-cmd";
    public static final String BKP_SERVER_FAILURE = "backup-server-replace-cmd";

    /**
     * GridConfiguration key that fetchPassword reads when the zcp.node.pwd.db flag is on.
     * nodePassword then decrypts the value, and convert inserts it into PROV-IP expansions.
     */
    public static final String SAS_PASSWORD = "server-password";
    /**
     * Read raw through getInternal by convert and placed before the quoted node password when
     * PROV-IP is expanded.
     */
    public static final String SAS_USER_NAME = "server-username";
    public static final String INSTALL_FOS = "install-fos";
    public static final String OS_TYPE_CMD = "os-type-cmd";
    public static final String DISK_SIZE_CMD = "disk-size-cmd";
    public static final String PUBLIC_IP_CHECK = "public-ip-check";
    public static final String PUBLIC_IP_CHECK_IPV6 = "public-ip-check-ipv6";
    public static final String ZK_PUBLIC_IP_CHECK = "zk-public-ip-check";
    public static final String SPLIT_BRAIN_CHECK = "split-brain-check";
    public static final String FOS_CHECK = "fos-check";
    public static final String MAIL_SERVER = "mail-server";
    public static final String ZOHO_MAIL_ID = "zoho-mail-id";
    public static final String ZOHO_FROM_MAIL_ID = "zoho-from-mail-id";
    public static final String ZORRO_MAIL_ID = "zorro-mail-id";
    public static final String UPGRADE_MAIL_ID = "upgrade-mail-id";
    public static final String SMTP_SERVER_HOST = "sas.mail.smtp.server";
    public static final String SMTP_MAIL_AUTH = "sas.mail.smtp.auth";
    public static final String SMTP_MAIL_USER = "sas.mail.smtp.user";
    public static final String SMTP_MAIL_PASSWORD = "sas.mail.smtp.pass";
    public static final String SMTP_SERVER_PORT = "sas.mail.smtp.port";
    public static final String SMTP_MAIL_TLS_ENABLE = "sas.mail.smtp.tls.enable";

    public static final String MONITOR_CPU = "monitor-cpu";
    public static final String MONITOR_MEMORY = "monitor-memory";
    public static final String MONITOR_LINK = "monitor-link";
    public static final String MONITOR_HARD_DISK = "monitor-hard-disk";
    public static final String MONITOR_FS = "monitor-fs";
    public static final String MONITOR_SPACE = "monitor-space";

    public static final String KILL_MYSQL_MASTER = "kill-mysql-master";
    /**
     * decryptAndGet first looks this key up as "db." plus the key in the external conf and returns
     * a non-empty value from there undecrypted. Only when that is missing does it fall back to the
     * encrypted GridConfiguration value. loadCredentialMask masks the resulting password.
     */
    public static final String MYSQL_ROOT_PASSWORD = "mysql-root-password";

    /**
     * Matches the ADMIN constant of DBUser. The username is read only from the external conf as
     * "db.db-admin-username", never from GridConfiguration.
     */
    public static final String DB_ADMIN_USERNAME = "db-admin-username";
    public static final String DB_ADMIN_PASSWORD = "db-admin-password";

    public static final String REDIS_SERVER_IP = "redis-server-ip";

    public static final String DISABLE_SCHEDULES_SYS_PROP_KEY = "com.adventnet.sas.disableSchedules";
    public static final String DISABLE_REQUESTS_SYS_PROP_KEY = "com.adventnet.sas.disableRequests";
    public static final String EXPORT_IMPORT_DATA= "export-Import-Data";
    
    public static final String START_MYSQL_MASTER_AS_SLAVE = "start-mysql-master-as-slave";
    public static final String RESTART_FAILED_SERVER_AS_SLAVE = "restart-failed-server-as-slave";
    public static final String IS_MYSQL_REPL_LAG = "is-mysql-repl-lag";
    public static final String IGNORE_MYSQL_EXCEPTION_FOR_AUDIT = "ignore-mysql-exception-for-audit";
    
    // Gridmon server's service start/stop/check commands
    public static final String START_GRIDMON_SERVICE = "gridmon-start";
    public static final String STOP_GRIDMON_SERVICE = "gridmon-stop";
    public static final String CHECK_GRIDMON_SERVICE = "gridmon-check";
    
    // MG DB master failure action commands
    public static final String HANDLE_MG_MASTER_FAILURE = "site-mg-master-failure";

    // SG DB master failure action commands
    public static final String HANDLE_SG_MASTER_FAILURE = "site-sg-master-failure";

    public static final String MAX_DATASPACE_THRESHOLD = "max-dataspace-size-allowance";
    public static final String MIN_FREE_ACCOUNTS = "min-free-accounts";
    
    public static final String DISABLE_UPGRADE_ALERT_MAIL="disable-upgrade-alert-mail";
    public static final String MG_SAS_PASSWORD = "mg-server-password";
    public static final String MG_SAS_USER_NAME = "mg-server-username";

    public static final String INSTALL_PROXYSQL = "install-proxysql";
    public static final String INSTALL_PGBOUNCER = "install-pgbouncer";

    public static final String SAS_GRID_MYSQL_MODE_SP = "com.zoho.sas.grid.mysql.mode";
    public static final String SAS_GRID_MYSQL_MODE = "grid-mysql-mode";
    public static final String SAS_GRID_MYSQL_MODE_READONLY = "0";
    public static final String SAS_GRID_MYSQL_MODE_READWRITE = "1";

    public static final String SAS_DR_READONLY_DB = "jbossrodb";
    public static final String DUMP_DB_DATA = "dumpDBData";
    public static final String RESTORE_DB_DUMP = "restoreDBDump";

    /**
     * One of the two keys for which set performs a compare-and-set on the old value and throws
     * when no row changed. The VALUE_ constants that follow are the status strings written under
     * it.
     */
    public static final String KEY_ACCOUNT_CREATION_STATUS = "AccountCreation-Status";
    public static final String VALUE_DB_UPGRADE = "DB Upgrade";
    public static final String VALUE_EMPTY_STRING = "";
    public static final String VALUE_ACCOUNT_CREATION = "Account Creation";
    public static final String VALUE_ACCOUNT_CREATION_COMPLETED = "Account Creation Completed";
    public static final String VALUE_ACCOUNT_CREATION_ERROR = "Account Creation Error";
    public static final String VALUE_ZERO_ACCOUNT_CREATION = "Zero Accounts Created";
    public static final String VALUE_IMPORT_EXPORT_ACC = "Import & Export data - ACC";
    public static final String VALUE_IMPORT_EXPORT_DB = "Import & Export data - DB";
    public static final String VALUE_CLUSTER_REBALANCE = "Cluster Rebalance";
    
    public static final String VALUE_PROVISIONING_SEC_SLAVE = "Provisioning Secondary Slave";
    
    public static final String VALUE_APP_SERVER_UPGRADE = "App Server Upgrade";
    public static final String SKIP_ACC_CREATION_STATUS = "Skip Acc Creation Status";
    public static final String VALUE_DB_WF = "DB Workflow - ";

    /**
     * Second key guarded by the old-value condition in set. A failed update throws with both the
     * new status and the status currently stored.
     */
    public static final String KEY_ADD_DATASPACE_STATUS = "Add-Dataspace-Status";
	
    public static final String KEY_DISABLE_SAS_DS_ALERT_MAIL = "Disable-Sas-DS-Alert-Mail";

    public static final String VALUE_START = "start";

    public static final String VALUE_ADD = "add";
    
    // gridconfiguration
    public static final String MAIN_SCHEMA = "com.adventnet.sas.MainSchemaName";
    public static final String STARTUP_SCHEMA = "com.adventnet.sas.StartUpSchemaName";
    public static final String METADATA_SCHEMA = "com.adventnet.sas.MetaDataSchema";

    public static final String APPLICATION_TAG = "com.adventnet.sas.appserver.mode";

 
    /**
     * Maps a build log file name to its BuildLabel property. Only getBuildLabel and the loader it
     * calls touch the map, and getBuildLabel is synchronized, so those calls run one at a time. A
     * failed load stores an empty string, which is not null and so is never retried.
     */
    private static HashMap buildLabelMap = new HashMap(5);

    /**
     * Taken once from the JVM system property app.readonly.mode. It is public and not final, so
     * other code can change it later. reloadRedisCredentialMask adds no Redis masks while it is
     * true.
     */
    public static boolean isAppReadOnly = Boolean.getBoolean("app.readonly.mode");

    public static final String OUTAGE_APPSERVER_TYPE = "com.adventnet.sas.GoLiveAppServerType";

    public static final String DEFAULT_CHAR_ENCODE = "UTF-8";

    public static final String START_BULK_EXPORT = "start-bulk-export";
    public static final String CHECH_BULK_EXPORT = "check-bulk-export";
    public static final String BULK_EXPORT_MAX_RETRY = "bulk-export-max-retry";
    public static final String BULK_EXPORT_FOLDER = "bulk-export-directory";
    
    public static final String MONITORING_DOMAIN_NAME = "monitoring-domain-name";
    public static final String MONITORING_SERVER_IP = "monitoring-server-ip";
    public static final String MONITORING_SERVER_IP_TIMESERIES = "monitoring-server-ip-timeseries";
    public static final String MONITORING_SERVER_PORT = "monitoring-server-port";
    public static final String MONITORING_SERVER_PORT_TIMESERIES = "monitoring-server-port-timeseries";
    
    public static final String SG_LVS_CONNECT_TIMEOUT = "sg-lvs-connect-timeout";
    
    public static final String AVG_USER_SPECIFIC_TABLES = "avg-user-specific-tables";
    public static final String COMMON_DATA_SIZE = "reference-data-size";
    public static final String MAX_FILES_PER_SCHEMA = "max-files-per-schema";
    public static final String STATIC_TABLE_COUNT = "static-table-count";
    public static final String GET_AVG_US_TABLE_COUNT_CMD = "Get-Avg-Userspecific-Table-count";
    
    public static final long FILES_PER_TABLE = 2;
    
    public static final String MAX_CPU_THRESHOLD = "max-cpu-threshold";
    public static final String MAX_IO_THRESHOLD = "max-io-threshold";
    
    public static final String MAX_DB = "max-db";
    public static final String CPU_ANALYSIS_THRESHOLD = "cpu-anyalsis-threshold";
    /**
     * Evaluates to 51200 (50 * 1024).
     */
    public static final long RESTRICTED_USED_SIZE = 50 * 1024L;
    
    public static final String VALUE_NO_REF_DB = "No Reference DB";
    // Dataspace count per schema
    public static final long MAX_DS_PER_SCHEMA = 10000;
    //Temp database name
    public static final String TEMP_DB_NAME = "dbtempdb";
    
    //Minimum rate of growth for a table
    public static final long MIN_RATE_OF_GROWTH  = 50; 

    public static final String ISU_QUERY_TRACKER_TN = "ISUQueryExecutionTracker";
   
    public static final String REDIS_MAX_MEMORY = "RedisMaxMemory";
    public static final String REDIS_VERSION="redisVersion";
    public static final String REDIS_CATEGORY="redisCategory";
    public static final String REDIS_REPLICATION = "redisReplication";
    public static final String REDIS_SHARD = "redisShard";
    public static final String IS_MAIN_CLUSTER="isMainCluster";

    /**
     * Cached result of getDownloadServerIP, where null means not yet loaded. resetBackupClusterIP
     * clears it, locally or on other servers through the propagated reset task, so the next read
     * queries the database again.
     */
    private static String downloadServerIP;
    
    public static final String MULTI_GRID = "multiGrid";  
    /**
     * True only when both executables exist on this host. It is checked once at class load, so
     * files added later are not noticed until a restart.
     */
    public static boolean validSasOs = new File("/bin/runcmd").exists()
        && new File("/usr/bin/fexec").exists();
    
    //MI Base Configurations will be added to GridConfiguration having 'mi-' prefix
    public static final String FEATURE_TRACKING_DOMAIN_NAME = "mi-featuretracking-domain-name";
    public static final String FEATURE_TRACKING_IP = "mi-featuretracking-ip";
    public static final String FEATURE_TRACKING_PORT = "mi-featuretracking-port";

    //MICS Base Configurations will be added to GridConfiguration having 'mics-' prefix
    public static final String MICS_INPRODUCT_DOMAIN = "mics-inproduct-domain";
    public static final String MICS_INPRODUCT_STATIC_VERSION ="mics-inproduct-static-version";
    public static final String MICS_SERVICEID = "mics-serviceid";
    
    public static final String ZAC_DEPLOYMENT_STATUS = "zac-deployment";
    
    public static final String READ_ONLY_USER = "mysql-readonly-username";
    public static final String READ_ONLY_PASSWORD = "mysql-readonly-password";
    
    public static final String MIGRATIONS_COMPLETED = "migrations-completed";
    public static final String TASKENGINE_MIGRATIONS_COMPLETED = "taskengine-migrations-completed";
    public static final String MAIN_CLUSTERIP = "mainclusterip";
    
    public static final String PROPAGATION_CLEANUP_JOBID = "propagation-cleanup-jobid";
    public static final String SAS_CLUSTER_SPACE = "sas_cluster_space_";
    
    public static final String DBCLUSTER_SPECIFIC_FEATURES_ENABLED = "dbcluster_specific_features_enabled";
    public static final String DBCLUSTER_SPECIFIC_META_MIGRATED = "dbcluster_specific_meta_migrated";
    
    public static final String EXPORT_ARCHIVE_JOB_ID = "export_archive_jobid";
    
    public static final String MAIN_GRID_REDIS_SLAVE_IP = "main_grid_redis_slave_ip";
    public static final String DONT_FLUSH_REDIS = "dont-flush-redis";
    public static final String AUTO_DATASPACE_CREATION = "auto_dataspace_creation";
    public static final String REDIS_CATEGORY_FEATURE_ENABLED = "redis_category_feature_enabled";
    public static final int CROSS_DC_REPL_MAX_RETRY = 10;
    
    public static final String CLUSTER_LEVEL_CONFIG = "cluster_level_config";
    public static final String CATEGORY_LEVEL_CONFIG = "category_level_config";
    public static final String MAX_CONCURRENT_MOVEDS_DEST = "max-concurrent-moveds-dest";
    public static final String ACCOUNTS_PER_SCHEMA = "accounts-per-schema";
    public static final String REDIS_CONFIG = "redis_config";
    
	/**
	 * Directory under app.home that build label files are read from. loadBuildLabelFile also uses
	 * it as the required prefix of each resolved canonical path.
	 */
	private static final String BUILD_LOG_DIR = com.zoho.conf.Configuration.getString("app.home") + "/blog";

    public static final String REDIS_DB_START = "redis-db-start";
    public static final String REDIS_FOS_PASSWORD = "redis-fos-password";
    public static final String REDIS_ROOT_PASSWORD = "redis-root-password";
    public static final String REDIS_APP_PASSWORD = "redis-app-password";
    public static final String REDIS_READONLY_PASSWORD = "redis-readonly-password";
    public static final String REDIS_FOS_USERNAME = "redis-fos-username";
    public static final String REDIS_APP_USERNAME = "redis-app-username";
    public static final String REDIS_READONLY_USERNAME = "redis-readonly-username";
    public static final String REDIS_REPL_USERNAME = "redis-repl-username";
    public static final String REDIS_REPL_PASSWORD = "redis-repl-password";
    public static final String REDIS_KEK_FOS_PASSWORD = "redis-kek-fos-password";
    public static final String REDIS_KEK_ROOT_PASSWORD = "redis-kek-root-password";
    public static final String REDIS_KEK_APP_PASSWORD = "redis-kek-app-password";
    public static final String REDIS_KEK_READONLY_PASSWORD = "redis-kek-readonly-password";
    public static final String REDIS_KEK_REPL_PASSWORD = "redis-kek-repl-password";
    public static final String REDIS_SECONDARY_FOS_PASSWORD = "redis-sec-fos-password";
    public static final String REDIS_SECONDARY_ROOT_PASSWORD = "redis-sec-root-password";
    public static final String REDIS_SECONDARY_APP_PASSWORD = "redis-sec-app-password";
    public static final String REDIS_SECONDARY_READONLY_PASSWORD = "redis-sec-readonly-password";
    public static final String REDIS_SECONDARY_REPL_PASSWORD = "redis-sec-repl-password";
    public static final String REDIS_SECONDARY_KEK_FOS_PASSWORD = "redis-sec-kek-fos-password";
    public static final String REDIS_SECONDARY_KEK_ROOT_PASSWORD = "redis-sec-kek-root-password";
    public static final String REDIS_SECONDARY_KEK_APP_PASSWORD = "redis-sec-kek-app-password";
    public static final String REDIS_SECONDARY_KEK_READONLY_PASSWORD = "redis-sec-kek-readonly-password";
    public static final String REDIS_SECONDARY_KEK_REPL_PASSWORD = "redis-sec-kek-repl-password";
    public static final String REDIS_FOS_AUTH = "REDIS_FOS_AUTH";
    public static final String REDIS_AUTH = "REDIS_AUTH";
    public static final String REDIS_APP_AUTH = "REDIS_APP_AUTH";
    public static final String REDIS_READONLY_AUTH = "REDIS_READONLY_AUTH";
    public static final String REDIS_FOS_USER = "REDIS_FOS_USER";
    public static final String REDIS_APP_USER = "REDIS_APP_USER";
    public static final String REDIS_READONLY_USER = "REDIS_READONLY_USER";
    public static final String REDIS_SECONDARY_FOS_AUTH = "REDIS_SECONDARY_FOS_AUTH";
    public static final String REDIS_SECONDARY_AUTH = "REDIS_SECONDARY_AUTH";
    public static final String REDIS_SECONDARY_APP_AUTH = "REDIS_SECONDARY_APP_AUTH";
    public static final String REDIS_SECONDARY_READONLY_AUTH = "REDIS_SECONDARY_READONLY_AUTH";
    public static final String REDIS_SECONDARY_REPL_AUTH = "REDIS_SECONDARY_REPL_AUTH";
    public static final String REDIS_REPL_USER = "REDIS_REPL_USER";
    public static final String REDIS_REPL_AUTH = "REDIS_REPL_AUTH";
    public static final String CA_KEY = "CA_KEY";
    public static final String CA_PASSPHRASE = "CA_PASSPHRASE";
    public static final String PROPERTIES_PROPAGATION_WATCHER_STATUS = "properties-propagation-watcher-status";
    public static final String RESTRICTED_ROLES = "restricted-roles";
    public static final String MAX_RAM_SIZE = "max-ram-size";
    public static final String MAX_CONN_THRESHOLD_PERCENT = "max-connections-threshold-percent";

    public static final String SAS_MIN_FREE_DATASPACE_THRESHOLD="sas.min.free.dataspace.threshold";

    public static final String SAS_MULTI_DATASPACE_PER_SCHEMA = "sas.multi.dataspace.per.schema";

    public static final String MYSQL_PORT = "zcp.sas.mysql.port";
    public static final String POSTGRESQL_PORT = "zcp.sas.postgresql.port";
    public static final String PROXYSQL_PORT = "zcp.sas.proxysql.port";
    public static final String PROXYSQL_ADMIN_PORT = "zcp.sas.proxysql.adminport";
    public static final String PGBOUNCER_PORT = "zcp.sas.pgbouncer.port";
    public static final String PGBOUNCER_POOL_MODE = "com.adventnet.sas.provisioning.db.proxy.poolMode";
    public static final String PGBOUCER_MAX_CLIENT_CONN = "com.adventnet.sas.provisioning.db.proxy.max_client_conn";
    public static final String PGBOUNCER_POOL_SIZE = "com.adventnet.sas.provisioning.db.proxy.default_pool_size";
    public static final int VALUE_STANDARD_MYSQL_PORT = 3306;
    public static final int VALUE_STANDARD_POSTGRESQL_PORT = 5432;
    public static final int VALUE_STANDARD_PROXYSQL_PORT = 6033;
    public static final int VALUE_STANDARD_PROXYSQL_ADMIN_PORT = 6032;
    public static final int VALUE_STANDARD_PGBOUNCER_PORT = 6432;
    public static final String VALUE_STANDARD_PGBOUNCER_POOL_MODE = "transaction";
    public static final int VALUE_STANDARD_PGBOUNCER_MAX_CLIENT_CONN = 1024;
    public static final int VALUE_STANDARD_PGBOUNCER_POOL_SIZE = 100;
    public static final String VALUE_POSTGRES_DEFAULT_DBNAME = "sasdb";
    public static final String VALUE_MYSQL_DEFAULT_DBNAME = "mysql";

    /**
     * Each database user ties together a short lookup name for getDBUser, the GridConfiguration
     * keys for its username and encrypted password, the environment variable names used by
     * getUserCredentialAsExport, and the two tokens that fadeCredentials substitutes for its
     * username and password. The ADMIN username is the exception: callers read it from the
     * external conf, not from its property key.
     */
    public enum DBUser {
        REPLICATION("replication", "db-replication-username","db-replication-password", "DB_REPLICATION_USRN","DB_REPLICATION_PSWD","dbreplun","dbreplps"), 
        MONITORING("mi", "db-mi-monitoring-username","db-mi-monitoring-password", "DB_MI_MONITORING_USRN","DB_MI_MONITORING_PSWD","dbmonun","dbmonps"),
        PARALLEL_QUERY("parallel_query","db-parallel-query-username","db-parallel-query-password","DB_PARALLEL_QUERY_USRN","DB_PARALLEL_QUERY_PSWD","dbpqun","dbpqps"),
        ADMIN("admin","db-admin-username","db-admin-password","DB_ADMIN_USRN","DB_ADMIN_PSWD","dbadminusrn","dbadminpswd");

        private String db_user;
        private String db_usrn_propname;
        private String db_pswd_propname;
        private String db_usrn_env_var;
        private String db_pswd_env_var;
        private String usrn_mask;
        private String pswd_mask;
        private DBUser(String dbUser, String dbUsrnProp, String dbPswdProp, String dbUsrnEnvVar,
                String dbPswdEnvVar,String umask,String pmask) {
            this.db_user = dbUser;
            this.db_usrn_propname = dbUsrnProp;
            this.db_pswd_propname = dbPswdProp;
            this.db_usrn_env_var = dbUsrnEnvVar;
            this.db_pswd_env_var = dbPswdEnvVar;
            this.usrn_mask  = umask;
            this.pswd_mask = pmask;
        }
        public String getDB_USER() {
            return this.db_user;
        }
        public String getDB_USRN_PROPNAME() {
            return this.db_usrn_propname;
        }
        public String getDB_PSWD_PROPNAME() {
            return this.db_pswd_propname;
        }
        public String getDB_USRN_ENV_VAR() {
            return this.db_usrn_env_var;
        }
        public String getDB_PSWD_ENV_VAR() {
            return this.db_pswd_env_var;
        }
        public String getDB_USRN_MASK(){ return this.usrn_mask;}
        public String getDB_PSWD_MASK(){ return this.pswd_mask;}
        /**
         * Compares every constant's short name case-insensitively, so "Replication" or
         * "REPLICATION" both return REPLICATION. The names differ from one another, so at most one
         * constant matches. A null or unknown name matches nothing and ends in the "UnKnown
         * database user" exception.
         */
        public static DBUser getDBUser(String user) throws Exception {
            DBUser result = null;
            for (DBUser usr: DBUser.values()) {
                if (usr.getDB_USER().equalsIgnoreCase(user)) {
                    result = usr;
                }
            }

            if(result == null) {
                throw new Exception("UnKnown database user");
            }
            return result;
        }
    }
    public static final String ZCP_SAS_DB_TYPE = "zcp.sas.db.type";

    public static final String RESTRICTED_DB_PRIVILEGES = "mysql-restrictedPrivileges";
    public static final String DB_MANAGEMENT = "db-management";

    public static final String CMS_OPERATIONAL_CHECK = "cms-operational-check";
    
	/**
	 * Set through setMailServer. getMailServerConf uses it as the SMTP host only when the external
	 * conf has no sas.mail.smtp.server entry.
	 */
	private static String mailServer;

    public static final String ENV_MYSQL_TCP_PORT = "MYSQL_TCP_PORT";
    public static final String ENV_PGPORT = "PGPORT";
    public static final String ENV_PGBOUNCERPORT = "PGBOUNCERPORT";

	public static String getMailServer() {
		return mailServer;
	}

	public static void setMailServer(String mailServer) {
		Configuration.mailServer = mailServer;
	}
    /**
     * Holds literal patterns of secret values, each mapped to the replacement token
     * fadeCredentials writes in their place. Pattern does not override equals, so the same text
     * compiled twice makes two entries. Entries are only ever added, never removed. An empty map
     * is the signal for fadeCredentials to run loadCredentialMask.
     */
    private static ConcurrentHashMap<Pattern, String> credentialMaskMap = new ConcurrentHashMap<>();
    
    /**
     * Null until the first encrypt or decrypt, through crypto(), or until initCrypto. initCrypto
     * always overwrites whatever instance is already held.
     */
    private static Crypto crypto;
    /**
     * The version numbers use major * 10000 + minor * 100 + patch. For example, 5.7.18 is 5 *
     * 10000 + 7 * 100 + 18 = 50718, and 8.4 is 80400, so versions compare as plain ints.
     */
    public enum MySQLVersion {
        VERSION_NUM_5_5(50500),
        VERSION_NUM_5_7(50700),
        VERSION_NUM_5_7_18(50718),
        VERSION_NUM_8_0(80000),
        VERSION_NUM_8_4(80400);
        public int version;
        
        MySQLVersion(int versionNum) {
            version = versionNum;
        }
    }
    
    /**
     * The public field name holds the SQL statement, for example "SHOW SLAVE STATUS". Enum.name()
     * returns the constant identifier SHOW_SLAVE_STATUS, so callers that want the statement text
     * must read the field. Each _NEW_TERM constant pairs with an older one and carries the
     * replica/binary-log wording of the same statement.
     */
    public enum MySQLAdminOperations {
        SHOW_SLAVE_STATUS("SHOW SLAVE STATUS"),
        SHOW_MASTER_STATUS("SHOW MASTER STATUS"),
        START_SLAVE("START SLAVE"),
        STOP_SLAVE("STOP SLAVE"),
        RESET_SLAVE("RESET SLAVE"),
        RESET_MASTER("RESET MASTER"),
        // statements using the replica/source terminology
        SHOW_SLAVE_STATUS_NEW_TERM("SHOW REPLICA STATUS"),
        SHOW_MASTER_STATUS_NEW_TERM("SHOW BINARY LOG STATUS"),
        START_SLAVE_NEW_TERM("START REPLICA"),
        STOP_SLAVE_NEW_TERM("STOP REPLICA"),
        RESET_SLAVE_NEW_TERM("RESET REPLICA"),
        RESET_MASTER_NEW_TERM("RESET BINARY LOGS AND GTIDS");
        
        public String name;
        
        MySQLAdminOperations(String statement) {
            name = statement;
        }
        
    }
    
    /**
     * The name field holds the column label of a replication status result row. It can differ from
     * the constant, as with Master_Public_Key_Path, whose label is "Master_public_key_path".
     * Slave_IO_State_NEW_TERM.name is "Replica_IO_State". Not every older column has a _NEW_TERM
     * partner; Connect_Retry and the Until_ columns, for example, have none.
     */
    public enum REPLICATION_STATUS {
        Slave_IO_State("Slave_IO_State"),
        Master_Host("Master_Host"),
        Master_User("Master_User"),
        Master_Port("Master_Port"),
        Connect_Retry("Connect_Retry"),
        Master_Log_File("Master_Log_File"),
        Read_Master_Log_Pos("Read_Master_Log_Pos"),
        Relay_Log_File("Relay_Log_File"),
        Relay_Log_Pos("Relay_Log_Pos"),
        Relay_Master_Log_File("Relay_Master_Log_File"),
        Slave_IO_Running("Slave_IO_Running"),
        Slave_SQL_Running("Slave_SQL_Running"),
        Replicate_Do_DB("Replicate_Do_DB"),
        Replicate_Ignore_DB("Replicate_Ignore_DB"),
        Replicate_Do_Table("Replicate_Do_Table"),
        Replicate_Ignore_Table("Replicate_Ignore_Table"),
        Replicate_Wild_Do_Table("Replicate_Wild_Do_Table"),
        Replicate_Wild_Ignore_Table("Replicate_Wild_Ignore_Table"),
        Last_Errno("Last_Errno"),
        Last_Error("Last_Error"),
        Skip_Counter("Skip_Counter"),
        Exec_Master_Log_Pos("Exec_Master_Log_Pos"),
        Relay_Log_Space("Relay_Log_Space"),
        Until_Condition("Until_Condition"),
        Until_Log_File("Until_Log_File"),
        Until_Log_Pos("Until_Log_Pos"),
        Master_SSL_Allowed("Master_SSL_Allowed"),
        Master_SSL_CA_File("Master_SSL_CA_File"),
        Master_SSL_CA_Path("Master_SSL_CA_Path"),
        Master_SSL_Cert("Master_SSL_Cert"),
        Master_SSL_Cipher("Master_SSL_Cipher"),
        Master_SSL_Key("Master_SSL_Key"),
        Seconds_Behind_Master("Seconds_Behind_Master"),
        Master_SSL_Verify_Server_Cert("Master_SSL_Verify_Server_Cert"),
        Last_IO_Errno("Last_IO_Errno"),
        Last_IO_Error("Last_IO_Error"),
        Last_SQL_Errno("Last_SQL_Errno"),
        Last_SQL_Error("Last_SQL_Error"),
        Replicate_Ignore_Server_Ids("Replicate_Ignore_Server_Ids"),
        Master_Server_Id("Master_Server_Id"),
        Master_UUID("Master_UUID"),
        Master_Info_File("Master_Info_File"),
        SQL_Delay("SQL_Delay"),
        SQL_Remaining_Delay("SQL_Remaining_Delay"),
        Slave_SQL_Running_State("Slave_SQL_Running_State"),
        Master_Retry_Count("Master_Retry_Count"),
        Master_Bind("Master_Bind"),
        Last_IO_Error_Timestamp("Last_IO_Error_Timestamp"),
        Last_SQL_Error_Timestamp("Last_SQL_Error_Timestamp"),
        Master_SSL_Crl("Master_SSL_Crl"),
        Master_SSL_Crlpath("Master_SSL_Crlpath"),
        Retrieved_Gtid_Set("Retrieved_Gtid_Set"),
        Executed_Gtid_Set("Executed_Gtid_Set"),
        Auto_Position("Auto_Position"),
        Replicate_Rewrite_DB("Replicate_Rewrite_DB"),
        Channel_Name("Channel_Name"),
        Master_TLS_Version("Master_TLS_Version"),
        Master_Public_Key_Path("Master_public_key_path"),
        Get_Master_Public_Key("Get_master_public_key"),
        Network_Namespace("Network_Namespace"),
        // columns using the replica/source terminology
        Slave_IO_State_NEW_TERM("Replica_IO_State"),
        Master_Host_NEW_TERM("Source_Host"),
        Master_User_NEW_TERM("Source_User"),
        Master_Port_NEW_TERM("Source_Port"),
        Master_Log_File_NEW_TERM("Source_Log_File"),
        Read_Master_Log_Pos_NEW_TERM("Read_Source_Log_Pos"),
        Relay_Master_Log_File_NEW_TERM("Relay_Source_Log_File"),
        Slave_IO_Running_NEW_TERM("Replica_IO_Running"),
        Slave_SQL_Running_NEW_TERM("Replica_SQL_Running"),
        Exec_Master_Log_Pos_NEW_TERM("Exec_Source_Log_Pos"),
        Seconds_Behind_Master_NEW_TERM("Seconds_Behind_Source"),
        Master_SSL_Allowed_NEW_TERM("Source_SSL_Allowed"),
        Master_SSL_CA_File_NEW_TERM("Source_SSL_CA_File"),
        Master_SSL_CA_Path_NEW_TERM("Source_SSL_CA_Path"),
        Master_SSL_Cert_NEW_TERM("Source_SSL_Cert"),
        Master_SSL_Cipher_NEW_TERM("Source_SSL_Cipher"),
        Master_SSL_Key_NEW_TERM("Source_SSL_Key"),
        Master_SSL_Verify_Server_Cert_NEW_TERM("Source_SSL_Verify_Server_Cert"),
        Master_Server_Id_NEW_TERM("Source_Server_Id"),
        Master_UUID_NEW_TERM("Source_UUID"),
        Master_Info_File_NEW_TERM("Source_Info_File"),
        Slave_SQL_Running_State_NEW_TERM("Replica_SQL_Running_State"),
        Master_Retry_Count_NEW_TERM("Source_Retry_Count"),
        Master_Bind_NEW_TERM("Source_Bind"),
        Master_SSL_Crl_NEW_TERM("Source_SSL_Crl"),
        Master_SSL_Crlpath_NEW_TERM("Source_SSL_Crlpath"),
        Master_TLS_Version_NEW_TERM("Source_TLS_Version"),
        Master_Public_Key_Path_NEW_TERM("Source_public_key_path"),
        Get_Master_Public_Key_NEW_TERM("Get_Source_public_key");
        
        public String name;
        
        REPLICATION_STATUS(String statement) {
            name = statement;
        }
    }
    
    /**
     * Column labels of the binary log status result. Executed_Gtid_Set uses the same label text as
     * the REPLICATION_STATUS constant of that name.
     */
    public enum BINLOG_STATUS {
        File("File"),
        Position("Position"),
        Binlog_Do_DB("Binlog_Do_DB"),
        Binlog_Ignore_DB("Binlog_Ignore_DB"),
        Executed_Gtid_Set("Executed_Gtid_Set");
        
        public String name;
        
        BINLOG_STATUS(String type) {
            name = type;
        }
    }
    
    /**
     * All members are static, so the private constructor stops instances from being made.
     */
    private Configuration() {
    }
    
    /**
     * A program that runs without the grid DB (a tap) never calls initCrypto and has no cold-start
     * markers to read: its first encrypt or decrypt takes the legacy secret as configured.
     */
    private static Crypto crypto() throws Exception {
        // Passes a null cold-start version and a false legacy flag. The instance made here stays
        // cached until initCrypto replaces it.
        if (crypto == null) {
            crypto = LegacySecret.crypto(null, false);
        }
        return crypto;
    }

    /**
     * Must run before encrypt, decrypt, or anything that calls them (decryptAndGet,
     * checkAndDecrypt, nodePassword) in the grid server. The legacy flag defaults to true when it
     * is missing or its lookup fails, because getBoolean swallows errors.
     */
    public static void initCrypto() throws Exception {
        // Reads the cold-start version through MigrationUtil rather than get, so it skips
        // placeholder conversion.
        final String coldStartVersion = MigrationUtil.getGridConfVal("sas-cold-start-version");
        // getBoolean turns a missing value, an empty value or a failed lookup into the default
        // true. Only a stored value that parses as false turns the flag off.
        final boolean wasColdStartLegacySecretConfigured = getBoolean(
            "sas-cold-start-legacy-secret-configured", true);
        // Replaces any instance that crypto() made earlier. Values encrypted before this call used
        // the lazily built instance's settings.
        crypto = LegacySecret.crypto(coldStartVersion, wasColdStartLegacySecretConfigured);
    }

    /**
     * Builds one line of shell export statements from the configured ports. With default settings
     * the result is "export MYSQL_TCP_PORT=3306; export PGPORT=5432; ". PGBOUNCERPORT is appended
     * only when its port differs from 6432, so a port of 6433 adds "export PGBOUNCERPORT=6433; ".
     */
    public static String getEnvironmentalVariables() {
        String exports ="";
        exports = exports + "export MYSQL_TCP_PORT="+ getDatabasePort("MYSQL") +"; ";
        exports = exports + "export PGPORT="+ getDatabasePort("POSTGRES") +"; ";
        final int pgbouncerport = getDatabasePort("PGBOUNCER");
        if (pgbouncerport != Configuration.VALUE_STANDARD_PGBOUNCER_PORT)
        {
            exports = exports + "export PGBOUNCERPORT="+ pgbouncerport +"; ";
        }
        return exports;
    }

    /**
     * For each user it appends "export <user env>=<name>; export <password env>=<password>; ". A
     * user with no name or an empty name is left out. A failure for one user is logged and the
     * loop continues with the next, so the result may hold only some of the requested users. If
     * every user is skipped, the result is the empty string.
     */
    public static String getUserCredentialAsExport(DBUser ...users) throws Exception {
        String result = "";
        for(DBUser user:users) {
            try {
                String usrn = null;
                // The ADMIN username lives only in the external conf under the "db." prefix, while
                // the other users' names come from GridConfiguration through get.
                if(DBUser.ADMIN.equals(user)) {
                    usrn = com.zoho.conf.Configuration.getString("db."+ DB_ADMIN_USERNAME);
                }else {
                    usrn = Configuration.get(user.getDB_USRN_PROPNAME());
                }
                if(usrn != null && !"".equals(usrn)) {
                    // Uses decryptAndGet, so the admin password may come undecrypted from the
                    // external conf override. The other passwords are decrypted, or returned as
                    // they are when they are not valid ciphertext.
                    String pswd = Configuration.decryptAndGet(user.getDB_PSWD_PROPNAME());
                    String usrEnv = user.getDB_USRN_ENV_VAR();
                    String pwdEnv = user.getDB_PSWD_ENV_VAR();
                    result = result + "export " + usrEnv +"="+ usrn + "; export " + pwdEnv +"="+ pswd + ";" + " ";
                }
            }catch(Exception e) {
                LOGGER.severe("Error occured while fetching user details for "+user.getDB_USER()+" user "+e.getMessage());
            }
        }                                                                                                                                        
        return result;                                                                                                                           
    }
    
    /**
     * The switch is case-sensitive: "mysql" matches no case and returns -1, as does any other
     * unknown type. Each known type falls back to its standard port when the external conf has no
     * entry. A null type throws NullPointerException, as any switch on a null String does.
     */
    public static int getDatabasePort(String type) {
        int port = -1;
        switch (type) {
        
            case "MYSQL":
                port = com.zoho.conf.Configuration.getInteger(Configuration.MYSQL_PORT, Configuration.VALUE_STANDARD_MYSQL_PORT);
                break;
            case "POSTGRES":
                port = com.zoho.conf.Configuration.getInteger(Configuration.POSTGRESQL_PORT, Configuration.VALUE_STANDARD_POSTGRESQL_PORT);
                break;
            case "PROXYSQL":
                port = com.zoho.conf.Configuration.getInteger(Configuration.PROXYSQL_PORT, Configuration.VALUE_STANDARD_PROXYSQL_PORT);
                break;
            case "PGBOUNCER":
                port = com.zoho.conf.Configuration.getInteger(Configuration.PGBOUNCER_PORT, Configuration.VALUE_STANDARD_PGBOUNCER_PORT);
                break;
        }
        return port;
        
    }
    
    /**
     * Returns the value for the given key
     * 
     * @param key
     * @return value for the given key
     * @throws Exception
     */
    public static String get(String key) throws Exception {
        // The result passes through convert, so PROV-CMD and PROV-IP placeholders in the stored
        // value come back already expanded with the command, credentials and download server
        // address.
        String value = getInternal(key);
        return convert(value);
    }

    /**
     * Gets the build label from the given build log file
     * @return build label string
     * @throws Exception
     */
    public static synchronized String getBuildLabel(String textFileName) throws Exception {
        // A file is loaded only while its cached value is null. A failed load caches "" and is
        // never retried. If the file loads but has no BuildLabel property, null is stored and the
        // file is read again on the next call.
        if (buildLabelMap.get(textFileName) == null) {
            loadBuildLabelFile(textFileName);
        }

        return (String) buildLabelMap.get(textFileName);
    }

    /**
     * Reads the BuildLabel property from a Properties-format file under BUILD_LOG_DIR. The label
     * stays "" when the path check fails or any exception occurs; the exception is logged at INFO
     * and not rethrown.
     */
    private static void loadBuildLabelFile(String textFileName) {
        String label = "";
        try {
			File file = new File(BUILD_LOG_DIR,textFileName);
			// Resolving the canonical path and requiring the BUILD_LOG_DIR prefix means a name
			// such as "../x" that leaves the directory is not read, and its label stays "".
			if(file.getCanonicalPath().startsWith(BUILD_LOG_DIR)) {
				// create InputStream from build log
				try (InputStream stream = new FileInputStream(file)) {

				// create Properties class object & read property file using inputstream
				Properties props = new Properties();
				props.load(stream);

				label = props.getProperty("BuildLabel");
				}
		        LOGGER.log(Level.INFO, "Build label from {0} is {1}",new Object[] {textFileName,label} );
			}
        } catch (Exception e) {
            LOGGER.info(e.getMessage()+ " - Exception finding Build label for "+textFileName);
        }

        // Runs on success and on failure alike, so each requested file name gets an entry after
        // its first lookup.
        buildLabelMap.put(textFileName, label);
    }

    /**
     * Default build label file for the server itself.
     */
    public static String getBuildLabel() throws Exception {
        return getBuildLabel("saslite.txt");
    }

    /**
     * Writes a GridConfiguration row with the given PROPNAME and PROPVAL through the pure
     * persistence layer. Unlike set, it does not use the raw SQL template and has no
     * compare-and-set condition.
     */
    public static void addGridConfiguration(String name, String value) throws Exception {
        Row row = new Row("GridConfiguration");
        row.set("PROPNAME", name);
        row.set("PROPVAL", value);

        DataObject dao = DataAccess.constructDataObject();
        dao.addRow(row);

        SecurityUtil.getPurePersistence().update(dao);
    }

    /**
     * Sets the value for the given key
     * 
     * @param key
     * @param value
     * @throws Exception
     */
    public static void set(String key, String value, String oldValue)
        throws Exception {

        // The template from QueryProvider updates PROPVAL to value for the given key. For the two
        // status keys an old-value condition is appended, so the row changes only if it still
        // holds oldValue. For example, setting the account creation status to "Account Creation"
        // with oldValue "" while the row holds "DB Upgrade" updates 0 rows, and the method throws
        // "Account Creation failed. DB Upgrade operation is in progress, Let it complete first."
        String sql = QueryProvider.get(
            "com.adventnet.sas.util.GridTakeOverUtil.UpdateJbossDBsGridConfigurationTable", value, key);

        if (key.equals(KEY_ACCOUNT_CREATION_STATUS) || key.equals(KEY_ADD_DATASPACE_STATUS)) {
            sql += " and PROPVAL = '" + oldValue + "'";
        }
        // For keys other than the two status keys, the row count is not checked, so updating a key
        // that has no row returns without error and adds nothing.
        int rowsUpdated = DBUtil.executeUpdate(sql);

        // Current value of the key in jbossDB.
        String currentStatus = DBUtil.getResult(QueryProvider.get(
            "com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", key), 1);

        if((key.equals(KEY_ACCOUNT_CREATION_STATUS)) && (rowsUpdated <= 0)) {
            throw new Exception(value + " failed. " + currentStatus + " operation is in progress, Let it complete first.");
        }
        if (key.equals(KEY_ADD_DATASPACE_STATUS) && rowsUpdated <= 0) {
            throw new Exception("Failed to update Add Dataspace status. new status : " + value + ", current status : " + currentStatus);
        }
        
        LOGGER.info("Updated GridConfiguration: key:" + key + " value:" + value);
    }
    
    /**
     * The old value is null here. For the two status keys, the appended condition then compares
     * PROPVAL with the text null, so only a stored "null" would be updated.
     */
    public static void set(String key, String value) throws Exception {                                                                                                                                                                                                                                             
        set(key, value, null);                                                                                                                                         
    }    

    /**
     * Converts the given value to a string representation that satifies the
     * original request.
     * 
     * @param value
     * @return string representation
     * @throws Exception
     */
    public static String convert(String value) throws Exception {
        // Both placeholders are looked up whenever either one is present. PROV-CMD is replaced
        // first with the raw stored PROV-CMD value, then every PROV-IP, including any that came in
        // from that command, becomes "<user> '<node password>' <download server ip>". For example,
        // "PROV-CMD PROV-IP" becomes "<cmd> <user> '<pwd>' <ip>". The command text comes from
        // getInternal, not get, so it is not converted again.
        if (value.indexOf("PROV-CMD") != -1 || value.indexOf("PROV-IP") != -1) {
            value = value.replace("PROV-CMD", getInternal("PROV-CMD"));
            String passwd = nodePassword();
            String userName = getInternal(SAS_USER_NAME);
            value = value.replace(
                "PROV-IP",
                userName + " " + GridUtil.encloseInSingleQuotes(passwd) + " "
                    + getDownloadServerIP());
        }
        return value;
    }

    /**
     * Clears this server's cache, then propagates a BACKUP_CLUSTERIP_CACHE_RESET_PROPAGATION with
     * an empty payload so other servers clear theirs too.
     */
    public static void resetBackupClusterIPAndPropagate() throws Exception {
        resetBackupClusterIP();
        Propagator.propagate("",
            Propagator.PropagationType.BACKUP_CLUSTERIP_CACHE_RESET_PROPAGATION);
    }

    /**
     * The next getDownloadServerIP call queries the database again.
     */
    public static void resetBackupClusterIP() {
        downloadServerIP = null;
        LOGGER.info("Finished resetting Backup Cluster IP");
    }

    /**
     * Returns the cached address when one is held. Otherwise it selects the address of the
     * GridServices row whose ApplicationMetaData name is BACKUP and whose ISMAIN flag is true,
     * going through GridAccount to GridAddress. Only the first matching address is taken, and it
     * is cached for later calls and for every PROV-IP expansion in convert.
     */
    public static String getDownloadServerIP() throws Exception {
        if (downloadServerIP != null) {
            return downloadServerIP;
        }

        Table gsTable = new Table("GridServices");
        SelectQuery sq = new SelectQueryImpl(gsTable);
        sq.addSelectColumn(new Column("GridAddress", "ADDRESSID"));
        sq.addSelectColumn(new Column("GridAddress", "ADDRESS"));
        String[] addressIDArray = new String[] { "ADDRESSID" };
        String[] accountIDArray = new String[] { "ACCOUNTID" };
        String[] metaDataIDArray = new String[] { "METADATAID" };

        // join type 2 is an inner join
        sq.addJoin(new Join(gsTable, new Table("GridAccount"), accountIDArray,
            accountIDArray, 2));
        sq.addJoin(new Join(new Table("GridAccount"), new Table("GridAddress"),
            addressIDArray, addressIDArray, 2));
        sq.addJoin(new Join(gsTable, new Table("ApplicationMetaData"),
            metaDataIDArray, metaDataIDArray, 2));

        Criteria c1 = new Criteria(new Column("ApplicationMetaData", "NAME"),
            "BACKUP", QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("GridServices", "ISMAIN"),
            Boolean.TRUE, QueryConstants.EQUAL);

        sq.setCriteria(c1.and(c2));
        DataObject dObj = SASPersistenceUtil.getPersistence().get(sq);
        // Writes the whole result object at INFO level each time the cache is empty.
        LOGGER.info("DEVTRACE"+dObj);

        downloadServerIP = (String) dObj.getFirstValue("GridAddress", "ADDRESS");
        LOGGER.log(Level.FINE, "cached ip is {0}", downloadServerIP);
        return downloadServerIP;
    }

    /**
     * Returns the raw PROPVAL of the first row whose PROPNAME matches the key, with no placeholder
     * conversion or decryption. get, convert and initCrypto's neighbours build on it.
     */
    private static String getInternal(String key) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("GridConfiguration"));
        sq.addSelectColumn(new Column("GridConfiguration", "PROPNAME"));
        sq.addSelectColumn(new Column("GridConfiguration", "PROPVAL"));
        Criteria cc = new Criteria(new Column("GridConfiguration", "PROPNAME"), key, QueryConstants.EQUAL, false);
        sq.setCriteria(cc);
        // On a cluster's admin database (no schema), which holds no grid tables, the grid's own database is read.
        Object old = SASThreadLocal.getSchemaName() == null ? SASThreadLocal.setToMainDatabase() : null;
        try {
            DataObject dObj = SASPersistenceUtil.getPersistence().get(sq);
            return (String) dObj.getFirstValue("GridConfiguration","PROPVAL");
        } finally {
            // When a schema was already set, old is null and the thread context is left as it was.
            // Otherwise the finally block restores the caller's context even if the query throws.
            if (old != null) {
                SASThreadLocal.setThreadLocal(old);
            }
        }
    }
    
    /**
     * Returns the int value for the given key
     * 
     * @param key
     * @return the int value for the given key
     * @throws Exception
     */
    public static int getInt(String key) throws Exception {
        // The value is converted by get before parsing. A missing number or a non-numeric one
        // fails in Integer.parseInt with a NumberFormatException.
        String str = get(key);
        return Integer.parseInt(str);
    }

    /**
     * Encrypts and adds the given key and value to grid configuration
     * 
     * @param key
     * @param value
     * @throws Exception
     */
    public static void encryptAndSet(String key, String value) throws Exception {
        // Stores through the two-argument set, so for the status keys the old-value comparison
        // uses null. A key with no existing row is not created.
        String encryString = encrypt(value);
        set(key, encryString);
    }
    /**
     * Encrypts the given string
     * 
     * @param s
     * @return encrypted string
     * @throws Exception
     */
    public static String encrypt(String s) throws Exception {
        // Uses the lazily created instance when initCrypto has not run yet.
        return crypto().encrypt(s);
    }

    /**
     * An IllegalBlockSizeException is taken to mean the input is plain text, which is returned
     * unchanged. Every other decryption exception still propagates.
     */
    public static String checkAndDecrypt(String val) throws Exception {
        try {
            return decrypt(val);
        } catch (IllegalBlockSizeException ibse) {
            return val;
        }
    }

    /**
     * Gets the decrypted value for the given key
     * 
     * @param key
     * @return decrypted value for the given key
     */
    public static String decryptAndGet(String key) throws Exception {
        // For the MySQL root, read-only and admin passwords, a non-empty "db." plus key entry in
        // the external conf wins and is returned as it is, with no decryption. Every other case
        // reads the key through get, so placeholders are converted, and then decrypts the result.
        // A value that is not valid ciphertext is returned unchanged.
        String decryString = null;
        // DB credentials configured under the "db." prefix take precedence
        if(key.equals(MYSQL_ROOT_PASSWORD) || key.equals(READ_ONLY_PASSWORD) || key.equals(DB_ADMIN_PASSWORD)) {
            decryString = com.zoho.conf.Configuration.getString("db." + key);
            if(decryString != null && !"".equals(decryString)) {
                return decryString;
            }
        }
        decryString = Configuration.get(key);

        try {
            return decrypt(decryString);
        } catch (IllegalBlockSizeException ibse) {
            return decryString;
        }
    }

    /**
     * Gets the decrypted value for the given string
     * 
     * @param s
     * @return the decrypted string
     * @throws Exception
     */
    public static String decrypt(String s) throws Exception {
        // Same instance as encrypt. Callers wanting plain-text tolerance use checkAndDecrypt,
        // decryptAndGet or nodePassword, which catch IllegalBlockSizeException.
        return crypto().decrypt(s);
    }
    
    /**
     * A null value, an empty string or one made only of whitespace such as "  " counts as empty.
     */
    public static boolean isEmpty(String value) throws Exception {
        if (value == null || value.trim().length() == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Presence of the "erru" token, which reloadRedisCredentialMask always writes when it builds
     * masks, marks the Redis masks as already loaded. containsValue scans the whole map on each
     * call.
     */
    public static void loadRedisCredentialMask() {
        if (credentialMaskMap.containsValue("erru")) {
            //if Redis Credentials are already loaded into Mask Map, then no need for reloading it.
            return;
        }
        reloadRedisCredentialMask();
    }
    
    
    /**
     * Runs only when the app is not read-only and GridConfiguration has a redis-app-username
     * entry. All patterns go into a local map first and are added in one putAll, so an exception
     * part-way, including a null credential passed to Pattern.compile, is logged and leaves the
     * shared map unchanged. Earlier entries are kept, so masks for replaced credentials remain in
     * the map.
     */
    public static synchronized void reloadRedisCredentialMask() {
        try {
            if(!isAppReadOnly && MigrationUtil.propertyExistsInGridConf("redis-app-username")) {
                HashMap<Pattern, String> maskMap = new HashMap<>();
                final RedisCredential redisCredential = RedisUtil.getRedisCredential();
                maskMap.put(Pattern.compile(redisCredential.getRootUsername(),Pattern.LITERAL), "rdrootun");
                maskMap.put(Pattern.compile(redisCredential.getAppUsername(),Pattern.LITERAL), "rdappun");
                maskMap.put(Pattern.compile(redisCredential.getRoUsername(),Pattern.LITERAL), "rdroun");
                maskMap.put(Pattern.compile(redisCredential.getRootPassword(),Pattern.LITERAL), "rdrtps");
                // Root, app and read-only passwords are masked as SHA-256 digests too, so both the
                // raw password and its hashed form are replaced.
                maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getRootPassword()),Pattern.LITERAL), "rdrteps");
                maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getAppPassword()),Pattern.LITERAL), "rdappps");
                maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getRoPassword()),Pattern.LITERAL), "rdrops");
                // The environment variable names themselves are masked as well, so text naming
                // these variables is rewritten too.
                maskMap.put(Pattern.compile(REDIS_FOS_AUTH,Pattern.LITERAL), "erfosa");
                maskMap.put(Pattern.compile("REDIS_EAUTH",Pattern.LITERAL), "erEa");
                maskMap.put(Pattern.compile(REDIS_AUTH,Pattern.LITERAL), "era");
                maskMap.put(Pattern.compile(REDIS_APP_AUTH,Pattern.LITERAL), "eraa");
                maskMap.put(Pattern.compile(REDIS_READONLY_AUTH,Pattern.LITERAL), "erra");
                maskMap.put(Pattern.compile(REDIS_FOS_USER,Pattern.LITERAL), "erfosu");
                maskMap.put(Pattern.compile(REDIS_APP_USER,Pattern.LITERAL), "erau");
                maskMap.put(Pattern.compile(REDIS_READONLY_USER,Pattern.LITERAL), "erru");
                // Each optional credential is added only when its password is non-null. Its
                // username pattern is added under the same check.
                if(Objects.nonNull(redisCredential.getFosPassword())) {
                    maskMap.put(Pattern.compile(redisCredential.getFosUsername(),Pattern.LITERAL), "rdfosun");
                    maskMap.put(Pattern.compile(redisCredential.getFosPassword(),Pattern.LITERAL), "rdfoseps");
                }
                if(Objects.nonNull(redisCredential.getSecFosPassword())) {
                    maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getSecFosPassword()),Pattern.LITERAL), "rdsecfoseps");
                }
                if(Objects.nonNull(redisCredential.getReplPassword())) {
                    maskMap.put(Pattern.compile(redisCredential.getReplUsername(),Pattern.LITERAL), "rdreplun");
                    maskMap.put(Pattern.compile(redisCredential.getReplPassword(),Pattern.LITERAL), "rdreplps");
                    maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getReplPassword()),Pattern.LITERAL), "rdrepleps");
                }
                if(Objects.nonNull((redisCredential.getSecRootPassword()))) {
                    maskMap.put(Pattern.compile(redisCredential.getSecRootPassword(),Pattern.LITERAL), "rdsecrtps");
                    maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getSecRootPassword()),Pattern.LITERAL), "rdsecrteps");
                }
                if(Objects.nonNull((redisCredential.getSecAppPassword()))) {
                    maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getSecAppPassword()),Pattern.LITERAL), "rdsecappps");
                }
                if(Objects.nonNull((redisCredential.getSecRoPassword()))) {
                    maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getSecRoPassword()),Pattern.LITERAL), "rdsecrops");
                }
                if(Objects.nonNull((redisCredential.getSecReplPassword()))) {
                    maskMap.put(Pattern.compile(redisCredential.getSecReplPassword(),Pattern.LITERAL), "rdsecreps");
                    maskMap.put(Pattern.compile(RedisUtil.toSHA256(redisCredential.getSecReplPassword()),Pattern.LITERAL), "rdsecreeps");
                }
                maskMap.put(Pattern.compile(REDIS_SECONDARY_AUTH,Pattern.LITERAL), "ersa");
                maskMap.put(Pattern.compile(REDIS_SECONDARY_APP_AUTH,Pattern.LITERAL), "ersaa");
                maskMap.put(Pattern.compile(REDIS_SECONDARY_READONLY_AUTH,Pattern.LITERAL), "ersra");
                maskMap.put(Pattern.compile(REDIS_REPL_USER,Pattern.LITERAL), "erreu");
                maskMap.put(Pattern.compile(REDIS_REPL_AUTH,Pattern.LITERAL), "errea");
                maskMap.put(Pattern.compile(REDIS_SECONDARY_REPL_AUTH,Pattern.LITERAL), "ersrea");
                maskMap.put(Pattern.compile(REDIS_SECONDARY_FOS_AUTH,Pattern.LITERAL), "ersfosa");
                credentialMaskMap.putAll(maskMap);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while forming Redis mask for Authentication Credentials. Ex : ", e);
        }
    }
    
    
    /**
     * Adds masks for the CA key and passphrase returned by GridUtil.getCAKey. Each is skipped when
     * absent, and nothing is added for a null or empty map. Any exception is logged at WARNING and
     * the shared map is left unchanged.
     */
    public static void loadCAKeyMask(){
        try {
            Map<String,String> caKeyAndPass =  GridUtil.getCAKey();
            if(Objects.nonNull(caKeyAndPass) && !caKeyAndPass.isEmpty()){
                HashMap<Pattern, String> maskMap = new HashMap<>();
                String caKey = caKeyAndPass.get(CA_KEY);
                if(Objects.nonNull(caKey)){
                    maskMap.put(Pattern.compile(caKey,Pattern.LITERAL), "caKey");
                }
                String caPass = caKeyAndPass.get(CA_PASSPHRASE);
                if(Objects.nonNull(caPass)){
                    maskMap.put(Pattern.compile(caPass,Pattern.LITERAL), "caPs");
                }
                credentialMaskMap.putAll(maskMap);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to fetch CA key for mask. Ex : ", e);
        }
    }

    /**
     * Returns false when the admin password is null or when the lookup throws for any reason. A
     * non-empty "db.db-admin-password" entry in the external conf makes it true without any
     * database read.
     */
    public static boolean isDBAdminUserPresent() throws Exception {
        try {
            if(decryptAndGet(DBUser.ADMIN.getDB_PSWD_PROPNAME()) == null) {
                return false;
            }
            return true;
        }catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Synchronized and rechecked on size, so concurrent first callers of fadeCredentials build the
     * map only once. Any entry already present, including ones added by the Redis or CA loaders,
     * counts as loaded. A failure reading the root, node, SASInitializer or read-only credentials
     * propagates before anything is added, while failures for the DBUser loop, Redis or CA masks
     * are only logged.
     */
    private static synchronized void loadCredentialMask() throws Exception {
        if(credentialMaskMap.size() > 0) {
            return;
        }
        LOGGER.info("Loading sensitive info mask");
        HashMap<Pattern, String> maskMap = new HashMap<>();
        String mysqlPwd = Configuration.decryptAndGet(MYSQL_ROOT_PASSWORD);
        maskMap.put(Pattern.compile(mysqlPwd,Pattern.LITERAL), "**%**");
        maskMap.put(Pattern.compile(nodePassword(),Pattern.LITERAL), "hey");
        maskMap.put(Pattern.compile(SASInitializer.getProp("username"),Pattern.LITERAL), "dbun");
        maskMap.put(Pattern.compile(SASInitializer.getProp("password"),Pattern.LITERAL), "dbps");
        maskMap.put(Pattern.compile(Configuration.get(READ_ONLY_USER),Pattern.LITERAL), "dbroun");
        maskMap.put(Pattern.compile(Configuration.decryptAndGet(READ_ONLY_PASSWORD),Pattern.LITERAL), "dbrops");

        // ADMIN takes its username from the external conf, as in getUserCredentialAsExport. Each
        // user's name and password are masked with that user's own tokens.
        for (DBUser user : new DBUser[]{DBUser.REPLICATION, DBUser.MONITORING, DBUser.PARALLEL_QUERY,DBUser.ADMIN}) {
            try {
                String usrn = null;
                if(DBUser.ADMIN.equals(user)) {
                    usrn = com.zoho.conf.Configuration.getString("db."+ DB_ADMIN_USERNAME);
                }else {
                    usrn = Configuration.get(user.getDB_USRN_PROPNAME());
                }
                if(usrn != null && !"".equals(usrn)) {
                    maskMap.put(Pattern.compile(usrn, Pattern.LITERAL), user.getDB_USRN_MASK());
                    maskMap.put(Pattern.compile(Configuration.decryptAndGet(user.getDB_PSWD_PROPNAME()),Pattern.LITERAL), user.getDB_PSWD_MASK());
                }
            }catch(Exception e) {
                LOGGER.severe("Error occured while fetching user masking details for "+user.getDB_USER()+" user "+e.getMessage());
            }
        }

        String vault_server_password = getVaultProperty("sas.vault.server.password");
        // The vault password is optional, so an empty or null value adds no pattern.
        if (!"".equals(vault_server_password) && vault_server_password != null) {
            maskMap.put(Pattern.compile(vault_server_password,Pattern.LITERAL), "vaultps");
        }

        // Both loaders write straight into the shared map before the local entries are added, so
        // their masks appear first.
        loadRedisCredentialMask();
        loadCAKeyMask();
        credentialMaskMap.putAll(maskMap);
        LOGGER.info("Completed loading sensitive info mask");
    }           
    
    /**
     * Returns null for null input. Otherwise it loads the masks on first use and applies every
     * pattern in turn with replaceAll. For example, "pwd=abc", where abc is the MySQL root
     * password, becomes "pwd=**%**". The map's iteration order is not defined, so when one secret
     * contains another the result depends on which pattern runs first.
     */
    public static String fadeCredentials(String input) throws Exception {
        if(input == null) {
            return null;
        }
        String output = input;
        
        if(credentialMaskMap.size() <= 0) {
            loadCredentialMask();
        }
        for(Map.Entry<Pattern, String> map : credentialMaskMap.entrySet()) {
            Pattern p = map.getKey();                                                                                                            
            Matcher m = p.matcher(output);                                                                                                               
            // The replacement tokens contain no dollar sign or backslash, so replaceAll inserts
            // them literally.
            output = m.replaceAll(map.getValue());
        }
                                                                                                                                                 
        return output;
    } 

    /**
     * Defaults are used when an entry is missing: the mailServer field as host, port 25, auth and
     * TLS false, and the literal string "null" for user and password. The password passes through
     * checkAndDecrypt, so plain text is also accepted. Port, auth and TLS are stored as objects
     * with put rather than as strings, so getProperty returns null for those three entries.
     */
    public static Properties getMailServerConf() throws Exception{
        Properties prop = new Properties();
        prop.setProperty(Configuration.SMTP_SERVER_HOST, com.zoho.conf.Configuration.getString(Configuration.SMTP_SERVER_HOST, mailServer));
        prop.put(Configuration.SMTP_SERVER_PORT, com.zoho.conf.Configuration.getInteger(Configuration.SMTP_SERVER_PORT, 25));
        prop.put(Configuration.SMTP_MAIL_AUTH, com.zoho.conf.Configuration.getBoolean(Configuration.SMTP_MAIL_AUTH, "false"));
        prop.setProperty(Configuration.SMTP_MAIL_USER, com.zoho.conf.Configuration.getString(Configuration.SMTP_MAIL_USER, "null"));
        prop.setProperty(Configuration.SMTP_MAIL_PASSWORD, Configuration.checkAndDecrypt(com.zoho.conf.Configuration.getString(Configuration.SMTP_MAIL_PASSWORD, "null")));
        prop.put(Configuration.SMTP_MAIL_TLS_ENABLE, com.zoho.conf.Configuration.getBoolean(Configuration.SMTP_MAIL_TLS_ENABLE, "false"));
        return prop;
    }

    /**
     * Propagated reset task. It ignores the ids and names it receives and clears this server's
     * download server address cache.
     */
    public static class ResetBackupClusterIPInCache implements
        Propagator.Task {
        @Override
        public void executeTask(List<Long> ids, List<String> names) throws Exception {
            Configuration.resetBackupClusterIP();
        }
    }

    /**
     * A null or empty stored value, or any lookup exception, gives the default, and an exception
     * is logged at WARNING. Any other value goes to Boolean.parseBoolean, so "TRUE" yields true
     * while "yes" or "1" yields false, not the default.
     */
    public static boolean getBoolean(final String key,final boolean defaultVaule) {
        String result = null;
        try {
            result = Configuration.get(key);
            if(Objects.nonNull(result) && !result.isEmpty()) {
                return Boolean.parseBoolean(result);
            }
            return defaultVaule;
        }catch(Exception e) {
            LOGGER.log(Level.WARNING,"Exception occurred while getting value for {0} key from DB."
                + "Returning default value. Error :- {1}",new Object[] {key,e.getMessage()});
            return defaultVaule;
        }
    }

    /**
     * When this flag is true in the external conf, getVaultProperty reads the vault settings from
     * the external conf under their own key names instead of from GridConfiguration.
     */
    private static final String USE_VAULT_DETAILS_FROM_CE = "sas.vault.details.use.from.ce";

    /**
     * Maps each external vault key to the GridConfiguration property that holds the same setting
     * when vault details are read from the grid database.
     */
    private static final Map<String, String> VAULT_KEY_MAP = new HashMap<String, String>() {
        {
            put("sas.vault.server.ip", "backup_server_ip");
            put("sas.vault.server.password", "backup_server_password");
            put("sas.vault.server.dir", "backup_server_dir");
            put("sas.vault.server.username", "backup_server_username");
            put("sas.dr.vault.server.enabled", "dr-vault-server-enabled");
        }
    };

    /**
     * Only the vault password is passed through checkAndDecrypt, in both branches. For example,
     * with the flag off, "sas.vault.server.ip" returns get("backup_server_ip") unchanged, while
     * "sas.vault.server.password" returns the decrypted value of backup_server_password.
     */
    public static String getVaultProperty(String key) throws Exception {
        if (com.zoho.conf.Configuration.getBoolean(USE_VAULT_DETAILS_FROM_CE,"false")) {
            return key.equals("sas.vault.server.password") ? Configuration.checkAndDecrypt(
                com.zoho.conf.Configuration.getString(key)) : com.zoho.conf.Configuration.getString(key);
        }
        return key.equals("sas.vault.server.password") ? Configuration.checkAndDecrypt(
            Configuration.get(VAULT_KEY_MAP.get(key))) : Configuration.get(VAULT_KEY_MAP.get(key));
    }

    /**
     * Decrypts the fetched password and returns it unchanged when it is not valid ciphertext. Both
     * convert and loadCredentialMask rely on it.
     */
    public static String nodePassword() throws Exception {
        String value = fetchPassword();
        try {
            return decrypt(value);
        } catch (IllegalBlockSizeException ibse) {
            return value;
        }
    }

    /**
     * The zcp.node.pwd.db flag, off by default, chooses between the server-password
     * GridConfiguration key, read through get, and zcp.node.password from the external conf.
     */
    private static String fetchPassword() throws Exception {
        boolean fetchPasswordFromDB = com.zoho.conf.Configuration.getBoolean("zcp.node.pwd.db", false);
        String password;
        if (fetchPasswordFromDB) {
            password = get(SAS_PASSWORD);
        } else {
            password = com.zoho.conf.Configuration.getString("zcp.node.password");
        }
        return password;
    }
}
