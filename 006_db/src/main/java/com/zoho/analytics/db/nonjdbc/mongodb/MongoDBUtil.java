/*
 * Builds Mongo client settings from a connection string, runs find or aggregate queries into
 * cursors, and streams cursor rows into a file as a JSON array. Read preference and read concern
 * come from the string when it sets them, otherwise primary-preferred and majority. The query
 * executors fill defaults for missing limit, skip, wait time and batch size before calling the
 * driver, and the result is wrapped in the result-set type.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConstants;
import com.zoho.analytics.db.nonjdbc.ZNoSqlQuery;
import com.zoho.analytics.db.nonjdbc.ZNoSqlResultSet;
import com.zoho.analytics.db.nonjdbc.converter.ZNoSqlJsonConverter;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.Document;

class MongoDBUtil implements ZNoSqlConstants {

	private MongoDBUtil() {

	}

	static MongoDBUtil getInstance() {
		return new MongoDBUtil();
	}

	ConnectionString getConnectionString(String connectionString) {
		return new ConnectionString(connectionString);
	}

	MongoClientSettings getMongoClientSettings(ConnectionString connectionString, Long maxWaitTime, Long maxConnectionLifeTime, Long socketConnectTimeout, Long socketReadTimeout) {
		// Timed settings: a pool of 5 connections, idle ones dropped after 90 seconds, wait and
		// lifetime in ms from the caller, socket timeouts narrowed to int; all four values must be
		// non-null or unboxing throws, and the pool size overrides any given in the string.
		return MongoClientSettings.builder().applyConnectionString(connectionString).applyToConnectionPoolSettings(builder -> builder.maxWaitTime(maxWaitTime, TimeUnit.MILLISECONDS).maxConnectionIdleTime(90l, TimeUnit.SECONDS).maxConnectionLifeTime(maxConnectionLifeTime, TimeUnit.MILLISECONDS).maxSize(5).build()).applyToSocketSettings(socketBuilder -> socketBuilder.connectTimeout(socketConnectTimeout.intValue(), TimeUnit.MILLISECONDS).readTimeout(socketReadTimeout.intValue(), TimeUnit.MILLISECONDS).build()).retryReads(Boolean.TRUE).readPreference(getReadPreference(connectionString)).readConcern(getReadConcern(connectionString)).build();
	}

	MongoClientSettings getMongoClientSettings(ConnectionString connectionString) {
		// Untimed settings keep the string's own options except the pool, capped at 10
		// connections, plus the same read rules.
		return MongoClientSettings.builder().applyConnectionString(connectionString).applyToConnectionPoolSettings(builder -> builder.maxSize(10).build()).retryReads(Boolean.TRUE).readPreference(getReadPreference(connectionString)).readConcern(getReadConcern(connectionString)).build();
	}

	private ReadPreference getReadPreference(ConnectionString connectionString) {
		ReadPreference readPreference = connectionString.getReadPreference();
		if (readPreference == null) {
			readPreference = ReadPreference.primaryPreferred();
		}
		return readPreference;
	}

	private ReadConcern getReadConcern(ConnectionString connectionString) {
		ReadConcern readConcern = connectionString.getReadConcern();
		if (readConcern == null) {
			readConcern = ReadConcern.MAJORITY;
		}
		return readConcern;
	}

	/**
	 * Writes up to size rows as a JSON array, one object per line; a null size means no limit,
	 * flushCount must be non-null and non-zero, and the writer is left open so the caller still
	 * owns the stream.
	 */
	void writeDocumentIntoFile(MongoCursor mongoCursor, FileOutputStream fos, Long size, Long flushCount, Long fileMaxSize) throws IOException {
		boolean flag = false;
		long count = 0;
		size = size == null ? Long.MAX_VALUE : size;
		OutputStreamWriter writer = new OutputStreamWriter(fos);
		writer.write("[\n");
		// The increment runs only when a row exists; with size 2 and 5 rows, count hits 3 on the
		// third check and the loop stops after two rows without reading the third.
		while (mongoCursor.hasNext() && ++count <= size) {
			JSONOrderedObject data = ZNoSqlJsonConverter.convert((Map) mongoCursor.next());
			// The flag puts a comma before every row except the first, so an empty cursor yields
			// an empty array.
			if (flag) {
				writer.write(",\n");
			}
			else {
				flag = Boolean.TRUE;
			}
			writer.write(data.toJSONString());
			// With flushCount 1000, the flush and size check run after rows 1000, 2000 and so on,
			// so the file can pass the limit by up to one interval before it is caught.
			if (count % flushCount == 0l) {
				writer.flush();
				// Size is read from the channel after the flush so the text just written is
				// counted.
				if (fos.getChannel().size() > fileMaxSize) {
					throw new IOException("File size exceeded the limit.");
				}
			}
		}
		// The closing bracket and final flush are written only when the loop ends without an
		// exception.
		writer.write("\n]\n");
		writer.flush();
	}

	ZNoSqlResultSet<Document> executeQuery(MongoCollection<Document> collection, ZNoSqlQuery query) {
		// Find queries are recognised by type; any other query is cast as an aggregate, so another
		// query class fails with a cast exception.
		if (query instanceof MongoFindQuery) {
			MongoFindQuery findQuery = (MongoFindQuery) query;
			return new MongoResultSet(executeFindQuery(collection, findQuery.getFind(), findQuery.getProjection(), findQuery.getSort(), findQuery.getLimit(), findQuery.getSkip(), findQuery.getWaitTimeInMS(), findQuery.getBatchSize()));
		}
		MongoAggregateQuery aggregateQuery = (MongoAggregateQuery) query;
		return new MongoResultSet(executeAggregateQuery(collection, aggregateQuery.getAggregateQuery(), aggregateQuery.getWaitTimeInMS(), aggregateQuery.getBatchSize()));
	}

	MongoCursor<Document> executeFindQuery(MongoCollection collection, String find, String projection, String sort, Integer limit, Integer skip, Long waitTimeInMS, Long batchSize) {
		BsonDocument findQuery = parseBsonDocument(find);
		BsonDocument projectionQuery = parseBsonDocument(projection);
		BsonDocument sortQuery = parseBsonDocument(sort);
		// A zero limit means no limit to the driver, and a zero skip skips nothing.
		int limitValue = limit == null ? 0 : limit;
		int skipValue = skip == null ? 0 : skip;
		// Default server time limit is 3 * 60 * 1000 = 180000 ms and default batch is 10000
		// documents, narrowed to int.
		long waitTime = waitTimeInMS == null ? 3 * 60 * 1000l : waitTimeInMS;
		Long bSize = batchSize == null ? 10000l : batchSize;
		// An absent filter becomes an empty document that matches everything; null projection and
		// sort mean none.
		return collection.find(findQuery == null ? new BsonDocument() : findQuery).projection(projectionQuery).sort(sortQuery).limit(limitValue).skip(skipValue).maxTime(waitTime, TimeUnit.MILLISECONDS).batchSize(bSize.intValue()).iterator();
	}

	MongoCursor<Document> executeAggregateQuery(MongoCollection collection, String aggregate, Long waitTimeInMS, Long batchSize) {
		// The pipeline text must be a JSON array of stages, parsed whole.
		BsonArray aggregateQuery = parseBsonArray(aggregate);
		long waitTime = waitTimeInMS == null ? 3 * 60 * 1000l : waitTimeInMS;
		long bSize = batchSize == null ? 10000l : batchSize;
		return collection.aggregate(aggregateQuery).maxTime(waitTime, TimeUnit.MILLISECONDS).batchSize((int) bSize).iterator();
	}

	private BsonDocument parseBsonDocument(String query) {
		// Null or empty text yields null, meaning the clause is omitted.
		if (query == null || query.isEmpty()) {
			return null;
		}
		return BsonDocument.parse(query);
	}

	private BsonArray parseBsonArray(String query) {
		return BsonArray.parse(query);
	}

}
