/*
 * Wraps a DataSource so that every connection it hands out is a WrappedConnection, and obtaining
 * that connection is bracketed by a ConnectionCall. The constructor reads the host ip, the call
 * type name, the SQL comment flag and an optional CPPayLoad class from the Properties once. Both
 * getConnection methods then pass these same values to each wrapper they create. The remaining
 * DataSource methods forward straight to the wrapped instance.
 */
package com.zoho.cp.instrument;

import com.zoho.instrument.sql.ConnectionCall;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class MIDataSource implements DataSource{
    private DataSource dataSource;
    private String callDisplayName = "SQL";
    private String ip;
    private CPPayLoad payload;
    private boolean enableMISqlComments = false;
    
    public MIDataSource(DataSource dataSource,Properties props) {
    	this.dataSource=dataSource;
    	ip=props.getProperty("mi.ip");
    	String payLoadClassName=props.getProperty("mi.payload.classname");

        String callTypeConfigured = props.getProperty("mi.callType");
        // parseBoolean gives true only for "true" in any letter case, so a missing key or any
        // other text leaves comments off.
        enableMISqlComments = Boolean.parseBoolean(props.getProperty("mi.sqlcomments.enable", "false"));
        // A null or all-blank mi.callType, for example "   ", keeps the default "SQL". Any other
        // value is used as given, without trimming.
        if(callTypeConfigured != null && !callTypeConfigured.trim().equals("")) {
            callDisplayName = callTypeConfigured;
        }
        // Any failure to load, instantiate or cast the payload class leaves payload null,
        // including a ClassCastException when the class is not a CPPayLoad.
        // WrappedConnection.getUserId then reports 0 as the user id.
        try{
            if(payLoadClassName != null && !payLoadClassName.trim().equals("")) {
                payload = (CPPayLoad) Class.forName(payLoadClassName).newInstance();
            }
        }catch(Exception exc){
            payload = null;
        }
    	
    }
    
    @Override
	public Connection getConnection() throws SQLException
    {
        // Each call gets a fresh ConnectionCall. start() runs before the wrapped DataSource is
        // asked for a connection and complete() runs after the wrapper is built. On SQLException,
        // complete(exc) records the failure before it is rethrown.
        ConnectionCall conCall = ConnectionCall.newInstance(ip,callDisplayName);
    	try
        {
            conCall.start();
    		Connection conn= new WrappedConnection(this.dataSource.getConnection(),ip,callDisplayName,payload,enableMISqlComments);
    		conCall.complete();
            return conn;
        }
        catch(SQLException exc)
        {
            conCall.complete(exc);
        	throw exc;
        }
    }

    /**
     * No Instrumentation need for this method 
     */
    @Override
	public PrintWriter getLogWriter() throws SQLException
    {
    	return this.dataSource.getLogWriter();
    }

    @Override
	public Connection getConnection(String username, String password) throws SQLException
    {
        // Same bracketing as the no-argument form; the credentials go only to the wrapped
        // DataSource and are not kept here.
        ConnectionCall conCall = ConnectionCall.newInstance(ip,callDisplayName);
    	try
        {
            conCall.start();
    		Connection conn=new WrappedConnection(this.dataSource.getConnection(username,password),ip,callDisplayName,payload,enableMISqlComments);
    		conCall.complete();
            return conn;
        }
        catch(SQLException exc)
        {
            conCall.complete(exc);
        	throw exc;
        }
    }

    /**
     * No Instrumentation need for this method 
     */
    @Override
	public void setLogWriter(PrintWriter out) throws SQLException
    {
        this.dataSource.setLogWriter(out);
    }

    /**
     * No Instrumentation need for this method 
     */
    @Override
	public void setLoginTimeout(int seconds) throws SQLException
    {
    	this.dataSource.setLoginTimeout(seconds);
    }

    /**
     * No Instrumentation need for this method 
     */
    @Override
	public int getLoginTimeout() throws SQLException
    {
    	return this.dataSource.getLoginTimeout();
    }

    @Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
    	return this.dataSource.getParentLogger();
    }

    @Override
	public <T> T unwrap(Class<T> iface) throws SQLException
    {
    	return this.dataSource.unwrap(iface);
    }

    @Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
    	return this.dataSource.isWrapperFor(iface);
    }
    
}
