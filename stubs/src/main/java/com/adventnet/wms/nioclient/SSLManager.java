// Stand-in for the server-push client library's TLS settings: holds the hosts the client may
// connect to; certificates are checked by the JVM's default trust store.
package com.adventnet.wms.nioclient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SSLManager {

	private static Set<String> validDomains = null;
	private static String jreHome = null;

	/** Comma separated host[:port] list; "null" entries are ignored. */
	public static void setValidDomains(String domains) {
		validDomains = new HashSet<>(Arrays.asList(domains.split(",")));
		validDomains.remove("null");
	}

	public static boolean isValidDomain(String hostAndPort) {
		return validDomains == null || validDomains.contains(hostAndPort) || validDomains.contains(hostAndPort.split(":")[0]);
	}

	public static void setJREHome(String home) {
		jreHome = home;
	}

	public static void initializeClientManager() {
	}
}
