package com.adventnet.sas.ds;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/** One app server routing customers to their schemas, loaded in its own class loader by TenantRoutingTest. */
public class TenantNode {

	/** Creates the grid tables of the data dictionary in the given folder (module SAS) in the grid database. */
	public static void createTables(String moduleDir) throws Exception {
		SASInitializer.initialize(PersistenceInitializer.getDBProperties());
		DataAccess.createTables(PersistenceInitializer.loadDD("SAS", moduleDir));
	}

	/** Writes a row as customer customerId, whose schema lives on cluster clusterId. */
	public static void insertAs(long customerId, long clusterId, String schema, String item) throws Exception {
		Map<String, Object> tl = new HashMap<>();
		tl.put(SASThreadLocal.CUSTOMER_ID, customerId);
		tl.put(SASThreadLocal.DB_MASTER_ID, clusterId);
		tl.put(SASThreadLocal.SCHEMA_NAME, schema);
		SASThreadLocal.setThreadLocal(tl);
		try (Connection c = DataSourceHandler.getConnection(); Statement s = c.createStatement()) {
			s.executeUpdate("insert into Orders (ITEM) values ('" + item + "')");
		}
	}
}
