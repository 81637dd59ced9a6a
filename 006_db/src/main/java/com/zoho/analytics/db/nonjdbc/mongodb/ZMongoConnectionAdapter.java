/*
 * Turns a raw MongoDB connection string into the NoSQL connection layer. It keeps the string, an
 * optional timeout and a connection type. On request it parses the string or opens either a direct
 * or a SOCKS-proxied connection. Validation is delegated to the shared MongoConnection instance.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnectionAdapter;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConstants;
import com.zoho.analytics.db.nonjdbc.ZNoSqlTimeOut;

public final class ZMongoConnectionAdapter implements ZNoSqlConnectionAdapter<ConnectionString>, ZNoSqlConstants {

	private final String connectionString;
	private final ZNoSqlTimeOut timeOut;
	private final String connectionType;
	private final MongoConnection mongoConnection = MongoConnection.getInstance();
	
	public ZMongoConnectionAdapter(String connectionString) {
		// The one-argument form means a direct connection with no timeout.
		this(connectionString, null, "DIRECTCONNECTION");
	}

	public ZMongoConnectionAdapter(String connectionString, ZNoSqlTimeOut timeOut, String connectionType) {
		this.connectionString = connectionString;
		this.timeOut = timeOut;
		this.connectionType = connectionType;
	}
	
	@Override
	public ConnectionString getConnectionString() {	
		// A new ConnectionString is parsed on each call, so a malformed string fails here, not in
		// the constructor.
		return new ConnectionString(this.connectionString);
	}
	
	@Override
	public ZNoSqlConnection getConnection() throws Exception {
		// Any type other than exactly "DIRECTCONNECTION" goes through the SOCKS proxy. A null
		// timeout picks the overload without one, and a null type throws NullPointerException.
		return connectionType.equals("DIRECTCONNECTION") ? (timeOut == null 
				? new MongoDirectConnection().getConnection(connectionString) 
				: new MongoDirectConnection().getConnection(connectionString, timeOut))
				: (timeOut == null 
				? new MongoSocksConnection().getConnection(connectionString) 
				: new MongoSocksConnection().getConnection(connectionString, timeOut));
	}
	
	@Override
	public void validateConnection() {
		mongoConnection.validateConnectionString(connectionString);
	}

}
