/*
 * Supplier of a query object, read through the static query manager.
 */
package com.zoho.analytics.db.nonjdbc;

public interface ZNoSqlQueryWrapper {

	public ZNoSqlQuery getQuery();
}
