package com.zoho.cache.cg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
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

	/** PROPVAL of a GridConfiguration row, read as the user through the persistence API. */
	public static Object read(String prop) throws Exception {
		cache();
		DataObject d = DataAccess.get("GridConfiguration", new Criteria(new Column("GridConfiguration", "PROPNAME"), prop, QueryConstants.EQUAL));
		return d.isEmpty() ? null : d.getFirstValue("GridConfiguration", "PROPVAL");
	}

	/** Adds a GridConfiguration row as the user through the persistence API. */
	public static void write(String prop, String value) throws Exception {
		cache();
		DataObject d = new WritableDataObject();
		Row r = new Row("GridConfiguration");
		r.set("PROPNAME", prop);
		r.set("PROPVAL", value);
		d.addRow(r);
		DataAccess.add(d);
	}

	/** Creates the missing tables of the module whose data dictionary is in the given folder. */
	public static void createTables(String module, String moduleDir) throws Exception {
		SASInitializer.initialize(PersistenceInitializer.getDBProperties());
		com.adventnet.persistence.DataAccess.createTables(PersistenceInitializer.loadDD(module, moduleDir));
	}
}
