/*
 * Stand-in for the app framework's ColumnDefinition (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

/** One column of a table in a data dictionary. */
public class ColumnDefinition implements java.io.Serializable, Cloneable {

	private String tableName;
	private String columnName;
	private String dataType = "CHAR";
	private int maxLength = -1;
	private Object defaultValue;
	private boolean nullable = true;
	private String uniqueValueGeneration;
	private ColumnDefinition rootColumn;

	public ColumnDefinition() {
	}

	public ColumnDefinition(String tableName, String columnName, String dataType) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.dataType = dataType;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	/** The generator name when the column's values are generated (a sequence), else null. */
	public String getUniqueValueGeneration() {
		return uniqueValueGeneration;
	}

	public void setUniqueValueGeneration(String generatorName) {
		this.uniqueValueGeneration = generatorName;
	}

	/** The column this one refers to through a foreign key, or null. */
	public ColumnDefinition getRootColumn() {
		return rootColumn;
	}

	public void setRootColumn(ColumnDefinition rootColumn) {
		this.rootColumn = rootColumn;
	}

	/** java.sql.Types of the data type. */
	public int getSQLType() {
		switch (dataType.toUpperCase()) {
		case "INTEGER":
		case "TINYINT":
			return java.sql.Types.INTEGER;
		case "BIGINT":
			return java.sql.Types.BIGINT;
		case "BOOLEAN":
			return java.sql.Types.BOOLEAN;
		case "DOUBLE":
		case "FLOAT":
		case "DECIMAL":
			return java.sql.Types.DOUBLE;
		case "TIMESTAMP":
		case "DATETIME":
			return java.sql.Types.TIMESTAMP;
		case "DATE":
			return java.sql.Types.DATE;
		case "BLOB":
			return java.sql.Types.BLOB;
		default:
			return java.sql.Types.VARCHAR;
		}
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
		return tableName + "." + columnName + " " + dataType;
	}
}
