/*
 * Base Mongo connection that implements the store contract over one client, covering database and
 * collection listing, exact counts, and query execution handed to the utility. Subclasses build
 * the client from a connection string and store it through the setter, so a getConnection call
 * must come before any data method, which otherwise hits a null client. The static factory returns
 * a new direct connection on each call. Closing shuts the client, then runs the subclass hook.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConnection;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConstants;
import com.zoho.analytics.db.nonjdbc.ZNoSqlQuery;
import com.zoho.analytics.db.nonjdbc.ZNoSqlResultSet;
import com.zoho.analytics.db.nonjdbc.ZNoSqlTimeOut;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public abstract class MongoConnection implements ZNoSqlConnection, ZNoSqlConstants {

	/**
	 * Each connection gets its own utility object, which holds no state.
	 */
	MongoDBUtil mongoDBUtil = MongoDBUtil.getInstance();
	private MongoClient mongoClient;

	public static MongoConnection getInstance() {
		return new MongoDirectConnection();
	}

	/**
	 * Parsing throws when the string is malformed, which is what validation relies on.
	 */
	ConnectionString getMongoConnectionString(String connectionString) {
		return new ConnectionString(connectionString);
	}

	@Override
	public void close() {
		// The client is closed only when one was set, so closing before connecting just runs the
		// hook.
		if (getMongoClient() != null) {
			getMongoClient().close();
		}
		closeConnection();
	}

	abstract void closeConnection();

	private MongoCollection<Document> getMongoCollection(String database, String collection) {
		MongoDatabase mongoDatabase = getMongoDatabase(database);
		return mongoDatabase.getCollection(collection);
	}

	@Override
	public List<String> getDatabaseList() {
		final MongoIterable<String> collections = getMongoClient().listDatabaseNames();
		final List<String> collectionNames = new ArrayList<>();
		// Names are copied into a list so the driver's lazy iterable is fully read before
		// returning.
		collections.forEach(collectionNames::add);
		return collectionNames;
	}

	@Override
	public List<String> getTablesList(String database) {
		final MongoIterable<String> collections = getMongoDatabase(database).listCollectionNames();
		final List<String> collectionNames = new ArrayList<>();
		collections.forEach(collectionNames::add);
		return collectionNames;
	}

	@Override
	public ZNoSqlResultSet<Document> executeQuery(String database, String table, ZNoSqlQuery query) {
		return mongoDBUtil.executeQuery(getMongoCollection(database, table), query);
	}

	@Override
	public Long getRowCount(String database, String table) {
		// Exact count with an empty filter, run against the server on each call.
		return getMongoCollection(database, table).countDocuments();
	}

	/**
	 * Throws if the string cannot be parsed; the parsed result is discarded.
	 */
	public void validateConnectionString(String connectionString) {
		getMongoConnectionString(connectionString);
	}

	private MongoDatabase getMongoDatabase(String database) {
		return getMongoClient().getDatabase(database);
	}

	MongoClient getMongoClient() {
		return mongoClient;
	}

	void setMongoClient(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
	}

	public abstract ZNoSqlConnection getConnection(String connectionString) throws Exception;

	public abstract ZNoSqlConnection getConnection(String connectionString, ZNoSqlTimeOut timeOut) throws Exception;
}
