/*
 * Adds each listed host to the calling thread's SOCKS host set, logging whether it was new, and
 * clears that whole set on close.
 */
package com.zoho.analytics.db.connectivity.socks;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocksProxyConnection {
	static final Logger LOGGER = Logger.getLogger(SocksProxyConnection.class.getName());

	public static void addHostToSocksProxy(List<String> hosts) {
		// A host already present logs false; an empty list does nothing.
		hosts.forEach(host -> {
			boolean hostAddedForUsingSocksProxy = SocksProxyAPI.addHostForUsingSocksProxy(host);
			LOGGER.log(Level.INFO, "Added host to SOCKS proxy host {0} : {1}", new Object[] { host, hostAddedForUsingSocksProxy });
		});
	}

	public static void close() {
		SocksProxyAPI.removeAll();
	}
}
