/*
 * Builds a test grid home once per JVM: copies the SAS and Scheduler data dictionaries and
 * configuration.properties into a temp folder, writes database params for the MariaDB URL, sets
 * app.home and conf.file, recreates the SAS tables, creates the Scheduler tables and adds the main
 * sequence row. action() sends requests to GridAction through an embedded Jetty started on first
 * use. shippedConf() copies chosen GridConfiguration rows of the start data. sql() runs raw
 * statements, each call on its own connection from the persistence layer. init() runs before the
 * others in the tests, since shippedConf and sql go through that persistence layer.
 */
package com.adventnet.sas;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;

import com.adventnet.sas.grid.actions.GridAction;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;

/**
 * A grid home for tests: the shipped conf of 001_com/home on the tests' MariaDB database, with the
 * grid tables and the main database's sequence row. Tests clean up the rows they use.
 */
public class GridTestHome {

	/** The MariaDB database of the tests (system property mariadb.url, as the other grid tests read it). */
	public static final String URL = System.getProperty("mariadb.url", "jdbc:mysql://127.0.0.1:3306/test?permitMysqlScheme");
	/**
	 * Set on the first init() and never cleared, so later calls reuse the same folder.
	 */
	private static File home;

	public static synchronized File init() throws Exception {
		// Later calls return at once without rebuilding tables or rows.
		if (home != null) {
			return home;
		}
		home = Files.createTempDirectory("gridhome").toFile();
		File conf = new File(home, "conf");
		for (String m : new String[] {"SAS", "Scheduler"}) {
			new File(conf, m).mkdirs();
			Files.copy(new File("001_com/home/conf/" + m + "/data-dictionary.xml").toPath(), new File(conf, m + "/data-dictionary.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.copy(new File("001_com/home/conf/configuration.properties").toPath(), new File(conf, "configuration.properties").toPath());
		try (FileWriter w = new FileWriter(new File(conf, "database_params.conf"))) {
			w.write("url=" + URL + "\nusername=" + System.getProperty("mariadb.user", "root") + "\npassword=" + System.getProperty("mariadb.password", "") + "\n");
		}
		System.setProperty("app.home", home.getAbsolutePath());
		System.setProperty("conf.file", new File(conf, "configuration.properties").getAbsolutePath());
		for (String m : new String[] {"SAS", "Scheduler"}) {
			DataDictionary dd = PersistenceInitializer.loadDD(m, new File(conf, m).getAbsolutePath());
			if (m.equals("SAS")) {
				// the grid tables as the shipped data dictionary has them now
				sql("SET FOREIGN_KEY_CHECKS=0");
				for (TableDefinition td : dd.getTableDefinitions()) {
					sql("drop table if exists " + td.getTableName());
				}
				sql("SET FOREIGN_KEY_CHECKS=1");
			}
			DataAccess.createTables(dd);
		}
		// The delete keeps a rerun from adding a second row with the same STARTID.
		long start = com.adventnet.sas.ds.SASUserScopingEngine.getStartId(1L);
		sql("delete from SQGeneration where STARTID = " + start, "insert into SQGeneration (ID, STARTID, BATCHNUMBER) values (1, " + start + ", 0)");
		return home;
	}

	/**
	 * Started by the first action() and left running for the rest of the JVM.
	 */
	private static Server admin;

	/** Sends an admin action (query string) to GridAction at /login/GridAction; gives the status code and body. */
	public static String[] action(String query) throws Exception {
		synchronized (GridTestHome.class) {
			if (admin == null) {
				// Port 0 lets the system pick a free port; the request URL reads it back from the
				// first connector.
				admin = new Server(new InetSocketAddress("127.0.0.1", 0));
				ServletHandler handler = new ServletHandler();
				handler.addServletWithMapping(GridAction.class, "/login/GridAction");
				admin.setHandler(handler);
				admin.start();
			}
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) admin.getConnectors()[0]).getLocalPort() + "/login/GridAction?" + query).openConnection();
		int code = c.getResponseCode();
		// Non-200 answers give an empty body, because HttpURLConnection throws on getInputStream
		// for error statuses.
		String body = code == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		return new String[] {String.valueOf(code), body};
	}

	/** Adds the named GridConfiguration rows as the shipped start data (001_com/home/conf/SAS/data.xml) has them. */
	public static void shippedConf(String... names) throws Exception {
		// A mutable copy: each matched name is removed once, so a name given once adds only its
		// first row, and any name left over was not in the start data.
		List<String> wanted = new ArrayList<>(Arrays.asList(names));
		DataObject rows = DataAccess.constructDataObject();
		for (Iterator<Row> it = Xml2DoConverter.transform("001_com/home/conf/SAS/data.xml").getRows("GridConfiguration"); it.hasNext();) {
			Row r = it.next();
			if (wanted.remove(r.get("PROPNAME"))) {
				rows.addRow(r);
			}
		}
		if (!wanted.isEmpty()) {
			throw new IllegalStateException("not in the start data: " + wanted);
		}
		// Existing rows of those names go first, so the table ends with just the start data's
		// values.
		sql("delete from GridConfiguration where PROPNAME in ('" + String.join("', '", names) + "')");
		DataAccess.add(rows);
	}

	public static void sql(String... statements) throws Exception {
		// Statements run in order, and the first one that fails stops the rest with its exception.
		try (Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
			for (String q : statements) {
				s.execute(q);
			}
		}
	}
}
