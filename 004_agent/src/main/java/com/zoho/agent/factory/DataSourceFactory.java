package com.zoho.agent.factory;

import com.zoho.agent.datasource.sql.SQL;
import com.zoho.agent.datasource.sql.credential.SQLCredential;

/**
 * Builds the data source for a credential. Every JDBC database goes through SQL, driven by the
 * driver class and URL in the credential; its databases are listed over that same URL.
 */
public class DataSourceFactory {

	public static SQL getSQLDataSource(SQLCredential sqlCredential) {
		return new SQL(sqlCredential) {
			@Override
			protected String getDbJdbcUrl() {
				return getJdbcUrl();
			}
		};
	}
}
