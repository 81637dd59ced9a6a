/*
 * Stand-in for the app framework's SQLGenerator (com.adventnet.db.adapter), which can't be had.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;

import java.util.List;
import java.util.Map;

/** Turns queries and definitions into SQL text of one database. */
public interface SQLGenerator {

	void setKey(String key);

	String getSQLForSelect(Query query) throws QueryConstructionException;

	String getSQLForSelect(Query query, List<Object[]> columnsWithPStmt) throws QueryConstructionException;

	String getSQLForInsert(String tableName, Map values) throws QueryConstructionException;

	String getSQLForUpdate(String tableName, Map newValues, Criteria criteria) throws QueryConstructionException;

	String getSQLForUpdate(String tableName, Map newValues, Criteria criteria, List joins) throws QueryConstructionException;

	String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException;

	String getSQLForDelete(DeleteQuery deleteQuery) throws QueryConstructionException;

	String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException;

	String getSQLForLock(List tableNames) throws QueryConstructionException;

	String getSQLForLock(String tableName) throws QueryConstructionException;

	String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException;

	String getSQLForCreateTable(TableDefinition td, String createTableOptions) throws QueryConstructionException;

	String getSQLForAlterTable(AlterTableQuery alterTableQuery) throws QueryConstructionException;

	String getSQLForIndex(String tableName, IndexDefinition index) throws QueryConstructionException;

	String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException;

	String formWhereClause(Criteria criteria) throws QueryConstructionException;

	String getDBSpecificColumnName(String columnName);

	String getDBSpecificTableName(String tableName);

	void fillUserDataRange(Map keyVsValues) throws QueryConstructionException;

	Map postamble(List<String> tableNames) throws QueryConstructionException;
}
