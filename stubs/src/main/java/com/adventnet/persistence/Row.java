/*
 * Stand-in for the app framework's Row (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a table: column values by name (case-insensitive), and by 1-based index in the
 * order of the table definition. Columns set since the row was read are tracked for updates.
 */
public class Row implements java.io.Serializable, Cloneable {

	private final String tableName;
	private TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private TreeMap<String, Object> changed = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private transient List<String> columnNames;

	public Row(String tableName) {
		this.tableName = tableName;
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			if (td != null) {
				for (com.adventnet.db.persistence.metadata.ColumnDefinition cd : td.getColumnList()) {
					if (cd.getUniqueValueGeneration() != null) {
						values.put(cd.getColumnName(), new com.adventnet.persistence.internal.UniqueValueHolder(tableName, cd.getColumnName()));
					}
				}
			}
		} catch (Exception e) {
			// no definition: no generated columns
		}
	}

	public String getTableName() {
		return tableName;
	}

	/** The column names of the table definition, else the names set so far. */
	public List<String> getColumns() {
		if (columnNames == null) {
			try {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
				if (td != null) {
					columnNames = td.getColumnNames();
				}
			} catch (Exception e) {
				// no definition: fall back to the columns set
			}
		}
		return columnNames != null ? columnNames : new ArrayList<>(values.keySet());
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public Object get(int index) {
		return values.get(getColumns().get(index - 1));
	}

	public Long getLong(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}

	public Integer getInt(String columnName) {
		Object v = get(columnName);
		return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
	}

	public java.sql.Date getDate(String columnName) {
		Object v = get(columnName);
		return v instanceof java.sql.Date ? (java.sql.Date) v : v instanceof Date ? new java.sql.Date(((Date) v).getTime())
				: v instanceof Number ? new java.sql.Date(((Number) v).longValue()) : null;
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
		changed.put(columnName, value);
	}

	public void set(int index, Object value) {
		set(getColumns().get(index - 1), value);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getValues() {
		List list = new ArrayList<>();
		for (String c : getColumns()) {
			list.add(values.get(c));
		}
		return list;
	}

	/** Every column set, with its value. */
	public Map<String, Object> getValueMap() {
		return values;
	}

	/** The columns set since the row was read or last saved. */
	public Map<String, Object> getChangedValues() {
		return changed;
	}

	void clearChanges() {
		changed.clear();
	}

	/** Sets a value read from the database (not counted as a change). */
	void load(String columnName, Object value) {
		values.put(columnName, value);
	}

	/** The primary key columns, else every column set. */
	public List<String> getPKColumns() {
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			if (td != null && td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
				return td.getPrimaryKey().getColumnList();
			}
		} catch (Exception e) {
			// fall through
		}
		return new ArrayList<>(values.keySet());
	}

	/**
	 * Whether every column set in the given row has the same value here; given a row of another
	 * table, whether this row is the one it joins to (its primary key columns hold that row's values).
	 */
	public boolean matches(Row other) {
		for (String column : tableName.equals(other.tableName) ? other.values.keySet() : getPKColumns()) {
			Object v = values.get(column);
			Object o = other.values.get(column);
			if (o == null ? v != null : v == null || !DataObjectImpl.sameValue(v, o)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object clone() {
		try {
			Row r = (Row) super.clone();
			r.values = new TreeMap<>(values);
			r.changed = new TreeMap<>(changed);
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return tableName + values;
	}
}
