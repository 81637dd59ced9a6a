/*
 * Stand-in for the app framework's TableDefinition (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** One table of a data dictionary; a template table is instantiated per id as NAME_id. */
public class TableDefinition implements java.io.Serializable, Cloneable {

	private String tableName;
	private String moduleName;
	private boolean template;
	private boolean creatable = true;
	private List<ColumnDefinition> columns = new ArrayList<>();
	private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition(); // a table without one has an empty key
	private List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
	private List<IndexDefinition> indexes = new ArrayList<>();
	private List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

	public TableDefinition() {
	}

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public boolean creatable() {
		return creatable;
	}

	public void setCreatable(boolean creatable) {
		this.creatable = creatable;
	}

	public void addColumnDefinition(ColumnDefinition cd) {
		columns.add(cd);
	}

	public List<ColumnDefinition> getColumnList() {
		return columns;
	}

	public List<String> getColumnNames() {
		List<String> names = new ArrayList<>();
		for (ColumnDefinition cd : columns) {
			names.add(cd.getColumnName());
		}
		return names;
	}

	public ColumnDefinition getColumnDefinitionByName(String name) {
		for (ColumnDefinition cd : columns) {
			if (cd.getColumnName().equalsIgnoreCase(name)) {
				return cd;
			}
		}
		return null;
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
		this.primaryKey = primaryKey;
	}

	public List<UniqueKeyDefinition> getUniqueKeys() {
		return uniqueKeys;
	}

	public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
		for (UniqueKeyDefinition uk : uniqueKeys) {
			if (uk.getName().equalsIgnoreCase(name)) {
				return uk;
			}
		}
		return null;
	}

	/** Whether the columns are the primary key or a unique key of the table. */
	public boolean isUnique(List<String> cols) {
		if (primaryKey != null && sameColumns(primaryKey.getColumnList(), cols)) {
			return true;
		}
		for (UniqueKeyDefinition uk : uniqueKeys) {
			if (sameColumns(uk.getColumns(), cols)) {
				return true;
			}
		}
		return false;
	}

	private static boolean sameColumns(List<String> a, List<String> b) {
		return a.size() == b.size() && a.stream().allMatch(x -> b.stream().anyMatch(x::equalsIgnoreCase));
	}

	public void addUniqueKey(UniqueKeyDefinition uk) {
		uniqueKeys.add(uk);
	}

	public void removeUniqueKey(String name) {
		uniqueKeys.removeIf(uk -> uk.getName().equalsIgnoreCase(name));
	}

	public List<IndexDefinition> getIndexes() {
		return indexes;
	}

	public void addIndex(IndexDefinition index) {
		indexes.add(index);
	}

	public List<ForeignKeyDefinition> getForeignKeyList() {
		return foreignKeys;
	}

	public void addForeignKey(ForeignKeyDefinition fk) {
		foreignKeys.add(fk);
	}

	public void setForeignKeys(List<ForeignKeyDefinition> fks) {
		foreignKeys = fks;
	}

	/** A copy named for one instance of a template table. */
	public TableDefinition instanceFor(String instanceName) {
		try {
			TableDefinition td = (TableDefinition) super.clone();
			td.tableName = instanceName;
			td.template = false;
			td.columns = new ArrayList<>();
			td.foreignKeys = new ArrayList<>(foreignKeys);
			for (ColumnDefinition cd : columns) {
				ColumnDefinition c = (ColumnDefinition) cd.clone();
				c.setTableName(instanceName);
				td.columns.add(c);
			}
			return td;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return tableName + getColumnNames();
	}
}
