/*
 * Static helpers that let a main grid and its DR (slave) grid of database clusters coordinate
 * replication. Three channels carry the work: local database lookups built from QueryProvider
 * keys, HTTP calls to the peer grid's "grid/login/SiteReplication" endpoint through
 * connectAndGetResult and createConAndGetResult, and SSH commands run on cluster nodes, the
 * download server or the vault host. Several values (main cluster IP and label, transposed IP,
 * split flag) are read once into static fields and reused. Most paths start from the grid details
 * returned by the remote grid API, which supply the grid type, the transposer IP, the octet state
 * and the peer contact URL.
 */
package com.adventnet.sas.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.ds.QueryProvider;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.provisioning.ExecutionException;
import com.adventnet.sas.provisioning.cluster.Cluster;
import com.adventnet.sas.provisioning.cluster.ClusterDetail;
import com.adventnet.sas.provisioning.cluster.ClusterMonitor;
import com.adventnet.sas.provisioning.sitereplication.GridDetails;
import com.adventnet.sas.rexec.ServerNotReachableException;
import com.adventnet.sas.security.util.SecurityUtil;
import com.adventnet.sas.server.GridNode;
import com.adventnet.sas.server.Propagator;
import com.zoho.conf.Configuration;
import com.zoho.sas.container.AppResources;
import com.zoho.sas.ssh.SASSshUtil;
import com.zoho.sas.ssh.SshConfig;
import com.zoho.sas.ssh.SshExecutor;
import com.zoho.sas.util.GridUtil;
import com.zoho.sas.util.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; the lazily filled static caches below are assigned only inside their
 * own getters, so the first loaded value is returned for the life of the class.
 */
public class SiteReplicationUtil
{
    /**
     * Replication status codes: NOT_CONFIGURED, DOWN and UP are passed to updateGridMonStatus and
     * written into the replication state row, and UP is matched against the peer's "returnVal" in
     * checkWithMGClusterAndHandleFailure. They are not final, so any caller can reassign them.
     */
    public static int NOT_CONFIGURED = -1;
    public static int DOWN = 0;
    public static int UP = 1;
    public static int DONT_UPDATE_ERROR = 6321;
    public static int linkDown = NOT_CONFIGURED;
    public static int MASTER_DOWN_AND_SLAVE_IS_TAKING_OVER = 2; //when master db does not respond
    public static int MASTER_DOWN_AND_SLAVE_HAS_TAKEN_OVER  = 3;
	public static final int HANDLE_SG_MASTER_FAILURE_ALREADYFAILED = 4;
    /**
     * Negative codes come back from the peer grid's master status check; the value -6 is the one
     * that triggers resyncing the DR master in checkWithMGClusterAndHandleFailure.
     */
    public static int MG_MASTER_DOWN_AND_SLAVE_IS_STILL_TAKING_OVER = -5;
    public static int MG_MASTER_DOWN_AND_NEW_SLAVE_HAS_TAKEN_OVER = -6;
    /**
     * Error code stored with a DOWN GridMon status when handling the main grid's master failure
     * throws ExecutionException.
     */
    public static int MANUAL_INTERVENTION_NEEDED = 179;
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.sas.util.SiteReplicationUtil");
    public static String SETUPINPROGRESS = "DR Cluster Setup";
    public static final String GETMAINCLUSTERIP = "com.zoho.sas.servlet.SiteReplicationServlet.GetMainClusterIP";
    public static final String HADCLUSTERPROVISIONED = "com.adventnet.sas.util.SiteReplicationUtil.HadClusterProvisioned";
    public static final String GET_UNMAPPED_DR_CLUSTER = "com.adventnet.sas.util.SiteReplicationUtil.GetUnMappedDRCluster";
    public static final String PG_CONTROLDATA = "/home/sas/pg_control";
    public static final String PG_HOME = "/home/sas/postgres";
    public static final String PG_ARCHIVE = "/home/sas/postgres/archive";
    public static final String DR_WAL_TRANSFER_LOCK = "/home/sas/postgres/data/DR_WAL_TRANSFER_IN_PROGESS";
    public static final String MG_MASTER_HOST = "mg_master_host";
    public static final String MG_DUMP = "mgdump_mysql_file";
    public static final String MG_DUMP_HOST = "dumpfiles_host";
    public static final String INSTALL_DR_MASTER = "installDRMaster";
    public static final String DUMP_USER = "dumpUser";
    public static final String DUMP_PASS = "dumpPass";
    public static final String DUMP_TAR = "dumptar";
    public static final String DB_VERSION = "db_version";
    /**
     * Grid configuration keys read through getVaultProperty; getVaultInfo requires the IP,
     * username, password and directory keys to be non-empty.
     */
    public static final String GC_DR_VAULT_ENABLED_KEY = "sas.dr.vault.server.enabled";
    public static final String GC_VAULT_IP_KEY = "sas.vault.server.ip";
    public static final String GC_VAULT_USERNAME_KEY = "sas.vault.server.username";
    public static final String GC_VAULT_PASSWORD_KEY = "sas.vault.server.password";
    public static final String GC_VAULT_PATH_KEY = "sas.vault.server.dir";
    /**
     * Scripts whose presence on the vault host getReqParamString checks over SSH before a dump
     * request is sent or started.
     */
    public static final String DR_DUMP_TRANSPORTER = "~/dumpTransfer/drvault_dumptransporter.sh";
    public static final String MAIN_DUMP_TRANSPORTER = "~/dumpTransfer/mainvault_dumptransporter.sh";
    public static final String REQ_DR_VAULT_IP = "drVaultIP";
    public static final String REQ_DR_VAULT_USER = "drVaultUser";
    public static final String REQ_DR_VAULT_ENABLED = "drVaultEnabled";
    public static final String GC_READTIMEOUT = "httpreadtimeoutMilliSec";
    public static final String COMPRESSION_ENABLED = "compression_enabled";
    public static final String GC_MAINCLUSTER_KEY = "mainclusterip";
    /**
     * Shell pipeline that takes the VERSION line from pg_config, strips spaces, keeps the part
     * after "=", cuts it to the first two dot-separated fields and removes the "PostgreSQL"
     * prefix, leaving the major.minor number.
     */
    public static final String POSTGRES_DB_VERSION_COMMAND = "/home/sas/postgres/bin/pg_config | grep  '^VERSION' |tr -d ' ' |cut -f2 -d'=' | cut -f1-2 -d'.' | sed  's/PostgreSQL//g'";
    /**
     * If the mysql client's version text contains "GPL", the third space-separated field is
     * printed; otherwise the fifth field with commas removed is printed.
     */
    public static final String MYSQL_DB_VERSION_COMMAND = "(~/mysql/bin/mysql --version |grep -q GPL && (~/mysql/bin/mysql --version | tr -s ' '|cut -f3 -d' '))|| /home/sas/mysql/bin/mysql --version | tr -s \" \" \" \"  | cut -d \" \" -f5 | tr -d \",\"";
    public static final int DR_CLUSTER_PROVISION_DEFAULT_TIMEOUT = 39200;
    public static final String MYSQL_HOME = "/home/sas/mysql";
    /**
     * Relative to a DB home; getDRMasterIPReplaceCommand prefixes it with MYSQL_HOME or PG_HOME
     * and a slash.
     */
    public static final String PEER_SLAVE_INFO_FILE = "/data/peer_slaves.txt";
	public static final String WAL_TRANSFER_INFO_FILE = PG_HOME + "/walfile_to_start_transfer";
    /**
     * Seconds; must stay declared before readtimeoutmillisec because static fields initialise in
     * text order and the millisecond value is derived from this one.
     */
    private static int readtimeoutsec = Configuration.getInteger("com.adventnet.sas.dr.initialisedumpcreation.timeout.sec",300);
    public static final String UPDATE_DR_MASTER_IN_MG = "update_dr_masterip_in_mg";
    public  static final String TIP_DEPENDENCY_DR_CLUS_PROV = "use-transpose-ip-clus-prov";
    public static final String MG_MAIN_CLUSTER_LABEL = "MGMainClusterLabel";
    public static final String CATEGORY_NAME = "category_name";
    public static final String UPDATE_GRID_DETAILS ="update_grid_details";
    public static final String GET_ALL_GRID_DETAILS ="get_all_grid_details";
    public static final String GRID_DETAILS ="grid_details";
    public static final String GMON_DETAILS ="gmon_details";
    public static final String IS_SLAVE_GRID ="isSlaveGrid";
    public static final String REENABLE_AUTO_GMON_FAIL_HANDLER = "reenable_auto_gmon_fail_handler";
    public static final String START_GRIDMON = "start_gridmon";
    public static final String REDIS_CROSS_DC_REPL_STATUS = "redisCrossDCReplStatus";
    public static final String GET_CLUSTER_LEVEL_COMPONENT_CONFIG = "com.zoho.sas.servlet.SiteReplicationServlet.getClusterLvlComponentConfig";
    public static final String GET_APP_LEVEL_COMPONENT_CONFIG = "com.adventnet.sas.util.SiteReplicationUtil.getAppLevelComponentConfiguration";
    public static final String GET_CATEGORY_LEVEL_COMPONENT_CONFIG = "com.adventnet.sas.util.SiteReplicationUtil.getCategoryLevelComponentConfiguration";
    public static final String GET_CLUSTER_LABEL_VS_IP = "com.adventnet.sas.provisioning.cluster.getClusterLabelVsIP";
    public static final String REDIS_CLUSTER_LEVEL_CONFIG = "redisClusterLevelConfig";
    public static final String REDIS_CATEGORY_LEVEL_CONFIG = "redisCategoryLevelConfig";

    /**
     * Default HTTP read timeout in milliseconds; with the 300 s default this is 300000.
     */
    private static int readtimeoutmillisec =  readtimeoutsec * 1000;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the ceiling used for the push-dump SSH timeout.
     */
    private static final int TRANSFER_DUMP_MAX_TIME_OUT_MILLI_SEC = 24 * 60 * 60 * 1000; // 1 Day
    /**
     * null means the DRClusterSplit setting has not been read yet; see doesMainClusterSplitted.
     */
    private static Boolean isMainClusterSplitted = null;
    private static String mainDBCluster = null;
    private static String standAloneDRCluster = null;
    public static boolean roStartupInitialized = false;

    /**
     * Private so the class is never instantiated; everything is reached statically.
     */
    private SiteReplicationUtil() {
    }
    
    /**
     * Reads the grid configuration read timeout in seconds and multiplies by 1000, e.g. "600"
     * gives 600000 ms. A missing value makes parseInt fail, and that or any other error falls back
     * to readtimeoutmillisec (300000 by default).
     */
    private static int getHttpReadTimeoutInMilliSec(){
        int readTimeout = readtimeoutmillisec;
        try{
            readTimeout = Integer.parseInt(com.adventnet.sas.provisioning.Configuration.get(SiteReplicationUtil.GC_READTIMEOUT)) * 1000;
        }
        catch(Exception e){
            LOGGER.info("Exception while checking for http readtimeout in GridConfiguration "+e.getMessage()+". Exception can be ignored.");
        }
        return readTimeout;
    }
	
    public static final String REQ_CLUSTERIP = "clusterIP";
    public static final String REQ_CLUSTERLABEL = "clusterLabel";
    private static final String CLUSTER_SERVICE_TYPE = "serviceType";
    private static final String DB_NODE_TYPE = "dbNodeType";
    private static final String DB_SERVER_IP = "dbServerIP";
    public static final String SAS_USER = "sas";
    public static final String WAL = "wal";
    public static final String ARCHIVE = "archive";
    public static final String NEWTIMELINE_ARCHIVE = "newtimeline_archive";
    public static final String REQ_SERVICENAME = "serName";
    public static final String REQ_TRANSPOSEIP = "transposeIP";
    public static final String REQ_TRANSPOSESTATE = "transposeStateFromDR";
    public static final String REQ_MGCONTACTURL = "mgcontacturl";
    public static final String CLUSTER_DETAILS = "clusterDetails";
    public static final String REQ_FORCEUPDATEURL = "forceUpdateMGContactURL";
    public static final String OPERATION_NOT_PRESENT = "Unsupported operation. Check parameter passed against opr";
    /**
     * Presence of errorCode in a peer response marks failure; errorMessage carries the text used
     * for the thrown exception.
     */
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MSG = "errorMessage";
    //Cluster details json Related sttings
    private static final String CLUSTER_IP = "ClusterIP";
    private static final String SERVICE = "Service";
    private static final String TYPE = "Type";
    private static final String LOADSTATUS = "LOADSTATUS";
    private static final String MASTER_IP = "Master IP";
    private static final String SLAVE_IP = "Slave IP";
    private static final String PUBLIC_IP = "PUBLIC IP";
    
    public static final String MASTER_SYNCER = "mastersyncer";
    public static final String GET_MASTER_SERVER_ID = "gt_mstr_srvr_id";
    public static final String GET_CMINFO_FROM_MASTER = "get_cminfo_from_master";
    public static final String GET_BINLOG_FOR_MASTER_AS_SLAVE = "get_bin_log_for_master_as_slave";
    public static final String GET_SASLITE_COMPATIBLE_VERSION_CODE = "get_saslite_compatible_version_code";
    
    public static final String IP = "ip";
    public static final String TIME_TABLE = "tt";
    public static final String HASH_COUNT = "hc";    
    public static final String OPERATION = "opr";
    public static final String MASTER_SERVER_ID = "master_server_id";
    public static final String CHANGE_MASTER_QUERY_VALUES = "change_mas_query_values";
    public static final String MASTER_AS_SLAVE_OPERATION = "master_as_slave_op";
    public static final String COMPATIBLE_VERSION_CODE = "compatible_version_code";
    
    /**
     * Requires at least three characters, starting and ending with a letter or digit, with only
     * letters, digits, "@", "." or "-" in between; e.g. "aes128-ctr" matches, while a value
     * containing a quote or space does not.
     */
    private static final String CIPHER_REGEX = "^[a-zA-Z0-9][a-zA-Z0-9@.-]+[a-zA-Z0-9]$";
    private static Map<String, String> paramsVsMessageKeyForProvisionClusterServiceOps = null;
    static {
        paramsVsMessageKeyForProvisionClusterServiceOps = new HashMap<String, String>();
        paramsVsMessageKeyForProvisionClusterServiceOps.put(REQ_CLUSTERIP, CLUSTER_IP);
        paramsVsMessageKeyForProvisionClusterServiceOps.put(CLUSTER_SERVICE_TYPE, "ClusterServiceType");
        paramsVsMessageKeyForProvisionClusterServiceOps.put(DB_NODE_TYPE, "DBNodeType");
        paramsVsMessageKeyForProvisionClusterServiceOps.put(DB_SERVER_IP, "ServerIP");
    }
    private static String mgMainClusterIP;
    private static String tranposedMGCIP;
    private static String mgMainClusterLabel;
    
    /**
     * On first use the value is read from grid configuration; a missing or blank value at that
     * point raises an exception pointing at the GridConfiguration table.
     */
    public static String getMGMainClusterIP() throws Exception{
        if ( mgMainClusterIP == null ) {
            mgMainClusterIP = com.adventnet.sas.provisioning.Configuration.get("MGMainCluster"); 
            if (mgMainClusterIP == null || mgMainClusterIP.trim().equals("")) {
                throw new Exception("Not able to get MGMainClusterIP. Check whether GridConfigutation table is having entry for MGMainClusterIP.");
            }
        }
        return mgMainClusterIP;
    }

    /**
     * Parses the DRClusterSplit configuration value; Boolean.parseBoolean yields true only for
     * "true" in any case, so a missing row counts as not split. The result is cached after the
     * first call.
     */
    public static boolean doesMainClusterSplitted() throws Exception{
        if(isMainClusterSplitted == null){
            isMainClusterSplitted = Boolean.parseBoolean(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue", "DRClusterSplit"),1));
        }
        return isMainClusterSplitted;
    }

    /**
     * Transposes the main grid's main cluster IP into this grid's address range once and caches
     * the result.
     */
    public static String getTransposedMGMainCIP () throws Exception {
        if(tranposedMGCIP == null){
            tranposedMGCIP = transposeIP(SiteReplicationUtil.getMGMainClusterIP());
        }
        return tranposedMGCIP;
    }
    
    /**
     * True only on a slave grid whose main cluster has been split and whose main cluster IP equals
     * cip.
     */
    public static boolean isThisDRStandAloneCluster(String cip)throws Exception{
        boolean isThisStandAloneCluster = false;
        if(isSlaveGrid() && cip.equals(getStandAloneClusterInDR())){
            isThisStandAloneCluster = true;
        }
        return isThisStandAloneCluster;
    }
    
    /**
     * Returns null on a master grid or when the main cluster is not split; otherwise this grid's
     * main cluster IP.
     */
    public static String getStandAloneClusterInDR() throws Exception{
        String standAloneCluster = null;  
        if(isSlaveGrid() && doesMainClusterSplitted()){
            standAloneCluster = SiteReplicationUtil.getMainClusterIP();
        }
        return standAloneCluster;
    }
    
    /**
     * Resolves the local cluster that replicates the main grid's main cluster: first by its
     * cluster label, then, if transposed IPs are allowed, by transposing the main grid IP; with
     * neither available it throws asking for the cluster to be provisioned.
     */
    public static String getJbossdbCluster() throws Exception {
        Object mainClusterIP = Cluster.getClusterIPForLabel(getMGMainClusterLabel());
        if (mainClusterIP == null && isTranposedCIPRequiredForDRClusterProvisioning()) {
            mainClusterIP = getTransposedMGMainCIP();
        }
        if (mainClusterIP == null) {
            throw new Exception("Seems Replication Cluster for main grid main cluster "+getMGMainClusterIP()+" is not provisioned in DR. Please provision the Cluster.");
        }
        return mainClusterIP.toString();
    }
    
    /**
     * Looks up the numeric cluster id of the cluster found by getJbossdbCluster; a missing row
     * raises an exception instead of returning null.
     */
    public static long getMGMainCID() throws Exception {
        String mainClusterIP = getJbossdbCluster(); 
        String mgmaincid_s = DBUtil.getResult(QueryProvider.get("com.adventnet.sas.signup.DBImportExport.DestinationClusterIdForAddDBImpExpDetails", mainClusterIP), 1);
        if ( mgmaincid_s == null ) {
            throw new Exception("Unable to find the main cluster id for the cluster " + mainClusterIP);
        }
        return Long.parseLong(mgmaincid_s);
    }

    /**
     * A null query result is not remembered, so the lookup repeats on each call until a value is
     * found.
     */
    public static String getMainClusterIP() throws Exception{
        if (mainDBCluster == null){
            mainDBCluster = DBUtil.getResult(QueryProvider.get(SiteReplicationUtil.GETMAINCLUSTERIP), 1);
        }
        return mainDBCluster;
    }
    
    /**
     * Compares cip with the cached main cluster IP from getMainClusterIP.
     */
    public static boolean isMainCluster(String cip) throws Exception {
        boolean isMainCluster = false;
        String mainClusterIP = getMainClusterIP();
        if(mainClusterIP.equals(cip)){
            isMainCluster = true;
        }
        return isMainCluster;
    }
    
    /**
     * Returns the main grid's cluster list: from the local database when the main grid's main
     * cluster label is provisioned here, otherwise from the peer over HTTP.
     */
    public static ClusterDetail[] getMGClusterDetails()throws Exception{
        LOGGER.info("Fetching master grid cluster details.");
        ClusterDetail[] clusterDetails = null;
        String mgMainClusterLabelParam = SiteReplicationUtil.getValueFromGridConfiguration(MG_MAIN_CLUSTER_LABEL);
        if(mgMainClusterLabelParam != null && isClusterProvisionedWithLabel(mgMainClusterLabelParam)){
            LOGGER.log(Level.INFO,"Cluster with label {0} is provisioned here, will fetch the MasterGridMasterDetails from localdc jbossdb",mgMainClusterLabelParam);
            clusterDetails = getClusterDetails(SASInitializer.getProp("schemaname"));
        }else{
            LOGGER.info("Main Grid Main Cluster with label "+mgMainClusterLabelParam + " is not provisioned, so will fetch MasterGrid master details from Main Grid via servlet call.");
            InputStream in = null;
            HttpURLConnection con = null;
            try{
                in = connectAndGetResult("opr=getClusterDetailsJSON", null, con, true);
                Properties resProps = new Properties();
                resProps.load(in);
                // An errorCode with the unsupported-operation message means the peer does not know
                // getClusterDetailsJSON, so the older XML operation is requested and parsed
                // instead; any other error message is thrown.
                if(resProps.get(ERROR_CODE)!=null){
                    if ( resProps.get(ERROR_MSG) != null && resProps.get(ERROR_MSG).equals(OPERATION_NOT_PRESENT) ) {
                        /* 
                         * Need to handle the case, if DR grid is upgraded and Main grid is not upgraded.
                         */
                        in.close();
                        in = connectAndGetResult("opr=getClusterDetails", null, con, true);
                        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                        // Refuses any DOCTYPE in the peer's XML so the parser never processes
                        // document type declarations from the response.
                        docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                        Document doc = docBuilder.parse(in);
                        Element root = doc.getDocumentElement();
                        clusterDetails =  getClusterDetailsFromDOM(root);
                    } else {
                        throw new Exception((String)resProps.get(ERROR_MSG));
                    }
                }else{
                    // A successful JSON response must carry the clusterDetails property; its
                    // absence is reported as a peer-side failure.
                    if(resProps.get(SiteReplicationUtil.CLUSTER_DETAILS) != null){
                        clusterDetails = getClusterDetailsFromJSON(new JSONArray(resProps.getProperty(SiteReplicationUtil.CLUSTER_DETAILS)));
                    }
                    else{
                        throw new Exception("Unable to obtain ClusterDetails from Peer,Please check peer GAC logs");
                        
                    }
                }
            }
            finally{
                if(in != null){
                    in.close();
                }
                if(con != null){
                    con.disconnect();
                }
            }
        }
        return clusterDetails;
    }

    public static String getMGMainClusterLabel() throws Exception {
        if ( mgMainClusterLabel == null ) {
            mgMainClusterLabel = com.adventnet.sas.provisioning.Configuration.get(MG_MAIN_CLUSTER_LABEL); 
            if (mgMainClusterLabel == null || mgMainClusterLabel.trim().isEmpty()) {
                throw new Exception("Not able to get MGMainClusterLabel. Check whether GridConfigutation table is having entry for MGMainClusterLabel.");
            }
        }
        return mgMainClusterLabel;
    }
    
    /**
     * Asks the peer grid for one of its grid configuration properties; returns null when the
     * response has no propV.
     */
    public static String getMgGridConfPropVal(String propName)throws Exception{
        String paramStr = "opr=fetchGridConfProp&propN="+propName;
        Properties resProps = createConAndGetResult(paramStr,null);
        return resProps.getProperty("propV");
    }
    
    /**
     * Passes the cluster IP and label to the peer's fetchRedisSlaveIp operation and returns the
     * whole response as properties.
     */
    public static Properties getRedisClusterDetailsThroughProxy (String clusterIp, String clusterLabel) throws Exception{
        String paramStr = "opr=fetchRedisSlaveIp&clusterIP="+clusterIp;
        paramStr += ("&clusterLabel="+clusterLabel);
        return createConAndGetResult(paramStr,null);
    }
    
    /**
     * A null label is resolved from the local cluster table first; if that also fails, the call
     * throws before contacting the peer. The answer is the peer's redisReplication flag, false
     * unless it reads "true".
     */
    public static boolean isRedisCrossDCReplEnabled(String clusterIp, String clusterLabel) throws Exception {
        if(clusterLabel == null){
            Object clusterLabelObj = Cluster.getClusterLabelForIP(clusterIp);
            clusterLabel = (clusterLabelObj == null) ? null : clusterLabelObj.toString();
        }
        if(clusterLabel == null){
            throw new Exception("Cluster label is null for the Redis cluster IP: "+clusterIp);
        }
        String paramStr = "opr="+SiteReplicationUtil.REDIS_CROSS_DC_REPL_STATUS+"&clusterLabel="+clusterLabel;
        Properties resProps = createConAndGetResult(paramStr,null);
        return Boolean.parseBoolean(resProps.getProperty("redisReplication"));
    }
    
    /**
     * Builds the optional label parameter, e.g. "lbl1" gives "&clusterLabel=lbl1" and null gives
     * an empty string; the value is appended as is, without URL encoding.
     */
    public static final String checkAndAppendClusterLabelParam(Object clusterLabel){
        return (clusterLabel != null) ? "&clusterLabel="+clusterLabel : ""; 
    }
    /**
     * Uses the label this grid stores for clusterIP, so the peer receives the label only when the
     * cluster is labelled locally.
     */
    private static final String appendClusterLabelParam(String clusterIP)throws Exception {
        Object clusterLabel = Cluster.getClusterLabelForIP(clusterIP);
        return checkAndAppendClusterLabelParam(clusterLabel);
    }
    
    /**
     * Returns the peer's masterIP property for the cluster, or null when it is absent.
     */
    public static String getMgMasterIPThroughProxy(String clusterIP)throws Exception{
        String paramStr = "opr=fetchMasterIP&clusterIP="+clusterIP + appendClusterLabelParam(clusterIP);
        Properties resProps = createConAndGetResult(paramStr,null);
        return resProps.getProperty("masterIP");
    }
    
    
    /**
     * True when the HadClusterProvisioned query returns any row for clusterIP.
     */
    public static boolean hadClusterProvisioned(String clusterIP)throws Exception{
        LOGGER.info("Checking whether "+clusterIP+" is provisioned.");
        return DBUtil.hasResult(QueryProvider.get(SiteReplicationUtil.HADCLUSTERPROVISIONED, clusterIP));
    }

    /**
     * Provisioned here means the label resolves to a cluster IP in this grid.
     */
    public static boolean isClusterProvisionedWithLabel (String clusterLabel)throws Exception{
        LOGGER.log(Level.INFO,"Checking whether Cluster with label {0} is provisioned or not",clusterLabel);
        String cip = Cluster.getClusterIPForLabel(clusterLabel);
        return cip != null;
    }

    /**
     * Builds the JSON site details for the given controller database and converts them into
     * ClusterDetail objects.
     */
    public static ClusterDetail[] getClusterDetails(String controllerDB)throws Exception{
        LOGGER.log(Level.INFO,"Fetching ClusterDetails from {0}",controllerDB);
        JSONArray siteDetailsJsonString = getSiteDetailsJSON(controllerDB);
        return getClusterDetailsFromJSON(siteDetailsJsonString);
    }
    
    /**
     * Reads the XML produced by getSiteDetails: one Cluster element per cluster with IP, MasterIP,
     * SlaveIP and CLUSTER_LABEL attributes, and one Service child per service with Type and
     * LOADSTATUS. A missing attribute becomes an empty string, as DOM getAttribute returns.
     */
    @Deprecated
    public static ClusterDetail[] getClusterDetailsFromDOM(Element node)throws Exception{
        NodeList nodes = node.getElementsByTagName("Cluster");
        ClusterDetail[] clusterDetails = new ClusterDetail[nodes.getLength()];
        for (int i=0; i<nodes.getLength(); i++){
            Element oneCluster = (Element) nodes.item(i);
            String clusterIP = oneCluster.getAttribute("IP");
            NodeList oneClusterElements = oneCluster.getElementsByTagName("Service");
            ArrayList type = new ArrayList(oneClusterElements.getLength());
            ArrayList state = new ArrayList(oneClusterElements.getLength());
            for (int j=0; j<oneClusterElements.getLength(); j++){
                Element serviceType = (Element) oneClusterElements.item(j);
                type.add(serviceType.getAttribute("Type"));
                state.add(serviceType.getAttribute("LOADSTATUS"));
            }
            ClusterDetail cluster = new ClusterDetail();
            cluster.publicIP = clusterIP;
            cluster.masterIP = oneCluster.getAttribute("MasterIP");
            cluster.slaveIP = oneCluster.getAttribute("SlaveIP");
            cluster.clusterLabel = oneCluster.getAttribute("CLUSTER_LABEL");
            cluster.setType(type);
            cluster.setStatus(state);
            clusterDetails[i] = cluster;
        }
        return clusterDetails;
    }
    
    /**
     * Reverse of getSiteDetailsJSON: each array entry becomes one ClusterDetail whose type and
     * status lists hold the service Type and LOADSTATUS values in the same order, so index i of
     * both lists describes the same service.
     */
    public static ClusterDetail[] getClusterDetailsFromJSON(JSONArray clusterDetailsJSONArray) throws Exception {
        ClusterDetail[] clusterDetails = new ClusterDetail[clusterDetailsJSONArray.length()];
        for (int clusterDetailsJSONSerNo = 0; clusterDetailsJSONSerNo < clusterDetailsJSONArray.length(); clusterDetailsJSONSerNo++) {           
            JSONObject clusterDetailsJson = clusterDetailsJSONArray.getJSONObject(clusterDetailsJSONSerNo);
            String clusterIP = clusterDetailsJson.getString(CLUSTER_IP);
            JSONArray serviceDetailsJsonArray = clusterDetailsJson.getJSONArray(SERVICE);
            ArrayList type = new ArrayList(serviceDetailsJsonArray.length());
            ArrayList state = new ArrayList(serviceDetailsJsonArray.length());
            for (int serviceNo = 0; serviceNo < serviceDetailsJsonArray.length(); serviceNo++) {
                JSONObject serviceDetailsJson = serviceDetailsJsonArray.getJSONObject(serviceNo);
                type.add(serviceDetailsJson.get(TYPE));
                state.add(serviceDetailsJson.get(LOADSTATUS));
            }            
            ClusterDetail cluster = new ClusterDetail();
            cluster.publicIP = clusterIP;
            cluster.masterIP = clusterDetailsJson.getString(MASTER_IP);
            cluster.slaveIP = clusterDetailsJson.getString(SLAVE_IP);
            cluster.clusterLabel = clusterDetailsJson.getString("CLUSTER_LABEL");
            cluster.setType(type);
            cluster.setStatus(state);
            clusterDetails[clusterDetailsJSONSerNo] = cluster;
        }
        return clusterDetails;
    }
    
    /**
     * Uses this grid's transposer IP from the remote grid details.
     */
    public static String transposeIP(String ipForConversion)throws Exception{
        return transposeIP(ipForConversion,getGridDetails().getTransposerIP());
    }
	
    /**
     * The octet index comes from the grid state; if the grid details cannot be read it defaults to
     * 1, the second octet.
     */
    public static String transposeIP(String ipForConversion, String transposerIP)
    {
        int state=1;
        try {
            state = getGridDetails().getState();
        } catch (Exception e) {
            LOGGER.log(Level.FINE,"Exception while getting state of Grid.",e);
        }
        return transposeIP(ipForConversion, transposerIP, state);
    }

    private static String transposeIP(String ipForConversion, String  transposerIP ,int state )
    {
        return transposeIP(ipForConversion, transposerIP, state, null);
    }
    
    private static String transposeIP(String ipForConversion, String  transposerIP ,int state , String peer_octet)
    {
        LOGGER.log(Level.INFO,"IP passed for conversion is {0} with tr. octet {1}",new Object[] {ipForConversion,state});
        String[] transposerSplit = transposerIP.split("\\.");
        String[] splitedCIPArray = ipForConversion.split("\\.");
        splitedCIPArray[state] = transposerSplit[state];
        String convertedIP = splitedCIPArray[0] + "." + splitedCIPArray[1] + "." + splitedCIPArray[2] + "." + splitedCIPArray[3];
        LOGGER.log(Level.INFO,"Converted IP is {0}",convertedIP);
        return convertedIP;
    }
    
    /**
     * When grid details cannot be fetched this reports a master grid, the same default that
     * isSlaveGrid implies by returning false.
     */
    public static boolean isMasterGrid() {
        try{
            return (getGridDetails().getType() == GridDetails.MASTER);
        }
        catch(Exception ee) {
            LOGGER.log(Level.INFO, "Exception when checking if this is a Master Grid");
            return true;
        }
    }

    public static boolean isSlaveGrid() {
        try {
            return getGridDetails().getType() == GridDetails.SLAVE;
        }
        catch(Exception ee) {
            LOGGER.log(Level.INFO, "Exception when checking if this is a Slave Grid");
            return false;
        }
    }

    /**
     * Deletes the lock left on the main grid cluster: for MySQL the calculation marker, for
     * Postgres the WAL transfer lock for the given DR cluster IP. Any other DB type throws before
     * anything runs.
     */
    public static void removeLockFilesIfExists(String mainGridCIP, String drGridCIP)throws Exception {
        String clusterType = Cluster.getDBType(mainGridCIP);
        String fileToBeRemoved = "";
        String cmd = "";
        if(clusterType.equals("MYSQL")) {
            fileToBeRemoved = "~/mysql/data/CALCULATION_IN_PROGRESS";
        } else if (clusterType.equals("POSTGRES")) {
            fileToBeRemoved = DR_WAL_TRANSFER_LOCK + "_" + drGridCIP;
        } else {
            throw new Exception("Cluster "+mainGridCIP+" is neither MySQL nor Postgres. Please check.");
        }
        cmd = "rm -f " + fileToBeRemoved;
        SASSshUtil.execute(mainGridCIP,cmd);
        LOGGER.log(Level.INFO,"Successfully removed the lock file " + fileToBeRemoved);
    }

    /**
     * Reports two flags: whether the restoration-failed marker named by fileType existed on the
     * node, and whether its removal exited with status 0. When the file is absent both stay false
     * and nothing is deleted.
     */
    public static Map<String, Boolean> checkAndRemoveDBLockFile(String ipToExecute, String fileType)throws Exception {
        Map<String, Boolean> lockFilePresenceAndRemovalStatus = new HashMap<>();
        boolean isFilePresent = false;
        boolean isFileRemoved = false;
        String fileToBeRemovedWithPath =  getLockFileToBeRemoved(fileType);//fileType : M1,P1,M2,P2
        ipToExecute = NetworkUtil.validateAndNormalize(ipToExecute);
        String cmd = "test -e "+fileToBeRemovedWithPath+" ;echo $?";
        LOGGER.log(Level.INFO,"Going to check if the lock file {0} exists in the node {1}",new Object[]{fileToBeRemovedWithPath,ipToExecute});
        String result = SASSshUtil.execute(ipToExecute, cmd);
        // "test -e" prints exit status 0 only when the file exists, so any other output leaves the
        // file untouched.
        if(result.equals("0")) {
            isFilePresent = true;
            cmd = "rm -f " + fileToBeRemovedWithPath + " ;echo $?";
            LOGGER.log(Level.INFO,"Going to remove the lock file {0} in the node {1}", new Object[]{fileToBeRemovedWithPath,ipToExecute});
            String removeStatus = SASSshUtil.execute(ipToExecute,cmd);
            if(removeStatus.equals("0")) {
                isFileRemoved = true;
            }
        }
        lockFilePresenceAndRemovalStatus.put("isLockFilePresent",isFilePresent);
        lockFilePresenceAndRemovalStatus.put("isLockFileRemoved",isFileRemoved);
        return lockFilePresenceAndRemovalStatus;
    }
    
    /**
     * Maps M1/P1 to the DR restoration marker and M2/P2 to the plain restoration marker under the
     * MySQL or Postgres home; other codes throw.
     */
    private static String getLockFileToBeRemoved(String fileType)throws Exception {
        switch(fileType) {
            case "M1":
                return MYSQL_HOME + "/data/DR_RESTORATION_FAILED_EARLIER";
            case "P1" :
                return PG_HOME + "/data/DR_RESTORATION_FAILED_EARLIER";
            case "M2" :
                return MYSQL_HOME + "/data/RESTORATION_FAILED_EARLIER";
            case "P2":
                return PG_HOME + "/data/RESTORATION_FAILED_EARLIER";
            default:
                throw new Exception("fileType passed is not valid. Please check.");
        }
    }
    
    /**
     * Delegates the deletion to the peer grid's removeLockFile operation for that cluster.
     */
    public static void removeLockFilesInMGInvokedFromDR(String clusterIP)throws Exception{
        String paramStr = "opr=removeLockFile&clusterIP="+clusterIP + appendClusterLabelParam(clusterIP);
        createConAndGetResult(paramStr, null);
        LOGGER.log(Level.INFO,"Lock files in MainGrid DB Cluster {0} removed ",clusterIP);
    }
    
    /**
     * Asks the peer whether the main grid cluster's master is up and audits the returned code. UP
     * restarts GridMon locally; -6 means a new main grid master took over, so the DR master is
     * resynced with it and the replication state row gets the new master IP and NOT_CONFIGURED.
     * Other codes are only logged and audited.
     */
    public static void checkWithMGClusterAndHandleFailure(String clusterIP, String masterIP, Long gvnID, List type)throws Exception{
        String paramStr = "opr=MasterStatusCheck&clusterIP="+clusterIP+"&masterIP="+masterIP+ appendClusterLabelParam(clusterIP);
        Properties resProps = createConAndGetResult(paramStr, null);
        // A missing returnVal becomes the string "null", which makes parseInt throw.
        String resultCode = ""+resProps.get("returnVal");
        int result = Integer.parseInt(resultCode);
        String auditMsg = "Result from Master Grid of checkWithMasterGridCluster for "+clusterIP+" and "+masterIP+" is "+result;
        LOGGER.log(Level.INFO,auditMsg);
        APIFactory.getAuditLocal().audit(auditMsg, clusterIP);
        if(result == UP){
            LOGGER.info("Main Grid's master is up. DR Grid's master is also up. But GridMon quitted. Will try to start the GridMon.");
            try {
                APIFactory.getSiteReplicationRemote().checkAndStartGridMon(gvnID, clusterIP);
            } catch (Exception excep) {
                LOGGER.severe("ClusterMonitoring schedule is not able to handle the GridMon failure. Manual intervention is needed.");
                throw excep;
            }
        }
        else if(result == SiteReplicationUtil.MG_MASTER_DOWN_AND_NEW_SLAVE_HAS_TAKEN_OVER){
            String newMasterIP = ""+resProps.get("newMasterIP");
            LOGGER.info("Main Grid's master was down and slave has taken over as master. New master is "+newMasterIP+". Going to sync the DR's Master with the new Main Grid's master.");
            try{
                APIFactory.getSiteReplicationRemote().handleErrorCondition(clusterIP, newMasterIP, gvnID, result ,type);
                String query = QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.ReplicationState", newMasterIP, NOT_CONFIGURED, gvnID);
                DBUtil.executeUpdate(query);
            } catch (ExecutionException excep) {
                // A failed resync marks GridMon DOWN with MANUAL_INTERVENTION_NEEDED before
                // rethrowing, so the failure stays visible in the status.
                LOGGER.severe("Exception occured while handling Main Grid's master failure. New master is "+newMasterIP+" Manual intervention is needed.");
                APIFactory.getSiteReplicationRemote().updateGridMonStatus(gvnID, DOWN, MANUAL_INTERVENTION_NEEDED , null); 
                throw excep;
            }
        }
    }
    
    private static void dropRODB() throws Exception {
        RelationalAPI.getInstance().getConnection().createStatement().executeUpdate("drop database jbossrodb");
    }
        
    /**
     * Points the thread's database context at the main site schema of the main cluster id and
     * returns the previous context, which the caller must restore with
     * SASThreadLocal.setThreadLocal.
     */
    public static Object setThreadLocaltoJbossdb() throws Exception {
        long dbcid = getMGMainCID();
        return SASThreadLocal.setThreadLocal(Long.valueOf(dbcid), SASInitializer.getProp("mainsiteschemaname"));
    }
    
    /**
     * XML form of the site details. Rows are grouped by comparing each row's public IP with the
     * previous one, so a cluster's rows must come out of the query next to each other or the
     * cluster appears twice. Any error is printed and null is returned instead of thrown.
     */
    @Deprecated
    public static Element getSiteDetails(String controllerDB)throws Exception{
        Connection con = null; 
        ResultSet rs = null;
        Object oldThreadLocal=null;
        // controllerDB is only tested for null: any non-null value switches to the main site
        // schema, and the old context is restored in finally.
        boolean switchThreadLocal = controllerDB!=null;
        try{
            if(switchThreadLocal) {
                oldThreadLocal = setThreadLocaltoJbossdb();
            }
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            docBuilderFactory.setIgnoringComments(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document newDoc = docBuilder.newDocument();
            Element root = newDoc.createElement("SiteDetails"); 
            con = RelationalAPI.getInstance().getConnection();
            rs = con.createStatement().executeQuery(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.GetSiteDetails"));
            String currentClusterIP = "";
            Map clusterLabelIPVsLabel = Cluster.getClusterIPVsLabelFromDB();
            Element currentClusterNode = null;
            while ( rs.next() ) {
                String clusterIP = rs.getString("PUBLIC IP");
                String type = rs.getString("NAME");
                if (!currentClusterIP.equals(clusterIP)) {
                    // new cluster
                    currentClusterIP = clusterIP;
                    Element newCluster = newDoc.createElement("Cluster");
                    newCluster.setAttribute("IP", clusterIP);
                    newCluster.setAttribute("MasterIP", rs.getString("Master IP"));
                    String sip = rs.getString("Slave IP");                    
                    newCluster.setAttribute("SlaveIP", sip);
                    // below block is to handle as row might contain null value, which in-turn throws null pointer exception
                    Object clusterLabelObj = clusterLabelIPVsLabel.get(clusterIP);
                    if ( clusterLabelObj != null ) {
                        newCluster.setAttribute("CLUSTER_LABEL", clusterLabelObj.toString());
                    }
                    root.appendChild(newCluster);
                    currentClusterNode = newCluster;
                }
                Element newType = newDoc.createElement("Service");
                newType.setAttribute("Type", type);
                newType.setAttribute("LOADSTATUS", ""+ rs.getInt("LOADSTATUS"));
                currentClusterNode.appendChild(newType);
            }
            return root;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
        finally{
            if(switchThreadLocal){
                SASThreadLocal.setThreadLocal(oldThreadLocal);
            }
            if(rs!=null){
                rs.close();
            }
            if( con != null){
                con.close();
            }
        }
    }
    
    /**
     * JSON form of the site details, rethrowing errors after logging. Same grouping rule as
     * getSiteDetails: rows (A,MYSQL),(A,APP),(B,MYSQL) become [{A, Service:[MYSQL,APP]}, {B,
     * Service:[MYSQL]}].
     */
    public static JSONArray getSiteDetailsJSON(String controllerDB)throws Exception{
        Connection con = null; 
        ResultSet rs = null;
        Object oldThreadLocal=null;
        boolean switchThreadLocal = controllerDB!=null;
        try{
            JSONArray siteDetailsJson = null;
            JSONObject clusterDetailsJson = null;
            JSONArray serviceJsonArray = null;
            JSONObject serviceJson = null;
            if(switchThreadLocal) {
                oldThreadLocal = setThreadLocaltoJbossdb();
            }
            siteDetailsJson = new JSONArray();
            con = RelationalAPI.getInstance().getConnection();
            rs = con.createStatement().executeQuery(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.GetSiteDetails"));
            String currentClusterIP = "";
            Map clusterIpVsLabel = Cluster.getClusterIPVsLabelFromDB();
            while ( rs.next() ) {
                String clusterIP = rs.getString("PUBLIC IP");
                String type = rs.getString("NAME");
                boolean isNeedToInsert = true;
                // A changed IP starts a new cluster object with an empty service array; a repeated
                // IP reuses the current object's array.
                if (!currentClusterIP.equals(clusterIP)) {
                    // new cluster
                    clusterDetailsJson = new JSONObject();
                    currentClusterIP = clusterIP;
                    clusterDetailsJson.put(CLUSTER_IP, clusterIP);
                    clusterDetailsJson.put(MASTER_IP, rs.getString("Master IP"));
                    clusterDetailsJson.put(SLAVE_IP, rs.getString("Slave IP"));                    
                    // below block is to handle as row might contain null value, which in-turn throws null pointer exception
                    Object clusterLabelObj = clusterIpVsLabel.get(clusterIP);
                    if ( clusterLabelObj != null ) {
                        clusterDetailsJson.put("CLUSTER_LABEL", clusterLabelObj.toString());
                    }   
                    serviceJsonArray = new JSONArray();
                }else{
                    serviceJsonArray = clusterDetailsJson.getJSONArray(SERVICE);
                    // The cluster object was already added to the result when it was created, so
                    // only its service array grows.
                    isNeedToInsert = false;
                }
                serviceJson = new JSONObject();
                serviceJson.put(TYPE, type);
                // LOADSTATUS is stored as a string, which getClusterDetailsFromJSON adds unchanged
                // to the status list.
                serviceJson.put(LOADSTATUS, ""+ rs.getInt(LOADSTATUS));
                serviceJsonArray.put(serviceJson);
                clusterDetailsJson.put(SERVICE, serviceJsonArray);
                if (isNeedToInsert) {
                    siteDetailsJson.put(clusterDetailsJson);
                }
            }
            return siteDetailsJson;
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occures while creating cluster Details json Error : {0}", e.getMessage());
            throw e;
        }
        finally{
            if(switchThreadLocal){
                SASThreadLocal.setThreadLocal(oldThreadLocal);
            }
            if(rs!=null){
                rs.close();
            }
            if( con != null){
                con.close();
            }
        }
    }
    
    /**
     * Each call goes through the remote grid API; nothing here caches the result.
     */
    private static GridDetails getGridDetails() throws Exception{
        return APIFactory.getGridRemote().getGridDetails();
    }
    
    private static String transposeIPFromMainIP(String mcip, int gridState){
        String transposeIP = "";
        String[] maincipArray = mcip.split("\\.");
        for (int i =0 ; i < maincipArray.length; i++) {
            if (i != gridState) {
                transposeIP = transposeIP +  "0" + ".";
            }
            else {
                transposeIP = transposeIP +  maincipArray[gridState] + ".";
            }
        }
        if (transposeIP.endsWith(".")) {
            transposeIP = transposeIP.substring(0,transposeIP.length()-1);
        }
        return transposeIP;        
    }
        
    /**
     * A slave grid configured with mode "1" publishes GridDetails.SLAVE instead; the chosen mode
     * is stored as an application property and published on the "sasgridmode" topic.
     */
    public static void updateGridModeOnStartup(boolean isMasterGrid)throws Exception{
        String mode = com.adventnet.sas.provisioning.Configuration.get("grid-mysql-mode");
        if ( ! isMasterGrid && mode.equals("1")) {
            mode = GridDetails.SLAVE + "";
        }
        AppResources.setProperty("com.zoho.sas.grid.mysql.mode", mode);
        Messenger.publish("sasgridmode", mode);
    }

    /**
     * Persists one DRClusterProvision row holding the DR cluster id and label with the main grid
     * master IP, type and type status.
     */
    public static void insertDRClusterProvision(Long cid, String clusterLabel, String mg_masterIP, String type, String status) throws Exception {
        Row row = new Row("DRClusterProvision");
        Persistence persistence = SASPersistenceUtil.getPersistence();
        DataObject dataobj = persistence.constructDataObject();
        try {
            row.set("CLUSTERID", cid);
            row.set("MG_MASTERIP", mg_masterIP);
            row.set("MG_TYPE", type);
            row.set("MG_TYPESTATUS", status);
            row.set("CLUSTER_LABEL", clusterLabel);
            dataobj.addRow(row);
            persistence.update(dataobj);
            LOGGER.log(Level.INFO,"Details regarding DR Cluster Provision for the cluster ID are inserted in the table");
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while adding entries related to DR Cluster Provision "+ e.getMessage());
            // Rethrows as a plain Exception with only the message, so the original exception type
            // and stack are not passed on.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Resolves the cluster's account id for the configured server user and treats any non-zero
     * count from IsClusterInProvision as a provisioning in progress.
     */
    public static boolean isProvisionInProgress( String clusterIP) throws Exception {
        boolean returnval = false;        
        Long clusterID = GridNode.getAccountID(clusterIP, com.adventnet.sas.provisioning.Configuration.get("server-username"));
        int isClusterInProv = Integer.parseInt(DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.IsClusterInProvision", clusterID), 1));
        LOGGER.log(Level.INFO,"Cluster Provision status for " + clusterIP + " value is "+isClusterInProv);
        if( isClusterInProv != 0 ) {
            returnval = true;
        }
        return returnval;
    }
    
    /**
     * Returns label to cluster IP for provisionings still in progress, as used by
     * getGridmonStatusDetails.
     */
    public static Map getLabelVsProvisionInProgressClusterIP() throws Exception{
        Map inProgLblVsClusterIP = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getProvisionInProgressBasedOnClusterLabel"));
        LOGGER.log(Level.INFO,"Cluster Provision in progress Label Vs IP {0}",inProgLblVsClusterIP);
        return inProgLblVsClusterIP;
    }

    /**
     * Collects the four vault settings and fails with one exception that lists every key whose
     * value is null or empty.
     */
    public static Map<String, String> getVaultInfo() throws Exception{
        StringJoiner emptyVal = new StringJoiner(" ");
        Map<String, String> vaultDetails = new HashMap<>();
        vaultDetails.put(GC_VAULT_PATH_KEY, com.adventnet.sas.provisioning.Configuration.getVaultProperty(GC_VAULT_PATH_KEY));
        vaultDetails.put(GC_VAULT_IP_KEY, com.adventnet.sas.provisioning.Configuration.getVaultProperty(GC_VAULT_IP_KEY));
        vaultDetails.put(GC_VAULT_USERNAME_KEY, com.adventnet.sas.provisioning.Configuration.getVaultProperty(GC_VAULT_USERNAME_KEY));
        vaultDetails.put(GC_VAULT_PASSWORD_KEY, com.adventnet.sas.provisioning.Configuration.getVaultProperty(GC_VAULT_PASSWORD_KEY));

        for (Map.Entry<String,String> prop:vaultDetails.entrySet()){
            if(GridUtil.isNullOrEmpty(prop.getValue())){
                emptyVal.add(prop.getKey());
            }
        }
        // The joiner stays empty only when no key was added, so any missing key reaches the
        // exception.
        if(emptyVal.length() != 0){
            LOGGER.log(Level.INFO,"If you want to test without vault machine. Please update the key {0} to false in GridConfiguration table.", GC_DR_VAULT_ENABLED_KEY);
            throw new Exception("Following keys have empty value, please configure the proper value via ZAC. "+emptyVal.toString());
        }
        return vaultDetails;
    }

    /**
     * Builds the vault part of a peer request. With the vault enabled, the given transporter
     * script must exist on the vault host (exit status 0 over SSH) before
     * "drVaultEnabled=true&drVaultIP=...&drVaultUser=..." is returned; otherwise just
     * "drVaultEnabled=false".
     */
    public static String getReqParamString(String dumpTransporterFile) throws Exception{
        String reqString = "";
        String vaultEnabled = com.adventnet.sas.provisioning.Configuration.getVaultProperty(GC_DR_VAULT_ENABLED_KEY);
        if( Boolean.parseBoolean(vaultEnabled) ){
            LOGGER.info("DR Vault enabled ");
            Map<String,String> vaultDetails = getVaultInfo();
            String vaultIP = vaultDetails.get(GC_VAULT_IP_KEY);
            String vaultUser = vaultDetails.get(GC_VAULT_USERNAME_KEY);

            SshConfig sshconfig = new SshConfig(vaultIP, vaultUser, vaultDetails.get(GC_VAULT_PASSWORD_KEY), "test -e "+dumpTransporterFile+" > /dev/null 2>&1; echo $?");
            int dumpTransporterExistence = Integer.parseInt(removeControlCharacters(SshExecutor.executeCommand(sshconfig)));
            // The log statement runs the SSH check a second time to print its output.
            LOGGER.info("dump transfer file existence result "+SshExecutor.executeCommand(sshconfig));
            if(dumpTransporterExistence != 0){
                throw new Exception("Problem while checking "+dumpTransporterFile+" file in "+vaultDetails.get(GC_VAULT_IP_KEY)+", please validate the vault details via ZAC.");
            }
            reqString = REQ_DR_VAULT_ENABLED+"=true&"+REQ_DR_VAULT_IP+"="+vaultIP+"&"+REQ_DR_VAULT_USER+"="+vaultUser;
        } else{
            LOGGER.info("DR Vaule is disabled");
            reqString = REQ_DR_VAULT_ENABLED+"=false";
        }
        return reqString;
    }

    /**
     * Defaults the peer operation to push_dump.
     */
    public static String initiatePullDumpFromMainSite(String clusterIP, String clusterLabel, String dloadIP, String serviceName)throws Exception{
        return initiatePullDumpFromMainSite(clusterIP, clusterLabel, dloadIP, serviceName,"push_dump");
    }

    /**
     * Asks the main grid to create and push a dump for the cluster to dloadIP, using the
     * grid-configured read timeout; the audited result message is returned.
     */
    public static String initiatePullDumpFromMainSite(String clusterIP, String clusterLabel, String dloadIP, String serviceName, String opr)throws Exception{
        String additionalReqParam  = getReqParamString(DR_DUMP_TRANSPORTER);
        int httpReadTimoutForDumpGen = getHttpReadTimeoutInMilliSec();

        if(clusterLabel != null){
            LOGGER.log(Level.INFO,"Cluster label to provision for the Cluster IP ({0}) is {1}", new Object[]{clusterIP,clusterLabel});
        }

        LOGGER.log(Level.INFO, "ReadTimeOut value for SiteReplicationUtil.initiatePullDumpFromMainSite method is {0} millisec",httpReadTimoutForDumpGen);
        try{
            String paramStr = "opr="+opr+"&clusterIP="+clusterIP+"&downloadServerIP="+dloadIP+"&serName="+serviceName+"&"+additionalReqParam+checkAndAppendClusterLabelParam(clusterLabel);
            // A read timeout is expected here because dump creation can outlast it; that case is
            // handled below as a successfully started request.
            Properties resProps = createConAndGetResult(paramStr, httpReadTimoutForDumpGen); // Need to set a big value for this param ie timeout value of read timed out exception.
            String result = ""+resProps.get("message");
            String clusip = ""+resProps.get("clusterIP");
            String destIP = ""+resProps.get("destIP");
            String auditMsg = "Result from Master Grid when initiating pulling dump for "+clusip+" is "+result+". Dump will be pushed to "+destIP;
            LOGGER.log(Level.INFO,auditMsg);
            APIFactory.getAuditLocal().audit(auditMsg, clusterIP,"DR Dump creation");
            return auditMsg;
        }
        catch(SocketTimeoutException e){
            String auditMsg = "Dump creation initiated for Cluster "+clusterIP+" in Main Grid . MySQL Dump will be available in "+ dloadIP +". This will take some time.";
            LOGGER.log(Level.INFO,auditMsg);
            APIFactory.getAuditLocal().audit(auditMsg, clusterIP,"DR Dump creation");
            return auditMsg;
        }
    }

    /**
     * Runs on the main grid: writes a result-info file on the main cluster's slave node, then runs
     * the provisioning command there to dump MySQL or Postgres data to the backup vault, with a
     * timeout scaled to the data directory size. Returns the slave node IP that did the work.
     */
    public static String initiatePushDumpToVault(String drSerName, String forDRClusterIP, String destDRIP, String drVaultIP, String drVaultUser, String clusterLabel)throws Exception{
        String prov_cmd = com.adventnet.sas.provisioning.Configuration.get("PROV-CMD");
        String userName = com.adventnet.sas.provisioning.Configuration.get("server-username");
        String passwd = com.adventnet.sas.provisioning.Configuration.nodePassword();
        String mysqlRootPass = com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password");
        String result_file = "/home/sas/backup/" + forDRClusterIP;

        String vaultIP = com.adventnet.sas.provisioning.Configuration.getVaultProperty("sas.vault.server.ip");
        String vaultUserName = com.adventnet.sas.provisioning.Configuration.getVaultProperty("sas.vault.server.username");
        String vaultPassword = com.adventnet.sas.provisioning.Configuration.getVaultProperty("sas.vault.server.password");
        String vaultPath = com.adventnet.sas.provisioning.Configuration.getVaultProperty("sas.vault.server.dir");
        String mgSerName = com.adventnet.sas.provisioning.Configuration.get("service_name");

        // All four vault settings must be non-empty, otherwise the request fails before any node
        // is touched.
        boolean vaultConfigured = !vaultIP.isEmpty() && !vaultUserName.isEmpty() && !vaultPassword.isEmpty() && !vaultPath.isEmpty();

        if( ! vaultConfigured ){
            throw new Exception("Backup Vault not configured for "+mgSerName+" grid.");
        }

        // Called only for its check: it throws if the main vault transporter script is missing;
        // the returned string is discarded.
        getReqParamString(MAIN_DUMP_TRANSPORTER);
        String mgClusterIP = "";

        // The literal string "null" is treated like a missing label, so the cluster is found by
        // transposing the DR cluster IP instead.
        if(clusterLabel != null && !clusterLabel.isEmpty() && !clusterLabel.equals("null")){
            Object mgClusterIPObj = Cluster.getClusterIPForLabel(clusterLabel);
            if(mgClusterIPObj == null){
                throw new Exception("Cluster with label "+clusterLabel+" is not provisioned");
            }
            else{
                mgClusterIP = mgClusterIPObj.toString();
            }
        }
        else{
            mgClusterIP = transposeIP(forDRClusterIP);
        }

        ClusterMonitor clustermon = new ClusterMonitor(Cluster.getGVNID(mgClusterIP));
        String mainGridSlaveIP = clustermon.getSlaveIP();
        // The info file on the slave node records the DR service, DR cluster IP, destination IP
        // and this grid's service name as key=value lines under /home/sas/backup/<DR cluster IP>.
        String gen_result_file_cmd = "echo \"servicename="+drSerName+"\n" +
                "clusterIP="+forDRClusterIP+"\n" +
                "destIP="+destDRIP+"\n" +
                "mg_servicename="+mgSerName+"\" > "+result_file;
        String output = SASSshUtil.execute(mainGridSlaveIP, gen_result_file_cmd, 300000);
        LOGGER.info("Output of creating dump info file is " + output);
        List<String> clusterType = clustermon.getType(); 
        String dumpOper = "";
        String dbType = "";
        if(clusterType.contains("MYSQL")) {
            dumpOper = "pushDumpForDR";
            dbType = "mysql";
        } else if (clusterType.contains("POSTGRES")) {
            dumpOper = "pushPGDumpForDR";
            dbType = "postgres";
        } else {
            throw new Exception("Cluster "+mgClusterIP+" is neither MySQL nor Postgres. Please check.");
        }
        String destPath = vaultPath + "/drdump";
        // The PROV-IP placeholder in PROV-CMD becomes the server user, quoted node password and
        // download server IP; the dump operation then gets the vault user, quoted vault and MySQL
        // root passwords, vault IP, destination path and info file.
        String initiate_cmd = prov_cmd.replace("PROV-IP", userName + " " + GridUtil.encloseInSingleQuotes(passwd) + " " + com.adventnet.sas.provisioning.Configuration.getDownloadServerIP())+" "+dumpOper+ " " +vaultUserName +" "+GridUtil.encloseInSingleQuotes(vaultPassword)+" "+GridUtil.encloseInSingleQuotes(mysqlRootPass)+ " "+ vaultIP + " " + destPath + " " + result_file;
        // The DR vault IP and user reach the remote script as exported environment variables ahead
        // of the command.
        initiate_cmd = "export dr_vault_ip="+drVaultIP+"; export dr_vault_user="+drVaultUser+"; "+initiate_cmd;
        String fileName = "/home/"+userName+"/"+dbType + "/data/";
        // du -m reports the data directory size in megabytes followed by the path, which is
        // stripped off below to leave the number.
        String dataFileSizeCmd = "du -hsm "+fileName;
        int defaultTimeout = TRANSFER_DUMP_MAX_TIME_OUT_MILLI_SEC;
        try{
            String fileSize = SASSshUtil.execute(mainGridSlaveIP, userName, passwd, dataFileSizeCmd, 300000);
            fileSize = fileSize.replace(fileName, "").trim();
            LOGGER.log(Level.INFO, "{1} files size is {0}", new Object[]{fileSize, fileName});
            if(fileSize != null && !fileSize.isEmpty()){
                int fileSizeAsInt = Integer.parseInt(fileSize);
                // Seconds, e.g. 4000 MB at the default 4 MB/s gives 4000/4 + 1 + 300 = 1301 s,
                // i.e. 1,301,000 ms; failures to read the size keep the one-day maximum.
                int fileSizeToTimeout = getTransferTimeoutUsingFilesSize(fileSizeAsInt, 300, (TRANSFER_DUMP_MAX_TIME_OUT_MILLI_SEC/1000));
                defaultTimeout = fileSizeToTimeout * 1000;
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Problem while finding size of the "+fileName+" folder", e);
            defaultTimeout = TRANSFER_DUMP_MAX_TIME_OUT_MILLI_SEC;
        }
        LOGGER.log(Level.INFO, "Default timeout to push dump is {0}", defaultTimeout);
        APIFactory.getAuditLocal().audit("Initiating DR Dump creation for the Cluster "+mgClusterIP, mgClusterIP,"DR Dump Creation");
        try{
            // An explicit dr.pushdump.timeout.millisec setting overrides the size-based timeout.
            int dumpGenTimeout = Configuration.getInteger("dr.pushdump.timeout.millisec", defaultTimeout);
            output = SASSshUtil.execute(mainGridSlaveIP, userName, passwd, initiate_cmd,dumpGenTimeout);  
            APIFactory.getAuditLocal().audit("DR Dump creation completed for "+mgClusterIP, mgClusterIP,"DR Dump creation");
        }
        catch(Exception e){
            String errorMessage = "Problem while initiating DR Dump creation for the Cluster "+mgClusterIP+". ";
            // Exception text is passed through fadeCredentials before logging and auditing because
            // the command line carries passwords.
            LOGGER.severe(errorMessage+" Error Message : " + (e.getMessage() == null ? null : com.adventnet.sas.provisioning.Configuration.fadeCredentials(e.getMessage())));
            errorMessage = e.getMessage() == null ? errorMessage : errorMessage + " Error : " + com.adventnet.sas.provisioning.Configuration.fadeCredentials(e.getMessage());
            APIFactory.getAuditLocal().audit(errorMessage, mgClusterIP,"DR Dump creation");
            throw e;
        }
        LOGGER.info("Output of initiating dump creation is " + output);
        return mainGridSlaveIP;
    }
    
    /**
     * Seconds = fileSize / rate + 1 + bufferTimeout, using integer division and a rate from
     * configuration that falls back to 4 MB/s when zero or negative. A result of zero or less, or
     * above defaultTimeout, is replaced by defaultTimeout.
     */
    private static int getTransferTimeoutUsingFilesSize(int fileSize, int bufferTimeout, int defaultTimeout){
        int transferRate = Configuration.getInteger("dr.pushdump.transferrate.mbpersec", 4);
        transferRate = (transferRate <= 0) ? 4 : transferRate;
        LOGGER.log(Level.INFO, "Transfer rate is {0}", transferRate);
        int fileSizeToTimeout = fileSize/transferRate + 1 + bufferTimeout;
        if(fileSizeToTimeout <= 0 || fileSizeToTimeout > defaultTimeout) {
            fileSizeToTimeout = defaultTimeout;
        }
        return fileSizeToTimeout;
    }
    /**
     * Copies WAL files newer than lastWal from a Postgres node to the destination: it takes a
     * per-DR-cluster lock file on the source, creates a one-off SSH key on the source and
     * authorises it on the destination, sizes a timeout from the file count, runs the provisioning
     * transferWal command and removes the lock. Any failure is audited against the source IP and
     * rethrown.
     */
    public static void transferWalFile(String sourceip, String destip, String drCip,  String destpass, String lastWal) throws Exception{ 
        try {
            NetworkUtil.validate(destip);
            NetworkUtil.validate(drCip);
            String username = com.adventnet.sas.provisioning.Configuration.get("server-username");
            String sourcepass = com.adventnet.sas.provisioning.Configuration.nodePassword();
            String drWalTransferLock = DR_WAL_TRANSFER_LOCK + "_" + drCip;
            SshConfig sshSourceConfig = new SshConfig(sourceip, username,sourcepass, "test -e "+drWalTransferLock+"; echo -n $?");
            String lockCheckOp = SshExecutor.executeCommand(sshSourceConfig);
            // The command prints the exit status of test, so 0 means the lock already exists and
            // another transfer for this DR cluster is assumed to be running.
            int lockCheckOP = Integer.parseInt(lockCheckOp.trim());
            if (lockCheckOP == 0) {
                throw new IllegalStateException("Lock File " + drWalTransferLock + " is present in " + sourceip + ", Check whether wal transfer process is already in progress");
            }
            else {
                // The lock is created before the transfer; if any later step throws, it stays in
                // place and later transfers for the same DR cluster are refused until it is
                // deleted, for example by removeLockFilesIfExists.
                sshSourceConfig.setCmd("touch "+drWalTransferLock);
                SshExecutor.executeCommand(sshSourceConfig);
                LOGGER.info("Touched lock file " + drWalTransferLock + " in " + sourceip);
            }
            APIFactory.getAuditLocal().audit("Initiating DR Wal file transfer from " + sourceip + " to "+destip,sourceip,"DR Wal file transfer.");    
            String keyFile = ".del/wal_"+destip;
            // Removes older key files for this destination, then generates a passphrase-less key
            // pair under .del with a 5 s limit so a prompt cannot hang the session.
            String sshKeyGenCommand = "rm -f "+keyFile+"* >/dev/null 2>&1;mkdir -p .del > /dev/null 2>&1;/usr/bin/timeout 5 ssh-keygen  -N \"\" -f "+keyFile+" > /dev/null 2>&1 ; echo -n $?";
            sshSourceConfig.setCmd(sshKeyGenCommand);
            int transferTimeout = 3600; // Time out in sec. 
            int defaultTransferTimeout = transferTimeout;
            try {
                SshExecutor.executeCommand(sshSourceConfig);
                LOGGER.info("Successfully created the ssh key file for wal file transfer.");
                sshSourceConfig.setCmd("cat " + keyFile+".pub");
                String publicKey = SshExecutor.executeCommand(sshSourceConfig);
                // Appends the source's public key to the destination's authorized_keys using the
                // destination password, so the transfer command can log in with the key.
                SshConfig destSshConfig = new SshConfig(destip, username, destpass, "mkdir -p ~/.ssh ; echo \""+publicKey+"\" >> ~/.ssh/authorized_keys ");
                SshExecutor.executeCommand(destSshConfig);
            } catch(Exception e) {
                throw new Exception("Problem while creating the ssh key file " + keyFile + " in " + sourceip + ". Please check.");
            }
            try{
                // Counts archive files accessed after lastWal, i.e. the files still to send.
                sshSourceConfig.setCmd("find /home/"+username+"/postgres/archive -anewer " + GridUtil.encloseInSingleQuotes("/home/"+username+"/postgres/archive/" + lastWal) + " | wc -l");
                String filesCnt = SshExecutor.executeCommand(sshSourceConfig).trim();
                LOGGER.log(Level.INFO, "Number of wal files to transfer is {0}", filesCnt);
                if(filesCnt != null && !filesCnt.isEmpty()){
                    // Each WAL segment is counted as 16 MB, plus one extra, e.g. 99 files give
                    // 1600 MB and 1600/4 + 1 + 300 = 701 s at the default rate; the result is
                    // capped at 3600 s.
                    int fileSize = (Integer.parseInt(filesCnt) + 1) * 16; //MB
                    defaultTransferTimeout = getTransferTimeoutUsingFilesSize(fileSize, 300, transferTimeout);
                    LOGGER.log(Level.INFO, "default time out is {0}", defaultTransferTimeout);
                }
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Unable to get the count of the files to be transferred.", e);
                defaultTransferTimeout = transferTimeout;
            }
            String ft_cipher = Configuration.getString("sas.file.transfer.cipher","");
            // A configured cipher that fails CIPHER_REGEX is replaced by an empty value so the
            // default cipher is used; the regex keeps quotes out of the single-quoted export
            // below.
            if(!ft_cipher.isEmpty() && !Pattern.compile(CIPHER_REGEX).matcher(ft_cipher).matches()){
                LOGGER.log(Level.SEVERE,"WAL Transfer Cipher doesn't match the required regex pattern , So set up the default cipher");
                ft_cipher = "";
            }
            String walTransferCmd = "export ft_cipher='"+ft_cipher+"';"+com.adventnet.sas.provisioning.Configuration.get("PROV-CMD") + " transferWal " + destip +" " + GridUtil.encloseInSingleQuotes(lastWal)+" "+drCip;
            sshSourceConfig.setCmd(walTransferCmd);
            // dr.waltranfer.timeout.sec in seconds overrides the computed value.
            int walTransferTimeout = Configuration.getInteger("dr.waltranfer.timeout.sec", defaultTransferTimeout); // In Sec.
            sshSourceConfig.setTimeout(walTransferTimeout);
            try {
                SshExecutor.executeCommand(sshSourceConfig);
            }
            catch(Exception e){
                String auditMessage = "Problem while transferring wal files from " + sourceip + " to "+destip + ". Please check the /var/log/sas.log of " + sourceip;
                APIFactory.getAuditLocal().audit(auditMessage, sourceip, "DR Wal file transfer.");
                throw new Exception(auditMessage);
            }
            LOGGER.info("Transferred required wal files from " + sourceip + " to "+destip);
            sshSourceConfig.setCmd("rm -f "+drWalTransferLock);
            SshExecutor.executeCommand(sshSourceConfig);
            LOGGER.info("Removed lock file " + drWalTransferLock + " in " + sourceip);

        } catch (Exception e) {
            APIFactory.getAuditLocal().audit("Problem while copying wal files to "+destip+" Error : "+e.getMessage(),sourceip);
            throw e;
        }

    }  
    @Deprecated
    public static List<String> getListofArchivedWalFiles(String startingWal, String ip)throws Exception{
        List<String> archivedwals = new ArrayList<String>();
        String getWalFileCmd = com.adventnet.sas.provisioning.Configuration.get("PROV-CMD");
        getWalFileCmd = getWalFileCmd + " getArchievedWalFiles " + startingWal;
        SshConfig sshconfig = new SshConfig(ip, com.adventnet.sas.provisioning.Configuration.get("server-username"), com.adventnet.sas.provisioning.Configuration.nodePassword(), getWalFileCmd);
        String ssh_op = SshExecutor.executeScriptFile(sshconfig);
        archivedwals = Arrays.asList(ssh_op.split(","));        
        return archivedwals;
    }
    
    /**
     * grepCmd carries the placeholder "dumpkey", replaced by the key to look up; the result has
     * control characters stripped.
     */
    private static String getValueFromDRFile(String grepCmd, SshConfig sshConfig,String key)throws Exception{
        sshConfig.setCmd(grepCmd.replace("dumpkey", key));
        return removeControlCharacters(SshExecutor.executeCommand(sshConfig));       
    }
    
    /**
     * Locates the dump described by a .dr file and returns its host, path, user and password after
     * checking that the dump exists. If the file names a dump host, the dump lives there with
     * vault credentials and its path comes from the mgdump_mysql_file key; otherwise it sits
     * beside the .dr file on the same host with the same credentials.
     */
    public static Properties getDRDumpFileProp( String drFileIP, String drFileUser, String drFilePass,String drFilePath) throws Exception{
        SshConfig sshConfig = new SshConfig(drFileIP, drFileUser, drFilePass, "test -f " + drFilePath + "; echo -n $?");                
        int drFileExistence = Integer.parseInt(removeControlCharacters(SshExecutor.executeCommand(sshConfig)));
        if (drFileExistence != 0) {
            throw new FileNotFoundException("Not able to find the .dr file " + drFilePath + " in " + drFileIP); //No I18N
        }        
        Properties drDumpProp = new Properties();
        // tac reverses the file so grep -m1 picks the last line starting with the key; cut keeps
        // the text between the first and second "=" and xargs trims it.
        String grepCmd = "tac "+ drFilePath+" | grep -m1 \"^[ ]*dumpkey\" | cut -d\"=\" -f2 | xargs";
        String dumpIP = getValueFromDRFile(grepCmd,sshConfig,MG_DUMP_HOST);
        String dumpUser ,dumpPass,dumpPath;
        if(dumpIP != null && !"".equals(dumpIP)){
            LOGGER.info("Key "+MG_DUMP_HOST+" is present in the "+drFilePath+", will set the DR Dump Property based on the entries in DR file.");
            dumpUser = com.adventnet.sas.provisioning.Configuration.getVaultProperty(GC_VAULT_USERNAME_KEY);
            dumpPass = com.adventnet.sas.provisioning.Configuration.getVaultProperty(GC_VAULT_PASSWORD_KEY);
            dumpPath = getValueFromDRFile(grepCmd,sshConfig,MG_DUMP);
            LOGGER.info("Dump file info from dr file are Dump User "+dumpUser+", dump path "+dumpPath);
        }else{
            LOGGER.info("Key "+MG_DUMP_HOST+" is not present in the drFile, Will set the Dump file info based DR file info.");
            dumpUser = drFileUser;
            dumpIP = drFileIP;
            dumpPass = drFilePass;
            File file = new File(drFilePath);
            String fileDir = file.getParent();

            sshConfig.setCmd(grepCmd.replace("dumpkey", DUMP_TAR));
            String dumpTar = removeControlCharacters(SshExecutor.executeCommand(sshConfig));
            if( "".equals(dumpTar) ){
                throw new Exception("Not able to get the value for the key "+DUMP_TAR+" from "+drFilePath);
            }
            // e.g. drFilePath "/x/y/a.dr" with dumptar "db.tar.gz" gives "/x/y/db.tar.gz".
            dumpPath = fileDir+"/"+dumpTar;
            LOGGER.info("dump path is "+dumpPath);
        }
        SshConfig sshConfigDump = new SshConfig(dumpIP, dumpUser, dumpPass, "test -f " + dumpPath + " ; echo -n $?");
        int dumpFileExistSt = Integer.parseInt(removeControlCharacters(SshExecutor.executeCommand(sshConfigDump)));
        if (dumpFileExistSt != 0) {
            throw new FileNotFoundException("Not able to find " + dumpPath+" in "+dumpIP);
        }
        drDumpProp.setProperty(MG_DUMP_HOST, dumpIP);
        drDumpProp.setProperty(MG_DUMP, dumpPath);
        drDumpProp.setProperty(DUMP_PASS,dumpPass);
        drDumpProp.setProperty(DUMP_USER, dumpUser);
        return drDumpProp;
    }
    /**
     * Removes every character matched by \p{Cntrl} (ASCII 0–31 and 127, which includes line
     * breaks) before trimming, so numeric SSH output can be parsed; null input throws.
     */
    public static String removeControlCharacters(String input)throws Exception{
        return input.replaceAll("\\p{Cntrl}","").trim();
    }
    
    /**
     * Uses the static default timeout, not the grid-configured one, and returns the peer's
     * db_version or null.
     */
    public static String getDBVersionInMasterGrid(String clusterLabel)throws Exception{
        String paramStr = "opr=dbversion"+checkAndAppendClusterLabelParam(clusterLabel);
        Properties resProps = createConAndGetResult(paramStr,readtimeoutmillisec);
        return resProps.getProperty(DB_VERSION);
    }
    /**
     * Defaults the host and credentials to the download server and the configured server user.
     */
    public static Properties getDRDumpFileProp(String drFile) throws Exception {
        return getDRDumpFileProp(com.adventnet.sas.provisioning.Configuration.getDownloadServerIP(),com.adventnet.sas.provisioning.Configuration.get("server-username"), com.adventnet.sas.provisioning.Configuration.nodePassword(), drFile);
    }
    /**
     * Deletes a temporary .dr file as whoever owns it: the owner is read from the third field of
     * ls -l. A sas-owned file is removed as sas; a patcher-owned file is removed as patcher using
     * the password found on a "patcher=" line in that same file. Any other owner, or no file,
     * leaves it untouched.
     */
    public static void removeTmpDRFile(String tmpDrFile,String ip)throws Exception{
        String fileUserCmd = "ls -l " + tmpDrFile + " 2>/dev/null | cut -d\" \" -f3 | xargs";
        String fileUser = SASSshUtil.execute(ip, fileUserCmd);
        fileUser = removeControlCharacters(fileUser);
        if("sas".equals(fileUser)){
            LOGGER.info("File "+ tmpDrFile+ " was created by sas user. Will remove the file using sas user.");
            SASSshUtil.execute(ip, "rm -f " + tmpDrFile);
        }
        else if("patcher".equals(fileUser)){
            LOGGER.info("File "+ tmpDrFile+" was created by patcher, will remove it using patcher user.");
            String patcherPassCmd = "grep \"^[ ]*patcher[ ]*=\" "+ tmpDrFile+" | cut -d\"=\" -f2 | xargs";
            String patcherPass = SASSshUtil.execute(ip, patcherPassCmd);
            // The assignment inside the condition keeps the cleaned password for the removal call.
            if(patcherPass != null && !"".equals(patcherPass=removeControlCharacters(patcherPass))){
                LOGGER.info("Will remove the file "+tmpDrFile+" as patcher.");
                SASSshUtil.execute(ip, "patcher", patcherPass, "rm -f "+tmpDrFile);
            }
        }
    }
    public static void removeTmpDRFile(String tmpDrFile)throws Exception{
        removeTmpDRFile(tmpDrFile,com.adventnet.sas.provisioning.Configuration.getDownloadServerIP());
    }
    /**
     * Renames the file with a millisecond timestamp suffix on the download server, so repeated
     * renames do not collide.
     */
    public static void renameBackupDrFile(String backupDrFile) throws Exception {
        String destFileName = backupDrFile+"_"+System.currentTimeMillis();
        SASSshUtil.execute(com.adventnet.sas.provisioning.Configuration.getDownloadServerIP(), "mv "+backupDrFile+" " + destFileName);
    }
    
    /**
     * Runs the MySQL or Postgres version pipeline over SSH on address; the type match ignores case
     * and any other type throws.
     */
    public static String getDBVersion(String address, String type)throws Exception{
        String dbVersion = "";
        String cmd = "";
        LOGGER.info("Getting the " +type+ " version for "+address);
        if(type.equalsIgnoreCase("MYSQL")) {
            cmd = MYSQL_DB_VERSION_COMMAND;
        } else if (type.equalsIgnoreCase("POSTGRES")) {
            cmd = POSTGRES_DB_VERSION_COMMAND;
        } else {
            throw new Exception("Unknown DB Type");
        }
        SshConfig sshConfig = new SshConfig(address, com.adventnet.sas.provisioning.Configuration.get("server-username"), com.adventnet.sas.provisioning.Configuration.nodePassword(), cmd);
        dbVersion = removeControlCharacters(SshExecutor.executeCommand(sshConfig));
        LOGGER.info("DB version for "+address+" is " + dbVersion);
        return dbVersion;
    }

    /**
     * Asks the peer whether dump generation is running for the cluster; any failure is logged and
     * reported as false.
     */
    public static boolean checkDumpGenerationIsInProgressInPeer(String clusterIP, String clusterLabel) throws Exception {
        boolean dumpGenInProgress = false;
        String opr = "dump_gen_status";
        try {
            int httpReadTimoutForDumpGen = getHttpReadTimeoutInMilliSec();
            LOGGER.log(Level.INFO,"ReadTimeOut value for SiteReplicationUtil.initiatePullDumpFromMainSite method is "+httpReadTimoutForDumpGen+" millisec");
            String paramStr = "opr="+opr+"&clusterIP="+clusterIP+checkAndAppendClusterLabelParam(clusterLabel);
            Properties resProps = createConAndGetResult(paramStr,httpReadTimoutForDumpGen);
            dumpGenInProgress = Boolean.parseBoolean(((String)resProps.get("dump_gen_status")));
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Unable to get the Dump generation status for the Cluster "+clusterIP+" from Main Grid.");
        }
        return dumpGenInProgress;
    }

    /**
     * Looks on the main grid cluster's slave node for a running dump process whose command line
     * contains both the dump operation name and the DR cluster IP.
     */
    public static boolean isDumpGenerationIsInProgress(String mainGridClusterIP, String drGridClusterIP) throws Exception {
        ClusterMonitor clustermon = new ClusterMonitor(Cluster.getGVNID(mainGridClusterIP));
        String mainGridSlaveIP = clustermon.getSlaveIP();
        LOGGER.log(Level.INFO,"Will check if Dump generation is happening in the node "+mainGridSlaveIP);
        List type = clustermon.getType(); 
        boolean isDumpGenInProgress = false;
        String operationName = "";
        if(type.contains("MYSQL")) {
            operationName = "pushDumpForDR";
        } else if (type.contains("POSTGRES")) {
            operationName = "pushPGDumpForDR";
        } else {
            throw new Exception("Unknown DB Type");
        }
        // The DR IP is validated before being placed inside the shell command.
        NetworkUtil.validate(drGridClusterIP);
        String cmd = "ps -ux | grep '"+operationName+"' | grep '"+drGridClusterIP+"' | grep -v grep >> /dev/null;echo $?";
        SshConfig sshConfig = new SshConfig(mainGridSlaveIP, com.adventnet.sas.provisioning.Configuration.get("server-username"), com.adventnet.sas.provisioning.Configuration.nodePassword(), cmd);
        // The pipeline prints grep's exit status, so 0 means a matching process was found.
        int returnCode = Integer.parseInt(removeControlCharacters(SshExecutor.executeCommand(sshConfig)));
        if(returnCode == 0){
            isDumpGenInProgress = true;
        }
        return isDumpGenInProgress;
    }
    private static String getDRMasterIPReplaceCommand(List clusterType, String drClusterIP, String newDRMasterIP){
        String peerSlaveInfoFile = MYSQL_HOME + "/" + PEER_SLAVE_INFO_FILE;
        if(clusterType.contains("POSTGRES")) {
            peerSlaveInfoFile = PG_HOME + "/" + PEER_SLAVE_INFO_FILE;
        }
        return "grep -w '"+newDRMasterIP+"' "+peerSlaveInfoFile+" | grep -v '#'; if [ $? -eq 1 ];then sed -i -e 's/[ ]*=[ ]*/=/g' -e '/"+drClusterIP+"=/d' "+peerSlaveInfoFile+";echo '"+drClusterIP+"=" + newDRMasterIP+"' >> "+peerSlaveInfoFile+";logger -p local2.info -t \\($USER\\) Peer_Master_Population[$$] 'Peer Master IP " + newDRMasterIP + " populated for the DR Cluster IP "+drClusterIP+" in file "+peerSlaveInfoFile+"';fi"; 

    }
    /**
     * getDBChainIPs fills dbType as a side effect, and that list then chooses the MySQL or
     * Postgres file path. The command runs on every chain node even after a failure; failing nodes
     * are collected and reported in one exception at the end.
     */
    public static void replaceDRMasterIPInPeerSlavesInfoFile(String mainGridClusterIP, String drClusterIP, String newDRMasterIP)throws Exception{
        List dbType = new ArrayList();
        List<String> clusterChain = Cluster.getDBChainIPs(mainGridClusterIP, dbType);
		String command = getDRMasterIPReplaceCommand(dbType, drClusterIP, newDRMasterIP);
        List<String> errorNodes = new ArrayList();
        for(String chainIP:clusterChain){
            try{
                SshConfig sshConfig = new SshConfig(chainIP, com.adventnet.sas.provisioning.Configuration.get("server-username"), com.adventnet.sas.provisioning.Configuration.nodePassword(), command);
                SshExecutor.executeCommand(sshConfig);
            }
            catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception while executing the command "+command+" in "+chainIP+" : "+e.getMessage());
                errorNodes.add(chainIP);
            }
        }
        if ( ! errorNodes.isEmpty() ) { // If it fails in any one of the node, treat as failed.
            throw new Exception ("Failed to replace/append new DR Master IP("+newDRMasterIP+") with the command "+command+" in the node(s) "+errorNodes);
        }
    }
    /**
     * Asks the peer to store the new DR master IP for the cluster. Any failure is logged rather
     * than thrown; a false or failed result is audited and mailed with the exact command to run by
     * hand on the main grid DB nodes.
     */
    public static void updateDRMasterIPInMG(String clusterIP, String newMasterIP)throws Exception{
        boolean upadatedInMG = false;
        try{
            int httpReadTimoutForDumpGen = getHttpReadTimeoutInMilliSec();
            LOGGER.log(Level.INFO,"ReadTimeOut value for SiteReplicationUtil.initiatePullDumpFromMainSite method is "+httpReadTimoutForDumpGen+" millisec");
            String paramStr = "opr="+UPDATE_DR_MASTER_IN_MG+"&clusterIP="+clusterIP+"&masterIP="+newMasterIP+appendClusterLabelParam(clusterIP);
            Properties resProps = createConAndGetResult(paramStr,httpReadTimoutForDumpGen);
            upadatedInMG = Boolean.parseBoolean(((String)resProps.get(UPDATE_DR_MASTER_IN_MG)));
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Unable to update the DR Master IP in Main Grid for the DR cluster "+clusterIP+"."+e);
        }
        if(upadatedInMG){
            LOGGER.log(Level.INFO, " Successfuly updated the new DR Master IP {0} in MainGrid for the cluster {1}", new Object[]{newMasterIP,clusterIP});
        }
        else{
            APIFactory.getAuditLocal().audit(
                    "Unable to update the new DR Master IP "+newMasterIP+" in Main Grid for the cluster "+clusterIP);
            List clusterType = new ArrayList();
            clusterType.add(Cluster.getDBType(clusterIP));
            sendMailAlertOnDRMasterInfoUpdateFailureInMG(clusterType, clusterIP, newMasterIP);
        }
    }
    /**
     * Errors while sending the mail are only logged, together with the command that must then be
     * run manually.
     */
    private static void sendMailAlertOnDRMasterInfoUpdateFailureInMG(List clusterType, String drClusterIP, String newDRMasterIP){
        String commandToExecute = getDRMasterIPReplaceCommand(clusterType, drClusterIP, newDRMasterIP);
        try{
            String sName = com.adventnet.sas.provisioning.Configuration.get("service_name");
            String html = "Dear Team,<BR><BR>"+"Unable to update the new DR Master IP ("+newDRMasterIP+") for "+sName+" in Main Grid.<BR>"
                           +" Please run the below command in Main Grid DB nodes (Master, Slave, Sec. slaves...) for the mapped DR cluster "+drClusterIP+".<BR><BR>"
            		+"<B>Command: </B><BR><BR><table style='width: 100%;border: 1px solid rgb(204, 204, 204); padding: 7px; background-color: rgb(245, 245, 245);border-collapse: collapse;'>" + "<tbody>" + "<tr>" + "<td style='text-align:center;'><BR>"
                    + commandToExecute + "<BR><BR></td>" + "</tr>" + "</table><BR><BR>Regards<BR>SAS-Team<BR><BR>";
            String subject = "Failed to update DR Master IP in Main Grid for the DR cluster ( "+drClusterIP+" )";
            String from = Configuration.getString("zoho-from-mail-id", com.adventnet.sas.provisioning.Configuration.get("zoho-from-mail-id"));
            String to =  Configuration.getString("com.zoho.sas.dr.mailid","dr-team@example.com");
            AuditMonitorTask.sendMail(html, subject, to,from);
            LOGGER.info("DR Master IP update failure alert is notified to "+to);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while sending DR Master IP update failure alert mail !!!!!"+e.getMessage());
            LOGGER.log(Level.SEVERE, "Need to run the command "+commandToExecute+" manually in Main grid");
        }
    }
    /**
     * Defaults to true when the setting is absent; a present value counts as true only if it reads
     * "true" in any case.
     */
    public static boolean isTranposedCIPRequiredForDRClusterProvisioning()throws Exception{
        boolean transposeIPRequired = true; //Default need to transpose IP
        String dbVal = SiteReplicationUtil.getValueFromGridConfiguration(TIP_DEPENDENCY_DR_CLUS_PROV);
        if(dbVal != null){
            transposeIPRequired = Boolean.parseBoolean(dbVal);
        }
        return transposeIPRequired ;
    }

    public static String getCategoryNameFromRemoteCall(String clusterIP) throws Exception {
        return getCategoryNameFromRemoteCall(clusterIP, null);
    }
    /**
     * Returns null when the peer call fails or the response lacks category_name.
     */
    public static String getCategoryNameFromRemoteCall(String clusterIP,String clusterLabel) throws Exception {
        String categoryName = null;
        String opr = CATEGORY_NAME;
        try {
            int httpReadTimoutForDumpGen = getHttpReadTimeoutInMilliSec();
            LOGGER.log(Level.INFO,"ReadTimeOut value for SiteReplicationUtil.initiatePullDumpFromMainSite method is {0} millisec", httpReadTimoutForDumpGen);
            String uri = "opr=" + opr + "&clusterIP=" + clusterIP+checkAndAppendClusterLabelParam(clusterLabel);
            Properties resProps = createConAndGetResult(uri,httpReadTimoutForDumpGen);
            categoryName = (String) resProps.get(CATEGORY_NAME);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to get the category name for the cluster {0} from Main Grid. Error message: {1}",new Object[]{clusterIP ,e.getMessage()});
        }
        return categoryName;
    }
    
    /**
     * The category name is the seventh column of the DB cluster details query.
     */
    public static String getCategoryNameForCluster(String clusterIP)throws Exception {
        return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.grid.actions.GridAction.GetDBClusterDetails",clusterIP), 7);
    }
    
    public static String getValueFromGridConfiguration(String key) throws Exception{
        return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.util.GridTakeOverUtil.GetGridConfDBPropValue",key),1);        
    }
    /**
     * Writes grid name, transposer IP and state, optionally adding the contact URL with single
     * quotes doubled for SQL. A new URL must pass checkUrlToUpdate unless forceUpdate is set.
     * After the update the cached grid details are reset here and on the other application
     * servers.
     */
    public static void updateGridDetails( String url,String name,String transposerIP,String state, boolean forceUpdate)throws Exception{
        NetworkUtil.validate(transposerIP);
        String query = QueryProvider.get("com.adventnet.sas.grid.actions.ConfigureSiteReplicationAction.UpdateGridDetails",name,transposerIP,state);
        if(url != null) {
            boolean update = forceUpdate || checkUrlToUpdate(url);
            if(!update){
                throw new Exception("The master grid url passed is not a valid one. " +
                        "Possible reasons:(1)IP may not belongs to this services master grid," +
                        "(2)Java process may not be running in this IP,(3)IP may not belongs to main group," +
                        "(4)Problem while checking the IP is valid. Please contact DR team after checking the above 3 reasons.");
            }
            query = query + ", MASTERGRID_CONTACTURL='"+url.replace("'", "''")+"'";
        }
        DBUtil.executeUpdate(query);
        resetGridDetails();
    }

    /**
     * Accepts the URL only if its host matches a grid address whose application server version is
     * the main one and whose resource status satisfies the OPERATIONALSTATUS criterion, searched
     * under the main site schema. A malformed URL throws; any other error, including no matching
     * row, returns false.
     */
    private static boolean checkUrlToUpdate(String url)throws Exception{
        Object obj = null ;
        try{
            URL urlArg = new URL(url);
            String address = urlArg.getHost();
            Long mgMainCID = getMGMainCID();
            try{
                obj = SASThreadLocal.setThreadLocal(mgMainCID, SASInitializer.getProp("mainsiteschemaname"));
                SelectQuery gridAddSel = new SelectQueryImpl(new Table("GridAddress"));
                gridAddSel.addSelectColumn(Column.getColumn("GridAddress", "ADDRESSID"));
                gridAddSel.addSelectColumn(Column.getColumn("GridAddress", "ADDRESS"));
                gridAddSel.addJoin(new Join("GridAddress", "GridAccount", new String[]{"ADDRESSID"}, new String[]{"ADDRESSID"}, 2));
                gridAddSel.addJoin(new Join("GridAccount", "GridServices", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, 2));
                gridAddSel.addJoin(new Join("GridServices", "GridResources", new String[]{"SERVICEID"}, new String[]{"RESOURCEID"}, 2));
                gridAddSel.addJoin(new Join("GridServices", "ApplicationServer", new String[]{"SERVICEID"}, new String[]{"APPLICATIONSERVERID"}, 2));
                gridAddSel.addJoin(new Join("ApplicationServer", "AppServerVersion", new String[]{"VERSIONID"}, new String[]{"VERSIONID"}, 2));
                Criteria gridAddrCrit = new Criteria(new Column("GridAddress","ADDRESS"), address, QueryConstants.EQUAL);
                Criteria fullCrit = gridAddrCrit.and(new Criteria(new Column("AppServerVersion", "ISMAIN"), new Integer(1), QueryConstants.EQUAL))
                .and(new Criteria(new Column("GridResources", "OPERATIONALSTATUS"), new Integer(0), 1));
                gridAddSel.setCriteria(fullCrit);
                DataObject dObj = DataAccess.get(gridAddSel);
                return address.equals(dObj.getFirstRow("GridAddress").get("ADDRESS"));
            }
            finally{
                // Restores the thread's previous database context whether or not the query
                // succeeds.
                SASThreadLocal.setThreadLocal(obj);
            }
        }catch(MalformedURLException e){
            throw new Exception(url+" is not a valid url. Please check and change.");
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Problem while checking the IP in the url is valid or not." , e);
            return false;
        }
    }
    /**
     * Clears the remote grid details and propagates the reset so other application servers reload
     * them.
     */
    private static void resetGridDetails()throws Exception{
        APIFactory.getGridRemote().resetGridDetails();
        Propagator.propagate("",Propagator.PropagationType.GRIDDETAILS_PROPAGATION);
        LOGGER.info("Initiating propagate to other App. servers for resetting grid details completed");
    }

    /**
     * Refuses to re-enable GridMon while a DR restoration-failed marker exists on the cluster
     * node: the shell test exits 1 when either marker is present. Main grid lock files are removed
     * unless the cluster is MySQL with GTID enabled, and GridMon status is then set to DOWN with
     * NOT_CONFIGURED.
     */
    public static void reenableAutoGmonFailHandler(String clusterIP, Long gvnid) throws Exception {
        NetworkUtil.validate(clusterIP);
        String cmd = "if [ -f "+MYSQL_HOME+"/data/DR_RESTORATION_FAILED_EARLIER ] || [ -f "+(PG_HOME+"/data/DR_RESTORATION_FAILED_EARLIER")+" ];then exit 1;fi";
        try{
            SASSshUtil.execute(clusterIP, cmd);
        } 
        catch(ServerNotReachableException serExp){
            // An unreachable node is passed through unchanged; every other failure becomes a
            // message asking to fix the cause and reset the lock first.
            throw serExp;
        }
        catch(Exception e){
            throw new Exception("Please confirm that the problem for GriMon failure handling has been fixed, reset the lock and then start the GridMon.");
        }
        String db_vendor = Cluster.getDBType(clusterIP);
        if (! "MYSQL".equalsIgnoreCase(db_vendor)  || ! ReplSyncerUtil.isGtidEnabled(clusterIP)) {
            LOGGER.log(Level.INFO,"Removing lock files in MG for cluster IP {0} as GTID mode is not enabled.",clusterIP);
            removeLockFilesInMGInvokedFromDR(clusterIP);
        }
        APIFactory.getSiteReplicationRemote().updateGridMonStatus(gvnid, SiteReplicationUtil.DOWN, SiteReplicationUtil.NOT_CONFIGURED, clusterIP);
    }
    /**
     * Sends one request to the peer and loads the body as properties; an errorCode in the response
     * becomes an exception carrying errorMessage. readTimeout must be null or an Integer of
     * milliseconds, because connectAndGetResult casts it.
     */
    public static Properties createConAndGetResult(String paramStr, Object readTimeout)throws Exception{
        HttpURLConnection con = null;
        InputStream stream = null;
        try{
            Properties resProps = new Properties();
            stream = connectAndGetResult(paramStr,readTimeout,con,true);
            resProps.load(stream);
            if(resProps.get(ERROR_CODE)!=null){
                throw new Exception(""+resProps.get(ERROR_MSG));
            }
            return resProps;
        }
        finally{
            if(stream!=null){
                stream.close();
            }
            if(con!=null){
                con.disconnect();
            }
        }
    }
    public static InputStream connectAndGetResult(String paramStr, Object readTimeout, HttpURLConnection con, boolean retry)throws Exception{
        boolean isReplaceMgContactUrl=false;
        InputStream stream = null ;
        String mgContUrl = getGridDetails().getMasterGridContactUrl();
        URL urlArg = new URL(mgContUrl +"grid/login/SiteReplication?"+paramStr);
        if(urlArg.getProtocol().equals("https")){
            con = (HttpsURLConnection)urlArg.openConnection();
        }
        else{
            con=(HttpURLConnection)urlArg.openConnection(); 
        }
        con.setDoInput(true);
        con.setDoOutput(true);

        // With secure peer communication on, the parameter string is signed and sent in the
        // peer-gac-signature header for the peer to verify.
        if(SecurityUtil.isSecurePeerGACCommunication){
            con.setRequestProperty("peer-gac-signature",SecurityUtil.sign(paramStr)); 
        }
        if(readTimeout != null){
            con.setReadTimeout(((Integer)readTimeout));
        }

        try{
            stream = con.getInputStream();
        }
        catch(NoRouteToHostException e){
            LOGGER.log(Level.INFO, "NoRouteToHostException occured while contacting main grid with {0}", mgContUrl);
            isReplaceMgContactUrl=true;
        }
        catch(ConnectException e){
            LOGGER.log(Level.INFO, "ConnectException occured while contacting main grid with {0}", mgContUrl);
            isReplaceMgContactUrl=true;
        }
        if(isReplaceMgContactUrl){
            String msg = updateValidMasterGridContactUrl();
            // An empty message from updateValidMasterGridContactUrl means a new URL was stored.
            if( retry && msg.isEmpty()){
                LOGGER.log(Level.INFO, "Updated the master grid contact url to {0}. Retrying once again...",getGridDetails().getMasterGridContactUrl());
                try{
                    con = null;
                    stream = connectAndGetResult(paramStr, readTimeout, con,false);
                }
                catch(Exception e){
                    LOGGER.log(Level.SEVERE, "Retry also failed.", e);
                    throw e;
                }
            }
            else{
                throw new Exception("Not able to contact "+mgContUrl+". "+msg);
            }
        }
        return stream;
    }

    /**
     * Probes a candidate contact URL with opr=testMethod and a 10 s read timeout. The candidate
     * counts as valid when the response carries errorCode, which a working endpoint returns for
     * this operation; any exception makes it invalid.
     */
    private static boolean validateMgContactUrl(String mgIpUrl)throws Exception{
        LOGGER.log(Level.INFO, "Going to check connect status for {0} ",mgIpUrl);
        boolean canUpdate = false;
        HttpURLConnection con = null;
        InputStream result = null;
        try {
            URL url = new URL(mgIpUrl + "grid/login/SiteReplication?opr=testMethod");
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(10000);
            if(SecurityUtil.isSecurePeerGACCommunication){
                con.setRequestProperty("peer-gac-signature",SecurityUtil.sign("opr=testMethod")); 
            }     
            result = con.getInputStream();
            Properties prop = new Properties();
            prop.load(result);
            if(result != null && prop.containsKey(ERROR_CODE)) {      //For a valid contact url we may get errorCode in the response
                canUpdate = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        finally{
            if(result != null){
                result.close();
            }
            if(con != null){
                con.disconnect();
            }
        }
        return canUpdate;
    }
    /**
     * Returns an empty string after storing a working main group server as the contact URL, or the
     * error message when none is found or any step fails. Candidates are ip/port rows read under
     * the main site schema; the current URL is skipped and the first candidate that passes
     * validateMgContactUrl is used.
     */
    private static String updateValidMasterGridContactUrl(){
        String errMsg = "Also not able find the valid ip to update master grid contact url. Check and update the url manually";
        try{
            Object obj = null;
            String mgContactUrl = getGridDetails().getMasterGridContactUrl();
            String sql = QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getValidMasterGridContactUrl");
            String mainGrpAppSrvr = null;
            Long mgMainCID = getMGMainCID();
            List<List> srvrDetails = null;
            try{
                obj = SASThreadLocal.setThreadLocal(mgMainCID, SASInitializer.getProp("mainsiteschemaname"));
                srvrDetails = DBUtil.getResultAsList(sql, 2);
            }
            finally{
                SASThreadLocal.setThreadLocal(obj);
            }
            if(srvrDetails != null && !srvrDetails.isEmpty()){
                for(List singleRow : srvrDetails){
                    String ip = singleRow.get(0).toString();
                    String port = singleRow.get(1).toString();
                    if( !ip.isEmpty() && !port.isEmpty() ){
                        mainGrpAppSrvr = "http://"+ip+":"+port+"/";
                        if( mainGrpAppSrvr.equalsIgnoreCase(mgContactUrl) ){
                            mainGrpAppSrvr = null;
                            continue;
                        }
                        if(validateMgContactUrl(mainGrpAppSrvr)){
                            LOGGER.log(Level.INFO, "Main group server ip to change master grid contact url is {0}",mainGrpAppSrvr);
                            break;
                        }
                        // Cleared so a rejected candidate is never stored if the loop ends without
                        // a valid one.
                        mainGrpAppSrvr = null;
                    }
                }
                if(mainGrpAppSrvr != null && !mainGrpAppSrvr.isEmpty()){
                    DBUtil.executeUpdate(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.updateValidMasterGridContactUrl", mainGrpAppSrvr));
                    resetGridDetails();
                }
                else{
                    return errMsg;
                }
            }
            else{
                return errMsg;
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, errMsg, e);
            return errMsg;
        }
        return "";
    }

    /**
     * Checks whether the SAS Provisioning on the download server is compatible with this SAS app.
     * @param versionIndicator minimum version indicator required from SAS Provisioning
     * @return True when SAS provisioning and SAS app. is compatible.
     */
    
    public static boolean isCompatibleSasProvisioning(int versionIndicator) {
        // The remote command must print a plain integer; empty output, a non-numeric value or any
        // exception counts as incompatible.
        try{
            String command = com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD isCompatibleSasProvisioning");
            String backupServer = com.adventnet.sas.provisioning.Configuration.getDownloadServerIP();
            String status = SASSshUtil.execute(backupServer, command);
            if(status==null || status.isEmpty()) {
                return false;
            }
            int statusAsInt = Integer.parseInt(status);
            return (statusAsInt >= versionIndicator);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while checking SAS_Provisioning compatibility. Returning as a not compatible version.",e);
            return false;
        }
    }
    
    /**
     * Encloses each non-null value in single quotes and joins them with commas,
     * e.g. for use in a query like (test in ('a','b','c')).
     */
    public static String toCommaSeparatedQuotedString(String[] arrayList){
        // Single quotes inside values are doubled and null entries are skipped, e.g. {"a", null,
        // "o'b"} gives 'a','o''b'; a null array or all-null input gives an empty string.
        if(arrayList == null){
            return "";
        }
        StringBuffer string = new StringBuffer("");
        Object val ;
        // The first value gets only an opening quote; every later one gets a comma before its
        // quote.
        String separator = "'";
        for(String obj : arrayList){
            val = obj;
            if(val!= null){
                string.append(separator).append(val.toString().replace("'", "''")).append("'");
                separator = ",'";
            }
        }
        return string.toString();
    }

    /**
     * Looks up the service id for the cluster and service type, resolves address ids for the
     * comma-separated server IPs, and appends one cluster service row per IP to a single data
     * object that is saved in one update. IPs are not trimmed, so they must be given without
     * spaces to match their address rows.
     */
    public static void provisionGridClusterServicesForServiceType(String publicIp,String serviceType,Integer privateIPType, String serverIPsCommaseparated)throws Exception{
        Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
        DataObject dObj = pers.constructDataObject();
        Long serviceID = DBUtil.getResultSetAsLong(QueryProvider.get("com.adventnet.sas.provisioning.cluster.Cluster.GetServiceIDForAppendGridVirtualNodeExt", publicIp, serviceType));
        if(serviceID == null){
            throw new Exception("Unable to find service ID for the Cluster IP and Service type "+serviceType);
        }
        String[] privateIPSArr = serverIPsCommaseparated.split(",");
        String privateIPSAsQuotedString = toCommaSeparatedQuotedString(privateIPSArr);
        Map<String,String> serverVsID = DBUtil.getResultSetAsMap(QueryProvider.get("com.zoho.sas.servlet.SiteReplicationServlet.getAddressIDForAddress", privateIPSAsQuotedString));
        for (String privateIP : privateIPSArr) {
            Cluster.appendGridClusterService(dObj, serviceID, privateIPType, serverVsID.get(privateIP));
        }
        pers.update(dObj);
    }
    
    /**
     * Checks every mandatory key using only the first value of each parameter, and reports all
     * missing or empty ones at once, listed in map iteration order.
     */
    private static void checkForParamsAndThrowErrorIfNotValid(Map<String,String> keyVsErrorDisplay, Map<String,String[]> reqParam)throws Exception{
        StringBuilder errorMsg = new StringBuilder("");
        Object val;
        for (String key : keyVsErrorDisplay.keySet()) {
            val = (reqParam.get(key) == null) ? null : reqParam.get(key)[0];
            if( val == null || val.toString().isEmpty() ) {
                errorMsg.append(keyVsErrorDisplay.get(key)+ " ");
            }
        }
        if(!errorMsg.toString().isEmpty()){
            throw new Exception("Input parameters "+errorMsg.toString()+" not valid");
        }
    }
    
    /**
     * All four parameters must be present; the node type must parse as an integer.
     */
    public static void provisionClusterServiceForServiceType(Map<String,String[]> reqParam)throws Exception{
        checkForParamsAndThrowErrorIfNotValid(paramsVsMessageKeyForProvisionClusterServiceOps, reqParam);
        String publicIp = reqParam.get(REQ_CLUSTERIP)[0];
        String serviceType = reqParam.get(CLUSTER_SERVICE_TYPE)[0];
        String serverIPsCommaseparated = reqParam.get(DB_SERVER_IP)[0];
        Integer privateIPType = Integer.parseInt(reqParam.get(DB_NODE_TYPE)[0]);
        provisionGridClusterServicesForServiceType(publicIp, serviceType, privateIPType, serverIPsCommaseparated);
        LOGGER.log(Level.INFO,"Successfully added Grid cluster services entry for {0} with server type {1} for the service {2}",new Object[]{serverIPsCommaseparated,privateIPType,serviceType});
    }

    public static Map<String,String> getPairedClusterIPMap (Connection src, Connection dest) throws Exception {
        Map<String,String> pairedClusterIPMap = new HashMap<String,String>();
        Statement srcStmt = null;
        ResultSet srcRS = null;
        Statement destStmt = null;
        ResultSet destRS = null;
        try {
            srcStmt = src.createStatement();
            srcRS = srcStmt.executeQuery(QueryProvider.get(GET_CLUSTER_LABEL_VS_IP));
            Map<String,String> srcClusterLabelVsIP = new HashMap<String,String>();
            Set<String> srcClusterIPs = new HashSet<String>();
            while (srcRS.next()) {
                // With a repeated label, the later source row's IP wins in the label map.
                srcClusterLabelVsIP.put(srcRS.getString(1),srcRS.getString(2));
                srcClusterIPs.add(srcRS.getString(2));
            }
            destStmt = dest.createStatement();
            destRS = destStmt.executeQuery(QueryProvider.get(GET_CLUSTER_LABEL_VS_IP));
            StringJoiner extraClusterIPs = new StringJoiner(",");
            while (destRS.next()) {
                String srcClusterIP = srcClusterLabelVsIP.get(destRS.getString(1));
                if (srcClusterIP == null) {
                    extraClusterIPs.add(destRS.getString(2));
                    continue;
                }
                else {
                    pairedClusterIPMap.put(srcClusterIP,destRS.getString(2));
                    srcClusterIPs.remove(srcClusterIP);
                }
            }
            if (! extraClusterIPs.toString().isEmpty()) {
                LOGGER.log(Level.INFO, "Additional Cluster IP(s) {0} found in destination connection",extraClusterIPs.toString());
            }
            //It will be here when source connection has more Clusters than destination connection
            if (srcClusterIPs.size() > 0) {
                StringJoiner srcExtraClusterIPsStr = new StringJoiner(",");
                for (String extraCIPs : srcClusterIPs) {
                    srcExtraClusterIPsStr.add(extraCIPs);
                }
                LOGGER.log(Level.INFO, "Additional Cluster IP(s) {0} found in source connection",srcExtraClusterIPsStr.toString());
            }
        } finally {
            DBUtil.safeClose(srcRS, srcStmt, null);
            DBUtil.safeClose(destRS, destStmt, null);
        }
        return pairedClusterIPMap;
    }
    
    /**
     * Finds the destination cluster that shares the source cluster's label. Throws
     * IllegalArgumentException if the source IP is unknown and returns null if the destination has
     * no cluster with that label.
     */
    public static String getPairedClusterIP (Connection src, Connection dest, String srcClusterIP) throws Exception {
        String pairedClusterIP = null;
        Statement srcStmt = null;
        ResultSet srcRS = null;
        Statement destStmt = null;
        ResultSet destRS = null;
        try {
            srcStmt = src.createStatement();
            srcRS = srcStmt.executeQuery(QueryProvider.get(GET_CLUSTER_LABEL_VS_IP) + " and ADDRESS = '" + (srcClusterIP == null ? null : srcClusterIP.replace("'", "''")) + "'");
            if (srcRS.next()) {
                String clusterLabel = srcRS.getString(1);
                destStmt = dest.createStatement();
                destRS = destStmt.executeQuery(QueryProvider.get(GET_CLUSTER_LABEL_VS_IP)+" and ClusterLabelToGridServices.CLUSTER_LABEL = '" + clusterLabel + "'");
                if (destRS.next()) {
                    pairedClusterIP = destRS.getString(2);
                    LOGGER.log(Level.INFO, "Paired Cluster IP for the input Cluster IP {0} is {1}",new Object[]{srcClusterIP,pairedClusterIP});
                }
                else {
                    LOGGER.log(Level.INFO, "Paired Cluster IP not available for the input Cluster IP {0}", srcClusterIP);
                    return null;
                }
            }
            else {
                throw new IllegalArgumentException("Cluster IP " + srcClusterIP + " is not present in source connection");
            }
        } finally {
            DBUtil.safeClose(srcRS, srcStmt, null);
            DBUtil.safeClose(destRS, destStmt, null);
        }
        return pairedClusterIP;
    }
    
    /**
     * Builds GridMon status per main grid cluster, keyed by its public IP. The DR cluster is
     * matched by label; a provisioning in progress reports status "-2" with its in-progress IP,
     * otherwise status and error code come from the replication state table under the DR IP and
     * the DR IP plus "_ERR". Unmatched clusters keep null values.
     */
    public static Map<String,Map<String,Object>> getGridmonStatusDetails()throws Exception{
        Map<String,Map<String,Object>> gmonDetails = new HashMap();
        ClusterDetail[] clustersInMasterGrid = getMGClusterDetails();
        Map inProgressCips = getLabelVsProvisionInProgressClusterIP();
        Map slaveClusLblVsIP = Cluster.getClusterLabelVsIPFromDB();
        Hashtable stateTable = APIFactory.getSiteReplicationRemote().getSiteReplicationState();
        for (ClusterDetail cluster : clustersInMasterGrid) {
            Map<String,Object> oneClusterDetail = new HashMap();
            String masterGridCip = cluster.publicIP;
            String clusterLabel = cluster.clusterLabel;
            Object expectedDRClusterIP = slaveClusLblVsIP.get(clusterLabel);
            Object status = null;
            Object errorCode = null;
            if (inProgressCips.containsKey(clusterLabel)) {
                expectedDRClusterIP = inProgressCips.get(clusterLabel);
                status = "-2";
            } else if ( expectedDRClusterIP != null ) {
                status = stateTable.get(expectedDRClusterIP);
                errorCode = stateTable.get(expectedDRClusterIP+"_ERR");
            }
            String type = "";
            // NAME ends up as the last MYSQL or POSTGRES service name in the list, or empty if
            // there is none.
            for(Object name : cluster.getType()){
                String nameAsStr = name.toString();
                if (nameAsStr.equalsIgnoreCase("MYSQL") || nameAsStr.equalsIgnoreCase("POSTGRES") ){
                    type = nameAsStr;
                }
            }
            oneClusterDetail.put("CLUSTERIP", expectedDRClusterIP);
            oneClusterDetail.put("STATUS", status);
            oneClusterDetail.put("ERRORCODE", errorCode);
            oneClusterDetail.put("NAME", type);
            gmonDetails.put(masterGridCip, oneClusterDetail);
        }
        return gmonDetails;
    }
    
    /**
     * Returns the grid details as strings; a type of 1 is shown as Master and any other value as
     * Slave.
     */
    public static Map<String,String> getGridDetailsAsMap()throws Exception{
        Map<String,String> gridDetails = new HashMap();
        GridDetails gd = APIFactory.getGridRemote().getGridDetails();
        gridDetails.put("MASTERGRID_CONTACTURL", gd.getMasterGridContactUrl());
        gridDetails.put("GRIDNAME", gd.getName());
        gridDetails.put("TRANSPOSERIP", gd.getTransposerIP());
        gridDetails.put("STATE", String.valueOf(gd.getState()));
        if (gd.getType()==1)
            gridDetails.put("GRIDTYPE","Master");
        else
            gridDetails.put("GRIDTYPE","Slave");
        return gridDetails;
    }
    
    /**
     * Returns the grid virtual node id for the cluster IP, as read by the GridVirtualNode query.
     */
    public static Long getGridVirtualNodeID(String clusterIP)throws Exception{
        String query = QueryProvider.get("com.adventnet.sas.provisioning.ProvisioningBean.GridVirtualNode", clusterIP);
        return DBUtil.getResultSetAsLong(query);
    }
    
    /**
     * Runs the master syncer's findMysqlServerID on the validated node with the quoted MySQL root
     * password and returns its raw output.
     */
    public static String getServerIdForIp(String nodeIp) throws Exception{
        LOGGER.log(Level.INFO,"Fetch server id for {0}",nodeIp);
        return SASSshUtil.execute(NetworkUtil.validateAndNormalize(nodeIp), com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD "+ MASTER_SYNCER+ " findMysqlServerID "+GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"))));
    }
    
    /**
     * Asks the master for binlog position details matching the time table and hash count; the last
     * argument is a timeout in milliseconds, 59 minutes (3,540,000) unless configured.
     */
    public static String getChangeMasterInfoFromMaster(String masterIP, String timeTable, String hashCount)throws Exception{
        LOGGER.log(Level.INFO,"Fetch change master info for {0}", masterIP);
        return SASSshUtil.execute(NetworkUtil.validateAndNormalize(masterIP), com.adventnet.sas.provisioning.Configuration.convert("PROV-CMD "+MASTER_SYNCER+" findBinLogPosInMaster "+GridUtil.encloseInSingleQuotes(com.adventnet.sas.provisioning.Configuration.decryptAndGet("mysql-root-password"))+" "+GridUtil.encloseInSingleQuotes(timeTable)+" "+GridUtil.encloseInSingleQuotes(hashCount)+" "+ Configuration.getInteger("com.zoho.sas.dr.binposfinder.timeoutinmillis", 59*60*1000)));
    }
    
    /**
     * Returns the raw contents of the master-as-slave binlog file from the MySQL home.
     */
    public static String getBinlogForMasterAsSlaveFile(String masterIp) throws Exception{
        LOGGER.log(Level.INFO,"Fetch master as slave details for {0}",masterIp);
        return SASSshUtil.execute(NetworkUtil.validateAndNormalize(masterIp), "cat "+MYSQL_HOME+"/bin_log_for_master_as_slave");
    }
    
    /**
     * Prefers the local cluster registered under the label; without one it transposes the
     * request's IP if allowed, otherwise returns null.
     */
    public static String getMgClusterIPFromRequest(String clusterLabel, String clusterIP) throws Exception{
        String currentGridClusIP = Cluster.getClusterIPForLabel(clusterLabel);
        if (currentGridClusIP == null && isTranposedCIPRequiredForDRClusterProvisioning()) {
            currentGridClusIP = transposeIP(clusterIP);
        }
        return currentGridClusIP;
    }
    /**
     * Reports where a WAL segment sits on the node: "wal" if found in pg_xlog or pg_wal (covering
     * both directory names Postgres has used), "archive" if in the archive directory, otherwise
     * "no". Each test prints its exit status, 0 meaning found.
     */
    public static String checkWalFileLocation(String ip, String walFile) throws Exception {
        LOGGER.log(Level.INFO,"Checking for the WAL file {0} location in {1}",new Object[]{walFile,ip});
        String password = com.adventnet.sas.provisioning.Configuration.nodePassword();
        SshConfig sshconfig = new SshConfig(ip, SAS_USER, password, "test -e "+GridUtil.encloseInSingleQuotes("/home/sas/postgres/data/pg_xlog/"+walFile)+" || test -e "+GridUtil.encloseInSingleQuotes("/home/sas/postgres/data/pg_wal/"+walFile)+"; echo -n $?");
        String output = SshExecutor.executeCommand(sshconfig).trim();
        LOGGER.log(Level.FINE, "ssh op is {0}",new Object[]{output});
        int ssh_op = Integer.parseInt(output);
        if (ssh_op == 0) {
            LOGGER.log(Level.INFO,"WAL file {0} is in wal directory.", new Object[]{walFile});
            return WAL;
        } else {
            sshconfig.setCmd("test -e "+GridUtil.encloseInSingleQuotes("/home/sas/postgres/archive/"+walFile)+"; echo -n $?");
            int ssh_op_archive = Integer.parseInt(SshExecutor.executeCommand(sshconfig).trim());
            if (ssh_op_archive == 0) {
                LOGGER.log(Level.INFO,"WAL file {0} is in archive directoty.", new Object[]{walFile});
                return ARCHIVE;
            } else {
                LOGGER.log(Level.INFO,"WAL file {0}  is not found in any directory.", new Object[]{walFile});
                return "no";
            }
        }
    }
    //0000000C0000000000000044 -> 0000000D0000000000000044
    public static String incrementTimelineForWalFile(String walFile) throws Exception {
        // First 8 hex digits are the timeline
        String timelineHex = walFile.substring(0,8);
        // Rest of the address after the timeline
        String walSeg = walFile.substring(8); 
        // Hex to Dec
        int timeline = Integer.parseInt(timelineHex,16);
        // Increment by 1
        String newTimelineHex = String.format("%08X",timeline+1); 
        // The first 8 hex digits are parsed, incremented and written back as 8 upper-case hex
        // digits, e.g. 0000000C… becomes 0000000D…. Names shorter than 8 characters, a non-hex
        // prefix, or a timeline above 7FFFFFFF make the parse throw.
        return newTimelineHex + walSeg;
    }
}
