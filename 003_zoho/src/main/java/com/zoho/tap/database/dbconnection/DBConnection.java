/*
 * Wraps a JDBC Connection held in dbConn and forwards each java.sql.Connection method to it, so
 * subclasses only have to open the real connection and assign dbConn. close is final and always
 * runs the closeConnection hook afterwards, then shuts down the executor created by
 * setNetworkTimeout(int). killConnection, cancelStatement and cancelStatementImplented are no-op
 * defaults that subclasses override to stop work from outside the busy connection. registerDriver
 * is a quieter form of driver registration that reports only a missing driver class.
 */
package com.zoho.tap.database.dbconnection;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DBConnection implements Connection {
	private static final Logger LOGGER = Logger.getLogger(DBConnection.class.getName());
	/**
	 * Assigned by subclasses; every forwarding method dereferences it, so a call made before it is
	 * set throws NullPointerException.
	 */
	protected Connection dbConn;
	/**
	 * Created on the first setNetworkTimeout(int) call and shut down and cleared by close.
	 */
	private ExecutorService networkTimeoutExecutor;

	/**
	 * Called by close after dbConn.close and by AbstractDBConnection.getDBConnection when a
	 * connect attempt yields no connection, so an override can run more than once on the same
	 * object.
	 */
	protected void closeConnection() {
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return dbConn.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return dbConn.unwrap(iface);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// Runs on the caller's executor; unlike setNetworkTimeout(int), no executor is supplied
		// here.
		dbConn.abort(executor);
	}

	@Override
	public void clearWarnings() throws SQLException {
		dbConn.clearWarnings();
	}

	/**
	 * close is final, so subclasses customise cleanup through closeConnection. If dbConn.close
	 * throws, the error is only logged and closeConnection still runs.
	 */
	@Override
	public final void close() {
		try {
			// A null dbConn throws NullPointerException here, which is not caught, but the finally
			// block still runs.
			dbConn.close();
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Error while closing db connection : ", e);
		} finally {
			closeConnection();
			if (networkTimeoutExecutor != null) {
				// Shutting down lets the executor's thread end; clearing the field makes a later
				// setNetworkTimeout(int) create a fresh executor instead of reusing a shut-down
				// one.
				networkTimeoutExecutor.shutdown();
				networkTimeoutExecutor = null;
			}
		}
	}

	@Override
	public void commit() throws SQLException {
		dbConn.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return dbConn.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return dbConn.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return dbConn.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return dbConn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return dbConn.createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException {
		return dbConn.createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return dbConn.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return dbConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return dbConn.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return dbConn.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return dbConn.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return dbConn.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return dbConn.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return dbConn.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return dbConn.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return dbConn.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return dbConn.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return dbConn.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return dbConn.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return dbConn.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return dbConn.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return dbConn.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return dbConn.isValid(timeout);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return dbConn.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return dbConn.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return dbConn.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return dbConn.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int columnIndexes[]) throws SQLException {
		return dbConn.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String columnNames[]) throws SQLException {
		return dbConn.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		dbConn.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		dbConn.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		dbConn.rollback(savepoint);
	}

	/**
	 * Failures are logged and rethrown to the caller.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			dbConn.setAutoCommit(autoCommit);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while setting auto commit : ", e);
			// Rethrowing the caught Exception compiles under the declared SQLException because
			// Java's precise rethrow sees that the try block can throw only SQLException or
			// unchecked exceptions.
			throw e;
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		dbConn.setCatalog(catalog);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		dbConn.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		dbConn.setClientInfo(name, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		dbConn.setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		// Uses the caller's executor directly; it is not tracked in networkTimeoutExecutor, so
		// close does not shut it down.
		dbConn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		dbConn.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return dbConn.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return dbConn.setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		dbConn.setSchema(schema);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		dbConn.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		dbConn.setTypeMap(map);
	}

	/**
	 * Default false; RedShiftSSHTunneledConnection returns true and pairs it with a
	 * cancelStatement that does real work.
	 */
	public boolean cancelStatementImplented() {
		return false;
	}

	/**
	 * Default does nothing and throws nothing despite the declared SQLException.
	 */
	public void killConnection() throws SQLException {

	}

	/**
	 * Default does nothing.
	 */
	public void cancelStatement() {

	}

	/**
	 * Calls share one single-thread executor per connection, shut down on close. Throwable is caught
	 * as well, so errors such as AbstractMethodError from a driver are only logged.
	 */
	public void setNetworkTimeout(int timeoutInMilliSeconds) {
		// The first call creates the executor; later calls reuse it until close clears the field.
		if (networkTimeoutExecutor == null) {
			networkTimeoutExecutor = Executors.newSingleThreadExecutor();
		}
		ExecutorService serv = networkTimeoutExecutor;
		try {
			// Milliseconds, e.g. 30000 for 30 seconds; driver failures are logged at INFO and
			// never reach the caller.
			dbConn.setNetworkTimeout(serv, timeoutInMilliSeconds);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while setting Network timeout : ", e);
		} catch (Throwable th) {
			LOGGER.log(Level.INFO, "Error while setting Network timeout : ", th);
		}
	}

	/**
	 * Only a ClassNotFoundException from the first Class.forName reaches the caller; any failure
	 * while looking up, instantiating or registering the driver is discarded without logging.
	 * AbstractDBConnection.registerSQLDriver instead reports construction failures as
	 * TapException.
	 */
	protected void registerDriver(String driverClassName, String jdbcUrl) throws ClassNotFoundException {
		Class.forName(driverClassName);
		try {
			boolean isDriverRegistered;
			try {
				// getDriver throws SQLException when no registered driver accepts the URL, which
				// counts as not registered.
				isDriverRegistered = DriverManager.getDriver(jdbcUrl) != null;
			} catch (Exception ignored) {
				isDriverRegistered = false;
			}
			if (!isDriverRegistered) {
				Driver driver = (Driver) Class.forName(driverClassName).getDeclaredConstructor().newInstance();
				DriverManager.registerDriver(driver);
			}

		} catch (Exception e) {
		}
	}
}// end of abstract class DBConnection
