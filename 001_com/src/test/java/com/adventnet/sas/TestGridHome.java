package com.adventnet.sas;

import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sas.ds.SASUserScopingEngine;
import com.adventnet.sas.server.GridService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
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
			String address = System.getProperty("mariadb.address", "127.0.0.1:3306");
			useDatabase(home, System.getProperty("db.name", "gridwebtest"), address);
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
				set("sas.dbserver." + k, k.equals("name") ? "MYSQL" : address.split(":")[0]);
			}
			DataAccess.createTables(PersistenceInitializer.loadDD("SAS", home.resolve("conf/SAS").toString()));
		}
		return home;
	}

	/** Adds the id batch of the main space, a row of the start data that ids of the per-space generator come from. */
	public static void mainIdBatch() throws Exception {
		DataObject batch = new WritableDataObject();
		Row r = new Row("SQGeneration");
		r.set("STARTID", SASUserScopingEngine.getStartId(1L));
		r.set("ID", 1L);
		r.set("BATCHNUMBER", 0L);
		batch.addRow(r);
		DataAccess.add(batch);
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

	/** The grid's own filter chain and servlets, as its web.xml maps them, at the root context, with the start's sign-in against conf/users.properties of init()'s home. */
	public static WebAppContext webApp() {
		return Starter.webApp("001_com/home", "/", home.resolve("conf/users.properties").toFile());
	}

	/** The grid's web app on a free port, started, for a grid that is up on this machine's loopback address. */
	public static Server serveGrid() throws Exception {
		GridService.isStarting = false;
		GridService.localAddress = "127.0.0.1";
		return serve(webApp());
	}

	/** A server on a free port that serves ctx, started. */
	public static Server serve(WebAppContext ctx) throws Exception {
		Server jetty = new Server(0);
		jetty.setHandler(ctx);
		jetty.start();
		return jetty;
	}

	/** A copy of the whole home whose database_params.conf names database db (dropped first) on address (host:port). */
	public static Path freshHome(String db, String address) throws Exception {
		Path home = Files.createTempDirectory("grid" + db);
		FileUtils.copyDirectory(new File("001_com/home"), home.toFile());
		useDatabase(home, db, address);
		return home;
	}

	/** Drops database db on address (host:port) and points the database_params.conf of home at it. */
	private static void useDatabase(Path home, String db, String address) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + address + "/", "root", ""); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + db);
		}
		Path params = home.resolve("conf/database_params.conf");
		String[] hostPort = address.split(":");
		Files.writeString(params, Files.readString(params).replace("sasgrid", db).replace("host=127.0.0.1", "host=" + hostPort[0]).replace("port=3306", "port=" + hostPort[1]));
	}

	/** A port that no server listens on now. */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Asks /_app/health on the port every half second, up to a minute, until it says "sastrue" or running turns false; the last answer. */
	public static String awaitHealth(int port, BooleanSupplier running) throws Exception {
		String body = "";
		for (int i = 0; i < 120 && !body.equals("sastrue") && running.getAsBoolean(); i++) {
			Thread.sleep(500);
			try {
				HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/_app/health").openConnection();
				// 503 with the reason while the start is not through
				body = new String((con.getResponseCode() == 200 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8).trim();
			} catch (IOException notYet) {
				// the server does not listen yet
			}
		}
		return body;
	}
}
