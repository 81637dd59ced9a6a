/*
 * Stand-in for the app framework's DataDictionary (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** The tables of one module, in the order they are defined. */
public class DataDictionary implements java.io.Serializable {

	private final String name;
	private final List<TableDefinition> tables = new ArrayList<>();

	public DataDictionary(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<TableDefinition> getTableDefinitions() {
		return tables;
	}

	public void addTableDefinition(TableDefinition td) {
		tables.add(td);
	}

	public TableDefinition getTableDefinitionByName(String tableName) {
		for (TableDefinition td : tables) {
			if (td.getTableName().equalsIgnoreCase(tableName)) {
				return td;
			}
		}
		return null;
	}
}
