/*
 * Stand-in for the app framework's UpdateQueryImpl (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

	private final String tableName;
	private Map<String, Object> updateColumns = new LinkedHashMap<>();
	private List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public List<Table> getTableList() {
		List<Table> list = new ArrayList<>();
		list.add(new Table(tableName));
		return list;
	}

	@Override
	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	@Override
	public Map<String, Object> getUpdateColumns() {
		return updateColumns;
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
	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public List<Join> getJoins() {
		return joins;
	}

	@Override
	public Object clone() {
		UpdateQueryImpl q = new UpdateQueryImpl(tableName);
		q.updateColumns.putAll(updateColumns);
		q.joins.addAll(joins);
		q.criteria = criteria;
		return q;
	}
}
