/*
 * Wraps a MongoDB document cursor as a result set. The iteration methods pass straight through to
 * the cursor. Both write methods hand the remaining documents to the shared MongoDBUtil instance
 * to stream into the given file, then close the cursor, so the result set is spent after either
 * call.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.mongodb.client.MongoCursor;
import com.zoho.analytics.db.nonjdbc.ZNoSqlConstants;
import com.zoho.analytics.db.nonjdbc.ZNoSqlResultSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.bson.Document;

/**
 *         Result set backed by a MongoDB cursor.
 */
class MongoResultSet implements ZNoSqlResultSet<Document>, ZNoSqlConstants {

	MongoDBUtil mongoDBUtil = MongoDBUtil.getInstance();
	MongoCursor<Document> mongoCursor;

	public MongoResultSet(MongoCursor<Document> mongoCursor) {
		this.mongoCursor = mongoCursor;
	}

	public MongoCursor<Document> getMongoCursor() {
		return mongoCursor;
	}

	@Override
	public void writeResultInFile(FileOutputStream writer, Long size, Long flushRowCount, Long maxFileSize)
			throws IOException {
		mongoDBUtil.writeDocumentIntoFile(getMongoCursor(), writer, size, flushRowCount, maxFileSize);
		close();
	}

	@Override
	public void write(FileOutputStream writer, Long maxFileSize) throws IOException {
		// Same as writeResultInFile, except the size is left null and the flush row count is fixed
		// at 100.
		mongoDBUtil.writeDocumentIntoFile(getMongoCursor(), writer, null, 100L, maxFileSize);
		close();
	}

	@Override
	public void close() {
		// The guard lets close run even when the constructor was given a null cursor.
		if (mongoCursor != null) {
			mongoCursor.close();
		}
	}

	@Override
	public void forEachRemaining(Consumer<? super Document> action) {
		mongoCursor.forEachRemaining(action);
	}

	@Override
	public boolean hasNext() {
		return mongoCursor.hasNext();
	}

	@Override
	public Document next() {
		return mongoCursor.next();
	}
	

}
