/*
 * Stand-in for the app framework's DataSourcePlugIn (com.adventnet.ds), which can't be had.
 */
package com.adventnet.ds;

import jakarta.transaction.TransactionManager;

import java.util.Properties;

import javax.sql.DataSource;

/** Supplies the persistence layer with its data source and transaction manager. */
public interface DataSourcePlugIn {

	void initialize(Properties props) throws Exception;

	DataSource getDataSource() throws Exception;

	TransactionManager getTxManager() throws Exception;

	String getDataSourcePlugInImplClass() throws Exception;

	Properties getInitProperties() throws Exception;

	void flush() throws Exception;

	long getAvailableConnectionCount() throws Exception;

	int getInUseConnectionCount() throws Exception;

	int getMaxSize() throws Exception;

	void setMaxSize(int maxConnections) throws Exception;

	int getMinSize() throws Exception;

	void setMinSize(int minSize) throws Exception;

	void abortAllConnections();
}
