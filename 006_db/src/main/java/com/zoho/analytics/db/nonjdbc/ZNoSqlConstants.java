/*
 * Shared string constants; the date pattern formats dates in converted JSON output, and
 * implementing classes use these names unqualified.
 */
package com.zoho.analytics.db.nonjdbc;

public interface ZNoSqlConstants {
	public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
	public static final String SOCKSCONNECTION = "SOCKSCONNECTION";
	public static final String DIRECTCONNECTION = "DIRECTCONNECTION";
	public static final String TARGET_HOST_MATCH = "_mongodb._tcp.";
}
