/*
 * Runs against the MariaDB test database at mariadb.host and mariadb.port. It pools connections
 * through DefaultDataSourcePlugIn and recreates an InnoDB table. It then checks that an insert
 * made between begin and rollback on the SASDataSourcePlugin's transaction manager is gone, that
 * one made before commit stays, and that no active transaction is left afterwards.
 */
package com.adventnet.sas.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.DefaultDataSourcePlugIn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;
import jakarta.transaction.TransactionManager;

import org.junit.jupiter.api.Test;

/** Work done inside a transaction of the grid's transaction manager is kept on commit and undone on rollback. */
class SASTransactionManagerTest {

	static final String MARIA = "jdbc:mariadb://" + System.getProperty("mariadb.host", "127.0.0.1") + ":" + System.getProperty("mariadb.port", "3306") + "/test";

	private static void run(DataSource ds, String sql) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	private static int count(DataSource ds) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select count(*) from g2_txn")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void commitsAndRollsBack() throws Exception {
		Properties p = new Properties();
		p.setProperty("url", MARIA);
		p.setProperty("drivername", "org.mariadb.jdbc.Driver");
		p.setProperty("username", "root");
		p.setProperty("password", "");
		DefaultDataSourcePlugIn pool = new DefaultDataSourcePlugIn();
		pool.initialize(p);
		DataSource ds = pool.getDataSource();
		// InnoDB supports transactions, which the rollback below needs in order to undo the
		// insert.
		run(ds, "create or replace table g2_txn (ID bigint primary key) engine=InnoDB");
		TransactionManager tm = new SASDataSourcePlugin().getTxManager();

		tm.begin();
		// The insert takes a pooled connection after begin; the count of 0 after rollback shows
		// that connection joined the transaction.
		run(ds, "insert into g2_txn values (1)");
		tm.rollback();
		assertEquals(0, count(ds));

		tm.begin();
		run(ds, "insert into g2_txn values (2)");
		tm.commit();
		assertEquals(1, count(ds));
		// An empty activeTxns after commit shows that ending a transaction removes its entry.
		assertTrue(SASTransactionManager.activeTxns.isEmpty());
	}
}
