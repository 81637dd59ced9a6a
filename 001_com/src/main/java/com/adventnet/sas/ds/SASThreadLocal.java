/*
 * Keeps a per-thread map that says which schema, cluster, customer and user the current thread
 * works against, plus flags such as scoping, web request and root-user status. The switching
 * methods build a fresh map from cached space or schema details and install it. They return the
 * previous value, so callers can restore it later through setThreadLocal(Object). Lookups that
 * must read the main database switch to it first and restore the saved value in a finally block.
 * Reads go through getThreadLocal, which installs the main-database map when the thread has none,
 * and the flag setters change the current map in place.
 */
package com.adventnet.sas.ds;

import com.adventnet.sas.audit.AuditMonitorTask;
import com.adventnet.sas.sqgen.SASPreProcessor;
import com.adventnet.sas.util.APIFactory;
import com.adventnet.sas.util.DBUtil;
import com.zoho.conf.Configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a interface for handling ThreadLocal.
 *
 */
public class SASThreadLocal {

	private static final Logger LOGGER = Logger.getLogger(SASThreadLocal.class.getName());
	
    /**
     * Keys of the per-thread map; each accessor below reads or writes one of them.
     */
    public static final String CUSTOMER_ID = "customer_id";
    
    public static final String SCHEMA_NAME = "dbName";
    
    public static final String DB_MASTER_ID = "db_master_id";
    
    public static final String SCHEMA_STATUS = "dbStatus";
    
    public static final String USER_ID = "user_id";
    
    public static final String ACCOUNT_STATUS = "account_status";
    
    public static final String IS_PUBLIC = "is_public";
    
    public static final String IS_MDCREATION = "is_mdcreation";
    
    public static final String REQUIRES_SCOPING = "requires_scoping";
    
    public static final String SCOPED = "scoped";
    
    public static final String IS_WEB_REQUEST = "is_web_request";
    
    public static final String IS_WEB_CACHE_REQ = "is_web_cache_req";
    
    public static final String MAIN_METADATA_ACCESS = "main_metadata_access";
    
    public static final String CLUSTER_IP = "cluster_ip";
    
    public static final String LOGIN_NAME = "login_name";
    
    /**
     * Login name stored in the main-database map, and returned by getDomainName when the thread
     * holds no map.
     */
    public static final String ADMIN_LOGIN = "admin";
    
    // ThreadLocal for identifying customer; a child thread starts with its own copy of the map
    private static InheritableThreadLocal tl = new InheritableThreadLocal() {
        @Override
        protected Object childValue(Object parentValue) {
            // Only a HashMap is copied, so a child's flag changes stay out of the parent's map;
            // any other kind of value is handed to the child by reference.
            return parentValue instanceof HashMap ? ((HashMap) parentValue).clone() : parentValue;
        }
    };
    
    /**
     * Key of the flag written by setThreadLocalForISU and read by isISUThread.
     */
    public static final String IS_MYSQL_ROOT_USER ="is_mysql_root_user";

    /**
     * Setting thread local for ISU implementations
     * 
     * @param isu
     * @throws java.lang.Exception
     */
     public static void setThreadLocalForISU(boolean isu) throws Exception {
        // The flag is written into the current map in place, so it survives until the thread
        // switches to another map.
        Map tl_map =(Map)getThreadLocal();
        if(tl_map!=null){
           tl_map.put(IS_MYSQL_ROOT_USER,isu);
        }
        tl.set(tl_map);
    }
     /**
      * The user id is read before switching, so it comes from the caller's map (1 when none is
      * set); the query then runs against the main database and the finally block puts the caller's
      * value back.
      */
     public static String getLoginName() throws Exception{
        Object obj=null;
        Long id=getUserId();
        try{
             obj=setToMainDatabase();
             return DBUtil.getResult(QueryProvider.get("com.adventnet.sas.upgrade.isu.ServiceUpgrade.getLoginName",id),1);
        }
        finally{
            setThreadLocal(obj);
        }
    }
    /**
     * A map without a login name, such as one built by setThreadLocalForSQId, yields null here;
     * ADMIN_LOGIN is only the answer when the thread holds no map.
     */
    public static String getDomainName() throws Exception{
        String tmp=null;
        Map map = (Map)getThreadLocal();
        if(map!=null){
            tmp=(String)map.get(LOGIN_NAME);
        }
        else{
            tmp=ADMIN_LOGIN;
        }
        return tmp;
    }
    
    /**
     * False unless the flag was explicitly set to true through setThreadLocalForISU.
     */
    public static boolean isISUThread() throws Exception{
        boolean isIsuThread = false;
        Map map = (Map)getThreadLocal();
        if(map!=null){
            Boolean rootUserFlag = (Boolean)map.get(IS_MYSQL_ROOT_USER);
            if(rootUserFlag!= null){
                isIsuThread = rootUserFlag;
            }
        }
        return isIsuThread;
    } 
    /**
     * Setting thread local
     *
     * @param customerId
     * @throws java.lang.Exception
     */
    public static Object setThreadLocal(Object customerId) throws Exception {
		// Three cases: a non-Long value, usually a map saved earlier, is installed as it is; a
		// customer id goes through a schema lookup; null or the main customer id selects the main
		// database. The value held before the call is returned in every case.
		LOGGER.log(Level.FINER, " CustomerId = {0} ", new Object[]{customerId});
        Object oldThreadLocalObj = tl.get();
        if (customerId != null && !(customerId instanceof Long)) {
			LOGGER.log(Level.FINER, " CustomerId is not an instance of Long ");
            tl.set(customerId);
        } else if (customerId != null && (Long)customerId != DSParams.MAIN_CUSTOMER_ID) {
            // When the lookup yields null, the thread is left with no value, so the next
            // getThreadLocal call falls back to the main-database map.
            Object obj = getThreadLocalObject((Long)customerId);
            LOGGER.log(Level.FINER, " ThreadLocal for customer with customerId {0} {1}", new Object[]{customerId, obj});
			if (obj == null) {
                oldThreadLocalObj = setToMainDatabase();             
            }
            tl.set(obj);
        }
        else{
			LOGGER.log(Level.FINER, " CustomerId is null or its poining to main database ");
            // setToMainDatabase returns the same previous value read above, so the result is
            // unchanged by this assignment.
            oldThreadLocalObj = setToMainDatabase();
        }
        return oldThreadLocalObj;
    }
    
    /**
     * Gets corresponding Object based on customerId
     *
     * @return
     * @throws java.lang.Exception
     */
    private static Object getThreadLocalObject(Long customerId) throws Exception {
        //Admin Db info
        log(Level.FINER,"getThreadLocalObject customerId {0} ",customerId);
        // The schema cache is read while on the main database, and the finally block restores the
        // caller's value; a saved null restores as the main database.
        Object oldObj = setToMainDatabase();
        try{
             SchemaDetail schemaDetail = SpaceDetailCache.getForSchemaID(customerId,true);
             Long db_master_id = schemaDetail.getClusterID();
             String dbName = schemaDetail.getSchemaName();
             Integer dbStatus = schemaDetail.getSchemaStatus();
             String clusterIp = schemaDetail.getClusterIp();
             return createThreadLocalObject(customerId, db_master_id, dbName, false, dbStatus, clusterIp);
        }
        finally
        {
           setThreadLocal(oldObj);              
        }
    }

    private static Object createThreadLocalObject(Long customer_id, Long db_master_id, String dbName, boolean isPublic, Integer dbStatus, String clusterIp) throws Exception {
        // Null is returned only when customer id, master id and schema name are all null; other
        // null arguments just leave their key out, while IS_PUBLIC is always written.
        if (customer_id == null && db_master_id == null && dbName == null) {
            LOGGER.log(Level.FINER,"All three properties are null so returning null");
            return null;
        }
        Map map = new HashMap();
        if (customer_id != null) {
            map.put(CUSTOMER_ID, customer_id);
        }
        if (dbName != null) {
            map.put(SCHEMA_NAME, dbName);
        }
        if (db_master_id != null) {
            map.put(DB_MASTER_ID, db_master_id);
        }
        map.put(IS_PUBLIC, isPublic);
        if (dbStatus != null) {
            map.put(SCHEMA_STATUS, dbStatus);
        }
        if (clusterIp != null) {
            map.put(CLUSTER_IP, clusterIp);
        }
        return map;
    }

    /**
     * returns thread local
     *
     * @return
     * @throws java.lang.Exception
     */
    public static Object getThreadLocal() throws Exception {
        Object obj = tl.get();
        if (obj == null) { // threads without a thread local default to the main database
            setToMainDatabase();
        }
        // This may be a non-map object installed through setThreadLocal(Object); callers cast it
        // to Map.
        return tl.get();
    }

    /**
     * reset threadLocal to main db
     *
     */
    public static Object setToMainDatabase() throws Exception {
        // The main-database map carries schema status 1, user id 1, account status 1 and the
        // ADMIN_LOGIN login name, so isAccountActive and isSchemaActive report true for it.
        Object oldObject = tl.get();
        String clusterIp = GridComponents.getMainDBIP();
        Object obj = createThreadLocalObject(DSParams.MAIN_CUSTOMER_ID, DSParams.DBMASTERID, DSParams.SCHEMA_NAME, false, new Integer(1), new Long(1), new Integer(1), clusterIp, ADMIN_LOGIN);
        tl.set(obj);
        return oldObject;
    }

    /**
     * The map holds only the master id, its cluster IP and IS_PUBLIC, with no customer id or
     * schema name; a null master id produces no map, so the thread then falls back to the main
     * database on its next read.
     */
    public static Object setToAdminDatabase(Long dbMasterId) throws Exception {
        Object oldObject = tl.get();
        String clusterIp = null;
        if (dbMasterId != null) {
            clusterIp = SpaceDetailCache.getClusterIpForMasterId(dbMasterId);
        }
        Object obj = createThreadLocalObject(null, dbMasterId, null, false, null, clusterIp);
        tl.set(obj);
        return oldObject;
    }

    /**
     * Like setToAdminDatabase but also records the schema name; the map is null only when both
     * arguments are null.
     */
    public static Object setThreadLocal(Long dbMasterId, String schemaName) throws Exception {
        Object oldObject = tl.get();
        String clusterIp = null;
        if (dbMasterId != null) {
            clusterIp = SpaceDetailCache.getClusterIpForMasterId(dbMasterId);
        }
        Object obj = createThreadLocalObject(null, dbMasterId, schemaName, false, null, clusterIp);
        tl.set(obj);
        return oldObject;
    }

    /**
     * The space is looked up by login name on the main database. getSpaceDetail restores the
     * caller's value before the new map is set here, so the new map is what stays. The domain
     * becomes LOGIN_NAME and the space id becomes USER_ID.
     */
    public static Object setThreadLocalForDomain(String userDomain) throws Exception {
        Object oldObject = tl.get();
        log(Level.FINER,"getThreadLocalObject userDomain{0} ",userDomain);
        SpaceDetail spaceDetail = getSpaceDetail(userDomain);
		log(Level.FINER,"SpaceDetail of {0} fetched {1} ", userDomain, spaceDetail);
        Long userId = spaceDetail.getSpaceID();
        Integer accountStatus = spaceDetail.getAccountStatus();
        Long customerId = spaceDetail.getSchemaID();
        Long db_master_id = spaceDetail.getClusterID();
        String dbName = spaceDetail.getSchemaName();
        Integer dbStatus = spaceDetail.getSchemaStatus();
        String clusterIp = spaceDetail.getSchemaDetail().getClusterIp();
        Object obj = createThreadLocalObject(customerId, db_master_id, dbName, false, dbStatus, userId, accountStatus, clusterIp, userDomain);
        LOGGER.finer("Thread local set in setThreadLocalForDomain "+obj);
        tl.set(obj);
        return oldObject;

    }

    /**
     * A null id is treated as 1. No login name is stored, so getDomainName returns null on such a
     * thread.
     */
    public static Object setThreadLocalForSQId(Long sqId) throws Exception {
        Object oldObject = tl.get();
        if (sqId == null) {
            sqId = new Long(1);
        }
        SpaceDetail spaceDetail = getSpaceDetail(sqId);
		log(Level.FINER,"SpaceDetail of {0} fetched {1} ",sqId,spaceDetail);
        Integer accountStatus = spaceDetail.getAccountStatus();
        Long customerId = spaceDetail.getSchemaID();
        Long db_master_id = spaceDetail.getClusterID();
        String dbName = spaceDetail.getSchemaName();
        Integer dbStatus = spaceDetail.getSchemaStatus();
        String clusterIp = spaceDetail.getSchemaDetail().getClusterIp();
        Object obj = createThreadLocalObject(customerId, db_master_id, dbName, false, dbStatus, sqId, accountStatus, clusterIp,null);
        LOGGER.finer("Thread local set in setThreadLocalForSQId "+obj);
        tl.set(obj);
        return oldObject;
    }
    
    public static Object setThreadLocalForGeneratedId(Long generateId) throws Exception {
        if (DSParams.is_multi_grid) {
			throw new Exception("With multi grid deployment enabled generated id's cannot be used for setting ThreadLocal");
		}
        // The block number comes from integer division. For a block size B, ids 0 to B-1 give 1
        // (main database), and ids B to 2B-1 give 2. Because of Math.abs, -1 to -(B-1) also give
        // 1. For example, with B = 1000 the id 2500 gives 2 + 1 = 3.
        long sqGenId = Math.abs((generateId / DSParams.SQ_BLOCK_SIZE)) + 1;
        LOGGER.log(Level.FINER," SQgenerationId = {0} ", new Long(sqGenId));
        if (sqGenId == 1) {
            return setToMainDatabase();
        } else {
            boolean isAuditGeneratedIdLookup = Configuration.getBoolean("audit.generatedid.lookup");
            boolean isMailGeneratedIdLookup = Configuration.getBoolean("sas.mail.generatedid.lookup");
            // The unsynchronized flag check keeps later calls out of the synchronized method once
            // a trace has been sent.
            if((isMailGeneratedIdLookup || isAuditGeneratedIdLookup) && !isGeneratedIdLookupMailed) { 
            	mailGeneratedIdLookup(isAuditGeneratedIdLookup, isMailGeneratedIdLookup);
            }
            return setThreadLocalForSQId(new Long(sqGenId));
        }
    }
    
    public static boolean isIdInMainDBRange(Long generateId) throws Exception {
        // Uses the same block formula but skips the multi-grid check, so it works on any
        // deployment; true only for the first block.
        long sqGenId = getUserIdForGenId(generateId,true);
        LOGGER.log(Level.FINER," SQgenerationId = {0} ", new Long(sqGenId));
        if (sqGenId == 1) {
            return true;
        }
        return false;
    }
    
     private static long getUserIdForGenId(Long generateId, boolean avoidMultiGridCheck) throws Exception {
        if (!avoidMultiGridCheck && DSParams.is_multi_grid) {
			throw new Exception("With multi grid deployment enabled generated id's cannot be used for setting ThreadLocal");
		}
        return Math.abs((generateId / DSParams.SQ_BLOCK_SIZE)) + 1;
    }
    
    public static long getUserIdForGenId(Long generateId) throws Exception {
        return getUserIdForGenId(generateId,false);
    }
    
     /**
      * A String argument is looked up by space name, and any other argument is cast to Long and
      * looked up by space id. The second argument is true unless this is a sign-up thread. The
      * caller's value is restored in the finally block.
      */
     private static SpaceDetail getSpaceDetail(Object loginName_or_userDomainID) throws Exception {
        Object oldObject = setToMainDatabase();
        boolean isSignUpThread = SignupThreadLocal.isSignUpThread();
        try{
            SpaceDetail detail= null;
            if (loginName_or_userDomainID instanceof String) {
                String loginName = (String) loginName_or_userDomainID;
                detail = SpaceDetailCache.getForSpaceName(loginName, !isSignUpThread);
            } else {
                 Long userDomainID = (Long) loginName_or_userDomainID;
                 detail = SpaceDetailCache.getForSpaceID(userDomainID, !isSignUpThread);
            }   
            return detail;
        }
        finally
        {
           setThreadLocal(oldObject);            
        }
        
    }
    
    private static Object createThreadLocalObject(Long customer_id, Long db_master_id, String dbName, boolean isPublic, Integer dbStatus, Long user_id, Integer accountStatus, String clusterIp,String loginName) throws Exception {
        // The extra user id, account status and login name are added only when the base map exists
        // and each value is non-null.
        Map obj = (Map) createThreadLocalObject(customer_id, db_master_id, dbName, isPublic, dbStatus, clusterIp);
        if (obj != null && user_id != null) {
            obj.put(USER_ID, user_id);
        }
        if (obj != null && accountStatus != null) {
            obj.put(ACCOUNT_STATUS, accountStatus);
        }
        if (obj != null && loginName!= null) {
            obj.put(LOGIN_NAME, loginName);
        }
        return obj;
    }

    public static boolean isAccountActive() throws Exception {
        boolean status = false;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Integer accountStatus = (Integer)map.get(ACCOUNT_STATUS);
            Integer dbStatus = (Integer)map.get(SCHEMA_STATUS);
            // A missing status counts as active. For example, schema status 1 with no account
            // status gives true, while account status 2 gives false.
            if ((dbStatus == null || dbStatus == 1) && (accountStatus == null || accountStatus == 1)) {
                status = true;
            }
        }
        return status;
    }

    public static boolean isSchemaActive() throws Exception {
        boolean status = false;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Integer dbStatus = (Integer)map.get(SCHEMA_STATUS);
            if (dbStatus == null || dbStatus == 1) {
                status = true;
            }
        }
        return status;
    }

    /**
     * @return Thread Local customer_id
     * @throws java.lang.Exception
     */
    public static Long getCustomerId() throws Exception {
        Long customerId = null;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            customerId = (Long)map.get(CUSTOMER_ID);
        }
        return customerId;
    }

    /**
     * @return Thread Local cluster_ip
     * @throws java.lang.Exception
     */
    public static String getClusterIp() throws Exception {
        String clusterIp = null;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            clusterIp = (String)map.get(CLUSTER_IP);
        }
        return clusterIp;
    }

    /**
     * @return Thread Local db_master_id
     * @throws java.lang.Exception
     */
    public static Long getDBMasterId() throws Exception {
        // The main master id is the answer only when no map is held; a map without the key, such
        // as one built by setThreadLocal(Long, String), yields null.
        Long dbMasterId = DSParams.DBMASTERID;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            dbMasterId = (Long)map.get(DB_MASTER_ID);
        }
        return dbMasterId;
    }

    /**
     * @return Thread Local current database name
     * @throws java.lang.Exception
     */
    public static String getSchemaName() throws Exception {
        // As with getDBMasterId, the main schema name is used only when there is no map, and a map
        // without the key yields null.
        String dbName = DSParams.SCHEMA_NAME;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            dbName = (String)map.get(SCHEMA_NAME);
        }
        return dbName;
    }

    /**
     * @param obj - ThreadLocal Object
     * @return customerID of ThreadLocal Object
     * @throws java.lang.Exception
     */
    public static Long getCustomerId(Object obj) throws Exception {
        // Meant for a value saved from an earlier switch; a saved null stood for the main
        // database, so it maps to the main customer id.
        if (obj != null) {
            Map map = (Map) obj;
            return (Long)map.get(CUSTOMER_ID);
        }
        return DSParams.MAIN_CUSTOMER_ID;
    }

    public static Long getUserId() throws Exception {
        Long customerId = null;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            customerId = (Long)map.get(USER_ID);
            if (customerId != null) {
                return customerId;
            }
        }
        // Falls back to 1, the user id that the main-database map also carries.
        return new Long(1);
    }

    public static void disableScoping() throws Exception {
        Map map = (Map) getThreadLocal();
        // The map is changed in place; threads started from this one hold their own copy.
        map.put(SCOPED, Boolean.FALSE);
        // Setting the same map again leaves the value as it was; the put above has already taken
        // effect.
        tl.set(map);
    }
    public static void enableScoping() throws Exception {
        Map map = (Map) getThreadLocal();
        map.put(SCOPED, Boolean.TRUE);
        tl.set(map);
    }
    public static boolean isScoped() throws Exception {
        // Scoping is on by default; only an explicit FALSE turns it off.
        boolean scoped = true;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Boolean is_scoped = (Boolean)map.get(SCOPED);
            if (is_scoped != null) {
                scoped = is_scoped.booleanValue();
            }
        }
        return scoped;
    }

    public static void setThreadLocalForScoping(boolean requiresScoping) throws Exception {
        Map map = (Map) getThreadLocal();
        map.put(REQUIRES_SCOPING, requiresScoping);
        tl.set(map);
    }

    public static boolean requiresScoping() throws Exception {
        // Unlike SCOPED, this flag defaults to false when absent.
        boolean required = false;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Boolean requiresScope = (Boolean)map.get(REQUIRES_SCOPING);
            if (requiresScope != null) {
                required = requiresScope.booleanValue();
            }
        }
        return required;
    }

    public static Object setThreadLocalForMetaDataAccess() throws Exception {
        // Selects the metadata schema on the main master id and returns the previous value for
        // restoring.
        return setThreadLocal(DSParams.DBMASTERID, SASPreProcessor.metadataSchema);
    }
    public static void setThreadLocalForMainMetaDataAccess(boolean mainMetaDataAccess) throws Exception {
        Map map = (Map) getThreadLocal();
        map.put(MAIN_METADATA_ACCESS, mainMetaDataAccess);
        tl.set(map);
    }
    public static boolean isMainMetaDataAccess() throws Exception {
        boolean mainAccess = false;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Boolean mainMetaDataAccess = (Boolean)map.get(MAIN_METADATA_ACCESS);
            if (mainMetaDataAccess != null) {
                mainAccess = mainMetaDataAccess.booleanValue();
            }
        }
        return mainAccess;
    }

    public static Long getMainDBMasterId() {
        return DSParams.DBMASTERID;
    }

    public static Long getMainCustomerId() {
        return DSParams.MAIN_CUSTOMER_ID;
    }

    public static void setThreadLocalForWebRequest(boolean isWebRequest) throws Exception {
        Map map = (Map) getThreadLocal();
        map.put(IS_WEB_REQUEST, isWebRequest);
        tl.set(map);
    }
    
    public static boolean isWebRequest() throws Exception {
        boolean webRequest = false;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Boolean isWebRequest = (Boolean)map.get(IS_WEB_REQUEST);
            if (isWebRequest != null) {
                webRequest = isWebRequest;
            }
        }
        return webRequest;
    }

    public static void setThreadLocalForCache(boolean isWebCacheReq) throws Exception {
        Map map = (Map) getThreadLocal();
        if(map!=null){
            map.put(IS_WEB_CACHE_REQ, isWebCacheReq);
            tl.set(map);
        }
    }
    
    public static boolean isWebCacheRequired() throws Exception {
        // The cache flag counts only on a web request, so both flags must be true.
        if(!isWebRequest()){
            return false;
        }
        boolean cacheRequired = false;
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Boolean isWebCacheReq = (Boolean)map.get(IS_WEB_CACHE_REQ);
            if (isWebCacheReq != null) {
                cacheRequired = isWebCacheReq;
            }
        }
        return cacheRequired;
    }
    
    public static boolean isMainDBThread() throws Exception {
        String dbName = getSchemaName();
        // If the main schema name is null, every thread counts as a main-database thread;
        // otherwise the current schema name must match it, and a map without a schema name gives
        // false.
        if(DSParams.SCHEMA_NAME != null && !(DSParams.SCHEMA_NAME).equals(dbName)){
            return false;
        }
        return true;
    }

    public static boolean isMetaDataDBThread() throws Exception {
        String dbName = getSchemaName();
        // Before the service has started, every thread counts as a metadata thread.
        if(SASDataSource.SAS_SERVICE_STARTED && !(SASPreProcessor.metadataSchema).equals(dbName)){
            return false;
        }
        return true;
    }

    public static void setMetaDataInfoCreation(boolean isMDCreation) throws Exception {
        Map map = (Map) getThreadLocal();
        if (map != null) {
            // No tl.set is needed because the map held by the thread is changed in place.
            map.put(IS_MDCREATION, isMDCreation);
        }
    }
    public static boolean isMetaDataInfoCreation() throws Exception {
        Map map = (Map) getThreadLocal();
        if (map != null) {
            Boolean isMetaDataInfoCreation = (Boolean)map.get(IS_MDCREATION);
            if (isMetaDataInfoCreation != null) {
                return isMetaDataInfoCreation;
            }
        }
        return false;
    }

    private static void log(Level level,String str,Object... args) {
        LOGGER.log(level,str,args);
    }

    public static Object cloneAndGet() throws Exception {
        try{
        	// Returns a shallow copy without the web-request, cache and metadata-creation flags,
        	// so later changes to the copy don't reach this thread's map.
        	HashMap obj = (HashMap) getThreadLocal();
			obj = (HashMap)obj.clone();
			obj.remove(SASThreadLocal.IS_WEB_REQUEST);
			obj.remove(SASThreadLocal.IS_WEB_CACHE_REQ);
			obj.remove(SASThreadLocal.IS_MDCREATION);
			return obj;
		} catch (Exception excp) {
			LOGGER.severe("Exception while cloning thread local: " +excp);
		}
		// Any failure, such as a held value that is not a HashMap, is logged and the thread's own
		// value is returned uncopied.
		return getThreadLocal();
    }

    public static boolean isPostgresDBThread() throws Exception {
        return  ("POSTGRES".equals(SASDataSource.getUserDBType()));  
    }
    
    public static boolean isMysqlDBThread() throws Exception {
        return ("MYSQL".equals(SASDataSource.getUserDBType()));   
    }
    
    /**
     * Set only after an audit or mail succeeds, so a failed attempt is retried on the next lookup;
     * volatile so the unsynchronized check sees it.
     */
    private static volatile boolean isGeneratedIdLookupMailed = false;
    
    private static synchronized void mailGeneratedIdLookup(boolean isAuditGeneratedIdLookup, boolean isMailGeneratedIdLookup) {
        // Checked again inside the lock so that threads queued behind the first one return without
        // sending a second trace.
        if (isGeneratedIdLookupMailed) {
            return;
        }
        String auditType = "Generated ID Lookup";
        StringBuilder tracePrint = new StringBuilder();
        Object obj = null;
        try {
            // The audit and the grid configuration query run on the main database. If the previous
            // value was null, the finally block leaves the thread on the main database.
            obj = SASThreadLocal.setToMainDatabase();
            StackTraceElement[] traces = new Throwable().getStackTrace();
            // Frame 0 is this method, so the loop keeps at most four caller frames, from 1 up to
            // len - 1.
            int len = traces.length < 5 ? traces.length : 5;
            for(int i=1; i < len ; i++) {
                tracePrint.append(traces[i].toString()).append("<BR>");//No I18N
            }
            if(isAuditGeneratedIdLookup) {
                String affectedNode = APIFactory.getGridRemote().getLocalServerAddress();
                APIFactory.getAuditLocal().audit(tracePrint.toString(), affectedNode, auditType);
            }
            if(isMailGeneratedIdLookup) {
                Map<String, String> propVsValue = DBUtil.getResultSetAsMap(QueryProvider.get("com.adventnet.sas.util.SiteReplicationUtil.getGridConfValues", "'zoho-mail-id','zoho-from-mail-id'"));//No I18N
                String html = "Dear Team,<BR><BR>Generated ID Lookup is called in the below part of the code.<BR><BR><B>Stack Trace:</B><BR>"+tracePrint.toString();//No I18N
                // Both addresses come from configuration first, falling back to the grid
                // configuration values read above.
                AuditMonitorTask.sendMail(html, "Generated ID Lookup - Trace", Configuration.getString("zoho-mail-id",propVsValue.get("zoho-mail-id")) , Configuration.getString("zoho-from-mail-id",propVsValue.get("zoho-from-mail-id")));//No I18N
            }
            isGeneratedIdLookupMailed = true;
        } catch(Exception e) {
            String msg = "Exception occurred while mailing/auditing trace for generatedId lookup " + e.getMessage();//No I18N
            LOGGER.log(Level.SEVERE, msg);
            LOGGER.log(Level.FINE, msg, e);
        } finally {
            try {
                if (Objects.nonNull(obj)) {
                    SASThreadLocal.setThreadLocal(obj);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "Exception while reverting the threadlocal" , ex);
            }
        }
    }
}
