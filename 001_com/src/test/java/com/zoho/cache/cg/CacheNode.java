package com.zoho.cache.cg;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.ds.SASInitializer;
import com.adventnet.sas.ds.SASThreadLocal;

import java.util.HashMap;
import java.util.Map;

/** One app server's cache, loaded in its own class loader by CacheInvalidationTest. */
public class CacheNode {

	public static void start() throws Exception {
		SASInitializer.initialize(PersistenceInitializer.getDBProperties());
		CacheInitializer.initialize();
	}

	private static CGCache cache() throws Exception {
		Map<String, Object> tl = new HashMap<>();
		tl.put(SASThreadLocal.CUSTOMER_ID, 7L);
		tl.put(SASThreadLocal.USER_ID, 9000001L);
		SASThreadLocal.setThreadLocal(tl);
		return CGCache.getInstance("TestCache");
	}

	public static Object get(String key) throws Exception {
		return cache().get(key);
	}

	public static void put(String key, Object value) throws Exception {
		cache().put(key, value);
	}

	public static void invalidate() throws Exception {
		cache().invalidate();
	}

	/** Creates the missing tables of the module whose data dictionary is in the given folder. */
	public static void createTables(String module, String moduleDir) throws Exception {
		SASInitializer.initialize(PersistenceInitializer.getDBProperties());
		com.adventnet.persistence.DataAccess.createTables(PersistenceInitializer.loadDD(module, moduleDir));
	}
}
