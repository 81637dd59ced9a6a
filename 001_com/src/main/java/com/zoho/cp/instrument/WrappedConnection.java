/*
 * Wraps a JDBC Connection so that the statements it creates are WrappedStatement,
 * WrappedPreparedStatement or WrappedCallableStatement objects carrying the cluster ip, call type
 * name and payload. On construction it registers with the thread's current instrumentation
 * Request, if any, and a LogicalConnection also gets its id copied and the request details handed
 * to it. Plain and prepared statements are kept in statementList so close() can close them before
 * the physical close, and then report the return to the current Request. Prepared and callable SQL
 * first passes through WrappedStatement.appendComments with the payload's user id.
 */
package com.zoho.cp.instrument;

import com.zoho.cp.LogicalConnection;
import com.zoho.instrument.ConnectionInfo;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.ObjectMapper;
import com.zoho.instrument.Request;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WrappedConnection implements Connection
{
	
	/**
	 * Copied from LogicalConnection.getConnectionId() when the wrapped connection is one;
	 * otherwise it keeps the long default of 0.
	 */
	long pyConnID;
	
	private Connection connection;
    private final String clusterIp;
    private final String callDisplayName;
    /**
     * Id the current Request assigned at construction. It stays null when no Request was current
     * then, and is passed unchanged to connectionReturned in close().
     */
    private Integer connectionId;
    /**
     * Null when no payload class was configured or it failed to load; getUserId then reports 0.
     */
    private final CPPayLoad payload;
    /**
     * Handed to appendComments on every prepare or prepareCall, and exposed through
     * isMISqlCommentsEnabled.
     */
    final boolean enableMISqlComments;
    private static final Logger LOGGER = Logger.getLogger(WrappedConnection.class.getName());
	
	/**
	 * Plain LinkedList with no locking, so statements on one connection should be created and
	 * closed from one thread at a time. Entries leave the list through close(), or when a new
	 * statement is added and finds them already closed; a closed statement still listed is
	 * closed again in close().
	 */
	private LinkedList<Statement> statementList = new LinkedList<Statement>();

    /**
     * Shorthand for the five-argument form with SQL comments turned off.
     */
    public WrappedConnection(Connection connection, String clusterIp, String callDisplayName, CPPayLoad payload)
    {
        this(connection, clusterIp, callDisplayName, payload, false);
    }

    public WrappedConnection(Connection connection, String clusterIp, String callDisplayName, CPPayLoad payload, boolean enableMISqlComments)
    {
    	
    	this.pyConnID = this.pyConnID;
    	
        this.connection = connection;
        this.clusterIp=clusterIp;
        this.callDisplayName=callDisplayName;
        this.payload = payload;
        this.enableMISqlComments = enableMISqlComments;
        // The Request is looked up only once, here, so a connection opened outside any request
        // never gets a connectionId.
        Request req=InstrumentManager.getCurrentRequest();        
        if(req != null)
        {
            // The lookup name is the call type plus "_CONNECTION": "SQL" gives "SQL_CONNECTION"
            // and "MYSQL" gives "MYSQL_CONNECTION", while a null call type falls back to
            // "SQL_CONNECTION". The resulting code picks the DB call type, which together with the
            // cluster ip forms the ConnectionInfo the request assigns an id to.
            String connectionCode = ObjectMapper.getCodeForName(callDisplayName == null ? "SQL_CONNECTION" : callDisplayName+"_CONNECTION");
            this.connectionId = req.getConnectionId(new ConnectionInfo(ObjectMapper.getDBCallType(connectionCode), clusterIp));
        }
        
        // Only a LogicalConnection supplies an id. Any other Connection leaves pyConnID at 0 and
        // gets no request details.
        if(connection instanceof LogicalConnection){
        	 
        	  this.pyConnID =((LogicalConnection) connection).getConnectionId();
        	  
        	 
        	/*
        	 *  Pass the details of the current request to the logical connection so that they
        	 *  are included in its dump.
        	 */
        	if(req!=null) {
        		((LogicalConnection) connection).setRequestParamsForDump(req.getDetailsForConnection());
        	}
        }
        
    }

    /**{@inheritDoc}*/
    @Override
	public void clearWarnings() throws SQLException
    {
        try
        {
            this.connection.clearWarnings();  //no instrumentation
        }
        catch(SQLException exc)
        {
        	throw exc;
        }
    }   

    /**{@inheritDoc}*/
    @Override
	public void close() throws SQLException
    {
    	// Order matters: statements are closed while the underlying connection is still open, then
    	// the connection is closed, and only after that succeeds is the Request told the
    	// connection was returned. If connection.close() throws, the statements are already closed
    	// but connectionReturned is skipped.
    	try {
    		//enclosing statements should be closed prior to connection close
    		closeAllCreatedStatements();
    		this.connection.close();
    		// The Request read here is whatever is current at close time, which need not be the
    		// one that issued connectionId in the constructor.
    		Request req=InstrumentManager.getCurrentRequest();        
    		if(req != null)
    		{
    	        req.connectionReturned(connectionId);
    		}
        } catch (SQLException e) {
			throw e;
		}
    }	
    
    /**
     * Drains statementList from the head until poll() returns null, meaning the list is empty.
     * poll() removes each entry before it is closed, so the list ends empty even when some closes
     * fail. A failure on one statement is logged at SEVERE without stopping the rest.
     */
    private void closeAllCreatedStatements() {
    	Statement statement = null;
    	do {
    		try {
    			statement = statementList.poll();
    		} finally {
    			try {
    				if(statement != null) {
    					statement.close();
    				}
    			} catch (Exception exc) {
    				LOGGER.log(Level.SEVERE,"Exception during closing statements enlisted in logical connection",exc);
    			}
    		}
    	} while (statement != null);
    }

    /**
     * Prunes statements that are already closed before adding the new one, so the list grows only
     * with open statements; for example [A closed, B open] plus C becomes [B, C]. An SQLException
     * from isClosed propagates to the creating method, so the new statement is then neither listed
     * nor returned.
     */
    private void addStatement(Statement statement) throws SQLException {
    	Iterator<Statement> it = statementList.iterator();
    	while (it.hasNext()) {
    		if (it.next().isClosed()) {
    			it.remove();
    		}
    	}
    	statementList.add(statement);
    }

    /**{@inheritDoc}*/
    @Override
	public void commit() throws SQLException
    {
        try
        {
            this.connection.commit();
        }
        catch(SQLException exc)
        {
        	throw exc;
        }
    }   

    /**{@inheritDoc}*/
    @Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        try
        {
            return this.connection.createArrayOf(typeName, elements);
        }
        catch(SQLException exc)
        {
        	throw exc;
        }
    }

    /**{@inheritDoc}*/
	@Override
	public Blob createBlob() throws SQLException 
	{
		try
		{
            return this.connection.createBlob();
		}
		catch(SQLException exc)
		{
			throw exc;
		}
	}

	/**{@inheritDoc}*/
    @Override
	public Clob createClob() throws SQLException
    {
        try
        {
            return this.connection.createClob();
        }
        catch(SQLException exc)
        {
        	throw exc;
        }
    }

	/**{@inheritDoc}*/
	@Override
	public NClob createNClob() throws SQLException 
	{
		try
		{
            return this.connection.createNClob();
		}
		catch(SQLException exc)
		{
			throw exc;
		}
	}

	/**{@inheritDoc}*/
    @Override
	public SQLXML createSQLXML() throws SQLException
    {
        try
        {
            return this.connection.createSQLXML();
        }
        catch(SQLException exc)
        {
        	throw exc;
        }
    }   

    /**{@inheritDoc}*/
    @Override
	public Statement createStatement() throws SQLException
    {
    	try
    	{
    		// The wrapper gets this WrappedConnection as its owner, not the raw connection, and is
    		// listed right after creation so close() can reach it.
    		Statement statement = new WrappedStatement(this,this.connection.createStatement(),this.clusterIp,callDisplayName,payload);
    		addStatement(statement);
    		return statement;
    	}
    	catch(SQLException exc)
    	{
    		throw exc;
    	}
    }

    /**{@inheritDoc}*/
    @Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException 
	{
    	try
		{
    		Statement statement = new WrappedStatement(this,this.connection.createStatement(resultSetType,resultSetConcurrency,resultSetHoldability),this.clusterIp,callDisplayName,payload);
    		addStatement(statement);
    		return statement;
		}
		catch(SQLException exc)
		{
			throw exc;
		}
	}

    /**{@inheritDoc}*/
    @Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        try
        {
    		// Same flow as the other createStatement forms; the result set type and concurrency go
    		// to the driver unchanged.
    		Statement statement = new WrappedStatement(this,this.connection.createStatement(resultSetType,resultSetConcurrency),this.clusterIp,callDisplayName,payload);
    		addStatement(statement);
    		return statement;
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }
    
    /**{@inheritDoc}*/
    @Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        try
        {
            return this.connection.createStruct(typeName, attributes);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public boolean getAutoCommit() throws SQLException
    {
        try
        {
            return this.connection.getAutoCommit();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public String getCatalog() throws SQLException
    {
        try
        {
            return this.connection.getCatalog();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public Properties getClientInfo() throws SQLException
    {
        try
        {
            return this.connection.getClientInfo();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public String getClientInfo(String name) throws SQLException
    {
        try
        {
            return this.connection.getClientInfo(name);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public int getHoldability() throws SQLException
    {
        try
        {
            return this.connection.getHoldability();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public DatabaseMetaData getMetaData() throws SQLException
    {
        try
        {
            return this.connection.getMetaData();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public int getTransactionIsolation() throws SQLException
    {
        try
        {
            return this.connection.getTransactionIsolation();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        try
        {
            return this.connection.getTypeMap();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public SQLWarning getWarnings() throws SQLException
    {
        try
        {
            return this.connection.getWarnings();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public boolean isClosed() throws SQLException
    {
        try
        {
            return this.connection.isClosed();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public boolean isReadOnly() throws SQLException
    {
        try
        {
            return this.connection.isReadOnly();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public boolean isValid(int timeout) throws SQLException
    {
        try
        {
            return this.connection.isValid(timeout);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        try
        {
            return this.connection.isWrapperFor(iface);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public String nativeSQL(String sql) throws SQLException
    {
        try
        {
            return this.connection.nativeSQL(sql);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
    	try
    	{
    		// appendComments receives the original SQL, the payload user id and the flag; the
    		// driver prepares the text it returns, while the wrapper keeps the untouched sql.
    		// Callable statements are not passed to addStatement, so close() does not close them.
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
    		return new WrappedCallableStatement(this, this.connection.prepareCall(query, resultSetType, resultSetConcurrency,resultSetHoldability), sql,this.clusterIp,callDisplayName,payload);
    	}
    	catch(SQLException exc)
    	{
    		throw exc;
    	}
    }

    /**{@inheritDoc}*/
    @Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException 
	{
    	try
		{
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
			return new WrappedCallableStatement(this, this.connection.prepareCall(query, resultSetType, resultSetConcurrency), sql,this.clusterIp,callDisplayName,payload);
		}
		catch(SQLException exc)
		{
			throw exc;
		}
	}

    /**{@inheritDoc}*/
    @Override
	public CallableStatement prepareCall(String sql) throws SQLException
    {
        try
        {
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
            // Same flow as the other prepareCall forms; result set type and concurrency are left
            // at the driver's defaults.
            return new WrappedCallableStatement(this,this.connection.prepareCall(query), sql,this.clusterIp,callDisplayName,payload);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }
    
    /**{@inheritDoc}*/
    @Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,int resultSetHoldability) throws SQLException
    {
    	try
    	{
    		// getUserId runs before the driver is asked to prepare, even when comments are
    		// disabled. A payload failure therefore surfaces here as an SQLException and no
    		// statement is created.
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
    		PreparedStatement statement = new WrappedPreparedStatement(this, this.connection.prepareStatement(query, resultSetType, resultSetConcurrency,resultSetHoldability), sql,this.clusterIp,callDisplayName,payload);
    		addStatement(statement);
    		return statement;
    	}
    	catch(SQLException exc)
    	{
    		throw exc;
    	}
    }

    /**{@inheritDoc}*/
    @Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,	int resultSetConcurrency) throws SQLException
    {
    	try
    	{
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
    		PreparedStatement statement = new WrappedPreparedStatement(this, this.connection.prepareStatement(query, resultSetType, resultSetConcurrency), sql,this.clusterIp,callDisplayName,payload);
    		addStatement(statement);
    		return statement;
    	}
    	catch(SQLException exc)
    	{
    		throw exc;
    	}
    }

    /**{@inheritDoc}*/
    @Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        try
        {
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
            PreparedStatement statement = new WrappedPreparedStatement(this,this.connection.prepareStatement(query, autoGeneratedKeys), sql,this.clusterIp,callDisplayName,payload);
            addStatement(statement);
            return statement;
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }
    
    /**{@inheritDoc}*/
    @Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        try
        {
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
            // The columnIndexes array goes to the driver as given, and the resulting statement is
            // wrapped and listed like the others.
            PreparedStatement statement = new WrappedPreparedStatement(this,this.connection.prepareStatement(query, columnIndexes), sql,this.clusterIp,callDisplayName,payload);
            addStatement(statement);
            return statement;
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException 
	{
		try
        {
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
            PreparedStatement statement = new WrappedPreparedStatement(this,this.connection.prepareStatement(query, columnNames), sql,this.clusterIp,callDisplayName,payload);
            addStatement(statement);
            return statement;
        }
        catch(SQLException exc)
        {
            throw exc;
        }
	}
    
    /**{@inheritDoc}*/
    @Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        try
        {
    		String query = WrappedStatement.appendComments(sql, getUserId(), enableMISqlComments);
            // What is listed and returned is the wrapper, so the caller works through
            // WrappedPreparedStatement rather than the driver's statement.
            PreparedStatement statement = new WrappedPreparedStatement(this,this.connection.prepareStatement(query), sql,this.clusterIp,callDisplayName,payload);
            addStatement(statement);
            return statement;
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }
    
    /**{@inheritDoc}*/
    @Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        try
        {
            this.connection.releaseSavepoint(savepoint);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public void rollback() throws SQLException
    {
        try
        {
            this.connection.rollback();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public void rollback(Savepoint savepoint) throws SQLException
    {
        try
        {
            this.connection.rollback(savepoint);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        try
        {
            this.connection.setAutoCommit(autoCommit);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public void setCatalog(String catalog) throws SQLException
    {
        try
        {
            this.connection.setCatalog(catalog);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        // There is no try block because the interface limits this method to
        // SQLClientInfoException, which the wrapped connection's call throws directly.
        this.connection.setClientInfo(properties);
    }  
   
    /**{@inheritDoc}*/
    @Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        this.connection.setClientInfo(name, value);
    }  
    
    /**{@inheritDoc}*/
    @Override
	public void setHoldability(int holdability) throws SQLException
    {
        try
        {
        	this.connection.setHoldability(holdability);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public void setReadOnly(boolean readOnly) throws SQLException
    {
        try
        {
        	this.connection.setReadOnly(readOnly);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }
    
    /**{@inheritDoc}*/
    @Override
	public Savepoint setSavepoint() throws SQLException
    {
        try
        {
            return this.connection.setSavepoint();
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
   @Override
   public Savepoint setSavepoint(String name) throws SQLException
   {
       try
       {
           return this.connection.setSavepoint(name);
       }
       catch(SQLException exc)
       {
           throw exc;
       }
   }

   /**{@inheritDoc}*/
    @Override
	public void setTransactionIsolation(int level) throws SQLException
    {
        try
        {
            this.connection.setTransactionIsolation(level);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        try
        {
            this.connection.setTypeMap(map);
        }
        catch(SQLException exc)
        {
            throw exc;
        }
    }

    /**{@inheritDoc}*/
    @Override
	public <T> T unwrap(Class<T> iface) throws SQLException
    {
        try
        {
            // Answers come from the wrapped connection, so asking for WrappedConnection itself
            // succeeds only if the inner connection reports it.
            return this.connection.unwrap(iface);
        }
        catch(SQLException exc)
        {
        	throw exc;
        }
    }
    @Override
   	public void abort(Executor executor) throws SQLException
    {
    	// Forwarded without touching statementList or the Request, so an aborted connection is not
    	// reported through connectionReturned.
    	this.connection.abort(executor);
    }

   	@Override
   	public int getNetworkTimeout() throws SQLException
    {
   		return this.connection.getNetworkTimeout();
   	}

   	@Override
   	public String getSchema() throws SQLException
    {
   		return this.connection.getSchema();
   	}

   	@Override
   	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
   		this.connection.setNetworkTimeout(executor, milliseconds);
   	}

   	@Override
   	public void setSchema(String schema) throws SQLException
    {
   		this.connection.setSchema(schema);
   	}
    
    /**
     * Returns 0 when no payload is configured; otherwise it asks the payload on every call. Any
     * Throwable from the payload, including an Error, is wrapped in a new SQLException, so the
     * prepare methods see only SQLException.
     */
    public Long getUserId() throws SQLException {
        try {
            if(payload == null) {
                return 0L;
            }
            return this.payload.getUserId();
        } catch (Throwable exc) {
            throw new SQLException(exc);
        }
    }
    /**
     * Reports the flag fixed at construction; it cannot change for the life of the wrapper.
     */
    public boolean isMISqlCommentsEnabled() {
        return enableMISqlComments;
    }
}
