/*
 * Stand-in for the app framework's SortColumn (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

public class SortColumn implements java.io.Serializable {

	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending) {
		this(new Column(tableAlias, columnName), ascending);
	}

	public Column getColumn() {
		return column;
	}

	public String getColumnName() {
		return column.getColumnName();
	}

	public String getTableAlias() {
		return column.getTableAlias();
	}

	public boolean isAscending() {
		return ascending;
	}
}
