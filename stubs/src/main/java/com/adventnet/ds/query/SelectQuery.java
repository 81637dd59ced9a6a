/*
 * Stand-in for the app framework's SelectQuery (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

	/** The clause an index hint applies to. */
	enum Clause {
		JOIN("JOIN"), ORDERBY("ORDER BY"), GROUPBY("GROUP BY");

		public final String sql;

		Clause(String sql) {
			this.sql = sql;
		}
	}

	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void removeSelectColumn(Column column);

	List<Column> getSelectColumns();

	String getTableNameForTableAlias(String tableAlias);

	void addJoin(Join join);

	List<Join> getJoins();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	List<SortColumn> getSortColumns();

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();

	void setRange(Range range);

	Range getRange();

	void setDistinct(boolean distinct);

	boolean isDistinct();

	void addIndexHint(Table table, IndexHintClause hint);

	List<IndexHintClause> getIndexHint(Table table);

	boolean containsSubQuery();

	List<DerivedColumn> getDerivedColumns();

	List<DerivedTable> getDerivedTables();

	int getParallelWorkers();

	void setParallelWorkers(int workers);

	boolean isParallelSelect();

	void setParallelSelect(boolean parallel);

	boolean isCached();

	void setCached(boolean cached);

	void setLock(boolean lock);

	boolean isLockEnabled();
}
