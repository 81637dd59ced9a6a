/*
 * Stand-in for the app framework's DataObject (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

/** Rows of one or more tables, with the operations (insert, update, delete) done on them. */
public interface DataObject extends java.io.Serializable, Cloneable {

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

	boolean containsTable(String tableName) throws DataAccessException;

	List<String> getTableNames() throws DataAccessException;

	boolean isEmpty() throws DataAccessException;

	int size(String tableName) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

	/** The values of a column over the rows of a table. */
	Iterator<Object> get(String tableName, String columnName) throws DataAccessException;

	Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

	Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

	void set(String tableName, String columnName, Object value) throws DataAccessException;

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getRow(String tableName, Row condition) throws DataAccessException;

	Iterator<Row> getRows(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

	void merge(DataObject other) throws DataAccessException;

	Object clone();
}
