/*
 * Stand-in for the app framework's GroupByClause (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause implements java.io.Serializable {

	private final List<GroupByColumn> groupByColumns;
	private final Criteria havingCriteria;

	public GroupByClause(List<GroupByColumn> groupByColumns) {
		this(groupByColumns, null);
	}

	public GroupByClause(List<GroupByColumn> groupByColumns, Criteria havingCriteria) {
		this.groupByColumns = groupByColumns;
		this.havingCriteria = havingCriteria;
	}

	public List<GroupByColumn> getGroupByColumns() {
		return groupByColumns;
	}

	public Criteria getCriteriaForHavingClause() {
		return havingCriteria;
	}
}
