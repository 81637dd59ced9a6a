package com.adventnet.sas;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * A copy of the grid's home folder on a test database made afresh (-Ddb.name, default gridwebtest), with the grid tables.
 */
public class TestGridHome {

	private static Path home;

	public static synchronized Path init() throws Exception {
		if (home == null) {
			home = Files.createTempDirectory("gridhome");
			FileUtils.copyDirectory(new File("001_com/home/conf"), home.resolve("conf").toFile());
			String db = System.getProperty("db.name", "gridwebtest");
			String address = System.getProperty("mariadb.address", "127.0.0.1:3306");
			try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + address + "/", "root", ""); Statement st = c.createStatement()) {
				st.execute("drop database if exists " + db);
			}
			Path params = home.resolve("conf/database_params.conf");
			String[] hostPort = address.split(":");
			Files.writeString(params, Files.readString(params).replace("sasgrid", db).replace("host=127.0.0.1", "host=" + hostPort[0]).replace("port=3306", "port=" + hostPort[1]));
			if (Boolean.getBoolean("testgrid.routing")) {
				// the grid's own data source, which reads its switch from the grid's settings
				set("conf.file", home.resolve("conf/configuration.properties").toString());
			} else {
				// the plain data source of the persistence layer, without the grid's per-space routing
				Path pc = home.resolve("conf/persistence-configurations.properties");
				Files.writeString(pc, Files.readString(pc).replaceAll("(?m)^(DSPlugin|DSAdapterClass)=.*$", ""));
			}
			set("app.home", home.toString());
			for (String k : new String[] { "name", "cluster", "master", "slave" }) {
				set("sas.dbserver." + k, k.equals("name") ? "MYSQL" : hostPort[0]);
			}
			DataAccess.createTables(PersistenceInitializer.loadDD("SAS", home.resolve("conf/SAS").toString()));
		}
		return home;
	}

	private static final Map<String, String> SAVED = new HashMap<>();

	/** Sets a system property until restore(). */
	public static synchronized void set(String key, String value) {
		if (!SAVED.containsKey(key)) {
			SAVED.put(key, System.getProperty(key));
		}
		System.setProperty(key, value);
	}

	/** Puts back the system properties as they were, for the tests that run next in this JVM. */
	public static synchronized void restore() {
		SAVED.forEach((k, v) -> {
			if (v == null) {
				System.clearProperty(k);
			} else {
				System.setProperty(k, v);
			}
		});
		SAVED.clear();
		home = null;
	}

	/** The grid's own filter chain and servlets, as its web.xml maps them, at the root context. */
	public static WebAppContext webApp() {
		WebAppContext ctx = new WebAppContext();
		ctx.setContextPath("/");
		ctx.setResourceBase("001_com/home");
		ctx.setDescriptor("001_com/home/WEB-INF/web.xml");
		ctx.setParentLoaderPriority(true);
		ctx.setThrowUnavailableOnStartupException(true);
		return ctx;
	}

	/** A copy of the whole home whose database_params.conf names database db (dropped first) on address (host:port). */
	public static Path freshHome(String db, String address) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + address + "/test", "root", ""); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + db);
		}
		Path home = Files.createTempDirectory("grid" + db);
		FileUtils.copyDirectory(new File("001_com/home"), home.toFile());
		Path params = home.resolve("conf/database_params.conf");
		Files.writeString(params, Files.readString(params).replace("sasgrid", db)
				.replace("host=127.0.0.1", "host=" + address.split(":")[0]).replace("port=3306", "port=" + address.split(":")[1]));
		return home;
	}
}
