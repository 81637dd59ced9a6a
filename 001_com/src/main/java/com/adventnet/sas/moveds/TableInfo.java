package com.adventnet.sas.moveds;

import java.util.ArrayList;
import java.util.List;

/**
 * A table seen in the binlog: its id in the log, schema and name, its columns in order (names in
 * back quotes) and, for tables whose rows are filtered by space, the where-clause and the columns
 * it refers to.
 */
class TableInfo {

	private long tableId;
	private String dbName;
	private String tableName;
	private String criteria;
	private final List<String> criteriaColumns = new ArrayList<>();
	private List<String> clmnNamesWithBackQuotes;

	long getTableId() {
		return tableId;
	}

	void setTableId(long tableId) {
		this.tableId = tableId;
	}

	String getDbName() {
		return dbName;
	}

	void setDbName(String dbName) {
		this.dbName = dbName;
	}

	String getTableName() {
		return tableName;
	}

	void setTableName(String tableName) {
		this.tableName = tableName;
	}

	String getCriteria() {
		return criteria;
	}

	void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	List<String> getCriteriaColumns() {
		return criteriaColumns;
	}

	List<String> getClmnNamesWithBackQuotes() {
		return clmnNamesWithBackQuotes;
	}

	void setClmnNamesWithBackQuotes(List<String> clmnNamesWithBackQuotes) {
		this.clmnNamesWithBackQuotes = clmnNamesWithBackQuotes;
	}
}
