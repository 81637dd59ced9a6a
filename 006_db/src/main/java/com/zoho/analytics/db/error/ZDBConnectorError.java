/*
 * Defines the connection timeout error, tagged with HTTP status 408.
 */
package com.zoho.analytics.db.error;

public interface ZDBConnectorError {
	public static final ZDBConnectorErrorCode CONNECTION_TIMED_OUT = new ZDBConnectorErrorCode(100001, "CONNECTION_TIMED_OUT", 408);
}
