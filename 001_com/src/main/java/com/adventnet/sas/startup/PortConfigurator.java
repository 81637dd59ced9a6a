package com.adventnet.sas.startup;

import com.zoho.conf.Configuration;

/**
 * The ports this server listens on, by key (sas.http.port, sas.https.port), from the system
 * properties or the configuration.
 */
public class PortConfigurator {

	public static int getPort(String key) {
		String port = Configuration.getString(key);
		if (port == null) {
			throw new IllegalStateException(key + " is not set");
		}
		return Integer.parseInt(port.trim());
	}
}
