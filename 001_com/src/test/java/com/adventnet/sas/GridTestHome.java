package com.adventnet.sas;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;

import com.adventnet.sas.grid.actions.GridAction;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;

/**
 * A grid home for tests: the shipped conf of 001_com/home with its own MariaDB database
 * (system properties db.host/db.port, defaults 127.0.0.1:3306, user root), the grid tables and the
 * main database's sequence row.
 */
public class GridTestHome {

	public static final String DB = "opsgridtest";
	private static File home;

	public static synchronized File init() throws Exception {
		if (home != null) {
			return home;
		}
		String hostPort = System.getProperty("db.host", "127.0.0.1") + ":" + System.getProperty("db.port", "3306");
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + hostPort + "/", "root", ""); Statement s = c.createStatement()) {
			s.execute("drop database if exists " + DB);
			s.execute("create database " + DB);
		}
		home = Files.createTempDirectory("gridhome").toFile();
		File conf = new File(home, "conf");
		for (String m : new String[] {"SAS", "Scheduler"}) {
			new File(conf, m).mkdirs();
			Files.copy(new File("001_com/home/conf/" + m + "/data-dictionary.xml").toPath(), new File(conf, m + "/data-dictionary.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.copy(new File("001_com/home/conf/configuration.properties").toPath(), new File(conf, "configuration.properties").toPath());
		try (FileWriter w = new FileWriter(new File(conf, "database_params.conf"))) {
			w.write("url=jdbc:mysql://" + hostPort + "/" + DB + "?permitMysqlScheme&allowMultiQueries=true\ndrivername=org.mariadb.jdbc.Driver\nusername=root\npassword=\n"
					+ "dbname=" + DB + "\nschemaname=" + DB + "\nmaxsize=10\nminsize=1\n");
		}
		System.setProperty("app.home", home.getAbsolutePath());
		System.setProperty("conf.file", new File(conf, "configuration.properties").getAbsolutePath());
		for (String m : new String[] {"SAS", "Scheduler"}) {
			DataAccess.createTables(PersistenceInitializer.loadDD(m, new File(conf, m).getAbsolutePath()));
		}
		sql("insert into SQGeneration (ID, STARTID, BATCHNUMBER) values (1, " + com.adventnet.sas.ds.SASUserScopingEngine.getStartId(1L) + ", 0)");
		return home;
	}

	private static Server admin;

	/** Sends an admin action (query string) to GridAction at /login/GridAction; gives the status code and body. */
	public static String[] action(String query) throws Exception {
		synchronized (GridTestHome.class) {
			if (admin == null) {
				admin = new Server(new InetSocketAddress("127.0.0.1", 0));
				ServletHandler handler = new ServletHandler();
				handler.addServletWithMapping(GridAction.class, "/login/GridAction");
				admin.setHandler(handler);
				admin.start();
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) admin.getConnectors()[0]).getLocalPort() + "/login/GridAction?" + query).openConnection();
		int code = c.getResponseCode();
		String body = code == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		return new String[] {String.valueOf(code), body};
	}

	public static void sql(String... statements) throws Exception {
		try (Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
			for (String q : statements) {
				s.execute(q);
			}
		}
	}
}
