/*
 * Stand-in for the app framework's InsertQueryImpl (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

/** Rows to insert into one table in a batch. */
public class InsertQueryImpl implements Query {

	private final String tableName;
	private final List<Row> rows = new ArrayList<>();

	public InsertQueryImpl(String tableName, int expectedRows) {
		this.tableName = tableName;
	}

	public InsertQueryImpl(String tableName) {
		this(tableName, 0);
	}

	public String getTableName() {
		return tableName;
	}

	public void addRow(Row row) {
		rows.add(row);
	}

	public List<Row> getRows() {
		return rows;
	}

	@Override
	public List<Table> getTableList() {
		List<Table> list = new ArrayList<>();
		list.add(new Table(tableName));
		return list;
	}

	@Override
	public Object clone() {
		InsertQueryImpl q = new InsertQueryImpl(tableName);
		q.rows.addAll(rows);
		return q;
	}
}
