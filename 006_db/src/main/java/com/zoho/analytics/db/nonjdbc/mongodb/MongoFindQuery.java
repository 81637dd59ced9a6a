/*
 * Immutable find query holding filter, projection and sort as JSON document text, plus limit,
 * skip, wait time and batch size; the shorter constructors leave the rest null. The Mongo executor
 * reads it and replaces each null with a default.
 */
package com.zoho.analytics.db.nonjdbc.mongodb;

import com.zoho.analytics.db.nonjdbc.ZNoSqlQuery;

class MongoFindQuery implements ZNoSqlQuery {

	/**
	 * A null or empty filter matches every document.
	 */
	private final String find;
	private final String projection;
	private final String sort;
	/**
	 * A null limit or skip becomes 0, meaning no limit and no skip.
	 */
	private final Integer limit;
	private final Integer skip;
	/**
	 * A null wait time becomes 180000 ms and a null batch size becomes 10000 documents.
	 */
	private final Long waitTimeInMS;
	private final Long batchSize;

	public MongoFindQuery(String find) {
		this(find, null, null, null, null, null, null);
	}

	public MongoFindQuery(String find, Long waitTimeInMS, Long batchSize) {
		this(find, null, null, null, null, waitTimeInMS, batchSize);
	}

	public MongoFindQuery(String find, String projection) {
		this(find, projection, null, null, null, null, null);
	}

	public MongoFindQuery(String find, String projection, Long waitTimeInMS, Long batchSize) {
		this(find, projection, null, null, null, waitTimeInMS, batchSize);
	}

	public MongoFindQuery(String find, String projection, String sort, Integer limit, Integer skip, Long waitTimeInMS, Long batchSize) {
		this.find = find;
		this.projection = projection;
		this.sort = sort;
		this.limit = limit;
		this.skip = skip;
		this.waitTimeInMS = waitTimeInMS;
		this.batchSize = batchSize;
	}

	Long getWaitTimeInMS() {
		return waitTimeInMS;
	}

	Long getBatchSize() {
		return batchSize;
	}

	String getFind() {
		return find;
	}

	String getProjection() {
		return projection;
	}

	String getSort() {
		return sort;
	}

	Integer getLimit() {
		return limit;
	}

	Integer getSkip() {
		return skip;
	}

}
