/*
 * Source of a store connection plus its validation; the connection-string getter throws unless an
 * implementation overrides it.
 */
package com.zoho.analytics.db.nonjdbc;

public interface ZNoSqlConnectionAdapter<T> {
	default public T getConnectionString() {
		throw new UnsupportedOperationException("Get connection string operation is not supported");
	}

	public ZNoSqlConnection getConnection() throws Exception;

	public void validateConnection();
}
