/*
 * Stand-in for the app framework's QueryConstructor (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** Builds select queries. */
public class QueryConstructor {

	public static SelectQuery get(String tableName, String[] columns) {
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		for (String c : columns) {
			sq.addSelectColumn(new Column(tableName, c));
		}
		return sq;
	}

	public static SelectQuery get(String tableName, com.adventnet.ds.query.Criteria criteria) {
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
		sq.setCriteria(criteria);
		return sq;
	}
}
