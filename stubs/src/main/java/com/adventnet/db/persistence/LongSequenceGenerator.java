/*
 * Stand-in for the app framework's LongSequenceGenerator (com.adventnet.db.persistence), which can't be had.
 */
package com.adventnet.db.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;
import com.zoho.cp.TxMgr;

import jakarta.transaction.Transaction;
import jakarta.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Long values kept in the table SeqGenValues (NAME, VAL), outside of any running transaction so a
 * value is never handed out twice.
 */
public class LongSequenceGenerator implements SequenceGenerator {

	protected String name;

	@Override
	public void init(String name) throws PersistenceException {
		this.name = name;
	}

	private static <T> T outsideTransaction(SqlWork<T> work) throws SQLException {
		TransactionManager tm = TxMgr.getInstance();
		Transaction suspended = null;
		try {
			suspended = tm.suspend();
			try (Connection c = RelationalAPI.getInstance().getConnection()) {
				try (Statement st = c.createStatement()) {
					st.execute("CREATE TABLE IF NOT EXISTS SeqGenValues (NAME VARCHAR(200) NOT NULL PRIMARY KEY, VAL BIGINT NOT NULL)");
				}
				return work.run(c);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		} finally {
			if (suspended != null) {
				try {
					tm.resume(suspended);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	interface SqlWork<T> {
		T run(Connection c) throws SQLException;
	}

	private static Long read(Connection c, String name) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT VAL FROM SeqGenValues WHERE NAME = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	/** The next value of a named sequence (1 for a new one). */
	public static synchronized long next(String name) throws SQLException {
		return outsideTransaction(c -> {
			try (PreparedStatement ps = c.prepareStatement("UPDATE SeqGenValues SET VAL = VAL + 1 WHERE NAME = ?")) {
				ps.setString(1, name);
				if (ps.executeUpdate() == 0) {
					try (PreparedStatement ins = c.prepareStatement("INSERT INTO SeqGenValues (NAME, VAL) VALUES (?, 1)")) {
						ins.setString(1, name);
						ins.executeUpdate();
					}
				}
			}
			return read(c, name);
		});
	}

	@Override
	public Object setValue(Object value) throws DataAccessException {
		try {
			long v = ((Number) value).longValue();
			return outsideTransaction(c -> {
				try (PreparedStatement ps = c.prepareStatement("UPDATE SeqGenValues SET VAL = ? WHERE NAME = ? AND VAL < ?")) {
					ps.setLong(1, v);
					ps.setString(2, name);
					ps.setLong(3, v);
					if (ps.executeUpdate() == 0 && read(c, name) == null) {
						try (PreparedStatement ins = c.prepareStatement("INSERT INTO SeqGenValues (NAME, VAL) VALUES (?, ?)")) {
							ins.setString(1, name);
							ins.setLong(2, v);
							ins.executeUpdate();
						}
					}
				}
				return read(c, name);
			});
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public Object nextValue() {
		try {
			return next(name);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object getCurrentValue() {
		try {
			return outsideTransaction(c -> read(c, name));
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void cleanup() throws PersistenceException {
	}

	@Override
	public void remove() throws PersistenceException {
		try {
			outsideTransaction(c -> {
				try (PreparedStatement ps = c.prepareStatement("DELETE FROM SeqGenValues WHERE NAME = ?")) {
					ps.setString(1, name);
					return ps.executeUpdate();
				}
			});
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
