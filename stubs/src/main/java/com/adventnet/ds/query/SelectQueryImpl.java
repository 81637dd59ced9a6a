/*
 * Stand-in for the app framework's SelectQueryImpl (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectQueryImpl implements SelectQuery {

	private List<Table> tables = new ArrayList<>();
	private List<Column> selectColumns = new ArrayList<>();
	private List<Join> joins = new ArrayList<>();
	private List<SortColumn> sortColumns = new ArrayList<>();
	private Map<Table, List<IndexHintClause>> indexHints = new HashMap<>();
	private Criteria criteria;
	private GroupByClause groupByClause;
	private Range range;
	private boolean distinct;
	private int parallelWorkers = -1;
	private boolean parallelSelect;
	private boolean cached;
	private boolean lock;

	public SelectQueryImpl(Table table) {
		tables.add(table);
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	@Override
	public void removeSelectColumn(Column column) {
		selectColumns.remove(column);
	}

	@Override
	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	@Override
	public String getTableNameForTableAlias(String tableAlias) {
		for (Table t : tables) {
			if (t.getTableAlias().equals(tableAlias)) {
				return t.getTableName();
			}
		}
		return null;
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
		if (!tables.contains(join.getReferencedTable())) {
			tables.add(join.getReferencedTable());
		}
		if (!tables.contains(join.getBaseTable())) {
			tables.add(join.getBaseTable());
		}
	}

	@Override
	public List<Join> getJoins() {
		return joins;
	}

	@Override
	public List<Table> getTableList() {
		return tables;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return sortColumns;
	}

	@Override
	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	@Override
	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public void addIndexHint(Table table, IndexHintClause hint) {
		indexHints.computeIfAbsent(table, t -> new ArrayList<>()).add(hint);
	}

	@Override
	public List<IndexHintClause> getIndexHint(Table table) {
		return indexHints.get(table);
	}

	@Override
	public boolean containsSubQuery() {
		return !getDerivedColumns().isEmpty() || !getDerivedTables().isEmpty();
	}

	@Override
	public List<DerivedColumn> getDerivedColumns() {
		List<DerivedColumn> list = new ArrayList<>();
		for (Column c : selectColumns) {
			if (c instanceof DerivedColumn) {
				list.add((DerivedColumn) c);
			}
		}
		return list;
	}

	@Override
	public List<DerivedTable> getDerivedTables() {
		List<DerivedTable> list = new ArrayList<>();
		for (Table t : tables) {
			if (t instanceof DerivedTable) {
				list.add((DerivedTable) t);
			}
		}
		return list;
	}

	@Override
	public int getParallelWorkers() {
		return parallelWorkers;
	}

	@Override
	public void setParallelWorkers(int workers) {
		this.parallelWorkers = workers;
	}

	@Override
	public boolean isParallelSelect() {
		return parallelSelect;
	}

	@Override
	public void setParallelSelect(boolean parallel) {
		this.parallelSelect = parallel;
	}

	@Override
	public boolean isCached() {
		return cached;
	}

	@Override
	public void setCached(boolean cached) {
		this.cached = cached;
	}

	@Override
	public void setLock(boolean lock) {
		this.lock = lock;
	}

	@Override
	public boolean isLockEnabled() {
		return lock;
	}

	@Override
	public Object clone() {
		try {
			SelectQueryImpl q = (SelectQueryImpl) super.clone();
			q.tables = new ArrayList<>(tables);
			q.selectColumns = new ArrayList<>(selectColumns);
			q.joins = new ArrayList<>(joins);
			q.sortColumns = new ArrayList<>(sortColumns);
			q.indexHints = new HashMap<>(indexHints);
			return q;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Queries are equal when they read as the same SQL (the object cache keeps what it read by query). */
	@Override
	public boolean equals(Object o) {
		return o instanceof SelectQueryImpl && sql().equals(((SelectQueryImpl) o).sql());
	}

	@Override
	public int hashCode() {
		return sql().hashCode();
	}

	private String sql() {
		try {
			// the SQL generator scopes the query it is given, so it gets a copy
			return com.adventnet.db.api.RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForSelect((SelectQuery) clone());
		} catch (Exception e) {
			return toString();
		}
	}

	@Override
	public String toString() {
		return "select " + selectColumns + " from " + tables + " where " + criteria;
	}
}
