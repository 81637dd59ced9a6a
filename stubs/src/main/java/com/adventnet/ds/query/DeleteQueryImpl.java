/*
 * Stand-in for the app framework's DeleteQueryImpl (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

	private final String tableName;
	private List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public DeleteQueryImpl(String tableName) {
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
		DeleteQueryImpl q = new DeleteQueryImpl(tableName);
		q.joins.addAll(joins);
		q.criteria = criteria;
		return q;
	}

	@Override
	public String toString() {
		return "delete from " + tableName + (joins.isEmpty() ? "" : " " + joins) + " where " + criteria;
	}
}
