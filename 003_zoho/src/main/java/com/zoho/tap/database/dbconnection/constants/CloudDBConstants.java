/*
 * Shared constants for database connections, all implicitly public static final as interface
 * fields. They cover numeric codes for service providers and database types, field indexes, vendor
 * error numbers, connection-failure message fragments, import settings, sync status codes with
 * message keys, configuration keys, JDBC URL placeholders, and column type names with matching
 * regexes. Two nested enums pair the provider and database codes with lowercase names and with the
 * connector library's ServiceTypes and DBTypes values. Each enum maps a code back to its constant
 * by a linear scan that returns null when nothing matches.
 */
package com.zoho.tap.database.dbconnection.constants;

import com.zoho.bi.zdchub.client.connector.db.constants.DBTypesObjConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface CloudDBConstants
{
    long DEFAULT_CONNECTION_ID = -1;

    String LOCALHOST = "localhost";

    /**
     * Provider codes, not in declaration order (OTHERCLOUDDB is 3). Codes 0-5, 8 and 10-16 match
     * CloudDBServiceProviderType constants. LOCALDATABASE 6, LOCALFILE 7, OPLOCALDATABASE 9 and 28
     * have no enum constant, so getCloudDBServiceProviderType returns null for them.
     */
    int AMAZONRDS = 0;
    int REDSHIFT = 1;
    int AZURE = 2;
    int GOOGLECLOUD = 4;
    int HEROKU = 5;
    int OTHERCLOUDDB = 3;
    int LOCALDATABASE = 6;
    int OPLOCALDATABASE = 9;
    int LOCALFILE = 7;
    int SNOWFLAKE = 8;
    int AMAZONATHENA = 10;
    int GOOGLEBIGQUERY = 11;
    int PANOPLY = 12;
    int RACKSPACE = 13;
    int IBMCLOUD = 14;
    int ORACLECLOUD = 15;
    int MONGODB_ATLAS = 16;
    int DATABASECONNECTIONUSINGJDBCURL = 28;

    /**
     * The reference is final but the HashMap is mutable and starts empty. Every class that reads
     * this field sees the same instance, and HashMap does no locking of its own.
     */
    Map<Integer, String> CLOUDDB_SERVICE = new HashMap<>();

    /**
     * Database type codes matching DBtype constants. Codes 10, 11 and 22 to 34 have no entry, so
     * DBtype.getDBType returns null for them.
     */
    int MYSQL = 0;
    int SQLSERVER = 1;
    int ORACLE = 2;
    int POSTGRESQL = 3;
    int MARIADB = 4;
    int AURORAMYSQL = 5;
    int INFORMIX = 6;
    int PERVASIVE = 7;
    int SYBASE = 8;
    int SQLSERVERWINDOWSAUTHENTICATION = 9;
    int MONGODB = 35;

    int SNOWFLAKEDB = 12;
    int ATHENADB = 13;
    int BIGQUERY = 14;
    int AZURESQLDATABASE = 15;
    int AZURESQLWAREHOUSE = 16;
    int MEMSQL = 17;
    int HEROKUPOSTGRESQL = 18;
    int DB2 = 19;
    int REDSHIFTDB = 20;
    int AURORAPGSQL = 21;

    /**
     * Consecutive indexes 0 to 26, but AGENT_ID reuses 20, the value of ENCRYPTED_HOSTNAME. A
     * switch cannot hold case labels for both, and a map keyed on these values would merge them.
     */
    int CONNECTIONID = 0;
    int DBID = 1;
    int SERVICENAME = 2;
    int DATABASETYPE = 3;
    int HOSTNAME = 4;
    int PORT = 5;
    int USERNAME = 6;
    int PASSWORD = 7;
    int INSTANCENAME = 8;
    int SID = 9;
    int CLOUDDATABASENAME = 10;
    int USESSL = 11;
    int CREATEDBY = 12;
    int CREATEDTIME = 13;
    int MODIFIEDBY = 14;
    int MODIFIEDTIME = 15;
    int FAILURECOUNT = 16;
    int SCHEDULEFAILUREWARNMAILCOUNT = 17;
    int SYNCNOWCOUNT = 18;
    int LASTSYNCTIME = 19;
    int ENCRYPTED_HOSTNAME = 20;
    int ENCRYPTED_PORT = 21;
    int ENCRYPTED_USERNAME = 22;
    int ENCRYPTED_PASSWORD = 23;
    int ENCRYPTED_INSTANCENAME = 24;
    int ENCRYPTED_SID = 25;
    int ENCRYPTED_CLOUDDATABASENAME = 26;
    int AGENT_ID = 20;

    int SQLSERVER_LOGIN_ERROR = 18456;
    int SQLSERVER_DB_DOES_NOT_EXIST = 4060;
    int SQLSERVER_DB_CURRENTLY_NOT_AVAILABLE = 40613;

    int MYSQL_LOGIN_ERROR = 1045;
    int MYSQL_DB_DOES_NOT_EXIST = 1049;

    int ATHENA_LOGIN_ERROR = 100071;
    int ATHENA_AWSREGION_ERROR = 100131;
    int BIGQUERY_PROJECTID_ERROR = 100004;
    int SNOWFLAKE_LOGIN_ERROR = 200002;

    int CREATECLOUDDATASOURCE_SIZE = 14;

    long DEFAULT_ID = -10;

    /**
     * Fragments for matching connection failure text, compared exactly as written. The two timeout
     * strings differ in case and wording ("Connection timed out" against "connect timed out"), so
     * a check for one will not match the other.
     */
    String CONNECTION_REFUSED = "Connection refused";
    String NO_ROUTE_TO_HOST = "No route to host";
    String CONNECTION_TIME_OUT = "Connection timed out";
    String CLOUDDB_SOCKET_TIME_OUT = "connect timed out";
    String DATASOURCE_ALREADY_EXISTS = "Datasource already exists";

    String LOCATION = "CLOUDDATABASE";
    String URL = "DATABASEDATA";
    String FILETYPE = "CSV";
    String FIRSTROWHEADER = "true";
    int DELIMITER = 0;
    int QUALIFIER = 2;
    int SKIPROWS = 0;
    int DECIMALSEP = 0;
    int THOUSANDSEP = 0;
    String COMMENTCHAR = "";
    String PREVFILENAME = "";

    /**
     * Import mode codes, starting at 1 rather than 0.
     */
    int SINGLETABLE = 1;
    int CUSTOMQUERY = 2;
    int MULTIPLETABLE = 3;

    /**
     * Both lists have eight entries and are indexed by the sync status codes 0 to 7 below. Index 0
     * and index 1 hold the same in-progress key, so SYNCSTARTED and SYNCINPROGRESS show the same
     * text. For example, STATUSMESSAGE.get(SYNCFAILED) reads index 2, the failed key.
     * Arrays.asList gives a fixed-size list: set works, add and remove throw
     * UnsupportedOperationException.
     */
    List<String> MODSTATUSMESSAGE = Arrays.asList("zrpt.conn.js.modstatus.inprogress","zrpt.conn.js.modstatus.inprogress","zrpt.conn.js.modstatus.failed","zrpt.conn.js.modstatus.paused","zrpt.conn.js.modstatus.canceled","zrpt.conn.js.modstatus.success","zrpt.conn.js.modstatus.partialsuccess","zrpt.conn.js.modstatus.uploaded");
    List<String> STATUSMESSAGE = Arrays.asList("zrpt.conn.js.sync_in_progress", "zrpt.conn.js.sync_in_progress", "zrpt.conn.js.syncstatus.failed", "zrpt.conn.js.syncstatus.paused", "zrpt.conn.js.syncstatus.canceled","zrpt.conn.js.syncstatus.success","zrpt.conn.js.syncstatus.partialsuccess","zrpt.conn.js.syncstatus.uploaded");

    /**
     * Each value is an index into MODSTATUSMESSAGE and STATUSMESSAGE, so adding a status means
     * adding a key to both lists at the same position.
     */
    int SYNCSTARTED = 0;
    int SYNCINPROGRESS = 1;
    int SYNCFAILED = 2;
    int SYNCPAUSED = 3;
    int SYNCCANCELED = 4;
    int SYNCSUCCESS = 5;
    int SYNCPARTIALSUCCESS = 6;
    int SYNCUPLOADED = 7;

    /**
     * Boxed Long, unlike the primitive ids elsewhere. Compare with equals or unbox first, because
     * == between two Long objects compares references.
     */
    Long CLOUDDBCONNECTOR = -11L;
    Long LOCALFILECONNECTOR = -13L;

    int MAXSYNCCOUNT = 5;

    /**
     * Day, then month, then four-digit year. HH is the 24-hour clock in SimpleDateFormat and
     * DateTimeFormatter patterns.
     */
    String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";

    String DUMMYIMPSTRFAILED="QUERYFAILED";
    String DUMMYIMPSTRSUCCESS="SUCCESS";

    /**
     * Pairs each database code with a lowercase name and the connector library's DBTypes value.
     * Codes are unique across constants, so a lookup finds at most one match.
     */
    public enum DBtype{

        MYSQL(0,"mysql", DBTypesObjConstants.DBTypes.MYSQL),
        SQLSERVER(1,"sqlserver", DBTypesObjConstants.DBTypes.SQL_SERVER),
        ORACLE(2,"oracle", DBTypesObjConstants.DBTypes.ORACLE),
        POSTGRESQL(3,"postgresql", DBTypesObjConstants.DBTypes.POSTGRESQL),
        MARIADB(4,"mariadb", DBTypesObjConstants.DBTypes.MARIADB),
        AURORAMYSQL(5,"aurora_mysql", DBTypesObjConstants.DBTypes.AURORA_MYSQL),
        INFORMIX(6,"informix", DBTypesObjConstants.DBTypes.INFORMIX),
        PERVASIVE(7,"pervasive", DBTypesObjConstants.DBTypes.PERVASIVE),
        SYBASE(8,"sybase", DBTypesObjConstants.DBTypes.SYBASE),
        SQLSERVERWINDOWSAUTHENTICATION(9,"sqlserver_windows_authentication", DBTypesObjConstants.DBTypes.SQLSERVER_WINDOWS_AUTHENTICATION),
        SNOWFLAKEDB(12,"snowflake", DBTypesObjConstants.DBTypes.SNOWFLAKE),
        ATHENADB(13,"athena", DBTypesObjConstants.DBTypes.ATHENA),
        BIGQUERY(14,"bigquery", DBTypesObjConstants.DBTypes.BIGQUERY),
        AZURESQLDATABASE(15,"azure_sql_database", DBTypesObjConstants.DBTypes.AZURE_SQL_DATABASE),
        AZURESQLWAREHOUSE(16,"azure_sql_warehouse", DBTypesObjConstants.DBTypes.AZURE_SQL_WAREHOUSE),
        MEMSQL(17,"memsql", DBTypesObjConstants.DBTypes.MEMSQL),
        HEROKUPOSTGRESQL(18,"heroku_postgresql", DBTypesObjConstants.DBTypes.HEROKU_POSTGRESQL),
        DB2(19,"db2", DBTypesObjConstants.DBTypes.DB2),
        REDSHIFTDB(20,"redshift", DBTypesObjConstants.DBTypes.REDSHIFT),
        AURORAPGSQL(21,"aurora_postgresql", DBTypesObjConstants.DBTypes.AURORA_POSTGRESQL),
        MONGODB(35,"mongodb", DBTypesObjConstants.DBTypes.MONGODB);


        /**
         * Package-private and non-final, so code in the same package can reassign these on the
         * shared enum instances.
         */
        int dbTypeValue;
        String name;
        DBTypesObjConstants.DBTypes dbType;

        /**
         * Leaves dbType null. Every constant listed above uses the three-argument constructor
         * instead.
         */
        private DBtype(int dbTypeValue, String name) {
            this.dbTypeValue = dbTypeValue;
            this.name = name;
        }

        private DBtype(int dbTypeValue, String name, DBTypesObjConstants.DBTypes dbType) {
            this.dbTypeValue = dbTypeValue;
            this.name = name;
            this.dbType = dbType;
        }

        public int getDbTypeValue() {
            return dbTypeValue;
        }

        public String getName() {
            return name;
        }

        public DBTypesObjConstants.DBTypes getDbType() {
            return dbType;
        }

        /**
         * Scans values(), which copies the constant array on each call, and returns the constant
         * whose code equals the argument. For example, 14 returns BIGQUERY, while 10 or any
         * unlisted code returns null, so callers must check for null before using the result.
         */
        public static DBtype getDBType(int dbTypeValue){

            for(DBtype dbtype : DBtype.values()){
                if(dbtype.getDbTypeValue() == dbTypeValue){
                    return dbtype;
                }
            }
            return null;
        }
    }

    /**
     * Pairs each provider code with a lowercase name and a ServiceTypes value. GOOGLE_CLOUD_SQL
     * and GOOGLE_BIG_QUERY both map to GOOGLE_CLOUD_PLATFORM, so a ServiceTypes value does not
     * identify a single constant.
     */
    public enum CloudDBServiceProviderType{

        AMAZON_RDS(0, "amazon_rds", DBTypesObjConstants.ServiceTypes.AMAZON_RDS),
        AMAZON_REDSHIFT(1, "amazon_redshift", DBTypesObjConstants.ServiceTypes.REDSHIFT),
        MICROSOFT_AZURE(2, "microsoft_azure", DBTypesObjConstants.ServiceTypes.MICROSOFT_AZURE),
        OTHER_CONNECTIONS(3, "other_connections", DBTypesObjConstants.ServiceTypes.CLOUD_SERVICES),
        GOOGLE_CLOUD_SQL(4, "google_cloud_sql", DBTypesObjConstants.ServiceTypes.GOOGLE_CLOUD_PLATFORM),
        HEROKU_POSTGRESQL(5, "heroku_postgresql", DBTypesObjConstants.ServiceTypes.HEROKU),
        SNOWFLAKE(8, "snowflake", DBTypesObjConstants.ServiceTypes.SNOWFLAKE),
        AMAZON_ATHENA(10, "amazon_athena", DBTypesObjConstants.ServiceTypes.AMAZON_ATHENA),
        GOOGLE_BIG_QUERY(11, "google_bigquery",  DBTypesObjConstants.ServiceTypes.GOOGLE_CLOUD_PLATFORM),
        PANOPLY(12, "panoply", DBTypesObjConstants.ServiceTypes.PANOPLY),
        RACKSPACE(13, "rackspace", DBTypesObjConstants.ServiceTypes.RACKSPACE),
        IBMCLOUD(14, "ibm_cloud", DBTypesObjConstants.ServiceTypes.IBM_CLOUD),
        ORACLE_CLOUD(15, "oracle_cloud", DBTypesObjConstants.ServiceTypes.ORACLE_CLOUD),
        MONGODB_ATLAS(16, "mongodb_atlas", DBTypesObjConstants.ServiceTypes.MONGODB_ATLAS),
        /**
         * Code 18 has no matching int constant in this interface.
         */
        DIGITAL_OCEAN(18,"digital_ocean", DBTypesObjConstants.ServiceTypes.DIGITALOCEAN);

        int serviceNameValue;
        String name;
        DBTypesObjConstants.ServiceTypes serviceType;

        private CloudDBServiceProviderType(int cloudServiceNameValue, String cloudServiceName, DBTypesObjConstants.ServiceTypes serviceType) {
            this.serviceNameValue = cloudServiceNameValue;
            this.name = cloudServiceName;
            this.serviceType = serviceType;
        }

        /**
         * Linear scan by code; returns null for codes with no constant, such as 6, 7, 9, 17 or 28.
         */
        public static CloudDBServiceProviderType getCloudDBServiceProviderType(int cloudServiceNameValue){

            for(CloudDBServiceProviderType cloudDBServiceProviderType : CloudDBServiceProviderType.values()){
                if(cloudDBServiceProviderType.getServiceNameValue() == cloudServiceNameValue){
                    return cloudDBServiceProviderType;
                }
            }
            return null;
        }

        public int getServiceNameValue()
        {
            return serviceNameValue;
        }

        /**
         * Enum constants are single shared instances, so a name set here replaces it for every
         * user of that constant in the JVM.
         */
        public void setName(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public DBTypesObjConstants.ServiceTypes getServiceType() {
            return serviceType;
        }
    }

    String DB_TYPE_NAME = "NAME";
    String DB_TYPE_NAME_KEY = "DISPLAY_NAME_KEY";
    String DRIVER_CLASS_NAME = "DRIVER_CLASS";
    String JDBCURL = "JDBCURL";
    String INSTANCENAMEPARAM = "INSTANCENAME";
    String S3OUTPUTLOCATIONPARAM = "S3OUTPUTLOCATION";
    String DATABASENAMEPARAM = "DATABASENAME";
    String TABLE_CATALOG = "TABLE_CATALOG";
    String SCHEMAPATTERN = "schemapattern";
    String AWSREGIONPARAM = "AWSREGION";
    String PROJECTIDPARAM = "PROJECTID";
    String WAREHOUSENAMEPARAM = "WAREHOUSENAME";
    String REQUIREMENT = "REQUIREMENT";
    /**
     * Brackets that enclose optional parts of a JDBC URL syntax string.
     */
    String JDBCOPTIONALPARAMSTARTCHAR = "[";
    String JDBCOPTIONALPARAMENDCHAR = "]";
    String SIDPARAM = "SID";
    String AUTHSOURCE = "AUTHSOURCE";
    String DATABASENAME_REQUIRED = "DATABASENAME_REQUIRED";
    /**
     * Holds the same key text as PORTJSON, so either constant reads the same entry.
     */
    String DEFAULT_PORT = "DEFAULT_PORT";
    String SAMPLE_QUERY = "SAMPLE_QUERY";
    String SAMPLE_QUERY_WITH_SCHEMA = "SAMPLE_QUERY_WITH_SCHEMA";
    String SELECT_TABLE_QUERY = "SELECT_TABLE_QUERY";
    String SELECT_TABLE_QUERY_WITH_SCHEMA = "SELECT_TABLE_QUERY_WITH_SCHEMA";
    String SEND_USER_NAME_FOR_TABLES_LIST = "SEND_USER_NAME_FOR_TABLES_LIST";
    String SEND_DBNAME_AS_SCHEMA_PATTERN = "SEND_DBNAME_AS_SCHEMA_PATTERN";
    String COLUMN_NAME = "COLUMN_NAME";
    /**
     * Literal tokens despite the REGEX names. "<" and ">" have no special meaning in Java regular
     * expressions, so replaceAll matches them as plain text. Each token equals PARAM_OPEN + name +
     * PARAM_CLOSE; for example, "<" + "PORT" + ">" gives JDBCPORTNUMBERREGEX.
     */
    String TABLENAMEREGEX = "<TABLENAME>";
    String SCHEMANAMEREGEX = "<SCHEMANAME>";
    String FETCH_SIZE_INTEGER_MIN_VALUE="SET_FETCHSIZE_AS_INTEGER_MIN_VALUE";

    String JDBCHOSTNAMEREGEX = "<HOSTNAME>";
    String JDBCDOMAINNAMEREGEX = "<DOMAINNAME>";
    String JDBCPORTNUMBERREGEX = "<PORT>";
    String JDBCDATABASENAMEREGEX = "<DATABASENAME>";
    String PARAM_OPEN = "<";
    String PARAM_CLOSE = ">";

    String PORTJSON = "DEFAULT_PORT";
    String SERVICESJSON = "SERVICES";
    String DBTYPEDISPLAYNAME = "DISPLAYNAME";
    String OPTIONAL_PARAMS = "OPTIONAL_PARAMS";
    String PROPERTY_PARAMS = "PROPERTY_PARAMS";
    String SET_PROXY = "SET_PROXY";
    String PROXY_PARAMS = "PROXY_PARAMS";
    String SET_PROXY_IN_URL = "SET_PROXY_IN_URL";
    String SYNTAX = "SYNTAX";
    String DEFAULT = "DEFAULT";
    String SSL = "SSL";
    String OAUTH = "OAUTH";
    /**
     * Host suffix with its leading dot, so an account identifier plus this constant gives a full
     * host, e.g. "acct" becomes "acct.snowflakecomputing.com".
     */
    String SNOWFLAKE_ENDPOINT_CONST = ".snowflakecomputing.com";
    String HOSTNAME_TAG = "HOSTNAME_TAG";
    String HOSTNAME_REQUIRED = "HOSTNAME_REQUIRED";
    String SSH_TUNNELLING_REQUIRED = "SSH_TUNNELLING_REQUIRED";
    String USE_SOCKS_PROXY = "USE_SOCKS_PROXY";
    String SCHEMA_REQUIRED = "SCHEMA_REQUIRED";
    String LIVECONNECT_REQUIRED = "LIVECONNECT_REQUIRED";
    String DEFAULT_ENABLED = "DEFAULT_ENABLED";
    String PROPERTY_KEY = "PROPERTY_KEY";
    String TABLE_TYPE = "TABLE_TYPE";

    /**
     * Prefix ending in an underscore, so a key is formed by appending a suffix, e.g. HELP_LINK +
     * "MYSQL" gives "HELP_LINK_MYSQL".
     */
    String HELP_LINK = "HELP_LINK_";

    String DATABASENAME = "databasename";
    /**
     * Anchored and case-insensitive: matches only a whole "true" or "yes", such as "YES". Unlike
     * BOOLTRUEFORMAT, it rejects "t" and "1".
     */
    String BOOL_TRUE_FORMAT = "^(?i)(true|yes)$";

    /**
     * Cloud API states numbered 0 to 4.
     */
    int NOT_STARTED_CLOUDAPI = 0;
    int STARTED_CLOUDAPI = 1;
    int INPROGRESS_CLOUDAPI = 2;
    int SUCCESS_CLOUDAPI = 3;
    int FAILED_CLOUDAPI = 4;

    /**
     * Several of these are lowercase forms of JDBC DatabaseMetaData column labels such as
     * TABLE_SCHEM and TYPE_NAME, which drivers commonly report in upper case, so matching against
     * them needs a case-insensitive comparison.
     */
    String TABLE_SCHEM = "table_schem";
    String TYPE_NAME = "type_name";
    String MIN_VALUE = "min_value";
    String MAX_VALUE = "max_value";
    String CHAR_OCTET_LENGTH = "char_octet_length";
    String PARAM_VALUE_CONNECTOR = "&";
    String DECIMAL_DIGITS = "decimal_digits";
    String ORDINAL_POSITON = "ordinal_position";

    String NUMBER = "number";

    /**
     * Type names in lowercase, grouped roughly as integers, booleans, fixed chars, text, floating
     * point and decimals, dates and times, and money. The unsigned names contain a single space,
     * so a type string must match that spacing exactly.
     */
    String INT64 = "int64";
    String INT8 = "int8";
    String INT = "int";
    String YEAR = "year";
    String INT4 = "int4";
    String INT2 = "int2";
    String SERIAL = "serial";
    String SERIAL2 = "serial2";
    String SERIAL4 = "serial4";
    String SERIAL8 = "serial8";
    String BIGINT = "bigint";
    String BIGINT_UNSIGNED = "bigint unsigned";
    String MEDIUMINT_UNSIGNED = "mediumint unsigned";
    String SMALLINT_UNSIGNED = "smallint unsigned";
    String TINYINT_UNSIGNED = "tinyint unsigned";
    String MEDIUMINT = "mediumint";
    String SMALLINT = "smallint";
    String TINYINT = "tinyint";

    String BOOLEAN = "boolean";
    String BOOL = "bool";
    String BIT = "bit";

    String CHAR = "char";
    String BPCHAR = "bpchar";

    String STRING = "string";
    String VARCHAR = "varchar";
    String VARCHAR2 = "varchar2";
    String NVARCHAR = "nvarchar";
    String TEXT = "text";
    String LONGTEXT = "longtext";
    String MEDIUMTEXT = "mediumtext";
    String TINYTEXT = "tinytext";
    String FLOAT = "float";
    String FLOAT8 = "float8";
    String FLOAT4 = "float4";
    String DECIMAL = "decimal";
    /**
     * Precision 38 with scale 15, leaving 23 digits before the decimal point.
     */
    String DECIMAL_SUPPORTED_MAX = "decimal(38,15)";
    String DOUBLE = "double";
    String NUMERIC = "numeric";

    String DATE = "date";
    String DATETIME = "datetime";
    String TIMESTAMP = "timestamp";
    String TIMESTAMP6 = "timestamp(6)";
    String TIMESTAMPNTZ = "timestampntz";
    String TIMESTAMPTZ = "timestamptz";
    String TIME = "time";

    String MONEY = "money";
    String SMALLMONEY = "smallmoney";

    /**
     * (?s) lets the dot match line breaks, so this matches any string, including an empty one or
     * one spanning several lines.
     */
    String STRINGFORMAT = "(?s).*";
    /**
     * Anchored and case-insensitive, accepting exactly true, false, yes, no, t, f, 1 or 0. "No"
     * matches, while "2" or "true " with a trailing space does not. BOOLTRUEFORMAT accepts the
     * true half of this set.
     */
    String BOOLFORMAT = "^(?i)(true|false|yes|no|t|f|1|0)$";
    String BOOLTRUEFORMAT = "^(?i)(true|yes|t|1)$";
    String DB_SUPPORTED_DATETIME_FORMAT = "yyyy-mm-dd hh:mm:ss[.SSS]";
    String DB_SUPPORTED_DATE_FORMAT = "yyyy-mm-dd";
    String DB_SUPPORTED_TIME_FORMAT = "hh:mm:ss";
    /**
     * MySQL clause for four-byte UTF-8, which can store characters outside the Basic Multilingual
     * Plane, such as emoji.
     */
    String MYSQL_TEXT_COLUMN_CHARSET = "CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci";
}
