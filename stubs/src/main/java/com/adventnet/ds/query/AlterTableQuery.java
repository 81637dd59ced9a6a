/*
 * Stand-in for the app framework's AlterTableQuery (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface AlterTableQuery extends java.io.Serializable {

	String getTableName();

	List<AlterOperation> getAlterOperations();
}
