package com.adventnet.sas.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.junit.jupiter.api.Test;

/** Two customers on one database cluster get their rows in their own schemas only. */
class TenantRoutingTest {

	static final String MARIA = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1") + ":" + System.getProperty("mariadb.port", "3306");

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
		Files.writeString(home.resolve("conf/database_params.conf"), "url=" + MARIA + "/datatenant?permitMysqlScheme&createDatabaseIfNotExist=true\n"
				+ "drivername=org.mariadb.jdbc.Driver\nusername=root\npassword=\ndbname=datatenant\nschemaname=datatenant\nmaxsize=5\n");
		try (Connection c = DriverManager.getConnection(MARIA + "/test", "root", ""); Statement s = c.createStatement()) {
			for (String db : new String[] { "datatenant", "datatenant_c1", "datatenant_c2" }) {
				s.execute("drop database if exists " + db);
				s.execute("create database " + db);
				s.execute("create table " + db + ".Orders (ID bigint auto_increment primary key, ITEM varchar(20))");
			}
			s.execute("create table datatenant.GridConfiguration (PROPNAME varchar(255) primary key, PROPVAL varchar(4000))");
			s.execute("insert into datatenant.GridConfiguration values ('mysql-readonly-username', 'root'), ('mysql-readonly-password', '')");
			s.execute("create table datatenant.DBCluster (DBCLUSTERID bigint primary key)");
			s.execute("create table datatenant.GridServices (SERVICEID bigint primary key, METADATAID bigint)");
			s.execute("create table datatenant.ApplicationMetaData (METADATAID bigint primary key, NAME varchar(50))");
			s.execute("insert into datatenant.DBCluster values (2)");
			s.execute("insert into datatenant.GridServices values (2, 1)");
			s.execute("insert into datatenant.ApplicationMetaData values (1, 'MYSQL')");
		}
		URL[] path = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(p -> { try { return new File(p).toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); } }).toArray(URL[]::new);
		System.setProperty("app.home", home.toString());
		System.setProperty("db.url", "jdbc:mysql://127.0.0.1/datatenant");
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			Class<?> node = loader.loadClass(TenantNode.class.getName());
			node.getMethod("addCluster", long.class, String.class, String.class).invoke(null, 2L, MARIA + "/datatenant?permitMysqlScheme", "datatenant");
			java.lang.reflect.Method insert = node.getMethod("insertAs", long.class, long.class, String.class, String.class);
			insert.invoke(null, 101L, 2L, "datatenant_c1", "apples");
			insert.invoke(null, 102L, 2L, "datatenant_c2", "pears");
			insert.invoke(null, 101L, 2L, "datatenant_c1", "plums");
		} catch (InvocationTargetException e) {
			throw new Exception(e.getCause());
		} finally {
			System.clearProperty("app.home");
			System.clearProperty("db.url");
		}
		try (Connection c = DriverManager.getConnection(MARIA + "/test", "root", ""); Statement s = c.createStatement()) {
			assertEquals(List.of("apples", "plums"), items(s, "datatenant_c1"));
			assertEquals(List.of("pears"), items(s, "datatenant_c2"));
			assertEquals(List.of(), items(s, "datatenant"));
		}
	}
}
