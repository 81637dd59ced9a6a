/*
 * Prepares a temporary home whose database_params.conf points at MariaDB and drops the queue
 * bookkeeping tables and any numbered template copies. It then creates the Scheduler
 * data-dictionary tables through the persistence layer. Each test creates queues with
 * QueueManagerImpl and checks QueueDetails and the database metadata for the table copy named by
 * the queue's TABLENAME_SUCCESSOR. Connection settings come from mariadb.url, mariadb.user and
 * mariadb.password, with local root defaults.
 */
package com.adventnet.sas.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.scheduler.Queue;
import com.zoho.scheduler.QueueManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The scheduler creates a queue the way the grid's start does: a QueueDetails row with a generated
 * id, a counter for its table suffix, and its own instances of the template tables (with their
 * cascading keys), all through the persistence layer on MariaDB.
 */
class QueueTablesTest {

	/**
	 * The default URL uses the jdbc:mysql scheme, which the MariaDB driver accepts only with
	 * permitMysqlScheme set.
	 */
	static final String URL = System.getProperty("mariadb.url", "jdbc:mysql://127.0.0.1:3306/test?permitMysqlScheme");

	@BeforeAll
	static void home() throws Exception {
		Path home = Files.createTempDirectory("gridhome");
		Files.createDirectories(home.resolve("conf"));
		// The persistence layer finds this file through app.home, so app.home is set right after
		// the file is written.
		Files.write(home.resolve("conf/database_params.conf"), ("url=" + URL + "\nusername=" + System.getProperty("mariadb.user", "root") + "\npassword=" + System.getProperty("mariadb.password", "") + "\n").getBytes());
		System.setProperty("app.home", home.toString());
		try (Connection c = DriverManager.getConnection(URL, System.getProperty("mariadb.user", "root"), System.getProperty("mariadb.password", "")); Statement st = c.createStatement()) {
			// Foreign key checks are off while dropping, so tables with cascading keys can be
			// dropped in any order.
			st.execute("SET FOREIGN_KEY_CHECKS=0");
			for (String t : new String[] { "QueueDetails", "QueueStats", "SeqGenValues" }) {
				st.execute("DROP TABLE IF EXISTS " + t);
			}
			try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "%", null)) {
				java.util.List<String> drop = new java.util.ArrayList<>();
				while (rs.next()) {
					// Matches numbered copies of the template tables, such as "Jobs_3", and leaves
					// the templates themselves.
					if (rs.getString("TABLE_NAME").matches("(Schedule|Periodic|Calendar|TaskEngine_Task|Working_Hours|Calendar_Periodicity|Jobs)_\\d+")) {
						drop.add(rs.getString("TABLE_NAME"));
					}
				}
				for (String t : drop) {
					st.execute("DROP TABLE " + t);
				}
			}
			st.execute("SET FOREIGN_KEY_CHECKS=1");
		}
		// A relative path, so the test must run from the directory that contains 001_com.
		File ddDir = new File("001_com/home/conf/Scheduler");
		DataAccess.createTables(PersistenceInitializer.loadDD("Scheduler", ddDir.getAbsolutePath()));
	}

	@Test
	void createsAQueueWithItsOwnTables() throws Exception {
		Queue q = new Queue("reports");
		q.setServiceId(1L);
		// create returns the generated queue id, and that id must equal QUEUE_ID in the stored
		// row.
		Long id = new QueueManagerImpl().create(q);
		assertNotNull(id);
		DataObject d = DataAccess.get("QueueDetails", new Criteria(new Column("QueueDetails", "QUEUE_NAME"), "reports", QueryConstants.EQUAL));
		assertEquals(id, d.getFirstValue("QueueDetails", "QUEUE_ID"));
		Integer suffix = (Integer) d.getFirstValue("QueueDetails", "TABLENAME_SUCCESSOR");
		try (Connection c = DriverManager.getConnection(URL, System.getProperty("mariadb.user", "root"), System.getProperty("mariadb.password", ""));
				ResultSet rs = c.getMetaData().getTables(c.getCatalog(), null, "Jobs_" + suffix, null)) {
			assertTrue(rs.next(), "Jobs_" + suffix + " was not created");
		}

		Queue second = new Queue("nightly");
		second.setServiceId(1L);
		Long id2 = new QueueManagerImpl().create(second);
		// A second queue gets a larger id and a larger suffix, so its tables do not share names
		// with the first queue's.
		assertTrue(id2 > id);
		Integer suffix2 = (Integer) DataAccess.get("QueueDetails", new Criteria(new Column("QueueDetails", "QUEUE_ID"), id2, QueryConstants.EQUAL)).getFirstValue("QueueDetails", "TABLENAME_SUCCESSOR");
		assertTrue(suffix2 > suffix, "each queue gets tables of its own");
	}

	@Test
	void refusesASecondQueueOfTheSameName() throws Exception {
		Queue q = new Queue("dupes");
		q.setServiceId(7L);
		new QueueManagerImpl().create(q);
		// Creating the same Queue object again is refused with an exception whose message contains
		// "already exists".
		Exception e = assertThrows(Exception.class, () -> new QueueManagerImpl().create(q));
		assertTrue(e.getMessage().contains("already exists"));
	}
}
