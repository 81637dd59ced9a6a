/*
 * Stand-in for the app framework's RelationalAPI (com.adventnet.db.api), which can't be had.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.DataSourcePlugIn;
import com.adventnet.ds.adapter.mds.MDSAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;

import jakarta.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * JDBC access of the persistence layer: connections of the data source plug-in (DSPlugin) and SQL
 * of the database adapter (DSAdapter: a DBAdapter or an MDSAdapter class; by default from the URL).
 */
public class RelationalAPI {

	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static volatile RelationalAPI instance;

	private final DataSourcePlugIn plugin;
	private final Object adapter;

	private RelationalAPI(DataSourcePlugIn plugin, Object adapter) {
		this.plugin = plugin;
		this.adapter = adapter;
	}

	public static RelationalAPI getInstance() {
		if (instance == null) {
			synchronized (RelationalAPI.class) {
				if (instance == null) {
					try {
						Properties db = PersistenceInitializer.getDBProperties();
						instance = new RelationalAPI(PersistenceInitializer.createMainDataSourcePlugIn(db), createAdapter(db));
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "cannot initialise the persistence data source", e);
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return instance;
	}

	private static Object createAdapter(Properties db) throws Exception {
		String cls = PersistenceInitializer.getConfigurationValue("DSAdapterClass");
		Object a;
		if (cls != null) {
			a = Class.forName(cls).getDeclaredConstructor().newInstance();
		} else {
			a = db.getProperty("url", "").startsWith("jdbc:postgresql") ? new PostgresDBAdapter() : new MysqlDBAdapter();
		}
		if (a instanceof MDSAdapter) {
			((MDSAdapter) a).initialize(db);
		} else {
			((DBAdapter) a).initialize(db);
		}
		return a;
	}

	public DataSourcePlugIn getDataSourcePlugIn() {
		return plugin;
	}

	public DataSource getDataSource() throws Exception {
		return plugin.getDataSource();
	}

	public TransactionManager getTransactionManager() throws Exception {
		return plugin.getTxManager();
	}

	public boolean isDefaultDataSource() {
		return true;
	}

	public DBAdapter getDBAdapter() {
		return adapter instanceof MDSAdapter ? ((MDSAdapter) adapter).getDBAdapter() : (DBAdapter) adapter;
	}

	public Connection getConnection() throws SQLException {
		try {
			return plugin.getDataSource().getConnection();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
		return getDBAdapter().getSQLGenerator().getSQLForSelect(query);
	}

	public DataSet executeQuery(SelectQuery query, Connection conn) throws QueryConstructionException, SQLException {
		Statement st = conn.createStatement();
		try {
			return new DataSet(st, st.executeQuery(getSelectSQL(query)), query.getTableList().get(0).getTableName());
		} catch (SQLException e) {
			st.close();
			throw e;
		}
	}

	public DataSet executeQuery(String sql, Connection conn) throws SQLException {
		Statement st = conn.createStatement();
		try {
			return new DataSet(st, st.executeQuery(sql));
		} catch (SQLException e) {
			st.close();
			throw e;
		}
	}

	public boolean execute(Connection conn, String sql) throws SQLException {
		try (Statement st = conn.createStatement()) {
			return st.execute(sql);
		}
	}

	public int executeUpdate(Connection conn, String sql) throws SQLException {
		try (Statement st = conn.createStatement()) {
			return st.executeUpdate(sql);
		}
	}
}
