/*
 * Stand-in for the app framework's DefaultDataSourcePlugIn (com.adventnet.ds), which can't be had.
 */
package com.adventnet.ds;

import com.zoho.cp.ConnectionCreator;
import com.zoho.cp.ConnectionPool;
import com.zoho.cp.ConnectionPoolConfig;
import com.zoho.cp.TxDataSource;
import com.zoho.cp.TxMgr;

import jakarta.transaction.TransactionManager;

import java.util.Properties;

import javax.sql.DataSource;

/** A pool of plain JDBC connections (url, username, password, maxsize) joined to TxMgr transactions. */
public class DefaultDataSourcePlugIn implements DataSourcePlugIn {

	protected Properties props;
	protected ConnectionPool pool;
	private DataSource dataSource;
	private int minSize;

	@Override
	public void initialize(Properties props) throws Exception {
		if (props.getProperty("url", "").contains("$host")) {
			// database_params.conf gives the url as a template over host, port and dbname
			props = (Properties) props.clone();
			props.setProperty("url", props.getProperty("url").replace("$host", props.getProperty("host", "")).replace("$port", props.getProperty("port", ""))
					.replace("$dbName", props.getProperty("dbname", "")));
		}
		this.props = props;
		ConnectionCreator creator = new ConnectionCreator();
		creator.initialize(props);
		pool = new ConnectionPool(ConnectionPoolConfig.newBuilder().maxSize(Integer.parseInt(props.getProperty("maxsize", "20").trim())).connectionFactory(creator).build());
		dataSource = new TxDataSource(pool);
		minSize = Integer.parseInt(props.getProperty("minsize", "1").trim());
	}

	@Override
	public DataSource getDataSource() throws Exception {
		return dataSource;
	}

	@Override
	public TransactionManager getTxManager() throws Exception {
		return TxMgr.getInstance();
	}

	@Override
	public String getDataSourcePlugInImplClass() throws Exception {
		return getClass().getName();
	}

	@Override
	public Properties getInitProperties() throws Exception {
		return props;
	}

	@Override
	public void flush() throws Exception {
		pool.flush();
	}

	@Override
	public long getAvailableConnectionCount() throws Exception {
		return pool.getAvailableConnectionCount();
	}

	@Override
	public int getInUseConnectionCount() throws Exception {
		return pool.getInUseConnectionCount();
	}

	@Override
	public int getMaxSize() throws Exception {
		return pool.getMaxConnections();
	}

	@Override
	public void setMaxSize(int maxConnections) throws Exception {
		pool.setMaxConnections(maxConnections);
	}

	@Override
	public int getMinSize() throws Exception {
		return minSize;
	}

	@Override
	public void setMinSize(int minSize) throws Exception {
		this.minSize = minSize;
	}

	@Override
	public void abortAllConnections() {
		pool.abortAllConnections();
	}
}
