/*
 * Stand-in for the app framework's DerivedColumn (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

/** A sub-query used as a select column. */
public class DerivedColumn extends Column {

	private final Query subQuery;

	public DerivedColumn(String columnAlias, Query subQuery) {
		super(null, columnAlias);
		this.subQuery = subQuery;
	}

	public Query getSubQuery() {
		return subQuery;
	}
}
