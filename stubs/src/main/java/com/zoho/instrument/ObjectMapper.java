/*
 * Stand-in for the monitoring agent's ObjectMapper (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Numeric codes for call names, given out in first-use order. */
public class ObjectMapper {

	private static final Map<String, Integer> CODES = new ConcurrentHashMap<>();

	/** The code of a call name, as text. */
	public static String getCodeForName(String name) {
		return String.valueOf(CODES.computeIfAbsent(name, n -> CODES.size() + 1));
	}

	public static int getDBCallType(String connectionCode) {
		return Integer.parseInt(connectionCode);
	}
}
