/*
 * Stand-in for the app framework's CustomFieldDefinition (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

/** A column added to a table at run time. */
public class CustomFieldDefinition extends ColumnDefinition {

	private String fieldName;

	public String getFieldName() {
		return fieldName == null ? getColumnName() : fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
