/*
 * Keeps the main data source properties in one static Properties object that all getters read, so
 * initialize must run before any of them. initialize sets the main DB host, optionally the chain
 * IPs from a priming file, and the main-site schema. It then logs the properties with passwords
 * masked and applies the scoping flag. Two getters split property strings into lists on first use
 * and cache them. createDataSourcePlugIn converts another property set, copies the main set's
 * blocking timeout, and asks the persistence layer for a plug-in.
 */
package com.adventnet.sas.ds;

import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SASInitializer {

    /**
     * Key names shared by the data source classes; CONNECTIONURL and URL both name the same "url"
     * key.
     */
    public static final String COMPONENTS = "components";
    public static final String NODES = "nodes";
    public static final String CLUSTERIPS = "clusterIPs";
    public static final String DOWNLOADHOST = "downloadhost";
    public static final String DOWNLOADSLAVEHOST = "downloadslavehost";
    public static final String DOWNLOADMASTERHOST = "downloadmasterhost";
    public static final String CONNECTIONURL = "url";
    public static final String DRIVERCLASS = "drivername";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String HOST = "host";
    public static final String MASTERHOST = "masterhost";
    public static final String SLAVEHOST = "slavehost";
    public static final String DBNAME = "dbname";
    public static final String SCHEMANAME = "schemaname";
    public static final String DBFLAG = "dbflag";
    public static final String DBMAIN = "Main";
    public static final String ORGANIZATIONNAME = "organizationname";
    public static final String PORT = "port";
    public static final String TRANSACTION_ISOLATION_LEVEL = "transaction_isolation";
    public static final String MAX_CONNECTIONS = "maxsize";
    public static final String MAX_CACHED_CONNECTION_PERCENTAGE = "maxCachedConnsSize";
    public static final String CONN_MAX_AGE_LIMIT = "connMaxAgeLimit";
    public static final String MIN_CONNECTIONS = "minsize";
    public static final String EXCEPTION_SORTER_CLASS_NAME = "exceptionsorterclassname";
    public static final String IGNORE_MYSQL_EXCEPTION_FOR_AUDIT = "ignoreMysqlExceptionForAudit";
    public static final String URL = "url";
    public static final String CLUSTER_SPECIFIC_DBURL_PROP = "cluster_specific_prop";
    public static final String NON_PROPAGATED_TABLES = "nonPropagatedTables";
    public static final String CRITERIA_PROVIDER_CLASS_NAME = "criteriaproviderclassname";
    public static final String USE_REDIS_FOR_SAS_THREADLOCAL = "useRedisForSASThreadLocal";
    public static final String MYSQL_READONLY_USERNAME = "mysqlreadonlyusername";
    public static final String MYSQL_READONLY_PASSWORD = "mysqlreadonlypassword";
    public static final String SOCKET_TIMEOUT = "sockettimeout";
    public static final String DBCLUSTER_ID = "dbclusterid";
    public static final String CHAIN_IPS = "chainips";
    public static final String MAIN_SITE_SCHEMANAME = "mainsiteschemaname";
    public static final String SEC_DS_PROP_NAME = "SECONDARYDATASOURCE";
    public static final String DB_TYPE = "dbtype";


    private static final Logger LOGGER = Logger.getLogger(SASInitializer.class.getName());

    /**
     * Holds the very object passed to initialize, so the puts below and appendMainDSProperties
     * modify the caller's Properties too.
     */
    private static Properties dsProps;

    public static void initialize(Properties p) throws Exception {
        dsProps = p;

        // The host always becomes the main DB IP, replacing whatever host the caller supplied.
        String host = GridComponents.getMainDBIP();
        dsProps.put(HOST, host);
        // Chain IPs are read only when sas.useclusterip is explicitly set to false.
        if (!Configuration.getBoolean("sas.useclusterip", "true")) {
            dsProps.put("chainips", getChainIps());
        }
        // Without sas.mainsite.schema configured, the main-site schema equals the schemaname
        // property.
        dsProps.put("mainsiteschemaname", Configuration.getString("sas.mainsite.schema", (String) dsProps.get(SCHEMANAME)));
        LOGGER.log(Level.INFO, "Initializer called with properties {0} ", removePassword(p));
        setScoping();
    }

    private static String getChainIps() throws Exception {
        // Reads app.home/conf/priming.properties; a missing file makes initialize throw, and the
        // stream is closed in finally even if loading fails.
        FileInputStream fin = new FileInputStream(Configuration.getString("app.home")+File.separator+"conf"+File.separator+"priming.properties");
        try {
            Properties props = new Properties();
            props.load(fin);
            return props.getProperty("chainips");
        }
        finally {
            fin.close();
        }
    }

    public static Properties getMainDSProperties(){
        return dsProps;
    }

    public static void appendMainDSProperties(Properties p){
        // putAll overwrites keys already present.
        dsProps.putAll(p);
    }

    public static DataSourcePlugIn createDataSourcePlugIn(Properties props) throws Exception {
        Properties p = SASDSUtil.getConvertedProperties(props);
        // Only the blocking timeout comes from the main set; when present it replaces any
        // converted value.
        String blockingTimeout = dsProps.getProperty("blockingtimeout");
        if(blockingTimeout!=null)
            p.put("blockingtimeout", blockingTimeout);
        LOGGER.log(Level.INFO, "createDataSource called with properties {0} ", removePassword(props));
        return PersistenceInitializer.createDataSourcePlugIn(p);
    }

    public static String getProp(String key) {
        return dsProps.getProperty(key);
    }

    static List mysql_errors_to_ignore = null;
    public static List getMysqlErrorsToIgnore()
    {
        // Built once and cached, so later property changes are not seen; "1062:1205" yields
        // ["1062", "1205"], and a missing property yields an empty list.
        if(mysql_errors_to_ignore == null)
        {
           String errorsToIgnore = getProp(IGNORE_MYSQL_EXCEPTION_FOR_AUDIT);
           if(errorsToIgnore != null)
           {
              String[] errors_arr = errorsToIgnore.split(":");
              mysql_errors_to_ignore = Arrays.asList(errors_arr);
           }
           else
           {
              mysql_errors_to_ignore = new ArrayList();
           }
        }
        return mysql_errors_to_ignore;
    }

    static List uk_modules = null;
    /**
     * Only the whole string is trimmed, so " a, b " yields "a" and " b" with the inner space kept.
     */
    public static List getUKModules() {
        if ( uk_modules == null ) {
            String ukm = getProp("ukmodules");
            if (ukm == null) {
                uk_modules = new ArrayList();
            }
            else {
                String[] modules = ukm.trim().split(",");
                uk_modules = Arrays.asList(modules);
            }
        }
        return uk_modules;
    }

    private static void setScoping() {
        // Reads scoping_enabled only while the module list is still unbuilt; Boolean.valueOf turns
        // any value other than "true", ignoring case, into false.
        if ( uk_modules == null) {
            String scoping = getProp("scoping_enabled");
            if ( scoping != null ) {
                DSParams.IS_SCOPING_ENABLED = Boolean.valueOf(scoping);
            }
        }
    }

    /**
     * Masks by literal text: every occurrence of each password value anywhere in the string, even
     * inside other values, becomes **%**; Pattern.LITERAL makes regex characters in a password
     * match as written.
     */
    private static String removePassword(Properties p) {
        String propsAsString = p.toString();
        // The read-only password is masked the same way as the password below.
        if(p.get(MYSQL_READONLY_PASSWORD) != null && !p.get(MYSQL_READONLY_PASSWORD).equals(""))
        {
            propsAsString = Pattern.compile(p.get(MYSQL_READONLY_PASSWORD).toString(), Pattern.LITERAL).matcher(propsAsString).replaceAll("**%**");
        }

        // A null or empty password is not masked.
        if(p.get("password") == null || p.get("password").equals(""))
        {
            return propsAsString;
        }
        Pattern passwordPattern = Pattern.compile(p.get("password").toString(), Pattern.LITERAL);

        return passwordPattern.matcher(propsAsString).replaceAll("**%**");

    }
}
