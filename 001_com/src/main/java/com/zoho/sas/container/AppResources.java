package com.zoho.sas.container;

import com.zoho.conf.Configuration;

/**
 * Process-wide settings of the running server, kept as system properties so the libraries that
 * read them (mail, XML parsers) see them too. server.home and server.dir default to app.home.
 */
public class AppResources {

	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
	}

	public static String getProperty(String key) {
		String value = System.getProperty(key);
		if (value == null && ("server.home".equals(key) || "server.dir".equals(key))) {
			value = Configuration.getString("app.home");
		}
		return value;
	}
}
