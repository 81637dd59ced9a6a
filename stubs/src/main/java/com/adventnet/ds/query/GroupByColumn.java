/*
 * Stand-in for the app framework's GroupByColumn (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

public class GroupByColumn implements java.io.Serializable {

	private final Column column;
	private final boolean caseSensitive;

	public GroupByColumn(Column column, boolean caseSensitive) {
		this.column = column;
		this.caseSensitive = caseSensitive;
	}

	public Column getGroupByColumn() {
		return column;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}
}
