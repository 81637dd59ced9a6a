/*
 * Stand-in for the connection pool's SecondaryDataSource (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Secondary (read) data source details: "host:port,host:port" kept in the pool properties under
 * the key "secondaryds".
 */
public class SecondaryDataSource {

	public static void addSecDSProps(Properties props, String secondaryDSDetails) {
		if (secondaryDSDetails != null) {
			props.setProperty("secondaryds", secondaryDSDetails);
		}
	}

	public static Map<String, String> getSecDsAsMap(String secondaryDSDetails) {
		Map<String, String> map = new LinkedHashMap<>();
		if (secondaryDSDetails != null) {
			for (String part : secondaryDSDetails.split(",")) {
				String p = part.trim();
				if (!p.isEmpty()) {
					int i = p.lastIndexOf(':');
					map.put(i > 0 ? p.substring(0, i) : p, i > 0 ? p.substring(i + 1) : "");
				}
			}
		}
		return map;
	}
}
