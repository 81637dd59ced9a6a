/*
 * Stand-in for the connection pool's LogicalConnection (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.sql.Connection;

/** A connection handed out by a pool, with the id it was handed out under. */
public interface LogicalConnection extends Connection {

	int getConnectionId();

	/** Request details shown when the pool dumps its connections. */
	void setRequestParamsForDump(String params);
}
