/*
 * Checks that two app servers sharing the TestCache segment see each other's invalidations through
 * Redis. home() builds a fresh app home with a cache config, module list and database settings,
 * and re-creates the datacache database with just enough grid rows to lead the nodes to Redis.
 * twoServers sets the system properties the nodes read, starts two CacheNode copies through node()
 * and, when versions are kept in the database, replaces the hand-made tables with ones built from
 * the data dictionaries. It then hands both nodes to a Check and clears the properties afterwards.
 * A Check reaches each node through its method array, indexed 0 get, 1 put, 2 invalidate, 3 read,
 * 4 write.
 */
package com.zoho.cache.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Two app servers (each in its own class loader) cache the same segment; an invalidation on one
 * bumps the segment's version in Redis, and the other drops its copy on its next read.
 */
class CacheInvalidationTest {

	/**
	 * Holds no database name: callers append "/test" or "/datacache".
	 */
	static final String MARIA = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1") + ":" + System.getProperty("mariadb.port", "3306");
	/**
	 * This host is written into the seeded rows twice, as the redis-server-ip property and as
	 * GridAddress row 1.
	 */
	static final String REDIS = System.getProperty("redis.host", "127.0.0.1");

	static Path home() throws Exception {
		// Each call makes a new temporary directory, so each run gets its own home. Nothing here
		// removes it afterwards.
		Path home = Files.createTempDirectory("cachehome");
		Path sas = Files.createDirectories(home.resolve("conf/SAS"));
		// The path is relative to the working directory, so the test only finds the DTD when it is
		// run from the folder that contains 001_com.
		Files.copy(Paths.get("001_com/home/conf/SAS/cache-conf.dtd"), sas.resolve("cache-conf.dtd"), StandardCopyOption.REPLACE_EXISTING);
		// Declares a single segment, TestCache, which is the name CacheNode asks CGCache for, and
		// gives it the redis invalidation policy.
		Files.writeString(sas.resolve("cache-conf.xml"), "<?xml version=\"1.0\"?>\n<!DOCTYPE cache-conf SYSTEM \"cache-conf.dtd\">\n"
				+ "<cache-conf><cache name=\"TestCache\" size=\"10\" invalidation-policy=\"redis\" invalidation-frequency=\"0\"/></cache-conf>\n");
		Files.writeString(home.resolve("conf/module.xml"), "<module-list><Module MODULENAME=\"SAS\"/></module-list>\n");
		// permitMysqlScheme lets the MariaDB driver accept jdbc:mysql URLs, and twoServers sets
		// db.url to one of those.
		Files.writeString(home.resolve("conf/database_params.conf"), "url=" + MARIA + "/datacache?permitMysqlScheme\ndrivername=org.mariadb.jdbc.Driver\n"
				+ "username=root\npassword=\nhost=127.0.0.1\nport=3306\ndbname=datacache\nschemaname=datacache\nmaxsize=5\nminsize=1\n");
		// Connects to the test database rather than datacache, because datacache is dropped and
		// created again in the next steps.
		try (Connection c = DriverManager.getConnection(MARIA + "/test", "root", ""); Statement s = c.createStatement()) {
			// Dropping and creating again gives every run an empty schema, whatever an earlier run
			// left behind.
			s.execute("drop database if exists datacache");
			s.execute("create database datacache");
			s.execute("create table datacache.GridConfiguration (PROPNAME varchar(255) primary key, PROPVAL varchar(4000))");
			s.execute("insert into datacache.GridConfiguration values ('redis-server-ip', '" + REDIS + "'), ('migrations-completed', '100')");
			s.execute("create table datacache.GridAddress (ADDRESSID bigint primary key, ADDRESS varchar(255))");
			s.execute("create table datacache.GridAccount (ACCOUNTID bigint primary key, ADDRESSID bigint)");
			s.execute("create table datacache.RedisClusterCategory (ID bigint primary key, CATEGORY varchar(100))");
			// This is the minimal RedisCluster shape; the dictionary-built table in twoServers is
			// filled through named columns instead.
			s.execute("create table datacache.RedisCluster (REDISCLUSTERID bigint primary key, CLUSTERID bigint, CATEGORYID bigint, SHARD bigint, PORT int, TLSPORT int, AUTH boolean)");
			s.execute("insert into datacache.GridAddress values (1, '" + REDIS + "')");
			s.execute("insert into datacache.GridAccount values (1, 1)");
			// Category and shard stay null, the port comes from redis.port (default 6379), and the
			// TLS port and AUTH are both 0.
			s.execute("insert into datacache.RedisCluster values (1, 1, null, null, " + System.getProperty("redis.port", "6379") + ", 0, 0)");
		}
		return home;
	}

	/**
	 * Each call makes its own URLClassLoader whose parent is the platform loader, not the
	 * application loader. CacheNode and everything on the class path therefore load again, statics
	 * included, so two calls act as two separate servers in one JVM. start() runs before the
	 * methods are handed out.
	 */
	static Method[] node(URL[] path) throws Exception {
		Class<?> c = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()).loadClass(CacheNode.class.getName());
		c.getMethod("start").invoke(null);
		// The order of this array fixes the indexes that every Check uses.
		return new Method[] { c.getMethod("get", String.class), c.getMethod("put", String.class, Object.class), c.getMethod("invalidate"),
				c.getMethod("read", String.class), c.getMethod("write", String.class, String.class) };
	}

	@Test
	void invalidationOnOneServerReachesTheOther() throws Exception {
		twoServers(false, CacheInvalidationTest::invalidation);
	}

	/** The default policy for a redis segment also keeps the versions in the schema's Cache tables. */
	@Test
	void invalidationWithVersionsInTheDatabaseReachesTheOther() throws Exception {
		twoServers(true, CacheInvalidationTest::invalidation);
	}

	/** With the cache interceptor in the persistence chain, a read is answered from the segment until a write on the other server. */
	@Test
	void readsThroughPersistenceComeFromTheSegmentUntilAWriteOnTheOtherServer() throws Exception {
		// Both properties are set before twoServers, so they are already in place when the nodes
		// load and start.
		System.setProperty("persistence.interceptors", CGCacheInterceptor.class.getName());
		System.setProperty("persistence.interceptor.CGCacheInterceptor.cache-name", "TestCache");
		try {
			twoServers(true, (a, b) -> {
				// No cachetest row exists yet, so this first read finds nothing.
				assertNull(b[3].invoke(null, "cachetest"));
				try (Connection c = DriverManager.getConnection(MARIA + "/datacache", "root", ""); Statement s = c.createStatement()) {
					// The row is inserted over plain JDBC, not through persistence, so no node
					// learns of the change.
					s.execute("insert into GridConfiguration (PROPNAME, PROPVAL) values ('cachetest', '1')");
				}
				assertNull(b[3].invoke(null, "cachetest"), "answered from the segment");
				// Server a writes a different property through persistence. The test expects that
				// write alone to make b read the database again, even though b asks for a
				// different key.
				a[4].invoke(null, "cachetest2", "2");
				// Waits past the millisecond of b's last check, for the same reason as in
				// invalidation.
				Thread.sleep(2);
				assertEquals("1", b[3].invoke(null, "cachetest"));
			});
		} finally {
			// Cleared in finally so that later tests in the same JVM do not get the interceptor.
			System.clearProperty("persistence.interceptors");
			System.clearProperty("persistence.interceptor.CGCacheInterceptor.cache-name");
		}
	}

	/**
	 * a is the node that makes the changes and b is the node that is expected to notice them.
	 */
	interface Check {
		void run(Method[] a, Method[] b) throws Exception;
	}

	/** The segment's copy on b is dropped after an invalidation on a. */
	static void invalidation(Method[] a, Method[] b) throws Exception {
		// Both nodes cache the same entry, so each holds its own copy before the invalidation.
		a[1].invoke(null, "slaves", "10.0.0.2");
		b[1].invoke(null, "slaves", "10.0.0.2");
		assertEquals("10.0.0.2", b[0].invoke(null, "slaves"));
		// The invalidation is made on a only. a's copy is gone at once, but b's copy goes only
		// after b checks Redis.
		a[2].invoke(null);
		assertNull(a[0].invoke(null, "slaves"));
		// with frequency 0 a get checks Redis only after the millisecond of the cache's last check
		Thread.sleep(2);
		assertNull(b[0].invoke(null, "slaves"));
		// After the invalidation b can cache again, and it returns the new value rather than the
		// old one.
		b[1].invoke(null, "slaves", "10.0.0.3");
		assertEquals("10.0.0.3", b[0].invoke(null, "slaves"));
	}

	static void twoServers(boolean dbVersions, Check check) throws Exception {
		// home() runs on every call, so each run starts with a new directory and an empty
		// datacache.
		System.setProperty("app.home", home().toString());
		System.setProperty("cache.redisdb.enable", String.valueOf(dbVersions));
		// the grid database's type, as the nodes have no data source plug-in
		System.setProperty("db.url", "jdbc:mysql://127.0.0.1/datacache");
		// The grid's settings, read afresh by each class loader.
		System.setProperty("conf.file", "001_com/home/conf/configuration.properties");
		// Turns the JVM class path into URLs for the per-node class loaders. The lambda cannot
		// throw a checked exception, so a bad entry is rethrown unchecked.
		URL[] path = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(p -> { try { return new File(p).toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); } }).toArray(URL[]::new);
		try {
			// Both nodes start against the hand-made tables from home(). In the dbVersions case
			// those tables are replaced only after the start.
			Method[] a = node(path), b = node(path);
			if (dbVersions) {
				// the grid's tables as its data dictionaries have them, the Cache module's, and the user's space in the grid's own schema
				try (Connection c = DriverManager.getConnection(MARIA + "/datacache", "root", ""); Statement s = c.createStatement()) {
					// The hand-made tables are dropped because createTables only creates missing
					// tables. Without the drop, the dictionary versions of these tables would not
					// be built.
					for (String t : new String[] { "GridConfiguration", "GridAddress", "GridAccount", "RedisClusterCategory", "RedisCluster" }) {
						s.execute("drop table " + t);
					}
				}
				// A third class loader is used only to create the tables. createTables initialises
				// SAS inside that loader.
				Method create = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()).loadClass(CacheNode.class.getName()).getMethod("createTables", String.class, String.class);
				create.invoke(null, "SAS", Paths.get("001_com/home/conf/SAS").toAbsolutePath().toString());
				create.invoke(null, "Cache", Paths.get("001_com/home/conf/Cache").toAbsolutePath().toString());
				try (Connection c = DriverManager.getConnection(MARIA + "/datacache", "root", ""); Statement s = c.createStatement()) {
					// The rows are seeded again to fit the dictionary tables. GridAccount now
					// takes a USERNAME, and RedisCluster points to category 1, 'default', instead
					// of null.
					s.execute("insert into GridConfiguration (PROPNAME, PROPVAL) values ('redis-server-ip', '" + REDIS + "'), ('migrations-completed', '100')");
					s.execute("insert into GridAddress (ADDRESSID, ADDRESS) values (1, '" + REDIS + "')");
					s.execute("insert into GridAccount (ACCOUNTID, ADDRESSID, USERNAME) values (1, 1, 'root')");
					s.execute("insert into RedisClusterCategory (ID, CATEGORY) values (1, 'default')");
					s.execute("insert into RedisCluster (REDISCLUSTERID, CLUSTERID, CATEGORYID, PORT, TLSPORT, AUTH) values (1, 1, 1, " + System.getProperty("redis.port", "6379") + ", 0, 0)");
					// User 9000001 belongs to customer 7, the same ids that CacheNode puts in its
					// thread-local. Customer 7's schema is datacache, so the user's space is the
					// grid's own schema.
					s.execute("insert into UserDomains (ID, CUSTOMERID) values (9000001, 7)");
					s.execute("insert into CustomerDatabase (CUSTOMERID, DBMASTERID, SCHEMANAME) values (7, 1, 'datacache')");
					// The driver, cluster and MAXCONNECTIONS rows describe the datacache database,
					// reached as root with an empty password.
					s.execute("insert into DatabaseDrivers (DBDRIVERID, DRIVER, URL) values (1, 'org.mariadb.jdbc.Driver', '" + MARIA + "/datacache?permitMysqlScheme')");
					s.execute("insert into DBCluster (DBCLUSTERID, DBDRIVERID, PORT, USERNAME, PASSWD, DBNAME) values (1, 1, 3306, 'root', '', 'datacache')");
					s.execute("insert into DBClusterConfiguration (CLUSTERID, PROPNAME, PROPVAL) values (1, 'MAXCONNECTIONS', '5')");
					s.execute("insert into GridServices (SERVICEID, ACCOUNTID) values (1, 1)");
					s.execute("insert into GridVirtualNode (VIRTUALNODEID, CLUSTERID) values (1, 1)");
					s.execute("insert into GridResources (RESOURCEID) values (1)");
				}
			}
			check.run(a, b);
		} catch (InvocationTargetException e) {
			// Reflective calls wrap a node's failure, so the cause is rethrown to make the test
			// fail with the node's own exception.
			throw (Exception) e.getCause();
		} finally {
			// The properties are cleared whether the check passed or not, so later tests start
			// without them.
			System.clearProperty("app.home");
			System.clearProperty("cache.redisdb.enable");
			System.clearProperty("db.url");
			System.clearProperty("conf.file");
		}
	}
}
