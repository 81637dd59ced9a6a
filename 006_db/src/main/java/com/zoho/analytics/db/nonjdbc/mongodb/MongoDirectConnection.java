/*
 * Mongo connection that creates its client straight from the connection string, with either
 * default pool settings or caller-given timeouts, and returns itself so the same object serves as
 * the connected session.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConstants;
import com.zoho.analytics.db.nonjdbc.ZNoSqlTimeOut;

class MongoDirectConnection extends MongoConnection implements ZNoSqlConstants {

	@Override
	void closeConnection() {
		/* no need to close again as it uses close in its parent method. */
	}

	@Override
	public ZNoSqlConnection getConnection(String connectionString) {
		MongoClientSettings mongoClientSettings = mongoDBUtil.getMongoClientSettings(getMongoConnectionString(connectionString));
		// Each call creates a new client and replaces any stored one without closing it, so
		// connect once per instance and close afterwards.
		setMongoClient(MongoClients.create(mongoClientSettings));
		return this;
	}

	@Override
	public ZNoSqlConnection getConnection(String connectionString, ZNoSqlTimeOut timeOut) {
		// The timeout object must be non-null and all four of its values set, or building the
		// settings throws.
		MongoClientSettings mongoClientSettings = mongoDBUtil.getMongoClientSettings(getMongoConnectionString(connectionString), timeOut.getMaxWaitTime(), timeOut.getMaxConnectionLifeTime(), timeOut.getSocketConnectTimeout(), timeOut.getSocketReadTimeout());
		setMongoClient(MongoClients.create(mongoClientSettings));
		return this;
	}

}
