/*
 * A direct JDBC connection whose target host joins the constructing thread's SOCKS host set, so
 * the connect thread started later inherits it; closing clears the whole set.
 */
package com.zoho.analytics.db.jdbc;

import com.zoho.analytics.db.connectivity.socks.SocksProxyAPI;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocksJDBCConnection extends DirectJDBCConnection {

	private static final Logger LOGGER = Logger.getLogger(SocksJDBCConnection.class.getName());

	private final String hostName;

	public SocksJDBCConnection(String hostName, String connUrl, Properties connProp, int loginTimeOut) {
		super(connUrl, connProp, loginTimeOut);
		this.hostName = hostName;
		// Runs in the constructor, before getConnection starts the connect thread, so that thread
		// inherits the host.
		addHostToProxy();
	}

	public SocksJDBCConnection(String hostName, String connUrl, Properties connProp, int loginTimeOut, String className) {
		super(className, connUrl, connProp, loginTimeOut);
		this.hostName = hostName;
		addHostToProxy();
	}

	void addHostToProxy() {
		boolean hostAddedForUsingSocksProxy = SocksProxyAPI.addHostForUsingSocksProxy(hostName);
		LOGGER.log(Level.INFO, "Added host to SOCKS proxy host {0} : {1}", new Object[]{hostName, hostAddedForUsingSocksProxy});
	}

	@Override
	protected void connectionClosed() {
		// Clears every host on this thread, not only hostName.
		SocksProxyAPI.removeAll();
	}
}
