/*
 * Stand-in for the app framework's DerivedTable (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

/** A sub-query used as a table. */
public class DerivedTable extends Table {

	private final Query subQuery;

	public DerivedTable(String tableAlias, Query subQuery) {
		super(tableAlias, tableAlias);
		this.subQuery = subQuery;
	}

	public Query getSubQuery() {
		return subQuery;
	}
}
