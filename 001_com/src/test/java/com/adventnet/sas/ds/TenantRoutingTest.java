/*
 * Both tests run SASInitializer in a fresh URLClassLoader built from this JVM's class path, so its
 * static state starts anew. The routing test writes database_params.conf into a temporary app home
 * and creates a main database and two customer databases, each with an Orders table. It has the
 * node create the grid tables, seeds the rows that describe database cluster 2, inserts rows as
 * two customers, and reads each schema back over plain JDBC. The logging test captures what
 * initialize logs and checks that the read-only password is masked and that neither password's
 * text appears.
 */
package com.adventnet.sas.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.Test;

/** Two customers on one database cluster get their rows in their own schemas only. */
class TenantRoutingTest {

	/**
	 * No database in the url; each use appends the schema it needs.
	 */
	static final String MARIA = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1") + ":" + System.getProperty("mariadb.port", "3306");

	/**
	 * Returns the ITEM values of schema.Orders sorted, so the assertions can compare ordered
	 * lists.
	 */
	static List<String> items(Statement s, String schema) throws Exception {
		List<String> items = new ArrayList<>();
		try (ResultSet rs = s.executeQuery("select ITEM from " + schema + ".Orders order by ITEM")) {
			while (rs.next()) {
				items.add(rs.getString(1));
			}
		}
		return items;
	}

	@Test
	void customersReachOnlyTheirSchemas() throws Exception {
		Path home = Files.createTempDirectory("tenanthome");
		Files.createDirectories(home.resolve("conf"));
		// dbname and schemaname make datatenant the main database, the one that must end with no
		// Orders rows.
		Files.writeString(home.resolve("conf/database_params.conf"), "url=" + MARIA + "/datatenant?permitMysqlScheme&createDatabaseIfNotExist=true\n"
				+ "drivername=org.mariadb.jdbc.Driver\nusername=root\npassword=\nhost=" + System.getProperty("mariadb.host", "127.0.0.1") + "\ndbname=datatenant\nschemaname=datatenant\nmaxsize=5\n");
		try (Connection c = DriverManager.getConnection(MARIA + "/test", "root", ""); Statement s = c.createStatement()) {
			// Each run drops and recreates all three databases, so rows left by earlier runs do
			// not change the results.
			for (String db : new String[] { "datatenant", "datatenant_c1", "datatenant_c2" }) {
				s.execute("drop database if exists " + db);
				s.execute("create database " + db);
				s.execute("create table " + db + ".Orders (ID bigint auto_increment primary key, ITEM varchar(20))");
			}
		}
		// The same class path as this JVM, as URLs for the separate loader.
		URL[] path = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(p -> { try { return new File(p).toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); } }).toArray(URL[]::new);
		// These properties are read by the code in the node's loader; the finally block clears
		// them so later tests do not see them.
		System.setProperty("app.home", home.toString());
		System.setProperty("db.url", "jdbc:mysql://127.0.0.1/datatenant");
		System.setProperty("com.zoho.sas.grid.mysql.mode", "1");
		// the grid's settings (its main database cluster), read afresh by the node's class loader
		System.setProperty("conf.file", "001_com/home/conf/configuration.properties");
		// With the platform loader as parent, the grid classes are not found by delegation, so
		// this loader defines its own copies, and statics such as the data source start fresh.
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			// TenantNode's class from this loader differs from the one compiled here, so it is
			// reached only by reflection.
			Class<?> node = loader.loadClass(TenantNode.class.getName());
			// the grid's tables as its data dictionary has them, and database cluster 2 as provisioning records it
			node.getMethod("createTables", String.class).invoke(null, new File("001_com/home/conf/SAS").getAbsolutePath());
			try (Connection c = DriverManager.getConnection(MARIA + "/datatenant", "root", ""); Statement s = c.createStatement()) {
				s.execute("insert into GridConfiguration (PROPNAME, PROPVAL) values ('mysql-readonly-username', 'root'), ('mysql-readonly-password', '')");
				s.execute("insert into ApplicationMetaData (METADATAID, NAME) values (1, 'MYSQL')");
				s.execute("insert into GridAddress (ADDRESSID, ADDRESS) values (1, '" + System.getProperty("mariadb.host", "127.0.0.1") + "')");
				s.execute("insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (1, 1, 'root')");
				// Service 2, resource 2 and DBCluster 2 share the cluster id 2 that insertAs is
				// given below.
				s.execute("insert into GridServices (SERVICEID, ACCOUNTID, METADATAID) values (2, 1, 1)");
				s.execute("insert into GridVirtualNode (VIRTUALNODEID, CLUSTERID) values (1, 1)");
				s.execute("insert into GridResources (RESOURCEID) values (2)");
				s.execute("insert into DatabaseDrivers (DBDRIVERID, DRIVER, URL) values (1, 'org.mariadb.jdbc.Driver', '" + MARIA + "/datatenant?permitMysqlScheme')");
				s.execute("insert into DBCluster (DBCLUSTERID, DBDRIVERID, PORT, USERNAME, PASSWD, DBNAME) values (2, 1, 3306, 'root', '', 'datatenant')");
				s.execute("insert into DBClusterConfiguration (CLUSTERID, PROPNAME, PROPVAL) values (2, 'MAXCONNECTIONS', '5')");
			}
			java.lang.reflect.Method insert = node.getMethod("insertAs", long.class, long.class, String.class, String.class);
			// Customers 101 and 102 share cluster 2 but name different schemas; 101 writes twice,
			// so c1 should hold apples and plums and c2 only pears.
			insert.invoke(null, 101L, 2L, "datatenant_c1", "apples");
			insert.invoke(null, 102L, 2L, "datatenant_c2", "pears");
			insert.invoke(null, 101L, 2L, "datatenant_c1", "plums");
		} catch (InvocationTargetException e) {
			throw new Exception(e.getCause());
		} finally {
			System.clearProperty("app.home");
			System.clearProperty("db.url");
			System.clearProperty("com.zoho.sas.grid.mysql.mode");
			System.clearProperty("conf.file");
		}
		try (Connection c = DriverManager.getConnection(MARIA + "/test", "root", ""); Statement s = c.createStatement()) {
			assertEquals(List.of("apples", "plums"), items(s, "datatenant_c1"));
			assertEquals(List.of("pears"), items(s, "datatenant_c2"));
			// The main database gets none of the rows, so each insert followed the thread's schema
			// rather than the connection's default database.
			assertEquals(List.of(), items(s, "datatenant"));
		}
	}

	@Test
	void theReadOnlyPasswordOfTheDataSourceIsMaskedInTheLog() throws Exception {
		Properties props = new Properties();
		props.setProperty("schemaname", "datatenant");
		props.setProperty("password", "mainpass");
		// A read-only password that differs from the main one shows which key is masked.
		props.setProperty(SASInitializer.MYSQL_READONLY_PASSWORD, "ropass");
		List<String> logged = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				// formatMessage fills the record's parameters into its message, giving the text as
				// it would be logged.
				logged.add(new SimpleFormatter().formatMessage(r));
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// java.util.logging keeps one LogManager per JVM, keyed by name, so the node's copy of
		// SASInitializer logs to this same logger.
		Logger log = Logger.getLogger(SASInitializer.class.getName());
		log.addHandler(handler);
		URL[] path = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(p -> { try { return new File(p).toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); } }).toArray(URL[]::new);
		// a node of its own, so this JVM's main data source stays as it is; its main database cluster from the grid's settings
		String[] keys = { "sas.dbserver.name", "sas.dbserver.cluster", "sas.dbserver.master", "sas.dbserver.slave" };
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			// System.setProperty returns the previous value, which is saved so the finally block
			// can restore it; the first key gets MYSQL and the others a host.
			saved[i] = System.setProperty(keys[i], i == 0 ? "MYSQL" : "127.0.0.1");
		}
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			// Properties comes from the platform loader and is shared by both loaders, so the
			// lookup by Properties.class matches the node's method.
			loader.loadClass(SASInitializer.class.getName()).getMethod("initialize", Properties.class).invoke(null, props);
		} finally {
			// The handler is removed before the properties are restored, so later log output in
			// this JVM is not captured.
			log.removeHandler(handler);
			for (int i = 0; i < keys.length; i++) {
				if (saved[i] == null) {
					System.clearProperty(keys[i]);
				} else {
					System.setProperty(keys[i], saved[i]);
				}
			}
		}
		// Exactly one record is expected from initialize; it must show mysqlreadonlypassword as
		// **%** and contain neither password's text.
		assertEquals(1, logged.size(), logged.toString());
		assertTrue(logged.get(0).contains("mysqlreadonlypassword=**%**"), logged.get(0));
		assertFalse(logged.get(0).contains("ropass") || logged.get(0).contains("mainpass"), logged.get(0));
	}
}
