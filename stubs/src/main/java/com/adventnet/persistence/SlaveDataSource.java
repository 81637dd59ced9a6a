/*
 * Stand-in for the app framework's SlaveDataSource (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import java.sql.Connection;

/** Read-only connections to a replica. */
public interface SlaveDataSource {

	Connection getConnection() throws Exception;
}
