package com.adventnet.sas.ds;

import com.adventnet.ds.DefaultDataSourcePlugIn;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** One app server routing customers to their schemas, loaded in its own class loader by TenantRoutingTest. */
public class TenantNode {

	/** Registers the pool of database cluster clusterId, as the server does once the cluster is known. */
	public static void addCluster(long clusterId, String url, String adminSchema) throws Exception {
		Properties p = new Properties();
		p.setProperty("url", url);
		p.setProperty("drivername", "org.mariadb.jdbc.Driver");
		p.setProperty("username", "root");
		p.setProperty("password", "");
		DefaultDataSourcePlugIn pool = new DefaultDataSourcePlugIn();
		pool.initialize(p);
		DataSourceHandler.setDataSourceForDBServer(clusterId, adminSchema, pool, pool.getDataSource());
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
