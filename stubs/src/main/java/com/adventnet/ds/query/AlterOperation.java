/*
 * Stand-in for the app framework's AlterOperation (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

/** One change of an ALTER TABLE: the operation type and its object (a definition or a name). */
public class AlterOperation implements java.io.Serializable {

	public static final int ADD_COLUMN = 1;
	public static final int MODIFY_COLUMN = 2;
	public static final int DELETE_COLUMN = 3;
	public static final int ADD_UNIQUE_KEY = 4;
	public static final int DELETE_UNIQUE_KEY = 5;
	public static final int ADD_INDEX = 6;
	public static final int DELETE_INDEX = 7;
	public static final int RENAME_COLUMN = 8;

	private final String tableName;
	private final int operationType;
	private final Object alterObject;

	public AlterOperation(String tableName, int operationType, Object alterObject) {
		this.tableName = tableName;
		this.operationType = operationType;
		this.alterObject = alterObject;
	}

	public String getTableName() {
		return tableName;
	}

	public int getOperationType() {
		return operationType;
	}

	public Object getAlterObject() {
		return alterObject;
	}
}
