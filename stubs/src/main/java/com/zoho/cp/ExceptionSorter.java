/*
 * Stand-in for the connection pool's ExceptionSorter (com.zoho.cp), which can't be had.
 */
package com.zoho.cp;

import java.sql.SQLException;

/** Tells whether an SQL error makes a connection unusable. */
public interface ExceptionSorter {

	boolean isExceptionFatal(SQLException e);
}
