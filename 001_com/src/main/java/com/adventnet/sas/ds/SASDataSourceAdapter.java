/*
 * Supplies a DBAdapter per request from a map built once in a static block, holding one adapter
 * for MYSQL and one for POSTGRES. Each adapter is paired with its own SQL generator whose key is
 * the ECTag configuration value. getDBAdapter asks SASDataSource.getUserDBType for the type
 * string, looks it up, and turns any failure into a RuntimeException. initialize splits the
 * incoming properties by database prefix and initializes each adapter with the common keys plus
 * its own.
 */
package com.adventnet.sas.ds;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.ds.adapter.mds.MDSAdapter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sas.ds.mysql.SASMysqlSQLGenerator;
import com.adventnet.sas.ds.postgres.SASPGDBAdapter;
import com.adventnet.sas.ds.postgres.SASPGSQLGenerator;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * SASDataSourceAdapter overrides MDSAdapter.getDBAdapter() and
 * provides appropriate MySQL/PostGres DB Adapters to execute the
 * SQL in respect of DB_Name.
 */
public class SASDataSourceAdapter  extends MDSAdapter{

	private static final Logger LOGGER = Logger.getLogger(SASDataSourceAdapter.class.getName());

	//To Store MYSQL and POSTGRES implementation of DBAdapter and SQLGenerator.
	private static Map dbNameVsAdapterMap = new ConcurrentHashMap();  
	
	static {
	    dbNameVsAdapterMap.put("MYSQL", createDBAdapter(new MysqlDBAdapter(), new SASMysqlSQLGenerator()));
	    dbNameVsAdapterMap.put("POSTGRES", createDBAdapter(new SASPGDBAdapter(), new SASPGSQLGenerator()));
	    LOGGER.info("SASMDSAdapaterInitialized ...." + dbNameVsAdapterMap);
	}
	
	/**
	 * Binds the generator to the adapter and keys it, returning the same adapter so it can be
	 * stored directly.
	 */
	private static DBAdapter createDBAdapter(DBAdapter dbadap, SQLGenerator sqlGen) {
		dbadap.setSQLGenerator(sqlGen);
		sqlGen.setKey(PersistenceInitializer.getConfigurationValue("ECTag"));
		return dbadap;
	}
	
	private static void initializeDBAdapters(Properties props) {
		Properties mysqlProps = new Properties();
		Properties pgProps = new Properties();
		Properties commonProps = new Properties();
		// For example mysql_maxsize=10 becomes maxsize=10 for MySQL only, while a key with neither
		// prefix goes to both adapters.
		for(String key: props.stringPropertyNames()) {
			if(key.startsWith("mysql_")) {
				mysqlProps.setProperty(key.substring("mysql_".length()), props.getProperty(key));
			}
			else if(key.startsWith("postgres_")) {
				pgProps.setProperty(key.substring("postgres_".length()), props.getProperty(key));
			}
			else {
				commonProps.setProperty(key, props.getProperty(key));
			}
		}

		DBAdapter adapter;
		String dbType;

		Iterator it = dbNameVsAdapterMap.keySet().iterator();
		while (it.hasNext()) {
			dbType = (String) it.next();
			adapter = (DBAdapter) dbNameVsAdapterMap.get(dbType);
			// A fresh Properties per adapter; prefixed values are added after the common ones, so
			// a stripped mysql_x overrides a common x.
			Properties merged = new Properties();
			merged.putAll(commonProps);
			if("MYSQL".equals(dbType)) {
				merged.putAll(mysqlProps);
			}
			else if("POSTGRES".equals(dbType)) {
				merged.putAll(pgProps);
			}
			adapter.initialize(merged);
		}
	}

	public static DBAdapter getMysqlDBAdapter() {
		return (DBAdapter) dbNameVsAdapterMap.get("MYSQL");
	}

	public static DBAdapter getPostgresDBAdapter() {
		return (DBAdapter) dbNameVsAdapterMap.get("POSTGRES");
	}

	public DBAdapter getDBAdapter() {
		DBAdapter dbAdapter = null;
		try {
			String db = SASDataSource.getUserDBType();
			dbAdapter = (DBAdapter) dbNameVsAdapterMap.get(db);
			if (dbAdapter != null) {
				return dbAdapter;
			}
			// A null lookup means the type has no adapter; this and any getUserDBType failure,
			// such as an unrecognised URL, end up in the RuntimeException.
			throw new Exception("SAS DBAdapter can't find for DB_Name : " + db);
		}catch(Exception e) {
			LOGGER.severe("SASDSAdapater Error :" + e.getMessage());
			throw new RuntimeException("Cannot able to resolve the appropriate DSAdapter for this request.\n" + e);
		}
	}

	public void initialize(Properties props) {
		/* Initialize the DB adapters */
		initializeDBAdapters(props);
	}
}
