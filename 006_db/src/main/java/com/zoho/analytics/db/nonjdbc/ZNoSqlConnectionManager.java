/*
 * Static pass-throughs that hand connection creation and validation to the given adapter, adding
 * no logic of their own.
 */
package com.zoho.analytics.db.nonjdbc;

public class ZNoSqlConnectionManager {
	public static ZNoSqlConnection getConnection(ZNoSqlConnectionAdapter adapter) throws Exception {
		return adapter.getConnection();
	}

	public static void validateConnection(ZNoSqlConnectionAdapter adapter) {
		adapter.validateConnection();
	}
}
