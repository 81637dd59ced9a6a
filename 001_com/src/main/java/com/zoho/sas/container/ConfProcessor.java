/*
 * Validates host placement and rewrites startup configuration, but only when the boolean
 * "production" setting is true. process first runs the optional octet check, which halts the JVM
 * with code 123 when the chosen octet of the local address differs from the DB cluster address and
 * no configured ZAN CIDR accepts the host. It then forces db.readonly.slave to false for grid type
 * 2 and replaces selected keys with built-in defaults. validateDrRelatedConfProps is a separate
 * static check for grid type 2 sites.
 */
package com.zoho.sas.container;

import com.zoho.conf.Configuration;
import com.zoho.conf.Processor;
import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.NetworkUtil;
import com.zoho.sas.util.SubnetCalculator;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ConfProcessor implements Processor
{
    private static final Logger LOGGER = Logger.getLogger(ConfProcessor.class.getName());
    private static final String GRID_TYPE = "sas.grid.type";
    /**
     * If this file exists, the octet check is skipped even when it is enabled.
     */
    private static final String LOCK_FILE_SKIP_OCTET_CHECK = System.getProperty("user.home") + "/dad/AdventNet/Sas/bin/skipoc";
    private static final String KEY_DB_CLUSTER_IP = "sas.dbserver.cluster";
    private static final String DB_SCHEMA_NAME = "db.schemaname";
    private static final String DB_READONLY_SLAVE = "db.readonly.slave";
    /**
     * Name of the boolean setting that gates process; when it is false, process returns without
     * checks or changes.
     */
    public static final String KEY_RUNTIME_MODE = "production";
    private static final String GRID_MYSQL_MODE = "com.zoho.sas.grid.mysql.mode";
    private static final String OCTET_TO_CHECK = "sas.grid.state";
    private static final String ZAN_IPS_KEY = "sas.zan.ips";
    private static final int OCTET_MISMATCH_EXIT_CODE = 123;
    private static final int DR_GRID_TYPE = 2;
    private static final int RO_GRID_TYPE = 0;
    private static final String INCLUDE_OCTET_CHECK = "checkforoctetmismatch";
    private static final String INMEMORY_EXECUTOR_CLASS = "com.adventnet.taskengine.inmemory.ExecutorListener";
    private static final String BEAN_PROXY_CLASS = "com.adventnet.mfw.bean.BeanProxy";
    private static final String DB_ADDITIONAL_PROPERTIES = "db.additional.properties";
    private static final String DEFAULT_INMEMORY_EXECUTOR_CLASS_NAME = "com.adventnet.sas.scheduler.inmemory.WrappedSASExecutorListener";
    private static final String DEFAULT_BEAN_PROXY_CLASS_NAME = "com.adventnet.sas.share.ExtendedBeanProxy";
    /**
     * JDBC URL parameters joined with "&", written to db.additional.properties when that key is
     * listed for defaults.
     */
    private static final String DEFAULT_DB_ADDITIONAL_PROPERTIES = "emptyStringsConvertToZero=true&"
            + "jdbcCompliantTruncation=false&noDatetimeStringSync=true&nullCatalogMeansCurrent=true&"
            + "nullNamePatternMatchesAll=true&transformedBitIsBoolean=false&dontTrackOpenResources=true&"
            + "useServerPrepStmts=false&autoClosePStmtStreams=true&processEscapeCodesForPrepStmts=false&"
            + "useFastDateParsing=false&populateInsertRowWithDefaultValues=false&useDirectRowUnpack=false&"
            + "tcpKeepAlive=false&prepareThreshold=0&useSSL=false";
    
    private static final String USE_DEFAULT_SAS_VALUES_FOR_GRID_WAR = "use.default.sas.values.grid.war";
    private static final String APP_CONTEXT = "app.context";
    /**
     * Read once when the class loads, so later configuration changes do not affect it.
     */
    public static final Boolean IS_COMPACT_DEPLOYMENT = Configuration.getBoolean("sas.predeployed.datasource", "false");
    public static final String MAINGRID_DBSCHEMA = "sas.mainsite.schema";
    /**
     * Matches any schema name ending in gridconfigdb: "dr_gridconfigdb" matches, but
     * "gridconfigdb_old" does not.
     */
    private static final String GRID_CONFIGDB_REGEX = ".*gridconfigdb$";
    
    /**
     * Only grid type 2 is checked. It requires a non-empty main-site schema and a schema name
     * matching GRID_CONFIGDB_REGEX. Any failure, including the checks' own, is rethrown as a new
     * Exception that carries only the message, not the cause.
     */
    public static void validateDrRelatedConfProps() throws Exception
    {
        try
        {
            int gridType = Configuration.getInteger(GRID_TYPE);
            if (gridType != 2)
            {
                LOGGER.log(Level.INFO, "This is not DR site, Skipping DR related validations.");
                
                return;
            }
            String mainSiteSchema = Configuration.getString(MAINGRID_DBSCHEMA);
            
            if (GridUtil.isNullOrEmpty(mainSiteSchema))
            {
                throw new Exception(MAINGRID_DBSCHEMA + " is mandatory, if it's a DR site. please check and add the property.");
            }
            
            Pattern gridConfigPattern = Pattern.compile(GRID_CONFIGDB_REGEX);
            // The empty default makes a missing schema name fail the pattern instead of passing
            // null to the matcher.
            String schemaName = Configuration.getString(DB_SCHEMA_NAME, "");
            
            if (!gridConfigPattern.matcher(schemaName).matches())
            {
                throw new Exception(DB_SCHEMA_NAME + " doesn't match the pattern specified for DR schemaname. please check and change the schema name.");
            }
            
            LOGGER.log(Level.INFO, "DR related configuration properties validation are completed successfully");
            
        }
        catch (Exception e)
        {
            throw new Exception("Exception occured during validation of DR related configuration properties during startup : " + e.getMessage()); // No I18N
        }
    }
    
    @Override
    public void process(Map<String, String> confProps) throws Exception
    {
        if (!Configuration.getBoolean(KEY_RUNTIME_MODE))
        {
            return;
        }
        // Runs before any map change, so a halting host never reaches the configuration edits.
        handleOctetCheckIfEnabled();
        
        int gridType = Configuration.getInteger(GRID_TYPE);
        LOGGER.log(Level.INFO, "{0} - {1}", new Object[]{GRID_TYPE, gridType});
        if (gridType == DR_GRID_TYPE)
        {
            confProps.put(DB_READONLY_SLAVE, "false");
            // The logged value comes from Configuration, not from the confProps entry just
            // written.
            LOGGER.log(Level.INFO, "{0} - {1}", new Object[]{DB_READONLY_SLAVE, Configuration.getString(DB_READONLY_SLAVE)});
        }
        LOGGER.log(Level.INFO, "{0} - {1}", new Object[]{DB_SCHEMA_NAME, confProps.get(DB_SCHEMA_NAME)});
        
        useDefaultValuesIfRequired(confProps);
    }
    
    private void useDefaultValuesIfRequired(Map<String, String> confProps)
    {
        String useDefaultValueForProperties = Configuration.getString(USE_DEFAULT_SAS_VALUES_FOR_GRID_WAR, "");
        // Defaults apply only when the key list is non-empty and app.context is non-blank.
        if (useDefaultValueForProperties.isEmpty() || Configuration.getString(APP_CONTEXT, "").trim().isEmpty())
        {
            return;
        }
        // The split does not trim, so "a, b" yields " b", which matches none of the three keys and
        // is ignored.
        List<String> propertyKeys = Arrays.asList(useDefaultValueForProperties.split(","));
        for (String propertyKey : propertyKeys)
        {
            // Only these three keys are recognised; other listed keys are skipped, and repeats
            // rewrite the same value.
            if (INMEMORY_EXECUTOR_CLASS.equals(propertyKey))
            {
                LOGGER.log(Level.INFO, "Using default SAS value: {0} for key: {1}", new Object[]{DEFAULT_INMEMORY_EXECUTOR_CLASS_NAME, propertyKey});
                confProps.put(propertyKey, DEFAULT_INMEMORY_EXECUTOR_CLASS_NAME);
            }
            if (BEAN_PROXY_CLASS.equals(propertyKey))
            {
                LOGGER.log(Level.INFO, "Using default SAS value: {0} for key: {1}", new Object[]{DEFAULT_BEAN_PROXY_CLASS_NAME, propertyKey});
                confProps.put(propertyKey, DEFAULT_BEAN_PROXY_CLASS_NAME);
            }
            if (DB_ADDITIONAL_PROPERTIES.equals(propertyKey))
            {
                LOGGER.log(Level.INFO, "Using default SAS value: {0} for key: {1}", new Object[]{DEFAULT_DB_ADDITIONAL_PROPERTIES, propertyKey});
                confProps.put(propertyKey, DEFAULT_DB_ADDITIONAL_PROPERTIES);
            }
        }
    }
    
    private void handleOctetCheckIfEnabled() throws Exception
    {
        if (Configuration.getBoolean(INCLUDE_OCTET_CHECK, "false"))
        {
            if (!new File(LOCK_FILE_SKIP_OCTET_CHECK).exists())
            {
                // The local address is normalized before its octets are compared with the cluster
                // address.
                String localAddress = InetAddress.getLocalHost().getHostAddress();
                localAddress = NetworkUtil.normalizeAddress(localAddress);
                
                String zanIPs = Configuration.getString(ZAN_IPS_KEY);
                
                LOGGER.info("Info and not cause of startup failure. ZAN based IP check code enabled. " + ZAN_IPS_KEY + " value is " + zanIPs);
                
                // Zero-based octet index: 2 compares the third octet, logged as "3 octet".
                int octetToCheck = Configuration.getInteger(OCTET_TO_CHECK);
                LOGGER.log(Level.INFO, "Checking for " + (octetToCheck + 1) + " octet mismatch ...");
                
                String vipOctet = Configuration.getString(KEY_DB_CLUSTER_IP).split("\\.")[octetToCheck];
                String hostOctet = localAddress.split("\\.")[octetToCheck];
                if (!hostOctet.equals(vipOctet))
                {
                    LOGGER.info("Octet check failed");
                    // With no ZAN list configured, a mismatch halts at once; otherwise the host
                    // still gets a chance to match one of the CIDR entries.
                    if (zanIPs == null)
                    {
                        halt();
                    }
                    else
                    {
                        handleZANValidation(zanIPs, localAddress);
                    }
                }
            }
            else
            {
                LOGGER.log(Level.INFO, "Octet check file :" + LOCK_FILE_SKIP_OCTET_CHECK + ": exists. Skipped octet mismatch check.");
            }
        }
        else
        {
            LOGGER.log(Level.INFO, "Skipped octet mismatch check.");
        }
    }
    
    private void handleZANValidation(String zanIPs, String localhostIP) throws Exception
    {
        LOGGER.info("Zoho Admin Network validation called with " + zanIPs + " vs " + localhostIP);
        boolean matchFound = false;
        // Entries are split on commas and tried in order. Entries without "/" and entries whose
        // parsing throws are logged and skipped, and the first entry whose range contains the host
        // ends the loop.
        StringTokenizer stz = new StringTokenizer(zanIPs, ",");
        while (stz.hasMoreElements())
        {
            String cidrFormatInput = (String) stz.nextElement();
            LOGGER.info("Validating " + cidrFormatInput);
            if (cidrFormatInput.contains("/"))
            {
                try
                {
                    SubnetCalculator calc = new SubnetCalculator(cidrFormatInput);
                    Boolean result = calc.isInRange(localhostIP);
                    if (result)
                    {
                        LOGGER.info("Localhost IP part of this ZAN. Allowing startup..");
                        matchFound = true;
                        break;
                    }
                }
                catch (Exception ee)
                {
                    LOGGER.info("Exception occurred when parsing.. Possible improper format of IP");
                    ee.printStackTrace();
                }
            }
            else
            {
                LOGGER.info("Improper CIDR format..");
            }
        }
        // Reached with no match when every entry was out of range, malformed or not in CIDR form,
        // and also when the list has no entries.
        if (!matchFound)
        {
            LOGGER.info("App. Server (" + localhostIP + ") not part of Zoho Admin Network or CIDR format is incorrect. Aborting startup...");
            halt();
        }
    }
    
    /**
     * Runtime.halt ends the JVM with code 123 without running shutdown hooks, after a 5 ms sleep.
     */
    private void halt() throws Exception
    {
        Thread.sleep(5);
        Runtime.getRuntime().halt(OCTET_MISMATCH_EXIT_CODE);
    }
}
