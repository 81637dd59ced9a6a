/*
 * Holds the parts of either a find query or an aggregation pipeline as strings, and builds the
 * matching query object on demand. The constructor used fixes the kind: the find-style
 * constructors set isFindQuery, the aggregate ones clear it, and getQuery branches on that flag.
 * Parts that were not supplied stay null and are handed to the query objects as null.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.zoho.analytics.db.nonjdbc.ZNoSqlQuery;
import com.zoho.analytics.db.nonjdbc.ZNoSqlQueryWrapper;

public final class ZMongoQueryWrapper implements ZNoSqlQueryWrapper {

	private final Long waitTimeInMS, batchSize;
	private final boolean isFindQuery;
	private String aggregate,find, projection, sort;
	private Integer limit, skip;

	public ZMongoQueryWrapper(String find, String projection) {
		this(find, projection, null, null, null, null, null);
	}

	public ZMongoQueryWrapper() {
		// The no-argument form still yields a find query, with every part null.
		this(null, null, null, null, null, null, null);
	}
	
	public ZMongoQueryWrapper(String find, String projection, String sort, Integer limit, Integer skip,
			Long waitTimeInMS, Long batchSize) {
		this.find = find;
		this.projection = projection;
		this.sort = sort;
		this.limit = limit;
		this.skip = skip;
		this.waitTimeInMS = waitTimeInMS;
		this.batchSize = batchSize;
		this.isFindQuery = Boolean.TRUE;
	}

	public ZMongoQueryWrapper(String aggregate) {
		this(aggregate, null, null);
	}

	/**
	 * The find, projection, sort, limit and skip fields stay null here; getQuery never reads them
	 * for an aggregate.
	 */
	public ZMongoQueryWrapper(String aggregate, Long waitTimeInMS, Long batchSize) {
		this.aggregate = aggregate;
		this.waitTimeInMS = waitTimeInMS;
		this.batchSize = batchSize;
		this.isFindQuery = Boolean.FALSE;
	}

	
	@Override
	public ZNoSqlQuery getQuery() {
		// Each call builds a new query object from the stored fields.
		return isFindQuery ? getMongoFindQuery(find, projection, sort, limit, skip, waitTimeInMS, batchSize)
				: getMongoAggregateQuery(aggregate, waitTimeInMS, batchSize);
	}
	
	private ZNoSqlQuery getMongoFindQuery(String find, String projection, String sort, Integer limit, Integer skip,
			Long waitTimeInMS, Long batchSize) {
		return new MongoFindQuery(find, projection, sort, limit, skip, waitTimeInMS, batchSize);
	}

	private ZNoSqlQuery getMongoAggregateQuery(String aggregate, Long waitTimeInMS, Long batchSize) {
		return new MongoAggregateQuery(aggregate, waitTimeInMS, batchSize);
	}
}
