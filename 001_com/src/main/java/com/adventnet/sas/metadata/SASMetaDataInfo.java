/*
 * Routes metadata lookups and changes between the static definitions held by the LocalMetaDataInfo
 * superclass and a per-user metadata instance returned by getMetaDataInfo(). Most overrides pick a
 * side by deployment mode and thread. In compact deployment, calls made before the SAS service is
 * marked started go to the superclass. Otherwise, calls on main-DB or metadata-DB threads go to
 * the superclass. All other calls go to the instance cached for the thread's user. Per-user
 * instances live in a shared LRU map, are checked against a version number kept through
 * CacheHandler.redisWrapper, and each change made here bumps that version so other cached copies
 * holding the old number get evicted.
 */
package com.adventnet.sas.metadata;

import com.adventnet.db.persistence.metadata.CustomFieldDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.LocalMetaDataInfo;
import com.adventnet.db.persistence.metadata.util.MetaDataInfo;
import com.adventnet.db.persistence.metadata.util.OnDemandMetaDataInfo;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.sas.ds.SASDataSource;
import com.adventnet.sas.ds.SASThreadLocal;
import com.adventnet.sas.server.GridService;
import com.adventnet.sas.signup.SASUtil;
import com.adventnet.sas.startup.SASStartup;
import com.zoho.cache.cg.CacheHandler;
import com.zoho.cache.cg.CacheKey;
import com.zoho.cache.cg.LRUMap;
import com.zoho.conf.Configuration;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SASMetaDataInfo extends LocalMetaDataInfo implements MetaDataInfo {
	private static final Logger LOGGER = Logger.getLogger(SASMetaDataInfo.class.getName());
	/**
	 * Shared across all instances and keyed by getCacheKey(). Entries leave the map when the
	 * version check fails, when loading fails, when propagating a change fails, and when
	 * cleanUpMDICache evicts idle entries.
	 */
	private static LRUMap<CacheKey,WrappedMetaDataInfo> userIDVsMetaData = new LRUMap<CacheKey,WrappedMetaDataInfo>(5000, 10, 15, TimeUnit.MINUTES);
	private static String segmentName="SASMETADATAINFO";
	/**
	 * Milliseconds between version checks for one cached entry. The configured value is in
	 * seconds: the default 5 gives 5 * 1000 = 5000 ms.
	 */
	private static long redisPollingInterval = Configuration.getInteger(SASMetaDataInfo.class.getName()+".redisPollingInterval",5)*1000L;
	/**
	 * Static, so one instance's constructor changes it for every caller. When true, each user's
	 * instance is a LocalMetaDataInfo that gets every module dictionary loaded into it. When
	 * false, it is an OnDemandMetaDataInfo and no eager load runs.
	 */
	private static boolean loadAllTables = true; // Query SAS DB for all metadata tables by default.
	/**
	 * Holds TRUE only while the current thread is inside the dictionary-loading loop. A nested
	 * getMetaDataInfo call on that thread sees a non-null value and skips the loop, instead of
	 * re-entering the load (the monitor on the wrapper is re-entrant, so it would not block).
	 */
	private static ThreadLocal metaDataLoadingFlag = new ThreadLocal();
	private static Object mutex = new Object(); // Mutex object to ensure MetaDataInfo is not loaded by multiple threads.
	/**
	 * Extra attempts allowed after the first failure. With the default 1, loading is tried at most
	 * twice before the error is thrown.
	 */
	private static final int LOAD_METADATAINFO_RETRIES = Configuration.getInteger(SASMetaDataInfo.class.getName()+".loadMetaDataInfoRetries",1);
	
	/**
	 * Filled once, lazily, on the first initTemplateMetaHandler call made after the grid service
	 * has started. It is never refreshed afterwards.
	 */
	private Set<String> moduleNames;

	/**
	 * If a TableListProvider is configured, metadata switches to on-demand loading for all users,
	 * because loadAllTables is static.
	 */
	public SASMetaDataInfo() {
		LOGGER.info("SASMetadataInfo is getting initialized.........");
		String tableListProvider = Configuration.getString("com.adventnet.db.persistence.metadata.util.TableListProvider");
		if(tableListProvider != null)
		{
			loadAllTables = false;
		}
		LOGGER.fine("loadAllTables = "+loadAllTables);
	}
	
	/**
	 * Before GridService has started, every dictionary gets the handler class it asked for. After
	 * that, only dictionaries named in SASUtil's module list keep it, and all others get
	 * DummyTemplateHandler. Any checked failure is rethrown as a RuntimeException.
	 */
	@Override
	protected void initTemplateMetaHandler(String ddName, String className) {
	    try {
	        if(!GridService.isStarted) {
                super.initTemplateMetaHandler(ddName, className);
                return;
            }
            if(moduleNames == null) {
                moduleNames = new HashSet<String>(SASUtil.getModuleNames());
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info("SASMetadataInfo module names........." + moduleNames);
                }
            }
	        if(moduleNames.contains(ddName)) {
	            super.initTemplateMetaHandler(ddName, className);
	        } else {
	            super.initTemplateMetaHandler(ddName, DummyTemplateHandler.class.getName());
	        }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
	}

	
	
	/**
	 * Returns the current user's cached instance, creating it under the static mutex on a miss.
	 * The cache is checked again inside the lock, so two threads racing on the same miss build
	 * just one instance. Dictionary loading then runs under a lock on the wrapper itself, so one
	 * user's load does not hold the mutex that other users need to create their entries. Any
	 * failure removes the user's entry and is rethrown as MetaDataException.
	 */
	public MetaDataInfo getMetaDataInfo() throws MetaDataException {

		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine("loadAllTables in getMetaDataInfo = "+loadAllTables);
		}
		Long userID = getUserId();
		CacheKey key = getCacheKey();
		try
		{
			try {
				WrappedMetaDataInfo wrappedMdi = getWrappedMetaDataInfoFromCache(key);
				if (wrappedMdi == null) {
					// Synchronize the mutex object here to ensure MetaDataInfo is not loaded by multiple threads. 
					synchronized(mutex) {
						// Check cache again. After acquiring the mutex
						wrappedMdi = getWrappedMetaDataInfoFromCache(key);
						if (wrappedMdi == null) {
							if (loadAllTables) {
								wrappedMdi = new WrappedMetaDataInfo(new LocalMetaDataInfo());
							}
							else {
								wrappedMdi = new WrappedMetaDataInfo(new OnDemandMetaDataInfo());
							}
							putWrappedMetaDataInfoInCache(key, wrappedMdi);
						}
					}
				}
	
				// Cheap check outside the lock. The while condition repeats it inside the lock, so
				// a thread that waited while another finished loading does not load again.
				if (loadAllTables && !wrappedMdi.mdi.isLoaded()) {
	
					// Synchronize the wrappedMdi object. To ensure that MetaDataInfo is not loaded by multiple threads in parallel.
					synchronized(wrappedMdi) {
						// Read once, before the loop. A nested call on a thread that is already
						// loading sees TRUE here and returns the instance as it currently stands.
						Boolean b = (Boolean) metaDataLoadingFlag.get();
						int retryCnt = 0;
						while (!wrappedMdi.mdi.isLoaded() && b == null && retryCnt <= LOAD_METADATAINFO_RETRIES) {
							// Marks the thread for the duration of the load. The outer finally
							// resets it on every exit path, including a nested return.
							SASThreadLocal.setMetaDataInfoCreation(true);
							metaDataLoadingFlag.set(Boolean.TRUE);
							if (LOGGER.isLoggable(Level.FINE)) {
								LOGGER.log(Level.FINE, "Going to load data-dictionary for user with id {0}.", userID);
							}
							try {
								SchemaBrowserUtil.loadAllModuleDDInMetaDataInfo(wrappedMdi.mdi);
								// Set only after the whole load succeeds. A failure leaves the
								// flag false, so the next attempt, or a later call, reloads into
								// the same instance.
								wrappedMdi.mdi.setLoaded(true);
								if (LOGGER.isLoggable(Level.FINE)) {
									LOGGER.log(Level.FINE, "Added data-dictionary for user with id {0} to the metadata cache.", userID);
								}
								break;
							}
							catch(Exception excp) {
								// Example with the default of one retry: attempt 0 fails, so
								// retryCnt becomes 1 and the error is logged; attempt 1 fails with
								// retryCnt equal to 1, so the exception is thrown and reaches the
								// outer catch.
								if(retryCnt == LOAD_METADATAINFO_RETRIES) {
									throw excp;
								}
								else {
									retryCnt++;
									LOGGER.log(Level.INFO, "Exception occured while loading MetaDataInfo", excp);
									LOGGER.log(Level.INFO, "Retrying to load MetaDataInfo for user: {0}; Attempt: {1}, Total Retries: {2}", new Object[] {userID, retryCnt, LOAD_METADATAINFO_RETRIES});
								}
							}
							finally {
								// Cleared after every attempt, so later unrelated calls on this
								// thread are not mistaken for nested ones.
								metaDataLoadingFlag.set(null);
							}
						}
					}
				}
				return wrappedMdi.mdi;
			}
			catch(Exception ex) {
				//If an exception occurs while loading the MDI, need to remove the entry from cache.
				// Unable to load meta-data.
				if (userID != null) {
					try {
						// Dropping the entry makes the next call build a fresh instance, rather
						// than reuse one left half-loaded.
						removeMetaDataCache(key);
					}
					catch(Exception exp) {
						throw new MetaDataException("",exp);
					}
				}
				throw new MetaDataException("",ex);
			}
	
		}
		finally{
			try{
				// Runs on success, on failure and on the nested early return, so the creation flag
				// never outlives this call.
				SASThreadLocal.setMetaDataInfoCreation(false);
			}
			catch(Exception ex)
			{
				throw new MetaDataException("",ex);
			}
		}
	
	
	
	}
	
	// Note: Some of the implementation overridden by this class does not throw exception, with the assumption that they are invoked from DB thread.
	// If they are not from DB thread, then return null instead of throwing exception. So, the client should check for null. 
	// Note: Returning null is not possible for each and every method implemented here. 
	
	private static WrappedMetaDataInfo getWrappedMetaDataInfoFromCache(CacheKey key) throws MetaDataException {
		// Returns the cached wrapper, comparing its version with the shared one at most once per
		// redisPollingInterval. If the shared version is missing or newer, the entry is evicted
		// and null is returned, and the caller rebuilds it. Example: cached version 3 and shared
		// version 4 means evict; shared version 3 means keep it and restart the interval from now.
		WrappedMetaDataInfo wrappedMdi = userIDVsMetaData.get(key);
		if (wrappedMdi == null) {
			return null;
		}		
		long currentTime = System.currentTimeMillis();
		if (currentTime > wrappedMdi.getPreviousCheckTime()+redisPollingInterval) {
			Long cacheVersionInRedis = CacheHandler.redisWrapper.getCacheVersionNum(key);
			if (cacheVersionInRedis == null || wrappedMdi.getCacheVersion() < cacheVersionInRedis )
			{
				removeMetaDataCache(key);
				return null;
			}
			wrappedMdi.setPreviousCheckTime(currentTime);
		}
		return wrappedMdi;
	}
	
	private static void putWrappedMetaDataInfoInCache(CacheKey key, WrappedMetaDataInfo wrappedMdi) throws Exception {
		// Stamps the wrapper with the current shared version before it is cached, which gives
		// getWrappedMetaDataInfoFromCache a baseline to compare against. A missing shared version
		// is first seeded through addAndFetchCacheVersion with 0.
		Long cacheVersionFromRedis = CacheHandler.redisWrapper.getCacheVersionNum(key);
		if (cacheVersionFromRedis == null)
		{
			try {
				cacheVersionFromRedis = CacheHandler.redisWrapper.addAndFetchCacheVersion(key, 0L);
			}
			catch(Exception e) {
				// Just log and proceed; the cache version then defaults to 0.
				LOGGER.log(Level.INFO,"Exception while doing addAndFetchCacheVersion number operation in redis. Exception details - ",e);
			}
		}
		wrappedMdi.setCacheVersion(cacheVersionFromRedis == null ? 0L : cacheVersionFromRedis);
		userIDVsMetaData.put(key, wrappedMdi);
		
	}
	
	/**
	 * Bumps the local wrapper's version first and then the shared version, so copies elsewhere
	 * that still hold the older number fail their next poll. Any failure evicts the local entry so
	 * that it reloads, and is logged rather than thrown, so the metadata change that was already
	 * made stands.
	 */
	private static void propagateCachedDataupdation(CacheKey key)
	{
		try
		{
			WrappedMetaDataInfo wrappedMdi = getWrappedMetaDataInfoFromCache(key);
			if (wrappedMdi != null) {
				wrappedMdi.incCacheVersion();
			}
			LOGGER.log(Level.INFO, "propagating cached data change for {0}", getUserId() );
			CacheHandler.redisWrapper.updateCacheVersionNum(key);
		}
		catch(Exception exc)
		{
			removeMetaDataCache(key);
			LOGGER.log(Level.SEVERE, "Exception while propagating cached data change for user ID", exc);
		}

	}
	

	/**
	 * Pairs the thread's user ID with a fixed segment name. If SASThreadLocal cannot supply a user
	 * ID, this throws MetaDataException.
	 */
	private static CacheKey getCacheKey() throws MetaDataException {
		return new CacheKey(getUserId(),segmentName);
	}
	
	/**
	 * True for metadata-DB and main-DB threads. Outside compact deployment, such threads use only
	 * the superclass's static definitions.
	 */
	private boolean isMainDB() throws MetaDataException {
		try {
			return (SASThreadLocal.isMetaDataDBThread() || SASThreadLocal.isMainDBThread());
		}
		catch(Exception ex) {
			throw new MetaDataException("Exception while getting whether it is main db thread", ex);
		}
	}
	
	// Treats a failure while checking the thread as the main DB thread.
	private boolean isMainDBWithoutException() {
		try {
			return isMainDB();
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE,"", ex);
			return true;
		}
	}	
	
	private static boolean isCompactDeployment(){
		return SASStartup.IS_COMPACT_DEPLOYMENT;
	}
	
	private static boolean isStartup(){
		// Startup is the period before SASDataSource marks the SAS service as started.
		return (!SASDataSource.SAS_SERVICE_STARTED);
	}
	
	/**
	 * In compact deployment, only startup calls go to the superclass, whatever the thread.
	 * Otherwise, main-DB threads go to the superclass. Every other path adds the table to the
	 * user's instance and then propagates a version bump.
	 */
	@Override
	public void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException {
		
		if(isCompactDeployment()) {
			if(isStartup()){
				super.addTableDefinition(moduleName,td);
				return;
			}
		}
		else if(isMainDB()) {
			super.addTableDefinition(moduleName,td);
			return;
		}

		// If the user's instance has no dictionary for this module yet, an empty DataDictionary is
		// registered before the table is added to it.
		DataDictionary dd = getMetaDataInfo().getDataDictionary(moduleName);
		if (dd == null) {
		    dd = new DataDictionary(moduleName);
		    getMetaDataInfo().addDataDictionaryConfiguration(dd);
		}
		getMetaDataInfo().addTableDefinition(moduleName,td);
		// Now we know the meta-data is updated. So, update cache version.
		propagateCachedDataupdation(getCacheKey());
		return;
	}
	
	/**
	 * Uses the same routing as addTableDefinition. The version is bumped only if the alter returns
	 * normally; an exception skips the propagation.
	 */
	@Override
	public void alterTableDefinition(AlterTableQuery atq) throws MetaDataException {
		if(isCompactDeployment()) {
			if(isStartup()){
				super.alterTableDefinition(atq);
				return;
			}
		}
		else if(isMainDB()) {
			super.alterTableDefinition(atq);
			return;
		}		
		getMetaDataInfo().alterTableDefinition(atq);
		
		// Now we know the meta-data is updated. So, update cache version.
		propagateCachedDataupdation(getCacheKey());
		return;
	}

	/**
	 * The static definition wins. The user's instance is consulted only on a miss. Because
	 * isMainDBWithoutException is used, a failed thread check counts as main DB, and the method
	 * returns null instead of throwing.
	 */
	@Override
	public TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException { 

		TableDefinition td = super.getTableDefinitionByName(tableName);
		if (td == null) {
			if(isCompactDeployment()) {
				if(!isStartup()){
					td = getMetaDataInfo().getTableDefinitionByName(tableName);
				}
			}
			else if (!isMainDBWithoutException()) {
				td =getMetaDataInfo().getTableDefinitionByName(tableName);
			}
		}

		return td;
	}

	/**
	 * Same lookup order as getTableDefinitionByName, but here a failure in the thread check
	 * propagates as MetaDataException.
	 */
	@Override
	public ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) throws MetaDataException { 
		ForeignKeyDefinition fkd = super.getForeignKeyDefinitionByName(fkName);
		if (fkd == null) {
			if(isCompactDeployment()) {
				if(!isStartup()){
					fkd = getMetaDataInfo().getForeignKeyDefinitionByName(fkName);
				}
			}
			else if (!isMainDB()) {
				fkd =getMetaDataInfo().getForeignKeyDefinitionByName(fkName);
			}
		}	
		return fkd;
	}

	/**
	 * A null result for a table the superclass defines is returned as is; only tables unknown to
	 * the superclass fall back to the user's instance.
	 */
	@Override
	public List getAllRelatedTableDefinitions(String tableName) throws MetaDataException {
		List tds = super.getAllRelatedTableDefinitions(tableName);
		if(tds == null && !isSystemTable(tableName)) {
			if(isCompactDeployment()) {
				if(!isStartup()){
					tds = getMetaDataInfo().getAllRelatedTableDefinitions(tableName);
				}
			}
			else if(!isMainDB()) {
				tds = getMetaDataInfo().getAllRelatedTableDefinitions(tableName);
			}
		}
		return tds;
	}
	
	/**
	 * Whether the fallback is skipped for a static table depends on tableName1 alone; tableName2
	 * is not checked.
	 */
	@Override
	public List getForeignKeys(String tableName1, String tableName2) throws MetaDataException {
		List fks = super.getForeignKeys(tableName1,tableName2);
		if(isCompactDeployment()) {
			if(fks == null && !isSystemTable(tableName1)) {
				if(!isStartup()) {
					fks = getMetaDataInfo().getForeignKeys(tableName1,tableName2);
				}
			}
		}
		else if(fks == null && !isSystemTable(tableName1)) {
			if(!isMainDB()) {
				fks = getMetaDataInfo().getForeignKeys(tableName1,tableName2);
			}
		}
		return fks;
	}
	
	/**
	 * Here "system" means that the superclass's static metadata defines the table. Dynamic and
	 * unknown tables both return false.
	 */
	private boolean isSystemTable(String tableName) throws MetaDataException {
		try {
			return (super.getTableDefinitionByName(tableName) != null) ;
		}
		catch(Exception ex) {
			throw new MetaDataException("", ex);
		}
	}

	/**
	 * Failures in the user lookup are logged, and the method returns null rather than throwing.
	 */
	@Override
	public String getModuleNameOfTable(String tableName) {
		String moduleName=super.getModuleNameOfTable(tableName);
		try {
			if(isCompactDeployment()) {
				if(moduleName == null && !isStartup()) {
					moduleName = getMetaDataInfo().getModuleNameOfTable(tableName);
				}
			}
			else if(moduleName == null && !isMainDB()) {
				moduleName = getMetaDataInfo().getModuleNameOfTable(tableName);
			}			
		}
		catch(MetaDataException mde) {
			LOGGER.log(Level.SEVERE,"", mde);
		}
		return moduleName;
	}
	
	/**
	 * A table whose module the superclass knows is always removed through the superclass. Only
	 * unknown tables, outside startup or main-DB threads, are removed from the user's instance.
	 */
	@Override
	public boolean removeTableDefinition(String tableName)throws MetaDataException {
		String moduleName=super.getModuleNameOfTable(tableName);

		if(isCompactDeployment()) {
			if(moduleName == null && !isStartup()) {
				boolean removed = getMetaDataInfo().removeTableDefinition(tableName);
				if(removed) {
					// Update cache version only, if table is removed from meta data
					propagateCachedDataupdation(getCacheKey());
				}
				return removed;
			}
		}
		else if(moduleName == null && !isMainDB()) {
			boolean removed = getMetaDataInfo().removeTableDefinition(tableName);
			if(removed) {
				// Update cache version only, if table is removed from meta data
				propagateCachedDataupdation(getCacheKey());
			}
			return removed;
		}
		return super.removeTableDefinition(tableName);
	}
	
	
	/**
	 * A failure during the fallback is logged, and the superclass's result, which may be null, is
	 * returned.
	 */
	@Override
	public List getReferringForeignKeyDefinitions(String tableName) {
		List rfk = super.getReferringForeignKeyDefinitions(tableName);
		
		try{
			if(isCompactDeployment()) {
				if(rfk == null && !isSystemTable(tableName) && !isStartup()) {
					rfk = getMetaDataInfo().getReferringForeignKeyDefinitions(tableName);
				}
			}
			else if(rfk == null && !isSystemTable(tableName) && !isMainDB()) {
				rfk = getMetaDataInfo().getReferringForeignKeyDefinitions(tableName);
			}
		}
		catch(MetaDataException mde){
			LOGGER.log(Level.SEVERE,"", mde);
		}
		 
		return rfk;
	}
	/**
	 * Unlike the single-argument form, failures here propagate to the caller.
	 */
	@Override
	public List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException {
		List rfk = super.getReferringForeignKeyDefinitions(tableName,columnName);
		
		if(isCompactDeployment()) {
			if(rfk == null && !isSystemTable(tableName) && !isStartup()) {
				rfk = getMetaDataInfo().getReferringForeignKeyDefinitions(tableName,columnName);
			}
		}
		else if(rfk == null && !isSystemTable(tableName) && !isMainDB()) {
			rfk = getMetaDataInfo().getReferringForeignKeyDefinitions(tableName,columnName);
		}
		return rfk;
	}
	/**
	 * An empty list counts as a miss, just like null. Example: the superclass returns [] for a
	 * dynamic table, so the user's referring names are returned instead.
	 */
	@Override
	public List getReferringTableNames(String tableName){
		List rtn = super.getReferringTableNames(tableName);
		try{
			if(isCompactDeployment()) {
				if((rtn == null || rtn.size() == 0) && !isSystemTable(tableName) && !isStartup()) {
					rtn = getMetaDataInfo().getReferringTableNames(tableName);
				}
			}
			else if((rtn == null || rtn.size() == 0) && !isSystemTable(tableName) && !isMainDB()) {
				rtn = getMetaDataInfo().getReferringTableNames(tableName);
			}
		}
		catch(MetaDataException mde) {
			LOGGER.log(Level.SEVERE,"", mde);
		}
		return rtn;
	}
	/**
	 * Dumps the user's instance outside startup or main-DB threads, and the static metadata
	 * otherwise. A MetaDataException is logged and not thrown.
	 */
	@Override
	public void dump() {

		try {
			if(isCompactDeployment()) {
				if(!isStartup()){
					getMetaDataInfo().dump();
					return;
				}
			}
			else {
				if (!isMainDB()) {
					LOGGER.info("isMainDB? true");
					getMetaDataInfo().dump();
					return;
				}
			}
			super.dump();
		}
		catch(MetaDataException mde) {
			LOGGER.log(Level.SEVERE,"", mde);
		}

	}

	/**
	 * Drops only this process's entry and leaves the shared version untouched. A failure,
	 * including one while reading the user ID for logging, is rethrown as a RuntimeException.
	 */
	private static void removeMetaDataCache(CacheKey key) {
		try {
			LOGGER.log(Level.INFO, "Remove of metadata cache called for userID {0} ", getUserId());
			userIDVsMetaData.remove(key);
			LOGGER.log(Level.INFO, "Removed metadata cache for userID {0} ", getUserId());
		}
		catch(Exception excp) {
			throw new RuntimeException(excp);
		}
	}
	@Override
	public DataDictionary loadDataDictionary(URL url, boolean createTable) throws MetaDataException {
		return super.loadDataDictionary(url,createTable);
	}
	@Override
	public DataDictionary loadDataDictionary(URL url, boolean createTable, String module) throws MetaDataException {
		return super.loadDataDictionary(url,createTable,module);
	}
	/**
	 * A failed thread check counts as main DB, so validation falls back to the superclass instead
	 * of throwing.
	 */
	@Override
	public void validateTableDefinition(TableDefinition tableDefinition) throws MetaDataException {
		if(isCompactDeployment()) {
			if(!isStartup()){
				getMetaDataInfo().validateTableDefinition(tableDefinition);
				return;
			}
		}
		else if(!isMainDBWithoutException()) {
			getMetaDataInfo().validateTableDefinition(tableDefinition);
			return;
		}		
		super.validateTableDefinition(tableDefinition);
	}
	/**
	 * Unlike most methods here, the second test applies in both deployment modes. In compact
	 * deployment during startup, a non-main thread still validates against the user's instance.
	 */
	@Override
	public void validateAlterTableQuery(AlterTableQuery alterTableQuery) throws MetaDataException {
		if((isCompactDeployment() && !isStartup()) || !isMainDBWithoutException()) {
			getMetaDataInfo().validateAlterTableQuery(alterTableQuery);
		}
		else {
			super.validateAlterTableQuery(alterTableQuery);
		}
	}

	/* Template instances are not supported here, so UnsupportedOperationException is thrown. */ 
	public void addTemplateInstance(String templateTableName, Object instanceId) throws MetaDataException {
		throw new UnsupportedOperationException("addTemplateInstance "+templateTableName+" "+instanceId);
	}

	public boolean removeTemplateInstance(String templateTableName, Object instanceId) throws MetaDataException {
		throw new UnsupportedOperationException("removeTemplateInstance"+templateTableName+" "+instanceId);
	}

	/**
	 * Always returns null, so callers must handle a missing handler.
	 */
	public TemplateMetaHandler getTemplateHandler()
	{
		return null;
	}

	@Override
	public TemplateMetaHandler getTemplateHandler(String ddName) throws MetaDataException
	{
		LOGGER.log(Level.FINE,"SASMetaDataInfo getTemplateHandler implemenatation : ",ddName);
		return super.getTemplateHandler(ddName);
	}

	private static long getUserId() throws MetaDataException {
		try {
		return SASThreadLocal.getUserId();
		}
		catch(Exception excp) {
			throw new MetaDataException("",excp);
		}
	}
	
	/**
	 * Evicts entries left idle for the given time. Nothing in this class calls it, so scheduling
	 * is up to the caller.
	 */
	public static void cleanUpMDICache(long idleTimeOut, TimeUnit timeUnit) {
		userIDVsMetaData.removeIdleEntries(idleTimeOut, timeUnit);
	}
	
	/**
	 * Static tables and superclass-routed calls read the superclass's attributes; everything else
	 * reads the user's.
	 */
	@Override
    public String getAttribute(String tableName, String columnName, String attributeName) throws MetaDataException {
       if(isCompactDeployment()) {
            if(isSystemTable(tableName) || isStartup()){
               return super.getAttribute(tableName,columnName,attributeName);
            }
        } else {
            if (isSystemTable(tableName) || isMainDB()) {
               return super.getAttribute(tableName,columnName,attributeName);
            }
        }
       return getMetaDataInfo().getAttribute(tableName,columnName,attributeName);
    }
    @Override
    public String getAttribute(String tableName, String attributeName) throws MetaDataException {
        if(isCompactDeployment()){
            if(isSystemTable(tableName) || isStartup()){
                return super.getAttribute(tableName, attributeName);
            }
        } else {
            if (isSystemTable(tableName) || isMainDB()) {
               return super.getAttribute(tableName, attributeName);
            }
        }
        return getMetaDataInfo().getAttribute(tableName, attributeName);
    }
    /**
     * The table name is the text before the first dot; for example, "Orders.Amount" checks
     * "Orders". A key with no dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    @Override
    public String getAttribute(String key) throws MetaDataException {
        if(isCompactDeployment()){
            if(isSystemTable(key.substring(0,key.indexOf("."))) || isStartup()){
                return super.getAttribute(key);
            }
        } else {
            if (isSystemTable(key.substring(0,key.indexOf("."))) || isMainDB()) {
                return super.getAttribute(key);
            }
        }
        return getMetaDataInfo().getAttribute(key);
    }

	/**
	 * DB-handled attributes are rejected for static tables before any routing is done. On the user
	 * path, the version is bumped only when dbHandling is false.
	 */
	@Override
	public boolean setAttribute(String tableName, String columnName, String attributeName, String value, boolean dbHandling) throws MetaDataException, IOException, DataAccessException {
		if(isSystemTable(tableName) && dbHandling) {
			throw new MetaDataException("Custom Attribute cannot be added dynamically for a static table/column");
		}
        if(isCompactDeployment())
        {
            if(isStartup())
            {
                return super.setAttribute(tableName, columnName, attributeName, value, dbHandling);
            }
        }
        else if(isMainDB())
        {
            return super.setAttribute(tableName, columnName, attributeName, value,dbHandling);
        }
        boolean result = getMetaDataInfo().setAttribute(tableName, columnName, attributeName, value,dbHandling);
        if(!dbHandling) {
        	propagateCachedDataupdation(getCacheKey());
        }
        return result;
	}

	/**
	 * Follows the same rejection, routing and version-bump rule as setAttribute.
	 */
	@Override
	public boolean removeAttribute(String tableName, String columnName, String attributeName,boolean dbHandling) throws IOException, DataAccessException, MetaDataException {
		if(isSystemTable(tableName) && dbHandling) {
			throw new MetaDataException("Custom Attribute cannot be removed dynamically for a static table/column");
		}
        if(isCompactDeployment())
        {
            if(isStartup())
            {
                return super.removeAttribute(tableName, columnName, attributeName, dbHandling);
            }
        }
        else if(isMainDB())
        {
            return super.removeAttribute(tableName, columnName, attributeName,dbHandling);
        }
        boolean result = getMetaDataInfo().removeAttribute(tableName, columnName, attributeName,dbHandling);
        if(!dbHandling) {
        	propagateCachedDataupdation(getCacheKey());
        }
        return result;
	}
	
	/**
	 * On the user path, it returns static definitions followed by the user's, copied into a new
	 * list. A table defined on both sides appears twice.
	 */
	@Override
	public Enumeration getAllTableDefinitions() throws MetaDataException
	{
		Enumeration tblDefs = super.getAllTableDefinitions();
		
		if(isCompactDeployment())
        {
            if(isStartup())
            {
            	return tblDefs;
            }
        }
        else if(isMainDB())
        {
            return tblDefs;
        }
        
        Enumeration dynTblDefs = getMetaDataInfo().getAllTableDefinitions();
        
        List combinedDefs = new ArrayList();
        combinedDefs.addAll(Collections.list(tblDefs));
        combinedDefs.addAll(Collections.list(dynTblDefs));
        
        tblDefs = Collections.enumeration(combinedDefs);
        
        return tblDefs ;
	}
	
	/**
	 * The result is an unmodifiable snapshot, with static definitions first and the user's after
	 * them.
	 */
	@Override
	public List getTableDefinitions() throws MetaDataException{
		
		List tblDefs = new ArrayList(super.getTableDefinitions());
		
		if(isCompactDeployment()) {
			if(!isStartup()){
				tblDefs.addAll(getMetaDataInfo().getTableDefinitions());
			}
		}
		else if(!isMainDB()) {
			tblDefs.addAll(getMetaDataInfo().getTableDefinitions());
		}
		return Collections.unmodifiableList(tblDefs);
	}
	
	/**
	 * Falls back only when the superclass throws, not when it returns null, and it asks the user's
	 * instance regardless of thread or deployment mode.
	 */
	@Override
	public String getDefinedTableName(String tableName) throws MetaDataException{
		String dfndTblNme = null;
		try{
			dfndTblNme = super.getDefinedTableName(tableName);
		}catch(Exception e){
			dfndTblNme = getMetaDataInfo().getDefinedTableName(tableName);
		}
		return dfndTblNme;
	}
	
	/**
	 * Unlike getDefinedTableName, this falls back on a null result and obeys the usual routing.
	 */
	@Override
	public String getDefinedTableNameByDisplayName(String tableName) throws MetaDataException{

		String dfndTblNme = super.getDefinedTableNameByDisplayName(tableName);
	
		if(isCompactDeployment()) {
			if(dfndTblNme == null && !isStartup()) {
				dfndTblNme = getMetaDataInfo().getDefinedTableNameByDisplayName(tableName);
			}
		}
		else if(dfndTblNme == null && !isMainDB()) {
			dfndTblNme = getMetaDataInfo().getDefinedTableNameByDisplayName(tableName);
		}
		return dfndTblNme;		
	}

	/**
	 * Static tables always answer from the superclass, whatever thread the call comes from.
	 */
	@Override
	public boolean isAttributePresentFor(String tableName) throws MetaDataException {

		 if(isCompactDeployment()) {
	            if(isStartup() || isSystemTable(tableName)){
	                return super.isAttributePresentFor(tableName);
	            }
	     } else {
	            if (isMainDB() || isSystemTable(tableName)) {
	               return super.isAttributePresentFor(tableName);
	            }
	     }
		 return getMetaDataInfo().isAttributePresentFor(tableName);
	}
	
	@Override
	public boolean isAttributePresentFor(String tableName, String attributeName) throws MetaDataException {

		 if(isCompactDeployment()) {
	        if(isStartup() || isSystemTable(tableName)){
	           return super.isAttributePresentFor(tableName, attributeName);
	        }
	     } 
		 else {
	        if (isMainDB() || isSystemTable(tableName)) {
	        	return super.isAttributePresentFor(tableName, attributeName);
	        }
	     }
		 return getMetaDataInfo().isAttributePresentFor(tableName,attributeName);
	}	
	
	 /**
	  * The case-sensitive variant, with the same order and the same lenient thread check as the
	  * single-argument form.
	  */
	 @Override
	 public TableDefinition getTableDefinitionByName(String tableName, boolean caseSenitivity) throws MetaDataException
	  {
			TableDefinition td = super.getTableDefinitionByName(tableName,caseSenitivity);
			if (td == null) {
				if(isCompactDeployment()) {
					if(!isStartup()){
						td = getMetaDataInfo().getTableDefinitionByName(tableName,caseSenitivity);
					}
				}
				else if (!isMainDBWithoutException()) {
					td =getMetaDataInfo().getTableDefinitionByName(tableName,caseSenitivity);
				}
			}
			return td;
	  }
	  /**
	   * Static names come first, then the user's. The returned list is a modifiable copy, unlike
	   * the one from getTableDefinitions.
	   */
	  @Override
	  public List<String> getTableNamesInDefinedOrder() throws MetaDataException {
		
		  List<String> tblNames = new ArrayList(super.getTableNamesInDefinedOrder());
		
		  if(isCompactDeployment()) {
			if(!isStartup()){
				tblNames.addAll(getMetaDataInfo().getTableNamesInDefinedOrder());
			}
		  }
		  else if(!isMainDB()) {
			tblNames.addAll(getMetaDataInfo().getTableNamesInDefinedOrder());
		  }
		  return tblNames;
	  }
	  /**
	   * Only non-compact main-DB threads are refused. In compact deployment, even startup calls
	   * reach the user's instance, and every success bumps the version.
	   */
	  @Override
	  public void addCustomField(String tableName, CustomFieldDefinition customFieldDefinition) throws MetaDataException{
		  if(!isCompactDeployment() && isMainDB())
		  {
			  throw new MetaDataException("Custom field cannot be added in global scope");
		  }
		  getMetaDataInfo().addCustomField(tableName, customFieldDefinition);
		  propagateCachedDataupdation(getCacheKey());
	  }
	  @Override
	  public void deleteCustomField(String tableName, String fieldName) throws MetaDataException{
		  if(!isCompactDeployment() && isMainDB())
		  {
			  throw new MetaDataException("Custom field cannot be removed in global scope");
		  }
		  getMetaDataInfo().deleteCustomField(tableName, fieldName);
		  propagateCachedDataupdation(getCacheKey());
	  }
	  @Override
	  public void deleteCustomFields(String tableName) throws MetaDataException{
		  if(!isCompactDeployment() && isMainDB())
		  {
			  throw new MetaDataException("Custom field cannot be removed in global scope");
		  }
		  getMetaDataInfo().deleteCustomFields(tableName);
		  propagateCachedDataupdation(getCacheKey());
	  }
	  @Override
	  public void deleteCustomFields(String tableName, String columnName) throws MetaDataException{
		  if(!isCompactDeployment() && isMainDB())
		  {
			  throw new MetaDataException("Custom field cannot be removed in global scope");
		  }
		  getMetaDataInfo().deleteCustomFields(tableName, columnName);
		  propagateCachedDataupdation(getCacheKey());
	  }
	  /**
	   * Custom-field reads skip routing entirely, so they always need a user ID on the thread,
	   * because getMetaDataInfo builds its cache key from it.
	   */
	  @Override
	  public Map<String, List<CustomFieldDefinition>> getCustomFieldDefinitionsByTableName(String tableName) throws MetaDataException{
		  return getMetaDataInfo().getCustomFieldDefinitionsByTableName(tableName);
	  }
	  @Override
	  public CustomFieldDefinition getCustomFieldDefinition(String tableName, String fieldName) throws MetaDataException{
		  return getMetaDataInfo().getCustomFieldDefinition(tableName, fieldName);
	  }
	  @Override
	  public List<CustomFieldDefinition> getCustomFieldDefinitions(String tableName, String columnName) throws MetaDataException{
		  return getMetaDataInfo().getCustomFieldDefinitions(tableName, columnName);
	  }
}
