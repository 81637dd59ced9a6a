/*
 * Wraps a JDBC Connection held in dbConn and forwards nearly every Connection call to it
 * unchanged, leaving subclasses to open the real connection and assign dbConn. close is final: it
 * closes the inner connection, logs instead of throwing, then runs the connectionClosed hook and
 * shuts down the executor made by setNetworkTimeout(int,int). setAutoCommit also swallows
 * failures, while the cancel and kill hooks do nothing at this level.
 */
package com.zoho.analytics.db.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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

public abstract class DBConnection implements Connection
{	
	private static final Logger LOGGER = Logger.getLogger(DBConnection.class.getName());
	/**
	 * Assigned by subclasses; the delegating methods dereference it, so calling them before it is
	 * set throws NullPointerException.
	 */
	protected Connection dbConn;
	/**
	 * Null until setNetworkTimeout(int,int) first runs and again after close, so a call made after
	 * close builds a new executor.
	 */
	private ExecutorService networkTimeoutExecutor;
	
	/**
	 * Called by close() after dbConn.close(), also when closing fails.
	 */
	protected void connectionClosed() {
    	//Needs to be implemented by sub class if any need to be done after closing the connection.
    }
	
	/**
	 * Asks the inner connection only, so the answer is about the driver's connection rather than
	 * this wrapper class.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return dbConn.isWrapperFor(iface);
	}
	
	/**
	 * Unwrapping to a driver class returns the real connection, and closing that directly bypasses
	 * connectionClosed and the executor shutdown.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{	
		return dbConn.unwrap(iface);
	}	
			
	/**
	 * Goes straight to the driver and skips close, so neither connectionClosed nor the executor
	 * shutdown runs.
	 */
	public void abort(Executor executor) throws SQLException 
	{
		dbConn.abort(executor);
	}
	
	public void clearWarnings() throws SQLException 
	{
		dbConn.clearWarnings();
	}
	
	/**
	 * Final, so subclasses change closing only through connectionClosed.
	 */
	public final void close() 
	{		
		try 
		{
			dbConn.close();
		}
		catch (SQLException e) 
		{
			// Only the message is logged, at INFO, and nothing is rethrown, so callers never
			// receive an SQLException from close.
			LOGGER.log(Level.INFO, "Exception while closing the connection : {0}", e.getMessage());
		}
		finally
		{
			connectionClosed();
			if (networkTimeoutExecutor != null)
			{
				networkTimeoutExecutor.shutdown();
				// Nulling the field lets a later setNetworkTimeout(int,int) start a new executor
				// instead of handing work to a shut-down one.
				networkTimeoutExecutor = null;
			}
		}
	}	
	
	/**
	 * Unlike setAutoCommit, a commit failure reaches the caller.
	 */
	public void commit() throws SQLException 
	{
		dbConn.commit();
	}
	
	public Array createArrayOf(String typeName, Object[] elements)	throws SQLException 
	{		
		return dbConn.createArrayOf(typeName, elements);
	}
	
	public Blob createBlob() throws SQLException 
	{		
		return dbConn.createBlob();
	}
	
	public Clob createClob() throws SQLException 
	{		
		return dbConn.createClob();
	}
	
	public NClob createNClob() throws SQLException 
	{		
		return dbConn.createNClob();
	}
	
	public SQLXML createSQLXML() throws SQLException 
	{		
		return dbConn.createSQLXML();
	}
	
	/**
	 * Statements are created on the inner connection, so their getConnection returns the driver
	 * connection, not this wrapper.
	 */
	public Statement createStatement() throws SQLException 
	{		
		return dbConn.createStatement();
	}
	
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException 
	{
		return dbConn.createStatement(resultSetType, resultSetConcurrency);
	}
	
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException 
	{
		return dbConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	
	public Struct createStruct(String typeName, Object[] attributes)throws SQLException 
	{
		return dbConn.createStruct(typeName, attributes);
	}
	
	public boolean getAutoCommit() throws SQLException 
	{
		return dbConn.getAutoCommit();
	}
	
	public void setAutoCommit(boolean autoCommit) throws SQLException 
	{
		// Any failure, SQLException included, is logged and dropped despite the throws clause, so
		// callers cannot tell whether the mode changed.
		try
		{
			dbConn.setAutoCommit(autoCommit);
		}
		catch (Exception e) 
		{
			LOGGER.log( Level.INFO, "Exception while setting autoCommit value : {0}", e.getMessage());
		}
	}
	
	public String getCatalog() throws SQLException 
	{
		return dbConn.getCatalog();
	}
	
	public void setCatalog(String catalog) throws SQLException 
	{
		dbConn.setCatalog(catalog);
	}
	
	public Properties getClientInfo() throws SQLException 
	{
		return dbConn.getClientInfo();
	}
	
	public void setClientInfo(Properties properties) throws SQLClientInfoException 
	{
		dbConn.setClientInfo(properties);
	}
	
	public String getClientInfo(String name) throws SQLException 
	{
		return dbConn.getClientInfo(name);
	}
	
	public int getHoldability() throws SQLException 
	{
		return dbConn.getHoldability();
	}
	
	public void setHoldability(int holdability) throws SQLException 
	{
		dbConn.setHoldability(holdability);
	}
	
	public DatabaseMetaData getMetaData() throws SQLException 
	{		
		return dbConn.getMetaData();
	}
	
	/**
	 * Returns the driver's value in milliseconds, whichever setNetworkTimeout overload set it.
	 */
	public int getNetworkTimeout() throws SQLException 
	{
		return dbConn.getNetworkTimeout();
	}
		
	public String getSchema() throws SQLException 
	{
		return dbConn.getSchema();
	}
	
	public void setSchema(String schema) throws SQLException 
	{
		dbConn.setSchema(schema);
	}
	
	public int getTransactionIsolation() throws SQLException 
	{
		return dbConn.getTransactionIsolation();
	}
	
	public void setTransactionIsolation(int level) throws SQLException 
	{
		dbConn.setTransactionIsolation(level);
	}
	
	public Map<String, Class<?>> getTypeMap() throws SQLException 
	{
		return dbConn.getTypeMap();
	}
	
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException 
	{
		dbConn.setTypeMap(map);
	}
	
	public SQLWarning getWarnings() throws SQLException 
	{
		return dbConn.getWarnings();
	}
	
	/**
	 * Reflects the inner connection, so it turns true after close even though the wrapper still
	 * holds its reference.
	 */
	public boolean isClosed() throws SQLException 
	{
		return dbConn.isClosed();
	}
	
	public boolean isReadOnly() throws SQLException 
	{
		return dbConn.isReadOnly();
	}
	
	public void setReadOnly(boolean readOnly) throws SQLException 
	{
		dbConn.setReadOnly(readOnly);
	}
	
	/**
	 * Timeout is in seconds under the JDBC contract, and 0 applies no timeout.
	 */
	public boolean isValid(int timeout) throws SQLException 
	{
		return dbConn.isValid(timeout);
	}
	
	public String nativeSQL(String sql) throws SQLException 
	{
		return dbConn.nativeSQL(sql);
	}
	
	public CallableStatement prepareCall(String sql) throws SQLException 
	{
		return dbConn.prepareCall(sql);
	}
	
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException 
	{
		return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}
	
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException 
	{
		return dbConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	
	public PreparedStatement prepareStatement(String sql) throws SQLException 
	{
		return dbConn.prepareStatement(sql);
	}
	
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException 
	{
		return dbConn.prepareStatement(sql, autoGeneratedKeys);
	}
	
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException 
	{
		return dbConn.prepareStatement(sql, columnIndexes);
	}
	
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException 
	{
		return dbConn.prepareStatement(sql, columnNames);
	}
	
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException 
	{
		return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}
	
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException 
	{		
		 return dbConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}
	
	public void releaseSavepoint(Savepoint savepoint) throws SQLException 
	{
		dbConn.releaseSavepoint(savepoint);
	}
	
	public void rollback() throws SQLException 
	{		
		dbConn.rollback();
	}
	
	public void rollback(Savepoint savepoint) throws SQLException 
	{
		dbConn.rollback(savepoint);
	}
	
	public void setClientInfo(String name, String value) throws SQLClientInfoException 
	{
		dbConn.setClientInfo(name, value);
	}
	
	/**
	 * Passes the caller's executor through as given and leaves networkTimeoutExecutor untouched.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException 
	{
		dbConn.setNetworkTimeout(executor, milliseconds);
	}
		
	public Savepoint setSavepoint() throws SQLException 
	{
		return dbConn.setSavepoint();
	}
	
	public Savepoint setSavepoint(String name) throws SQLException 
	{
		return dbConn.setSavepoint(name);				
	}

	/**
	 * Returns false here, matching cancelStatement and killConnection doing nothing; a subclass
	 * overriding those can override this as well.
	 */
	public boolean cancelStatementImplented()
	{
		return false;
	}

	/**
	 * A no-op at this level, even though the signature allows SQLException.
	 */
	public void killConnection() throws SQLException
	{
		//implementation is up to the sub classes
	}

	public void cancelStatement()
	{
		//implementation is up to the sub classes
	}

	/**
	 * Never throws. Exceptions and Errors are both logged, and the log shows only dbtype, which is
	 * used for nothing else. Calls share one single-thread executor per connection, shut down on
	 * close.
	 */
	public void setNetworkTimeout(int timeoutInMilliSeconds,int dbtype) 
	{
		// Created before the try, so the executor stays for reuse even when the driver rejects the
		// timeout.
		if (networkTimeoutExecutor == null)
		{
			networkTimeoutExecutor = Executors.newSingleThreadExecutor();
		}
		try
		{
			// With 30000, each database request may wait up to 30 seconds.
			dbConn.setNetworkTimeout(networkTimeoutExecutor, timeoutInMilliSeconds);
		}
		catch (Exception e) 
		{
			// Catching Exception first keeps the two log texts apart; the Throwable branch then
			// gets everything else, such as Errors.
			LOGGER.log(Level.INFO, "Exception while setting Network timeout for Connection for dbtype: {0}", dbtype );
		}
		catch (Throwable th) 
		{
			LOGGER.log(Level.INFO, "Error while setting Network timeout for Connection for dbtype: {0}", dbtype);
		}	
	}			
}
