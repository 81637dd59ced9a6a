/*
 * Static pass-through returning the query that the given wrapper supplies.
 */
package com.zoho.analytics.db.nonjdbc;

public class ZNoSqlQueryManager {
	public static ZNoSqlQuery getQuery(ZNoSqlQueryWrapper adapter) {
		return adapter.getQuery();
	}
}
