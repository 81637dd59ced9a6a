/*
 * Immutable aggregation query holding pipeline text plus an optional wait time and batch size,
 * read by the Mongo executor.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.zoho.analytics.db.nonjdbc.ZNoSqlQuery;

class MongoAggregateQuery implements ZNoSqlQuery {

	/**
	 * JSON array text of pipeline stages, parsed as a whole when the query runs.
	 */
	private final String aggregateQuery;
	private final Long waitTimeInMS;
	private final Long batchSize;

	public MongoAggregateQuery(String aggregateQuery, Long waitTimeInMS, Long batchSize) {
		this.aggregateQuery = aggregateQuery;
		this.waitTimeInMS = waitTimeInMS;
		this.batchSize = batchSize;
	}

	/**
	 * Null wait time and batch size make the executor use 180000 ms and 10000 documents.
	 */
	public MongoAggregateQuery(String aggregateQuery) {
		this(aggregateQuery, null, null);
	}

	Long getWaitTimeInMS() {
		return waitTimeInMS;
	}

	Long getBatchSize() {
		return batchSize;
	}

	String getAggregateQuery() {
		return aggregateQuery;
	}

}
