/*
 * Stand-in for the app framework's Table (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

public class Table implements Cloneable, java.io.Serializable {

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Table && tableAlias.equals(((Table) o).tableAlias);
	}

	@Override
	public int hashCode() {
		return tableAlias.hashCode();
	}

	@Override
	public String toString() {
		return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
