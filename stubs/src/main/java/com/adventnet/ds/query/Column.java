/*
 * Stand-in for the app framework's Column (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/** A column of a table (or alias) in a query; "*" stands for all columns. */
public class Column implements Cloneable, java.io.Serializable {

	protected String tableAlias;
	protected String columnName;
	protected String columnAlias;
	protected int type = java.sql.Types.OTHER;
	protected String dataType;
	protected int function;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnName;
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this(tableAlias, columnName);
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	/** The data-dictionary type of the column (CHAR, BIGINT, ...), or null when unknown. */
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** 0 = plain column, else an aggregate (see Function). */
	public int getFunction() {
		return function;
	}

	public ColumnDefinition getDefinition() {
		try {
			com.adventnet.db.persistence.metadata.TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
			return td == null ? null : td.getColumnDefinitionByName(columnName);
		} catch (Exception e) {
			return null;
		}
	}

	public Column count() {
		return new Function("COUNT", this);
	}

	public Column distinct() {
		Function f = new Function("DISTINCT", this);
		return f;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Column)) {
			return false;
		}
		Column c = (Column) o;
		return java.util.Objects.equals(tableAlias, c.tableAlias) && java.util.Objects.equals(columnName, c.columnName) && function == c.function;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(tableAlias, columnName);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return tableAlias == null ? columnName : tableAlias + "." + columnName;
	}
}
